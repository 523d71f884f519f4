/*
 * Wraps android.util.Log under one fixed tag; d writes only when Settings.DEBUG is set, while e
 * and v always write.
 */
package com.x19.xlive;

import com.x19.xlive.messenger.settings.Settings;

/**
 * android.util.Log with the application's tag; null messages, such as e.getMessage(), are logged
 * as "null". Debug output is written only while Settings.DEBUG is on.
 */
public final class Log {
	private static final String TAG = "XLive";

	public static void d(String msg) {
		if(Settings.DEBUG)
			android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}

	public static void v(String msg) {
		android.util.Log.v(TAG, String.valueOf(msg));
	}
}
