/*
 * Runs the offline-app sync end to end on one machine. A local web server serves the examples/box
 * folder, and AppSyncer pulls its apps into a fresh temporary folder. The test thread then prints
 * the synced apps with their versions and the first token the progress URL answers under /percent.
 * The sync reports back through listeners that only run when the main looper is idled, so the wait
 * loop keeps driving the looper until onComplete sets done.
 */
package com.solvoza.examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvoza.shoutrboxxapp.OfflineAppProvider.AppSyncer;
import com.solvoza.shoutrboxxapp.OfflineAppProvider.LocalWebServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Serves the box of examples/box on localhost, syncs its apps into a temporary folder and prints
 * what the sync reported. Robolectric stands in for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineAppsExample {
    @Test
    public void run() throws Exception {
        LocalWebServer box = new LocalWebServer("examples/box", 0);
        box.start();
        String local = Files.createTempDirectory("offline-apps").toString();
        final AtomicBoolean done = new AtomicBoolean();
        final AppSyncer syncer = AppSyncer.getInstance();

        // The base URL is built from getListeningPort() rather than the 0 given to the server. run
        // returns the URL where the sync's progress can be read.
        String progressURL = syncer.run(RuntimeEnvironment.getApplication(), "http://localhost:" + box.getListeningPort(), local, null,
                new AppSyncer.OnProgressListener() {
                    @Override public void onProgress(int completed, int total, Error error) {
                        System.out.println("== progress " + completed + "/" + total + (error == null ? "" : " " + error.getMessage()));
                    }
                },
                new AppSyncer.OnCompleteListener() {
                    @Override public void onComplete(ArrayList<String> goodApps, ArrayList<String> badApps) {
                        System.out.println("== good " + goodApps + ", bad " + badApps);
                        done.set(true);
                    }
                });
        // At most 6000 rounds of 5 ms, about 30 seconds of sleep in all. Each round idles the main
        // looper, so the posted progress and completion calls run on this thread.
        for (int i = 0; i < 6000 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        System.out.println("== synced into " + local + ": " + syncer.getSyncedAppsWithVersion(local));
        try (InputStream in = new URL(progressURL + "/percent").openStream()) {
            // Scanner.next() takes only the first whitespace-free token of the answer.
            System.out.println("== " + progressURL + "/percent: " + new Scanner(in, "UTF-8").next());
        }
        box.stop();
    }
}
