/*
 * Walks the phone confirmation screen for a user who signed up with a number. A wrong code brings
 * the incorrect-code alert, and resend asks first and then texts a new code. The right code
 * confirms the phone, starts the main activity and broadcasts a home-screen shortcut. enter()
 * fills the three code fields and taps confirm, the same way for the wrong code and the right one.
 */
package com.welretec.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.activities.KSTourActivity;
import com.welretec.android.fragments.KSConfirmPhoneFragment;
import com.welretec.android.utils.KSPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Confirming the phone. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmPhoneTest {

    @Test
    public void theTextedCodeConfirmsAWrongOneIsRefusedAndResendSendsANewOne() throws Exception {
        Context app = Account.newProcess(true);
        String phone = Account.phone();
        Account.loggedIn("Pia", phone);
        KSTourActivity tour = Account.tour();
        Account.waitFor(tour, KSConfirmPhoneFragment.class);
        assertTrue(Account.shows(tour, phone));
        String first = Account.smsCode(phone);

        // Picks a code that must be wrong: 999, or 998 if the texted code happens to be 999.
        enter(tour, first.equals("999") ? "998" : "999");
        Waits.until("the incorrect-code alert", () -> app.getString(R.string.incorrect_phone_code_description).equals(Account.alert()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The log size taken before resend shows that the resend made the server log another line.
        int logSize = standin.StandInServer.start().log.size();
        Account.tap(tour, R.id.fragment_confirm_resend);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The code-sent alert ends with the number the code went to.
        Waits.until("the code-sent alert", () -> Account.alert() != null && Account.alert().endsWith(phone));
        assertTrue(standin.StandInServer.start().log.size() > logSize);
        // After resend, the newest log line for this number holds the new code.
        String code = Account.smsCode(phone);

        enter(tour, code);
        Waits.until("confirmed", () -> KSPrefs.getInstance(app).isMobileConfirmed());
        Intent main = Account.nextStarted(tour);
        assertEquals(KSMainActivity.class.getName(), main.getComponent().getClassName());
        // The first broadcast the activity sent must be the shortcut install, carrying the intent
        // that the shortcut opens.
        Intent shortcut = shadowOf(tour).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
    }

    private static void enter(KSTourActivity tour, String code) {
        // The code is split over three fields, and the third takes everything from index 2, so a
        // code needs at least three characters.
        Account.type(tour, R.id.fragment_confirm_field_1, code.substring(0, 1));
        Account.type(tour, R.id.fragment_confirm_field_2, code.substring(1, 2));
        Account.type(tour, R.id.fragment_confirm_field_3, code.substring(2));
        Account.tap(tour, R.id.actionlayout_confirm);
    }
}
