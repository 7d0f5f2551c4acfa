package com.y2k.unity.iab.v3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: starts the plug-in on the billing stand-in, calls it as a Unity script
 * would, and prints each message that reached Unity. Run with: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        UnityHost unity = new UnityHost();
        IaBilling billing = IaBilling.Init("IABInterface", true);
        billing.GetSkuDetails("coin_100,coin_500");
        UnityHost.awaitMessage(1);
        billing.RestoreTransactions();
        UnityHost.awaitMessage(2);
        unity.buy("coin_100");
        for (String message : UnityHost.messages()) {
            System.out.println("Unity: " + message);
        }
        System.out.println("getUnprocessedPurchadedReceipt: " + billing.getUnprocessedPurchadedReceipt());
    }
}
