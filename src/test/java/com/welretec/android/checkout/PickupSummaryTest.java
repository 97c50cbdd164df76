/*
 * Gives the shared AppState2 a signed-in user parsed from JSON with Gson, opens a pickup summary
 * through Checkout.pickupSummary with 2 and 1, and checks its totals, store and button text.
 * Checking out switches to ConfirmOrderFragment at once, while the post to the store finishes
 * later. The test therefore waits for the receipt banner before reading the first order
 * CheckoutServer recorded.
 */
package com.welretec.android.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.Gson;
import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.fragments.ConfirmOrderFragment;
import com.welretec.android.fragments.PickupOrderSummaryViewFragment;
import com.welretec.android.model.UserDataModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CheckoutServer;

/** The pickup order's summary, opened from the drawer's cart, posting the order to the store's backend. */
@RunWith(RobolectricTestRunner.class)
public class PickupSummaryTest {

    @Test
    public void summaryThenOrderPosted() throws Exception {
        MainActivity main = Checkout.main();
        // The email set here is the one the posted order carries in its Email field.
        AppState2.getInstance().setUserData(new Gson().fromJson(
                "{\"FirstName\":\"Ann\",\"LastName\":\"Lee\",\"Email\":\"ann@shop.example\",\"Phone\":\"5125550100\"}", UserDataModel.class));
        PickupOrderSummaryViewFragment summary = Checkout.pickupSummary(main, 2, 1);
        View view = summary.getView();
        assertEquals("Prints (3)", Checkout.text(view, R.id.pickup_order_summary_size_total));
        assertEquals("$3.07", Checkout.text(view, R.id.pickup_order_summary_price_total));
        assertEquals("-$0.5", Checkout.text(view, R.id.pickup_order_summary_coupon_cost));
        // $3.07 less the $0.50 coupon gives the $2.57 total.
        assertEquals("$2.57", Checkout.text(view, R.id.pickup_order_summary_total_amount));
        assertEquals("1 hour", Checkout.text(view, R.id.pickup_order_summary_delivery_time));
        assertEquals("Lakeshore Photo", Checkout.text(view, R.id.pickup_order_address_name));
        assertEquals("151 N State St", Checkout.text(view, R.id.pickup_order_address_line2));
        // A signed-in pickup order shows Check out at once, unlike a guest order, whose button
        // first reads Continue.
        assertEquals("Check out", Checkout.text(view, R.id.checkout_button));

        view.findViewById(R.id.checkout_button).performClick();
        assertTrue(Checkout.current(main) instanceof ConfirmOrderFragment);
        Waits.until("the store's answer", () -> "Your order is processing. We have mailed you the receipt".equals(Checkout.banner(main)));
        JSONObject order = CheckoutServer.orders.get(0);
        // StoreNum identifies the store shown on the summary as the pickup address.
        assertEquals("1041", order.getString("StoreNum"));
        assertEquals("KS1001", order.getString("OrderNumber"));
        assertEquals("ann@shop.example", order.getString("Email"));
        JSONArray products = order.getJSONArray("ProductDetails");
        // The arguments 2 and 1 become two products in the post, three prints in all as the
        // summary said. The first product's image carries its quantity 2 as a string.
        assertEquals(2, products.length());
        assertEquals("6560001", products.getJSONObject(0).getString("ProductId"));
        assertEquals("2", products.getJSONObject(0).getJSONArray("ImageDetails").getJSONObject(0).getString("Qty"));
    }
}
