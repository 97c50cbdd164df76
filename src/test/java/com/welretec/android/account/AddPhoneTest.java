/*
 * Drives the tour's add-phone screen for a logged-in user who has no phone. The first test checks
 * that a short number is refused with an alert, and that a valid one moves to the confirmation
 * screen, is stored and gets a code texted. The second test has another account send the server a
 * contact with the same number first, then adds and confirms the number. It checks that linking
 * runs and that the number then authenticates as the logged-in user.
 */
package com.welretec.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.welretec.android.R;
import com.welretec.android.Web;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.activities.KSTourActivity;
import com.welretec.android.fragments.KSAddPhoneFragment;
import com.welretec.android.fragments.KSConfirmPhoneFragment;
import com.welretec.android.utils.KSPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Adding a phone, and linking the account that others made for that number. */
@RunWith(RobolectricTestRunner.class)
public class AddPhoneTest {

    @Test
    public void aNewNumberIsAddedAndTextedACode() throws Exception {
        // A phone device: the email confirmation test shows the same kind of user on a device
        // without a radio landing on email confirmation instead.
        Context app = Account.newProcess(true);
        Account.loggedIn("Abe", null);
        String phone = Account.phone();
        KSTourActivity tour = Account.tour();
        Account.waitFor(tour, KSAddPhoneFragment.class);

        // Three digits cannot form a valid number, so the tap must leave this screen in place and
        // raise the validity alert.
        Account.type(tour, R.id.fragment_add_phone_field, "555");
        Account.tap(tour, R.id.actionlayout_next);
        assertEquals(app.getString(R.string.your_country_code_and_number_must_be_valid), Account.alert());

        Account.type(tour, R.id.fragment_add_phone_field, phone);
        Account.tap(tour, R.id.actionlayout_next);
        Account.waitFor(tour, KSConfirmPhoneFragment.class);
        assertEquals(phone, KSPrefs.getInstance(app).getStringForKey(R.string.kPrefsUserPhone, null));
        // No other account knows this fresh number, so linking must not start.
        assertFalse(KSPrefs.getInstance(app).getBoolForKey(R.string.kPrefsAccountLinkingInProgress, false));
        assertNotNull(Account.smsCode(phone));
    }

    @Test
    public void aNumberThatOthersSentPhotosToIsLinkedOnceConfirmed() throws Exception {
        Context app = Account.newProcess(true);
        String phone = Account.phone();
        JSONObject ann = Account.signUp("Ann", Account.email("Ann"), null);
        // Ann's contact list carries the number Ben will add, so the server holds an entry for
        // that number before Ben adds it.
        Web.http("POST", "http://sharing.example/api/connections.json?auth_token=" + ann.getString("ks_auth_token"),
                "{\"contacts\":[{\"name\":\"Ben Phone\",\"detail\":\"" + phone + "\"}]}");
        JSONObject ben = Account.loggedIn("Ben", null);
        KSTourActivity tour = Account.tour();
        Account.waitFor(tour, KSAddPhoneFragment.class);

        Account.type(tour, R.id.fragment_add_phone_field, phone);
        Account.tap(tour, R.id.actionlayout_next);
        KSConfirmPhoneFragment confirm = Account.waitFor(tour, KSConfirmPhoneFragment.class);
        // Linking starts in the background after the number is sent, so the flag is polled rather
        // than read once.
        Waits.until("linking in progress", () -> KSPrefs.getInstance(app).getBoolForKey(R.string.kPrefsAccountLinkingInProgress, false));

        String code = Account.smsCode(phone);
        Account.type(tour, R.id.fragment_confirm_field_1, code.substring(0, 1));
        Account.type(tour, R.id.fragment_confirm_field_2, code.substring(1, 2));
        Account.type(tour, R.id.fragment_confirm_field_3, code.substring(2));
        Account.tap(tour, R.id.actionlayout_confirm);
        // The default here is true, so a missing key does not count as linking having finished.
        Waits.until("linking done", () -> !KSPrefs.getInstance(app).getBoolForKey(R.string.kPrefsAccountLinkingInProgress, true));
        assertEquals(KSMainActivity.class.getName(), Account.nextStarted(tour).getComponent().getClassName());

        JSONObject linked = new JSONObject(Web.http("POST", "http://sharing.example/api/authenticate.json",
                "mobile_number=" + phone.replace("+", "%2B") + "&password=" + Account.PASSWORD));
        // Matching ids show the number was attached to Ben's existing account rather than to the
        // account Ann's contact created.
        assertEquals(ben.getLong("id"), linked.getLong("id"));
    }
}
