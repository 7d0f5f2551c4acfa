/*
 * Parses the billing service's purchase data JSON into its fields and keeps that JSON and its
 * signature as given; getReceiptJsonWithSignature and the two-argument constructor turn a purchase
 * into one JSON string and back.
 */
package com.google.android.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the purchase data JSON and its signature.
 */
public class Purchase {
    private final String mItemType;
    private final String mOrderId;
    private final String mSku;
    private final int mPurchaseState;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    /**
     * Throws JSONException when json is not a JSON object; missing fields become "" or 0 instead
     * of throwing, so callers test the token for emptiness.
     */
    public Purchase(String itemType, String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.mItemType = itemType;
        this.mOrderId = o.optString("orderId");
        this.mSku = o.optString("productId");
        this.mPurchaseState = o.optInt("purchaseState");
        this.mToken = o.optString("purchaseToken");
        this.mOriginalJson = json;
        this.mSignature = signature;
    }

    /**
     * Reads the {"receipt": ..., "signature": ...} form that getReceiptJsonWithSignature gives.
     */
    public Purchase(String itemType, String signedReceiptJson) throws JSONException {
        this(itemType, new JSONObject(signedReceiptJson));
    }

    private Purchase(String itemType, JSONObject signedReceipt) throws JSONException {
        // The receipt key is required, while a missing signature becomes "".
        this(itemType, signedReceipt.getString("receipt"), signedReceipt.optString("signature"));
    }

    public String getItemType() {
        return this.mItemType;
    }

    public String getOrderId() {
        return this.mOrderId;
    }

    public String getSku() {
        return this.mSku;
    }

    public int getPurchaseState() {
        return this.mPurchaseState;
    }

    public String getToken() {
        return this.mToken;
    }

    public String getOriginalJson() {
        return this.mOriginalJson;
    }

    public String getSignature() {
        return this.mSignature;
    }

    /**
     * The receipt and its signature in one JSON object, or "" when it can't be built.
     */
    public String getReceiptJsonWithSignature() {
        try {
            // A null signature is left out, since JSONObject.put with a null value removes the
            // key; reading that string back gives a signature of "".
            return new JSONObject().put("receipt", this.mOriginalJson).put("signature", this.mSignature).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public String toString() {
        return "Purchase(type:" + this.mItemType + "):" + this.mOriginalJson;
    }
}
