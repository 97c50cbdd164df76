// Stand-in for the Android Image Cropper library's CropImage helpers (com.theartofdev.edmodo:android-image-cropper),
// which no registry here serves: the crop activity's result read back from its intent, and the oval mask.
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;

public final class CropImage {

    public static final String CROP_IMAGE_EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    public static ActivityResult getActivityResult(Intent data) {
        // Rebuilt from the data uri and an error extra, while the real helper reads one parcelable
        // result extra.
        return data == null ? null : new ActivityResult(data.getData(), (Exception) data.getSerializableExtra(CROP_IMAGE_EXTRA_ERROR));
    }

    public static Bitmap toOvalBitmap(Bitmap bitmap) {
        // The source is kept here, while the real helper recycles it.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawOval(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
        return output;
    }

    public static class ActivityResult {
        private final Uri uri;
        private final Exception error;

        public ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
