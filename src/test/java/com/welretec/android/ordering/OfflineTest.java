/*
 * Checks that with no active network, the login screen, the reset screen and
 * InstructionLoader.post each show their own offline message. Every check is made right after the
 * action, with no wait, because no request is ever started.
 */
package com.welretec.android.ordering;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.welretec.android.R;
import com.welretec.android.activities.LoginActivity;
import com.welretec.android.activities.ResetPasswordActivity;
import com.welretec.android.checkout.InstructionLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Without a network, log-in, reset and sign-up say so and send nothing. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /**
     * Runs before each test. A null active network info is how the ConnectivityManager shadow
     * reports that there is no connection.
     */
    @Before
    public void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void eachScreenSaysSo() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_view_email_edit_text)).setText("ann@login.example");
        ((EditText) login.findViewById(R.id.login_view_password_edit_text)).setText("secret123");
        login.findViewById(R.id.login_view_login_button).performClick();
        // The banner is read straight after the click, so this message must appear synchronously.
        assertEquals("Connection issue. Please try again.", Ordering.banner(login));

        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        ((EditText) reset.findViewById(R.id.reset_password_dialog_email_wrapper)).setText("ann@login.example");
        reset.findViewById(R.id.reset_password_dialog_reset_button).performClick();
        assertEquals("You need an active internet connection in order to continue.", Ordering.banner(reset));

        // The post gets an empty JsonObject. Its message is then read from reset, the activity
        // passed to the loader.
        new InstructionLoader(reset, reset).post("http://rest-backend.example/api/PostUserDetails", new JsonObject());
        assertEquals("Could not connect to internet. Try after sometime", Ordering.banner(reset));
    }
}
