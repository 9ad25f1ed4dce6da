/*
 * Hosts a Unity player as the whole screen and relays between the engine and a separate start
 * activity whose class name is read from default shared preferences. Public methods such as
 * runCommand, onBarcodeRead, openArticle and onEndSession turn engine calls into intents addressed
 * to that activity. Incoming intents either finish this activity or carry a marker/model JSON
 * string that handleIntent forwards to the engine's "Engine" object. onPause and onResume gate
 * when onTrimMemory may clear scenes; a clear sets mDidUnload so the next intent with no JSON
 * reloads the last one. If the first intent has no JSON, the start activity is launched only once
 * onSplashDone has run.
 */
package com.solvoza.AREngine;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import net.sytaza.androidutils.FileHandling;
import net.sytaza.androidutils.MixedStuffHandling;
import net.sytaza.androidutils.SocialMediaContentSharer;

public class UnityPlayerActivity extends Activity
{
    private final static String TAG = "UnityPlayerAct";

    /**
     * Read in onCreate from the default shared preferences; when true, onEndSession closes both
     * this activity and the start activity.
     */
    public static final String PREF_IS_AR_MAIN = "IS_AR_MAIN";
    public static final String PREF_STARTACTIVITY = "START_ACTIVITY";
    public static final String PREF_INFO = "INFO";

    /**
     * Boolean extra: when set on an incoming intent, handleIntent finishes this activity;
     * onEndSession also sends it to the start activity.
     */
    public static final String EXTRA_CMD_FINISH = "DO_FINISH";

    /**
     * Sent to the start activity together with the error string when a session ends and this
     * activity is not the AR main one.
     */
    public static final String EXTRA_CMD_ONENDSESSION = "DO_ONENDSESSION";
    public static final String EXTRA_ERROR_ONENDSESSION = "ERROR_ONENDSESSION";


    public static final String EXTRA_CMD_RUNCOMMAND = "command";
    public static final String EXTRA_DATA_ONBARCODEREAD_TYPE = "barcodeType";
    public static final String EXTRA_DATA_ONBARCODEREAD_TEXT ="barcodeText";

    /**
     * Error codes compared in onEndSession; the values are distinct, so at most one toast is
     * shown, and an empty or unknown code shows none.
     */
    private static final String ERROR_OOM = "out-of-memory";
    private static final String ERROR_MARKERLESS_UNSUPPORTED = "markerless-unsupported";
    private static final String ERROR_INVALID_JSON_FORMAT = "invalid-json-format";
    private static final String ERROR_MARKER_DAT_DOWNLOAD = "marker-dat-download";
    private static final String ERROR_MARKER_XML_DOWNLOAD = "marker-xml-download";
    private static final String ERROR_MARKER_ENGINE_LOAD = "marker-engine-load";
    private static final String ERROR_MODEL_DOWNLOAD = "model-download";
    private static final String ERROR_CORE_UNSUPPORTED = "core-unsupported";
    private static final String ERROR_CORE_NOT_UPDATED = "core-not-updated";
    private static final String ERROR_CORE_TRACKING_LOST = "core-tracking-lost";

    protected UnityPlayer mUnityPlayer;

