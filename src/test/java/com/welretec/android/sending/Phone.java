package com.welretec.android.sending;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/** The test device's media store and address book: rows per content URI; a contact's details by its id. */
public class Phone extends ContentProvider {
    static final Map<String, List<ContentValues>> rows = new HashMap<>();

    static void install() {
        rows.clear();
        Robolectric.setupContentProvider(Phone.class, "media");
        Robolectric.setupContentProvider(Phone.class, "com.android.contacts");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows.getOrDefault(uri.toString(), List.of())) {
            if (args != null && selection != null && selection.contains(ContactsContract.Data.CONTACT_ID)
                    && !args[0].equals(row.getAsString(ContactsContract.Data.CONTACT_ID))) {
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
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
