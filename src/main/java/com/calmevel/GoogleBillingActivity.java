/*
 * Connects Unity to in-app billing through a static IabHelper. configIAB creates and starts the
 * helper, doPurchase launches a purchase, processUnconsumedPurchases queries owned items, and
 * consumePurchase and consumePurchases spend them. Every result reaches Unity as UnitySendMessage
 * to the object and method names stored by configIAB. The helper is built with _this, so an
 * activity must have passed through onCreate first. Purchases reported to Unity wait in
 * mNeedConsumePurchases until a consume callback removes them; onActivityResult passes purchase
 * results to the helper and onDestroy disposes of it.
 */
package com.calmevel;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.calmevel.util.IabHelper;
import com.calmevel.util.IabResult;
import com.calmevel.util.Inventory;
import com.calmevel.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingActivity extends UnityPlayerNativeActivity {
    // Debug tag, for logging
    static final String TAG = "GoogleBilling";
    
    // The helper object
    static IabHelper mHelper;
    /**
     * The most recently created activity; it serves as context for the helper and the purchase
     * flow that the static methods start.
     */
    static GoogleBillingActivity _this;

    /**
     * Stored copy of the key passed to configIAB; the helper receives the argument directly.
     */
    static String mbase64EncodedPublicKey;    
    
    // purchases waiting to be consumed
    static List<Purchase> mNeedConsumePurchases = new ArrayList<Purchase>();

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		_this = this;
    }

    /**
     * Receiver object and callback method names for each billing outcome, all set together by
     * configIAB.
     */
    static String mNotifyObject;
    static String mProcessPurchaseMethod;
    static String mProcessPurchasesMethod;
    static String mSetupErrorMethod;
    static String mQueryErrorMethod;
    static String mPurchaseErrorMethod;
    static String mConsumeErrorMethod;
    
    /**
     * Can be called again: an existing helper is disposed and replaced. Setup runs asynchronously,
     * and a failed result or a thrown exception both go to setupError; a successful setup sends
     * nothing to Unity.
     */
    public static void configIAB(String base64EncodedPublicKey, String notifyObject, String processPurchaseMethod, String processPurchasesMethod, String setupErrorMethod, String queryErrorMethod, String purchaseErrorMethod, String consumeErrorMethod, boolean enableDebugMode) {
    	mNotifyObject = notifyObject;
    	mProcessPurchaseMethod = processPurchaseMethod;
    	mProcessPurchasesMethod = processPurchasesMethod;
    	mSetupErrorMethod = setupErrorMethod;
    	mQueryErrorMethod = queryErrorMethod;
    	mPurchaseErrorMethod = purchaseErrorMethod;
    	mConsumeErrorMethod = consumeErrorMethod;
    	
    	if(mHelper != null) {
    		Log.d(TAG, "Destroying helper.");
    		mHelper.dispose();
    		mHelper = null;
    	}    	
    	mbase64EncodedPublicKey = base64EncodedPublicKey;
    	
        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(_this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(enableDebugMode);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        try {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        setupError("Problem setting up in-app billing: " + result);
                        
                        return;
                    }

                    if (mHelper == null) return;
                }
            });
        }
        catch(Exception ex) {
        	setupError("Problem setting up in-app billing: " + ex.getMessage());
        }
    }
    
    static void setupError(String message) {
    	UnityPlayer.UnitySendMessage(mNotifyObject, mSetupErrorMethod, message);
    }
    
    /**
     * Any exception, including one raised when no helper exists yet, is reported through
     * queryError rather than thrown to the caller; results arrive in mGotInventoryListener.
     */
    public static void processUnconsumedPurchases() {
    	Log.d(TAG, "Setup successful. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
        catch(Exception ex) {
        	queryError("Failed to query inventory: " + ex.getMessage());
    	}
    }
    
    // Listener that's called when we finish querying the items and subscriptions we own
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // The null check drops results that arrive after onDestroy has released the helper.
            Log.d(TAG, "Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
            	queryError("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            // Only a non-empty list is passed on, so an inventory with nothing owned sends no
            // message to Unity.
            List<Purchase> purchases = inventory.getAllPurchases();
            if (purchases.size() > 0)
            	processPurchases(purchases);

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * The flow's outcome comes back through onActivityResult, which hands it to the helper, which
     * calls mPurchaseFinishedListener. Exceptions thrown here are reported with code -2000, the
     * same code this class uses for its own failures.
     */
    public static void doPurchase(String productId, String devPayload) {
    	Log.d(TAG, "Launching purchase flow for " + productId);

        try {
	        mHelper.launchPurchaseFlow(_this, productId, RC_REQUEST, 
	                mPurchaseFinishedListener, devPayload);
        }
        catch(Exception ex) {
        	purchaseError(-2000, "Error purchasing: " + ex.getMessage());
        }
    }

    // Callback for when a purchase is finished
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
            	// Passes the helper's response code so Unity can tell helper failures apart from
            	// the -2000 errors raised in this class.
            	purchaseError(result.getResponse(), "Error purchasing: " + result);
            	return;
            }

            Log.d(TAG, "Purchase successful.");
            processPurchase(purchase);
        }
    };

    /**
     * Consumes the first pending purchase with this SKU; the outcome is reported in
     * mConsumeFinishedListener.
     */
    public static void consumePurchase(String id) throws JSONException {
    	Purchase needConsume = getNeedConsumePurchase(id);
    	
        // Start the consumption process. 
        try {
	        mHelper.consumeAsync(needConsume, mConsumeFinishedListener);
        }
        catch(Exception ex) {
        	consumeError("Error while consuming: " + ex.getMessage());
        }
    }
    
	/**
	 * productIds is a JSON array of objects, each with a "productId", e.g.
	 * [{"productId":"gem_pack"}]. Malformed JSON throws JSONException to the caller, and ids with
	 * no pending purchase are skipped.
	 */
	public static void consumePurchases(String productIds) throws JSONException {
		List<Purchase> purchases = new ArrayList<Purchase>();
		JSONArray objects = new JSONArray(productIds);
        for(int i=0; i<objects.length(); i++) {
        	String id = ((JSONObject)objects.get(i)).getString("productId");
        	
	    	Purchase needConsume = getNeedConsumePurchase(id);
	        if(needConsume != null)
	        	purchases.add(needConsume);
        }
    	
        // Start the consumption process. 
        try {
	        mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
        }
        catch(Exception ex) {
        	consumeError("Error while consuming: " + ex.getMessage());
        }
	}
	
    // Called when consumption is complete
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if(mHelper != null) {
            	// The entry is removed whether consumption succeeded or not; a failure is reported
            	// only through consumeError, and a success sends nothing to Unity.
            	mNeedConsumePurchases.remove(purchase);
                if (result.isSuccess()) {
                    Log.d(TAG, "Consumption successful.");
                    
                } else {
                	consumeError("Error while consuming: " + result);
                }
                
                Log.d(TAG, "End consumption flow.");
                Log.d("TAG", "We got "+mNeedConsumePurchases.size()+"items remaining to consume!");
            }
        }
    };
    
    
    static IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            // Each result is read at the same index as its purchase, so the helper's results list
            // is expected to line up with the purchases list.
            for(int i=0,len=purchases.size(); i<len; i++) {
            	Purchase purchase = purchases.get(i);
            	IabResult result = results.get(i);
            	
                Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                if(mHelper != null) {
                	mNeedConsumePurchases.remove(purchase);
                    if (result.isSuccess()) {
                        Log.d(TAG, "Consumption successful.");
                        
                    } else {
                    	consumeError("Error while consuming: " + result);
                    }
                }
            }
            
            Log.d(TAG, "End consumption flow.");
            Log.d("TAG", "We got "+mNeedConsumePurchases.size()+"items remaining to consume!");
        }
    };
    
    
    
    static void queryError(String message) {
    	UnityPlayer.UnitySendMessage(mNotifyObject, mQueryErrorMethod, message);
    }
    
    /**
     * Adds the owned purchases to the pending list and filters it, then sends the whole list to
     * Unity as one JSON array string such as [{"productId":…,"receipt":…,"signature":…}]. That
     * list includes entries already pending from earlier calls. An exception from put is
     * swallowed, so an object can go out with fewer fields.
     */
    private static void processPurchases(List<Purchase> purchases) {
    	mNeedConsumePurchases.addAll(purchases);
    	
		Log.d(TAG, "We got "+mNeedConsumePurchases.size()+"purchases to consume!");
    	
    	// verify local purchases
    	verifyPurchases(mNeedConsumePurchases);

    	if(mNeedConsumePurchases.size() > 0) {
	        JSONArray objects = new JSONArray();
	        for(Purchase purchase : mNeedConsumePurchases) {
	        	JSONObject object = new JSONObject();
				try {
					object.put("productId", purchase.getSku());
		        	object.put("receipt", purchase.getOriginalJson());
		        	object.put("signature", purchase.getSignature());
				} catch (Exception ex) { }
		        // Add the object to the array
	        	objects.put(object);
	        }
	        
		    // Send the purchase info back to unity
	        UnityPlayer.UnitySendMessage(mNotifyObject, mProcessPurchasesMethod, objects.toString());
    	}
    }
    
    /**
     * A verified purchase joins the pending list and goes to Unity as one JSON object. Otherwise
     * purchaseError receives its receipt and signature text.
     */
    private static void processPurchase(Purchase purchase) {
    	// verify local purchase
    	if(verifyPurchase(purchase)) {		
			mNeedConsumePurchases.add(purchase);		
			
	        JSONObject object = new JSONObject();
	        try {
		        object.put("productId", purchase.getSku());
	        	object.put("receipt", purchase.getOriginalJson());
	        	object.put("signature", purchase.getSignature());
	        } 
	        catch(Exception ex) {
	        	purchaseError(-2000, ex.getMessage());
	        	return;
	        }
	        
	        // Send the purchase info back to unity
	        UnityPlayer.UnitySendMessage(mNotifyObject, mProcessPurchaseMethod, object.toString());
    	} else {
    		purchaseError(-2000, "Local verify receipt failed: "+purchase.getOriginalJson()+", signature:"+purchase.getSignature());
    	}
    }
    
    /**
     * Accepts every purchase; processPurchase and verifyPurchases both decide through this check.
     */
    private static boolean verifyPurchase(Purchase purchase) {
		return true;
    }
    
	/**
	 * Changes the passed list in place. Removal happens after the loop because removing inside a
	 * for-each would throw ConcurrentModificationException.
	 */
	private static void verifyPurchases(List<Purchase> purchases) {
		List<Purchase> invalidPurchases = new ArrayList<Purchase>();

		for(Purchase purchase : purchases) {
			// verify local purchase
	    	if(!verifyPurchase(purchase)) {
				invalidPurchases.add(purchase);
				
				UnityPlayer.UnitySendMessage(mNotifyObject, mQueryErrorMethod, "Local verify receipt failed: "+purchase.getOriginalJson()+", signature:"+purchase.getSignature());
	    	}
		}
		
		purchases.removeAll(invalidPurchases);
	}
	
    /**
     * Linear scan returning the first entry whose SKU equals id, or null if none matches; with two
     * pending entries of one SKU, the earlier one wins.
     */
    static Purchase getNeedConsumePurchase(String id) {
    	Purchase result = null;
    	
    	Iterator<Purchase> iter = mNeedConsumePurchases.iterator();
    	while(iter.hasNext()) {
    		Purchase purchase = iter.next();
    		
    		if(purchase.getSku().equals(id)) {
    			result = purchase;
    			break;
    		}    			
    	}
    	
    	return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the helper recognises the request, handleActivityResult completes the purchase flow
        // and calls mPurchaseFinishedListener. Results it does not handle go to super.
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if(mHelper != null) {
        	if(!mHelper.handleActivityResult(requestCode, resultCode, data)) {
		        // not handled, so handle it ourselves (here's where you'd
		        // perform any handling of activity results not related to in-app
		        // billing...
		        super.onActivityResult(requestCode, resultCode, data);
	        }
	        else {
	            Log.d(TAG, "onActivityResult handled by IABUtil.");
	        }
        }
    }
    
    /**
     * Unity receives a JSON string such as {"code":-2000,"message":"Error purchasing: …"}. If a
     * put fails, the error is logged and the partly filled object is still sent.
     */
    static void purchaseError(int error, String message) {
    	JSONObject object = new JSONObject();
    	
    	try {
    		object.put("code", error);
    		object.put("message", message);
    			
    	} catch (Exception ex) {
    		Log.d(TAG,  "callback purchaseError - Ex: "+ex.toString());
    	}
    	
    	UnityPlayer.UnitySendMessage(mNotifyObject, mPurchaseErrorMethod, object.toString());
    }
    
    static void consumeError(String message) {
    	UnityPlayer.UnitySendMessage(mNotifyObject, mConsumeErrorMethod, message);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onWindowFocusChanged(boolean hasFocus){ 
	    // The immersive flags are reapplied each time the window regains focus, for example after
	    // the purchase screen closes.
	    super.onWindowFocusChanged(hasFocus);

	    // From API 19 on we go into immersive mode to hide navigation bars
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
	        // Android fullscreen sticky IMMERSIVE MODE if SDK >= 19
	        findViewById(android.R.id.content)
	                .setSystemUiVisibility(
	                		View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
	                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

	    } 
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();

        // very important:
        Log.d(TAG, "Destroying helper.");
        // Nulling the static helper makes listeners that fire later return early through their
        // null checks.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
	}
}
