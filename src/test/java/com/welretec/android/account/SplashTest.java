/*
 * Launches the splash screen for an onboarded user with a stored Facebook access token and user
 * id. It checks that after the splash delay the screen starts the main screen and has opened a
 * Facebook session from the stored token.
 */
package com.welretec.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.facebook.Session;
import com.welretec.android.R;
import com.welretec.android.activities.KSLaunchActivity;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.utils.KSPrefs;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The splash of a logged-in, onboarded user goes on to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void onboardedUserGoesToTheMainScreenWithTheFacebookSessionRestored() throws Exception {
        Account.newProcess(true);
        Account.onboarded("Meg");
        KSPrefs.getInstance(RuntimeEnvironment.getApplication()).setStringForKey(R.string.kPrefsUserFacebookAccessToken, "stored-token");
        KSPrefs.getInstance(RuntimeEnvironment.getApplication()).setStringForKey(R.string.kPrefsUserFacebookUserId, "1000001");
        // With the active session cleared first, the open session checked below can only have come
        // from the stored token.
        Session.setActiveSession(null);
        KSLaunchActivity splash = Robolectric.buildActivity(KSLaunchActivity.class).setup().get();
        // Nothing is started right away, because the hand-off waits for the splash delay.
        assertNull(Account.nextStarted(splash));

        // Advancing the main looper by 1.5 seconds runs the delayed start.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent next = Account.nextStarted(splash);
        assertEquals(KSMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Session.getActiveSession().isOpened());
        assertEquals("stored-token", Session.getActiveSession().getAccessToken());
    }
}
