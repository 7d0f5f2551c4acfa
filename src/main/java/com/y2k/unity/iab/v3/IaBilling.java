/*
 * Bridges a Unity game to in-app billing through a single IaBilling object that owns one IabHelper
 * session at a time and reports every outcome back to a named Unity receiver object with
 * UnitySendMessage. Each operation first calls RunIABHelper, which reuses or creates the helper,
 * and continues in an OnStartedListener callback once setup has succeeded or failed. Purchases
 * take a detour: RequestPurchase starts IabPurchaseActivity, whose onCreate calls PurchaseInner
 * and whose onActivityResult hands the result back to the helper. Successful purchase receipts are
 * saved in ReceiptManager until Consume clears them by order id. Init stores the receiver name and
 * log flag in SharedPreferences, and the constructor reads them back.
 */
package com.y2k.unity.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.iab.IabException;
import com.google.android.iab.IabHelper;
import com.google.android.iab.IabResult;
import com.google.android.iab.Inventory;
import com.google.android.iab.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, created lazily by GetInstance, so the receiver name, log flag and
 * helper are shared by every caller, including the purchase activity.
 */
public final class IaBilling {
    private static final String TAG = "IaBilling";
    /**
     * Both preference keys live in a private SharedPreferences file named after the app's package,
     * written by Init and read by the constructor.
     */
    private static final String PREF_RECEIVER_NAME = "pref_receiver_name";
    private static final String PREF_OUTPUT_LOG = "pref_output_log";
    /**
     * Passed to launchPurchaseFlow, so the helper can recognise its own result when
     * handleActivityResult receives it.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;
    /**
     * Intent extra keys that carry the product id and developer payload from RequestPurchase to
     * IabPurchaseActivity.
     */
    private static final String EXT_PRODUCT_ID = "product";
    private static final String EXT_DEV_PAYLOAD = "payload";
    /**
     * Each of these strings is used as the method name on the Unity receiver object, so it must
     * match a method on that object exactly or the message is not delivered.
     */
    private static final String ON_GET_SKULIST = "OnGetSkuList";
    private static final String ON_ERROR_GET_SKULIST = "OnErrorGetSkuList";
    private static final String ON_RESTORED_TRANSACTIONS = "OnRestoredTransactions";
    private static final String ON_ERROR_RESTORED_TRANSACTIONS = "OnErrorRestoredTransactions";
    private static final String ON_PURCHASED = "OnPurchased";
    private static final String ON_ERROR_PURCHASED = "OnErrorPurchased";
    private static final String ON_ITEM_ALREADY_OWNED = "OnItemAlreadyOwned";
    private static final String ON_CANCELED_PURCHASE = "OnCanceledPurchase";
    private static final String ON_CONSUMED = "OnCosumed";
    private static final String ON_ERROR_CONSUMED = "OnErrorConsumed";
    private static IaBilling _instance = null;
    private boolean _outputLog = false;
    /**
     * The constructor immediately replaces this with the stored name, which is empty until Init
     * has stored one, and SendMessage drops every message while the name is empty.
     */
    private String _receiverName = "IABInterface";
    /**
     * Null means no billing session; RunIABHelper creates it and ShutdownIABHelper disposes and
     * nulls it.
     */
    private IabHelper _helper = null;
    ReceiptManager _receiptManager = null;

    /**
     * UnityPlayer.currentActivity must be non-null when the first instance is created, because the
     * application context is taken from it.
     */
    private IaBilling() {
        Context app = UnityPlayer.currentActivity.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        SetReceiverName(sp.getString(PREF_RECEIVER_NAME, ""));
        this._outputLog = sp.getBoolean(PREF_OUTPUT_LOG, false);
        this._receiptManager = new ReceiptManager(app);
    }

