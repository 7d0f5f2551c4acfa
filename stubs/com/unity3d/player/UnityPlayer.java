/*
 * Stand-in for the Unity engine's UnityPlayer, which a game's Unity runtime provides. It holds the
 * current activity and hands each message for the Unity side to the log (tag "Unity").
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + " " + message);
    }
}
