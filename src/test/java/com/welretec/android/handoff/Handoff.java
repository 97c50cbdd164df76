/*
 * Static helpers for the hand-off tests: making a photo file, pointing the order database at the
 * current application, counting order rows, and posting JSON with the partner key. The database
 * helper must run before anything touches the order provider in a test, and the row count reads
 * through the same provider the app uses.
 */
package com.welretec.android.handoff;

import android.content.Context;
import android.database.Cursor;

import com.welretec.android.provider.DbContentProvider;
import com.welretec.android.provider.OrderDatabaseHelper;
import com.welretec.android.provider.ProviderContract;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** Shared steps of the hand-off and print SDK tests. */
public final class Handoff {
    /**
     * Only static helpers; no instances.
     */
    private Handoff() {
    }

    /** A 640x480 JPEG photo in the app's files, as the media picker leaves them; its path. */
    public static String photo(Context context, String name, Color color) throws IOException {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 640; x++) {
            for (int y = 0; y < 480; y++) {
                // The left half, x below 320, takes the given color and the right half is white,
                // so photos made with different colors differ. For example, x = 100 is colored and
                // x = 400 is white.
                image.setRGB(x, y, x < 320 ? color.getRGB() : Color.WHITE.getRGB());
            }
        }
        File file = new File(context.getFilesDir(), name);
        ImageIO.write(image, "jpeg", file);
        return file.getAbsolutePath();
    }

    /**
     * The order database helper and the provider keep one static database each, as in one app
     * process; every test runs in a new application, so both are pointed at its database.
     */
    public static void freshOrderDatabase(Context context) throws Exception {
        // Clearing the helper's static instance first makes getInstance build a helper for this
        // context instead of returning the previous one.
        Field instance = OrderDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field helper = DbContentProvider.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        // The provider's static dbHelper is then pointed at that new helper, so the provider and
        // the helper share one database.
        helper.set(null, OrderDatabaseHelper.getInstance(context, null));
    }

    public static int orderRows(Context context) {
        // A query with no projection, selection or sort returns every row, so the count is the
        // number of buffered orders.
        Cursor c = context.getContentResolver().query(ProviderContract.Order.orderContentUri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** What the SDK page's script does to place the order: a JSON POST with the partner key. */
    public static String post(String url, String apiKey, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The key goes in as "ApiKey=" followed by the key.
        c.setRequestProperty("Authorization", "ApiKey=" + apiKey);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so the body of
        // those replies is read from the error stream. Either way the result looks like "200
        // {...}" or "404 {...}".
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
