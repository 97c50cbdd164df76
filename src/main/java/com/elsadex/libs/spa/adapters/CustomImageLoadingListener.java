package com.elsadex.libs.spa.adapters;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.models.ViewHolder;

/**
 * Custom image loading listener for the image loader.
 * <p>
 * Sets the image tag to -1 while loading and after a failed load, and to the image index once loading completes.
 * <p>
 * If loading fails the thumbnail is requested again, up to 2 retries.
 */
class CustomImageLoadingListener implements ImageLoadingListener {

    private int mRetryCount;
    private ViewHolder mHolder;
    private FFImage mImage;
    private ImageAware mImageAware;
    private DisplayImageOptions mDisplayOptions;
    private ImageSize mImageSize;

    public CustomImageLoadingListener(ViewHolder viewHolder, FFImage image, ImageAware imageAware, DisplayImageOptions displayOptions, ImageSize imageSize) {
        this(0, viewHolder, image, imageAware, displayOptions, imageSize);
    }

    public CustomImageLoadingListener(int retryCount, ViewHolder viewHolder, FFImage image, ImageAware imageAware, DisplayImageOptions displayOptions, ImageSize imageSize) {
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
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Retries are capped by the count each new listener carries. The first listener starts at
        // 0, so at most two more requests are made: counts 0 and 1 retry, and 2 stops.
        if (mRetryCount < 2) {
            String thumbnailUrl = mImage.getThumbnailUrl();
            String url = thumbnailUrl.startsWith("http") ? thumbnailUrl : String.format("file://%s", thumbnailUrl);
            // The retry reuses the same view target, options and size; only the retry count goes
            // up by one.
            CustomImageLoadingListener listener = new CustomImageLoadingListener(mRetryCount + 1, mHolder, mImage, mImageAware, mDisplayOptions, mImageSize);
            CustomImageLoadingProgressListener progressListener = new CustomImageLoadingProgressListener();
            ImageLoader.getInstance().displayImage(url, mImageAware, mDisplayOptions, mImageSize, listener, progressListener);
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
