/*
 * Checks that the tour opens on the first onboarding step a logged-in user still lacks. Stored
 * preferences are changed between freshly built tours: no phone gives the add-phone step, and a
 * phone gives the confirm-phone step. A confirmed phone then lets routing start the main screen.
 * After a new process the email confirmation step is shown until the email is marked confirmed.
 */
package com.welretec.android.account;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.welretec.android.R;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.activities.KSTourActivity;
import com.welretec.android.fragments.KSAddPhoneFragment;
import com.welretec.android.fragments.KSConfirmEmailFragment;
import com.welretec.android.fragments.KSConfirmPhoneFragment;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Onboarding routing: each step that a logged-in user still lacks, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    public void routesToTheMissingStep() throws Exception {
        Context app = Account.newProcess(true);
        Account.loggedIn("Ola", null);
        assertEquals(KSAddPhoneFragment.class, Account.content(Account.tour()).getClass());

        KSPrefs.getInstance(app).setStringForKey(R.string.kPrefsUserPhone, Account.phone());
        assertEquals(KSConfirmPhoneFragment.class, Account.content(Account.tour()).getClass());

        KSPrefs.getInstance(app).setMobileConfirmed(true);
        KSTourActivity tour = Account.tour();
        // Routing is called explicitly because the check is on the tour's next started activity
        // rather than on its content.
        KSUtils.routeUserToOnboardingStep(tour);
        assertEquals(KSMainActivity.class.getName(), Account.nextStarted(tour).getComponent().getClassName());

        Account.newProcess(false);
        // After the new process, the confirmed phone set earlier no longer ends onboarding.
        assertEquals(KSConfirmEmailFragment.class, Account.content(Account.tour()).getClass());
        KSPrefs.getInstance(app).setEmailConfirmed(true);
        tour = Account.tour();
        KSUtils.routeUserToOnboardingStep(tour);
        assertEquals(KSMainActivity.class.getName(), Account.nextStarted(tour).getComponent().getClassName());
    }
}
