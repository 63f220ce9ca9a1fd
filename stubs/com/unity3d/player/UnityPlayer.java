// Stand-in for Unity's player (the engine is not rebuilt here): each message that the SDK sends to
// the game is written to the log under the tag "UnityPlayer", so a run can read what Unity would get.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
