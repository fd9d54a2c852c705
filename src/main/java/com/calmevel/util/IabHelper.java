/*
 * Wraps Play's in-app billing service behind asynchronous calls. startSetup binds the service and
 * stores its interface in mService. queryInventoryAsync, launchPurchaseFlow and consumeAsync then
 * reach it through service(), which throws until the connection arrives and after dispose. Listing
 * and consuming are posted to the main-thread Handler, so their service calls and listener calls
 * run there later. A purchase spans two calls: launchPurchaseFlow records the request code and
 * listener, and the host activity must pass its onActivityResult arguments to
 * handleActivityResult, which answers and clears that listener. Every Purchase this class builds
 * has passed verified's signature check against mPublicKey.
 */
package com.calmevel.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to Play's in-app billing service (API version 3) for this app: binds it, lists what the user owns,
 * buys and consumes, and checks each purchase's signature against the app's public key.
 * Listeners are called on the main thread, after the call that started them has returned.
 */
public class IabHelper {
    // response codes of Play's billing API
    public static final int OK = 0;
    /**
     * handleActivityResult reports 1 for any result code other than RESULT_OK, whatever response
     * the intent carries.
     */
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ERROR = 6;
    /**
     * consume returns 8 for a null purchase without calling the service.
     */
    public static final int ITEM_NOT_OWNED = 8;

    static final String TAG = "IabHelper";
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Bound to the main looper, so posted work runs on the main thread even when the helper is
     * called from another thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private ServiceConnection mConnection;
    /**
     * Set in onServiceConnected and cleared on disconnect or dispose; while it is null, service()
     * throws.
     */
    private IInAppBillingService mService;
    /**
     * The pending purchase is stored here only after getBuyIntent answers OK and cleared when
     * handleActivityResult takes it or on dispose, so one purchase waits at a time and a second
     * launch replaces the first listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context;
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String message) {
        if (mDebugLog) Log.d(TAG, message);
    }

    /** Binds Play's billing service and reports whether it supports in-app products. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // setPackage limits resolution of the bind intent to Play's store package.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Runs on the main thread from the connection callback; any code but OK (0)
                    // fails setup, e.g. 3 gives "In-app billing not supported (response 3)".
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    // A failing remote call counts as ERROR (6) instead of propagating, so the
                    // listener is still answered once connected.
                    response = ERROR;
                }
                logDebug("Billing supported: " + response);
                listener.onIabSetupFinished(new IabResult(response, response == OK ? "Setup successful" : "In-app billing not supported"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is dropped; mConnection stays set so dispose still
                // unbinds.
                mService = null;
            }
        };
        // Binding is tried only when some service resolves the intent; if none does or bindService
        // returns false, the failure is posted rather than called directly, so the listener runs
        // after startSetup returns.
        if (!mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                && mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            mConnection = connection;
        } else {
            mHandler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable")));
        }
    }

    /** Unbinds the billing service. */
    public void dispose() {
        logDebug("Disposing.");
        // A second dispose finds mConnection null and unbinds nothing.
        if (mConnection != null) mContext.unbindService(mConnection);
        mConnection = null;
        mService = null;
        mPurchaseListener = null;
    }

    private IInAppBillingService service() {
        // Public service calls go through here, so using them before onServiceConnected or after
        // dispose throws at once on the caller's thread instead of reaching the listener.
        if (mService == null) throw new IllegalStateException("Billing service not set up");
        return mService;
    }

