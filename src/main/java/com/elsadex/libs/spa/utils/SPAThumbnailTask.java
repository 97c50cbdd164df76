/*
 * Runs on a worker thread and returns a JPEG data URI from SPAHelper.EncodeToBase64. Local files
 * are decoded with a power-of-two sample size chosen from the image's stored width and height.
 * Both sources are then rotated by the image's own orientation value. Decode failures and
 * IOExceptions both give an empty string. onPostExecute hands the image back with its thumbnail on
 * the main thread.
 */
package com.elsadex.libs.spa.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.listners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.models.FFImageType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes the small base64 thumbnail that the web page shows for an image: a local file is
 * decoded at a reduced size and turned upright; a remote image is fetched (with its
 * authorization header when it has one). The listener gets the thumbnail (empty when it failed)
 * and whether the image came from the preserved cart.
 */
public class SPAThumbnailTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "fujifilm.spa.sdk";
    /**
     * The smaller edge of a decoded local image stays at or above this many pixels.
     */
    private static final int THUMBNAIL_SIZE = 300;

    private final SPAThumbnailTaskListener mListener;
    private final FFImage mImage;
    private final boolean mIsExtraCartImage;

    public SPAThumbnailTask(SPAThumbnailTaskListener listener, FFImage image, Context context, boolean isExtraCartImage) {
        mListener = listener;
        mImage = image;
        mIsExtraCartImage = isExtraCartImage;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            Bitmap bitmap;
            if (mImage.getImageType() == FFImageType.LOCAL) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The sample is computed from the dimensions stored in the FFImage, not from the
                // file itself.
                options.inSampleSize = sampleSize(mImage.getImageWidth(), mImage.getImageHeight());
                bitmap = BitmapFactory.decodeFile(mImage.path, options);
            } else {
                // A remote image is decoded at full size; the sample size applies only to local
                // files.
                HttpURLConnection connection = (HttpURLConnection) mImage.url.openConnection();
                if (mImage.getAuthorizationHeader() != null) {
                    connection.setRequestProperty("Authorization", mImage.getAuthorizationHeader());
                }
                InputStream in = connection.getInputStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
            // Both decoders return null for data they cannot read, which gives the empty
            // thumbnail.
            if (bitmap == null) {
                return "";
            }
            // Decoding ignores EXIF, so the rotation comes from the orientation stored on the
            // image. A value of 0 skips the extra bitmap copy.
            if (mImage.getOrientation() != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(mImage.getOrientation());
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return SPAHelper.EncodeToBase64(bitmap);
        } catch (IOException e) {
            // Only IOException is caught here. The unique identifier tells which image failed in
            // the log.
            Log.e(TAG, "Thumbnail failed for " + mImage.getUniqueIdentifier() + ": " + e);
            return "";
        }
    }

    private static int sampleSize(long width, long height) {
        int sample = 1;
        // The sample doubles while both edges would stay at least 300. For 4000×3000, the sample
        // goes 1, 2, 4, 8, then stops because 4000/16 = 250, giving about 500×375. Zero or unknown
        // dimensions give 1, which means a full-size decode.
        while (width / (sample * 2) >= THUMBNAIL_SIZE && height / (sample * 2) >= THUMBNAIL_SIZE) {
            sample *= 2;
        }
        return sample;
    }

    @Override
    protected void onPostExecute(String thumbnail) {
        // The same FFImage instance comes back with the extra-cart flag, so the listener can match
        // the thumbnail to its image.
        mListener.onFinishedCreatingThumbnail(mImage, thumbnail, mIsExtraCartImage);
    }
}
