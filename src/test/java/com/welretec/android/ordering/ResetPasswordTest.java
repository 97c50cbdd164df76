/*
 * Drives the reset-password screen through each answer of the order server, one activity for all
 * attempts. The test creates an unconfirmed and a confirmed account. reset types an email, clicks
 * reset and waits for the banner to change. Then come a malformed email, an unknown one, the
 * unconfirmed one, a successful request whose mail appears in the StandInServer log, and a second
 * request for the same email.
 */
package com.welretec.android.ordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.welretec.android.R;
import com.welretec.android.activities.LoginActivity;
import com.welretec.android.activities.ResetPasswordActivity;
import com.welretec.android.Waits;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** Asking the order server for a password reset mail. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    /**
     * The wait only ends when the banner text differs from the one before. Each call must
     * therefore produce a different message from the previous call, or it waits until Waits gives
     * up.
     */
    private static String reset(ResetPasswordActivity screen, String email) {
        String before = Ordering.banner(screen);
        ((EditText) screen.findViewById(R.id.reset_password_dialog_email_wrapper)).setText(email);
        screen.findViewById(R.id.reset_password_dialog_reset_button).performClick();
        Waits.until("the reset answer", () -> Ordering.banner(screen) != null && !Ordering.banner(screen).equals(before));
        return Ordering.banner(screen);
    }

    @Test
    public void eachAnswerOfTheServer() throws Exception {
        // The accounts are made inside the test. For the unconfirmed one no confirmation link is
        // followed.
        Ordering.account("unconfirmed@reset.example", "secret123", false);
        Ordering.account("bob@reset.example", "secret123", true);
        ResetPasswordActivity screen = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();

        // A malformed email also goes through the wait. It passes because the banner changes from
        // nothing to the refusal.
        assertEquals("Invalid Email", reset(screen, "bob-at-reset"));
        assertEquals("Email not registered", reset(screen, "nobody@reset.example"));
        assertEquals("Reset Email has already been sent or you have still not confirmed your email",
                reset(screen, "unconfirmed@reset.example"));

        assertEquals("Reset link successful sent to your email", reset(screen, "bob@reset.example"));
        // The success message alone is not enough: the reset mail for bob must also be in the
        // server log.
        assertTrue(StandInServer.start().log.stream().anyMatch(l -> l.startsWith("mail to bob@reset.example: a password reset")));
        // The move to LoginActivity is checked only after the main looper has been advanced 2000
        // ms. The test relies on the move happening within that time.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The mail went out already.
        assertEquals("Reset Email has already been sent or you have still not confirmed your email",
                reset(screen, "bob@reset.example"));
    }
}
