/*
 * Stand-in for the analytics service's SDK, which no registry here serves. It hands out trackers
 * that log their events and send nothing.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;
	private boolean mDebug;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public void setDebug(boolean debug) {
		mDebug = debug;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId, mDebug);
	}
}
