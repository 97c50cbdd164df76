/*
 * Runs sign-up from the tour screen in a fresh phone process against the local server, then checks
 * the stored prefs, the server's log and the user the server kept. One test goes through a refused
 * email and a refused phone before a good submit. The other holds the server's sharing API while
 * the activity is recreated, and shows that the request's outcome still reaches the new activity.
 */
package com.welretec.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welretec.android.R;
import com.welretec.android.Web;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSTourActivity;
import com.welretec.android.fragments.KSConfirmPhoneFragment;
import com.welretec.android.fragments.KSSignupFragment;
import com.welretec.android.utils.KSPrefs;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Signing up. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    @Test
    public void storesTheUserAfterRefusingABadEmailAndPhone() throws Exception {
        // Passing true gives the process a GSM phone type.
        Context app = Account.newProcess(true);
        String email = Account.email("Sid");
        String phone = Account.phone();
        KSTourActivity tour = Account.tour();
        Account.tap(tour, R.id.fragment_entry_button_signup);
        Account.waitFor(tour, KSSignupFragment.class);

        Account.type(tour, R.id.fragment_signup_field_name, "Sid Signer");
        // An address without an @ is refused, and the screen stays on the sign-up form.
        Account.type(tour, R.id.fragment_signup_field_email, "sid.example.com");
        Account.type(tour, R.id.fragment_signup_field_phone, phone);
        Account.type(tour, R.id.fragment_signup_field_password, Account.PASSWORD);
        Account.tap(tour, R.id.actionlayout_next);
        Waits.until("the email message", () -> Account.shows(tour, app.getString(R.string.full_name_valid_email)));

        // Advances the main looper by four seconds so that delayed work from the first refusal has
        // run before the next attempt.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Account.type(tour, R.id.fragment_signup_field_email, email);
        // Two digits cannot pass as a country code and number.
        Account.type(tour, R.id.fragment_signup_field_phone, "12");
        Account.tap(tour, R.id.actionlayout_next);
        Waits.until("the phone message", () -> Account.shows(tour, app.getString(R.string.your_country_code_and_number_must_be_valid)));

        Account.type(tour, R.id.fragment_signup_field_phone, phone);
        Account.tap(tour, R.id.actionlayout_next);
        Account.waitFor(tour, KSConfirmPhoneFragment.class);
        // Reaching the confirm-phone screen means the phone number was saved in the prefs and the
        // server logged an SMS code for it.
        assertEquals(phone, KSPrefs.getInstance(app).getStringForKey(R.string.kPrefsUserPhone, null));
        assertNotNull(Account.smsCode(phone));
        JSONObject stored = new JSONObject(Web.http("POST", "http://sharing.example/api/authenticate.json",
                "email=" + email + "&password=" + Account.PASSWORD));
        // The server split the full name, keeping the part after the space as the last name.
        assertEquals("Signer", stored.getString("last_name"));
        // The server also logged a confirm-email mail to the new address.
        assertTrue(Account.fromLog("mail to " + email + ": .*(confirm_email)") != null);
    }

    @Test
    public void aRotationWhileSigningUpStillGoesOn() throws Exception {
        Account.newProcess(true);
        String phone = Account.phone();
        ActivityController<KSTourActivity> screen = Account.tourScreen();
        KSTourActivity tour = screen.get();
        Account.tap(tour, R.id.fragment_entry_button_signup);
        Account.waitFor(tour, KSSignupFragment.class);
        Account.type(tour, R.id.fragment_signup_field_name, "Rae Rotor");
        Account.type(tour, R.id.fragment_signup_field_email, Account.email("Rae"));
        Account.type(tour, R.id.fragment_signup_field_phone, phone);
        Account.type(tour, R.id.fragment_signup_field_password, Account.PASSWORD);
        KSTourActivity rotated;
        // The sharing server answers nothing while the test holds it.
        synchronized (standin.SharingApi.class) {
            Account.tap(tour, R.id.actionlayout_next);
            rotated = screen.recreate().get();
        }
        // After the lock is released, the answer reaches the recreated activity, which still moves
        // on.
        Account.waitFor(rotated, KSConfirmPhoneFragment.class);
    }
}
