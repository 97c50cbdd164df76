/*
 * Starts from a fresh state on LoginActivity, signs in through the Facebook helper, and checks
 * what the login leaves behind: two flags in the Facebook preferences, the instruction screen
 * started, and the profile name stored a little later.
 */
package com.welretec.android.sources;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.InstructionViewActivity;
import com.welretec.android.activities.LoginActivity;
import com.welretec.android.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Logging in to the ordering app with Facebook. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    @Test
    public void facebookLogIn() throws Exception {
        // Uses freshStart rather than loggedIn, because the app user is not yet logged in on this
        // screen.
        Sources.freshStart();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_view_fb_button).performClick();
        Sources.facebookLogin(login, "ben@mail.example", "ben-secret");

        SharedPreferences facebook = login.getSharedPreferences("Facebook_Preferences", 0);
        assertTrue(facebook.getBoolean("BOOLEAN", false));
        assertTrue(facebook.getBoolean("FBLOGINBOOL", false));
        // started skips past earlier intents in the queue, consuming everything it reads.
        assertTrue(Sources.started(login, InstructionViewActivity.class));
        // The profile name is fetched after the login result, so the test polls for it.
        Waits.until("the Facebook profile", () -> "Ben Costa".equals(AppPreferences.getInstance(login).getString("facebook_name")));
    }
}
