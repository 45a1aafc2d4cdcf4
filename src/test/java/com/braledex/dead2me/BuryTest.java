/*
 * Drives the burying flows end to end under Robolectric: picking a device contact on the main
 * screen, and filling the number and fragment forms. Each test reads back the app's database
 * through ContactsDataSource, the PhoneService intents that carry cache changes, the last text the
 * shadowed SmsManager recorded, and the next screen started. setUp drains the services and
 * activities queued by opening the main screen, so each check sees only what the action under test
 * produced.
 */
package com.braledex.dead2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.EditText;


import com.braledex.dead2me.database.ContactsDataSource;
import com.braledex.dead2me.database.dtos.Contact;
import com.braledex.dead2me.services.PhoneService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BuryTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ContactsProvider contacts;
	private MainActivity main;

	@Before
	public void setUp() {
		// Registers the fake provider under the real contacts authority, so the app's contact
		// queries and deletes reach it and deleted URIs can be inspected.
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Called only for its side effect: it pulls every queued service intent, including the
		// bare start from onCreate, so later calls return only new cache changes.
		startedServices();
		shadowOf(main).clearNextStartedActivities();
		// Clears any recorded message so that assertNull checks prove the action under test sent
		// no text.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/** Picks contact id on the main screen as the contacts app returns it. */
	private Uri pick(String id, String deleteChoice) {
		// The delete choice is saved before the pick so it is in place when the result is handled.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("delete_contact_list", deleteChoice).commit();
		main.findViewById(R.id.blacklist_contact_button).performClick();
		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
		// Returns the pick to the main screen as a successful result whose data is the contact's
		// URI, e.g. the contacts content URI with 7 appended.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
		// Runs whatever handling the result queued on the main looper, so its effects are visible
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return uri;
	}

	/**
	 * Opens its own datasource on the database the app writes, and closes it after reading.
	 * fragments picks the fragments table; otherwise the contacts table is read.
	 */
	static List<Contact> buried(Application app, boolean fragments) {
		ContactsDataSource datasource = new ContactsDataSource(app);
		datasource.open();
		List<Contact> list = fragments ? datasource.getFragmentList() : datasource.getAllContacts();
		datasource.close();
		return list;
	}

	private List<String> startedServices() {
		List<String> cacheChanges = new ArrayList<String>();
		Intent intent;
		// Drains the started-service queue, and every intent must target PhoneService. Intents
		// without TYPE are bare starts and are skipped; the others become type:number, e.g.
		// number:5551234567.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(PhoneService.class.getName(), intent.getComponent().getClassName());
			if (intent.hasExtra(PhoneService.TYPE)) {
				cacheChanges.add(intent.getStringExtra(PhoneService.TYPE) + ":" + intent.getStringExtra(PhoneService.PHONE_NUMBER));
			}
		}
		return cacheChanges;
	}

	/** Starts the screen that the intent names, as Android does. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) {
		try {
			// Robolectric records started activities without launching them, so the class named in
			// the intent is built here with that intent.
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private String nextScreen(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Null once nothing more was started, which tests use to prove that no further screen
		// opened.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void pickedContactIsBuriedTextedAndDeleted() {
		// on_kill notification plus the always delete choice: both of contact 7's numbers are
		// expected in the table as digits only, each is sent to PhoneService, a text goes out, and
		// the contact is deleted.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notify_list", "on_kill").commit();
		Uri uri = pick("7", "always");

		List<Contact> rows = buried(app, false);
		assertEquals(2, rows.size());
		assertEquals("Ex", rows.get(0).getName());
		assertEquals("5551234567", rows.get(0).getPhoneNumber());
		assertEquals("5557654321", rows.get(1).getPhoneNumber());
		assertEquals("[number:5551234567, number:5557654321]", startedServices().toString());
		// The last text goes to the second stored number, 5557654321, in its messaging form,
		// +15557654321.
		assertEquals("+15557654321", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(app.getString(R.string.initial_dead2me_message),
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals(uri, contacts.deleted.get(0));
		assertEquals(GraveyardActivity.class.getName(), nextScreen(main));
		// The bury starts exactly one screen.
		assertNull(nextScreen(main));
	}

	@Test
	public void deleteChoicesAskAndNever() {
		// With ask, the app waits on a dialog, and no screen opens until a button is pressed.
		pick("7", "ask");
		assertNull(nextScreen(main));
		// The negative button keeps the device contact but still moves on to the graveyard.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(contacts.deleted.isEmpty());
		assertEquals(GraveyardActivity.class.getName(), nextScreen(main));

		Uri uri = pick("7", "ask");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(uri, contacts.deleted.get(0));
		assertEquals(GraveyardActivity.class.getName(), nextScreen(main));

		// With never, the count stays at the one deletion from the positive answer; with
		// notify_list unset, no text was sent at any point.
		pick("7", "never");
		assertEquals(1, contacts.deleted.size());
		assertEquals(GraveyardActivity.class.getName(), nextScreen(main));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void contactWithoutNumberIsRefused() {
		// Contact 8 has no phone rows in the fake provider, so the app shows a toast, stores
		// nothing and stays on the main screen.
		pick("8", "always");
		assertEquals("This contact has no number", ShadowToast.getTextOfLatestToast());
		assertTrue(buried(app, false).isEmpty());
		assertNull(nextScreen(main));
	}

	/** Fills the form that the main screen's button opens and submits it. */
	private Activity submitForm(int button, String name, String number) {
		main.findViewById(button).performClick();
		// The button only records the form's intent, so start builds the form from it to give it
		// real views.
		Activity form = start(shadowOf(main).getNextStartedActivity());
		((EditText) form.findViewById(R.id.contact_name)).setText(name);
		((EditText) form.findViewById(R.id.phone_number)).setText(number);
		form.findViewById(R.id.submit_button).performClick();
		return form;
	}

	@Test
	public void numberFormBuriesNumber() {
		// Formatting and the leading country code are dropped: +1 (555) 222-3333 is stored as
		// 5552223333.
		Activity form = submitForm(R.id.blacklist_number_button, "Boss", "+1 (555) 222-3333");
		assertTrue(form instanceof AddContactActivity);
		assertEquals("5552223333", buried(app, false).get(0).getPhoneNumber());
		assertEquals("[number:5552223333]", startedServices().toString());
		assertEquals(GraveyardActivity.class.getName(), nextScreen(form));

		// A blank name is refused with AddContactActivity's warning; the single earlier row
		// remains and no screen starts.
		form = submitForm(R.id.blacklist_number_button, "", "5552223333");
		assertEquals("Name and Phone number must not be blank", ShadowToast.getTextOfLatestToast());
		assertEquals(1, buried(app, false).size());
		assertNull(nextScreen(form));
	}

	@Test
	public void fragmentFormBuriesFragment() {
		// A fragment is written only to the fragments table and is announced to PhoneService as
		// fragment:555, not number.
		Activity form = submitForm(R.id.blacklist_fragment_button, "Telemarketers", "555");
		assertEquals("555", buried(app, true).get(0).getPhoneNumber());
		assertTrue(buried(app, false).isEmpty());
		assertEquals("[fragment:555]", startedServices().toString());
		assertEquals(GraveyardActivity.class.getName(), nextScreen(form));

		// The fragment form has its own blank warning naming the Number Fragment, and no second
		// row is stored.
		form = submitForm(R.id.blacklist_fragment_button, "Telemarketers", "");
		assertEquals("Name and Number Fragment must not be blank", ShadowToast.getTextOfLatestToast());
		assertEquals(1, buried(app, true).size());
	}
}
