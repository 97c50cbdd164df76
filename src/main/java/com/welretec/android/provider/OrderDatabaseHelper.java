/*
 * Creates and opens the SQLite file that stores buffered order messages, and hands out one shared
 * helper for the whole process. The table's UNIQUE columns are what let the content provider
 * detect repeated orders.
 */
package com.welretec.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OrderDatabaseHelper extends SQLiteOpenHelper
{
    static final String orderTable = "orderbuffer";
    /**
     * Created on the first getInstance call. The context and factory passed by later callers are
     * ignored.
     */
    private static OrderDatabaseHelper instance;
    /**
     * orderid and ordermessage are each unique on their own, so a second row repeating either one
     * fails to insert.
     */
    private String createTableSql = "CREATE TABLE IF NOT EXISTS " + orderTable +
            " (_id INTEGER PRIMARY KEY  AUTOINCREMENT, orderid TEXT UNIQUE, ordermessage TEXT UNIQUE);";
    private static String logTag = "LightDatabaseHelper";

    private static final String dbName = "light.db";
    /**
     * Raising this value makes existing databases run onUpgrade on their next open.
     */
    private static final int DB_VERSION = 2;

    private OrderDatabaseHelper(Context context,
                             SQLiteDatabase.CursorFactory factory) {
        super(context, dbName, factory, DB_VERSION);

    }

    public static OrderDatabaseHelper getInstance(Context context, SQLiteDatabase.CursorFactory factory) {
        if (instance == null) {
            instance = new OrderDatabaseHelper(context, factory);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /* simply destroy data and create table when schema is upgraded */
        db.execSQL("DROP TABLE IF EXISTS " + orderTable);
        // Because the table is dropped first, every order still waiting to be sent is lost on
        // upgrade.
        onCreate(db);
    }
}
