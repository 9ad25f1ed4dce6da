/*
 * Syncs a set of offline web apps from a remote base URL into a local root and serves live
 * progress from an embedded HTTP server. `run` returns the progress page URL at once, while a
 * chain of callbacks on a private worker thread does the work. That chain fetches the beacons
 * file, may obtain a payment token, reads `datasource.cfg` and picks an app index. `syncAppIndex`
 * then downloads each app in turn and, for full indexes, deletes local apps no longer listed.
 * `ProgressWebServer` reads the shared `mProgress`, `mCountOfApps` and `mError` fields to report
 * overall percent. `stop` ends the worker thread and clears the running flag so another `run` can
 * start.
 */
package com.solvoza.shoutrboxxapp.OfflineAppProvider;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.solvoza.restful.RESTfulClient;
import com.solvoza.restful.RESTfulInterface;
import com.solvoza.shoutrboxxapp.R;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.sytaza.androidutils.FileHandling;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSyncer {
    private static final String TAG = "AppSyncer";

    /**
     * Lazily created singleton; `getInstance` also creates and starts the progress server once for
     * the process.
     */
    private static AppSyncer instance = null;

    /**
     * Number of entries in the app index being synced; the progress server uses it as the
     * denominator, so it stays 0 until an index has been parsed.
     */
    private int mCountOfApps = 0;
    /**
     * Maps app name to percent downloaded (0 to 100), or -1 once that app's download failed. A
     * `LinkedHashMap` keeps the order in which apps first reported progress.
     */
    private HashMap<String, Integer> mProgress;

    /**
     * Payment token taken from the "secret" field of the payment response; it is passed to every
     * app download and stays null when the exhibition has no payment.
     */
    private String mPaymentCookie;

    private HandlerThread mWorkerThread;
    private Handler mMainThreadHandler;
    private Handler mWorkerThreadHandler;

    /**
     * Last error of the current run; reset to null at the start of `run` and shown by the progress
     * page only when some app failed.
     */
    private Error mError;
    private RESTfulClient mRestfulClient;
    private String mAppVersion;
    private long mStartTime;

    /**
     * Guards against overlapping runs: set in `run`, and cleared only in `stop`'s finally block.
     */
    private AtomicBoolean mIsRunning = new AtomicBoolean(false);

    private ProgressWebServer mProgressWebServer;

    /**
     * Receives the lists of apps that synced and that failed, or two nulls when the run aborts
     * before or during the sync.
     */
    public interface OnCompleteListener{
        void onComplete(ArrayList<String> goodApps, ArrayList<String> badApps);
    }
    /**
     * Called after each app with the processed count and total; aborts report 0, 0 and the error.
     */
    public interface OnProgressListener{
        void onProgress(int completed, int total, Error error);
    }

    /**
     * Private so that instances come only from `getInstance`.
     */
    private AppSyncer(){ }

    /**
     * Synchronized so that concurrent first calls create and start only one server. An
     * `IOException` from `start` is only printed, and the instance is still returned.
     */
    public static synchronized AppSyncer getInstance() {
        if (instance == null) {
            instance = new AppSyncer();
            instance.mProgressWebServer = instance.new ProgressWebServer();
            try {
                instance.mProgressWebServer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Starts an asynchronous sync and returns the progress page URL, or null when a run is already
     * active. All callbacks except the busy-case ones are posted to the main looper.
     */
    public String run(final Context context, final String baseURL, final String localBoxxRoot, final String providedAppIndex, final OnProgressListener progressCallback, final OnCompleteListener completeCallback) {

        if(mIsRunning.get()){
            Log.d(TAG, "already running, returning now");
            // In this busy case, both callbacks run synchronously on the caller's thread rather
            // than being posted.
            if(progressCallback != null) {progressCallback.onProgress(0, 0, new Error("already running, returning now"));}
            if(completeCallback != null) {completeCallback.onComplete(null, null);}
            return null;
        }else{
            mIsRunning.set(true);
        }

        // Start time lets `stop` log how long the run took.
        mStartTime = System.currentTimeMillis();

        mError = null;
        Log.d(TAG, "run, connecting to "+baseURL);

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Produces text such as "1.2(12)" from versionName and versionCode; any lookup failure
            // is ignored and leaves the previous value.
            mAppVersion = pInfo.versionName + "(" + pInfo.versionCode + ")";
        } catch (Exception e) {}
        mRestfulClient = new RESTfulClient(context
                , R.raw.keystore
                , "KEYSTORE_PASSWORD"
                , true);

        mMainThreadHandler = new Handler(Looper.getMainLooper()); // this handler/thread is started by the main thread which makes it the "UI thread"
        // A fresh worker thread per run; `stop` quits it, so the handler below is only valid for
        // this run.
        mWorkerThread = new HandlerThread("AppSyncer");
        mWorkerThread.start();
        mWorkerThreadHandler = new Handler(mWorkerThread.getLooper());

        // A new map per run drops progress entries left from the previous run.
        mProgress = new LinkedHashMap<>();

        // maybe do the payment dance
        String beaconURL = baseURL+"/cache/beacons";
        // Beacon fetch is the first link of the callback chain, with its listener run on the
        // worker handler. Every later request is started from within the previous listener.
        mRestfulClient.getString(mWorkerThreadHandler,
                beaconURL,
                new RESTfulInterface.OnGetStringCompleteListener() {
                    @Override
                    public void onComplete(final String response) {

                        if(response != null){
                            BufferedReader bufReader = new BufferedReader(new StringReader(response));
                            try {
                                // An empty response makes `readLine` return null and `split`
                                // throw; the catch below only prints it, and the sync still goes
                                // on.
                                String line = bufReader.readLine();
                                String[] columns = line.split(",");
                                String exKey = columns.length > 0? columns[0]: ""; // 0 is exhibition key
                                String exPayment = columns.length > 16? columns[16]: ""; // 16 is payment flag
                                // An empty first column proceeds; any other value posts the error
                                // and null lists and ends the run.
                                if(!exKey.equals("")){
                                    mError = new Error("exhibition key MISMATCH, aborting!");
                                    Log.d(TAG, mError.getMessage());
                                    if(progressCallback != null) {mMainThreadHandler.post(new Runnable() {@Override public void run() {progressCallback.onProgress(0, 0, mError);}});}
                                    if(completeCallback != null) {mMainThreadHandler.post(new Runnable() {@Override public void run() {completeCallback.onComplete(null, null);}});}
                                    stop();
                                    return;
                                }else{
                                    Log.d(TAG, "exhibition key match");

                                    // Only the exact text "true" in the payment column triggers
                                    // the token request.
                                    if(exPayment.equals("true")) {
                                        Log.d(TAG, "exhibition has payment!");
                                        String boxxBluetoothName = "";
                                        try {
                                            // Falls back to an empty name when there is no
                                            // Bluetooth adapter or the call throws.
                                            boxxBluetoothName = BluetoothAdapter.getDefaultAdapter().getName();
                                        } catch (Exception e) {
                                        }
                                        // Zero permits make `acquire` block until the payment
                                        // listener has released one.
                                        final Semaphore sem = new Semaphore(0);
                                        final AtomicBoolean gotTokenError = new AtomicBoolean(false);
                                        mRestfulClient.getJSON(mMainThreadHandler
                                                , "https://payments.example/payment/loaner/"+boxxBluetoothName+"/undefined"
                                                , new RESTfulInterface.OnGetJSONCompleteListener() {
                                                    @Override
                                                    public void onComplete(JSONObject response) {
                                                        try {
                                                            // A null response or a missing "secret" key throws
                                                            // here, which marks the token request as failed.
                                                            mPaymentCookie = response.getString("secret");
                                                        } catch (Exception e) {
                                                            gotTokenError.set(true);
                                                        }
                                                        sem.release();
                                                    }
                                                });
                                        // Blocks the worker thread until the token listener
                                        // finishes, so `mPaymentCookie` is set before any app
                                        // download starts.
                                        sem.acquire();

                                        if(gotTokenError.get()){
                                            mError = new Error("exhibition has payment, but could not get token from server!");
                                            Log.e(TAG, mError.getMessage());
                                            if(progressCallback != null) {mMainThreadHandler.post(new Runnable() {@Override public void run() {progressCallback.onProgress(0, 0, mError);}});}
                                            if(completeCallback != null) {mMainThreadHandler.post(new Runnable() {@Override public void run() {completeCallback.onComplete(null, null);}});}
                                            stop();
                                            return;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The beacons file is cached for any non-null response, even if
                            // parsing above threw.
                            FileHandling.writeStringAsFile(response, localBoxxRoot + "/cache/beacons");
                        }

                        String datasourceCFGURL = baseURL+"/cache/datasource.cfg";
                        // Second link of the chain: the datasource config decides which app index
                        // is used.
                        mRestfulClient.getJSON(mWorkerThreadHandler
                                , datasourceCFGURL
                                , new RESTfulInterface.OnGetJSONCompleteListener() {
                                    @Override
                                    public void onComplete(JSONObject response) {
                                        if(response != null){
                                            FileHandling.writeStringAsFile(response.toString(), localBoxxRoot + "/cache/datasource.cfg");
                                            // The init list from the config is used only when the
                                            // caller supplied no index. The array entries are
                                            // joined with newlines, e.g. ["a","b"] becomes
                                            // "a\nb\n".
                                            if(providedAppIndex == null) {
                                                try {
                                                    JSONArray array = response.getJSONArray("offlineAppProviderInit");
                                                    StringBuilder sb = new StringBuilder();
                                                    for (int i = 0; i < array.length(); i++) {
                                                        sb.append(array.getString(i) + "\n");
                                                    }
                                                    // The `return` skips the explicit index and remote
                                                    // appindex paths. A config without the init array
                                                    // throws, is printed, and falls through to them.
                                                    syncAppIndex(sb.toString(), true, baseURL, localBoxxRoot, progressCallback, completeCallback);
                                                    return;
                                                } catch (Exception e) { e.printStackTrace(); }
                                            }
                                        }

                                        // A caller-supplied index wins whenever the config gave no
                                        // init list, even if the config request failed.
                                        if(providedAppIndex != null){
                                            syncAppIndex(providedAppIndex, false, baseURL, localBoxxRoot, progressCallback, completeCallback);
                                            return;
                                        }else{
                                            Log.d(TAG, "datasource config missing or no init list in there, falling back to appindex");
                                        }

                                        // Last resort: the remote appindex is fetched and synced
                                        // as a full index, so cleanup runs.
                                        String remoteAppIndexURL = baseURL+"/cache/appindex";
                                        mRestfulClient.getString(mWorkerThreadHandler
                                                , remoteAppIndexURL
                                                , new RESTfulInterface.OnGetStringCompleteListener() {
                                                    @Override
                                                    public void onComplete(String response) {
                                                        // Without any index, the run ends with the error and
                                                        // null lists.
                                                        if(response == null){
                                                            mError = new Error("no remote appindex!");
                                                            if(progressCallback != null) {mMainThreadHandler.post(new Runnable() {@Override public void run() {progressCallback.onProgress(0, 0, mError);}});}
                                                            if(completeCallback != null) {mMainThreadHandler.post(new Runnable() {@Override public void run() {completeCallback.onComplete(null, null);}});}
                                                            stop();
                                                            return;
                                                        }
                                                        syncAppIndex(response, false, baseURL, localBoxxRoot, progressCallback, completeCallback);
                                                    }
                                                });
                                    }
                                });
                    }
                });
        // Runs on the calling thread right after the first request is queued; a copy failure is
        // ignored, and the page is read from whatever file exists.
        try {
            FileHandling.copyFromAssetsToInternalData(context,"waiting.html");
        } catch (IOException e) {
        }
        mProgressWebServer.setPage(FileHandling.readFileAsString(context.getFilesDir()+"/waiting.html"));

        // Returned before any network work finishes; callers poll this URL for progress.
        return mProgressWebServer.getServerURL();
    }


    /**
     * Runs on the worker thread and blocks it while downloading apps one by one, then optionally
     * cleans out unlisted local apps, posts the result and calls `stop`.
     */
    private void syncAppIndex(final String appIndex, final boolean isInitIndex, final String baseURL, final String localBoxxRoot, final OnProgressListener progressCallback, final OnCompleteListener completeCallback){
        Log.d(TAG, (isInitIndex?"init":"full")+" appindex: '"+appIndex+"'");

        JSONArray appsWithVersionJSONArray;
        String syncOnlyLanguage = null;
        try { // maybe the current appindex is in the new v20 JSON format (apps with version & sync only language)
            JSONObject jo = new JSONObject(appIndex);
            appsWithVersionJSONArray = jo.getJSONArray("appsWithVersion");
            // Both keys are required for this format; an object missing `syncOnlyLanguage` fails
            // here and then also fails the array parse, landing in the newline branch.
            syncOnlyLanguage = jo.getString("syncOnlyLanguage");
            Log.d(TAG, "detected v20 app index with sync-only language '"+syncOnlyLanguage+"'");
        } catch (JSONException e) {
            try { // maybe the current appindex is a JSON array of objects with name & version
                appsWithVersionJSONArray = new JSONArray(appIndex);
                Log.d(TAG, "detected v15 app index");
            } catch (JSONException e1) { // if no JSON is found, then it's old school list of appnames separated by newline
                Log.d(TAG, "detected newline-separated app index");
                // Splitting on runs of newlines skips blank lines, e.g. "a\n\nb" gives "a" and
                // "b", each with version -1.
                String[] lines = appIndex.split("\\n+");
                appsWithVersionJSONArray = new JSONArray();
                for (String line : lines) {
                    if (!line.isEmpty()) {
                        JSONObject newObj = new JSONObject();
                        try {
                            newObj.put("name", line);
                            newObj.put("version", -1);
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                        appsWithVersionJSONArray.put(newObj);
                    }
                }
            }
        }
        // Effectively final copy so the anonymous listener can capture the language.
        final String finalSyncOnlyLanguage = syncOnlyLanguage;

        // Set before any download so that the progress page's percent uses the full app count.
        mCountOfApps = appsWithVersionJSONArray.length();
        final AtomicInteger countOfAppsProcessed = new AtomicInteger(0);
        // One downloader serves every app in this index and is shut down with `quit` after the
        // loop.
        final AppDownloader appDownloader = new AppDownloader();
        // Each app's completion releases one permit, and the loop takes it before starting the
        // next app, so downloads never overlap.
        final Semaphore sem = new Semaphore(0);
        final ArrayList<String> goodList = new ArrayList<String>();
        final ArrayList<String> badList = new ArrayList<String>();

        // go through all elements from remote appindex and update local apps if necessary
        for(int counter = 0; counter < appsWithVersionJSONArray.length(); counter++) {
            // `stop` interrupts the worker thread, and this check lets the loop exit between apps
            // without posting a completion callback.
            if (mWorkerThread.isInterrupted()) {
                Log.d(TAG, "got interrupt in loop!");
                stop();
                return;
            }

            final String app;
            final long version;
            try {
                // Every entry needs a name and a numeric version. A bad entry ends the run with
                // null lists and no progress error.
                app = appsWithVersionJSONArray.getJSONObject(counter).getString("name");
                version = appsWithVersionJSONArray.getJSONObject(counter).getLong("version");
            } catch (JSONException e) {
                if(completeCallback != null) {mMainThreadHandler.post(new Runnable() {@Override public void run() {completeCallback.onComplete(null, null);}});}
                stop();
                return;
            }
            Log.v(TAG, "checking " + app);

            appDownloader.run(baseURL
                    , mPaymentCookie
                    , mMainThreadHandler
                    , localBoxxRoot + "/apps"
                    , app
                    , version
                    , finalSyncOnlyLanguage
                    , new AppDownloader.OnProgressListener() {
                @Override
                public void onProgress(long downloaded, long total) {
                    // Uses the larger of the two counts so the value never exceeds 100. For
                    // example, 50 of 200 gives 100/200*50 = 25. With both at zero the float is
                    // NaN, and the int cast gives 0.
                    long divisor = downloaded > total ? downloaded : total;
                    mProgress.put(app, (int)(100.0f / divisor * downloaded));
                }
            }
            , new AppDownloader.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean appUpdated, final Error error) {
                            // A failed app is recorded as -1, which the progress server skips in
                            // the sum and reports as a failure.
                            if (error != null) {
                                Log.v(TAG, "downloading " + app + " failed: "+error.toString());
                                badList.add(app);
                                mProgress.put(app, -1);
                            }else{
                                if(appUpdated){
                                    Log.v(TAG, app + " download succeeded");
                                }else{
                                    Log.v(TAG, app + " was up to date");
                                }
                                goodList.add(app);
                                // Up-to-date and freshly downloaded apps both count as good and
                                // show 100.
                                mProgress.put(app, 100);
                            }

                            countOfAppsProcessed.incrementAndGet();

                            if (progressCallback != null) {
                                mMainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reads the counter when the posted runnable executes, so
                                        // the count can already be higher than when it was posted.
                                        progressCallback.onProgress(countOfAppsProcessed.get(), mCountOfApps, error);
                                    }
                                });
                            }
                            Log.v(TAG, "done with " + app);
                            // Releasing here unblocks the loop's `acquire`, which allows the next
                            // app to start.
                            sem.release();
                        }
                    });
            Log.v(TAG, "waiting on "+app);
            try {
                sem.acquire(); //wait for app download to complete by blocking in loop
            } catch (InterruptedException e) {
                // An interrupt during the wait stops the run without a completion callback.
                Log.d(TAG, "got interrupt while waiting!");
                stop();
                return;
            }
        }

        appDownloader.quit();

        if(!isInitIndex) { // init indexes skip the cleanout phase
            // go through all synced apps and remove local/remote mismatches
            Log.v(TAG, "cleaning out phase");
            ArrayList<String> offlineAppList = new ArrayList<>();
            // Local apps are the directories under apps that contain a control file.
            String offlineApps = getSyncedApps(localBoxxRoot);
            String[] lines = offlineApps.split("\\n+");
            for (String line : lines) {
                if (!line.isEmpty()) {
                    offlineAppList.add(line);
                }
            }
            // Compares each local app against every index name; a name absent from the index marks
            // its directory for deletion.
            for (String localApp : offlineAppList) {
                boolean isListed = false;
                for (int counter = 0; counter < appsWithVersionJSONArray.length(); counter++) {
                    try {
                        String app = appsWithVersionJSONArray.getJSONObject(counter).getString("name");
                        if (app.equals(localApp)) {
                            isListed = true;
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!isListed) {
                    String appDir = localBoxxRoot + "/apps/" + localApp;
                    Log.v(TAG, localApp + " not on boxx anymore, removing " + appDir + " from device");
                    try {
                        // Deletion runs as an external `rm -rf` process that is not waited for,
                        // and any failure to launch it is ignored.
                        Runtime.getRuntime().exec(new String[]{"rm", "-rf", appDir});
                    } catch (IOException ignore) {
                    }
                }
            }
        }else{
            Log.d(TAG, "init index, skipping cleanout phase");
        }

        // The lists are shared with the posted runnable; no further writes happen after this
        // point.
        if (completeCallback != null) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    completeCallback.onComplete(goodList, badList);
                }
            });
        }
        // Ends the worker thread and clears the running flag once the whole sync is finished.
        stop();
    }

    /**
     * Quits the worker looper and interrupts the thread. The finally block logs the run duration
     * and clears the running flag even when an exception leads to `false`.
     */
    public boolean stop() {
        try {
            mWorkerThread.quit();
            mWorkerThread.interrupt();
        }catch(Exception e){
            return false;
        }finally{
            Log.d(TAG, "stop, run took "+((System.currentTimeMillis() - mStartTime) / 1000)+" seconds");
            mIsRunning.set(false);
        }
        return true;
    }

    /**
     * Returns one name per line, each followed by "\n", e.g. "appA\nappB\n", or "" when the apps
     * directory is missing. Only subdirectories containing a file named control are counted.
     */
    public String getSyncedApps(String assetsRoot){
        String result = "";

        File directory = new File(assetsRoot + "/apps/");
        File[] allApps = directory.listFiles();
        if(allApps == null) {
            return "";
        }

        for (File file : allApps) {
            if (!file.isDirectory()) {
                continue;
            }
            File[] allFilesPerApp = file.listFiles();

            // `listFiles` on a directory that exists normally returns an array, and `break` stops
            // at the first control file.
            for (File appFile : allFilesPerApp) {
                if(appFile.getName().equals("control")){
                    result += file.getName()+"\n";
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Builds a JSON array of {name, version} taken from each app's control file, in the same shape
     * the v15 index uses; a missing apps directory yields "[]".
     */
    public String getSyncedAppsWithVersion(String assetsRoot) {
        JSONArray appWithVersionJSONArray = new JSONArray();

        File assetsDir = new File(assetsRoot + "/apps/");
        File[] allApps = assetsDir.listFiles();
        if(allApps == null) {
            return appWithVersionJSONArray.toString();
        }

        for (File file : allApps) {
            if (!file.isDirectory()) {
                continue;
            }

            for (File appFile : file.listFiles()) {
                if(appFile.getName().equals("control")){
                    String contents = FileHandling.readFileAsString(appFile.getAbsolutePath());
                    // Lines are split on the platform separator and matched by prefix, so
                    // "Version: 17" becomes "17" after the prefix is removed and trimmed.
                    String[] lines = contents.split(System.getProperty("line.separator"));
                    String app = null;
                    String latestVersionOnBox = null;
                    for (String line : lines) {
                        if (line.startsWith("Package:")) {
                            app = line.replace("Package:", "").trim();
                        }
                        if (line.startsWith("Version:")) {
                            latestVersionOnBox = line.replace("Version:", "").trim();
                        }
                    }

                    JSONObject appWithVersionJSON = new JSONObject();
                    try {
                        appWithVersionJSON.put("name", app);
                        // The version must parse as a decimal long; a JSON error is only printed,
                        // and the object is still added.
                        appWithVersionJSON.put("version", Long.parseLong(latestVersionOnBox));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    appWithVersionJSONArray.put(appWithVersionJSON);
                    break;
                }
            }
        }

        return appWithVersionJSONArray.toString();
    }

    /**
     * Embedded HTTP server that renders the shared progress state on demand; as an inner class it
     * reads the outer instance's fields directly.
     */
    private class ProgressWebServer extends NanoHTTPD {

        private String mPage;
        /**
         * A fixed port means only one such server can listen on the device, which matches the
         * singleton.
         */
        private static final int PORT = 42145;

        ProgressWebServer() {
            super(PORT);
        }

        /**
         * Set by each `run` to the waiting page template, which `serve` fills in.
         */
        void setPage(String page){
            mPage = page;
        }

        /**
         * Builds the progress text and overall percent on every request. The path "/percent"
         * returns only the number, and any other path returns the page with its polling script.
         */
        @Override public Response serve(IHTTPSession session) {
            String progressText = "";
            List<String> keys = new ArrayList<String>(mProgress.keySet());
            // Reversing the insertion order lists the most recently started app first.
            Collections.reverse(keys);
            for (String app : keys) {
                progressText += mProgress.get(app) + " - " + app + "\n";
            }
            double percentCompletedF = 0.0;
            // The percent stays 0 until an index has been parsed, which avoids dividing by zero.
            if (mCountOfApps > 0) {
                long percentPerApp = 100;
                long totalPercent = mCountOfApps * percentPerApp;
                long sumPercent = 0;
                for (String app : mProgress.keySet()) {
                    Log.d(TAG, "progress says " + app + " has " + mProgress.get(app));
                    // Failed (-1) and zero entries add nothing. For example, 4 apps with values
                    // 100, 50 and -1 give 150/400 = 37.50 percent.
                    if (mProgress.get(app) > 0) {
                        sumPercent += mProgress.get(app);
                    }
                }
                double percentCompletedTotal = (double) sumPercent / totalPercent;
                percentCompletedF = percentCompletedTotal * 100;
                Log.v(TAG, "progress says overall progress " + String.format(Locale.getDefault(), "%.2f", percentCompletedF) + "%");
            }

            boolean hasFailed = false;
            for (String app : mProgress.keySet()) {
                if (mProgress.get(app) == -1) {
                    hasFailed = true;
                    break;
                }
            }
            // The error line is added only when an app failed and an error message exists.
            if (hasFailed && mError != null) {
                progressText += "Error while syncing apps: " + mError.getMessage() + "\n";
            }

            if(session.getUri().equals("/percent")){
                // Formatted with two decimals in the default locale, which is the text the page
                // script shows.
                return newFixedLengthResponse(String.format(Locale.getDefault(), "%.2f", percentCompletedF));
            }else {
                // Replaces the marker in the template with a script that fetches /percent every
                // 666 ms and writes the result into the element with id progress_apps.
                String page = mPage.replace("<!--PROGESS_APPS-->",
                        "<script>\n" +
                            "setInterval(function(){\n" +
                                "    var xhr = new XMLHttpRequest();\n" +
                                "    xhr.onreadystatechange = function() {\n" +
                                    "        if (this.readyState == 4 && this.status == 200) {\n" +
                                        "           document.getElementById(\"progress_apps\").innerHTML = xhr.responseText + \" %\" ;\n" +
                                    "        }\n" +
                                "    };\n" +
                                "    xhr.open(\"GET\", \""+getServerURL()+"/percent\", true);\n" +
                                "    xhr.send();\n" +
                            " }, 666);\n" +
                        "</script>"
                        );
                return newFixedLengthResponse(page);
            }
        }

        /**
         * Loopback URL on the fixed port, used both by `run`'s return value and by the polling
         * script.
         */
        String getServerURL() {
            return "http://localhost:"+PORT;
        }
    }

    /**
     * Returns the same URL as `run`, so callers can find the progress page without starting a
     * sync.
     */
    public String getProgressURL() {
        return mProgressWebServer.getServerURL();
    }
}
