/*
 * Stand-in for Google Play's in-app billing service and its purchase screen, for the example and
 * the tests. The host side fills its catalogue. It answers unpaid: the purchase screen is
 * canceled unless a test's own call to setPaid(true) pays it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String> prices = new LinkedHashMap<>();
    /** Purchase data of each owned product, by product id. */
    private final Map<String, String> owned = new LinkedHashMap<>();
    /** Product id of each owned purchase, by its token. */
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final KeyPair keyPair;
    private boolean paid = false;
    private String[] pending = null;

    public PlayBillingService(Context context) throws GeneralSecurityException {
        this.context = context;
        // A new key pair for each instance, so its signatures verify only with this key, unlike
        // Google Play's, which verify with the app's own public key.
        this.keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    public void addProduct(String productId, String price) {
        prices.put(productId, price);
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String id : skusBundle.getStringArrayList(ITEM_ID_LIST)) {
                if (prices.containsKey(id)) {
                    // Details carry only productId, type and price, unlike Google Play's, which
                    // also give title, description and the price in micros.
                    details.add(new JSONObject().put("productId", id).put("type", type).put("price", prices.get(id)).toString());
                }
            }
        } catch (JSONException e) {
            return response(6);
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList(DETAILS_LIST, details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (owned.containsKey(sku)) {
            return response(7);
        }
        if (!prices.containsKey(sku)) {
            return response(4);
        }
        pending = new String[] {packageName, sku, developerPayload};
        Bundle bundle = response(0);
        // The buy intent is an empty Intent rather than Google Play's purchase screen;
        // finishPurchaseScreen gives the screen's result instead.
        bundle.putParcelable(BUY_INTENT, PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** Plays the purchase screen of the pending buy intent and gives its result. */
    public Instrumentation.ActivityResult finishPurchaseScreen() throws Exception {
        String[] request = pending;
        pending = null;
        if (!paid || request == null) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", request[0])
                .put("productId", request[1]).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", request[2]).put("purchaseToken", token).toString();
        owned.put(request[1], data);
        tokens.put(token, request[1]);
        Intent intent = new Intent().putExtra(RESPONSE_CODE, 0).putExtra(INAPP_PURCHASE_DATA, data).putExtra(INAPP_DATA_SIGNATURE, sign(data));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, intent);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> signatures = new ArrayList<>();
        for (String data : owned.values()) {
            signatures.add(sign(data));
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<>(owned.keySet()));
        bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<>(owned.values()));
        bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String sku = tokens.remove(purchaseToken);
        if (sku == null) {
            return 8;
        }
        owned.remove(sku);
        return 0;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, code);
        return bundle;
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
