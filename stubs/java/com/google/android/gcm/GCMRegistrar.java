/*
 * State is kept in one SharedPreferences file, which holds the registration id and the on-server
 * flag, and in the static app context. checkDevice must run first, because receiveLoop reads that
 * context. The loop polls every 300 ms once a registration id exists and waits 1 s after any
 * failure. Replies and messages reach the app as broadcasts posted on the main thread. register
 * and unregister each answer on a new thread of their own.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Stand-in for the GCM client library's GCMRegistrar (not served by any registry). It plays the
 * device's push service too: it registers the app with the push service at push.example, keeps
 * the registration id, and fetches the messages sent to that id, handing each to the app as the
 * c2dm RECEIVE broadcast (and the registration id as the REGISTRATION broadcast), as the device
 * would.
 */
public final class GCMRegistrar {

    private static final String TAG = "GCMRegistrar";
    static final String PUSH_SERVICE = "https://push.example/";
    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    private static final String PREFS = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    /** The app that the device's push connection delivers to (the newest one seen). */
    private static volatile Context app;
    private static Thread connection;

    private GCMRegistrar() {
    }

    /** Keeps the device's connection to the push service open for this app. */
    public static synchronized void checkDevice(Context context) {
        // This never throws, where the library's checkDevice throws when the device lacks the push
        // service.
        app = context.getApplicationContext();
        if (connection == null) {
            connection = new Thread(GCMRegistrar::receiveLoop, "push-connection");
            connection.setDaemon(true);
            connection.start();
        }
    }

    public static void register(Context context, final String... senderIds) {
        checkDevice(context);
        final Context ctx = context.getApplicationContext();
        new Thread(() -> {
            Intent reply = new Intent(INTENT_REGISTRATION);
            try {
                reply.putExtra(EXTRA_REGISTRATION_ID, post("register",
                        "sender=" + URLEncoder.encode(senderIds[0], "UTF-8") + "&app=" + ctx.getPackageName()));
            } catch (IOException e) {
                reply.putExtra(EXTRA_ERROR, "SERVICE_NOT_AVAILABLE");
            }
            deliver(ctx, reply);
        }).start();
    }

    public static void unregister(Context context) {
        final Context ctx = context.getApplicationContext();
        final String regId = getRegistrationId(ctx);
        new Thread(() -> {
            Intent reply = new Intent(INTENT_REGISTRATION);
            try {
                post("unregister", "regId=" + URLEncoder.encode(regId, "UTF-8"));
                reply.putExtra(EXTRA_UNREGISTERED, ctx.getPackageName());
            } catch (IOException e) {
                reply.putExtra(EXTRA_ERROR, "SERVICE_NOT_AVAILABLE");
            }
            deliver(ctx, reply);
        }).start();
    }

    public static void onDestroy(Context context) {
        // no receivers of its own to unregister
    }

    public static String getRegistrationId(Context context) {
        // There is no app-version check here, so the stored id outlives an app update, which the
        // library's getRegistrationId clears.
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Fetches the messages waiting for the app's registration id and broadcasts each. */
    private static void receiveLoop() {
        while (true) {
            try {
                Context ctx = app;
                String regId = getRegistrationId(ctx);
                if (regId.length() > 0) {
                    JSONArray messages = new JSONArray(post("receive", "regId=" + URLEncoder.encode(regId, "UTF-8")));
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject m = messages.getJSONObject(i);
                        Intent intent = new Intent(INTENT_RECEIVE);
                        for (Iterator<String> keys = m.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            intent.putExtra(key, m.getString(key));
                        }
                        deliver(ctx, intent);
                    }
                }
                Thread.sleep(300);
            } catch (Exception e) {
                Log.w(TAG, "push connection: " + e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    private static void deliver(final Context ctx, final Intent intent) {
        intent.setPackage(ctx.getPackageName());
        intent.addCategory(ctx.getPackageName());
        new Handler(Looper.getMainLooper()).post(() -> ctx.sendBroadcast(intent));
    }

    private static String post(String path, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(PUSH_SERVICE + path).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != 200) {
                throw new IOException("push service answered " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                data.write(buf, 0, n);
            }
            return data.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
