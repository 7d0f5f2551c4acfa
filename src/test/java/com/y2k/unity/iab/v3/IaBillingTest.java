package com.y2k.unity.iab.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IaBillingTest {
    private UnityHost unity;
    private IaBilling billing;

    @Before
    public void start() throws Exception {
        unity = new UnityHost();
        billing = IaBilling.Init("IABInterface", false);
    }

    /** Checks that a message reached the receiver's method, and gives what it carries. */
    private static String expect(String method, String message) {
        assertTrue(message, message.startsWith("IABInterface." + method + " "));
        // 14 is the length of "IABInterface." plus the space: for "IABInterface.OnTest m", 6 + 14
        // = 20 leaves "m".
        return message.substring(method.length() + 14);
    }

    private static String expect(String method, int count) throws Exception {
        return expect(method, UnityHost.awaitMessage(count));
    }

    @Test
    public void initIsRestoredWithoutInit() throws Exception {
        // Init's settings must outlive the dropped singleton: GetInstance comes back sending to
        // "Receiver" and logging OutputLog under the IaBilling tag.
        IaBilling.Init("Receiver", true);
        UnityHost.newProcess();
        IaBilling.GetInstance().OutputLog("restored");
        IaBilling.GetInstance().SendMessage("OnTest", "m");
        assertEquals("restored", ShadowLog.getLogsForTag("IaBilling").get(0).msg);
        assertEquals("Receiver.OnTest m", UnityHost.awaitMessage(1));
    }

    @Test
    public void getSkuDetailsAnswersKnownIds() throws Exception {
        // unknown is not in the catalogue, so one detail comes back, with coin_500's price.
        billing.GetSkuDetails("coin_500,unknown");
        JSONArray details = new JSONArray(expect("OnGetSkuList", 1));
        assertEquals(1, details.length());
        assertEquals("$3.99", new JSONObject(details.getString(0)).getString("price"));

        // Binding that action fails from here on, so the second query ends in an error message.
        shadowOf(UnityPlayer.currentActivity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        billing.GetSkuDetails("coin_500");
        expect("OnErrorGetSkuList", 2);
    }

    @Test
    public void restoreTransactionsListsOwnedPurchases() throws Exception {
        billing.RestoreTransactions();
        assertEquals("[]", expect("OnRestoredTransactions", 1));
        unity.play.setPaid(true);
        String bought = expect("OnPurchased", unity.buy("coin_100"));
        billing.RestoreTransactions();
        // Third message: the first restore, the purchase, then this restore; the restored entry
        // must equal the OnPurchased payload once both are reparsed.
        JSONArray restored = new JSONArray(expect("OnRestoredTransactions", 3));
        assertEquals(1, restored.length());
        assertEquals(new JSONObject(bought).toString(), restored.getJSONObject(0).toString());
    }

    @Test
    public void requestPurchase() throws Exception {
        expect("OnCanceledPurchase", unity.buy("coin_100"));
        assertNull(billing.getUnprocessedPurchadedReceipt());
        unity.play.setPaid(true);
        assertEquals(expect("OnPurchased", unity.buy("coin_100")), billing.getUnprocessedPurchadedReceipt());
        // Still owned, so the service answers 7; buy sees that message at once and opens no
        // screen.
        expect("OnItemAlreadyOwned", unity.buy("coin_100"));
    }

    @Test
    public void consumeClearsOnlyItsOwnReceipt() throws Exception {
        unity.play.setPaid(true);
        JSONObject older = new JSONObject(expect("OnPurchased", unity.buy("coin_100")));
        JSONObject newer = new JSONObject(expect("OnPurchased", unity.buy("coin_500")));
        // The saved receipt is the newer purchase's, so consuming the older one leaves it.
        billing.Consume(older.getString("receipt"), older.getString("signature"));
        expect("OnCosumed", 3);
        assertEquals(newer.toString(), billing.getUnprocessedPurchadedReceipt());
        billing.Consume(newer.getString("receipt"), newer.getString("signature"));
        assertEquals(newer.toString(), new JSONObject(expect("OnCosumed", 4)).toString());
        assertNull(billing.getUnprocessedPurchadedReceipt());
        expect("OnPurchased", unity.buy("coin_500"));

        billing.Consume(older.getString("receipt"), older.getString("signature"));
        expect("OnErrorConsumed", 6);
        billing.Consume("not json", "");
        expect("OnErrorConsumed", 7);
    }

    @Test
    public void consumeRestoredTransactionKeepsTheSavedReceipt() throws Exception {
        unity.play.setPaid(true);
        JSONObject first = new JSONObject(expect("OnPurchased", unity.buy("coin_100")));
        String saved = expect("OnPurchased", unity.buy("coin_500"));
        billing.ConsumeRestoredTransaction(first.getString("receipt"), first.getString("signature"));
        expect("OnCosumed", 3);
        // Unlike Consume, neither form clears the saved receipt, even when it is the consumed
        // purchase's, yet both purchases leave the inventory.
        billing.ConsumeRestoredTransaction(saved);
        expect("OnCosumed", 4);
        assertEquals(saved, billing.getUnprocessedPurchadedReceipt());
        billing.RestoreTransactions();
        assertEquals("[]", expect("OnRestoredTransactions", 5));
    }

    @Test
    public void clearAllUnprocessedDataKeepsInit() throws Exception {
        unity.play.setPaid(true);
        unity.buy("coin_100");
        // Clears the saved receipt but not Init's settings, so after a dropped singleton messages
        // still go to IABInterface.
        billing.clearAllUnprocessedData();
        assertNull(billing.getUnprocessedPurchadedReceipt());
        UnityHost.newProcess();
        IaBilling.GetInstance().SendMessage("OnTest", "");
        expect("OnTest", 2);
    }

    @Test
    public void shutdownPurchaseTaskEndsAPurchase() throws Exception {
        unity.startPurchase("coin_100");
        // True only for the purchase left on its screen; a second call finds none.
        assertTrue(billing.ShutdownPurchaseTask());
        assertFalse(billing.ShutdownPurchaseTask());
    }

    @Test
    public void emptyReceiverNameDropsMessages() throws Exception {
        billing.SetReceiverName("");
        billing.GetSkuDetails("coin_100");
        assertTrue(UnityHost.messages().isEmpty());
    }

    @Test
    public void manifestDeclaresTheC2dPermission() throws Exception {
        // Both Manifest classes must name a permission that the package manager knows under that
        // same name.
        for (String permission : new String[] {com.galnetra.gsokuo_jp.Manifest.permission.C2D_MESSAGE,
                com.galnetra.gsokuo_jp.resources.Manifest.permission.C2D_MESSAGE}) {
            assertEquals(permission, UnityPlayer.currentActivity.getPackageManager().getPermissionInfo(permission, 0).name);
        }
    }
}