    /** Lists the purchases the user owns, page by page, each one's signature checked. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Captured now so the setup check happens on the caller's thread; the posted task keeps
        // this reference even if dispose runs before it.
        final IInAppBillingService service = service();
        mHandler.post(() -> {
            Inventory inventory = new Inventory();
            IabResult result = new IabResult(OK, "Inventory refreshed");
            // A null token asks for the first page; each answer's continuation token asks for the
            // next, and the loop ends when an answer carries none.
            String token = null;
            try {
                do {
                    Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, token);
                    int response = owned.getInt("RESPONSE_CODE");
                    // A non-OK page stops the loop; purchases from earlier pages stay in the
                    // inventory the listener receives.
                    if (response != OK) {
                        result = new IabResult(response, "Error listing purchases");
                        break;
                    }
                    List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // The two lists are parallel: the signature at index i belongs to the JSON at
                    // index i.
                    for (int i = 0; i < data.size(); i++) {
                        // A failed check, bad Base64 or unparsable JSON throws out of the loop
                        // into the catch below, ending the whole listing with ERROR instead of
                        // skipping that purchase.
                        inventory.mPurchases.add(verified(data.get(i), signatures.get(i)));
                    }
                    token = owned.getString("INAPP_CONTINUATION_TOKEN");
                } while (token != null);
            } catch (Exception e) {
                result = new IabResult(ERROR, "Error listing purchases: " + e);
            }
            logDebug("Inventory: " + result);
            listener.onQueryInventoryFinished(result, inventory);
        });
    }

    /** Asks Play for the buy screen of sku and starts it; its answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload)
            throws RemoteException, IntentSender.SendIntentException {
        // Runs on the caller's thread, not posted; a RemoteException here goes to the caller.
        Bundle buy = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
        int response = buy.getInt("RESPONSE_CODE");
        // On a refusal the listener is answered before this method returns and no purchase is left
        // pending.
        if (response != OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
            return;
        }
        // Stored only after an OK answer, so handleActivityResult ignores results that belong to a
        // refused launch.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
        // The three zeros are the fill-in flags, flag values and extra flags of
        // startIntentSenderForResult; the empty Intent adds nothing to the buy intent.
        activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    }

    /** Answers the waiting purchase listener with the buy screen's result; false when the result isn't its. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Another request code returns false without touching state, so the activity can pass
        // every result through and handle the rest itself.
        if (listener == null || requestCode != mRequestCode) return false;
        // Cleared before the listener runs, so each launch is answered at most once.
        mPurchaseListener = null;

        IabResult result = new IabResult(OK, "Purchase successful");
        Purchase purchase = null;
        // A missing intent counts as ERROR (6); an intent without RESPONSE_CODE counts as OK (0).
        int response = data == null ? ERROR : data.getIntExtra("RESPONSE_CODE", OK);
        // Checked in order: RESULT_CANCELED with response 0 gives USER_CANCELED (1); RESULT_OK
        // with response 7 gives "Purchase failed (response 7)"; RESULT_OK with a null intent gives
        // response 6; only RESULT_OK with 0 goes on to verify.
        if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(USER_CANCELED, "Purchase canceled");
        } else if (response != OK) {
            result = new IabResult(response, "Purchase failed");
        } else {
            try {
                purchase = verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            } catch (Exception e) {
                // A failed check leaves purchase null, so the listener gets ERROR and no purchase.
                result = new IabResult(ERROR, "Purchase not verified: " + e);
            }
        }
        logDebug("Purchase: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
        // Reuses the list form with a one-element list and unwraps element 0 of each result list.
        consumeAsync(Collections.singletonList(purchase), (purchases, results) -> listener.onConsumeFinished(purchases.get(0), results.get(0)));
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        final IInAppBillingService service = service();
        mHandler.post(() -> {
            List<IabResult> results = new ArrayList<IabResult>();
            // Purchases are consumed one after another on the main thread, and results keep input
            // order, so results.get(i) answers purchases.get(i).
            for (Purchase purchase : purchases) {
                results.add(consume(service, purchase));
            }
            listener.onConsumeMultiFinished(purchases, results);
        });
    }

    private IabResult consume(IInAppBillingService service, Purchase purchase) {
        if (purchase == null) return new IabResult(ITEM_NOT_OWNED, "No such purchase to consume");
        try {
            // Consumption goes by purchaseToken, not by SKU, and the service's own code is passed
            // through.
            int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            logDebug("Consumed " + purchase.getSku() + ": " + response);
            return new IabResult(response, "Consuming " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(ERROR, "Error consuming " + purchase.getSku() + ": " + e);
        }
    }

    /** The purchase, when Play's signature (SHA1withRSA, Base64) of its JSON matches the app's public key. */
    private Purchase verified(String json, String signature) throws Exception {
        Signature check = Signature.getInstance("SHA1withRSA");
        // The key is rebuilt on every call from mPublicKey, Base64 of an X.509 encoded key; a
        // malformed key throws here, so every verification fails.
        check.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
        // The signature covers these exact UTF-8 bytes, so the JSON string must be checked as
        // received, not re-serialised.
        check.update(json.getBytes(StandardCharsets.UTF_8));
        if (!check.verify(Base64.decode(signature, Base64.DEFAULT))) throw new SignatureException("Signature does not match: " + json);
        // After a valid signature, JSONException can still follow if productId or purchaseToken is
        // missing.
        return new Purchase(json, signature);
    }
}
