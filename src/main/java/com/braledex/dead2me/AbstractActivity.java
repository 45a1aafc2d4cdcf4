package com.braledex.dead2me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braledex.dead2me.database.ContactsDataSource;
import com.braledex.dead2me.database.dtos.Contact;
import com.braledex.dead2me.services.PhoneService;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.sdmmllc.superdupersmsmanager.sdk.SDSmsManager;

/**
 * Base of the app's screens: starts PhoneService, hands it cache changes, sends texts and offers
 * the Help and Settings menu.
 */
public abstract class AbstractActivity extends SherlockFragmentActivity {

	public static final String PREF_CUSTOM_MESSAGES = "pref_custom_messages";

	protected Tracker mGaTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGaTracker = GoogleAnalytics.getInstance(this).getTracker("UA-00000000-0");
		startService(new Intent(this, PhoneService.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_help:
			startActivity(new Intent(this, HelpActivity.class));
			return true;
		case R.id.menu_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void trackEvent(String category, String action, String label, Long value) {
		mGaTracker.sendEvent(category, action, label, value);
	}

	/**
	 * From KitKat on only the default SMS app can drop texts, so texts stay unblocked until the
	 * SMS-manager app is the default one.
	 */
	public boolean warnKitKat() {
		return SDSmsManager.hasKitKat() && !SDSmsManager.isSdsmsDefaultSmsApp();
	}

	public Dialog getWarningDialog() {
		return new AlertDialog.Builder(this).setTitle(R.string.kitkat_warning_title)
				.setMessage(R.string.kitkat_warning).setPositiveButton(android.R.string.ok, null).create();
	}

	public boolean customMessagesEnabled() {
		return customMessagesEnabled(this);
	}

	private static boolean customMessagesEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_CUSTOM_MESSAGES, false);
	}

	public void addToNumberCache(String number) {
		updatePhoneService(PhoneService.NUMBER, number);
	}

	public void addToFragmentCache(String fragment) {
		updatePhoneService(PhoneService.FRAGMENT, fragment);
	}

	public void refreshCache() {
		updatePhoneService(PhoneService.REFRESH, null);
	}

	private void updatePhoneService(String type, String number) {
		Intent intent = new Intent(this, PhoneService.class);
		intent.putExtra(PhoneService.TYPE, type);
		intent.putExtra(PhoneService.PHONE_NUMBER, number);
		startService(intent);
	}

	public static void sendDirectMessage(Context context, String number, String message) {
		SmsManager.getDefault().sendTextMessage(ContactsDataSource.getMessagingNumber(number), null, message, null,
				null);
	}

	/**
	 * Auto-reply to a blocked number: with custom messages on, the custom message of its buried
	 * contact, or else of the buried fragment it starts with, is texted to it.
	 */
	public static void sendMessage(Context context, String number) {
		if (!customMessagesEnabled(context)) {
			return;
		}
		ContactsDataSource datasource = new ContactsDataSource(context);
		datasource.open();
		Contact contact = datasource.getContactByNumber(number);
		if (contact == null) {
			contact = datasource.getFragmentMatching(ContactsDataSource.getNationalNumber(number));
		}
		if (contact != null && contact.getCustomMessage() != null && contact.getCustomMessage().trim().length() > 0) {
			sendDirectMessage(context, number, contact.getCustomMessage());
			// The sent date is kept in the contacts table only.
			if (contact.getType().equals("phone")) {
				datasource.updateMessageSentDate(contact);
			}
		}
		datasource.close();
	}
}
