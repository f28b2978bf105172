package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Unity engine's player: it holds the current activity and, in place of
 * delivering a message to a game object, prints it and keeps it so a run or a test can see it.
 */
public class UnityPlayer
{
    public static Activity currentActivity;
    /** Each message sent, as "gameObject.method(message)". */
    public static final List<String> messages = new CopyOnWriteArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println("Unity got " + line);
        messages.add(line);
    }
}
