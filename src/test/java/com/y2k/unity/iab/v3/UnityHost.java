package com.y2k.unity.iab.v3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's side for the example and the tests: the current activity, the billing stand-in
 * bound as the installed Play service with two products, and the messages that reached Unity.
 */
final class UnityHost {
    final PlayBillingService play;

    UnityHost() throws Exception {
        newProcess();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        play = new PlayBillingService(UnityPlayer.currentActivity);
        shadowOf(UnityPlayer.currentActivity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        play.addProduct("coin_100", "$0.99");
        play.addProduct("coin_500", "$3.99");
    }

    /** Drops the IaBilling singleton, as a new process would have it. */
    static void newProcess() throws Exception {
        Field instance = IaBilling.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The messages that reached Unity, once the main looper has run what was posted to it. */
    static List<String> messages() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits until count messages have reached Unity, and gives the last one. */
    static String awaitMessage(int count) throws InterruptedException {
        for (int i = 0; i < 500 && messages().size() < count; i++) {
            Thread.sleep(10);
        }
        List<String> messages = messages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Calls RequestPurchase and creates the purchase activity that it started. */
    IaBilling.IabPurchaseActivity startPurchase(String productId) {
        IaBilling.GetInstance().RequestPurchase(productId, "");
        IaBilling.IabPurchaseActivity activity = Robolectric.buildActivity(IaBilling.IabPurchaseActivity.class,
                shadowOf(UnityPlayer.currentActivity.getApplication()).getNextStartedActivity()).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Buys productId through IaBilling, handing the purchase activity the result of the
     * stand-in's purchase screen, and gives the message that reached Unity.
     */
    String buy(String productId) throws Exception {
        int count = messages().size();
        IaBilling.IabPurchaseActivity activity = startPurchase(productId);
        if (messages().size() == count) {
            Instrumentation.ActivityResult result = play.finishPurchaseScreen();
            shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                    result.getResultCode(), result.getResultData());
        }
        return awaitMessage(count + 1);
    }
}
