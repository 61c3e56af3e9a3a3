// Stand-in for Unity's UnityPlayer (the host engine, which can't be had here): only the members that
// the plug-ins call. UnitySendMessage prints each message and keeps it in `messages`.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    /** The activity that Unity runs in; the host sets it. */
    public static Activity currentActivity;

    /** Each message sent so far, as {gameObject, method, message}. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
        messages.add(new String[] {gameObject, method, message});
    }
}
