/*
 * Measures how long named actions take: saveEventStart stores the current wall-clock time for an
 * action, and endEventAndGetDuration later returns the elapsed seconds and drops that start, using
 * one static map shared by all callers.
 */
package com.elmetor.android.analytics;

import java.util.HashMap;

public class PebbleTimedAnalyticsHelper {

	private static final HashMap<String, String> msTimedEvents = new HashMap<String, String>();

	/**
	 * Calling again for the same action overwrites its earlier start time.
	 */
	static void saveEventStart (String action) {
		final long time = System.currentTimeMillis();
		msTimedEvents.put(action, String.valueOf(time));
	}

	static boolean isTimedEvent (String action) {
		boolean timedAction = false;
		timedAction = msTimedEvents.containsKey(action);
		return timedAction;
	}

	static double endEventAndGetDuration (String action) {
		double duration = 0;
		if (isTimedEvent(action)) {
			final long endTime = System.currentTimeMillis();
			final long savedStartTime = Long.parseLong(msTimedEvents.get(action));
			// Milliseconds divided by 1000.0 give fractional seconds, e.g. 1500 ms gives 1.5; an
			// action with no saved start yields 0.
			duration = (endTime - savedStartTime) / 1000.0;
			msTimedEvents.remove(action);
		}
		return duration;
	}

}
