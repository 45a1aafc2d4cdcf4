/*
 * Base class for call receivers that gives subclasses four helpers: answer a call by sending a
 * headset-button release, hang up through the telephony service, count calls from blacklisted
 * numbers, and delete a number's call-log rows. Counting and log removal run on their own threads
 * so that the receiver can return quickly. The static fields carry call state between broadcasts,
 * since each broadcast can reach a different receiver object.
 */
package com.braledex.dead2me.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.braledex.dead2me.database.ContactsDataSource;

import java.lang.reflect.Method;
import java.util.Locale;

public abstract class PhoneCallReceiver extends BroadcastReceiver {

	/**
	 * Standard data source for contact data
	 */
	protected ContactsDataSource mDataSource;

	/**
	 * These fields are static, so the number and flags stay set across receiver instances for as
	 * long as the process lives.
	 */
	protected static String number = null;
	protected static boolean isIncoming = false;
	protected static boolean isUnknown = false;
	protected static boolean shouldHangUp = false;
	protected ITelephony telephonyService;

	public PhoneCallReceiver() {
		super();
	}

	protected void answerPhoneHeadsethook(Context context) {
		// Simulate a release of the headset button to pick up the call
		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		// Sent as an ordered broadcast, so the receivers that handle media buttons get the key
		// event in priority order.
		context.sendOrderedBroadcast(buttonUp, null);
	}

	public void cleanupLog(Context context, String number) {
		CleanLogThread logger = new CleanLogThread(context, number);
		logger.start();
	}

	public void createLogEntry(Context context, String number, String type) {
		LogThread logger = new LogThread(context, number, type);
		logger.start();
	}

	protected void endCall(Context context) {
		// The hidden ITelephony interface is reached through reflection
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// getITelephony is not public on TelephonyManager, so it is found by reflection and
			// made accessible. Any failure is only printed, and the call stays up.
			Class<?> c = Class.forName(tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			telephonyService = (ITelephony) m.invoke(tm);
			telephonyService.endCall();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static class LogThread extends Thread {

		private Context mContext;
		private String mNumber;
		private String mType;
		private ContactsDataSource mDataSource;

		public LogThread(Context context, String number, String type) {
			mContext = context;
			mNumber = number;
			mType = type;
			mDataSource = new ContactsDataSource(mContext);
			// Opens the database in the constructor, on the caller's thread, before run uses it on
			// the new thread.
			mDataSource.open();
		}

		/**
		 * Only a blacklisted number has its call count incremented.
		 */
		public void run() {
			// check to see if that number is blacklisteded
			if (mDataSource.isBlacklisted(mNumber)) {
				mDataSource.incrementCallCount(mNumber);
				mDataSource.close();
			}
		}

	}

	public static class CleanLogThread extends Thread {

		private Context mContext;
		private String mNumber;

		public CleanLogThread(Context context, String number) {
			mContext = context;
			mNumber = number;
		}

		@Override
		public void run() {
			// Give the system time to finish with the call before removing its log entry
			try {
				// If the wait is interrupted it is cut short, and the deletion still goes ahead.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Converts the number to its national form for the device's country, and nothing is
			// deleted if that gives null. Every call-log row whose NUMBER equals that form is
			// removed, not only the latest one.
			String nationalNumber = ContactsDataSource.getNationalNumber(mNumber, Locale.getDefault().getCountry());
			if (nationalNumber != null) {
				String queryString = "NUMBER=?";
				mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, queryString, new String[] { nationalNumber });
			}
		}

	}
}
