/*
 * Shows a splash layout with the action bar hidden, then sends the user on to one of two screens
 * after a fixed delay. A user who is logged in and has finished onboarding goes to the main
 * screen. Before that, a Facebook session is rebuilt from stored preferences if no session is
 * active. Anyone else goes to the tour screen. Both routes start the target as a new task and
 * clear the old one, so Back cannot return to the splash.
 */
package com.welretec.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.SessionState;
import com.welretec.android.R;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;

public class KSLaunchActivity extends KSSherlockFragmentActivity {

    /**
     * Delay in milliseconds before routing; 1500 gives the 1.5 second splash.
     */
    private final int SPLASH_LENGTH = 1500;

    /**
     * Bound to the looper of the thread that builds the activity, normally the main thread, so the
     * routing runnable runs there.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.splash);

        /*
         * We show a 1.5 second splash screen, and then deliver the user to
         * the appropriate part of the app.
         */
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both checks must pass; a logged-in user who has not finished onboarding is also
                // sent to the tour screen.
                if(KSUtils.isUserLoggedIn(KSLaunchActivity.this.getApplicationContext())
                        && KSUtils.hasUserCompletedOnboarding(KSLaunchActivity.this.getApplicationContext())){
                    // Restore the Facebook session from the stored access token if none is active
                    Session activeSession = Session.getActiveSession();
                    if (activeSession == null) {
                        String facebookAccessToken = KSPrefs.getInstance(getApplicationContext()).getStringForKey(R.string.kPrefsUserFacebookAccessToken, null);
                        if (facebookAccessToken != null) {
                            // A missing stored user id is passed on as null.
                            AccessToken token = new AccessToken(facebookAccessToken, getString(R.string.facebookAppId), KSPrefs.getInstance(getApplicationContext()).getStringForKey(R.string.kPrefsUserFacebookUserId, null), null, null, null, null, null);
                            Session facebookSession = new Session(getApplicationContext());
                            // The status callback has an empty body, so no state change after
                            // opening is acted on here.
                            facebookSession.open(token, new Session.StatusCallback() {
                                @Override
                                public void call(Session session, SessionState state, Exception exception) {
                                }
                            });
                            Session.setActiveSession(facebookSession);
                        }
                    }

                    Intent mainIntent = new Intent(getApplicationContext(), KSMainActivity.class);
                    mainIntent.addCategory(Intent.CATEGORY_HOME);
                    // CLEAR_TASK together with NEW_TASK removes this splash and everything under
                    // it from the task, so the started screen becomes the task root.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(mainIntent);
                    // prevent activity animation
                    overridePendingTransition(0, 0);

                } else {
                    Intent intent = new Intent(getApplicationContext(), KSTourActivity.class);
                    intent.addCategory("android.intent.category.HOME");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }
        }, SPLASH_LENGTH);

    }

    @Override
    protected void onDestroy() {
        // Passing null drops every pending runnable and message, so leaving during the splash does
        // not launch another screen later.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
