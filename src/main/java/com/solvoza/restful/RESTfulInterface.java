package com.solvoza.restful;

import org.json.JSONObject;

/**
 * Listeners of RESTfulClient. Each is called through the Handler given with the request; a failed
 * request completes with null.
 */
public interface RESTfulInterface {
    interface OnGetStringCompleteListener {
        void onComplete(String response);
    }

    interface OnGetJSONCompleteListener {
        void onComplete(JSONObject response);
    }

    interface OnGetFileProgressListener {
        /**
         * @param bytesWritten  the bytes of this chunk
         * @param bytesRead     the bytes of this file so far
         * @param bytesExpected the Content-Length, or -1 when the server gives none
         */
        void onProgress(long bytesWritten, long bytesRead, long bytesExpected);
    }

    interface OnGetFileCompleteListener {
        void onComplete(String localPath);
    }
}
