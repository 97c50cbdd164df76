/*
 * Stores and reads user rows in the "users" table of a SQLite database taken from KSDatabase.
 * open() must run before any other method, since it sets the database field that every read and
 * write uses. Rows are grouped by connectionUserId: lists and counts filter on it, and
 * createOrUpdate checks for an existing (userId, connectionUserId) row to choose between insert
 * and update. cursorToUser reads columns by position, so it depends on the order of allColumns.
 */
package com.welretec.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.welretec.android.models.KSUser;

import java.util.ArrayList;
import java.util.List;

public class KSUsersDataSource {
    /**
     * Null until open() runs; every method except the constructor and close() uses it without a
     * null check.
     */
    private SQLiteDatabase database;
    private KSDatabase dbHelper;

    /**
     * cursorToUser reads columns by index in exactly this order (0 userId … 7 profilePicLarge), so
     * a reorder here must be matched there.
     */
    private String[] allColumns = {
            "userId",
            "firstName",
            "lastName",
            "email",
            "mobileNumber",
            "connectionId",
            "connectionUserId",
            "profilePicLarge"
    };

    public KSUsersDataSource(Context context) {
        // Only keeps the helper; no database is opened until open().
        dbHelper = KSDatabase.getInstance(context);
    }

    public void open() throws SQLException {
        // Call this before any query, insert, update or delete.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {}

    public void createUser(KSUser user) {
        ContentValues values = new ContentValues();

        values.put("userId", user.userId);
        // For an email-only user the name columns are left out of the insert, so they take
        // whatever the table definition gives them.
        if (!user.isEmailOnly()) {
            values.put("firstName", user.firstName);
            values.put("lastName", user.lastName);
        }

        values.put("connectionId", user.connectionId);
        values.put("connectionUserId", user.connectionUserId);
        values.put("email", user.email);
		values.put("profilePicLarge", user.profilePicLarge);
        // The mobile number is written only when present.
        if (user.mobileNumber != null) {
            values.put("mobileNumber", user.mobileNumber);
        }

        // SQLiteDatabase.insert returns the new row id, or -1 on error, rather than throwing; the
        // result is not used here.
        database.insert("users", null, values);
    }

    public void updateUser(KSUser user) {
        ContentValues values = new ContentValues();

        values.put("userId", user.userId);
        // Leaving a column out of an update keeps its stored value, so an email-only user, or a
        // null mobile number, does not clear the names or number already stored.
        if (!user.isEmailOnly()) {
            values.put("firstName", user.firstName);
            values.put("lastName", user.lastName);
        }

        if (user.mobileNumber != null) {
            values.put("mobileNumber", user.mobileNumber);
        }

        values.put("connectionId", user.connectionId);
        values.put("connectionUserId", user.connectionUserId);
        values.put("email", user.email);
        values.put("profilePicLarge", user.profilePicLarge);

        // Matches on userId and connectionUserId, so only this owner's row for the userId is updated.
        database.update("users", values, "userId = ? AND connectionUserId = ?",
                new String[] {String.valueOf(user.getUserId()),
                        String.valueOf(user.connectionUserId)});
    }

    /**
     * The existence check uses the connectionUserId argument, while updateUser matches on
     * user.connectionUserId; both refer to the same row only when these are equal.
     */
    public void createOrUpdate(KSUser user, long connectionUserId) {
        long userId = user.getUserId();

        Cursor cursor = database.query("users", allColumns,
                "userId" + " = ? AND " +
                        "connectionUserId" + " = ? ",
                new String[]{String.valueOf(userId), String.valueOf(connectionUserId)},
                null, null, null);

        // Only the count matters; the cursor is closed before writing. Example: a row already
        // stored for userId 5 under owner 7 gives size 1, so updateUser runs.
        int size = cursor.getCount();
        cursor.close();

        if (size > 0) {
            updateUser(user);
        } else {
            createUser(user);
        }
    }

    /**
     * Deletes by userId alone, so this user's rows under every connectionUserId are removed, not
     * only one owner's.
     */
    public void deleteUser(KSUser user) {
        long id = user.getUserId();
        deleteUserById(id);
        database.delete("users", "userId" + " = " + id, null);
    }

    public void deleteUserById(long userId) {
        // The id is a long concatenated into the where clause, so it can only add digits and a
        // sign.
        database.delete("users", "userId" + " = " + userId, null);
    }

    /**
     * The argument is matched against connectionUserId, not userId, so this counts the users
     * stored for that owner.
     */
    public int getNumberOfUsersForUserId (long userId) {
        int size = 0;
        Cursor cursor = database.query("users", new String[]{"userId"},
                "connectionUserId" + "= ?", new String[]{String.valueOf(userId)},
                null, null, null);

        size = cursor.getCount();
        cursor.close();

        return size;
    }

    public ArrayList<Long> getAllUserIds (long connectionUserId) {
        ArrayList<Long> userIds = new ArrayList<Long>();
        long id;

        Cursor cursor = database.query("users", new String[] {"userId"},
                "connectionUserId" + "= ?", new String[]{String.valueOf(connectionUserId)},
                null, null, "userId ASC");
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list comes back.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            id = cursor.getLong(0);
            userIds.add(id);
            cursor.moveToNext();
        }
        cursor.close();
        return userIds;
    }

    public List<KSUser> getAllUsers(long connectionUserId) {
        List<KSUser> users = new ArrayList<KSUser>();

        // The distinct flag drops rows identical in all eight columns; SQLite sorts NULL first
        // names first in ascending order.
        Cursor cursor = database.query(true, "users", allColumns, "connectionUserId" + "= ?",
                new String[]{String.valueOf(connectionUserId)},
                null, null, "firstName" + " ASC", null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            KSUser tempUser = cursorToUser(cursor);
            users.add(tempUser);
            cursor.moveToNext();
        }

        cursor.close();

        return users;
    }

    /**
     * Needs the cursor on a row from a query over allColumns, because it reads by index.
     */
    private KSUser cursorToUser(Cursor cursor) {
        KSUser user = new KSUser();
        user.setUserId(cursor.getLong(0));
        user.setFirstName(cursor.getString(1));
        user.setLastName(cursor.getString(2));
        user.setEmail(cursor.getString(3));
        user.setMobileNumber(cursor.getString(4));
        user.setConnectionId(cursor.getLong(5));
        user.setConnectionUserId(cursor.getLong(6));
		user.setProfilePicLarge(cursor.getString(7));

        return user;
    }
}
