/*
 * Sets up delivery for two photos, orders two 4x6 prints and one 5x7 of the second photo only, and
 * checks ReviewOrderViewFragment. The review's list holds only photos with at least one print. The
 * unordered first photo is left out, and the one row shows just the sizes that were ordered.
 * Placing the order from here moves on to DeliveryOrderSummaryViewFragment.
 */
package com.welretec.android.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.welretec.android.R;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.fragments.DeliveryOrderSummaryViewFragment;
import com.welretec.android.fragments.ReviewOrderViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reviewing the order: the photos that have prints, each size's count and price, the totals. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    @Test
    public void reviewShowsOrderedPhotosOnly() throws Exception {
        MainActivity main = Checkout.main();
        View sizes = Checkout.shipTo(main, Checkout.photo("skipped", 100, 100), Checkout.photo("kept", 100, 100)).getView();
        // Row index 1 is used so the photo at index 0 gets no prints.
        View kept = Checkout.row(sizes, R.id.media_size_quantity_recycler_view, 1);
        kept.findViewById(R.id.quick_add_4x6_item_plus_button).performClick();
        kept.findViewById(R.id.quick_add_4x6_item_plus_button).performClick();
        kept.findViewById(R.id.quick_add_5x7_item_plus_button).performClick();
        sizes.findViewById(R.id.media_size_quantity_place_order_button).performClick();

        ReviewOrderViewFragment review = (ReviewOrderViewFragment) Checkout.current(main);
        View view = review.getView();
        assertEquals("3 prints selected", Checkout.text(view, R.id.review_photos_container_title));
        assertEquals("$0.53", Checkout.text(view, R.id.review_photos_price_total));
        assertEquals("Place order", Checkout.text(view, R.id.review_photos_place_order_button));
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) view.findViewById(R.id.review_photo_recycler_view);
        // One item, not two: the photo without prints is left out of the review.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = Checkout.row(view, R.id.review_photo_recycler_view, 0);
        assertEquals("2", Checkout.text(row, R.id.review_size_4x6_quantity));
        assertEquals("0.16", Checkout.text(row, R.id.review_size_4x6_prices));
        // The 8x10 line is hidden because none was ordered. Counting the visible children of the
        // size lines' parent shows that only the 4x6 and 5x7 lines remain.
        assertEquals(View.GONE, row.findViewById(R.id.row_8x10).getVisibility());
        assertEquals(2, Checkout.visibleRows((ViewGroup) row.findViewById(R.id.row_4x6).getParent()));
        // With one photo in the review, its own price equals the $0.53 order total.
        assertEquals("$0.53", Checkout.text(row, R.id.review_order_image_price));

        view.findViewById(R.id.review_photos_place_order_button).performClick();
        assertTrue(Checkout.current(main) instanceof DeliveryOrderSummaryViewFragment);
    }
}
