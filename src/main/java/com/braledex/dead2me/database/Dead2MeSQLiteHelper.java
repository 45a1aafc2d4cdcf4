/*
 * Defines the schema ContactsDataSource works against: table and column names, the column
 * positions it reads by, and two tables with identical columns, contacts and fragments.
 * SQLiteOpenHelper calls onCreate for a new database file, which builds both tables at version 2,
 * and onUpgrade when an older file is opened, which adds the fragments table.
 */
package com.braledex.dead2me.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Dead2MeSQLiteHelper extends SQLiteOpenHelper {

	
	public static final String TABLE_CONTACTS = "contacts";
	public static final String TABLE_FRAGMENTS = "fragments";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PHONE_NUMBER = "phone_number";
	public static final String COLUMN_CALL_COUNT = "call_count";
	public static final String COLUMN_SMS_COUNT = "sms_count";
	public static final String COLUMN_LAST_UPDATE = "last_update";
	public static final String COLUMN_CREATE = "create_date";
	public static final String COLUMN_LAST_MESSAGE = "last_message";
	public static final String COLUMN_CUSTOM_MESSAGE = "custom_message";

	
	/**
	 * Positions of each column both in the allColumns projection of ContactsDataSource and in the
	 * table definitions; moving a column requires updating all of them together.
	 */
	public static final Integer INDEX_ID = 0;
	public static final Integer INDEX_NAME = 1;
	public static final Integer INDEX_PHONE_NUMBER = 2;	
	public static final Integer INDEX_CALL_COUNT = 3;
	public static final Integer INDEX_SMS_COUNT = 4;
	public static final Integer INDEX_LAST_UPDATE = 5;
	public static final Integer INDEX_CREATE = 6;
	public static final Integer INDEX_LAST_MESSAGE = 7;
	public static final Integer INDEX_CUSTOM_MESSAGE = 8;

	private static final String DATABASE_NAME = "com.braledex.dead2me.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the new value on the next open, so
	 * onUpgrade needs a matching case.
	 */
	private static final int DATABASE_VERSION = 2;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_CONTACTS 
			+ "(" + COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_NAME
			+ " text not null, "
			+ COLUMN_PHONE_NUMBER
			+ " text not null, "
			+ COLUMN_CALL_COUNT
			+ " INTEGER default 0, "
			+ COLUMN_SMS_COUNT
			+ " INTEGER default 0, "
			+ COLUMN_LAST_UPDATE
			+ " INTEGER NOT NULL DEFAULT (strftime('%s','now')),"
			+ COLUMN_CREATE
			+ " INTEGER NOT NULL DEFAULT (strftime('%s','now')),"
			+ COLUMN_LAST_MESSAGE
			+ " INTEGER NOT NULL DEFAULT (strftime('%s','now')),"
			+ COLUMN_CUSTOM_MESSAGE
			+ " text"
			+ ");";
	
	/**
	 * Same columns as the contacts table, so allColumns and cursorToContact serve both tables. The
	 * three timestamp columns default to strftime('%s','now'), the current Unix time in seconds,
	 * whenever an insert leaves them out.
	 */
	private static final String DATABASE_FRAGMENT_CREATE = "create table "
			+ TABLE_FRAGMENTS
			+ "(" + COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_NAME
			+ " text not null, "
			+ COLUMN_PHONE_NUMBER
			+ " text not null, "
			+ COLUMN_CALL_COUNT
			+ " INTEGER default 0, "
			+ COLUMN_SMS_COUNT
			+ " INTEGER default 0, "
			+ COLUMN_LAST_UPDATE
			+ " INTEGER NOT NULL DEFAULT (strftime('%s','now')),"
			+ COLUMN_CREATE
			+ " INTEGER NOT NULL DEFAULT (strftime('%s','now')),"
			+ COLUMN_LAST_MESSAGE
			+ " INTEGER NOT NULL DEFAULT (strftime('%s','now')),"
			+ COLUMN_CUSTOM_MESSAGE
			+ " text"
			+ ");";
	
	
	public Dead2MeSQLiteHelper(Context context) {
		
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
	}

	 
	@Override	
	public void onCreate(SQLiteDatabase database) {
		// A fresh install gets both tables here, so onUpgrade never runs for it.
		database.execSQL(DATABASE_CREATE);
		database.execSQL(DATABASE_FRAGMENT_CREATE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(Dead2MeSQLiteHelper.class.getName(),
		        "Upgrading database from version " + oldVersion + " to "
		                + newVersion + ", which will destroy all old data");
		// Switches on the target version: opening a version 1 database creates only the fragments
		// table, and the existing contacts table and its rows are left as they are.
		switch (newVersion) {
		case 2:
			db.execSQL(DATABASE_FRAGMENT_CREATE);
		}
		
	}

}
