/*
 * Runs one user's whole session on MainActivity's photo sources screen. Each of the three services
 * is linked through the sign-in helpers in Sources, and each button's label changing to "Log out"
 * shows that the link took. The test then opens the media picker, backs out of it through a
 * confirmation, unlinks Facebook and finally signs the app user out. Every step builds on the
 * state the previous one left, so the order of steps is part of the test.
 */
package com.welretec.android.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.facebook.AccessToken;
import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.HomeActivity;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.fragments.MediaPickerViewFragment;
import com.welretec.android.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Linking Facebook, Instagram and Dropbox on the photo sources screen, logging out, continuing. */
@RunWith(RobolectricTestRunner.class)
public class ChoosePhotosTest {

    /**
     * Confirms the latest alert dialog with its positive button, then idles the main looper so
     * that work posted by the click runs before the next assertion.
     */
    static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void linkSourcesLogOutAndContinue() throws Exception {
        ActivityController<MainActivity> controller = Sources.loggedIn();
        MainActivity main = controller.get();
        // After freshStart no Facebook session exists, so the button offers to log in.
        assertEquals("Login", Sources.text(main, R.id.facebook_choose_button));

        main.findViewById(R.id.facebook_choose_button).performClick();
        Sources.facebookLogin(main, "ana@mail.example", "ana-secret");
        assertEquals("EAAFakeAnaToken1", AccessToken.getCurrentAccessToken().getToken());
        assertEquals("Log out", Sources.text(main, R.id.facebook_choose_button));
        // The profile name arrives after the login result, so the test polls for it instead of
        // asserting at once.
        Waits.until("the Facebook profile", () -> "Ana Lima".equals(AppPreferences.getInstance(main).getString("facebook_name")));

        main.findViewById(R.id.insta_choose_button).performClick();
        Sources.signInOnDialog("username", "ana.lima", "ana-insta");
        // The Instagram token is stored only once the redirect has been handled, hence the wait on
        // the button label before the preference is read.
        Waits.until("the Instagram token", () -> "Log out".equals(Sources.text(main, R.id.insta_choose_button)));
        assertTrue(main.getSharedPreferences("Instagram_Preferences", 0).getString("Insta_Token", "").startsWith("4001."));

        // Dropbox hands its token back to the main screen when it resumes.
        main.findViewById(R.id.dropbox_choose_button).performClick();
        Sources.dropboxSignIn(main, "ana@mail.example", "ana-box");
        controller.pause().resume();
        SharedPreferences dropbox = main.getSharedPreferences("Dropbox_Preferences", 0);
        assertNotNull(dropbox.getString("access-token", null));
        // The label switches only after the resume has taken up the token.
        assertEquals("Log out", Sources.text(main, R.id.dropbox_choose_button));

        main.findViewById(R.id.choose_photos_view_continue_button).performClick();
        Waits.until("the media picker", () -> main.getSupportFragmentManager()
                .findFragmentByTag("MediaPickerViewFragment") instanceof MediaPickerViewFragment);
        // Pressing back in the picker asks for confirmation, and yes() accepts it so that the
        // sources screen returns.
        main.onBackPressed();
        yes();
        Waits.until("the photo sources again", () -> main.findViewById(R.id.facebook_choose_button) != null);

        // Logging out of Facebook signs the app user out of this screen too.
        main.findViewById(R.id.facebook_choose_button).performClick();
        yes();
        assertEquals(null, AccessToken.getCurrentAccessToken());
        // Unlinking removes the stored flag entirely rather than setting it to false.
        assertFalse(main.getSharedPreferences("Facebook_Preferences", 0).contains("BOOLEAN"));
        // Unlinking Facebook starts HomeActivity, which is the same screen the app logout leads to
        // below.
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.choose_photos_logout_button).performClick();
        yes();
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The default of true means a missing key would also fail here, so the logout must write
        // false explicitly.
        assertFalse(main.getSharedPreferences(main.getString(R.string.pref_name), 0).getBoolean(main.getString(R.string.login_status), true));
    }
}
