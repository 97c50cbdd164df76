/*
 * Tests the checkout's shipping-address form and its address book inside MainActivity, using the
 * Checkout helpers to show fragments, type text and read banners. The form test checks postal-code
 * validation and the hand-off to the size-and-quantity screen, with the address stored in
 * AppState2. The book tests add a labelled address and choose it back into the form, and keep the
 * book at five entries with a single chosen row.
 */
package com.welretec.android.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.FileOutputStream;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.fragments.DisplayAddressesFragment;
import com.welretec.android.fragments.MediaSizeQuantityActivityFragment;
import com.welretec.android.fragments.SaveAddressesFragment;
import com.welretec.android.fragments.ShippingAddressFormFragment;
import com.welretec.android.model.ShippingAddressModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The shipping address form, and its address book: saved addresses, a new one with its label. */
@RunWith(RobolectricTestRunner.class)
public class ShippingAddressTest {

    @Test
    public void formChecksThenShipsToTheAddress() throws Exception {
        MainActivity main = Checkout.main();
        View form = Checkout.addressForm(main, Checkout.photo("lake", 100, 100)).getView();
        // Four digits: the postal code is refused.
        Checkout.type(form, R.id.shipping_address_form_postal_code_edit_text, "7330");
        form.findViewById(R.id.shipping_apply_address).performClick();
        assertEquals("Postal Code is not valid", Checkout.banner(main));
        // After the refusal, the apply button stays disabled and the form stays current.
        assertFalse(form.findViewById(R.id.shipping_apply_address).isEnabled());
        assertTrue(Checkout.current(main) instanceof ShippingAddressFormFragment);

        View zip = form.findViewById(R.id.shipping_address_form_postal_code_edit_text);
        Checkout.type(form, R.id.shipping_address_form_postal_code_edit_text, "73301");
        // The focus-loss listener is called directly; it checks the five-digit code again, after
        // which apply is enabled.
        zip.getOnFocusChangeListener().onFocusChange(zip, false);
        assertTrue(form.findViewById(R.id.shipping_apply_address).isEnabled());
        form.findViewById(R.id.shipping_apply_address).performClick();
        // A valid address moves on to the size-and-quantity fragment and is stored in AppState2,
        // with the one photo in the cart.
        assertTrue(Checkout.current(main) instanceof MediaSizeQuantityActivityFragment);
        ShippingAddressModel address = AppState2.getInstance().getShippingAddress();
        assertEquals("Ann", address.getFirstName());
        assertEquals("+15125550100", address.getPhoneNumber());
        assertEquals("Austin", address.getCity());
        assertEquals("Texas", address.getState());
        assertEquals(1, AppState2.getInstance().getCart().size());
    }

