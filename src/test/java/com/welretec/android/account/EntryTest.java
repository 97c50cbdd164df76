/*
 * Checks the tour's entry screen in a fresh process with no user. The sign-up, log-in and tour
 * buttons each show their fragment, with back returning to the entry screen in between. The social
 * sign-in test plays the browser: it posts credentials to the dialog URL the app opens and reads
 * the redirect's Location without following it. It hands that URI back as the activity result,
 * after which the app must be logged in, store the email and reach the add-phone screen.
 */
package com.welretec.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welretec.android.R;
import com.welretec.android.activities.KSTourActivity;
import com.welretec.android.fragments.KSAddPhoneFragment;
import com.welretec.android.fragments.KSEntryFragment;
import com.welretec.android.fragments.KSLoginFragment;
import com.welretec.android.fragments.KSSignupFragment;
import com.welretec.android.fragments.KSTourFragment;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The entry screen: sign up, log in, tour, and Facebook. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    @Test
    public void eachButtonLeadsOn() throws Exception {
        Account.newProcess(true);
        KSTourActivity tour = Account.tour();
        Account.waitFor(tour, KSEntryFragment.class);
        Account.tap(tour, R.id.fragment_entry_button_signup);
        Account.waitFor(tour, KSSignupFragment.class);
        // Back must bring the entry fragment back before the next button is tapped.
        tour.onBackPressed();
        Account.waitFor(tour, KSEntryFragment.class);
        Account.tap(tour, R.id.fragment_entry_button_log_in);
        Account.waitFor(tour, KSLoginFragment.class);
        tour.onBackPressed();
        Account.waitFor(tour, KSEntryFragment.class);
        Account.tap(tour, R.id.fragment_entry_tour_button);
        Account.waitFor(tour, KSTourFragment.class);
    }

    @Test
    public void facebookSignsInAndRoutesOn() throws Exception {
        Context app = Account.newProcess(true);
        KSTourActivity tour = Account.tour();
        Account.waitFor(tour, KSEntryFragment.class);
        Account.tap(tour, R.id.fragment_entry_button_facebook);

        // the browser's part: Facebook's dialog, signed in as a Facebook user, redirects with the token
        Intent dialog = shadowOf(tour).getNextStartedActivityForResult().intent;
        HttpURLConnection c = (HttpURLConnection) new URL(dialog.getData().toString()).openConnection();
        // Redirects are not followed, so the Location header carrying the token can be read;
        // following it would load the target instead.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("email=ana@mail.example&password=ana-secret".getBytes(StandardCharsets.UTF_8));
        }
        Uri redirect = Uri.parse(c.getHeaderField("Location"));
        // Delivering the redirect URI as the result is how the app receives the token, as if the
        // browser had returned it.
        shadowOf(tour).receiveResult(dialog, Activity.RESULT_OK, new Intent().setData(redirect));

        // Reaching add-phone shows the result was accepted and the new user was routed on.
        Account.waitFor(tour, KSAddPhoneFragment.class);
        assertTrue(KSUtils.isUserLoggedIn(app));
        assertTrue(KSPrefs.getInstance(app).isFacebookLoggedIn());
        assertEquals("ana@mail.example", KSPrefs.getInstance(app).getStringForKey(R.string.kPrefsUserEmail, null));
    }
}
