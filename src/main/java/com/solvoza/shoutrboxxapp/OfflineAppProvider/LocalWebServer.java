package com.solvoza.shoutrboxxapp.OfflineAppProvider;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.SimpleWebServer;

import java.io.File;

/**
 * LocalWebServer creates a simple local HTTP server on localhost, serving files from the given path
 */
public class LocalWebServer extends SimpleWebServer{
    private static final String TAG = "LocalWebServer";

    private int mPort;
    private String mPath;

    /**
     * Creates a simple local HTTP server on localhost, serving files from the given path
     */
    public LocalWebServer(String path, int port) {
        // Binds to localhost only and serves files below the given path.
        super("localhost", port, new File(path), false);
        mPath = path;
        mPort = port;
        Log.d(TAG, "started at "+ getURL() + " serving "+ getRoot());
    }
    /**
     * Disable gzip.
     */
    @Override
    protected boolean useGzipWhenAccepted(NanoHTTPD.Response r) {
        return false;
    }

    /**
     * Get path of files being served.
     * @return String with path.
     */
    public final String getRoot() {
        return mPath;
    }
    /**
     * Get URL on which server listens.
     * @return String with URL.
     */
    public final String getURL() {
        return "http://127.0.0.1:" + mPort + "/";
    }
}
