/*
 * Checks the call log and text log screens against rows put into CallLogProvider: their order, day
 * headers, names, type icons and navigation filters. It also checks that tapping a row opens
 * AddContactActivity filled with that call. Times are offsets from local midnight taken in setUp,
 * so the Today and Yesterday headers do not depend on when the test runs.
 */
package com.braledex.dead2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

	private CallLogProvider calls;
	private long today;

	@Before
	public void setUp() {
		calls = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		Calendar c = Calendar.getInstance();
		// Milliseconds are not reset, so today may lie up to 999 ms past midnight; the offsets
		// used are far larger, so no row changes day.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		today = c.getTimeInMillis();
	}

	private View row(ListActivity activity, int position) {
		ListView list = activity.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	private String text(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		// Hidden views read as -, which is how a row sharing its day with the row above shows that
		// it has no header.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
	}

	/** Taps the row, checks the form it opens is filled with the call, and shows the form. */
	private void tapOpensFilledForm(ListActivity activity, int position, String name, String number) {
		shadowOf(activity.getListView()).performItemClick(position);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The form is built with the tap's intent, so the fields checked are the ones it filled
		// from that intent.
		AddContactActivity form = BuryTest.start(intent);
		assertEquals(name, ((EditText) form.findViewById(R.id.contact_name)).getText().toString());
		assertEquals(number, ((EditText) form.findViewById(R.id.phone_number)).getText().toString());
	}

	@Test
	public void callLogListsNewestFirstUnderDayHeadersAndFilters() {
		// Rows go in out of order, and the list must show them newest first: Mom at today+2 s, the
		// missed call at today+1 s, Boss an hour before midnight, then the call three days back.
		calls.add("5550000003", Calls.OUTGOING_TYPE, "Boss", today - 3600000);
		calls.add("5550000001", Calls.INCOMING_TYPE, "Mom", today + 2000);
		calls.add("5550000009", Calls.OUTGOING_TYPE, null, today - 3 * 86400000L);
		calls.add("5550000002", Calls.MISSED_TYPE, null, today + 1000);
		CallLogActivity activity = Robolectric.buildActivity(CallLogActivity.class).setup().get();

		ListAdapter adapter = activity.getListView().getAdapter();
		assertEquals(4, adapter.getCount());
		// Only the first row of each day has a header, so the second call today gets -. Null
		// cached names show as Unknown Caller.
		String[] headers = { "Today", "-", "Yesterday",
				DateFormat.getDateInstance(DateFormat.SHORT).format(today - 3 * 86400000L) };
		String[] names = { "Mom", "Unknown Caller", "Boss", "Unknown Caller" };
		for (int i = 0; i < 4; i++) {
			View row = row(activity, i);
			assertEquals(headers[i], text(row, R.id.separator));
			assertEquals(names[i], text(row, R.id.cached_name));
			assertNotNull(((ImageView) row.findViewById(R.id.type)).getDrawable());
		}
		assertEquals("5550000002", text(row(activity, 1), R.id.number));

		// Item 2 leaves just the two outgoing calls, Boss and the three-day-old one.
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, activity.getListView().getAdapter().getCount());
		assertEquals("Boss", text(row(activity, 0), R.id.cached_name));
		// Headers are worked out again for the filtered list, so Boss, now first, gets Yesterday.
		assertEquals("Yesterday", text(row(activity, 0), R.id.separator));
		assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(today - 3 * 86400000L),
				text(row(activity, 1), R.id.separator));
		tapOpensFilledForm(activity, 1, "Unknown Caller", "5550000009");

		// Item 0 brings back all four rows.
		activity.getSupportActionBar().setSelectedNavigationItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, activity.getListView().getAdapter().getCount());
	}

	@Test
	public void textLogTapOpensFilledForm() {
		calls.add("5550000001", Calls.INCOMING_TYPE, "Mom", today + 2000);
		calls.add("5550000002", Calls.MISSED_TYPE, null, today + 1000);
		TextLogActivity activity = Robolectric.buildActivity(TextLogActivity.class).setup().get();
		// In the text log, item 3 leaves only the missed call of the two rows.
		activity.getSupportActionBar().setSelectedNavigationItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.getListView().getAdapter().getCount());
		tapOpensFilledForm(activity, 0, "Unknown Caller", "5550000002");
		// The cursor last handed out by the provider must already be closed after the tap.
		assertTrue(calls.last.isClosed());
	}

	@Test
	public void emptyCallLogShowsEmptyListAndUpLeaves() {
		// With no rows the adapter is empty, and the home item finishes the screen through
		// AbstractListActivity.
		SherlockListActivity activity = Robolectric.buildActivity(CallLogActivity.class).setup().get();
		assertEquals(0, activity.getListView().getAdapter().getCount());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
