/*
 * Runs the app syncer end to end against a local web server that serves a temporary "box" folder,
 * syncing into a second temporary folder. Each test lays out apps with boxApp and writes an index
 * into the box's cache folder. It then runs sync(), which starts AppSyncer's singleton and idles
 * the main looper until completion, and checks the good and bad lists, the progress strings and
 * the synced files. The server is started before each test and stopped after it. The syncer
 * instance carries over between tests, so sync() also waits for its running flag to clear.
 */
package com.solvoza.shoutrboxxapp.OfflineAppProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sytaza.androidutils.FileHandling;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSyncerTest {
    /**
     * Gives each test fresh box and local folders, which are removed after it.
     */
    @Rule public TemporaryFolder mTemp = new TemporaryFolder();

    private File mBox;
    private String mLocal;
    /**
     * Serves mBox over HTTP; port 0 lets it pick a free port, which is read back into mBaseURL.
     */
    private LocalWebServer mServer;
    private String mBaseURL;

    // what the last run reported
    private List<String> mGood;
    /**
     * Set by onComplete; both stay null when a run aborts before listing any app.
     */
    private List<String> mBad;
    /**
     * One entry per progress call: "completed/total", plus the error message if there is one.
     */
    private final List<String> mProgress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mBox = mTemp.newFolder("box");
        mLocal = mTemp.newFolder("local").getPath();
        mServer = new LocalWebServer(mBox.getPath(), 0);
        mServer.start();
        mBaseURL = "http://localhost:" + mServer.getListeningPort();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Puts an app on the box: its control, and md5sums listing each file with its size. */
    private void boxApp(String app, int version, String... files) {
        // Files go under apps/<app>/ on the box, the layout the syncer fetches from the base URL.
        String dir = mBox + "/apps/" + app + "/";
        FileHandling.writeStringAsFile("Package: " + app + "\nVersion: " + version + "\n", dir + "control");
        StringBuilder md5sums = new StringBuilder();
        for (String file : files) {
            FileHandling.writeStringAsFile(file + " of " + app + " " + version, dir + file);
            // Each md5sums entry has the same fixed hash and the path with a ./ prefix, followed
            // by a "# size" line holding the byte count of the file just written.
            md5sums.append("0123456789abcdef0123456789abcdef  ./" + file + "\n# " + new File(dir + file).length() + "\n");
        }
        FileHandling.writeStringAsFile(md5sums.toString(), dir + "md5sums");
    }

    private String local(String app, String file) {
        return FileHandling.readFileAsString(mLocal + "/apps/" + app + "/" + file);
    }

    /** Runs a sync and idles the main looper until it completes; returns the URL run() gave. */
    private String sync(String providedIndex) throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        mProgress.clear();
        // run() returns the progress page URL at once; the downloads and listener calls then
        // proceed while the loop below idles the main looper.
        String url = AppSyncer.getInstance().run(RuntimeEnvironment.getApplication(), mBaseURL, mLocal, providedIndex,
                new AppSyncer.OnProgressListener() {
                    @Override public void onProgress(int completed, int total, Error error) {
                        mProgress.add(completed + "/" + total + (error == null ? "" : " " + error.getMessage()));
                    }
                },
                new AppSyncer.OnCompleteListener() {
                    @Override public void onComplete(ArrayList<String> goodApps, ArrayList<String> badApps) {
                        mGood = goodApps;
                        mBad = badApps;
                        done.set(true);
                    }
                });
        // The private running flag is read by reflection because onComplete can fire before the
        // flag clears, and a run started in that gap would be refused as already running.
        Field running = AppSyncer.class.getDeclaredField("mIsRunning");
        running.setAccessible(true);
        long end = System.currentTimeMillis() + 30000;
        // Gives up after 30 seconds of wall time, so the assert below fails instead of the test
        // hanging.
        while ((!done.get() || ((AtomicBoolean) running.get(AppSyncer.getInstance())).get()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("sync completed", done.get());
        return url;
    }

    private static String get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        // The \A delimiter makes the whole stream a single token; an empty body gives "" rather
        // than an exception.
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    @Test
    public void syncsTheAppsOfTheBoxIndexAndServesTheProgressPage() throws Exception {
        // "img/logo b.png" checks that a path with a subfolder and a space is fetched and stored
        // as listed.
        boxApp("app-a", 3, "index.html", "img/logo b.png");
        boxApp("app-b", 5, "index.html");
        // The object form of the index: apps with versions, plus a language for packages that take
        // only one file.
        FileHandling.writeStringAsFile("{\"appsWithVersion\":[{\"name\":\"app-a\",\"version\":3},{\"name\":\"app-b\",\"version\":5}],"
                + "\"syncOnlyLanguage\":\"en\"}", mBox + "/cache/appindex");

        String progressURL = sync(null);

        assertEquals(Arrays.asList("app-a", "app-b"), mGood);
        assertTrue(mBad.isEmpty());
        // One progress call per app, counting up to the total of two.
        assertEquals(Arrays.asList("1/2", "2/2"), mProgress);
        assertEquals("img/logo b.png of app-a 3", local("app-a", "img/logo b.png"));
        assertEquals("index.html of app-b 5", local("app-b", "index.html"));
        assertTrue(local("app-b", "control").startsWith("Package: app-b"));
        // getSyncedApps gives one app per line in an order this test doesn't rely on, so the lines
        // are sorted first.
        assertEquals("app-a\napp-b\n", sort(AppSyncer.getInstance().getSyncedApps(mLocal)));
        assertTrue(AppSyncer.getInstance().getSyncedAppsWithVersion(mLocal).contains("{\"name\":\"app-b\",\"version\":5}"));

        assertEquals(AppSyncer.getInstance().getProgressURL(), progressURL);
        String page = get(progressURL);
        assertTrue(page.contains("id=\"progress_apps\""));
        assertTrue(page.contains("xhr.open(\"GET\", \"" + progressURL + "/percent\", true);"));
        // The percent is formatted for the default locale, so a decimal comma is turned into a
        // point before comparing.
        assertEquals("100.00", get(progressURL + "/percent").replace(',', '.'));
    }

    @Test
    public void theThreeIndexFormsCheckVersionsAndAFullIndexCleansOut() throws Exception {
        boxApp("app-a", 1, "a.txt");
        boxApp("app-b", 1, "b.txt");
        // The plain form: one app per line and no versions; the blank line yields no app.
        FileHandling.writeStringAsFile("app-a\n\napp-b\n", mBox + "/cache/appindex");
        sync(null);
        assertEquals(Arrays.asList("app-a", "app-b"), mGood);

        // same version: app-a is left as it is; app-b is not listed any more and goes
        FileHandling.writeStringAsFile("changed", mLocal + "/apps/app-a/a.txt");
        // The array form of the index, with a name and a version for each app.
        FileHandling.writeStringAsFile("[{\"name\":\"app-a\",\"version\":1}]", mBox + "/cache/appindex");
        sync(null);
        assertEquals(Arrays.asList("app-a"), mGood);
        assertEquals("changed", local("app-a", "a.txt"));
        // Removal of the unlisted app may finish after onComplete, so this polls for up to two
        // seconds.
        for (int i = 0; i < 100 && new File(mLocal + "/apps/app-b").exists(); i++) Thread.sleep(20);
        assertFalse(new File(mLocal + "/apps/app-b").exists());

        // a new version on the box is downloaded
        boxApp("app-a", 2, "a.txt");
        FileHandling.writeStringAsFile("[{\"name\":\"app-a\",\"version\":2}]", mBox + "/cache/appindex");
        sync(null);
        // Version 2 on the box is newer than local version 1, so the file is replaced.
        assertEquals("a.txt of app-a 2", local("app-a", "a.txt"));
    }

    @Test
    public void aProvidedIndexWinsOverTheInitListWhichKeepsUnlistedApps() throws Exception {
        boxApp("app-a", 1, "a.txt");
        boxApp("app-b", 1, "b.txt");
        // An init list in the box's datasource.cfg that names only app-a.
        FileHandling.writeStringAsFile("{\"offlineAppProviderInit\":[\"app-a\"]}", mBox + "/cache/datasource.cfg");

        // A provided index is used instead of the init list, so both apps sync.
        sync("app-a\napp-b\n");
        assertEquals(Arrays.asList("app-a", "app-b"), mGood);

        // Without one, the init list applies: only app-a is synced, yet app-b's files stay, unlike
        // after a full index, and datasource.cfg is copied to the local cache.
        sync(null);
        assertEquals(Arrays.asList("app-a"), mGood);
        assertTrue(new File(mLocal + "/apps/app-b/control").exists());
        assertTrue(FileHandling.readFileAsString(mLocal + "/cache/datasource.cfg").contains("offlineAppProviderInit"));
    }

    @Test
    public void mediaAndArticlePackagesTakeOnlyTheirSyncOnlyFileAndControlOnlyOnesTheirControl() throws Exception {
        // media-x ends up with only its file "2048" and article-y with only "en.content", each
        // beside its control.
        boxApp("media-x", 1, "2048", "4096");
        boxApp("article-y", 1, "en.content", "de.content", "img.png");
        boxApp("app-c", 1);
        // Replaces app-c's md5sums with one that lists only its control, so nothing else is
        // fetched.
        FileHandling.writeStringAsFile("0123456789abcdef0123456789abcdef  ./control\n", mBox + "/apps/app-c/md5sums");
        FileHandling.writeStringAsFile("{\"appsWithVersion\":[{\"name\":\"media-x\",\"version\":1},"
                + "{\"name\":\"article-y\",\"version\":1},{\"name\":\"app-c\",\"version\":1}],\"syncOnlyLanguage\":\"en\"}",
                mBox + "/cache/appindex");
        sync(null);

        assertEquals(Arrays.asList("media-x", "article-y", "app-c"), mGood);
        assertEquals(Arrays.asList("2048", "control"), sorted(new File(mLocal + "/apps/media-x").list()));
        assertEquals(Arrays.asList("control", "en.content"), sorted(new File(mLocal + "/apps/article-y").list()));
        assertEquals(Arrays.asList("control"), sorted(new File(mLocal + "/apps/app-c").list()));
    }

    @Test
    public void failuresAreReported() throws Exception {
        // no appindex on the box
        sync(null);
        // With no appindex on the box, the run stops with a 0/0 progress error and completes with
        // null lists.
        assertNull(mGood);
        assertEquals(Arrays.asList("0/0 no remote appindex!"), mProgress);

        // another exhibition's key
        FileHandling.writeStringAsFile("KEY,rest\n", mBox + "/cache/beacons");
        sync(null);
        assertNull(mGood);
        assertEquals(Arrays.asList("0/0 exhibition key MISMATCH, aborting!"), mProgress);

        // an exhibition that needs payment: the payment server gives no token here
        FileHandling.writeStringAsFile(",,,,,,,,,,,,,,,,true\n", mBox + "/cache/beacons");
        sync(null);
        assertNull(mGood);
        assertEquals(Arrays.asList("0/0 exhibition has payment, but could not get token from server!"), mProgress);

        // the first of two files that the box lists but can't give: that app fails, with no control
        // for the file that still came, and the other one syncs
        new File(mBox + "/cache/beacons").delete();
        boxApp("app-a", 1, "a.txt");
        boxApp("app-g", 1, "g1.txt", "g2.txt");
        // md5sums still lists g1.txt, so its request fails while g2.txt may already have been
        // fetched.
        new File(mBox + "/apps/app-g/g1.txt").delete();
        FileHandling.writeStringAsFile("app-a\napp-g\n", mBox + "/cache/appindex");
        sync(null);
        // Half a second more of idling after completion, before the files are checked and tearDown
        // stops the server.
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle(); // the request under way when app-g failed ends too
        }
        assertEquals(Arrays.asList("app-a"), mGood);
        assertEquals(Arrays.asList("app-g"), mBad);
        // The failed app still counts as completed, so progress reaches 2/2 with the error
        // attached.
        assertEquals(Arrays.asList("1/2", "2/2 app-g download failed!"), mProgress);
        assertFalse(new File(mLocal + "/apps/app-g/control").exists());
        // One good app out of two gives 50.00.
        assertEquals("50.00", get(AppSyncer.getInstance().getProgressURL() + "/percent").replace(',', '.'));
    }

    @Test
    public void aSecondRunWhileOneIsRunningIsRefused() throws Exception {
        final List<String> refused = new ArrayList<>();
        // Null listeners are accepted here; this first run is still running when the second call
        // is made.
        AppSyncer.getInstance().run(RuntimeEnvironment.getApplication(), mBaseURL, mLocal, "", null, null);
        String url = AppSyncer.getInstance().run(RuntimeEnvironment.getApplication(), mBaseURL, mLocal, "",
                new AppSyncer.OnProgressListener() {
                    @Override public void onProgress(int completed, int total, Error error) {
                        refused.add(error.getMessage());
                    }
                },
                new AppSyncer.OnCompleteListener() {
                    @Override public void onComplete(ArrayList<String> goodApps, ArrayList<String> badApps) {
                        refused.add("complete " + goodApps);
                    }
                });
        // A refused run returns no URL, reports the error through onProgress and then calls
        // onComplete with null lists.
        assertNull(url);
        assertEquals(Arrays.asList("already running, returning now", "complete null"), refused);
        // Its loop waits until the running flag clears, so the first run ends before tearDown
        // stops the server.
        sync(""); // waits for the first run to end

    }

    /**
     * File.list has no set order; sorting keeps the assertions independent of it.
     */
    private static List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static String sort(String lines) {
        String[] names = lines.split("\n");
        Arrays.sort(names);
        return String.join("\n", names) + "\n";
    }
}