    /**
     * Set by onSplashDone; after that, handleIntent can launch the start activity at once for an
     * intent without JSON.
     */
    private boolean mIsInitComplete;
    /**
     * Set only in onCreate, when the launching intent carried no JSON and a start activity is
     * configured.
     */
    private boolean mIsOkToLaunchStartActAfterSplash;
    /**
     * Paired with mLoadedMarkerModelJSON: set when onTrimMemory clears scenes, cleared when a JSON
     * is sent to the engine again.
     */
    private boolean mDidUnload;
    /**
     * True between onPause and onResume, so scenes are cleared only while the activity is not in
     * the foreground.
     */
    private boolean mIsOkToUnload;
    private String mLoadedMarkerModelJSON;
    private boolean mIsARMain;
    private String mStartActivity;
    /**
     * Single pending slot shared by shareScreenshot and shareLog while a permission request is
     * open; a second request before the answer overwrites it.
     */
    private String mShareScreenshotFilename;
    /**
     * Replaced by every handled intent, so it is null whenever the latest intent lacks the caption
     * extra.
     */
    private String mScreenShotCaption;


    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first result is checked. On a grant, the stored filename is shared again
        // through the method that asked: shareLog asks with 43, shareScreenshot with 42.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 43) shareLog(mShareScreenshotFilename);
            else shareScreenshot(mShareScreenshotFilename);
        }
        else {
            Log.d(TAG, "Permission result: denied!");
        }

    }


    public void shareScreenshot (final String filename)
    {
        Log.d(TAG, "about to share " + filename);

        // Posts the work to the UI thread, where the permission check, the request and the share
        // all run.
        runOnUiThread (new Runnable() {


            @Override
            public void run() {




                // Below API 23 storage permission is granted at install time, so no runtime check
                // is done.
                if (Build.VERSION.SDK_INT >= 23) {
                    // Marshmallow+
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Insufficient permissions, request it
                        Log.d(TAG, "Has no permission! Ask!");
                        // Kept so onRequestPermissionsResult can retry with the same file;
                        // returning here means nothing is shared until the user answers.
                        mShareScreenshotFilename = filename;
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 42);
                        return;
                    } else {
                        Log.d(TAG, "Permission already given!");
                    }
                }
                // Shared as a PNG with the caption taken from the most recent intent.
                SocialMediaContentSharer.share(UnityPlayerActivity.this, filename, "image/png", mScreenShotCaption);



            }
        });
    }

    public void shareLog (final String filename)
    {
        Log.d(TAG, "about to share " + filename);

        runOnUiThread (new Runnable() {


            @Override
            public void run() {




                if (Build.VERSION.SDK_INT >= 23) {
                    // Marshmallow+
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Insufficient permissions, request it
                        Log.d(TAG, "Has no permission! Ask!");
                        // Stored like shareScreenshot's, with a request code of its own so the
                        // callback retries through shareLog.
                        mShareScreenshotFilename = filename;
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 43);
                        return;
                    } else {
                        Log.d(TAG, "Permission already given!");
                    }
                }
                // Shared as plain text under the fixed caption "Log".
                SocialMediaContentSharer.share(UnityPlayerActivity.this, filename, "text/plain", "Log");


            }
        });
    }


    public void openArticle (String appid)
    {
        Log.d(TAG, "about to open " + appid);


        Intent dialogIntent = new Intent();

        // Targets the start activity read from preferences; the appid travels under
        // EXTRA_CMD_OPENWEBAPPID.
        dialogIntent.setClassName(this, mStartActivity);

        dialogIntent.putExtra(EXTRA_CMD_OPENWEBAPPID, appid);

        startActivity(dialogIntent);
        // Hides this task from recents after handing control to the start activity; handleIntent
        // shows it again when a non-finish intent arrives here.
        MixedStuffHandling.setExcludeFromRecents(this, true);


    }


