package com.android.internal.telephony;

/**
 * Compile-time stand-in for the platform's hidden ITelephony interface, which the SDK jar does
 * not export with endCall(). Only the member SpeedDialService calls is declared; at run time the
 * platform's own interface is loaded.
 */
public interface ITelephony {
	boolean endCall();
}
