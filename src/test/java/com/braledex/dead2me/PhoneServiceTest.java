/*
 * Tests the call-blocking service under Robolectric. setUp seeds a fake call log and the contacts
 * database with one buried number and one prefix rule. Each test then starts the service and
 * drives the shadow TelephonyManager through call states with phone(). Results are read from the
 * database counters (count), the call log (callLogRows), logged analytics events (blocks),
 * broadcast key events and the shadow SmsManager. startService, phone and count are static so that
 * SettingsTest and SmsMmsTest reuse them.
 */
package com.braledex.dead2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.braledex.dead2me.database.ContactsDataSource;
import com.braledex.dead2me.database.Dead2MeSQLiteHelper;
import com.braledex.dead2me.services.PhoneService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Registered under CallLog.AUTHORITY, so the query on Calls.CONTENT_URI in callLogRows reaches
	 * this provider and sees what it holds.
	 */
	private CallLogProvider calls;
	private ContactsDataSource datasource;

	@Before
	public void setUp() {
		calls = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		// Two missed calls: "5551234567" matches the buried contact created below and "5559990000"
		// matches no rule, so a test can tell which log row was removed.
		calls.add("5551234567", Calls.MISSED_TYPE, "Ex", 1000);
		calls.add("5559990000", Calls.MISSED_TYPE, "Mom", 2000);
		datasource = new ContactsDataSource(app);
		datasource.open();
		datasource.createContact("Ex", "5551234567", "Leave me alone");
		// Numbers starting with "800" fall under this rule; for example 8005550000 in the reply
		// test gets "Not interested".
		datasource.createStartsWith("Telemarketers", "800", "Not interested");
		// Clears the shadow's last sent text, so the assertNull checks see only texts sent in the
		// current test.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/**
	 * Booleans go in with putBoolean and any other value is cast to String, so another type throws
	 * ClassCastException. commit() writes synchronously, so the very next call already sees the
	 * value.
	 */
	private void prefs(String key, Object value) {
		if (value instanceof Boolean) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
		} else {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
		}
	}

	static PhoneService startService() {
		// Flags 0 and startId 1. The instance is returned so that a test can call onDestroy on it.
		return Robolectric.buildService(PhoneService.class).create().startCommand(0, 1).get();
	}

	/** The phone goes to this state, then the service's follow-up threads are waited for. */
	static void phone(int state, String number) throws InterruptedException {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(state, number);
		// Runs the callbacks the state change posted to the main looper, where the service's
		// call-state handling starts.
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Selects only threads whose class is nested in PhoneService and waits for them, so
			// that their database and call-log writes are finished before the asserts; threads of
			// other classes are left running.
			if (thread.getClass().getEnclosingClass() == PhoneService.class) {
				thread.join();
			}
		}
	}

	/**
	 * Reads one column of the contacts row for an exact number, for example call_count of
	 * "5551234567". The column name is pasted into the SQL, so it must be a real column. With no
	 * matching row, moveToFirst fails and getInt throws.
	 */
	static int count(String column, String number) {
		Dead2MeSQLiteHelper helper = new Dead2MeSQLiteHelper(RuntimeEnvironment.getApplication());
		Cursor c = helper.getReadableDatabase().rawQuery("select " + column + " from contacts where phone_number = ?",
				new String[] { number });
		c.moveToFirst();
		int count = c.getInt(0);
		helper.close();
		return count;
	}

	/**
	 * Matches Calls.NUMBER exactly, so a row stored as "+1 555-123-4567" would not count toward
	 * "5551234567".
	 */
	private int callLogRows(String number) {
		Cursor c = app.getContentResolver().query(Calls.CONTENT_URI, null, Calls.NUMBER + "=?", new String[] { number }, null);
		int rows = c.getCount();
		c.close();
		return rows;
	}

	/**
	 * Each logged Tracker event whose text contains "block_number" counts once, whatever its label
	 * or value.
	 */
	private int blocks() {
		int blocks = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
			blocks += item.msg.contains("block_number") ? 1 : 0;
		}
		return blocks;
	}

	@Test
	public void noAnswerEndsBuriedCallAndLogsIt() throws Exception {
		PhoneService service = startService();
		phone(TelephonyManager.CALL_STATE_RINGING, "5559990000");
		phone(TelephonyManager.CALL_STATE_IDLE, null);
		// The formatted number must still hit the contact stored as "5551234567". The asserts
		// below expect one call_count, the log row gone, and the unlisted number's row kept.
		phone(TelephonyManager.CALL_STATE_RINGING, "+1 555-123-4567");
		phone(TelephonyManager.CALL_STATE_IDLE, null);

		assertEquals(1, count("call_count", "5551234567"));
		assertEquals(0, callLogRows("5551234567"));
		assertEquals(1, callLogRows("5559990000"));
		assertEquals(1, blocks());

		// a stopped service no longer acts on calls
		service.onDestroy();
		phone(TelephonyManager.CALL_STATE_RINGING, "5551234567");
		phone(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(1, blocks());
	}

	@Test
	public void answerHangupAnswersBuriedCallThenEndsIt() throws Exception {
		prefs("answer_mode_list", "answer_hangup");
		startService();
		phone(TelephonyManager.CALL_STATE_RINGING, "5551234567");
		List<Intent> keys = shadowOf(app).getBroadcastIntents();
		// Answering is simulated with two media-button key broadcasts, down and then up. The call
		// is not counted yet while it only rings.
		assertEquals(2, keys.size());
		assertEquals(KeyEvent.ACTION_DOWN, ((KeyEvent) keys.get(0).getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getAction());
		assertEquals(KeyEvent.ACTION_UP, ((KeyEvent) keys.get(1).getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getAction());
		assertEquals(0, count("call_count", "5551234567"));

		// Going off-hook after that simulated answer is what counts the buried call and removes it
		// from the log.
		phone(TelephonyManager.CALL_STATE_OFFHOOK, null);
		assertEquals(1, count("call_count", "5551234567"));
		assertEquals(0, callLogRows("5551234567"));

		// a call the user answers himself
		phone(TelephonyManager.CALL_STATE_IDLE, null);
		phone(TelephonyManager.CALL_STATE_RINGING, "5559990000");
		phone(TelephonyManager.CALL_STATE_OFFHOOK, null);
		phone(TelephonyManager.CALL_STATE_IDLE, null);
		// The count is still 2, so an unlisted caller got no key events.
		assertEquals(2, shadowOf(app).getBroadcastIntents().size());
		assertEquals(1, callLogRows("5559990000"));

		// an answer that failed leaves nothing to end when the user later calls out
		phone(TelephonyManager.CALL_STATE_RINGING, "5551234567");
		phone(TelephonyManager.CALL_STATE_IDLE, null);
		phone(TelephonyManager.CALL_STATE_OFFHOOK, null);
		assertEquals(1, count("call_count", "5551234567"));
	}

	@Test
	public void unknownCallerBlockedOnlyWithBlockUnknown() throws Exception {
		startService();
		// An empty number is treated as an unknown caller.
		phone(TelephonyManager.CALL_STATE_RINGING, "");
		phone(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(0, blocks());

		prefs("pref_block_unknown", true);
		phone(TelephonyManager.CALL_STATE_RINGING, "");
		phone(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(1, blocks());
	}

	@Test
	public void autoReplySentOnlyWhenEnabledAndSet() {
		// pref_custom_messages is off at this point, so no text is sent.
		AbstractActivity.sendMessage(app, "5551234567");
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		prefs("pref_custom_messages", true);
		AbstractActivity.sendMessage(app, "5551234567");
		// The reply goes to the number with "+1" prepended: "5551234567" becomes "+15551234567".
		assertEquals("+15551234567", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Leave me alone", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertTrue(count("last_message", "5551234567") > 0);

		AbstractActivity.sendMessage(app, "8005550000");
		assertEquals("+18005550000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Not interested", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		// A contact whose message is a single space and a number with no rule both send nothing,
		// so the last destination stays the 800 one.
		datasource.createContact("Quiet", "5552220000", " ");
		AbstractActivity.sendMessage(app, "5552220000");
		AbstractActivity.sendMessage(app, "5553330000");
		assertEquals("+18005550000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
	}

	@Test
	public void debugModeShowsReportAndMailsIt() throws Exception {
		prefs("pref_debug_mode", true);
		startService();
		phone(TelephonyManager.CALL_STATE_RINGING, "5551234567");
		phone(TelephonyManager.CALL_STATE_IDLE, null);

		DebugActivity debug = BuryTest.start(shadowOf(app).getNextStartedActivity());
		String html = shadowOf((WebView) debug.findViewById(R.id.debug_text)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<h3>Raw Incoming Number</h3><p>5551234567</p>"));
		debug.findViewById(R.id.submit_button).performClick();
		// The started intent carries the ACTION_SEND intent in EXTRA_INTENT; the report goes in
		// both as HTML and as plain "label: value" text.
		Intent send = shadowOf(debug).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_HTML_TEXT).contains(html));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Raw Incoming Number: 5551234567"));

		// With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
		// for an intent that nothing resolves, which leads to the toast below.
		shadowOf(app).checkActivities(true);
		debug.findViewById(R.id.submit_button).performClick();
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}
}
