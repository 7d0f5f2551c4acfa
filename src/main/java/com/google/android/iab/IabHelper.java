/*
 * Binds Google Play's billing service and turns its calls into IabResult codes and listener
 * callbacks. startSetup must run first: its connection callback stores the service that every
 * later call uses, and until then those calls end in their failure paths. queryInventoryAsync
 * pages through owned purchases on a new thread and reports on the main thread. launchPurchaseFlow
 * opens the purchase screen and keeps the request code and listener that handleActivityResult
 * later matches, clears and reports to. consume is synchronous and throws instead;
 * mAsyncInProgress is set when either asynchronous call starts and cleared just before its
 * listener runs.
 */
package com.google.android.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service, API version 3, for the application of Unity's
 * current activity. Only one asynchronous operation, an inventory query or a purchase, runs at a
 * time.
 */
public class IabHelper {
    /**
     * Negative, apart from the service's own response codes, which launchPurchaseFlow and
     * handleActivityResult pass through unchanged, such as 7 for an item already owned.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_BILLING_UNAVAILABLE = -1008;
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Application context of Unity's current activity, so UnityPlayer.currentActivity must be set
     * before construction; binding, unbinding and every package name sent to the service go
     * through it.
     */
    private final Context mContext;
    /**
     * Null until onServiceConnected, and again after a disconnect or dispose; each caller catches
     * the exception this causes, so an early call reports a failure instead of crashing.
     */
    private IInAppBillingService mService = null;
    private ServiceConnection mServiceConn = null;
    private boolean mAsyncInProgress = false;
    /**
     * Kept only from a successful launch until handleActivityResult takes them; a null listener
     * leaves every activity result unmatched.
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

    public IabHelper() {
        this.mContext = UnityPlayer.currentActivity.getApplicationContext();
    }

    /**
     * Binds the billing service and reports, once it is connected, whether it supports in-app
     * products.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        this.mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IabHelper.this.mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    int response = IabHelper.this.mService.isBillingSupported(3, IabHelper.this.mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = response == 0 ? new IabResult(0, "Setup successful.") : new IabResult(response, "Billing v3 is not supported.");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                IabHelper.this.mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When binding fails the connection is dropped, so dispose will not unbind it, and the
        // listener is called at once, inside startSetup, with -1008.
        if (!this.mContext.bindService(intent, this.mServiceConn, Context.BIND_AUTO_CREATE)) {
            this.mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(IABHELPER_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Dropping the purchase listener makes a later purchase result unmatched, so
     * handleActivityResult returns false; mAsyncInProgress is left as it was.
     */
    public void dispose() {
        if (this.mServiceConn != null) {
            this.mContext.unbindService(this.mServiceConn);
        }
        this.mServiceConn = null;
        this.mService = null;
        this.mPurchaseListener = null;
    }

