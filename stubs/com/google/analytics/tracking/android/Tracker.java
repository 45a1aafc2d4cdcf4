/*
 * Stand-in for the analytics service's tracker: each event is written to the log, none is sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	public static final String TAG = "Tracker";
	private final String mTrackingId;
	private final boolean mDebug;

	Tracker(String trackingId, boolean debug) {
		mTrackingId = trackingId;
		mDebug = debug;
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i(TAG, mTrackingId + (mDebug ? " (debug) " : " ") + category + "/" + action + "/" + label + "/" + value);
	}
}
