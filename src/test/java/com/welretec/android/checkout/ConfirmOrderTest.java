/*
 * Drives a pickup order through checkout to the confirmation screen, then uses its Twitter,
 * Facebook and continue buttons on the one MainActivity that Checkout.main returns. Each click's
 * launched intent is read back from Robolectric's shadow of that activity. The network is cut
 * between the two Facebook clicks, so the same button is seen both online and offline.
 */
package com.welretec.android.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import com.facebook.FacebookActivity;
import com.welretec.android.R;
import com.welretec.android.activities.HomeActivity;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.fragments.ConfirmOrderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The confirmation after checking out: the order number, sharing on Facebook and Twitter, and going home. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmOrderTest {

    @Test
    public void confirmationSharesAndGoesHome() throws Exception {
        MainActivity main = Checkout.main();
        Checkout.pickupSummary(main, 1, 0).getView().findViewById(R.id.checkout_button).performClick();
        View view = ((ConfirmOrderFragment) Checkout.current(main)).getView();
        // The confirmation names the order KS1001, the same number the pickup summary test finds
        // in the posted order.
        assertEquals("Thank you! Your order number is KS1001", Checkout.text(view, R.id.confirm_order_view_title));

        view.findViewById(R.id.twitter_share).performClick();
        // getNextStartedActivity hands back the oldest intent not yet read, so each launch is read
        // right after its click. The offline click below is expected to queue none, which leaves
        // the HomeActivity intent next in line for the final check.
        Intent tweet = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // The share text travels as the text query parameter of the viewed URI, so it is parsed
        // back out rather than matched against the whole data string.
        assertEquals("Welcome to Welretec", Uri.parse(tweet.getDataString()).getQueryParameter("text"));

        view.findViewById(R.id.facebook_share).performClick();
        assertEquals(FacebookActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Offline, sharing on Facebook asks to try again.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        view.findViewById(R.id.facebook_share).performClick();
        assertEquals("Connection issue. Please try again.", Checkout.banner(main));

        view.findViewById(R.id.confirm_order_continue_button).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Continuing home leaves the shared cart empty.
        assertEquals(0, AppState2.getInstance().getCart().size());
        assertFalse(AppState2.getInstance().isDebugMode());
    }
}
