// Stand-in for the Android Image Cropper library's CropImageView (com.theartofdev.edmodo:android-image-cropper),
// which no registry here serves: loads an image from a uri, rotates it and crops it to the set aspect
// ratio (the largest centred frame), reporting through the two completion listeners. Draws no overlay.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CropImageView extends FrameLayout {

    public enum ScaleType {FIT_CENTER, CENTER, CENTER_CROP, CENTER_INSIDE}

    public enum CropShape {RECTANGLE, OVAL}

    public enum Guidelines {OFF, ON_TOUCH, ON}

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnGetCroppedImageCompleteListener {
        void onGetCroppedImageComplete(CropImageView view, Bitmap bitmap, Exception error);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageView imageView = new ImageView(getContext());
    private Bitmap bitmap;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private CropShape cropShape = CropShape.RECTANGLE;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private int aspectRatioX = 1, aspectRatioY = 1;
    private boolean fixAspectRatio, autoZoomEnabled = true, showCropOverlay = true, showProgressBar = true;
    private int maxZoom = 4;
    private OnSetImageUriCompleteListener setImageUriListener;
    private OnGetCroppedImageCompleteListener croppedImageListener;

    public CropImageView(Context context) {
        super(context);
        addView(imageView);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(imageView);
    }

    /**
     * Stored only and never applied to the inner ImageView, while the real view scales its image
     * by it.
     */
    public void setScaleType(ScaleType scaleType) { this.scaleType = scaleType; }
    public ScaleType getScaleType() { return scaleType; }
    public void setCropShape(CropShape cropShape) { this.cropShape = cropShape; }
    public CropShape getCropShape() { return cropShape; }
    public void setGuidelines(Guidelines guidelines) { this.guidelines = guidelines; }
    public Guidelines getGuidelines() { return guidelines; }

    /**
     * Takes any values, where the real view throws IllegalArgumentException for one of 0 or less.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        fixAspectRatio = true;
    }

    public Pair<Integer, Integer> getAspectRatio() { return new Pair<>(aspectRatioX, aspectRatioY); }
    public void setFixedAspectRatio(boolean fixAspectRatio) { this.fixAspectRatio = fixAspectRatio; }
    public boolean isFixAspectRatio() { return fixAspectRatio; }
    public void setAutoZoomEnabled(boolean autoZoomEnabled) { this.autoZoomEnabled = autoZoomEnabled; }
    public boolean isAutoZoomEnabled() { return autoZoomEnabled; }
    public void setShowCropOverlay(boolean showCropOverlay) { this.showCropOverlay = showCropOverlay; }
    public boolean isShowCropOverlay() { return showCropOverlay; }
    public void setShowProgressBar(boolean showProgressBar) { this.showProgressBar = showProgressBar; }
    public boolean isShowProgressBar() { return showProgressBar; }
    public void setMaxZoom(int maxZoom) { this.maxZoom = maxZoom; }
    public int getMaxZoom() { return maxZoom; }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        setImageUriListener = listener;
    }

    public void setOnGetCroppedImageCompleteListener(OnGetCroppedImageCompleteListener listener) {
        croppedImageListener = listener;
    }

    public void setImageUriAsync(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Decodes a file path at full size, while the real view also reads content uris,
                // samples the image down and applies its EXIF rotation.
                final Bitmap loaded = BitmapFactory.decodeFile(uri.getPath());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Exception error = loaded == null ? new IllegalArgumentException("Cannot decode " + uri) : null;
                        if (loaded != null) {
                            bitmap = loaded;
                            imageView.setImageBitmap(loaded);
                        }
                        if (setImageUriListener != null) {
                            setImageUriListener.onSetImageUriComplete(CropImageView.this, uri, error);
                        }
                    }
                });
            }
        }).start();
    }

    public void rotateImage(int degrees) {
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            imageView.setImageBitmap(bitmap);
        }
    }

    public void getCroppedImageAsync() {
        // Crops on the main thread and ignores any crop window, where the real view crops the
        // user's window in a background task; 1000x600 at 4:3 gives w = min(1000, 800) = 800 and h
        // = min(600, 600) = 600, taken from x = 100, y = 0.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap cropped = null;
                Exception error = null;
                if (bitmap == null) {
                    error = new IllegalStateException("No image set");
                } else {
                    int w = bitmap.getWidth(), h = bitmap.getHeight();
                    if (fixAspectRatio) {
                        w = Math.min(w, h * aspectRatioX / aspectRatioY);
                        h = Math.min(h, w * aspectRatioY / aspectRatioX);
                    }
                    cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
                }
                if (croppedImageListener != null) {
                    croppedImageListener.onGetCroppedImageComplete(CropImageView.this, cropped, error);
                }
            }
        });
    }
}
