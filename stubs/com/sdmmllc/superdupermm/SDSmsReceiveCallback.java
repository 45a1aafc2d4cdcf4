/*
 * Stand-in for the callback type of the SDK of another SMS app (package
 * com.sdmmllc.superdupersmsmanager), which no registry here serves: the app hands each text to it.
 */
package com.sdmmllc.superdupermm;

import android.content.Intent;
import android.os.RemoteException;

public interface SDSmsReceiveCallback {

	/** Returns true when the receiving app dropped the text. */
	boolean onReceive(Intent smsOriginalIntent) throws RemoteException;

	String testCallbackConnection(String text);

	boolean reload();
}
