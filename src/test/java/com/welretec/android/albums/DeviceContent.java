package com.welretec.android.albums;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/** The device's media store and address book for a test: rows per content URI, as the device holds them. */
public class DeviceContent extends ContentProvider {
    static final Map<String, List<Map<String, Object>>> rows = new HashMap<>();

    /** Registers the providers of the media store and of the contacts, holding no rows yet. */
    static void install() {
        rows.clear();
        Robolectric.setupContentProvider(DeviceContent.class, "media");
        Robolectric.setupContentProvider(DeviceContent.class, "com.android.contacts");
    }

    static void add(Uri uri, Object... pairs) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            row.put((String) pairs[i], pairs[i + 1]);
        }
        rows.computeIfAbsent(uri.toString(), k -> new ArrayList<>()).add(row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows.getOrDefault(uri.toString(), List.of())) {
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
        Map<String, Object> row = new HashMap<>();
        for (String key : values.keySet()) {
            row.put(key, values.get(key));
        }
        rows.computeIfAbsent(uri.toString(), k -> new ArrayList<>()).add(row);
        return Uri.withAppendedPath(uri, String.valueOf(rows.get(uri.toString()).size()));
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
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
