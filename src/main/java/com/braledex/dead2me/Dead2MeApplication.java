/*
 * Registers a callback with SDSmsManager at startup so the SMS intents it delivers are handed to
 * SmsReceiver.
 */
package com.braledex.dead2me;

import android.app.Application;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.braledex.dead2me.receivers.SmsReceiver;
import com.sdmmllc.superdupermm.SDSmsReceiveCallback;
import com.sdmmllc.superdupersmsmanager.sdk.SDSmsManager;

public class Dead2MeApplication extends Application {

	public static final String TAG = "Dead2MeApplication";
	private SDSmsReceiveCallback mCallback = new SDSmsReceiveCallback() {
		@Override
		public boolean onReceive(Intent smsOriginalIntent) throws RemoteException {
			// A new receiver handles each message. The message counts as aborted when the intent
			// carries an "abort" extra after onReceive returns, and that flag is what the callback
			// returns.
			SmsReceiver receiver = new SmsReceiver();
			receiver.onReceive(SDSmsManager.getContext(), smsOriginalIntent);
			boolean aborted = false;
			if(smsOriginalIntent.hasExtra("abort"))
				aborted = true;
			
			Log.i(TAG, "SDMM integration success! message aborted: " + aborted);
			return aborted;
		}

		@Override
		public String testCallbackConnection(String text) {
			Log.i(TAG, "testConnection text:" + text);
			return "Connection successful for "+TAG;
		}

		@Override
		public boolean reload() {
			return false;
		}
	};

	@Override
	public void onCreate() {

		SDSmsManager.initialize(this);
		SDSmsManager.getDefault().setReceiverCallback(mCallback);
	}

}
