/*
 * Exercises the graveyard screen against entries written straight into the app's database through
 * a ContactsDataSource opened in setUp. It covers the grid's order and empty view, ads on visits,
 * resurrecting entries and editing them on ContactDetailActivity. Each test builds a fresh
 * GraveyardActivity with visit and reads a tombstone by asking the grid's adapter for the view at
 * a position. The last recorded text is cleared first, so tests can assert that nothing was sent.
 */
package com.braledex.dead2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.braledex.dead2me.database.ContactsDataSource;
import com.braledex.dead2me.database.dtos.Contact;
import com.braledex.dead2me.services.PhoneService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GraveyardTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ContactsDataSource datasource;

	@Before
	public void setUp() {
		datasource = new ContactsDataSource(app);
		datasource.open();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	private GraveyardActivity visit() {
		return Robolectric.buildActivity(GraveyardActivity.class).setup().get();
	}

	private View tombstone(GraveyardActivity graveyard, int position) {
		GridView grid = (GridView) graveyard.findViewById(R.id.gridview);
		// Passing no recycled view makes the adapter build a new tombstone from its current data.
		return grid.getAdapter().getView(position, null, grid);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void gridShowsContactsThenFragments() {
		// The fragment is created first, yet the contact is shown first, because the grid lists
		// contacts before fragments.
		datasource.createStartsWith("Telemarketers", "555", null);
		datasource.createContact("Ex", "5551234567", null);
		GraveyardActivity graveyard = visit();

		GridView grid = (GridView) graveyard.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(View.GONE, grid.getEmptyView().getVisibility());
		assertEquals("Ex", text(tombstone(graveyard, 0), R.id.name));
		assertEquals("Telemarketers", text(tombstone(graveyard, 1), R.id.name));
		// The date shown is today's, in short date format, because the entry was created during
		// the test.
		assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()), text(tombstone(graveyard, 0), R.id.date));
	}

	@Test
	public void emptyGraveyardShowsEmptyViewAndEveryThirdVisitAnAd() {
		// Counts the AdBuddiz log lines already present, so only lines added by these visits are
		// measured.
		int ads = ShadowLog.getLogsForTag("AdBuddiz").size();
		GraveyardActivity graveyard = visit();
		visit();
		visit();
		GridView grid = (GridView) graveyard.findViewById(R.id.gridview);
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, graveyard.findViewById(R.id.empty_list_view).getVisibility());
		// Three visits add exactly one AdBuddiz log line.
		assertEquals(ads + 1, ShadowLog.getLogsForTag("AdBuddiz").size());
	}

	@Test
	public void resurrectRemovesEntryRefreshesCacheAndTextsOnlyWhenAsked() {
		datasource.createContact("Ex", "5551234567", null);
		datasource.createStartsWith("Telemarketers", "555", null);
		GraveyardActivity graveyard = visit();
		// Empties the started-service queue, so the next intent read is the one that resurrecting
		// starts.
		while (shadowOf(app).getNextStartedService() != null) {
		}

		// Position 1 is the fragment, since contacts come first.
		tombstone(graveyard, 1).findViewById(R.id.resurrect_button).performClick();
		assertEquals("Telemarketers is no longer dead to you.", ShadowToast.getTextOfLatestToast());
		assertTrue(datasource.getFragmentList().isEmpty());
		assertEquals(1, ((GridView) graveyard.findViewById(R.id.gridview)).getAdapter().getCount());
		// Resurrecting sends PhoneService a REFRESH command rather than a single number or
		// fragment change.
		assertEquals(PhoneService.REFRESH, shadowOf(app).getNextStartedService().getStringExtra(PhoneService.TYPE));
		// With notify_list unset, resurrecting sends no text.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		// With on_resurrect, resurrecting the contact texts R.string.resurrected_message to
		// +15551234567.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notify_list", "on_resurrect").commit();
		tombstone(graveyard, 0).findViewById(R.id.resurrect_button).performClick();
		assertTrue(datasource.getAllContacts().isEmpty());
		assertEquals(0, ((GridView) graveyard.findViewById(R.id.gridview)).getAdapter().getCount());
		assertEquals("+15551234567", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(app.getString(R.string.resurrected_message),
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	/** Taps the tombstone and starts the edit screen with the intent as Android hands it over. */
	private ContactDetailActivity edit(int position) {
		GraveyardActivity graveyard = visit();
		tombstone(graveyard, position).findViewById(R.id.tombstone).performClick();
		// The intent goes through a Parcel, so the Contact extra must survive writeToParcel and
		// CREATOR. Setting the class loader lets the unparcelled extras find Contact.
		Parcel parcel = Parcel.obtain();
		shadowOf(graveyard).getNextStartedActivity().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		intent.setExtrasClassLoader(Contact.class.getClassLoader());
		return BuryTest.start(intent);
	}

	private void submit(ContactDetailActivity form, String name, String number) {
		((EditText) form.findViewById(R.id.contact_name)).setText(name);
		((EditText) form.findViewById(R.id.phone_number)).setText(number);
		form.findViewById(R.id.submit_button).performClick();
	}

	@Test
	public void editWritesTheTableOfTheEntrysType() {
		// Custom messages are turned on before the entries are made.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_custom_messages", true).commit();
		datasource.createContact("Ex", "5551234567", "Go away");
		datasource.createStartsWith("Telemarketers", "555", null);

		ContactDetailActivity form = edit(0);
		assertEquals("Ex", ((EditText) form.findViewById(R.id.contact_name)).getText().toString());
		// Stored digits come back formatted for display: 5551234567 shows as (555) 123-4567.
		assertEquals("(555) 123-4567", ((EditText) form.findViewById(R.id.phone_number)).getText().toString());
		assertEquals("Go away", ((EditText) form.findViewById(R.id.custom_message)).getText().toString());
		submit(form, "Ex-boss", "555-999-8888");
		assertEquals(GraveyardActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		List<Contact> contacts = datasource.getAllContacts();
		assertEquals("Ex-boss", contacts.get(0).getName());
		// Saving strips the formatting again: 555-999-8888 is stored as 5559998888.
		assertEquals("5559998888", contacts.get(0).getPhoneNumber());

		// Position 1 is the fragment, and saving it changes only the fragments table, leaving the
		// contact's number as it was.
		form = edit(1);
		submit(form, "Callers", "556");
		assertEquals("Callers", datasource.getFragmentList().get(0).getName());
		assertEquals("556", datasource.getFragmentList().get(0).getPhoneNumber());
		assertEquals("5559998888", datasource.getAllContacts().get(0).getPhoneNumber());

		// A blank name is refused with the contact warning even for a fragment, and the stored
		// fragment keeps its name.
		submit(form, "", "556");
		assertEquals("Name and Phone number must not be blank", ShadowToast.getTextOfLatestToast());
		assertEquals("Callers", datasource.getFragmentList().get(0).getName());
	}
}
