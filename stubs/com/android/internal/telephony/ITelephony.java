/*
 * Declaration of the hidden telephony interface of old Android, so that endCall() compiles. At run
 * time the framework's own class is used.
 */
package com.android.internal.telephony;

public interface ITelephony {

	void endCall();
}
