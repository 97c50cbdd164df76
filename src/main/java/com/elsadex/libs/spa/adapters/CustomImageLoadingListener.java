package com.elsadex.libs.spa.adapters;

import android.graphics.Bitmap;
import android.view.View;

import com.a.a.b.a.b_2;
import com.a.a.b.a.e;
import com.a.a.b.c_2;
import com.a.a.b.d_2;
import com.a.a.b.f.a_2;
import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.models.ViewHolder;

/**
 * Custom image loading listener for the image loader.
 * <p>
 * Sets the image tag to -1 while loading and after a failed load, and to the image index once loading completes.
 * <p>
 * If loading fails the thumbnail is requested again, up to 2 retries.
 */
class CustomImageLoadingListener implements a_2 {

    private int mRetryCount;
    private ViewHolder mHolder;
    private FFImage mImage;
    private com.a.a.b.e.a_2 mImageAware;
    private c_2 mDisplayOptions;
    private e mImageSize;

    public CustomImageLoadingListener(ViewHolder viewHolder, FFImage image, com.a.a.b.e.a_2 imageAware, c_2 displayOptions, e imageSize) {
        this(0, viewHolder, image, imageAware, displayOptions, imageSize);
    }

    public CustomImageLoadingListener(int retryCount, ViewHolder viewHolder, FFImage image, com.a.a.b.e.a_2 imageAware, c_2 displayOptions, e imageSize) {
        this.mRetryCount = retryCount;
        this.mHolder = viewHolder;
        this.mImage = image;
        this.mImageAware = imageAware;
        this.mDisplayOptions = displayOptions;
        this.mImageSize = imageSize;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        // Image not loaded yet
        mHolder.image.setTag(-1);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, b_2 failReason) {
        // Retries are capped by the count each new listener carries. The first listener starts at
        // 0, so at most two more requests are made: counts 0 and 1 retry, and 2 stops.
        if (mRetryCount < 2) {
            String thumbnailUrl = mImage.getThumbnailUrl();
            String url = thumbnailUrl.startsWith("http") ? thumbnailUrl : String.format("file://%s", thumbnailUrl);
            // The retry reuses the same view target, options and size; only the retry count goes
            // up by one.
            CustomImageLoadingListener listener = new CustomImageLoadingListener(mRetryCount + 1, mHolder, mImage, mImageAware, mDisplayOptions, mImageSize);
            CustomImageLoadingProgressListener progressListener = new CustomImageLoadingProgressListener();
            d_2.a().a(url, mImageAware, mDisplayOptions, mImageSize, listener, progressListener);
        }
        // Image wasn't loaded, might need to reload
        mHolder.image.setTag(-1);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Image was successfully loaded, tag the view with the image index
        mHolder.image.setTag(mImage.getIndex());
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        // Do nothing
    }

}
