package com.elsadex.libs.spa.handlers;

import android.util.Log;

/**
 * Base Handler class for handlers that manage the upload of data.
 */
public abstract class FujifilmFileUploadHandler {

    /**
     * Shared log tag for the warnings below.
     */
    private static final String TAG = "fujifilm.spa.sdk";

    /**
     *  Notification for successful upload. May be overridden by sub-classed.
     * @param response Response from server.
     * @param statusCode HTTP status code.
     */
    public void onSuccess(String response, int statusCode) {
        // The default only logs, so a callback that no subclass handles shows up in the log
        // instead of passing silently.
        Log.w(TAG, "onSuccess(String response, int statusCode) was not overridden, but callback was received");
    }

    /**
     * Notification for unsuccessful upload. May be overridden by sub-classed.
     * @param errorResponse Response from server.
     * @param statusCode HTTP status code.
     */
    public void onFailure(String errorResponse, int statusCode) {
        Log.w(TAG, "onFailure(String errorResponse, int statusCode) was not overridden, but callback was received");
    }

}
