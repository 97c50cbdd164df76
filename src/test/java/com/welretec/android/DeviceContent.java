/*
 * Backs content URIs with in-memory rows for Robolectric. install() registers this one provider
 * class for two authorities and empties the shared static map. add() and insert() append rows
 * under the URI's full string, and query() reads them back as a MatrixCursor. The map is static
 * and shared by every authority, so install() must run before a test seeds rows, or rows from an
 * earlier test stay visible. photo() makes image bytes that tests can store as device content.
 */
package com.welretec.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/** The test device's media store and address book: rows per content URI; a contact's details by its id. */
public class DeviceContent extends ContentProvider {
    /**
     * Keyed by the whole URI string, so a query must use exactly the URI the rows were added
     * under; a parent or child URI sees none of them. Each list keeps insertion order, which is
     * also the order query() returns.
     */
    public static final Map<String, List<ContentValues>> rows = new HashMap<>();

    /** Registers the providers of the media store and of the contacts, holding no rows yet. */
    public static void install() {
        // Emptied before registering so that each test starts from no rows, whatever an earlier
        // test added.
        rows.clear();
        Robolectric.setupContentProvider(DeviceContent.class, "media");
        Robolectric.setupContentProvider(DeviceContent.class, "com.android.contacts");
    }

    /** A small JPEG of one colour, as a photo on the device or uploaded from one. */
    public static byte[] photo(int rgb) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A row of column and value pairs. */
    public static void add(Uri uri, Object... pairs) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Pairs must alternate column name then value. Every value is stored as a string via
            // String.valueOf, so 7 becomes "7" and a null value becomes the text "null".
            row.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        rows.computeIfAbsent(uri.toString(), k -> new ArrayList<>()).add(row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Columns come only from the projection; a column that a row lacks yields null in that
        // cell.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows.getOrDefault(uri.toString(), List.of())) {
            String contact = row.getAsString(ContactsContract.Data.CONTACT_ID);
            // The contact-id filter applies only when both selection and args are given and the
            // selection mentions the contact-id column; it compares args[0] with the row's stored
            // string, and rows without a contact id always pass. Example: args {"3"} over rows
            // with contact ids 3 and 4 plus one row without an id returns two rows.
            if (args != null && selection != null && selection.contains(ContactsContract.Data.CONTACT_ID)
                    && contact != null && !args[0].equals(contact)) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> list = rows.computeIfAbsent(uri.toString(), k -> new ArrayList<>());
        list.add(values);
        // The returned id is the list's new size: the third insert under a URI returns that URI
        // with "/3" appended.
        return Uri.withAppendedPath(uri, String.valueOf(list.size()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Rows are only ever appended; delete and update report zero rows touched and change
        // nothing.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
