/*
 * Defines the SQLite schema for two local tables, one of users and one of lists, and hands out one
 * shared helper through getInstance. The framework calls onCreate on first open to run both create
 * statements, and onUpgrade when the stored version is older than DATABASE_VERSION. An upgrade
 * drops both tables and recreates them, so every local row is lost. The column-name constants are
 * public so that data sources build their queries against the same names.
 */
package com.welretec.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welretec.android.utils.KSLog;

public class KSDatabase extends SQLiteOpenHelper {

	/**
	 * Created on the first getInstance call and reused afterwards, so every data source that asks
	 * for it shares the same helper.
	 */
	private static KSDatabase instance = null;

	public static final String TABLE_USERS = "users";
	/**
	 * Shared by both tables as the autoincrement row key, separate from the userId and listId
	 * values that callers supply.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_USERS_USER_ID = "userId";
	public static final String COLUMN_USERS_CONNECTION_ID = "connectionId";
	public static final String COLUMN_USERS_CONNECTION_USER_ID = "connectionUserId";
	public static final String COLUMN_USERS_FIRST_NAME = "firstName";
	public static final String COLUMN_USERS_LAST_NAME = "lastName";
	public static final String COLUMN_USERS_EMAIL = "email";
	public static final String COLUMN_USERS_MOBILE_NUMBER = "mobileNumber";
	public static final String COLUMN_USERS_PROFILE_PIC_LARGE = "profilePicLarge";

	public static final String TABLE_LISTS = "lists";
	public static final String COLUMN_LISTS_LIST_ID = "listId";
	public static final String COLUMN_LISTS_USER_ID = "userId";
	public static final String COLUMN_LISTS_NAME = "name";
	
	private static final String TAG = "KSDatabase";

	private static final String DATABASE_NAME = "welretec.db";
	/**
	 * Raising this number makes onUpgrade run on the next open, which wipes both tables.
	 */
	private static final int DATABASE_VERSION = 5;

	// Database creation sql statement
	private static final String CREATE_USERS_TABLE = "create table " 
			+ TABLE_USERS + "( " + COLUMN_ID 
			+ " integer primary key autoincrement, " 
			+ COLUMN_USERS_USER_ID + " integer not null, " 
			+ COLUMN_USERS_CONNECTION_ID + " integer, "
			+ COLUMN_USERS_CONNECTION_USER_ID + " integer, "
			+ COLUMN_USERS_FIRST_NAME + " text, " 
			+ COLUMN_USERS_LAST_NAME + " text, "
			+ COLUMN_USERS_EMAIL + " text not null, "
			+ COLUMN_USERS_MOBILE_NUMBER + " text, "
			+ COLUMN_USERS_PROFILE_PIC_LARGE + " text);";
	
	/**
	 * listId is not declared unique here, so one row per listId holds only if callers insert
	 * through createOrUpdate.
	 */
	private static final String CREATE_LISTS_TABLE = "create table " 
			+ TABLE_LISTS + "( " + COLUMN_ID 
			+ " integer primary key autoincrement, " 
			+ COLUMN_LISTS_LIST_ID + " integer not null, " 
			+ COLUMN_LISTS_USER_ID + " integer not null, " 
			+ COLUMN_LISTS_NAME + " text not null);";

	public static KSDatabase getInstance(Context context) {
		
		if (instance == null) {
			// The helper keeps the context from the first call; contexts passed on later calls are
			// ignored.
			instance = new KSDatabase(context);
		}
		
		return instance;
	}
	
	public KSDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_USERS_TABLE);
		database.execSQL(CREATE_LISTS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		KSLog.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTS);
		// The drops must come first, because the plain create table statements in onCreate fail if
		// the tables still exist.
		onCreate(db);
	}

}
