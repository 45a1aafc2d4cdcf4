/*
 * Stand-in for the SDK of another SMS app on the device (package com.sdmmllc.superdupersmsmanager),
 * which no registry here serves. It keeps the context and the receive callback, answers its checks
 * from the device's real state, and hands a text to the callback as that app does.
 */
package com.sdmmllc.superdupersmsmanager.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Telephony;

import com.sdmmllc.superdupermm.SDSmsReceiveCallback;

public class SDSmsManager {

	public static final String SDSMS_PACKAGE = "com.sdmmllc.superdupersmsmanager";

	private static SDSmsManager sDefault;
	private static Context sContext;
	private SDSmsReceiveCallback mCallback;

	public static synchronized void initialize(Context context) {
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (sDefault == null) {
			sDefault = new SDSmsManager();
		}
	}

	public static SDSmsManager getDefault() {
		return sDefault;
	}

	public static SDSmsManager getDefault(Context context, String appId, int apiVersion,
			SDSmsReceiveCallback callback, String appName) {
		initialize(context);
		if (callback != null) {
			sDefault.setReceiverCallback(callback);
		}
		return sDefault;
	}

	public static Context getContext() {
		return sContext;
	}

	public void setReceiverCallback(SDSmsReceiveCallback callback) {
		mCallback = callback;
	}

	/**
	 * As the SMS app does with each text it receives as the default SMS app: hands its copy,
	 * flagged "duplicate", to the registered callback. Returns true when the callback dropped it.
	 */
	public boolean deliverSms(Intent smsIntent) throws RemoteException {
		if (mCallback == null) {
			return false;
		}
		smsIntent.putExtra("duplicate", true);
		return mCallback.onReceive(smsIntent);
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isSdsmsIntstalled() {
		try {
			sContext.getPackageManager().getPackageInfo(SDSMS_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isSdsmsDefaultSmsApp() {
		return hasKitKat() && SDSMS_PACKAGE.equals(Telephony.Sms.getDefaultSmsPackage(sContext));
	}
}
