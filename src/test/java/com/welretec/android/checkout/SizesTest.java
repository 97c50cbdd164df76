/*
 * Drives the size and quantity screen for two photos and checks that each row and the cart totals
 * follow the taps. Checkout builds the main activity and opens the screen with a 300x200 and a
 * 200x200 photo. AppState2, reached through getInstance, holds the cart, the item count, the cost
 * and the per-size counts that every assertion reads. The steps run in a fixed order: refuse an
 * empty order, set quantities, delete the first photo, place the order, come back, then replace.
 */
package com.welretec.android.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.welretec.android.R;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.fragments.MediaPickerViewFragment;
import com.welretec.android.fragments.MediaSizeQuantityActivityFragment;
import com.welretec.android.fragments.ReviewOrderViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Sizes and quantities per photo for the chosen store: steppers, delete, replace, totals and price. */
@RunWith(RobolectricTestRunner.class)
public class SizesTest {

    /**
     * Clicks the view with the given id inside one row the given number of times; a count of zero
     * clicks nothing.
     */
    private static void tap(View row, int id, int times) {
        for (int i = 0; i < times; i++) {
            row.findViewById(id).performClick();
        }
    }

    @Test
    public void stepDeleteReplaceAndPlaceOrder() throws Exception {
        MainActivity main = Checkout.main();
        MediaSizeQuantityActivityFragment sizes = Checkout.sizes(main,
                Checkout.photo("beach", 300, 200), Checkout.photo("dog", 200, 200));
        View view = sizes.getView();
        assertEquals("WAG", Checkout.text(view, R.id.media_size_quantity_display_vendor_name));
        assertEquals("151 N State St", Checkout.text(view, R.id.media_size_quantity_address));
        assertEquals(2, AppState2.getInstance().getCart().size());

        // Nothing chosen yet: the order is refused.
        view.findViewById(R.id.media_size_quantity_place_order_button).performClick();
        // With every quantity at zero the order is refused with a banner, and the screen stays on
        // the sizes fragment.
        assertEquals("Quantity cannot be zero", Checkout.banner(main));
        assertTrue(Checkout.current(main) instanceof MediaSizeQuantityActivityFragment);

        View beach = Checkout.row(view, R.id.media_size_quantity_recycler_view, 0);
        // Three plus taps and one minus tap on 4x6 leave a count of 2. The 5x7 minus tap starts
        // from zero, and its meta line stays invisible.
        tap(beach, R.id.quick_add_4x6_item_plus_button, 3);
        tap(beach, R.id.quick_add_4x6_item_subtract_button, 1);
        tap(beach, R.id.quick_add_5x7_item_subtract_button, 1);
        assertEquals("2", Checkout.text(beach, R.id.quick_add_4x6_item_stepper_price_text));
        // Two 4x6 prints cost $0.58, so $0.29 each.
        assertEquals("$0.58", Checkout.text(beach, R.id.quick_add_4x6_item_stepper_meta));
        assertEquals(View.INVISIBLE, beach.findViewById(R.id.quick_add_5x7_item_stepper_meta).getVisibility());
        View dog = Checkout.row(view, R.id.media_size_quantity_recycler_view, 1);
        tap(dog, R.id.quick_add_8x10_item_plus_button, 1);
        tap(dog, R.id.quick_add_4x4_item_plus_button, 2);
        // The beach photo has 2 prints and the dog photo has 1 + 2, which gives 5.
        assertEquals(5, AppState2.getInstance().getItemCount());
        // The dog's 3 prints cost 4.77, as the delete below shows, so 5.35 = 4.77 + 0.58.
        assertEquals(5.35, AppState2.getInstance().getPhotoCost(), 1e-9);
        assertEquals("$5.35", Checkout.text(view, R.id.media_size_quantity_price_total));

        // Deleting the beach photo takes its prints off the totals.
        beach.findViewById(R.id.media_size_quantity_delete_image_button).performClick();
        // Deleting needs the dialog's positive button. Idling the main looper then lets any work
        // posted by the confirmation run before the totals are read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, AppState2.getInstance().getCart().size());
        assertEquals(3, AppState2.getInstance().getItemCount());
        assertEquals(4.77, AppState2.getInstance().getPhotoCost(), 1e-9);
        // Only the dog's counts remain: one 8x10 and two 4x4.
        assertEquals(3, AppState2.getInstance().getCartStatus().getEightByTen() + AppState2.getInstance().getCartStatus().getFourByFour());

        view.findViewById(R.id.media_size_quantity_place_order_button).performClick();
        assertTrue(Checkout.current(main) instanceof ReviewOrderViewFragment);
        assertTrue(AppState2.getInstance().isDebugMode());
        // Popping the review fragment brings the sizes screen back, so the row below is read from
        // the current fragment.
        main.getSupportFragmentManager().popBackStackImmediate();

        // Replace opens the picker on the photo's row.
        View row = Checkout.row(Checkout.current(main).getView(), R.id.media_size_quantity_recycler_view, 0);
        row.findViewById(R.id.media_size_quantity_replace_image_button).performClick();
        assertTrue(Checkout.current(main) instanceof MediaPickerViewFragment);
        assertEquals(0, AppState2.getInstance().getSelectedCount());
    }
}
