/*
 * Stores and looks up blocked phone numbers in two tables of the same shape: exact numbers in the
 * contacts table and leading digit fragments in the fragments table. Callers construct it with a
 * Context, call open() before any other database method and close() when done, since every query
 * goes through the database field that open() sets. Numbers are reduced to their national digits
 * with libphonenumber before they are stored in or matched against the contacts table. Empty or
 * unparseable input collapses to NO_NUMBER, which the two blocking checks hand to the
 * block-unknown preference.
 */
package com.braledex.dead2me.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.braledex.dead2me.AbstractActivity;
import com.braledex.dead2me.database.dtos.Contact;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ContactsDataSource {

	/**
	 * Returned by the number helpers for null, blank or unparseable input; isBlacklisted and
	 * callingFromBlockedArea compare against it to send such calls to blockUnknown().
	 */
	public static final String NO_NUMBER = "0000000000";
	public static final String tag = "ContactsDataSource";

	private SQLiteDatabase database;
	private Dead2MeSQLiteHelper dbHelper;
	/**
	 * Column order must match the INDEX_* positions in Dead2MeSQLiteHelper, because
	 * cursorToContact reads each value by position rather than by name.
	 */
	private String[] allColumns = { Dead2MeSQLiteHelper.COLUMN_ID,
			Dead2MeSQLiteHelper.COLUMN_NAME,
			Dead2MeSQLiteHelper.COLUMN_PHONE_NUMBER,
			Dead2MeSQLiteHelper.COLUMN_CALL_COUNT,
			Dead2MeSQLiteHelper.COLUMN_SMS_COUNT,
			Dead2MeSQLiteHelper.COLUMN_LAST_UPDATE,
			Dead2MeSQLiteHelper.COLUMN_CREATE,
			Dead2MeSQLiteHelper.COLUMN_LAST_MESSAGE, 
			Dead2MeSQLiteHelper.COLUMN_CUSTOM_MESSAGE };

	/**
	 * Supplies the resources locale, the default shared preferences and, when it is an
	 * AbstractActivity, the event tracking done on contact creation.
	 */
	private Context mContext;

	public ContactsDataSource(Context context) {
		mContext = context;
		dbHelper = new Dead2MeSQLiteHelper(context);
	}

	/**
	 * Must run before any other method here that reads or writes, since they all use the database
	 * field set on this line.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public Contact createContact(String name, String phoneNumber,
			String message) {

		// The region comes from the resources configuration locale, while the lookups parse with
		// Locale.getDefault(), so a stored row only matches later when both regions yield the same
		// national digits.
		String pNumber = getNationalNumber(phoneNumber, mContext.getResources()
				.getConfiguration().locale.getCountry());

		ContentValues values = new ContentValues();
		values.put(Dead2MeSQLiteHelper.COLUMN_NAME, name);
		values.put(Dead2MeSQLiteHelper.COLUMN_PHONE_NUMBER, pNumber);
		// A null message is left out of the insert, so the column stays NULL.
		if (message != null){
			values.put(Dead2MeSQLiteHelper.COLUMN_CUSTOM_MESSAGE, message);
		}
		values.put(Dead2MeSQLiteHelper.COLUMN_CALL_COUNT, 0);
		values.put(Dead2MeSQLiteHelper.COLUMN_SMS_COUNT, 0);
		long insertId = database.insert(Dead2MeSQLiteHelper.TABLE_CONTACTS,
				null, values);

		// Reading the row back by insertId gives the returned Contact its generated id and the
		// timestamp columns that SQLite filled from their defaults.
		Cursor cursor = database.query(Dead2MeSQLiteHelper.TABLE_CONTACTS,
				allColumns, Dead2MeSQLiteHelper.COLUMN_ID + " = " + insertId,
				null, null, null, null);
		cursor.moveToFirst();
		Contact newContact = cursorToContact(cursor);
		// The type is not stored; it only marks on the returned object which table the row came
		// from.
		newContact.setType("phone");
		cursor.close();

		if (mContext instanceof AbstractActivity) {
			((AbstractActivity) mContext).trackEvent("database_action",
					"contact_created", newContact.getPhoneNumber(), null);
		}

		return newContact;

	}

	/**
	 * The fragment is stored as given, with no libphonenumber step; getFragmentMatching tests it
	 * as a prefix of a national number, e.g. a fragment "555" matches "5551234567".
	 */
	public Contact createStartsWith(String name, String numberFragment, String message) {
		ContentValues values = new ContentValues();
		values.put(Dead2MeSQLiteHelper.COLUMN_NAME, name);
		values.put(Dead2MeSQLiteHelper.COLUMN_PHONE_NUMBER, numberFragment);
		if (message != null){
			values.put(Dead2MeSQLiteHelper.COLUMN_CUSTOM_MESSAGE, message);
		}
		values.put(Dead2MeSQLiteHelper.COLUMN_CALL_COUNT, 0);
		values.put(Dead2MeSQLiteHelper.COLUMN_SMS_COUNT, 0);
		long insertId = database.insert(Dead2MeSQLiteHelper.TABLE_FRAGMENTS,
				null, values);

		Cursor cursor = database.query(Dead2MeSQLiteHelper.TABLE_FRAGMENTS,
				allColumns, Dead2MeSQLiteHelper.COLUMN_ID + " = " + insertId,
				null, null, null, null);
		cursor.moveToFirst();
		Contact newContact = cursorToContact(cursor);
		newContact.setType("fragment");
		cursor.close();
		return newContact;
	}

	/**
	 * Adds one to call_count of every contacts row holding the same national number; when no row
	 * matches, the UPDATE changes nothing.
	 */
	public void incrementCallCount(String phoneNumber) {

		String pNumber = getNationalNumber(phoneNumber, Locale.getDefault()
				.getCountry());

		database.execSQL("UPDATE " +

		Dead2MeSQLiteHelper.TABLE_CONTACTS + " SET "

		+ Dead2MeSQLiteHelper.COLUMN_CALL_COUNT + " = "

		+ Dead2MeSQLiteHelper.COLUMN_CALL_COUNT + " + 1"

		+ " WHERE "

		+ Dead2MeSQLiteHelper.COLUMN_PHONE_NUMBER + "= ? ",

		new String[] { pNumber }

		);
	}

	public void incrementSmsCount(String phoneNumber) {

		String pNumber = getNationalNumber(phoneNumber, Locale.getDefault()
				.getCountry());

		database.execSQL("UPDATE " +

		Dead2MeSQLiteHelper.TABLE_CONTACTS + " SET "

		+ Dead2MeSQLiteHelper.COLUMN_SMS_COUNT + " = "

		+ Dead2MeSQLiteHelper.COLUMN_SMS_COUNT + " + 1"

		+ " WHERE "

		+ Dead2MeSQLiteHelper.COLUMN_PHONE_NUMBER + "= ? ",

		new String[] { pNumber }

		);
	}

	/**
	 * Writes the message as given, so passing null clears the column, unlike updateContact, which
	 * keeps the old message when the new one is blank.
	 */
	public void updateCustomMessage(Contact contact, String message) {
		ContentValues values = new ContentValues();
		values.put(Dead2MeSQLiteHelper.COLUMN_CUSTOM_MESSAGE, message);

		database.update(Dead2MeSQLiteHelper.TABLE_CONTACTS,
				values, Dead2MeSQLiteHelper.COLUMN_ID + "=" + contact.getId(),
				null);
	}

	/**
	 * Fragments-table counterpart of updateCustomMessage, with the same null handling.
	 */
	public void updateStartsWithCustomMessage(Contact contact, String message) {
		ContentValues values = new ContentValues();
		values.put(Dead2MeSQLiteHelper.COLUMN_CUSTOM_MESSAGE, message);

		database.update(Dead2MeSQLiteHelper.TABLE_FRAGMENTS,
				values, Dead2MeSQLiteHelper.COLUMN_ID + "=" + contact.getId(),
				null);
	}

	public void updateContact(Contact contact) {
		ContentValues values = new ContentValues();
		values.put(Dead2MeSQLiteHelper.COLUMN_NAME, contact.getName());
		// The number is written as is, so callers must pass national digits for getContactByNumber
		// and isBlacklisted to keep finding the row.
		values.put(Dead2MeSQLiteHelper.COLUMN_PHONE_NUMBER,
				contact.getPhoneNumber());
		// A null or blank message is skipped rather than written, so the stored message survives
		// the update.
		if (contact.getCustomMessage() != null
				&& contact.getCustomMessage().trim().length() > 0) {

			values.put(Dead2MeSQLiteHelper.COLUMN_CUSTOM_MESSAGE,
					contact.getCustomMessage());
		}

		database.update(Dead2MeSQLiteHelper.TABLE_CONTACTS,
				values, Dead2MeSQLiteHelper.COLUMN_ID + "=" + contact.getId(),
				null);
	}

	public void updateStartsWith(Contact contact) {
		ContentValues values = new ContentValues();
		values.put(Dead2MeSQLiteHelper.COLUMN_NAME, contact.getName());
		values.put(Dead2MeSQLiteHelper.COLUMN_PHONE_NUMBER,
				contact.getPhoneNumber());
		if (contact.getCustomMessage() != null
				&& contact.getCustomMessage().trim().length() > 0) {
			values.put(Dead2MeSQLiteHelper.COLUMN_CUSTOM_MESSAGE,
					contact.getCustomMessage());
		}

		database.update(Dead2MeSQLiteHelper.TABLE_FRAGMENTS,
				values, Dead2MeSQLiteHelper.COLUMN_ID + "=" + contact.getId(),
				null);
	}

	public void deleteContact(Contact contact) {
		deleteContact(contact.getId());
	}

	public void deleteStartsWith(Contact contact) {
		deleteStartsWith(contact.getId());
	}

	public void deleteContact(Long contactId) {

		System.out.println("Comment deleted with id: " + contactId);
		database.delete(Dead2MeSQLiteHelper.TABLE_CONTACTS,
				Dead2MeSQLiteHelper.COLUMN_ID + " = " + contactId, null);
	}

	public void deleteStartsWith(Long contactId) {
		System.out.println("Comment deleted with id: " + contactId);
		database.delete(Dead2MeSQLiteHelper.TABLE_FRAGMENTS,
				Dead2MeSQLiteHelper.COLUMN_ID + " = " + contactId, null);
	}

	public List<Contact> getAllContacts() {
		List<Contact> contacts = new ArrayList<Contact>();

		Cursor cursor = database.query(Dead2MeSQLiteHelper.TABLE_CONTACTS,
				allColumns, null, null, null, null, null);

		// On an empty result moveToFirst leaves the cursor after the last row, so the loop runs
		// zero times and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Contact contact = cursorToContact(cursor);
			contact.setType("phone");
			contacts.add(contact);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return contacts;
	}

	public List<Contact> getFragmentList() {
		List<Contact> contacts = new ArrayList<Contact>();

		// No ORDER BY is given; getFragmentMatching takes the first match in this order when more
		// than one fragment fits.
		Cursor cursor = database.query(Dead2MeSQLiteHelper.TABLE_FRAGMENTS,
				allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Contact contact = cursorToContact(cursor);
			contact.setType("fragment");
			contacts.add(contact);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return contacts;
	}

	public void updateMessageSentDate(Contact contact) {

		Date now = Calendar.getInstance().getTime();
		// Divides milliseconds by 1000 to store seconds, the same unit as the strftime('%s','now')
		// column defaults, e.g. 1,234,567 ms becomes 1,234.
		long sqliteDate = now.getTime() / 1000;
		database.execSQL("UPDATE " +

		Dead2MeSQLiteHelper.TABLE_CONTACTS + " SET "

		+ Dead2MeSQLiteHelper.COLUMN_LAST_MESSAGE + " = ?" + " WHERE "

		+ Dead2MeSQLiteHelper.COLUMN_ID + "= ? ", new String[] {

		String.valueOf(sqliteDate), String.valueOf(contact.getId())

		});

	}

	public Contact getContactByNumber(String number) {

		Contact contact = null;

		String pNumber = getNationalNumber(number, Locale.getDefault()
				.getCountry());

		Cursor cursor = database.query(Dead2MeSQLiteHelper.TABLE_CONTACTS,
				allColumns, Dead2MeSQLiteHelper.COLUMN_PHONE_NUMBER + "= ?",
				new String[] { pNumber }, null, null, null);
		// Only the first matching row is mapped if several share the number; null is returned when
		// none does.
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			contact = cursorToContact(cursor);
			contact.setType("phone");
		}
		cursor.close();
		return contact;
	}

	public Contact getContactByFragment(String number) {

		Contact contact = null;
		// Compares the stored fragment text for exact equality without normalizing, unlike
		// getFragmentMatching, which tests a prefix.
		Cursor cursor = database.query(Dead2MeSQLiteHelper.TABLE_FRAGMENTS,
				allColumns, Dead2MeSQLiteHelper.COLUMN_PHONE_NUMBER + "= ?",
				new String[] { number }, null, null, null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			contact = cursorToContact(cursor);
			contact.setType("fragment");
		}
		cursor.close();
		return contact;
	}

	public boolean isBlacklisted(String phoneNumber) {

		String phone = getNationalNumber(phoneNumber, Locale.getDefault()
				.getCountry());
		
		// Empty or unparseable numbers become NO_NUMBER and are judged only by the block-unknown
		// preference, not by the table.
		if (phone.equals(NO_NUMBER)) {
			return blockUnknown();
		} else {

			Cursor cursor = null;
			try {

				cursor = database.query(Dead2MeSQLiteHelper.TABLE_CONTACTS,
						allColumns, Dead2MeSQLiteHelper.COLUMN_PHONE_NUMBER
								+ " = " + phone, null, null, null, null);
				// Any row with that national number means blocked; any exception during the query
				// reports not blocked, and the finally block closes the cursor in every case.
				return cursor.getCount() > 0;
			} catch (Exception e) {
				return false;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}

	}

	public boolean callingFromBlockedArea(String number) {

		String pNumber = getNationalNumber(number, Locale.getDefault()
				.getCountry());

		// Same NO_NUMBER handling as isBlacklisted; otherwise the number is blocked when some
		// fragment is a prefix of its national digits.
		if (!pNumber.equals(NO_NUMBER)) {
			return getFragmentMatching(pNumber) != null;
		} else {

			return blockUnknown();
		}

	}

	/** The buried fragment that the national number pNumber starts with, or null. */
	public Contact getFragmentMatching(String pNumber) {
		// Loads the whole fragments table on each call and returns the first fragment in list
		// order that pNumber starts with; with fragments "555" then "5551", pNumber "5551234567"
		// returns "555". An empty fragment would match every number.
		List<Contact> fragmentList = getFragmentList();
		for (Iterator<Contact> i = fragmentList.iterator(); i.hasNext();) {

			Contact item = i.next();
			// Fragments are stored in national form, so they are compared with pNumber.
			if (pNumber.startsWith(item.getPhoneNumber())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Reads the pref_block_unknown setting from the default shared preferences, false when it was
	 * never set.
	 */
	public boolean blockUnknown() {
		return PreferenceManager.getDefaultSharedPreferences(mContext)
				.getBoolean("pref_block_unknown", false);
	}

	public static String getNationalNumber(String phoneNumber) {
		return getNationalNumber(phoneNumber, Locale.getDefault().getCountry());
	}

	/**
	 * Uses locale as the region for numbers written without a leading +, and returns only the
	 * national significant digits, e.g. "+1 555 123 4567" or "(555) 123-4567" with "US" both give
	 * "5551234567". Null or blank input returns NO_NUMBER without parsing.
	 */
	public static String getNationalNumber(String phoneNumber, String locale) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		String nationalNumber = "";
		try {
			if (phoneNumber == null || phoneNumber.trim().equals("")) {
				return NO_NUMBER;
			} else {
				Phonenumber.PhoneNumber pn = phoneUtil.parse(phoneNumber, locale);

				// getNationalNumber() is a long, so the string carries no separators and no
				// leading zeros.
				nationalNumber += pn.getNationalNumber();
			}

		} catch (NumberParseException e) {
			Log.e(tag, "NumberParseException was thrown: " + e.toString());
			// Parse failures are logged and mapped to NO_NUMBER instead of being thrown to the
			// caller.
			nationalNumber = NO_NUMBER;
		}
		return nationalNumber;
	}

	public static String getMessagingNumber(String phoneNumber) {
		return getMessagingNumber(phoneNumber, Locale.getDefault().getCountry());
	}

	public static String getMessagingNumber(String phoneNumber, String locale) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		String messagingNumber = "";
		try {

			if (phoneNumber == null || phoneNumber.trim().equals("")) {
				return NO_NUMBER;
			} else {
				Phonenumber.PhoneNumber pn = phoneUtil.parse(phoneNumber, locale);

				// E164 gives a + and the country code with no separators, e.g. "555 123 4567" with
				// "US" becomes "+15551234567".
				messagingNumber += phoneUtil.format(pn,
						PhoneNumberUtil.PhoneNumberFormat.E164);
			}

		} catch (NumberParseException e) {
			Log.e(tag, "NumberParseException was thrown: " + e.toString());
			messagingNumber = NO_NUMBER;
		}
		return messagingNumber;
	}

	/**
	 * Formats for display in the default locale's NATIONAL style, e.g. "5551234567" in "US"
	 * becomes "(555) 123-4567"; parse failures give NO_NUMBER.
	 */
	public static String getFormattedNumber(String phoneNumber) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		String formattedNumber = "";
		try {

			Phonenumber.PhoneNumber pn = phoneUtil.parse(phoneNumber, Locale.getDefault().getCountry());

			formattedNumber += phoneUtil.format(pn,
					PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

		} catch (NumberParseException e) {
			Log.e(tag, "NumberParseException was thrown: " + e.toString());
			formattedNumber = NO_NUMBER;
		}
		return formattedNumber;
	}

	/**
	 * Maps the cursor's current row by position with the INDEX_* constants, so the cursor must
	 * come from a query using allColumns and sit on a valid row. The timestamp columns are read
	 * with getInt as seconds.
	 */
	private Contact cursorToContact(Cursor cursor) {
		Contact contact = new Contact();
		contact.setId(cursor.getLong(Dead2MeSQLiteHelper.INDEX_ID));
		contact.setName(cursor.getString(Dead2MeSQLiteHelper.INDEX_NAME));
		contact.setPhoneNumber(cursor
				.getString(Dead2MeSQLiteHelper.INDEX_PHONE_NUMBER));

		contact.setCallCount(cursor.getInt(Dead2MeSQLiteHelper.INDEX_CALL_COUNT));
		contact.setSmsCount(cursor.getInt(Dead2MeSQLiteHelper.INDEX_SMS_COUNT));
		contact.setLastUpdateInteger(cursor
				.getInt(Dead2MeSQLiteHelper.INDEX_LAST_UPDATE));
		contact.setCreateInteger(cursor.getInt(Dead2MeSQLiteHelper.INDEX_CREATE));
		contact.setLastMessageInteger(cursor
				.getInt(Dead2MeSQLiteHelper.INDEX_LAST_MESSAGE));
		contact.setCustomMessage(cursor
				.getString(Dead2MeSQLiteHelper.INDEX_CUSTOM_MESSAGE));
		return contact;
	}
}
