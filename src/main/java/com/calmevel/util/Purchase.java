/*
 * Keeps Play's purchase JSON and signature as received, parsing productId and purchaseToken once
 * in the constructor.
 */
package com.calmevel.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase: Play's purchase JSON and its signature. */
public class Purchase {
    /**
     * Kept verbatim because the signature covers these exact characters.
     */
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    public Purchase(String originalJson, String signature) throws JSONException {
        // getString throws JSONException for a missing key, so no Purchase is built without a SKU
        // or token.
        JSONObject json = new JSONObject(originalJson);
        mOriginalJson = originalJson;
        mSignature = signature;
        mSku = json.getString("productId");
        mToken = json.getString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return mOriginalJson;
    }
}
