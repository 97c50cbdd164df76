package com.elsadex.libs.spa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elsadex.libs.spa.models.CartItemDetails;
import com.welretec.android.handoff.Handoff;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.util.ArrayList;

/** The checks before the SDK screen starts, the custom dev URL, the cart details and the no-internet dialog. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final FujifilmSPA spa = FujifilmSPA.getInstance();
    private Activity host;
    private String photo;

    @Before
    public void host() throws Exception {
        photo = Handoff.photo(app, "photo.jpg", Color.GREEN);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ArrayList<FFImage> photos(int count) {
        ArrayList<FFImage> images = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            FFImage image = new FFImage(photo);
            image.setUniqueIdentifier("photo" + i);
            images.add(image);
        }
        return images;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void noImagesStartNothingAndOnlyTheFirst100Go() {
        spa.checkout(host, 7, "key", FujifilmSPA.SdkEnvironment.Production, null, false, new ArrayList<FFImage>(), null, null, null);
        assertNull(shadowOf(host).getNextStartedActivity());

        spa.checkout(host, 7, " key ", FujifilmSPA.SdkEnvironment.Production, "user_1", true, photos(101), null, FujifilmSPA.LaunchPage.Cart, null);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        ArrayList<FFImage> sent = (ArrayList<FFImage>) intent.getSerializableExtra(FujifilmSPA.EXTRA_URIS);
        assertEquals(100, sent.size());
        assertEquals("photo99", sent.get(99).getUniqueIdentifier());
        assertEquals("key", intent.getStringExtra(FujifilmSPA.EXTRA_APIKEY));
        assertEquals("cart", intent.getStringExtra(FujifilmSPA.EXTRA_INITIAL_PAGE));
        assertEquals("", intent.getStringExtra(FujifilmSPA.EXTRA_PROMOCODE));
    }

    @Test
    public void withoutInternetOnlyTheDialogShows() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        spa.checkout(host, 7, "key", FujifilmSPA.SdkEnvironment.Production, null, true, photos(2), "", null, null);
        assertNull(shadowOf(host).getNextStartedActivity());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.no_internet_upload_failure), dialog.getContentView().getText().toString());
    }

    @Test
    public void devUrlAndCartDetails() {
        spa.setCustomDevUrl(" https://stage.webservices.photo-services.example/spa/next ");
        spa.checkout(host, 7, "key", FujifilmSPA.SdkEnvironment.Stage, null, true, photos(1), "", null, null);
        spa.setCustomDevUrl(null);
        assertEquals("https://stage.webservices.photo-services.example/spa/next",
                shadowOf(host).getNextStartedActivityForResult().intent.getStringExtra(FujifilmSPA.EXTRA_DEV_URL));

        CartItemDetails[] details = new CartItemDetails[1];
        spa.getCartItemDetails(host, "key", "user_1", d -> details[0] = d);
        assertEquals(0, details[0].getmCartItemCount());
    }
}
