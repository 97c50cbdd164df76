/*
 * Stateless helpers for screen density, connectivity and location checks, MIME lookup and image
 * handling. The EXIF helpers chain: GetExifOrientationInDegrees reads the tag, and
 * ConvertExifOrientationToDegrees maps it to a rotation. FileByResettingExifOrientation uses that
 * rotation to write an upright JPEG copy. EncodeToBase64 produces the data URIs that
 * SPAThumbnailTask returns.
 */
package com.elsadex.libs.spa.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Device, network and image helpers of the SDK.
 */
public class SPAHelper {

    /**
     * Shared by the base64 thumbnails and the upright copies.
     */
    private static final int JPEG_QUALITY = 90;

    public static int GetScreenDesnsity(Context context) {
        // Returns the bucketed density, for example 160 on an mdpi screen or 480 on xxhdpi.
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * The bitmap as a JPEG data URI, which the web page uses as an image source.
     */
    public static String EncodeToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        // NO_WRAP keeps the base64 text on one line, since line breaks would split the data URI.
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static boolean IsLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider counts. A device with only network location on returns true.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean IsConnectedToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network in airplane mode. A network that is still connecting reports
        // false. True means a network is up, not that any server answers.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int GetExifOrientationInDegrees(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing orientation tag defaults to normal and gives 0. An unreadable file also
            // gives 0 through the catch.
            return ConvertExifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (IOException e) {
            return 0;
        }
    }

    public static String GetMimeTypeFromUri(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        // An extension such as "PNG" from "a.PNG" is lowercased to "png" to match the lowercase
        // map keys and gives "image/png". Locale.US keeps "I" from lowercasing to a dotless i.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    public static int ConvertExifOrientationToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // Normal, undefined and mirrored orientations all map to 0, so only pure rotations
            // turn the image.
            default:
                return 0;
        }
    }

    /**
     * True when the file decodes as an image.
     */
    public static boolean IsImageFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated. On a decode failure the width
        // and height are set to -1, which fails the check below.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    public static String FormatToReadableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB"};
        // The group is the whole power of 1024 in the size, capped at GB. For 1536, log gives 1.06
        // and the group is 1, so the result is "1.5 KB". 1023 stays "1023.0 B", and 2 TB shows as
        // "2048.0 GB".
        int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        return String.format(Locale.US, "%.1f %s", size / Math.pow(1024, group), units[group]);
    }

    /**
     * A copy of the image in the cache folder, turned upright, for uploads of images whose EXIF
     * orientation is not normal.
     */
    public static File FileByResettingExifOrientation(File file, Context context) throws IOException {
        // The whole image is decoded at full size, so memory use grows with its pixel count.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            throw new IOException("Cannot decode " + file);
        }
        Matrix matrix = new Matrix();
        // An image with normal orientation rotates by 0 and is still re-encoded and copied.
        matrix.postRotate(GetExifOrientationInDegrees(file.getPath()));
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The copy keeps the source name behind a prefix, so "IMG_1.jpg" becomes
        // "upright_IMG_1.jpg" and replaces any earlier copy of that name.
        File out = new File(context.getCacheDir(), "upright_" + file.getName());
        OutputStream stream = new FileOutputStream(out);
        try {
            // The copy is always JPEG, whatever the source format. compress writes no EXIF, so
            // viewers will not rotate the copy a second time.
            upright.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
        } finally {
            stream.close();
        }
        return out;
    }
}
