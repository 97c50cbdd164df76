/*
 * Builds a delivery order of one 5x7 print, opens the card form from PaymentMethodViewFragment,
 * and checks that Pay stays off until every card field holds a value. Under Robolectric the credit
 * card click only queues an intent, so the test builds PaymentFormActivity from that intent itself
 * and drives it through fill. Paying posts the order to CheckoutServer and empties the shared
 * cart.
 */
package com.welretec.android.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.activities.PaymentFormActivity;
import com.welretec.android.fragments.PaymentMethodViewFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CheckoutServer;

/** Paying by card for a delivery order: empty card fields keep Pay off; Pay posts the order. */
@RunWith(RobolectricTestRunner.class)
public class PaymentFormTest {

    /**
     * Types into a field of the form's window, then fires its focus-change listener with false,
     * because typing moves no focus. The test relies on that listener for each field's check and
     * for turning Pay on.
     */
    private static void fill(PaymentFormActivity form, int id, String text) {
        View field = form.findViewById(id);
        Checkout.type(form.getWindow().getDecorView(), id, text);
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    @Test
    public void emptyCardRefusedThenOrderPosted() throws Exception {
        MainActivity main = Checkout.main();
        View sizes = Checkout.shipTo(main, Checkout.photo("tree", 100, 100)).getView();
        Checkout.row(sizes, R.id.media_size_quantity_recycler_view, 0).findViewById(R.id.quick_add_5x7_item_plus_button).performClick();
        sizes.findViewById(R.id.media_size_quantity_place_order_button).performClick();

        Checkout.show(main, new PaymentMethodViewFragment()).getView().findViewById(R.id.payment_method_view_credit_card).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup takes the activity through create, start and resume with the queued intent, so its
        // views exist before the lookups below.
        PaymentFormActivity form = Robolectric.buildActivity(PaymentFormActivity.class, intent).setup().get();
        Button pay = (Button) form.findViewById(R.id.dialog_credit_card_payment_button);
        assertFalse(pay.isEnabled());

        fill(form, R.id.dialog_credit_card_full_name_edit_text, "Ann Lee");
        fill(form, R.id.dialog_credit_card_email_edit_text, "ann@shop.example");
        // An empty card number raises the banner from its focus check and keeps Pay off.
        fill(form, R.id.dialog_credit_card_number_edit_text, "");
        assertEquals("Field cannot be empty", Checkout.banner(form));
        assertFalse(pay.isEnabled());

        fill(form, R.id.dialog_credit_card_number_edit_text, "4242424242424242");
        fill(form, R.id.dialog_credit_card_expiry_month_edit_text, "12/30");
        // With the expiry filled but the CVC still empty, Pay stays off; the CVC is the last field
        // it waits for.
        assertFalse(pay.isEnabled());
        fill(form, R.id.dialog_credit_card_cvc_edit_text, "123");
        assertTrue(pay.isEnabled());
        pay.performClick();

        Waits.until("the order backend's answer", () -> "Your order is processing. We have mailed you the receipt".equals(Checkout.banner(form)));
        JSONObject order = CheckoutServer.orders.get(0);
        // The name and Zip come from the order's data, shown by Ann and the 73301 address that
        // shipTo set up.
        assertEquals("delivery order", order.getString("kind"));
        assertEquals("Ann", order.getString("FirstName"));
        assertEquals("73301", order.getString("Zip"));
        assertEquals("115", order.getJSONArray("Order_Details").getJSONObject(0).getString("ProductCode"));
        // The posted order may leave the card number out or empty, but must not carry the typed
        // digits.
        assertFalse(order.has("CardNumber") && !order.getString("CardNumber").isEmpty());
        assertEquals(0, AppState2.getInstance().getCart().size());
    }
}
