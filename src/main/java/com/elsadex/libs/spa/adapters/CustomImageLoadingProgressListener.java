package com.elsadex.libs.spa.adapters;

import android.view.View;

import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

/**
 * Custom image loading progress listener for the image loader.
 */
class CustomImageLoadingProgressListener implements ImageLoadingProgressListener {

    /**
     * Progress updates are ignored; only start, failure and completion change the tray.
     */
    @Override
    public void onProgressUpdate(String imageUri, View view, int current, int total) {
        // Intentionally do nothing
    }

}
