/*
 * Stand-in for the ad service's SDK, which no registry here serves. It shows no ad: each call is
 * only written to the log.
 */
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.util.Log;

public class AdBuddiz {

	public static final String TAG = "AdBuddiz";
	private static String sPublisherKey;

	public static void setPublisherKey(String publisherKey) {
		sPublisherKey = publisherKey;
	}

	public static void cacheAds(Activity activity) {
		Log.i(TAG, "cacheAds for " + sPublisherKey);
	}

	public static void showAd(Activity activity) {
		Log.i(TAG, "showAd on " + activity.getClass().getSimpleName());
	}
}