    /**
     * Returns the service's DETAILS_LIST, or null on any failure.
     */
    public ArrayList<String> getSkuDetails(int apiVersion, String type, Bundle skus) {
        try {
            // A null service, a thrown call and a nonzero code all give null, so callers can't
            // tell them apart.
            Bundle details = this.mService.getSkuDetails(apiVersion, this.mContext.getPackageName(), type, skus);
            return details.getInt(IInAppBillingService.RESPONSE_CODE) == 0 ? details.getStringArrayList(IInAppBillingService.DETAILS_LIST) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lists the owned in-app purchases on a background thread and hands the inventory to the
     * listener on the main thread. SKU details are not kept in the inventory; querySkuDetails is
     * ignored.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        // Set before the thread starts and cleared on the main thread right before the listener,
        // so isAsyncInProgress is true for the whole query.
        this.mAsyncInProgress = true;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inventory);
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory (querying owned items).");
                }
                final IabResult finalResult = result;
                // On an error part way through, the inventory still holds the purchases from the
                // pages read before it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        IabHelper.this.flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    private IabResult queryPurchases(Inventory inventory) throws Exception {
        // A null token asks for the first page and each page's token for the next: a page with two
        // purchases and token t leads to a second call with t, and a page without a token ends the
        // loop.
        String continueToken = null;
        do {
            Bundle owned = this.mService.getPurchases(3, this.mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = owned.getInt(IInAppBillingService.RESPONSE_CODE);
            if (response != 0) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> data = owned.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(IInAppBillingService.INAPP_DATA_SIGNATURE_LIST);
            // Data and signatures are paired by index; a missing or shorter signature list throws
            // here, which queryInventoryAsync reports as -1001.
            for (int i = 0; i < data.size(); i++) {
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
            }
            continueToken = owned.getString(IInAppBillingService.INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(0, "Inventory refresh successful.");
    }

    /**
     * Starts Google Play's purchase screen for sku; the result comes back through
     * handleActivityResult. A refusal, such as an item already owned (7), goes to the listener at
     * once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // Every failure path below clears the flag before calling the listener, so it stays set
        // only while the purchase screen is up.
        this.mAsyncInProgress = true;
        try {
            Bundle buyIntentBundle = this.mService.getBuyIntent(3, this.mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(IInAppBillingService.RESPONSE_CODE);
            if (response != 0) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(IInAppBillingService.BUY_INTENT);
            // The result arrives in act's onActivityResult, which must pass it to
            // handleActivityResult with the same requestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            // Set once the intent is sent, so a failed launch leaves no purchase to report.
            this.mRequestCode = requestCode;
            this.mPurchaseListener = listener;
        } catch (Exception e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send intent."), null);
        }
    }

    /**
     * Returns false when the result is not the purchase's; else reports it to the purchase
     * listener and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Also false before any launch, and for a second result with the same code, since the
        // first one clears the listener.
        if (requestCode != this.mRequestCode || this.mPurchaseListener == null) {
            return false;
        }
        // Clearing the listener and the flag before the call means the listener already sees
        // IsPurchaseTask as false.
        OnIabPurchaseFinishedListener listener = this.mPurchaseListener;
        this.mPurchaseListener = null;
        flagEndAsync();
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(IInAppBillingService.RESPONSE_CODE, 0);
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && response == 0) {
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA),
                        data.getStringExtra(IInAppBillingService.INAPP_DATA_SIGNATURE));
            } catch (Exception e) {
                // Missing or unreadable purchase data.
            }
        }
        // The failure code is the service's response when nonzero, else -1002: RESULT_OK with code
        // 0 but no purchase data fails in the Purchase constructor and reports -1002, while a
        // result code other than OK or canceled with response 6 reports 6.
        if (purchase == null || purchase.getSignature() == null) {
            listener.onIabPurchaseFinished(new IabResult(response != 0 ? response : IABHELPER_BAD_RESPONSE, "Problem purchasing item."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(0, "Success."), purchase);
        }
        return true;
    }

    public void consume(Purchase itemInfo) throws IabException {
        // A purchase whose JSON lacks purchaseToken has an empty token here, so it is refused with
        // -1007 before the service is called.
        String token = itemInfo.getToken();
        if (TextUtils.isEmpty(token)) {
            throw new IabException(new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + itemInfo.getSku()));
        }
        int response;
        try {
            // Blocks on the service; a thrown call becomes -1001 and, like any nonzero answer, is
            // thrown as an IabException whose message names the code.
            response = this.mService.consumePurchase(3, this.mContext.getPackageName(), token);
        } catch (Exception e) {
            response = IABHELPER_REMOTE_EXCEPTION;
        }
        if (response != 0) {
            throw new IabException(new IabResult(response, "Error consuming sku " + itemInfo.getSku() + " (response: " + response + ")"));
        }
    }

    public boolean isAsyncInProgress() {
        return this.mAsyncInProgress;
    }

    /** A purchase is in progress from its buy intent's start until its result or flagEndAsync. */
    public boolean IsPurchaseTask() {
        // An inventory query sets the flag without a listener, so this is false then; after
        // flagEndAsync it is false even though a pending listener still gets the result.
        return this.mAsyncInProgress && this.mPurchaseListener != null;
    }

    public void flagEndAsync() {
        this.mAsyncInProgress = false;
    }
}
