/*
 * Keeps in-memory lists of blocked full numbers and of number prefixes loaded from
 * ContactsDataSource, and answers whether an incoming number matches either list. Each lookup
 * first normalizes the number with get10Digit and the default locale's country. It then compares
 * by exact equality against numberCache, or by prefix against fragmentCache. Three preference
 * values are read once in the constructor and kept current by the change listener registered
 * there. loadCache must run before any lookup, add or remove, since the lists stay null until
 * then.
 */
package com.braledex.dead2me.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.braledex.dead2me.database.ContactsDataSource;
import com.braledex.dead2me.database.dtos.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhoneCache implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String tag = "PhoneCache";
	// No answer string
	public static final String NO_ANSWER = "no_answer";

	// Answer and hangup string
	public static final String ANSWER_HANGUP = "answer_hangup";

	/**
	 * Sentinel for "no usable number": get10Digit returns it for null, blank or unparsable input,
	 * and both lookups treat it as an unknown caller.
	 */
	public static final String NO_NUMBER = "0000000000";

	private Context mContext;
	private ContactsDataSource mDataSource;
	private List<String> numberCache;
	private List<String> fragmentCache;
	private SharedPreferences mPrefs;
	private boolean mBlockUnknown;
	private String mMode;
	private boolean mDebug;

	public PhoneCache(Context context) {
		mContext = context;

		// These keys must match the ones handled in onSharedPreferenceChanged, or the cached
		// copies drift from the stored values.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mBlockUnknown = mPrefs.getBoolean(
				"pref_block_unknown", false);
		mMode = mPrefs
				.getString("answer_mode_list", NO_ANSWER);
		mDebug = mPrefs.getBoolean("pref_debug_mode", false);

		// Setup our preference change
		mPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * True only once loadCache has run at least once.
	 */
	public boolean isCacheLoaded() {
		return ((fragmentCache != null) && (numberCache != null));
	}

	/**
	 * Builds new lists on each call, so a reload drops entries added with addNumber or addFragment
	 * that the data source does not hold; the source is opened before both reads and closed after.
	 */
	public void loadCache() {
		// Open the contact Data Source
		if (mDataSource == null) {
			mDataSource = new ContactsDataSource(mContext);
		}
		mDataSource.open();

		// Retrieve the list of contacts
		numberCache = new ArrayList<String>();
		for (Contact contact : mDataSource.getAllContacts()) {
			numberCache.add(contact.getPhoneNumber());
		}

		// Retrieve the list of number fragments
		fragmentCache = new ArrayList<String>();
		for (Contact contact : mDataSource.getFragmentList()) {
			fragmentCache.add(contact.getPhoneNumber());
		}

		mDataSource.close();
	}

	/**
	 * Duplicates are allowed; removeNumber then deletes only the first matching entry.
	 */
	public boolean addNumber(String number) {
		return numberCache.add(number);
	}

	public boolean addFragment(String numberFrag) {
		return fragmentCache.add(numberFrag);
	}

	public boolean removeNumber(String number) {
		return numberCache.remove(number);
	}

	public boolean removeFragment(String numberFrag) {
		return fragmentCache.remove(numberFrag);
	}

	/**
	 * Prefix match: with a fragment "555", an input normalized to "5551234567" returns true. An
	 * input that fails to parse becomes NO_NUMBER inside get10Digit and is then compared like any
	 * other string, not routed to blockUnknown.
	 */
	public boolean isFragmentListed(String number) {
		if (!number.equals(NO_NUMBER)) {
			String phone = get10Digit(number, Locale.getDefault().getCountry());
			for (String fragment : fragmentCache) {
				if (phone.startsWith(fragment)) {
					return true;
				}
			}
		} else {
			return blockUnknown();
		}
		return false;
	}

	/**
	 * Unlike isFragmentListed, the normalized number must equal a cached entry exactly.
	 */
	public boolean isBlackListed(String number) {
		if (!number.equals(NO_NUMBER)) {
			String phone = get10Digit(number, Locale.getDefault().getCountry());
			for (String cachedNumber : numberCache) {
				if (cachedNumber.equals(phone)) {
					return true;
				}
			}
		} else {
			return blockUnknown();
		}
		return false;
	}

	public boolean blockUnknown() {
		return mBlockUnknown;
	}

	/**
	 * Keys other than the three cached ones are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("pref_block_unknown")) {
			mBlockUnknown = prefs.getBoolean(
					"pref_block_unknown", false);
		} else if (key.equals("answer_mode_list")) {
			mMode = prefs.getString("answer_mode_list",
					NO_ANSWER);
		} else if (key.equals("pref_debug_mode")) {
			mDebug = prefs
					.getBoolean("pref_debug_mode", false);
		}
	}

	/**
	 * Given a phone number it will return the phone number only in the national
	 * format, using PhoneNumberUtil to parse it and taking its national number.
	 * 
	 * @param phoneNumber
	 * @param locale
	 *            What country do we want to expect. Options can be "ZZ", "US",
	 *            "AU", "DE", etc...
	 * @return the national number, or NO_NUMBER if the input is null, empty
	 *         or cannot be parsed
	 */
	public static String get10Digit(String phoneNumber, String locale) {
		// Example: "(555) 123-4567" with "US" parses to national number 5551234567, returned as
		// "5551234567"; any country code given in the input is dropped.
		String number = NO_NUMBER;
		if ((phoneNumber != null) && !(phoneNumber.trim().equals(""))) {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

			// parse input
			Phonenumber.PhoneNumber phoneProto;
			try {
				phoneProto = phoneUtil.parse(phoneNumber, locale);
				number = String.valueOf(phoneProto.getNationalNumber());
			} catch (NumberParseException e) {
				Log.e(tag,
						"NumberParseException was thrown: " + e.toString());
			}
		}
		return number;
	}

	public boolean isBlockUnknown() {
		return mBlockUnknown;
	}

	public void setBlockUnknown(boolean mBlockUnknown) {
		this.mBlockUnknown = mBlockUnknown;
	}

	public String getMode() {
		return mMode;
	}

	public void setMode(String mMode) {
		this.mMode = mMode;
	}

	/**
	 * Returns the live list rather than a copy, so a caller's changes affect later lookups.
	 */
	public List<String> getNumberCache() {
		return numberCache;
	}

	public List<String> getFragmentCache() {
		return fragmentCache;
	}

	public boolean isDebug() {
		return mDebug;
	}

	public void setDebug(boolean mDebug) {
		this.mDebug = mDebug;
	}

}
