/*
 * Orders three 4x6 prints and one 8x10 of one photo for home delivery and goes past the review's
 * place-order button. It then reads every figure on DeliveryOrderSummaryViewFragment, including
 * the address that Checkout.shipTo put in place. The shared AppState2 total is checked too, so the
 * summary is expected to store the amount it shows. A final checkout click must raise no banner.
 */
package com.welretec.android.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.welretec.android.R;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.fragments.DeliveryOrderSummaryViewFragment;
import com.welretec.android.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home delivery order's summary after the review: prints, shipping, tax, coupon, total and the address. */
@RunWith(RobolectricTestRunner.class)
public class DeliverySummaryTest {

    @Test
    public void summaryOfTheDeliveryOrder() throws Exception {
        MainActivity main = Checkout.main();
        View sizes = Checkout.shipTo(main, Checkout.photo("garden", 100, 100)).getView();
        View row = Checkout.row(sizes, R.id.media_size_quantity_recycler_view, 0);
        // Three clicks on the plus button make the 4x6 count 3; with the single 8x10 the summary
        // reads Prints (4).
        for (int i = 0; i < 3; i++) {
            row.findViewById(R.id.quick_add_4x6_item_plus_button).performClick();
        }
        row.findViewById(R.id.quick_add_8x10_item_plus_button).performClick();
        sizes.findViewById(R.id.media_size_quantity_place_order_button).performClick();
        Checkout.current(main).getView().findViewById(R.id.review_photos_place_order_button).performClick();

        View view = ((DeliveryOrderSummaryViewFragment) Checkout.current(main)).getView();
        assertEquals(CommonUtils.getCurrentDate(), Checkout.text(view, R.id.hd_order_summary_date));
        assertEquals("Prints (4)", Checkout.text(view, R.id.hd_order_summary_size_total));
        assertEquals("$1.54", Checkout.text(view, R.id.hd_order_summary_price_total));
        // Shipping, tax and coupon show a double's plain string after the sign, so 0.5 reads
        // -$0.5. Price and total show two decimals.
        assertEquals("+$0.0", Checkout.text(view, R.id.hd_order_summary_shipping_cost));
        assertEquals("+$0.75", Checkout.text(view, R.id.hd_order_summary_tax_cost));
        assertEquals("-$0.5", Checkout.text(view, R.id.hd_order_summary_coupon_cost));
        // 1.54 + 0 shipping - 0.50 coupon + 0.75 tax
        assertEquals("$1.79", Checkout.text(view, R.id.hd_order_summary_total_amount));
        // The total is compared within 1e-9 because it is a double built from sums and need not
        // equal 1.79 exactly.
        assertEquals(1.79, AppState2.getInstance().getTotalCost(), 1e-9);
        assertEquals("Ann Lee", Checkout.text(view, R.id.hd_order_address_name));
        assertEquals("12 Main St", Checkout.text(view, R.id.hd_order_address_line1));
        assertEquals("Austin", Checkout.text(view, R.id.hd_order_address_city));
        assertEquals("Texas", Checkout.text(view, R.id.hd_order_address_state));
        assertEquals("73301", Checkout.text(view, R.id.hd_order_address_zip));
        assertEquals("USA", Checkout.text(view, R.id.hd_order_address_country));
        view.findViewById(R.id.checkout_button).performClick();
        // A null banner means the checkout click raised no message.
        assertNull(Checkout.banner(main));
    }
}
