// A stand-in for Unity's UnityPlayer (the Unity host, not rebuilt here): it keeps and logs what the plug-in sends to Unity.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /** The activity Unity runs in; the host sets it. */
    public static Activity currentActivity;

    /** Every message sent to Unity, oldest first, as {gameObject, method, message}; readers may clear it. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    /**
     * Records only; Unity would call the GameObject method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] {gameObject, method, message});
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
