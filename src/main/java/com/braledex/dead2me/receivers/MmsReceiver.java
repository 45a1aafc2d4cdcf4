/*
 * Checks each incoming MMS push against the contacts database. When the sender is in a blocked
 * area or is blacklisted, the receiver stops the ordered broadcast, counts the message and sends a
 * message back to that number. The data source is created once per receiver object and is opened
 * and closed around each broadcast.
 */
package com.braledex.dead2me.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduParser;
import com.braledex.dead2me.AbstractActivity;
import com.braledex.dead2me.database.ContactsDataSource;

public class MmsReceiver extends BroadcastReceiver {

	private static final String TAG = "MmsReceiver";
	private ContactsDataSource mDataSource;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (mDataSource == null) {
			mDataSource = new ContactsDataSource(context);
		}

		mDataSource.open();

		byte[] pushData = intent.getByteArrayExtra("data");
		// Parses the raw push PDU from the "data" extra. A null PDU or a missing sender skips
		// every check.
		PduParser parser = new PduParser(pushData, false);
		GenericPdu pdu = parser.parse();

		if (null != pdu) {
			EncodedStringValue from = pdu.getFrom();
			if (null != from) {
				String number = from.getString();
				if (mDataSource.callingFromBlockedArea(number) || mDataSource.isBlacklisted(number)) {
					// Stops lower-priority receivers from getting this ordered broadcast.
					abortBroadcast();
					mDataSource.incrementSmsCount(number);
					AbstractActivity.sendMessage(context, number);
				}
			}
		}

		mDataSource.close();

	}

}
