/*
 * Hands the cart to FujifilmSPA checkout and reacts to its result. onCreate turns the first
 * product of each cart entry into an FFImage and launches checkout with request code 333, or shows
 * a toast if there is no cart. onActivityResult reads STATUS_CODE. On success with an order URL,
 * completeOrder starts BackgroundService with that URL, resets AppState2 and clears back to
 * HomeActivity. Failure, unknown codes and a missing intent set shouldReturnHome instead.
 * onResume, which runs after the result, then leaves this screen and clears the flag.
 */
package com.welretec.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.FujifilmSPA;
import com.welretec.android.AppConfig;
import com.welretec.android.R;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.model.ProductModel;
import com.welretec.android.service.BackgroundService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FujiIntegrationActivity extends BaseActivity {

    private ArrayList<FFImage> ffImages;
    private boolean shouldReturnHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fuji_integration);

        shouldReturnHome = false;

        FujifilmSPA fujifilmSPA = FujifilmSPA.getInstance();

        ffImages = new ArrayList<FFImage>();

        ArrayList<List<ProductModel>> productModelList = AppState2.getInstance().getCart();
        if (productModelList != null) {

            for (int i = 0; i < productModelList.size(); i++) {

                // Only get(0) of each cart entry is read, so each entry is expected to hold at
                // least one product.
                String productUrl = productModelList.get(i).get(0).getProductUrl();
                if (productUrl.startsWith("http://") || productUrl.startsWith("https://")) {
                    try {
                        URL imageUrl = new URL(productUrl);
                        ffImages.add(new FFImage(imageUrl));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                } else {
                    ffImages.add(new FFImage(i, productUrl));
                }
                Log.d("WELRETEC", "MediaPicker : ProductUrl = " + productModelList.get(i).get(0).getProductUrl());
                Log.d("WELRETEC", "MediaPicker : ProductUploadUrl = " + productModelList.get(i).get(0).getProductUrl());
            }

            // Checkout is only launched when a cart exists, and its result comes back to
            // onActivityResult.
            fujifilmSPA.checkout(this, 333, AppConfig.apiKey, AppConfig.environment, null, true, ffImages, "", FujifilmSPA.LaunchPage.Home, null);
        }
        else
        {
            Toast.makeText(context, "There was a issue. Please try again", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (shouldReturnHome == true) {
            // Checkout has ended, so leave this screen when it resumes.
            super.onBackPressed();
            shouldReturnHome = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (intent != null) {
            final int CHECKOUT_SUCCESSFUL = 7;
            final int CHECKOUT_FAILED = 4;
            // A result without STATUS_CODE reads as 10, which matches neither constant and falls
            // through to the error branch.
            switch (intent.getIntExtra("STATUS_CODE", 10)) {
                case CHECKOUT_SUCCESSFUL:

                    String orderUrl = intent.getStringExtra("STATUS_MESSAGE");
                    // A success without a message leaves shouldReturnHome unset and shows nothing,
                    // so the screen stays open.
                    if (orderUrl != null) {

                        completeOrder(orderUrl);
                    }
                    break;
                case CHECKOUT_FAILED:
                    shouldReturnHome = true;
                    break;
                default:
                    // There was an error.
                    Toast.makeText(context, getString(R.string.order_error), Toast.LENGTH_LONG).show();
                    shouldReturnHome = true;
                    break;
            }
        } else {
            // There was an error.
            Toast.makeText(context, getString(R.string.order_error), Toast.LENGTH_LONG).show();
            shouldReturnHome = true;
        }
    }

    private void completeOrder(String orderUrl) {
        Intent intent = new Intent(activity, BackgroundService.class).setData(Uri.parse(orderUrl));
        activity.startService(intent);
        Toast.makeText(context, getString(R.string.order_successful), Toast.LENGTH_LONG).show();

        // Clear state
        AppState2.getInstance().reset();

        Intent intent2 = new Intent(this, HomeActivity.class);
        // CLEAR_TOP removes any activities above an existing HomeActivity, and finish() also drops
        // this screen.
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent2);
        this.finish();

    }
}
