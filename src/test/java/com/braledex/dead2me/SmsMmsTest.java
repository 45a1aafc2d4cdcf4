/*
 * Tests the app's SMS and MMS handling by sending SMS_RECEIVED and WAP-push intents as ordered
 * broadcasts, as the platform does. A Receiver at priority -1 sits below the app's receivers, so
 * an abort shows as lower.received not rising. A final result receiver records the result data.
 * Tests check aborts, sms_count and the automatic reply for buried senders. The last test covers
 * the hand-over path of another SMS app's SDK, whose callback reports whether the app dropped a
 * text.
 */
package com.braledex.dead2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.braledex.dead2me.database.ContactsDataSource;
import com.braledex.dead2me.receivers.SmsReceiver;
import com.sdmmllc.superdupersmsmanager.sdk.SDSmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SmsMmsTest {

	static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	static final String WAP_PUSH_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	static final String MMS_TYPE = "application/vnd.wap.mms-message";
	/** SMS-DELIVER PDUs with the text "hi": from +15551234567 and from +18005550000. */
	static final String SMS_EX = "00040B915155214365F700005210612143000002E834";
	static final String SMS_800 = "00040B918100550500F000005210612143000002E834";
	/** Another sender, +15559990000. */
	static final String SMS_MOM = "00040B915155990900F000005210612143000002E834";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Registered at priority -1 for both SMS and MMS, so it gets a broadcast only when no receiver
	 * at the default priority 0 or higher aborts it.
	 */
	private final Receiver lower = new Receiver();
	/**
	 * Passed as the final result receiver of sendOrderedBroadcast, which Android calls even after
	 * an abort, so resultData shows what the earlier receivers set.
	 */
	private final Receiver result = new Receiver();

	/** A receiver that counts what reaches it. */
	static class Receiver extends BroadcastReceiver {
		int received;
		String resultData;

		@Override
		public void onReceive(Context context, Intent intent) {
			received++;
			resultData = getResultData();
		}
	}

	@Before
	public void setUp() throws Exception {
		ContactsDataSource datasource = new ContactsDataSource(app);
		datasource.open();
		datasource.createContact("Ex", "5551234567", "Leave me alone");
		datasource.createStartsWith("Telemarketers", "800", "Not interested");
		datasource.close();
		// Automatic replies are on in every test of this class.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_custom_messages", true).commit();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// Robolectric registers manifest receivers without their MIME types: those that the
		// manifest resolves for a WAP push are registered here with their manifest filter.
		for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(mms("+1"), PackageManager.GET_RESOLVED_FILTER)) {
			// Needs a public no-argument constructor. A fresh instance is registered with the
			// manifest's resolved filter, type included.
			app.registerReceiver((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance(), info.filter);
		}
		IntentFilter sms = new IntentFilter(SMS_RECEIVED);
		sms.setPriority(-1);
		app.registerReceiver(lower, sms);
		IntentFilter mms = IntentFilter.create(WAP_PUSH_RECEIVED, MMS_TYPE);
		mms.setPriority(-1);
		app.registerReceiver(lower, mms);
	}

	/**
	 * Two hex characters per byte, for example "FF" becomes (byte) -1. With an odd length, the
	 * last character is dropped.
	 */
	static byte[] hex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	static Intent sms(String pdu) {
		Intent intent = new Intent(SMS_RECEIVED);
		// The platform's SMS_RECEIVED extras: an array of raw PDUs and their format.
		intent.putExtra("pdus", new Object[] { hex(pdu) });
		intent.putExtra("format", "3gpp");
		return intent;
	}

	/** A WAP-push m-notification-ind from the given sender. */
	static Intent mms(String from) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		byte[] head = hex("8C82985430303031008D9089");
		pdu.write(head, 0, head.length);
		byte[] address = (from + "/TYPE=PLMN").getBytes();
		// One length byte, equal to the address bytes plus 2; "+15551234567/TYPE=PLMN" is 22
		// bytes, so 24 is written. write(int) keeps only the low 8 bits.
		pdu.write(address.length + 2);
		pdu.write(0x80);
		pdu.write(address, 0, address.length);
		byte[] tail = hex("008A808E020400880381013C83687474703A2F2F6D00");
		pdu.write(tail, 0, tail.length);
		Intent intent = new Intent(WAP_PUSH_RECEIVED);
		// Without the type, filters declared with MMS_TYPE would not match.
		intent.setType(MMS_TYPE);
		intent.putExtra("data", pdu.toByteArray());
		return intent;
	}

	/** Delivers as Android does: an ordered broadcast, then the receivers' threads are waited for. */
	private void deliver(Intent intent) throws InterruptedException {
		// Starts with result code RESULT_OK and no data, so a non-null resultData in the result
		// receiver was set by a receiver.
		app.sendOrderedBroadcast(intent, null, result, null, Activity.RESULT_OK, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		joinLogThreads();
	}

	/**
	 * Only SmsReceiver.LogThread instances are joined, so their database writes are done before
	 * the asserts.
	 */
	static void joinLogThreads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof SmsReceiver.LogThread) {
				thread.join();
			}
		}
	}

	/**
	 * Gives "destination text", or null when nothing was sent.
	 */
	private String lastText() {
		SmsManager sms = SmsManager.getDefault();
		return shadowOf(sms).getLastSentTextMessageParams() == null ? null
				: shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress() + " "
						+ shadowOf(sms).getLastSentTextMessageParams().getText();
	}

	@Test
	public void smsFromBuriedSenderIsAbortedCountedAndAnswered() throws Exception {
		// An unlisted sender passes on to the lower receiver and gets no reply.
		deliver(sms(SMS_MOM));
		assertEquals(1, lower.received);
		assertNull(lastText());

		// A buried sender is aborted, so the lower receiver's count stays 1.
		deliver(sms(SMS_EX));
		assertEquals(1, lower.received);
		assertEquals(1, PhoneServiceTest.count("sms_count", "5551234567"));
		assertEquals("+15551234567 Leave me alone", lastText());

		deliver(sms(SMS_800));
		assertEquals(1, lower.received);
		assertEquals("+18005550000 Not interested", lastText());
	}

	@Test
	public void mmsFromBuriedSenderIsAbortedCountedAndAnswered() throws Exception {
		deliver(mms("+15559990000"));
		assertEquals(1, lower.received);
		assertNull(lastText());

		deliver(mms("+15551234567"));
		assertEquals(1, lower.received);
		assertEquals(1, PhoneServiceTest.count("sms_count", "5551234567"));
		assertEquals("+15551234567 Leave me alone", lastText());

		deliver(mms("+18005550000"));
		assertEquals(1, lower.received);
		assertEquals("+18005550000 Not interested", lastText());
	}

	@Test
	public void smsManagerAppHandsOverItsCopyToTheCallback() throws Exception {
		PackageInfo sdsms = new PackageInfo();
		sdsms.packageName = SDSmsManager.SDSMS_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(sdsms);
		// The package must be both installed and the default SMS app before the SDK is used.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(SDSmsManager.SDSMS_PACKAGE);

		// deliverSms returns false when no callback is set, so true shows that the app registered
		// one and dropped the buried text.
		assertTrue(SDSmsManager.getDefault().deliverSms(sms(SMS_EX)));
		joinLogThreads();
		assertEquals(1, PhoneServiceTest.count("sms_count", "5551234567"));
		assertEquals("+15551234567 Leave me alone", lastText());
		// An unlisted sender is not dropped.
		assertFalse(SDSmsManager.getDefault().deliverSms(sms(SMS_MOM)));

		// the broadcast's own copy passes; a copy flagged duplicate is dropped with result "abort"
		deliver(sms(SMS_EX));
		assertEquals(1, lower.received);
		Intent duplicate = sms(SMS_EX).putExtra("duplicate", true);
		deliver(duplicate);
		assertEquals("abort", result.resultData);
		// Together the two broadcasts raise sms_count by one, from 1 to 2.
		assertEquals(2, PhoneServiceTest.count("sms_count", "5551234567"));
	}
}
