/*
 * Launches UnityPlayerActivity as a launcher intent would, with the scene JSON from the scene
 * system property, or a one-marker, one-model scene when it is unset. It then calls the activity's
 * engine callbacks in the order Unity would. Finally it prints what came out: the messages queued
 * for Unity, the activities started, the toasts and whether the activity is finishing. The
 * preferences are written before the activity is built, because they choose the start activity and
 * make AR the main screen.
 */
package com.solvoza.examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.solvoza.AREngine.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the AR activity as Android would, with the scene JSON of -Dscene, then plays the engine's
 * part as Unity does, and prints what the activity did. Robolectric stands in for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ARActivityExample {
    @Test
    public void run() {
        String scene = System.getProperty("scene", "{\"markers\":[\"poster\"],\"models\":[\"robot\"]}");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(UnityPlayerActivity.PREF_STARTACTIVITY, "com.solvoza.StartActivity")
                .putBoolean(UnityPlayerActivity.PREF_IS_AR_MAIN, true).commit();

        Intent launch = new Intent(RuntimeEnvironment.getApplication(), UnityPlayerActivity.class)
                .putExtra("markerModelJSON", scene);
        // setup() takes the activity through create, start and resume, so the scene JSON has
        // already been handed on before the callbacks below run.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup().get();

        // what Unity calls
        activity.onSplashDone();
        activity.openArticle("article-42");
        activity.onBarcodeRead("QR_CODE", "https://box.local/app-one");
        // model-download is one of the session errors the activity shows as a toast; with AR as
        // main, the end of the session also finishes the activity.
        activity.onEndSession("model-download");

        System.out.println("== messages sent to Unity");
        for (String message : UnityPlayer.SENT_MESSAGES) System.out.println("  " + message);
        System.out.println("== intents started");
        List<Intent> started = new ArrayList<>();
        // Each getNextStartedActivity call removes one recorded intent, and adding each at the
        // front reverses the order they are handed out in.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) started.add(0, intent);
        for (Intent intent : started) {
            System.out.println("  " + intent.getComponent().getClassName() + " " + intent.getExtras());
        }
        System.out.println("== toasts shown: " + ShadowToast.shownToastCount() + ", the last: " + ShadowToast.getTextOfLatestToast());
        System.out.println("== activity finishing: " + activity.isFinishing());
    }
}
