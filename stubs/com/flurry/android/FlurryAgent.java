package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK (not served by any registry here): the session calls
 * that CommonInterfaceService makes, recording nothing.
 */
public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
