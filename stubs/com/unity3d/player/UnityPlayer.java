/*
 * Stand-in for the Unity engine's player view, which hosts the AR scenes on a device. The engine is
 * not part of this project: this plain view only logs what the activity hands to the engine and
 * keeps the messages sent to it, in order, in SENT_MESSAGES.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout
{
    private static final String TAG = "UnityPlayer";

    /** Each message as "gameObject/method/message", in the order sent. */
    public static final List<String> SENT_MESSAGES = Collections.synchronizedList(new ArrayList<String>());

    public UnityPlayer (Context context)
    {
        super(context);
    }

    public static void UnitySendMessage (String gameObject, String method, String message)
    {
        Log.d(TAG, "UnitySendMessage " + gameObject + "/" + method + "/" + message);
        SENT_MESSAGES.add(gameObject + "/" + method + "/" + message);
    }

    public void quit ()
    {
        Log.d(TAG, "quit()");
    }

    public void pause ()
    {
        Log.d(TAG, "pause()");
    }

    public void resume ()
    {
        Log.d(TAG, "resume()");
    }

    public void lowMemory ()
    {
        Log.d(TAG, "lowMemory()");
    }

    public void configurationChanged (Configuration newConfig)
    {
        Log.d(TAG, "configurationChanged() " + newConfig);
    }

    public void windowFocusChanged (boolean hasFocus)
    {
        Log.d(TAG, "windowFocusChanged() " + hasFocus);
    }

    public boolean injectEvent (InputEvent event)
    {
        Log.d(TAG, "injectEvent() " + event);
        return true;
    }
}
