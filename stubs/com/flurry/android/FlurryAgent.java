/*
 * A stand-in for the Flurry Analytics SDK, which the package registry here does not serve and
 * whose servers cannot be reached here. It keeps the session state and
 * writes each call with its arguments to the log under its own tag, in place of sending it.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	public static final String TAG = "FlurryAgent";

	private static boolean sSessionActive;

	public static void setCaptureUncaughtExceptions(boolean isEnabled) {
		Log.i(TAG, "setCaptureUncaughtExceptions: " + isEnabled);
	}

	public static void init(Context context, String apiKey) {
		Log.i(TAG, "init: " + apiKey);
	}

	public static void onStartSession(Context context, String apiKey) {
		sSessionActive = true;
		Log.i(TAG, "onStartSession: " + apiKey);
	}

	public static void onEndSession(Context context) {
		sSessionActive = false;
		Log.i(TAG, "onEndSession");
	}

	public static boolean isSessionActive() {
		return sSessionActive;
	}

	public static void logEvent(String eventId, boolean timed) {
		Log.i(TAG, "logEvent: " + eventId + ", timed: " + timed);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.i(TAG, "logEvent: " + eventId + " " + parameters + ", timed: " + timed);
	}

	public static void endTimedEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "endTimedEvent: " + eventId + " " + parameters);
	}
}
