/*
 * Runs one GET on a worker thread and hands the listener true only for HTTP 200. Timeouts and
 * other I/O errors are logged and count as false. The listener is called on the main thread.
 */
package com.elsadex.libs.spa.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.elsadex.libs.spa.listners.FujifilmHttpCheckListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that the SPA site answers (GET of its ping page gives HTTP 200) before it is loaded.
 */
public class FujifilmHttpCheckTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "fujifilm.spa.sdk";
    private static final int TIMEOUT_MS = 15000;

    private final FujifilmHttpCheckListener mListener;

    public FujifilmHttpCheckTask(FujifilmHttpCheckListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        try {
            // Only the first URL passed to execute is checked.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode performs the request. Any status other than 200, even 204, fails the
            // check.
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.e(TAG, "Site check failed: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // onPostExecute runs on the main thread, so the listener can update views directly.
        mListener.onFinishedHttpCheck(success);
    }
}
