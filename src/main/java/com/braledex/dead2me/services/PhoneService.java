/*
 * Runs as a sticky background service that watches call state and intercepts calls from numbers
 * held in a PhoneCache. On RINGING the number is normalized and checked against the prefix and
 * full-number lists. A match is ended at once, or in answer-and-hang-up mode answered by a
 * simulated headset press and ended at OFFHOOK, with static fields carrying the number and pending
 * hang-up between those callbacks. After ending a call it sends a message and starts delayed
 * threads that delete the number's call-log rows and raise its stored call count. In debug mode a
 * DebugHelper collects details and is shown in DebugActivity at IDLE.
 */
package com.braledex.dead2me.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.braledex.dead2me.AbstractActivity;
import com.braledex.dead2me.DebugActivity;
import com.braledex.dead2me.database.ContactsDataSource;
import com.braledex.dead2me.helpers.DebugHelper;

import java.lang.reflect.Method;
import java.util.Locale;

public class PhoneService extends Service {

	private static String TAG = "PhoneService";

	protected boolean debug;

	protected Context mContext;
	protected AudioManager mAudioManager;
	protected IBinder mBinder = new PhoneServiceBinder();

	protected PhoneStateListener mListener;
	protected TelephonyManager mTelephony;
	protected PhoneCache mCache;

	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	protected ContactsDataSource mDataSource;
	public static final String PHONE_NUMBER = "phone_number";
	public static final String TYPE = "type";
	public static final String NUMBER = "number";
	public static final String FRAGMENT = "fragment";
	public static final String REFRESH = "refresh";
	public static final String DEBUG = "debug";
	public static final String DEBUG_VALUE = "debug_value";

	public static final String DEBUG_HELPER = "debug_helper";

	// No answer string
	public static final String NO_ANSWER = "no_answer";

	// Answer and hangup string
	public static final String ANSWER_AND_HANGUP = "answer_hangup";

	public static final String ANSWER_MODE = "answer_mode";

	protected int mMode;
	/**
	 * Shared between the RINGING and OFFHOOK callbacks; set only on the answer-and-hang-up path
	 * and cleared once that call is ended.
	 */
	protected static String number = null;
	protected static boolean isIncoming = false;
	protected static boolean isUnknown = false;
	protected static boolean shouldHangUp = false;

	protected static DebugHelper mDebugHelper;

	protected ITelephony telephonyService;

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		// The cache is built before the listener is registered, so the first RINGING event can
		// already query it.
		mContext = getApplicationContext();
		mTelephony = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Lets populate our list
		mCache = new PhoneCache(mContext);
		mCache.loadCache();
		
		debug = mCache.isDebug();

		// Start our listener
		mListener = new Dead2MePhoneStateListener();
		mTelephony.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Get an audio manager
		mAudioManager = (AudioManager) getBaseContext().getSystemService(
				Context.AUDIO_SERVICE);

		mGaInstance = GoogleAnalytics.getInstance(mContext);
		// Tells the tracking library that this is a debug build
		mGaInstance.setDebug(true);
		// Sets our tracking Id
		mGaTracker = mGaInstance.getTracker("UA-00000000-0");

