/*
 * Runs the print flow through the review screen. setUp logs Ann in, adds two photos, sets a
 * location, opens the main screen and calls printForYourself. The test picks the CVS store and
 * checks the 4x6 price, then switches to 5x7. It enters a refused coupon and an accepted 20%
 * coupon, opens the store's terms, and prints. enterCoupon opens the coupon dialog, types the
 * code, presses done and waits for the dialog to close, so each call starts with a fresh dialog.
 */
package com.welretec.android.sending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.activities.KSWebViewActivity;
import com.welretec.android.services.KSMediaUploadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The print review prices the chosen size, takes a valid coupon and refuses a wrong one, links the terms, prints. */
@RunWith(RobolectricTestRunner.class)
public class PrintReviewTest {
    private Application app;
    private KSMainActivity main;

    @Before
    public void setUp() throws Exception {
        Sending.newDevice();
        app = RuntimeEnvironment.getApplication();
        Sending.logIn(Sending.signUp("Ann", null));
        Sending.addMedia(1, "beach.jpg", false, System.currentTimeMillis(), 0x3366cc);
        Sending.addMedia(2, "dog.jpg", false, System.currentTimeMillis() - 1000, 0xcc6633);
        // The location is set before the main screen is built, ahead of choosing a store.
        Sending.locatedAt(41.8840, -87.6300);
        main = Sending.main(new Intent(app, KSMainActivity.class));
        Sending.printForYourself(main);
    }

    @Test
    public void pricesSizesAndCouponsShowsTermsAndPrints() {
        Fragment review = Sending.chooseStore(main, "CVS");
        TextView cost = (TextView) main.findViewById(R.id.print_review_cost);
        assertEquals("4x6", ((TextView) main.findViewById(R.id.print_review_product)).getText().toString());
        assertEquals("2 photos selected", ((TextView) main.findViewById(R.id.print_review_num_selected)).getText().toString());
        // Two 4x6 photos are priced at $0.66 in total.
        assertEquals("Total: $0.66", cost.getText().toString());

        // Clicking the product opens the context menu. Selecting item id 2 switches to 5x7, which
        // costs $3.98 for two photos.
        main.findViewById(R.id.print_review_product_container).performClick();
        review.onContextItemSelected(new RoboMenuItem(2));
        assertEquals("5x7", ((TextView) main.findViewById(R.id.print_review_product)).getText().toString());
        assertEquals("Total: $3.98", cost.getText().toString());

        enterCoupon("BOGUS");
        // A refused coupon leaves the total at $3.98.
        Waits.until("the wrong coupon refused", () -> cost.getText().toString().equals("Total: $3.98"));
        enterCoupon("PRINT20");
        // 20% off $3.98 is 3.98 × 0.8 = 3.184, shown as $3.18.
        Waits.until("the coupon taken", () -> cost.getText().toString().equals("Total: $3.18"));
        assertTrue(((TextView) main.findViewById(R.id.print_review_coupon_code)).getText().toString().endsWith("(20% off)"));

        main.findViewById(R.id.print_review_terms_of_use).performClick();
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(KSWebViewActivity.class.getName(), terms.getComponent().getClassName());
        // The terms link opens KSWebViewActivity with the chosen store's terms URL.
        assertEquals("https://www.photo-prints.example/cvs/terms.html", terms.getStringExtra("url"));

        Sending.tap(main, R.id.actionlayout_print);
        Intent upload = Sending.startedService(app, KSMediaUploadService.class);
        // The upload intent carries the store id "11", the 5x7 product id "2", the coupon and both
        // photos, and the progress fragment is shown.
        assertEquals("11", upload.getStringExtra("printStoreId"));
        assertEquals("2", upload.getStringExtra("printStoreProductId"));
        assertEquals("PRINT20", upload.getStringExtra("couponCode"));
        assertEquals(2, upload.getParcelableArrayListExtra("mediaItems").size());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("uploadprogress"));
    }

    private void enterCoupon(String code) {
        main.findViewById(R.id.print_review_coupon_code).performClick();
        Waits.until("coupon dialog", () -> main.getSupportFragmentManager().findFragmentByTag("coupon_dialog") != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("coupon_dialog");
        ((EditText) dialog.getDialog().findViewById(R.id.fragment_print_couponcode_edittext)).setText(code);
        dialog.getDialog().findViewById(R.id.fragment_print_couponcode_button_done).performClick();
        // Waiting for the dialog to go away keeps a later call from finding the old dialog by its
        // tag.
        Waits.until("coupon dialog closed", () -> main.getSupportFragmentManager().findFragmentByTag("coupon_dialog") == null);
    }
}
