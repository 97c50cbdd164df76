/*
 * Drives the login screen through every answer the order server can give, using one activity for
 * all attempts. accounts() creates one unconfirmed and one confirmed account before the test runs.
 * logIn fills both fields and clicks the button. When a server answer is expected, it waits until
 * the banner changes or another activity starts, then returns the banner. The test tries a
 * malformed email, an unknown email, an unconfirmed account and a wrong password. It ends with a
 * good login that opens MainActivity and fills AppState2.
 */
package com.welretec.android.ordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.welretec.android.R;
import com.welretec.android.activities.LoginActivity;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.activities.ResetPasswordActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.Waits;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Logging in with email and password against the order server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void accounts() throws Exception {
        Ordering.account("new@login.example", "secret123", false);
        Ordering.account("ann@login.example", "secret123", true);
    }

    /**
     * Pass false for answered where the screen itself refuses the input and sends no request, so
     * there is nothing to wait for.
     */
    private static String logIn(LoginActivity login, String email, String password, boolean answered) {
        // The earlier banner lets the wait detect a new answer. Each attempt in the test gives a
        // different message from the one before, so a change is always visible.
        String before = Ordering.banner(login);
        ((EditText) login.findViewById(R.id.login_view_email_edit_text)).setText(email);
        ((EditText) login.findViewById(R.id.login_view_password_edit_text)).setText(password);
        login.findViewById(R.id.login_view_login_button).performClick();
        if (answered) {
            // The second condition covers a successful login, which starts an activity rather than
            // showing a new message.
            Waits.until("the login answer", () -> Ordering.banner(login) != null && !Ordering.banner(login).equals(before)
                    || shadowOf(login).peekNextStartedActivity() != null);
        }
        return Ordering.banner(login);
    }

    @Test
    public void eachAnswerOfTheServer() {
        // The reset-password button is checked first, while no login attempt has put anything on
        // the screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_view_resetPassword_button).performClick();
        assertEquals(ResetPasswordActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // A malformed email is refused on the screen; no request starts.
        assertEquals("Enter valid Email and Password", logIn(login, "ann-at-example", "secret123", false));
        assertNull(ShadowDialog.getLatestDialog());

        assertEquals("Email does not exists", logIn(login, "nobody@login.example", "secret123", true));
        assertEquals("Email not confirmed", logIn(login, "new@login.example", "secret123", true));
        assertEquals("Incorrect Password", logIn(login, "ann@login.example", "wrong-one", true));

        // Clearing the session key means the wait further down can only pass on a key set by this
        // login.
        AppState2.getInstance().setSessionKey(null);
        logIn(login, "ann@login.example", "secret123", true);
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The login screen finishes itself once MainActivity is started.
        assertTrue(login.isFinishing());
        // A successful login stores the login status flag in the shared preferences named by
        // pref_name.
        assertTrue(login.getSharedPreferences(login.getString(R.string.pref_name), 0)
                .getBoolean(login.getString(R.string.login_status), false));
        // The session key and user data may arrive after MainActivity is started, so they get
        // their own wait. The email check makes sure the data belongs to Ann.
        Waits.until("order id and user data", () -> AppState2.getInstance().getSessionKey() != null
                && AppState2.getInstance().getUserData() != null && "ann@login.example".equals(AppState2.getInstance().getUserData().getEmail()));
        assertTrue(AppState2.getInstance().getSessionKey().startsWith("KS"));
        assertEquals("Ann", AppState2.getInstance().getUserData().getFirstName());
    }
}