		Log.d(TAG, "PhoneService Created");
	}

	/**
	 * Commands arrive in the TYPE extra: REFRESH reloads from storage, NUMBER and FRAGMENT add
	 * PHONE_NUMBER to the in-memory lists only, and DEBUG switches debug mode.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If Cache was not loaded then load it
		if(!isCacheLoaded()) {
			loadCache();
		}

		// With START_STICKY the system may restart the service with a null intent, in which case
		// only the cache check runs.
		if (intent != null) {
			String type = intent.getStringExtra(TYPE);
			if (type != null) {
				if (type.equals(REFRESH)) {
					mCache.loadCache();
				} else if (type.equals(NUMBER)) {
					String number = intent.getStringExtra(PHONE_NUMBER);
					addNumber(number);
				} else if (type.equals(FRAGMENT)) {
					String number = intent.getStringExtra(PHONE_NUMBER);
					addFragment(number);
				} else if (type.equals(DEBUG)) {
					// Changes debug for this service instance only; mCache keeps its own
					// preference-driven flag.
					debug = intent.getBooleanExtra(DEBUG_VALUE, false);
				}
			}
			Log.d(TAG, "onStart");
		}

		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		mTelephony.listen(mListener, PhoneStateListener.LISTEN_NONE);
		Log.d(TAG, "onDestroy");
	}

	class Dead2MePhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String inNumber) {
			// Android reports RINGING, then OFFHOOK if the call is picked up, and IDLE when it
			// ends; the branches below rely on that order.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				// The helper is created once per call and released at IDLE, so a second RINGING
				// before IDLE reuses it.
				if (debug && mDebugHelper == null) {
					mDebugHelper = new DebugHelper();
					mDebugHelper.setMode(mCache.getMode());
				}

				// Lets normalize the phone number in National format so we can
				// lookup.
				if ((inNumber == null) || (inNumber.trim().length() == 0)) {
					isUnknown = true;
				}
				String incomingNumber = ContactsDataSource.getNationalNumber(
						inNumber, Locale.getDefault().getCountry());

				if (debug) {
					mDebugHelper.setRawIncomingNumber(inNumber);
					mDebugHelper.setFormattedIncomingNumber(incomingNumber);
					mDebugHelper.setNumberFragments(mCache.getFragmentCache());
					mDebugHelper.setNumbers(mCache.getNumberCache());
				}
				// If incomingNumber equals NO_NUMBER, both checks return the block-unknown
				// preference instead of searching the lists.
				if (mCache.isFragmentListed(incomingNumber)
						|| mCache.isBlackListed(incomingNumber)) {

					if (debug) {
						mDebugHelper.setBuried(true);
					}

					// Lets send our GA tracking info before we handle the call
					mGaTracker.sendEvent("block_activity", "block_number",
							incomingNumber, null);

					// Mode strings come from the answer-mode preference; a matched number under
					// any other mode value is only tracked, not ended.
					if (mCache.getMode().equals(ANSWER_AND_HANGUP)) {
						number = incomingNumber;
						shouldHangUp = true;
						if (debug) {
							mDebugHelper.setMode("Answer and Hang Up");
						}
						// The call is not ended here; ending waits for the OFFHOOK state that the
						// simulated answer produces.
						answerPhoneHeadsethook(mContext);
						if (debug) {
							mDebugHelper.setMode("Answer and Hang Up");
							mDebugHelper.setAttemptedToAnswerCall(true);
						}
					} else if (mCache.getMode().equals(NO_ANSWER)) {
						if (debug) {
							mDebugHelper.setMode("No Answer");
						}
						endCall(mContext);
						if (debug) {
							mDebugHelper.setAttemptedToEndCall(true);
						}
						// The message, log cleanup and call-count update run in the same order as
						// on the OFFHOOK path.
						AbstractActivity.sendMessage(mContext, incomingNumber);
						cleanupLog(mContext, incomingNumber);
						createLogEntry(mContext, incomingNumber, "CALL");
					}
				} else {
					if (debug) {
						mDebugHelper.setBuried(false);
					}
				}
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				// Outgoing or normally answered calls also reach OFFHOOK, but shouldHangUp is
				// false for them, so nothing happens.
				if (shouldHangUp) {
					// Now we end the call and track it.
					endCall(mContext);
					if (debug) {
						mDebugHelper.setAttemptedToEndCall(true);
					}
					AbstractActivity.sendMessage(mContext, number);
					cleanupLog(mContext, number);
					createLogEntry(mContext, number, "CALL");

					// Clean up
					number = null;
					isIncoming = false;
					isUnknown = false;
					shouldHangUp = false;
				}
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				// A call that went idle without being answered leaves nothing to hang up.
				shouldHangUp = false;
				// Present only when debug was on at RINGING; the activity is launched from a new
				// thread and the reference is cleared for the next call.
				if (mDebugHelper != null) {
					startDebugActivity(mDebugHelper);
					mDebugHelper = null;
				}
			}
		}
	}

	protected void startDebugActivity(DebugHelper helper) {
		DebugThread debugThread = new DebugThread(helper, mContext);
		debugThread.start();
	}

	public static class DebugThread extends Thread {

		private Context mContext;
		private DebugHelper mHelper;

		public DebugThread(DebugHelper helper, Context context) {
			mHelper = helper;
			mContext = context;
		}

		@Override
		public void run() {
			// Create our DebugActivity
			Intent debugIntent = new Intent(mContext, DebugActivity.class);
			// Starting an activity from a non-activity context requires a new task.
			debugIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			debugIntent.putExtra(DEBUG_HELPER, mHelper);

			// Send our debug intent
			mContext.startActivity(debugIntent);
		}
	}

	/**
	 * Sends ordered ACTION_MEDIA_BUTTON broadcasts for key down and then key up of the headset
	 * hook, mimicking a full button press.
	 */
	protected void answerPhoneHeadsethook(Context context) {
		// Simulate a press of the headset button to pick up the call
		Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
				KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		context.sendOrderedBroadcast(buttonDown, null);

		// Then simulate the release of the button
		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_HEADSETHOOK));
		context.sendOrderedBroadcast(buttonUp, null);
	}

	/**
	 * The data source is opened in the constructor, on the caller's thread. After the delay, the
	 * call count is incremented only if the number is still blacklisted, and the source is closed.
	 */
	public static class LogThread extends Thread {
		private Context mContext;
		private String mNumber;
		private String mType;
		private ContactsDataSource mDataSource;

		public LogThread(Context context, String phoneNumber, String type) {
			mContext = context;
			mNumber = phoneNumber;
			mType = type;
			mDataSource = new ContactsDataSource(mContext);
			mDataSource.open();
		}

		@Override
		public void run() {
			try {
				// An interrupt only cuts the wait short; the count update still runs.
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (mDataSource.isBlacklisted(mNumber)) {
				mDataSource.incrementCallCount(mNumber);
			}
			mDataSource.close();

		}
	}

	public static class CleanLogThread extends Thread {
		private Context mContext;
		private String mNumber;

		public CleanLogThread(Context context, String phoneNumber) {
			mContext = context;
			mNumber = phoneNumber;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Remove the call log entries for this number
			String where = CallLog.Calls.NUMBER + "=?";
			String[] whereArgs = new String[] { ContactsDataSource
					.getNationalNumber(mNumber, Locale.getDefault()
							.getCountry()) };

			mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
					where, whereArgs);
		}
	}

	public void cleanupLog(Context context, String number) {
		CleanLogThread thread = new CleanLogThread(context, number);

		// Now we start our thread that waits before executing its logic
		thread.start();
	}

	public void createLogEntry(Context context, String number, String type) {
		LogThread sender = new LogThread(context, number, type);

		// Now we start our thread that waits before executing its logic
		sender.start();
	}

	/**
	 * Reaches the TelephonyManager's non-public getITelephony method by reflection, makes it
	 * accessible and calls endCall on the result. Any Throwable is printed and swallowed, so
	 * callers go on to messaging and logging even if the call was not ended.
	 */
	protected void endCall(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		Class<?> c;
		try {
			c = Class.forName(tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			telephonyService = (ITelephony) m.invoke(tm);
			telephonyService.endCall();

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * False until onCreate has created mCache.
	 */
	public boolean isCacheLoaded() {
		return (mCache == null) ? false : mCache.isCacheLoaded();
	}
	
	public void loadCache() {
		mCache.loadCache();
	}
	
	/**
	 * Delegates to PhoneCache, so the cache must be loaded first; the number is not written to the
	 * data source.
	 */
	public boolean addNumber(String number) {
		return mCache.addNumber(number);
	}
	
	public boolean addFragment(String numberFrag) {
		return mCache.addFragment(numberFrag);
	}
	
	/**
	 * Lets clients bound in the same process get this service instance directly.
	 */
	public class PhoneServiceBinder extends Binder {
		public PhoneService getService() {
			return PhoneService.this;
		}
	}
}
