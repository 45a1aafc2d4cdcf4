/*
 * Stands in for the call log with an in-memory SQLite table holding the columns the app reads.
 * Tests insert rows with add, while query and delete pass the selection straight to SQLite and
 * ignore the URI. last keeps the most recent cursor handed out, so a test can check that the app
 * closed it.
 */
package com.braledex.dead2me;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog.Calls;

/** The device's call log, kept in memory: rows the test adds, read and deleted as the app asks. */
public class CallLogProvider extends ContentProvider {

	private SQLiteDatabase db;
	Cursor last;

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so each provider instance starts empty.
		db = SQLiteDatabase.create(null);
		db.execSQL("create table calls (" + Calls.NUMBER + " text, " + Calls.TYPE + " integer, " + Calls.CACHED_NAME
				+ " text, " + Calls.CACHED_NUMBER_TYPE + " integer, " + Calls.DATE + " integer)");
		return true;
	}

	void add(String number, int type, String name, long date) {
		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, number);
		values.put(Calls.TYPE, type);
		values.put(Calls.CACHED_NAME, name);
		// Every row gets the same cached number type, 2.
		values.put(Calls.CACHED_NUMBER_TYPE, 2);
		values.put(Calls.DATE, date);
		db.insert("calls", null, values);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// Kept in last before being returned, so the caller's cursor and the test's are the same
		// object.
		return last = db.query("calls", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("calls", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