public static final String EXTRA_CMD_OPENWEBAPPID ="appid";

    public void setInfo (String info)
    {
        Log.d(TAG, "unityplayeractivity about to set which is " + info);


        // Overwrites EngineInfo.txt in the app's internal files directory on each call.
        FileHandling.writeStringAsFile(info, this.getFilesDir().getPath() + "/EngineInfo.txt");

    // Reads the file back only to log its contents.
    Log.d(TAG, "unityplayeractivity testing info which is " + FileHandling.readFileAsString(this.getFilesDir().getPath() + "/EngineInfo.txt"));



    }


    public void runCommand (String command)
    {
        Log.d(TAG, "about to run command " + command);


        Intent dialogIntent = new Intent();

        dialogIntent.setClassName(this, mStartActivity);

        dialogIntent.putExtra(EXTRA_CMD_RUNCOMMAND, command);


        startActivity(dialogIntent);
        MixedStuffHandling.setExcludeFromRecents(this, true);
    }


     /**
      * Shows at most one toast for a known error code, then routes by mIsARMain: the start
      * activity is told to finish and this activity finishes, or the start activity receives the
      * end-of-session flag and error while this activity stays alive but leaves recents.
      */
     public void onEndSession (final String error)
     {
         // also used to report errors

         Log.d(TAG, "got end session with error " + error);

         if (ERROR_OOM.equals(error)) {

             Toast.makeText(this.getApplicationContext(), "AR consumed too much memory.", Toast.LENGTH_LONG).show();


         }

         if (ERROR_MARKERLESS_UNSUPPORTED.equals(error)) {

             Toast.makeText(this.getApplicationContext(), "Markerless AR is not supported on this device.", Toast.LENGTH_LONG).show();

         }

         if (ERROR_INVALID_JSON_FORMAT.equals(error)) {

             Toast.makeText(this.getApplicationContext(), "The scene description was invalid.", Toast.LENGTH_LONG).show();

         }

         if (ERROR_MARKER_DAT_DOWNLOAD.equals(error) || ERROR_MARKER_XML_DOWNLOAD.equals(error)) {

             Toast.makeText(this.getApplicationContext(), "Markers could not be downloaded.", Toast.LENGTH_LONG).show();

         }

         if (ERROR_MARKER_ENGINE_LOAD.equals(error)) {

             Toast.makeText(this.getApplicationContext(), "Markers could not be initialized.", Toast.LENGTH_LONG).show();

         }

         if (ERROR_MODEL_DOWNLOAD.equals(error)) {

             Toast.makeText(this.getApplicationContext(), "3D data could not be loaded.", Toast.LENGTH_LONG).show();

         }
         if (ERROR_CORE_UNSUPPORTED.equals(error)) {

             Toast.makeText(this.getApplicationContext(), "ARCore is not supported on this Device", Toast.LENGTH_LONG).show();

         }
         if (ERROR_CORE_NOT_UPDATED.equals(error)) {

             Toast.makeText(this.getApplicationContext(), "Please update ARCore to use AR Functionality", Toast.LENGTH_LONG).show();

         }
         if (ERROR_CORE_TRACKING_LOST.equals(error)) {

             Toast.makeText(this.getApplicationContext(), "ARCore lost Tracking and can't regain it. Please scan the environment slowly with your Camera before looking at the Marker", Toast.LENGTH_LONG).show();

         }


         if (mIsARMain) {

             Intent dialogIntent = new Intent();

             dialogIntent.setClassName(this, mStartActivity);

             // ask the start activity to finish as well
             dialogIntent.putExtra(EXTRA_CMD_FINISH, true);

             startActivity(dialogIntent);

             finish();
         }

         else {
             Intent dialogIntent = new Intent();

             dialogIntent.setClassName(this, mStartActivity);

             dialogIntent.putExtra(EXTRA_CMD_ONENDSESSION, true);
             dialogIntent.putExtra(EXTRA_ERROR_ONENDSESSION, error);

             startActivity(dialogIntent);
             MixedStuffHandling.setExcludeFromRecents(this, true);
         }
     }

    public void onSplashDone ()
    {
        Log.d(TAG, "got splash done!");

        // Recorded even when no launch is wanted, so handleIntent knows the splash has finished.
        mIsInitComplete = true;

        // True only when onCreate found no JSON to load; otherwise the engine keeps the screen.
        if (mIsOkToLaunchStartActAfterSplash) {
            Log.d(TAG, "startAct " + mStartActivity);

            Intent intent = new Intent();
            intent.setClassName(this, mStartActivity);
            startActivity(intent);

            MixedStuffHandling.setExcludeFromRecents(this, true);
        }

    }


    public void onBarcodeRead(String barcodeType, String barcodeText)
    {
        Log.d(TAG, "got a barcode decoded: " + barcodeType + " with text " + barcodeText);



        Intent dialogIntent = new Intent();

        dialogIntent.setClassName(this, mStartActivity);

        dialogIntent.putExtra(EXTRA_DATA_ONBARCODEREAD_TYPE, barcodeType);
        dialogIntent.putExtra(EXTRA_DATA_ONBARCODEREAD_TEXT, barcodeText);


        startActivity(dialogIntent);
        MixedStuffHandling.setExcludeFromRecents(this, true);
    }


    // Setup activity layout
    @Override
    protected void onCreate ( Bundle savedInstanceState )
    {
        // Window features must be requested before any content is set, hence before setContentView
        // below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBX_8888);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        // Gives the player focus so key events reach it.
        mUnityPlayer.requestFocus();

        // These values are read once here; changes to the preferences take effect only when a new
        // activity instance is created.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mIsARMain = preferences.getBoolean(PREF_IS_AR_MAIN, false);
        mStartActivity = preferences.getString(PREF_STARTACTIVITY, null);

        // handleIntent returns false only for an intent with no JSON that launched nothing.
        // Example: started from the launcher with no extras and a start activity in preferences
        // gives false, the flag is set, and onSplashDone later launches that activity.
        if (!handleIntent(getIntent()) && mStartActivity != null)  {

            // the start activity is launched in onSplashDone()
            mIsOkToLaunchStartActAfterSplash = true;
        }

    }

    @Override
    protected void onNewIntent (Intent intent)
    {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent()");
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);

        handleIntent(intent);

    }

    private boolean handleIntent (Intent intent)
    {

        // Read before the finish check, so even a finish intent resets the caption.
        mScreenShotCaption = intent.getStringExtra("socialMediaScreenShotCaption");



        if (intent.getBooleanExtra(EXTRA_CMD_FINISH, false))
        {
            //we don't separately check that the activity exists in the backstack here
            finish();
            return true;
        }

        // Puts the task back in recents because this intent is being served here.
        MixedStuffHandling.setExcludeFromRecents(this, false);

        String jsonIndexString = intent.getStringExtra("markerModelJSON");

        // Example: after a UI_HIDDEN trim set mDidUnload, an intent with a missing or empty JSON
        // reloads the saved one. Without an unload, an empty string is not null and goes to the
        // engine unchanged.
        if (mDidUnload && (jsonIndexString == null || jsonIndexString.isEmpty())) {

            jsonIndexString = mLoadedMarkerModelJSON;
            Log.d(TAG, "got empty JSON, reloading previously unloaded: " + jsonIndexString);

        }

        if (jsonIndexString == null)  {

        Log.d(TAG, "Got a null markerModel config!");

            // Before the splash is done this falls through to return false, which in onCreate arms
            // the launch in onSplashDone.
            if (mIsInitComplete && mIsOkToLaunchStartActAfterSplash) {

                Log.d(TAG, "startAct " + mStartActivity);

                Intent startIntent = new Intent();
                startIntent.setClassName(this, mStartActivity);
                startActivity(startIntent);

                MixedStuffHandling.setExcludeFromRecents(this, true);
                return true;
            }



        return false;

        }


        Log.d(TAG, "Got JSON: " + jsonIndexString);

        // Delivers the JSON to the LoadIndexJSON method of the engine's "Engine" object.
        UnityPlayer.UnitySendMessage("Engine", "LoadIndexJSON", jsonIndexString);
        // Remembered so an intent with no JSON can reload it after onTrimMemory clears the scenes.
        mLoadedMarkerModelJSON = jsonIndexString;
        mDidUnload = false;
        return true;

    }

    // Quit Unity
    @Override protected void onDestroy ()
    {
        Log.d(TAG,"onDestroy()");
        // The player is shut down before the framework tears down the activity.
        mUnityPlayer.quit();


        super.onDestroy();
    }

    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
        Log.d(TAG,"onPause()");

        mIsOkToUnload = true;

    }

    // Resume Unity
    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
        Log.d(TAG,"onResume()");

        mIsOkToUnload = false;

    }


    @Override
    public void onTrimMemory(int level) {

        Log.d(TAG, "onTrimMemory(): level " + level + " is ok to unload: " + mIsOkToUnload);

        switch (level) {
            // The critical and UI-hidden levels only clear the scenes, and only while paused; the
            // activity stays alive.
            case TRIM_MEMORY_RUNNING_CRITICAL:
                //fall through
            case TRIM_MEMORY_UI_HIDDEN:
                // unload the scene only while paused; it is reloaded on the next intent

                if (mIsOkToUnload) {

                    Log.d(TAG, "   unloading scene!");
                    UnityPlayer.UnitySendMessage("Engine", "ClearARScenes", "");
                    // Read by handleIntent to choose the remembered JSON on the next intent.
                    mDidUnload = true;

                }

                break;

            // The background, moderate and complete levels clear the scenes even when not paused
            // and then end the session.
            case TRIM_MEMORY_BACKGROUND:
                //fall through
            case TRIM_MEMORY_MODERATE:
                //fall through
            case TRIM_MEMORY_COMPLETE:
                // the process is at risk of being killed: free memory and end the session
                mUnityPlayer.lowMemory();

                UnityPlayer.UnitySendMessage("Engine", "ClearARScenes", "");

                // An empty error matches no toast, so only the routing by mIsARMain takes place.
                onEndSession("");
                break;
            default:
                break;
        }
    }

    // Notify Unity of configuration changes
    @Override public void onConfigurationChanged ( Configuration newConfig )
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    // Notify Unity of the focus change.
    @Override public void onWindowFocusChanged ( boolean hasFocus )
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Force event injection of ACTION_MULTIPLE key events by overriding dispatchKeyEvent().

    @Override public boolean dispatchKeyEvent ( KeyEvent event )
    {
        // ACTION_MULTIPLE events are handed to the player directly; other key events go through
        // the normal dispatch, which ends in onKeyDown or onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer

    @Override public boolean onKeyUp ( int keyCode, KeyEvent event )      { return mUnityPlayer.injectEvent(event); }
    /**
     * The player's return value decides whether the event counts as handled.
     */
    @Override public boolean onKeyDown ( int keyCode, KeyEvent event )      { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent ( MotionEvent event )                 { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onGenericMotionEvent ( MotionEvent event )              { return mUnityPlayer.injectEvent(event); }
}
