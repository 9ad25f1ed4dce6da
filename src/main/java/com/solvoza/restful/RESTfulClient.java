/*
 * Fetches URLs with GET and hands back a string, a parsed JSON object or a file on disk. Each
 * public request captures the current generation and posts its work to one background
 * HandlerThread. There, open() adds the time-outs, the HTTPS socket factory and verifier chosen in
 * the constructor, and the cookies set for the URL's domain. The result is posted to the caller's
 * Handler and reaches the listener only if cancelAll() has not raised the generation meanwhile.
 * The cookie map is shared by caller threads and the request thread, so it is only touched under
 * its own lock.
 */
package com.solvoza.restful;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP(S) GET client. Requests run one after another, in the order asked, on the client's own
 * background thread; each listener is called through the Handler given with the request.
 */
public class RESTfulClient {
    private static final String TAG = "RESTfulClient";

    /**
     * Used as both the connect and the read time-out, and the read time-out limits each wait for
     * data, so a slow but steady transfer can take longer than 10 seconds in all.
     */
    private static final int TIMEOUT_MS = 10000;

    private HandlerThread mRequestThread;
    private Handler mRequestHandler;
    private SSLSocketFactory mSocketFactory;
    private HostnameVerifier mHostnameVerifier;
    // raised by cancelAll(): the listeners of requests asked for before it are not called
    private volatile int mGeneration;
    // domain -> cookie name -> value
    private final Map<String, Map<String, String>> mCookies = new LinkedHashMap<>();

    /**
     * @param verifyCertificates true checks HTTPS server certificates against the system's trust,
     *                           false takes any certificate unchecked
     */
    public RESTfulClient(boolean verifyCertificates) {
        // With no context and keystore 0, only the verifyCertificates choice can change the HTTPS
        // setup.
        this(null, 0, null, verifyCertificates);
    }

