/*
 * Runs Facebook login for an activity and reports the outcome through a KSFacebookCallback.
 * performFacebookAuth builds a new session, registers statusCallback, makes it the active session
 * and opens it with read permission for email. Once the session opens, the token, the login flag
 * and the expiry are saved to KSPrefs, and a me request fetches the user id, which is stored and
 * passed to onFacebookAuthSuccess. A missing user or id, or another error, leads to
 * onFacebookAuthFail, and the failed-login state leads to onFacebookAuthCancel.
 */
package com.welretec.android.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.welretec.android.R;
import com.welretec.android.interfaces.KSFacebookCallback;

import java.util.Arrays;

public class KSFacebookHelper {
    public Session session;
    public Session.StatusCallback statusCallback;
    public Activity activity;
    public Fragment fragment;
    public Context context;
    public View.OnClickListener facebookButtonListener;
    public String[] readPerms = {"email"};
    private KSFacebookCallback fbCallback;

    public KSFacebookHelper(final Activity activity, Fragment fragment, KSFacebookCallback callback) {
        this.activity = activity;
        this.fragment = fragment;
        this.context = activity.getApplicationContext();
        this.fbCallback = callback;

        statusCallback = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                KSLog.d("KSFacebookHelper", "Session state " + state);
                if (state.isOpened()) {
                    KSLog.d("KSFacebookHelper", "Session state OPENED " + state);
                    KSPrefs.getInstance(activity).setStringForKey(R.string.kPrefsUserFacebookAccessToken, session.getAccessToken());
                    KSPrefs.getInstance(activity).setBoolForKey(R.string.kPrefsUserFacebookLoggedIn, true);
                    // The expiry is stored as epoch milliseconds.
                    KSPrefs.getInstance(activity).setLongForKey(R.string.kPrefsUserFacebookAccessExpires, session.getExpirationDate().getTime());

                    // The request is asynchronous, so success or failure is reported later, from
                    // onCompleted.
                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser graphUser, Response response) {
                            KSLog.d("KSFacebookHelper", "Response: " + response);
                            if (graphUser != null && graphUser.getId() != null) {
                                KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsUserFacebookUserId, graphUser.getId());
                                fbCallback.onFacebookAuthSuccess(graphUser.getId());
                            } else {
                                KSLog.d("KSFacebookHelper", "NO USER OR USER ID");
                                fbCallback.onFacebookAuthFail();
                            }
                        }
                    });
                } else if (exception != null && state != SessionState.CLOSED_LOGIN_FAILED) {
                    exception.printStackTrace();
                    fbCallback.onFacebookAuthFail();
                } else if (state == SessionState.CLOSED_LOGIN_FAILED){
                    exception.printStackTrace();
                    fbCallback.onFacebookAuthCancel();
                }
            }
        };
    }

    public void performFacebookAuth() {
        // Records the analytics event before the session is built.
        KSUtils.recordEvent(R.string.km_log_in_facebook, context);
        // Each call builds a new session, which replaces the previous active session.
        Session session = new Session.Builder(context).build();
        Session.OpenRequest req = new Session.OpenRequest(activity);
        req.setPermissions(Arrays.asList(readPerms));
        session.addCallback(statusCallback);
        Session.setActiveSession(session);
        session.openForRead(req);
    }
}