    /**
     * commit writes the preferences synchronously, so the values are stored before GetInstance can
     * construct a new instance that reads them; the fields are then set directly in case the
     * instance already existed.
     */
    public static IaBilling Init(String installReceiverName, boolean outputLog) {
        Context app = UnityPlayer.currentActivity.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREF_RECEIVER_NAME, installReceiverName);
        editor.putBoolean(PREF_OUTPUT_LOG, outputLog);
        editor.commit();
        IaBilling billing = GetInstance();
        billing.SetReceiverName(installReceiverName);
        billing._outputLog = outputLog;
        return billing;
    }

    /**
     * Not synchronized; the first call builds the instance and every later call returns that same
     * object.
     */
    public static IaBilling GetInstance() {
        if (_instance == null) {
            _instance = new IaBilling();
        }
        return _instance;
    }

    /**
     * With an existing helper the listener gets success at once and no new setup runs; otherwise
     * the result arrives later through OnStartedListener.onIabSetupFinished. A null listener is
     * skipped only on the reuse path.
     */
    private synchronized void RunIABHelper(OnStartedListener listener) {
        if (this._helper != null) {
            OutputLog("helper is existing already.");
            if (listener != null) {
                listener.onIabStarted(true, "");
            }
        } else {
            OutputLog("heper is created.");
            this._helper = new IabHelper();
            this._helper.startSetup(listener);
        }
    }

    /**
     * Dispose is skipped, with only a warning, while the helper reports an async operation in
     * progress, so the helper stays set and the next RunIABHelper reuses it.
     */
    final synchronized void ShutdownIABHelper() {
        if (this._helper == null) {
            Log.w(TAG, "helper is not existing.");
        } else if (this._helper.isAsyncInProgress()) {
            Log.w(TAG, "cannot shotdown helper because helper is in acync-progress.");
        } else {
            this._helper.dispose();
            this._helper = null;
        }
    }

    /**
     * Returns the receipts saved by successful purchases that have not yet been cleared by
     * Consume.
     */
    public String getUnprocessedPurchadedReceipt() {
        return this._receiptManager.getSavedPurchasedReceipt();
    }

    public void clearAllUnprocessedData() {
        this._receiptManager.clearAll();
    }

    /**
     * productIds is a comma-separated list; for example, "gem_a,gem_b" becomes the list [gem_a,
     * gem_b], and null or empty input sends an empty list. Entries are not trimmed, so "a, b"
     * yields "a" and " b".
     */
    public void GetSkuDetails(final String productIds) {
        RunIABHelper(new OnStartedListener() {
            @Override
            public void onIabStarted(boolean success, String message) {
                if (success) {
                    Bundle skuList = new Bundle();
                    ArrayList<String> productIdList = new ArrayList<>();
                    if (!TextUtils.isEmpty(productIds)) {
                        String[] products = TextUtils.split(productIds, ",");
                        for (String s : products) {
                            productIdList.add(s);
                        }
                    }
                    skuList.putStringArrayList("ITEM_ID_LIST", productIdList);
                    // A null result is treated as failure; otherwise each returned detail string
                    // becomes one element of a JSON array of strings sent to Unity.
                    ArrayList<String> skuDetails = IaBilling.this._helper.getSkuDetails(3, "inapp", skuList);
                    if (skuDetails == null) {
                        IaBilling.this.SendMessage(IaBilling.ON_ERROR_GET_SKULIST, "some error.");
                    } else {
                        JSONArray jsarray = new JSONArray(skuDetails);
                        IaBilling.this.SendMessage(IaBilling.ON_GET_SKULIST, jsarray.toString());
                    }
                } else {
                    IaBilling.this.SendMessage(IaBilling.ON_ERROR_GET_SKULIST, message);
                }
                // Runs for both success and failure, so every SKU query gets a fresh setup on its
                // next call.
                IaBilling.this.ShutdownIABHelper();
            }
        });
    }

    /**
     * Queries owned "inapp" items and sends Unity a JSON array holding one receipt object for each
     * owned purchase with state 0.
     */
    public void RestoreTransactions() {
        RunIABHelper(new OnStartedListener() {
            @Override
            public void onIabStarted(boolean success, String message) {
                if (success) {
                    IaBilling.this._helper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (result.isSuccess()) {
                                List<String> records = inventory.getAllOwnedSkus("inapp");
                                ArrayList<Purchase> restoredPurchases = new ArrayList<>();
                                for (String str : records) {
                                    Purchase purchase = inventory.getPurchase(str);
                                    // Only purchase state 0 is kept; every other state is logged
                                    // and left out of the result.
                                    switch (purchase.getPurchaseState()) {
                                        case 0:
                                            IaBilling.this.OutputLog("purchase is succeeded.");
                                            restoredPurchases.add(purchase);
                                            break;
                                        default:
                                            IaBilling.this.OutputLog("purchase is failed.");
                                            break;
                                    }
                                }
                                JSONArray jsarray = new JSONArray();
                                for (Purchase p : restoredPurchases) {
                                    // Empty receipts and receipts that fail to parse as JSON are
                                    // skipped, so the array can hold fewer entries than there are
                                    // owned SKUs.
                                    try {
                                        String receiptJs = p.getReceiptJsonWithSignature();
                                        if (!TextUtils.isEmpty(receiptJs)) {
                                            JSONObject jsonObject = new JSONObject(receiptJs);
                                            jsarray.put(jsonObject);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                IaBilling.this.SendMessage(IaBilling.ON_RESTORED_TRANSACTIONS, jsarray.toString());
                                return;
                            }
                            Log.e(IaBilling.TAG, "Query inventory error: " + result.getMessage());
                            IaBilling.this.SendMessage(IaBilling.ON_ERROR_RESTORED_TRANSACTIONS, result.getMessage());
                        }
                    });
                } else {
                    IaBilling.this.SendMessage(IaBilling.ON_ERROR_RESTORED_TRANSACTIONS, message);
                }
                // Runs as soon as queryInventoryAsync returns, and ShutdownIABHelper leaves the
                // helper in place if it still reports an async operation in progress.
                IaBilling.this.ShutdownIABHelper();
            }
        });
    }

    /**
     * Does not touch the helper itself; it only starts IabPurchaseActivity, which runs the
     * purchase and reports to Unity.
     */
    public void RequestPurchase(String productId, String extraDatas) {
        try {
            Context app = UnityPlayer.currentActivity.getApplicationContext();
            Intent intent = new Intent(app, IabPurchaseActivity.class);
            // A new task is required when starting an activity from the application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXT_PRODUCT_ID, productId);
            // With no payload given, the intent's hash code becomes the payload as a decimal
            // string, for example 123456 becomes "123456".
            intent.putExtra(EXT_DEV_PAYLOAD, TextUtils.isEmpty(extraDatas) ? "" + intent.hashCode() : extraDatas);
            UnityPlayer.currentActivity.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "purchase exception. " + e.getMessage());
            SendMessage(ON_ERROR_PURCHASED, e.getMessage());
        }
    }

    /**
     * Called from IabPurchaseActivity.onCreate; the activity is passed so the purchase flow is
     * started from it and its result returns to that activity's onActivityResult.
     */
    private void PurchaseInner(final IabPurchaseActivity activity, final String productId, final String extraDatas, final IabHelper.OnIabPurchaseFinishedListener listener) {
        RunIABHelper(new OnStartedListener() {
            @Override
            public void onIabStarted(boolean success, String message) {
                if (!success) {
                    IaBilling.this.SendMessage(IaBilling.ON_ERROR_PURCHASED, message);
                } else {
                    IaBilling.this._helper.launchPurchaseFlow(activity, productId, IaBilling.PURCHASE_REQUEST_CODE, listener, extraDatas);
                }
            }
        });
    }

    /**
     * Consumes with isRestored set, so no saved receipt is cleared; an unparsable receipt is
     * reported as a consume error.
     */
    public void ConsumeRestoredTransaction(String receiptJson, String signature) {
        try {
            Purchase restored = new Purchase("inapp", receiptJson, signature);
            Consume(restored, true);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "invalid argument(s)!");
            SendMessage(ON_ERROR_CONSUMED, e.getMessage());
        }
    }

    /**
     * Takes one JSON string carrying both receipt and signature, which the Purchase constructor
     * parses.
     */
    public void ConsumeRestoredTransaction(String signedReceiptJson) {
        try {
            Purchase restored = new Purchase("inapp", signedReceiptJson);
            Consume(restored, true);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "invalid argument(s)!");
            SendMessage(ON_ERROR_CONSUMED, e.getMessage());
        }
    }

    /**
     * Consumes with isRestored false, so the saved receipt for this order id is cleared after a
     * successful consume.
     */
    public void Consume(String receiptJson, String signature) {
        try {
            Purchase purchase = new Purchase("inapp", receiptJson, signature);
            Consume(purchase, false);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "invalid argument(s)!");
            SendMessage(ON_ERROR_CONSUMED, e.getMessage());
        }
    }

    /**
     * Needs a current Unity activity; without one it only logs an error and sends nothing to
     * Unity.
     */
    private void Consume(final Purchase purchase, final boolean isRestored) {
        if (UnityPlayer.currentActivity != null) {
            RunIABHelper(new OnStartedListener() {
                @Override
                public void onIabStarted(boolean success, String message) {
                    if (!success) {
                        IaBilling.this.SendMessage(IaBilling.ON_ERROR_CONSUMED, message);
                        return;
                    }
                    try {
                        IaBilling.this._helper.consume(purchase);
                        if (!isRestored) {
                            // Reached only if consume did not throw, so a failed consume keeps the
                            // saved receipt for a later retry.
                            IaBilling.this._receiptManager.clearPurchasedReceipt(purchase.getOrderId());
                        }
                        try {
                            JSONObject jsObj = new JSONObject();
                            // putOpt leaves out a key whose value is null, so a purchase without a
                            // signature sends only "receipt".
                            jsObj.putOpt("receipt", purchase.getOriginalJson());
                            jsObj.putOpt("signature", purchase.getSignature());
                            IaBilling.this.SendMessage(IaBilling.ON_CONSUMED, jsObj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            IaBilling.this.SendMessage(IaBilling.ON_ERROR_CONSUMED, e.getMessage());
                        }
                    } catch (IabException e) {
                        e.printStackTrace();
                        IaBilling.this.SendMessage(IaBilling.ON_ERROR_CONSUMED, e.getMessage());
                    }
                }
            });
        } else {
            Log.e(TAG, "Consuming was not launched because Application was not found!");
        }
    }

    /**
     * Returns false when no helper exists, so the activity falls back to its default result
     * handling.
     */
    private boolean HandlePurchaseResult(int requestCode, int resultCode, Intent data) {
        if (this._helper != null) {
            return this._helper.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    /**
     * Returns true only when the helper reports a purchase task; flagEndAsync runs first because
     * ShutdownIABHelper skips dispose while an async operation is in progress.
     */
    public boolean ShutdownPurchaseTask() {
        boolean res = false;
        if (this._helper != null && this._helper.IsPurchaseTask()) {
            this._helper.flagEndAsync();
            ShutdownIABHelper();
            res = true;
        }
        return res;
    }

    public void SetReceiverName(String receiverName) {
        this._receiverName = receiverName;
    }

    /**
     * A null or empty message is sent as "", and an UnsatisfiedLinkError from the native call is
     * caught and logged instead of propagating.
     */
    public void SendMessage(String methodName, String message) {
        if (TextUtils.isEmpty(this._receiverName)) {
            OutputLog("Receiver name is empty!");
            return;
        }
        try {
            if (TextUtils.isEmpty(message)) {
                UnityPlayer.UnitySendMessage(this._receiverName, methodName, "");
            } else {
                UnityPlayer.UnitySendMessage(this._receiverName, methodName, message);
            }
        } catch (UnsatisfiedLinkError e) {
            OutputLog("Receiver or Method is not found.");
        }
    }

    /**
     * Only verbose messages depend on the flag; errors and warnings elsewhere go to Log directly.
     */
    final void OutputLog(String message) {
        if (this._outputLog) {
            Log.v(TAG, message);
        }
    }

    /**
     * Adapts the helper's setup callback to a success flag and message; on failure the helper is
     * shut down before onIabStarted runs, so the next RunIABHelper starts a new setup.
     */
    private abstract class OnStartedListener implements IabHelper.OnIabSetupFinishedListener {
        public abstract void onIabStarted(boolean success, String message);

        @Override
        public void onIabSetupFinished(IabResult result) {
            if (result.isFailure()) {
                Log.e(IaBilling.TAG, "Failure Starting In App Billing Service.");
                IaBilling.this.ShutdownIABHelper();
            }
            onIabStarted(result.isSuccess(), result.getMessage());
        }
    }

    /**
     * Hosts a single purchase: onCreate starts it and onActivityResult passes its result to the
     * helper and finishes.
     */
    public static class IabPurchaseActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();
            final String productId = intent.getStringExtra(IaBilling.EXT_PRODUCT_ID);
            final String payload = intent.getStringExtra(IaBilling.EXT_DEV_PAYLOAD);
            try {
                // Only exceptions thrown while starting are caught here; setup failures arrive
                // through the listener passed to RunIABHelper.
                IaBilling.GetInstance().PurchaseInner(this, productId, payload, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        IaBilling billing = IaBilling.GetInstance();
                        billing.OutputLog("purchase finished. result = " + result + ", purchase = " + purchase);
                        // Only the already-owned case closes the activity here; the others finish in onActivityResult.
                        boolean isFinished = false;
                        // The receipt is saved before Unity is notified, so it stays available
                        // from getUnprocessedPurchadedReceipt until it is consumed.
                        if (result.isSuccess()) {
                            billing.OutputLog("purchased.");
                            String jsonstring = purchase.getReceiptJsonWithSignature();
                            billing._receiptManager.savePurchasedReceipt(jsonstring);
                            billing.SendMessage(IaBilling.ON_PURCHASED, jsonstring);
                        } else if (result.getResponse() == 7) {
                            billing.OutputLog("purchased. item already owned.");
                            billing.SendMessage(IaBilling.ON_ITEM_ALREADY_OWNED, "");
                            isFinished = true;
                        } else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                            billing.OutputLog("canceled purchase.");
                            billing.SendMessage(IaBilling.ON_CANCELED_PURCHASE, "");
                        } else {
                            billing.OutputLog("purchase error");
                            billing.SendMessage(IaBilling.ON_ERROR_PURCHASED, result.getMessage());
                        }
                        // Every outcome shuts the helper down, so the next billing call starts a
                        // new setup.
                        billing.ShutdownIABHelper();
                        if (isFinished) {
                            IabPurchaseActivity.this.finish();
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(IaBilling.TAG, "(onCreate) purchase exception item. " + e.getMessage());
                IaBilling.GetInstance().SendMessage(IaBilling.ON_ERROR_PURCHASED, e.getMessage());
                finish();
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            IaBilling billing = IaBilling.GetInstance();
            // The helper handles the result and calls the purchase-finished listener; either way
            // the activity then finishes.
            if (!billing.HandlePurchaseResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
                if (billing._helper == null) {
                    Log.e(IaBilling.TAG, "purchase helper is not found.");
                }
            }
            finish();
        }
    }
}
