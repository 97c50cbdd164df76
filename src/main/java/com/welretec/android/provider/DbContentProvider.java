/*
 * Exposes the single order buffer table to other components through content URIs, backed by the
 * shared OrderDatabaseHelper. Every operation first matches the URI, and only the path "order"
 * under this authority is accepted; anything else throws IllegalArgumentException. Insert, update
 * and delete call notifyChange on the URI they received, and query registers its cursor on that
 * URI, so observers of a cursor are told to reload after any write. Insert relies on update when
 * it hits a uniqueness conflict.
 */
package com.welretec.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class DbContentProvider extends ContentProvider {

    /**
     * Static and set in onCreate, so every operation depends on onCreate having run first.
     */
    private static OrderDatabaseHelper dbHelper;
    private Context context;
    private static final String logTag = DbContentProvider.class.getSimpleName();

    private static final int ORDER = 100;

    private static final UriMatcher uriMatcher = buildUriMatcher();

    /**
     * The authority string must match the one ProviderContract uses to build its order URI, or
     * every call from the service falls through to the default branch.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.welretec.android.contentprovider";

        matcher.addURI(authority, "order", ORDER);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        context = getContext();
        dbHelper = OrderDatabaseHelper.getInstance(context, null);
        return false;
    }

    /**
     * Handles query requests from clients.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Using SQLiteQueryBuilder instead of query() method
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Projection, selection and sort order go straight to SQLite; a null projection returns
        // all columns.
        switch (uriMatcher.match(uri)) {
            case ORDER: {
                queryBuilder.setTables(OrderDatabaseHelper.orderTable);

                // Make the query.
                Cursor orderCursor = queryBuilder.query(db, projection,
                        selection, selectionArgs, null, null, sortOrder);
                // Ties the cursor to the requested URI so notifyChange calls from insert, update
                // and delete mark it for reloading.
                orderCursor.setNotificationUri(context.getContentResolver(), uri);

                return orderCursor;
            }

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int match = uriMatcher.match(uri);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri newUri;

        switch (match) {
            case ORDER: {
                long id = 0;

                try {
                    // With CONFLICT_FAIL, a row whose orderid or ordermessage already exists
                    // throws instead of being inserted, and control moves to the catch block.
                    id = db.insertWithOnConflict(OrderDatabaseHelper.orderTable, null, values, SQLiteDatabase.CONFLICT_FAIL);
                }
                catch (Exception e)
                {
                    // Falls back to overwriting the row that has the same message. For example,
                    // storing the same message twice updates the existing row, and the call
                    // returns a URI ending in 0. If the conflict came from orderid alone, no row
                    // matches the message, update returns 0, and insert returns null.
                    if (update(uri, values, "ordermessage = ?", new String[] {values.getAsString("ordermessage")}) == 0) {
                        return null;
                    }
                    return Uri.parse(OrderDatabaseHelper.orderTable + "/" + 0);
                }

                context.getContentResolver().notifyChange(uri, null);
                // Built from the table name and the row id, e.g. orderbuffer/7, rather than from
                // the content URI.
                newUri = Uri.parse(OrderDatabaseHelper.orderTable + "/" + id);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        int rowsDeleted;
        switch (uriMatcher.match(uri)) {
            case ORDER:
                // A null selection deletes every row. notifyChange runs even when nothing was
                // deleted.
                rowsDeleted = db
                        .delete(OrderDatabaseHelper.orderTable, selection,
                                selectionArgs);
                context.getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int match = uriMatcher.match(uri);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsUpdated;

        switch (match) {
            case ORDER: {
                rowsUpdated = db.update(OrderDatabaseHelper.orderTable, values, selection, selectionArgs);
                context.getContentResolver().notifyChange(uri, null);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return rowsUpdated;
    }

}
