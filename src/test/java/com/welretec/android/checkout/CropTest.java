/*
 * Opens the size screen for one 300x200 photo and enters the crop screen from the first row's
 * filter button. It rotates, picks the 5x7 frame and crops, then compares the bitmap kept in the
 * static CropResultFragment.croppedBitmap with the one its image view draws. Waits.until is needed
 * twice because the photo load and the move to the result screen finish after the clicks that
 * start them.
 */
package com.welretec.android.checkout;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.fragments.cropping.CropActivity;
import com.welretec.android.fragments.cropping.CropResultFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Cropping a photo of the order to a print size, and the cropped result. */
@RunWith(RobolectricTestRunner.class)
public class CropTest {

    @Test
    public void cropToPrintSizeAndShowResult() throws Exception {
        MainActivity main = Checkout.main();
        View sizes = Checkout.sizes(main, Checkout.photo("wide", 300, 200)).getView();
        Checkout.row(sizes, R.id.media_size_quantity_recycler_view, 0)
                .findViewById(R.id.media_size_quantity_filter_image_button).performClick();
        CropActivity crop = (CropActivity) Checkout.current(main);
        // The crop buttons are used only after this toast appears, which the test takes as the
        // sign that the photo has loaded.
        Waits.until("the photo in the crop view", () -> "Image load successful".equals(ShadowToast.getTextOfLatestToast()));

        // Turned a quarter, the 300x200 photo stands 200x300; a 5x7 print takes the largest centred 5:7 frame.
        crop.getView().findViewById(R.id.crop_main_rotate).performClick();
        crop.getView().findViewById(R.id.crop_5x7_button).performClick();
        crop.getView().findViewById(R.id.crop_main_crop).performClick();
        Waits.until("the crop result", () -> Checkout.current(main) instanceof CropResultFragment);
        Bitmap cropped = CropResultFragment.croppedBitmap;
        // The width stays the rotated photo's full 200, and 200 * 7 / 5 = 280 fits under its 300
        // height, so only the height is cut to reach the ratio.
        assertEquals(200, cropped.getWidth());
        assertEquals(280, cropped.getHeight());
        // The result screen is expected to draw the very bitmap that croppedBitmap holds.
        assertEquals(cropped, ((BitmapDrawable) ((ImageView) Checkout.current(main).getView()).getDrawable()).getBitmap());
    }
}
