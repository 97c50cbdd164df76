/*
 * Marks the shared AppState2 as a guest order with a GuestOrderID, then follows the pickup summary
 * through the Guest_Details form and back. The summary's checkout button first reads Continue and
 * leads to the form. Once the details are sent it reads Check out and places the order. Both the
 * details and the order are posted to CheckoutServer.orders, so the test always reads the latest
 * entry and tells the two apart by their fields.
 */
package com.welretec.android.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.fragments.ConfirmOrderFragment;
import com.welretec.android.fragments.Guest_Details;
import com.welretec.android.fragments.PickupOrderSummaryViewFragment;
import com.welretec.android.model.GuestOrderID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CheckoutServer;

/** A guest's pickup order: the summary asks for the guest's details, sends them, then checks out. */
@RunWith(RobolectricTestRunner.class)
public class GuestDetailsTest {

    @Test
    public void guestGivesDetailsThenChecksOut() throws Exception {
        MainActivity main = Checkout.main();
        GuestOrderID guest = new GuestOrderID();
        guest.setOrderID("GO1001");
        guest.setGuestID(7);
        guest.setKey("k7");
        // The guest flag and the order ID are set before the summary is built, since its title and
        // button text are checked straight after.
        AppState2.getInstance().setGuestOrder(true);
        AppState2.getInstance().setGuestOrderId(guest);
        View summary = Checkout.pickupSummary(main, 1, 0).getView();
        assertEquals("Order #GO1001", Checkout.text(summary, R.id.pickup_order_summary_value));
        assertEquals("Continue", Checkout.text(summary, R.id.checkout_button));
        summary.findViewById(R.id.checkout_button).performClick();
        View details = ((Guest_Details) Checkout.current(main)).getView();

        // An empty form is refused.
        details.findViewById(R.id.add_guestuser_details_button).performClick();
        // An empty form raises this banner and stays the current screen rather than sending
        // anything on.
        assertEquals("All the compulsory fields are not valid", Checkout.banner(main));
        assertTrue(Checkout.current(main) instanceof Guest_Details);

        Checkout.type(details, R.id.add_guestuser_details_first_name_edit_text, "Ann");
        Checkout.type(details, R.id.add_guestuser_details_second_name_edit_text, "Lee");
        Checkout.type(details, R.id.add_guestuser_details_email_wrapper, "ann@guest.example");
        Checkout.type(details, R.id.add_guestuser_details_phone_edit_text, "5125550100");
        details.findViewById(R.id.add_guestuser_details_button).performClick();
        Waits.until("the summary again", () -> Checkout.current(main) instanceof PickupOrderSummaryViewFragment);
        // The details are expected to be posted by the time the summary is back, so the last entry
        // is the guest record, marked by kind guest.
        JSONObject sent = CheckoutServer.orders.get(CheckoutServer.orders.size() - 1);
        assertEquals("guest", sent.getString("kind"));
        assertEquals("GO1001", sent.getString("orderID"));
        assertEquals("ann@guest.example", sent.getString("email"));

        summary = Checkout.current(main).getView();
        assertEquals("Check out", Checkout.text(summary, R.id.checkout_button));
        summary.findViewById(R.id.checkout_button).performClick();
        assertTrue(Checkout.current(main) instanceof ConfirmOrderFragment);
        // The order post finishes after the move to the confirmation, so the test polls until the
        // latest entry carries the guest's first name.
        Waits.until("the order with the guest's name", () -> "Ann".equals(
                CheckoutServer.orders.get(CheckoutServer.orders.size() - 1).optString("FirstName")));
        // A guest order keeps the GuestOrderID's number, GO1001, where other checkouts show
        // KS1001.
        assertEquals("GO1001", CheckoutServer.orders.get(CheckoutServer.orders.size() - 1).getString("OrderNumber"));
    }
}
