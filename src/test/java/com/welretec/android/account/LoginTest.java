/*
 * Drives the login screen of a fresh tour from start to finish: a user is signed up, the entry
 * screen's log-in button opens the login fragment, and three passwords are tried in turn. A
 * too-short password leaves the log-in button disabled. A wrong one shows the failure message and
 * leaves the app logged out. The sign-up password moves on to the add-phone step with the user
 * logged in.
 */
package com.welretec.android.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSTourActivity;
import com.welretec.android.fragments.KSAddPhoneFragment;
import com.welretec.android.fragments.KSLoginFragment;
import com.welretec.android.utils.KSUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logging in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void rightPasswordRoutesOnWrongAndShortOnesDont() throws Exception {
        Context app = Account.newProcess(true);
        String email = Account.email("Lou");
        Account.signUp("Lou", email, null);
        KSTourActivity tour = Account.tour();
        Account.tap(tour, R.id.fragment_entry_button_log_in);
        Account.waitFor(tour, KSLoginFragment.class);

        Account.type(tour, R.id.fragment_login_field_login, email);
        Account.type(tour, R.id.fragment_login_field_password, "short");
        // The button is checked before any tap, so this tests the length rule on its own.
        assertFalse(tour.findViewById(R.id.fragment_login_button_log_in).isEnabled());

        Account.type(tour, R.id.fragment_login_field_password, "wrong-one");
        Account.tap(tour, R.id.fragment_login_button_log_in);
        Waits.until("the log-in failure message", () -> Account.shows(tour, app.getString(R.string.couldnt_log_in)));
        assertFalse(KSUtils.isUserLoggedIn(app));

        // The failed request leaves the fields locked for a while, so the retry waits until the
        // password field is enabled again.
        Waits.until("fields unlocked", () -> tour.findViewById(R.id.fragment_login_field_password).isEnabled());
        Account.type(tour, R.id.fragment_login_field_password, Account.PASSWORD);
        Account.tap(tour, R.id.fragment_login_button_log_in);
        Account.waitFor(tour, KSAddPhoneFragment.class);
        assertTrue(KSUtils.isUserLoggedIn(app));
    }
}
