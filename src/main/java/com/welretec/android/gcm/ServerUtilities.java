/*
 * Sends the device's GCM id to the server as a URL-encoded form POST. Only when the server answers
 * 200 does it record the new state, both in GCMRegistrar and in KSPrefs. Both calls block on the
 * network, so they belong off the main thread. A failed post is logged and leaves the stored flags
 * unchanged.
 */
package com.welretec.android.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.welretec.android.R;
import com.welretec.android.utils.KSPrefs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the app server about the device's GCM registration id.
 */
public final class ServerUtilities {

    private static final String TAG = "ServerUtilities";

    private ServerUtilities() {
    }

    /** Registers the id for the logged-in user; true when the server took it. */
    public static boolean register(Context context, String regId) {
        KSPrefs prefs = KSPrefs.getInstance(context);
        // With no stored token, an empty auth_token is sent.
        String token = prefs.getStringForKey(R.string.kPrefsUserAccessToken, "");
        try {
            post(CommonUtilities.SERVER_URL + "register", "regId=" + URLEncoder.encode(regId, "UTF-8")
                    + "&auth_token=" + URLEncoder.encode(token, "UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "register failed", e);
            return false;
        }
        // Reached only after post returned without throwing, that is, after a 200 reply.
        GCMRegistrar.setRegisteredOnServer(context, true);
        prefs.setBoolForKey(R.string.kPrefsDeviceTokenRegistered, true);
        return true;
    }

    /** Withdraws the id from the server. */
    public static void unregister(Context context, String regId) {
        try {
            // Only the regId is sent here, with no token.
            post(CommonUtilities.SERVER_URL + "unregister", "regId=" + URLEncoder.encode(regId, "UTF-8"));
            GCMRegistrar.setRegisteredOnServer(context, false);
            KSPrefs.getInstance(context).setBoolForKey(R.string.kPrefsDeviceTokenRegistered, false);
        } catch (IOException e) {
            Log.e(TAG, "unregister failed", e);
        }
    }

    private static void post(String endpoint, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            // Any other code counts as a failure, including other 2xx codes such as 201.
            if (status != 200) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            // Runs whether the write, the status read or the check throws, so the connection is
            // released every time.
            conn.disconnect();
        }
    }
}
