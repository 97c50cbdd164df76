/*
 * Android service that owns the XMPP session. The first start command launches initConnection on a
 * background thread, with the static running flag stopping repeat launches, and onDestroy
 * disconnects and clears the flag. START_STICKY asks the system to restart the service after it is
 * killed. Binding returns a binder that hands the caller this service instance.
 */
package com.welretec.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.welretec.android.utils.KSLog;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class KSXmppService extends Service {
    private static final String TAG = "KSXmppService";
    /**
     * Static, so the flag holds across service instances within one process.
     */
    public static boolean running = false;
    public Handler handler;
    public KSXMPPClient xmppClient;

    @Override
    public void onCreate() {
        super.onCreate();
        KSLog.d(TAG, "KSXMPPService Created");

        handler = new Handler() {
            public void handleMessage(Message msg) {
                KSLog.d(TAG, "Handling a message");
            }
        };
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        KSLog.d(TAG, "KSXMPPService Started");
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        KSLog.d(TAG, "Received start id " + startId + ": " + intent);

        if (!running) {
            KSLog.d(TAG, "KSXMPPService not yet running. One will be created.");
            // Connect and login block on the network, so they run off the main thread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    xmppClient = KSXMPPClient.getSharedClient(getApplicationContext(), handler);
                    try {
                        xmppClient.initConnection();
                    } catch (XMPPException e) {
                        e.printStackTrace();
                        // Cleared on failure so that a later start command tries again.
                        running = false;
                        return;
                    }
                    KSLog.d(TAG, "KSXMPPClient initialized.");
                }
            });
            // Set before the thread starts, so start commands that arrive while it is still
            // connecting do not launch a second thread.
            running = true;
            t.start();
        } else {
            KSLog.d(TAG, "KSXMPPService already running! No new service will be created.");
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KSLog.d(TAG, "KSXMPPService Disconnected");
        // Disconnects only if a client and a connection were actually created.
        if (xmppClient != null && xmppClient.xmppConnection != null) {
            xmppClient.xmppConnection.disconnect();
        }
        running = false;
    }

    private final IBinder xmppBinder = new XMPPBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return xmppBinder;
    }

    public class XMPPBinder extends Binder {
        public KSXmppService getService() {
            return KSXmppService.this;
        }
    }

}
