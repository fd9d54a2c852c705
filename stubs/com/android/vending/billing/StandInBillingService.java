// Stand-in for Play's billing service (Play's billing is not rebuilt), in the same process. Billing is
// supported; it owns nothing and its buy screen comes back cancelled, unless a test's own call pays,
// with a purchase signed by a key that the test made. Consuming removes an owned purchase by its token.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
    static final int OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>(); // token: {json, signature}
    private String mBuySku, mBuyPayload;
    private PrivateKey mPayer;

    public StandInBillingService(Context context) {
        mContext = context;
    }

    /** A test's own call: the next buy screen is paid, and its purchase signed with key. */
    public void pay(PrivateKey key) {
        mPayer = key;
    }

    /** A test's own call: the store owns a purchase of sku for the app in this process, signed with key. */
    public String own(String sku, String payload, PrivateKey key) throws GeneralSecurityException, JSONException {
        String token = sku + "." + System.nanoTime();
        String json = new JSONObject().put("packageName", mContext.getPackageName()).put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0).put("developerPayload", payload).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        mOwned.put(token, new String[] {json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)});
        return token;
    }

    /** The buy screen's answer to the last buy intent: cancelled, or, once paid, the purchase. */
    public Intent buyScreen() throws GeneralSecurityException, JSONException {
        if (mPayer == null) return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
        String[] purchase = mOwned.get(own(mBuySku, mBuyPayload, mPayer));
        mPayer = null;
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        mBuySku = sku;
        mBuyPayload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String[] purchase : mOwned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
