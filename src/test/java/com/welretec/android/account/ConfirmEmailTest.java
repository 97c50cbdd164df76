/*
 * Checks the email confirmation screen on a device without a phone radio. Confirming before the
 * mailed link is opened brings an alert, and resend mails a different link. Once that link is
 * fetched over HTTP, another confirm starts the main activity.
 */
package com.welretec.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welretec.android.R;
import com.welretec.android.Web;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.activities.KSTourActivity;
import com.welretec.android.fragments.KSConfirmEmailFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Confirming the email (a device without a phone radio). */
@RunWith(RobolectricTestRunner.class)
public class ConfirmEmailTest {

    @Test
    public void confirmsOnceTheMailedLinkIsOpened() throws Exception {
        Context app = Account.newProcess(false);
        JSONObject eve = Account.loggedIn("Eve", null);
        String email = eve.getString("email");
        KSTourActivity tour = Account.tour();
        Account.waitFor(tour, KSConfirmEmailFragment.class);
        assertTrue(Account.shows(tour, email));

        Account.tap(tour, R.id.actionlayout_confirm);
        // Confirming asks the server first, so the alert arrives later and is polled for.
        Waits.until("the unconfirmed alert", () -> app.getString(R.string.confirm_email).equals(Account.alert()));
        // Dismissed so that Account.alert() reports null again and no later check mistakes this
        // alert for a new one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The newest matching log line gives the link; after resend the newest line is the new
        // mail, so the two links must differ.
        String link = Account.fromLog("mail to " + email + ": .* (http\\S+)");
        Account.tap(tour, R.id.fragment_confirm_resend);
        Waits.until("the sent toast", () -> app.getString(R.string.sent_confirmation_email).equals(ShadowToast.getTextOfLatestToast()));
        String newLink = Account.fromLog("mail to " + email + ": .* (http\\S+)");
        assertNotEquals(link, newLink);

        // Fetching the new link over HTTP does what opening it in a browser would.
        Web.http("GET", newLink, null);
        Account.tap(tour, R.id.actionlayout_confirm);
        // nextStarted removes each intent it returns, so the check keeps polling until the main
        // activity's intent comes up.
        Waits.until("the main screen", () -> {
            android.content.Intent next = Account.nextStarted(tour);
            return next != null && next.getComponent().getClassName().equals(KSMainActivity.class.getName());
        });
    }
}
