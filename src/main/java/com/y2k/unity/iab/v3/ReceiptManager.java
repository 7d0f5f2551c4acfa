package com.y2k.unity.iab.v3;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.iab.Purchase;

import org.json.JSONException;

/**
 * Keeps the receipt of the last purchase, as OnPurchased sent it, until Consume clears it. Its
 * preferences file is its own, apart from the one that Init writes.
 */
final class ReceiptManager {
    private static final String PREF_PURCHASED_RECEIPT = "pref_purchased_receipt";
    private final SharedPreferences _prefs;

    ReceiptManager(Context context) {
        this._prefs = context.getSharedPreferences(context.getPackageName() + ".receipts", Context.MODE_PRIVATE);
    }

    void savePurchasedReceipt(String signedReceiptJson) {
        this._prefs.edit().putString(PREF_PURCHASED_RECEIPT, signedReceiptJson).commit();
    }

    String getSavedPurchasedReceipt() {
        return this._prefs.getString(PREF_PURCHASED_RECEIPT, null);
    }

    /**
     * Removes the saved receipt only when it is the one of orderId.
     */
    void clearPurchasedReceipt(String orderId) {
        String saved = getSavedPurchasedReceipt();
        try {
            if (saved != null && new Purchase("inapp", saved).getOrderId().equals(orderId)) {
                clearAll();
            }
        } catch (JSONException e) {
            // An unreadable receipt is no order's; it stays.
        }
    }

    void clearAll() {
        this._prefs.edit().clear().commit();
    }
}
