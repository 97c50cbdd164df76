package com.elsadex.libs.spa.adapters;

import android.view.View;

import com.a.a.b.f.b_2;

/**
 * Custom image loading progress listener for the image loader.
 */
class CustomImageLoadingProgressListener implements b_2 {

    /**
     * Progress updates are ignored; only start, failure and completion change the tray.
     */
    @Override
    public void onProgressUpdate(String imageUri, View view, int current, int total) {
        // Intentionally do nothing
    }

}