    /**
     * @param keystoreRawId      a PKCS12 raw resource whose certificates are the trust for HTTPS,
     *                           0 for the system's trust
     * @param verifyCertificates false takes any certificate unchecked, keystore or not
     */
    public RESTfulClient(Context context, int keystoreRawId, String keystorePassword, boolean verifyCertificates) {
        // While both fields stay null, HTTPS connections keep their default socket factory and
        // hostname verifier; only the branches below set them.
        try {
            if (!verifyCertificates) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{new X509TrustManager() {
                    @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                    @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                    @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                }}, null);
                mSocketFactory = sslContext.getSocketFactory();
                mHostnameVerifier = new HostnameVerifier() {
                    @Override public boolean verify(String hostname, SSLSession session) { return true; }
                };
            } else if (context != null && keystoreRawId != 0) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                InputStream in = context.getResources().openRawResource(keystoreRawId);
                try {
                    // A null password throws here. Like any failure in this block it is caught
                    // below, mSocketFactory stays null, and connections use the system's trust.
                    keyStore.load(in, keystorePassword.toCharArray());
                } finally {
                    in.close();
                }
                // The TrustManagerFactory built from the keystore takes its certificates as the
                // trust anchors; mHostnameVerifier stays null, so hostnames are still checked by
                // the default verifier.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tmf.getTrustManagers(), null);
                mSocketFactory = sslContext.getSocketFactory();
            }
        } catch (Exception e) {
            Log.e(TAG, "could not set up HTTPS trust, using the system's", e);
        }

        // One thread runs every request in turn, so a slow request delays all those queued behind
        // it; the thread lives until quit().
        mRequestThread = new HandlerThread(TAG);
        mRequestThread.start();
        mRequestHandler = new Handler(mRequestThread.getLooper());
    }

    public void getString(final Handler handler, final String url, final RESTfulInterface.OnGetStringCompleteListener listener) {
        // Captured on the caller's thread when the request is made. A cancelAll() before delivery
        // makes the two values differ, for example 3 captured against 4 now, and the listener is
        // skipped.
        final int generation = mGeneration;
        mRequestHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the request thread; the result is null when the request failed,
                // including on a status outside 2xx.
                final String response = fetchString(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The check runs on the caller's Handler at delivery time, so it also
                        // catches a cancel that came after the fetch had finished.
                        if (generation == mGeneration) listener.onComplete(response);
                    }
                });
            }
        });
    }

    public void getJSON(final Handler handler, final String url, final RESTfulInterface.OnGetJSONCompleteListener listener) {
        final int generation = mGeneration;
        mRequestHandler.post(new Runnable() {
            @Override
            public void run() {
                final String body = fetchString(url);
                JSONObject json = null;
                if (body != null) {
                    try {
                        // org.json's JSONObject accepts only an object, so a JSON array body, like
                        // any non-JSON body, completes with null just as a failed fetch does.
                        json = new JSONObject(body);
                    } catch (JSONException e) {
                        Log.d(TAG, url + " did not answer JSON");
                    }
                }
                final JSONObject response = json;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == mGeneration) listener.onComplete(response);
                    }
                });
            }
        });
    }

    /**
     * Writes the body to localPath, making its folders. Completes with localPath, or with null
     * after deleting what was written.
     */
    public void getFile(final Handler handler, final String url, final String localPath,
                        final RESTfulInterface.OnGetFileProgressListener progressListener,
                        final RESTfulInterface.OnGetFileCompleteListener completeListener) {
        final int generation = mGeneration;
        mRequestHandler.post(new Runnable() {
            @Override
            public void run() {
                String result = null;
                File file = new File(localPath);
                HttpURLConnection connection = null;
                try {
                    connection = open(url);
                    // An int widened to long, -1 when the server sends no Content-Length, and
                    // passed unchanged to every progress call.
                    final long bytesExpected = connection.getContentLength();
                    file.getParentFile().mkdirs();
                    InputStream in = connection.getInputStream();
                    // Opened only after open() has accepted the status. An earlier failure still
                    // reaches the catch, whose delete removes any file already at localPath.
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[16384];
                        long bytesRead = 0;
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            bytesRead += count;
                            if (progressListener != null) {
                                final long chunk = count;
                                final long soFar = bytesRead;
                                // One post per chunk. For example, reads of 16384, 16384 and 7232
                                // bytes report (16384, 16384), (16384, 32768) and (7232, 40000).
                                // The Handler runs these in order, before the completion posted
                                // after the loop.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (generation == mGeneration) progressListener.onProgress(chunk, soFar, bytesExpected);
                                    }
                                });
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    // Set only after both streams have closed without error; a failing close also
                    // leads to the catch and the delete.
                    result = localPath;
                } catch (IOException e) {
                    Log.e(TAG, "GET " + url + " to " + localPath + " failed: " + e);
                    // Removes whatever was written; result stays null, and that null is what the
                    // listener receives.
                    file.delete();
                } finally {
                    if (connection != null) connection.disconnect();
                }
                final String path = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == mGeneration) completeListener.onComplete(path);
                    }
                });
            }
        });
    }

    /**
     * Later requests to domain (host, with the port when there is one) send the cookie name=value.
     */
    public void setCookie(String domain, String name, String value) {
        synchronized (mCookies) {
            // In cookieFor() keys are matched whole against the host part of the URL, so "host"
            // and "host:8080" are separate domains. Setting a name again replaces its value and
            // keeps its place in the header.
            if (!mCookies.containsKey(domain)) {
                mCookies.put(domain, new LinkedHashMap<String, String>());
            }
            mCookies.get(domain).put(name, value);
        }
    }

    /**
     * Drops the requests not yet started; those under way and posted calls reach no listener.
     */
    public void cancelAll() {
        // Raising the counter makes every completion already posted to a caller's Handler, and any
        // still to come from the request under way, fail its generation check.
        mGeneration++;
        // Clears the request thread's queue; the request running now is not interrupted and runs
        // to its end.
        mRequestHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Ends the background thread once the requests asked for so far are done.
     */
    public void quit() {
        // quitSafely lets the messages already queued finish. Requests made after it are posted to
        // a quitting looper and never run, so their listeners are never called.
        mRequestThread.quitSafely();
    }

    /**
     * Percent-encodes a relative path for a URL, each segment on its own: "a b/c" gives "a%20b/c".
     */
    public static String urlEncode(String path) {
        StringBuilder sb = new StringBuilder();
        // The limit -1 keeps empty segments, so leading, trailing and doubled slashes survive:
        // "/a//b/" stays "/a//b/".
        String[] segments = path.split("/", -1);
        try {
            for (int i = 0; i < segments.length; i++) {
                if (i > 0) sb.append('/');
                // URLEncoder writes a space as "+" and has already turned a literal "+" into
                // "%2B", so the replace touches only spaces: "a+b c" gives "a%2Bb%20c".
                sb.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback to the raw path is not
            // expected to be taken.
            return path;
        }
        return sb.toString();
    }

    private String fetchString(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "GET " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Opens a GET with the time-outs, the HTTPS trust and the cookies of its domain; a status
     * outside 2xx throws.
     */
    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Only HTTPS connections take the constructor's factory and verifier; a null field leaves
        // the connection's default in place.
        if (connection instanceof HttpsURLConnection) {
            if (mSocketFactory != null) ((HttpsURLConnection) connection).setSSLSocketFactory(mSocketFactory);
            if (mHostnameVerifier != null) ((HttpsURLConnection) connection).setHostnameVerifier(mHostnameVerifier);
        }
        String cookie = cookieFor(url);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // getResponseCode() sends the request, so the time-outs and the Cookie header must be set
        // before this call.
        int status = connection.getResponseCode();
        // Any status outside 200..299, for example 304 or 404, counts as a failure; the connection
        // is disconnected before the throw.
        if (status < 200 || status > 299) {
            connection.disconnect();
            throw new IOException("status " + status);
        }
        return connection;
    }

    private String cookieFor(String url) {
        String rest = url.substring(url.indexOf("//") + 2);
        StringBuilder sb = new StringBuilder();
        synchronized (mCookies) {
            for (Map.Entry<String, Map<String, String>> domain : mCookies.entrySet()) {
                // A domain matches when it is the whole rest or the rest up to a slash. So
                // "host:8080" matches "host:8080/a" but "host" does not, and the cookies of every
                // matching domain go into one header.
                if (!rest.equals(domain.getKey()) && !rest.startsWith(domain.getKey() + "/")) continue;
                for (Map.Entry<String, String> cookie : domain.getValue().entrySet()) {
                    // Pairs are joined with "; ", as in "a=1; b=2". When nothing matches, the
                    // method returns null and open() sets no Cookie header.
                    if (sb.length() > 0) sb.append("; ");
                    sb.append(cookie.getKey()).append('=').append(cookie.getValue());
                }
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
