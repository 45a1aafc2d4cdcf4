package com.braledex.dead2me;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.braledex.dead2me.database.ContactsDataSource;
import com.braledex.dead2me.fragments.DeleteContactDialogFragment;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;

import java.util.Locale;

public class MainActivity extends AbstractActivity {
	public static final String tag = "MainActivity";

	private ContactsDataSource datasource;
	private Button mBlacklistContactButton;
	private Button mBlacklistNumberButton;
	private Button mBlacklistFragmentButton;
	private Button mBlacklistCallButton;
	private Button mShowButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);

		datasource = new ContactsDataSource(this);
		// With false, defaults from pref_general are written only the first time, so values the
		// user has already changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);

		// Set contacts button
		mBlacklistContactButton = (Button) findViewById(R.id.blacklist_contact_button);
		mBlacklistContactButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Start an activity to pick a contact
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				// Request code 1 routes the picked contact to handleContact in onActivityResult.
				startActivityForResult(intent, 1);
			}
		});

		// Set number button
		mBlacklistNumberButton = (Button) findViewById(R.id.blacklist_number_button);
		mBlacklistNumberButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				startActivity(new Intent(MainActivity.this, AddContactActivity.class));
				mGaTracker.sendEvent("ui_action", // category
						"button_press", // action
						"bury_number_button", // label
						null); // value
			}
		});

		// Set fragment button
		mBlacklistFragmentButton = (Button) findViewById(R.id.blacklist_fragment_button);
		mBlacklistFragmentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				startActivity(new Intent(MainActivity.this, AddStartsWithActivity.class));
				mGaTracker.sendEvent("ui_action", // category
						"button_press", // action
						"bury_fragment_button", // label
						null); // value

			}
		});

		// Set call button
		mBlacklistCallButton = (Button) findViewById(R.id.blacklist_call_button);
		mBlacklistCallButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(MainActivity.this, CallLogActivity.class);
				startActivity(intent);
				mGaTracker.sendEvent("ui_action", // category
						"button_press", // action
						"bury_call_log_button", // label
						null); // value
			}
		});

		// Set show button
		mShowButton = (Button) findViewById(R.id.show_button);
		mShowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				startActivity(new Intent(MainActivity.this, GraveyardActivity.class));
				mGaTracker.sendEvent("ui_action", // category
						"button_press", // action
						"graveyard_button", // label
						null); // value
			}
		});

		if (warnKitKat()) {
			getWarningDialog().show();
		}

		// Init AdBuddiz and cache ads
		AdBuddiz.setPublisherKey("YOUR_ADBUDDIZ_PUBLISHER_KEY");
		AdBuddiz.cacheAds(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled pick carries no usable data, so neither request code is handled then. Codes
		// 1 and 2 must match the codes used when starting each activity for a result.
		if (resultCode != RESULT_CANCELED) {

			if (requestCode == 1) {
				handleContact(data);
			}

			if (requestCode == 2) {
				handleCallLog(data);
			}
		}
	}

	private void handleCallLog(Intent data) {
		String[] strFields = { android.provider.CallLog.Calls.NUMBER, android.provider.CallLog.Calls.TYPE, android.provider.CallLog.Calls.CACHED_NAME,
				android.provider.CallLog.Calls.CACHED_NUMBER_TYPE };

		if (data != null) {
			// Get the URI that points to the selected call(s)
			Uri uri = data.getData();

			if (uri != null) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				Log.v(tag, "Got a call log result: " + uri.toString());

				// The last item in the path segments is the id
				String id = uri.getLastPathSegment();

				Cursor c = getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, strFields, null, null, null);
			}
		}
	}

	/**
	 * Stores every phone number of the picked contact. It then deletes the contact, asks, or only
	 * shows the graveyard, depending on the delete_contact_list preference. Any exception is
	 * logged and swallowed, and the cursor is always closed.
	 */
	private void handleContact(Intent data) {

		if (data != null) {
			// Get the URI that points to the selected contact(s)
			Uri uri = data.getData();

			if (uri != null) {

				Cursor c = null;
				try {
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
					Log.v(tag, "Got a contact result: " + uri.toString());

					// The last item in the path segments is the contact id
					String id = uri.getLastPathSegment();

					// The picked contact URI ends in the contact id, which selects all of that
					// contact's phone rows. A contact with three numbers yields three rows, and
					// each one is stored.
					c = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=?", new String[] { id }, null);
					int phoneIdx = c.getColumnIndex(Phone.NUMBER);
					int name = c.getColumnIndex(Phone.DISPLAY_NAME);

					if (c.moveToFirst()) {

						datasource.open();
						// Get all of the contact numbers and phone numbers
						while (!c.isAfterLast()) {

							// Get the phone number and normalize it
							String phoneNumber = c.getString(phoneIdx);
							// The device locale's country is passed as the region, so the same
							// number can normalize differently on devices set to other countries.
							String countryCode = Locale.getDefault().getCountry();
							phoneNumber = ContactsDataSource.getNationalNumber(phoneNumber, countryCode);
							String displayName = c.getString(name);

							// Add it to our internal database
							datasource.createContact(displayName, phoneNumber, null);
							addToNumberCache(phoneNumber);

							// Check if we should send them directly a message
							String notifyValue = sharedPref.getString("notify_list", "neither");
							if (notifyValue.equals("both") || notifyValue.equals("on_kill")) {
								Resources myRes = getResources();
								String dead2meMessage = myRes.getString(R.string.initial_dead2me_message);
								sendDirectMessage(this, phoneNumber, dead2meMessage);
							}

							c.moveToNext();
						}

						datasource.close();

						// delete_contact_list defaults to "ask". "always" deletes without asking,
						// "ask" shows the dialog, and any other value keeps the contact on the
						// device.
						String delete_contact_list_value = sharedPref.getString("delete_contact_list", "ask");
						if (delete_contact_list_value.equals("always")) {
							// Remove the contact
							deleteContact(uri);
						} else if (delete_contact_list_value.equals("ask")) {
							// Display popup
							showDialog(uri);
						} else {
							// Display tombstone
							startActivity(new Intent(MainActivity.this, GraveyardActivity.class));
						}
					} else {
						Log.w(tag, "No number");
						// A contact with no phone rows is not stored at all.
						Toast.makeText(this, "This contact has no number", Toast.LENGTH_LONG).show();
						datasource.close();
					}

				} catch (Exception e) {
					Log.e(tag, "error ", e);
				} finally {
					if (c != null)
						c.close();
				}

			}

		}

	}

	/**
	 * Use this function to show the selected number
	 * 
	 * @param type
	 *            the type of the number
	 * @param number
	 *            the number
	 */
	public void showSelectedNumber(int type, String number) {
		Toast.makeText(this, type + ": " + number, Toast.LENGTH_LONG).show();
	}

	/**
	 * Use this function to delete the specific contact
	 * 
	 * @param u
	 *            uri of the contact
	 */
	public void deleteContact(Uri u) {
		// Deletes through the contacts provider, so the contact is removed from the device's
		// contacts, not only from this app's list.
		getContentResolver().delete(u, null, null);
		startActivity(new Intent(MainActivity.this, GraveyardActivity.class));
	}

	/**
	 * Cancel the creation of the contact dialog
	 */
	public void cancelDeleteDialog() {
		startActivity(new Intent(MainActivity.this, GraveyardActivity.class));
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Show the dialog for removal of contact
	 * 
	 * @param contact
	 *            Uri of the contact to remove
	 */
	void showDialog(Uri contact) {
		// Remove any currently showing dialog in our own transaction
		// before adding the new one.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		DialogFragment newFragment = DeleteContactDialogFragment.newInstance(contact);

		ft.add(newFragment, null);
		// This can run from onActivityResult, which may be after state was saved. A plain commit
		// would throw there, while this risks only losing the dialog on restore.
		ft.commitAllowingStateLoss();
	}

}
