/*
 * Builds a delivery order with one 4x6 print, shows ShippingMethodFragment, checks the three
 * methods' labels and prices, and picks the expedited one. Choosing a method stores its label in
 * the static ShippingMethodFragment.selectedMethod and moves on to
 * DeliveryOrderSummaryViewFragment.
 */
package com.welretec.android.checkout;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.welretec.android.R;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.fragments.DeliveryOrderSummaryViewFragment;
import com.welretec.android.fragments.ShippingMethodFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Choosing how a delivery order ships; the summary then shows the chosen method's order. */
@RunWith(RobolectricTestRunner.class)
public class ShippingMethodTest {

    @Test
    public void methodsPricedAsChargedAndChosen() throws Exception {
        MainActivity main = Checkout.main();
        View sizes = Checkout.shipTo(main, Checkout.photo("hill", 100, 100)).getView();
        Checkout.row(sizes, R.id.media_size_quantity_recycler_view, 0).findViewById(R.id.quick_add_4x6_item_plus_button).performClick();
        sizes.findViewById(R.id.media_size_quantity_place_order_button).performClick();

        View methods = Checkout.show(main, new ShippingMethodFragment()).getView();
        // Prices show a double's plain string, so whole amounts keep one decimal, as in $2.0.
        assertEquals("Standard shipping $2.0", Checkout.text(methods, R.id.shipping_method_standard));
        assertEquals("Expedited shipping $4.0", Checkout.text(methods, R.id.shipping_method_U1));
        assertEquals("Overnight shipping $6.0", Checkout.text(methods, R.id.shipping_method_U2));

        methods.findViewById(R.id.shipping_method_U1).performClick();
        // The stored label keeps the trailing space that comes before the price in the button
        // text.
        assertEquals("Expedited shipping ", ShippingMethodFragment.selectedMethod);
        View summary = ((DeliveryOrderSummaryViewFragment) Checkout.current(main)).getView();
        summary.findViewById(R.id.checkout_button).performClick();
        // Checking out from the summary reached this way is expected to raise the Cart is empty
        // banner.
        assertEquals("Cart is empty", Checkout.banner(main));
    }
}
