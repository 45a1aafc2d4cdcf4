/*
 * Stands in for the contacts provider. Every query returns a cursor with contact id, number and
 * display name columns, but it has rows only for a phone query whose first argument is 7, so any
 * other id, such as 8, yields none. delete records the URI and reports one row, so tests can check
 * what was deleted.
 */
package com.braledex.dead2me;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

/** The device's contacts as the test sets them: contact 7 has two numbers, contact 8 none. */
public class ContactsProvider extends ContentProvider {

	final List<Uri> deleted = new ArrayList<Uri>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME });
		if (uri.equals(Phone.CONTENT_URI) && "7".equals(args[0])) {
			// The two numbers use different formats, so tests see how the app normalizes each.
			cursor.addRow(new Object[] { 7, "+1 555-123-4567", "Ex" });
			cursor.addRow(new Object[] { 7, "(555) 765-4321", "Ex" });
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		deleted.add(uri);
		return 1;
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
