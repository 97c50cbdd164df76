/*
 * Reads and writes rows of the lists table through the shared database helper. open must be called
 * before any other method, because every query goes through the database field it sets; close does
 * nothing, so the shared database stays open. createOrUpdate is the upsert path: it counts rows
 * with the same listId and then routes to updateList or createList. The read methods filter by
 * userId and map each row to a KSList with cursorToList.
 */
package com.welretec.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.welretec.android.models.KSList;
import com.welretec.android.utils.KSLog;

import java.util.ArrayList;
import java.util.List;

public class KSListsDataSource {
	
	private static final String TAG = "KSListsDataSource";

	// Database fields
	private SQLiteDatabase database;
	private KSDatabase dbHelper;

	/**
	 * The order matters: cursorToList reads column 0 as listId, 1 as userId and 2 as name.
	 */
	private String[] allColumns = { KSDatabase.COLUMN_LISTS_LIST_ID,
			KSDatabase.COLUMN_LISTS_USER_ID, KSDatabase.COLUMN_LISTS_NAME };

	public KSListsDataSource(Context context) {
		dbHelper = KSDatabase.getInstance(context);
	}

	/**
	 * The first call may create or upgrade the database file through the helper's onCreate or
	 * onUpgrade.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
	}

	public void createList(KSList tempList) {
		
		ContentValues values = new ContentValues();
		
		values.put(KSDatabase.COLUMN_LISTS_LIST_ID, tempList.listId);
		values.put(KSDatabase.COLUMN_LISTS_USER_ID, tempList.userId);
		values.put(KSDatabase.COLUMN_LISTS_NAME, tempList.name);

		database.insert(KSDatabase.TABLE_LISTS, null, values);
	}
	
	public void updateList(KSList tempList) {
		
		ContentValues values = new ContentValues();

		values.put(KSDatabase.COLUMN_LISTS_LIST_ID, tempList.listId);
		values.put(KSDatabase.COLUMN_LISTS_USER_ID, tempList.userId);
		values.put(KSDatabase.COLUMN_LISTS_NAME, tempList.name);

		// Matches on listId, so every row with that listId receives the same values; the count of
		// updated rows is not used.
		database.update(KSDatabase.TABLE_LISTS, values, KSDatabase.COLUMN_LISTS_LIST_ID + " = ?",
				new String[] { String.valueOf(tempList.getListId()) });
	}
	
	public void createOrUpdate(KSList tempList) {
		
		long listId = tempList.getListId();
		
		// Used only as an existence check; only the row count is read before the cursor is closed.
		Cursor cursor = database.query(KSDatabase.TABLE_LISTS,
				allColumns, KSDatabase.COLUMN_LISTS_LIST_ID + " = " + listId, null,
				null, null, null);

		int count = cursor.getCount();
		
		cursor.close();
		
		// For example, if a row with listId 7 exists, count is 1 and that row is updated; if none
		// exists, count is 0 and a new row is inserted.
		if (count > 0) {
			updateList(tempList);
		} else {
			createList(tempList);
		}
	}
	
	public void deleteList(KSList tempList) {
		
		long id = tempList.getListId();
		
		deleteListById(id);
	}
	
	public void deleteListById(long listId) {
		
		KSLog.d(TAG, "List deleted with list id: " + listId);
		
		// Deleting a listId that has no row removes nothing and raises no error.
		database.delete(KSDatabase.TABLE_LISTS, KSDatabase.COLUMN_LISTS_LIST_ID + " = " + listId, null);
	}
	
	public int getNumberOfListsForUserId(long userId) {
		
		int count = 0;
		Cursor cursor = database.query(KSDatabase.TABLE_LISTS, 
				new String[] { KSDatabase.COLUMN_LISTS_LIST_ID },
						KSDatabase.COLUMN_LISTS_USER_ID + "= ?",
						new String[] { String.valueOf(userId) }, null, null, null);
		
		count = cursor.getCount();
		cursor.close();
		
		return count;
	}
	
	public ArrayList<Long> getAllListIds(long userId) {
		
		ArrayList<Long> listIds = new ArrayList<Long>();
		Cursor cursor = database.query(KSDatabase.TABLE_LISTS, 
				new String[] { KSDatabase.COLUMN_LISTS_LIST_ID }, 
				KSDatabase.COLUMN_LISTS_USER_ID + "= ?", 
				new String[] { String.valueOf(userId) },
				null, null, KSDatabase.COLUMN_LISTS_LIST_ID + " ASC");
		
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			long listId = cursor.getLong(0);
			listIds.add(listId);
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return listIds;
	}

	public List<KSList> getAllLists(long userId) {
		
		List<KSList> lists = new ArrayList<KSList>();
		// The leading true makes this a distinct query, so rows identical in all three columns
		// appear only once, ordered by name.
		Cursor cursor = database.query(true, KSDatabase.TABLE_LISTS, allColumns,
				KSDatabase.COLUMN_LISTS_USER_ID + "= ?",
				new String[] { String.valueOf(userId) }, null, null,
				KSDatabase.COLUMN_LISTS_NAME + " ASC", null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			
			KSList tempList = cursorToList(cursor);
			lists.add(tempList);
			cursor.moveToNext();
		}

		cursor.close();
		return lists;
	}

	/**
	 * The cursor must be on a row whose columns follow the allColumns projection.
	 */
	private KSList cursorToList(Cursor cursor) {
		
		KSList list = new KSList();
		
		list.setListId(cursor.getLong(0));
		list.setUserId(cursor.getLong(1));
		list.setName(cursor.getString(2));
		
		return list;
	}

}
