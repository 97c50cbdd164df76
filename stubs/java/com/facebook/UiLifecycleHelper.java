// Stand-in for the Facebook Android SDK 3.x UiLifecycleHelper (3.x cannot share the class path
// with the real 4.26.0 SDK): keeps an active Session for the screen, hands it the screen's
// status callback and activity results.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session(activity);
            Session.setActiveSession(session);
        }
        session.addCallback(callback);
    }

    public void onResume() {
        Session.getActiveSession().addCallback(callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Saves nothing here, where SDK 3.x stores the session in the bundle and its onCreate restores
     * it.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onDestroy() {
        Session.getActiveSession().removeCallback(callback);
    }
}