    @Test
    public void addressBookSavesLabelsAndFillsTheForm() throws Exception {
        MainActivity main = Checkout.main();
        ShippingAddressFormFragment form = Checkout.show(main, new ShippingAddressFormFragment());
        // On the form, this button opens the address book.
        form.getView().findViewById(R.id.shipping_address_form_save_button).performClick();
        DisplayAddressesFragment book = (DisplayAddressesFragment) Checkout.current(main);
        book.getView().findViewById(R.id.saved_address_new_address_button).performClick();

        View add = ((SaveAddressesFragment) Checkout.current(main)).getView();
        Checkout.type(add, R.id.new_address_form_first_name_edit_text, "Bo");
        Checkout.type(add, R.id.new_address_form_last_name_edit_text, "Diaz");
        Checkout.type(add, R.id.new_address_form_house_street_address_edit_text, "Rose Cottage");
        Checkout.type(add, R.id.new_address_form_street_address_edit_text, "12 Elm Street");
        Checkout.type(add, R.id.new_address_form_postal_code_edit_text, "33101");
        Checkout.type(add, R.id.new_address_form_phone_number_edit_text, "3055550199");
        Spinner state = (Spinner) add.findViewById(R.id.new_address_form_state_spinner);
        Spinner city = (Spinner) add.findViewById(R.id.new_address_form_city_spinner);
        // The state list fills asynchronously; the wait is for its three entries.
        Waits.until("the states", () -> state.getAdapter() != null && state.getAdapter().getCount() == 3);
        state.setSelection(1);
        // Choosing the second state loads its cities, and Miami is selected first.
        Waits.until("the cities of Florida", () -> city.getAdapter() != null && "Miami".equals(city.getSelectedItem()));
        add.findViewById(R.id.newAddress_view_save_button).performClick();

        // The label dialog is added by a pending transaction, which has to run before the dialog
        // can be found by its tag.
        main.getSupportFragmentManager().executePendingTransactions();
        DialogFragment label = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Add_Label");
        // The surrounding spaces are trimmed, since the list later shows the label without them.
        Checkout.type(label.getView(), R.id.dialog_enter_label, " Büro ");
        label.getView().findViewById(R.id.dialog_save_label).performClick();
        assertEquals("Address successfully saved", ShadowToast.getTextOfLatestToast());

        add.findViewById(R.id.new_address_back_button).performClick();
        View list = Checkout.current(main).getView();
        ListView addresses = (ListView) list.findViewById(R.id.address_list);
        // One row, the address just saved.
        assertEquals(1, addresses.getAdapter().getCount());
        // getView builds the row straight from the adapter, with no layout pass.
        View row = addresses.getAdapter().getView(0, null, addresses);
        assertEquals("Büro", Checkout.text(row, R.id.address_title));
        // The lines joined with newlines: house, street, an empty line, then the city.
        assertEquals("Rose Cottage\n12 Elm Street\n\nMiami", Checkout.text(row, R.id.address_line_1));
        addresses.performItemClick(row, 0, 0);
        // Continue, with the row chosen, returns to the form.
        list.findViewById(R.id.fragment_shipping_continue_button).performClick();

        // Back on the form, the chosen address fills it.
        View filled = ((ShippingAddressFormFragment) Checkout.current(main)).getView();
        assertEquals("Bo", Checkout.text(filled, R.id.shipping_address_form_first_name_edit_text));
        assertEquals("Rose Cottage", Checkout.text(filled, R.id.shipping_address_form_house_street_address_edit_text));
        assertEquals("3055550199", Checkout.text(filled, R.id.shipping_address_form_phone_number_edit_text));
        assertEquals("33101", Checkout.text(filled, R.id.shipping_address_form_postal_code_edit_text));
    }

    @Test
    public void addressBookHoldsAtMostFive() throws Exception {
        MainActivity main = Checkout.main();
        // Five entries written before the form opens fill the book to its limit; mode 0 is
        // MODE_PRIVATE.
        try (FileOutputStream out = main.openFileOutput("address", 0)) {
            out.write("[{},{},{},{},{}]".getBytes());
        }
        Checkout.show(main, new ShippingAddressFormFragment()).getView().findViewById(R.id.shipping_address_form_save_button).performClick();
        Checkout.current(main).getView().findViewById(R.id.saved_address_new_address_button).performClick();
        // A sixth address is refused with a banner, and the book stays on screen.
        assertEquals("Cannot add more than 5 address", Checkout.banner(main));
        assertTrue(Checkout.current(main) instanceof DisplayAddressesFragment);

        // Choosing the first address, then the second, shows the second alone as chosen.
        ListView addresses = (ListView) Checkout.current(main).getView().findViewById(R.id.address_list);
        // The ListView has child views only once it is laid out, which this wait covers.
        Waits.until("the rows", () -> addresses.getChildCount() > 1);
        addresses.performItemClick(addresses.getChildAt(0), 0, 0);
        addresses.performItemClick(addresses.getChildAt(1), 1, 0);
        // Only the last clicked row shows the select drawable; the first row is back to
        // transparent.
        assertEquals(R.drawable.select_white, radio(addresses, 1));
        assertEquals(R.drawable.md_transparent, radio(addresses, 0));
    }

    private static int radio(ListView addresses, int row) {
        // The shadow reports the drawable resource the row's radio image was created from.
        return shadowOf(((ImageView) addresses.getChildAt(row).findViewById(R.id.address_radioButton)).getDrawable()).getCreatedFromResId();
    }
}
