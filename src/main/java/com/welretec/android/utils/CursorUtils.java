package com.welretec.android.utils;

import android.database.Cursor;

public class CursorUtils {
	/**
	 * The string in the named column of the cursor's current row.
	 */
	public static String getColumnString(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}
}
