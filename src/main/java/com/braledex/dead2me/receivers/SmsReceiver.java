package com.braledex.dead2me.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.braledex.dead2me.AbstractActivity;
import com.braledex.dead2me.R;
import com.braledex.dead2me.database.ContactsDataSource;
import com.sdmmllc.superdupersmsmanager.sdk.SDSmsManager;

public class SmsReceiver extends BroadcastReceiver {
	private static final String TAG = "SmsReceiver";
	private ContactsDataSource mDataSource;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mDataSource == null) {
			mDataSource = new ContactsDataSource(context);
		}

		mDataSource.open();

		// Each PDU is one part of the message. This assumes at least one part, since an empty
		// array fails at smsMessage[0].
		Object[] pdus = (Object[]) intent.getExtras().get("pdus");
		SmsMessage[] smsMessage = new SmsMessage[pdus.length];

		for (int n = 0; n < pdus.length; n++) {
			byte[] byteData = (byte[]) pdus[n];
			smsMessage[n] = SmsMessage.createFromPdu(byteData);
		}

		// Only the first part's sender is checked, because all parts of one message come from the
		// same address.
		String number = smsMessage[0].getOriginatingAddress();

		// check to see if that number is blacklisted

		if (mDataSource.callingFromBlockedArea(number) || mDataSource.isBlacklisted(number)) {
			// The SDK is initialized here, before its status checks are queried on the next line.
			SDSmsManager.getDefault(context, context.getString(R.string.SDSMS_ID), 2, null, null);
			// With SuperDuperSmsManager as the default app on KitKat, only the copy flagged
			// "duplicate" is dropped. Otherwise the ordered broadcast is aborted directly.
			if (SDSmsManager.hasKitKat() && SDSmsManager.isSdsmsIntstalled() && SDSmsManager.isSdsmsDefaultSmsApp()) {
				// if kitkat phone with SuperDuperSmsManager is installed and it is our default SMS app//
				if (intent.hasExtra("duplicate")) {
					// If we get here, it's the duplicate SMS//
					// drop it, you may want to keep it and tag it as a duplicate//
					// Read by the SMS-manager callback, which gets no broadcast result.
					intent.putExtra("abort", true);
					if (isOrderedBroadcast()) {
						setResultCode(0);
						setResultData("abort");
					}
					createLogEntry(context, number, "SMS");
					AbstractActivity.sendMessage(context, number);

				}
			} else {
				abortBroadcast();
				createLogEntry(context, number, "SMS");
				AbstractActivity.sendMessage(context, number);
			}
		}

		mDataSource.close();
	}

	/**
	 * Counting runs on a separate thread that opens its own data source, so it does not rely on
	 * the one closed at the end of onReceive.
	 */
	public void createLogEntry(Context context, String number, String type) {
		LogThread logger = new LogThread(context, number, type);
		logger.start();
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
			mDataSource.open();
		}

		public void run() {
			// check to see if that number is blacklisteded
			if (mDataSource.isBlacklisted(mNumber)) {
				mDataSource.incrementSmsCount(mNumber);
			}
			mDataSource.close();
		}

	}
}
