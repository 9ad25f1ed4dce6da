/*
 * Drives UnityPlayerActivity under Robolectric and checks the traffic both ways. What the activity
 * sends to Unity is read from UnityPlayer.SENT_MESSAGES. What it does when Unity calls back is
 * read from started intents, toasts, files, logs and the finishing flag. Each test writes the
 * start-activity and AR-is-main preferences it needs before launch() builds the activity. setUp
 * empties the message list because it is static and would otherwise carry over between tests.
 */
package com.solvoza.AREngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;

import net.sytaza.androidutils.FileHandling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    private static final String START = "com.solvoza.Start";

    @Before
    public void setUp() {
        UnityPlayer.SENT_MESSAGES.clear();
    }

    /**
     * commit() writes at once, so the values are in place before the next launch() builds an
     * activity.
     */
    private static void prefs(String startActivity, boolean isARMain) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(UnityPlayerActivity.PREF_STARTACTIVITY, startActivity)
                .putBoolean(UnityPlayerActivity.PREF_IS_AR_MAIN, isARMain).commit();
    }

    private static ActivityController<UnityPlayerActivity> launch(String json) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnityPlayerActivity.class);
        if (json != null) intent.putExtra("markerModelJSON", json);
        // Every launch carries the caption "Look!", which the screenshot test expects back as the
        // shared text.
        intent.putExtra("socialMediaScreenShotCaption", "Look!");
        return Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup();
    }

    /**
     * Each call removes one recorded intent, so consecutive calls within a test see successive
     * starts rather than the same one.
     */
    private static Intent started(UnityPlayerActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aSceneJSONIsSentToUnityAndANewIntentSendsItsOwn() {
        ActivityController<UnityPlayerActivity> controller = launch("{\"scene\":1}");
        // newIntent hands a second scene to the live activity, and both JSON strings reach Unity
        // in the order they arrived.
        controller.newIntent(new Intent().putExtra("markerModelJSON", "{\"scene\":2}"));

        assertEquals(Arrays.asList("Engine/LoadIndexJSON/{\"scene\":1}", "Engine/LoadIndexJSON/{\"scene\":2}"),
                UnityPlayer.SENT_MESSAGES);
    }

    @Test
    public void theStartActivityStartsOnceTheSplashIsDone() {
        prefs(START, false);
        UnityPlayerActivity activity = launch(null).get();
        // Launching alone starts nothing; the start activity waits for onSplashDone().
        assertNull(started(activity));

        activity.onSplashDone();
        assertEquals(START, started(activity).getComponent().getClassName());

        // With a null start-activity preference, onSplashDone starts nothing.
        prefs(null, false);
        activity = launch(null).get();
        activity.onSplashDone();
        assertNull(started(activity));
    }

    @Test
    public void engineCommandsStartTheStartActivityWithTheirExtras() {
        prefs(START, false);
        UnityPlayerActivity activity = launch("{}").get();

        activity.openArticle("app-1");
        assertEquals("app-1", started(activity).getStringExtra(UnityPlayerActivity.EXTRA_CMD_OPENWEBAPPID));
        activity.runCommand("reload");
        assertEquals("reload", started(activity).getStringExtra(UnityPlayerActivity.EXTRA_CMD_RUNCOMMAND));
        // The barcode callback also goes to the start activity, with its type and its text as
        // separate extras.
        activity.onBarcodeRead("QR_CODE", "hello");
        Intent barcode = started(activity);
        assertEquals(START, barcode.getComponent().getClassName());
        assertEquals("QR_CODE", barcode.getStringExtra(UnityPlayerActivity.EXTRA_DATA_ONBARCODEREAD_TYPE));
        assertEquals("hello", barcode.getStringExtra(UnityPlayerActivity.EXTRA_DATA_ONBARCODEREAD_TEXT));
    }

    @Test
    public void theEndOfASessionToastsItsErrorAndFinishesOnlyWhenARIsMain() {
        // With AR as main, the end of a session shows a toast, starts the start activity with the
        // finish extra and finishes this activity.
        prefs(START, true);
        UnityPlayerActivity activity = launch("{}").get();
        activity.onEndSession("out-of-memory");
        assertEquals("AR consumed too much memory.", ShadowToast.getTextOfLatestToast());
        assertTrue(started(activity).getBooleanExtra(UnityPlayerActivity.EXTRA_CMD_FINISH, false));
        assertTrue(activity.isFinishing());

        // When AR is not main, the start activity gets the end-of-session flag and the error name,
        // and this activity stays open.
        prefs(START, false);
        activity = launch("{}").get();
        activity.onEndSession("model-download");
        assertEquals("3D data could not be loaded.", ShadowToast.getTextOfLatestToast());
        Intent intent = started(activity);
        assertTrue(intent.getBooleanExtra(UnityPlayerActivity.EXTRA_CMD_ONENDSESSION, false));
        assertEquals("model-download", intent.getStringExtra(UnityPlayerActivity.EXTRA_ERROR_ONENDSESSION));
        assertFalse(activity.isFinishing());

        // An error name without a message of its own shows no toast, so the count stays at the two
        // shown above.
        activity.onEndSession("unknown");
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aScreenshotIsSharedWithItsCaption() {
        // Granting storage first lets shareScreenshot share at once instead of asking for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UnityPlayerActivity activity = launch("{}").get();
        activity.shareScreenshot("/sdcard/shot.png");

        // The started intent is the chooser, and the SEND intent it offers sits in its
        // EXTRA_INTENT.
        Intent send = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Look!", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLogSharedOnceThePermissionIsGrantedGoesOutAsALog() {
        UnityPlayerActivity activity = launch("{}").get();
        activity.shareLog("/sdcard/log.txt");
        // Without the permission the activity asks for it, and Robolectric records the request as
        // a started permission-request intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started(activity).getAction());

        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Passing the grant back with the same request code completes the pending share.
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent send = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // A log is shared as plain text with "Log" as its text, not the launch caption.
        assertEquals("Log", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setInfoWritesTheEngineInfoFile() {
        UnityPlayerActivity activity = launch("{}").get();
        activity.setInfo("engine 1.0");
        assertEquals("engine 1.0", FileHandling.readFileAsString(activity.getFilesDir() + "/EngineInfo.txt"));
    }

    @Test
    public void lifecycleGoesToUnityAndATrimWhilePausedUnloadsTheSceneUntilTheNextIntent() {
        prefs(START, false);
        ActivityController<UnityPlayerActivity> controller = launch("{\"scene\":1}");
        UnityPlayerActivity activity = controller.get();
        // A key press is reported as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

        // While the activity is resumed, a UI_HIDDEN trim sends nothing, so only the launch scene
        // is in the list.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(1, UnityPlayer.SENT_MESSAGES.size());

        controller.pause();
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").toString().contains("pause()"));
        // The same trim after pause unloads the AR scenes. The next intent, even without a scene
        // extra, reloads the scene the activity was launched with.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        controller.newIntent(new Intent()).resume();

        // a rotation goes to Unity on the same activity: no restart, no quit, no second scene
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        // The copy keeps every other setting of the current configuration, so only the orientation
        // changes.
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        assertSame(activity, controller.configurationChange(landscape).get());
        String unity = ShadowLog.getLogsForTag("UnityPlayer").toString();
        assertTrue(unity.contains("configurationChanged()"));
        assertFalse(unity.contains("quit()"));
        // Three messages in all: the first load, the clear from the paused trim and the reload on
        // the new intent; the rotation added none.
        assertEquals(Arrays.asList("Engine/LoadIndexJSON/{\"scene\":1}", "Engine/ClearARScenes/",
                "Engine/LoadIndexJSON/{\"scene\":1}"), UnityPlayer.SENT_MESSAGES);

        // A background trim sends the clear as the fourth message and also tells the start
        // activity that the session ended.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertEquals("Engine/ClearARScenes/", UnityPlayer.SENT_MESSAGES.get(3));
        assertTrue(started(activity).getBooleanExtra(UnityPlayerActivity.EXTRA_CMD_ONENDSESSION, false));
    }
}
