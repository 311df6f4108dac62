package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer, the engine that hosts the plug-in: only UnitySendMessage,
 * which logs the message instead of delivering it to a game object. Compiled with the main code
 * and left out of the built jar, since a game gets the real class from Unity.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
