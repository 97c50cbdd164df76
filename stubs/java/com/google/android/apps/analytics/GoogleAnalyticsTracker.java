// Stand-in for the old Google Analytics for Android tracker (analytics service, not served
// here): a plain stand-in that writes sessions and events to the log, with the members the app
// calls.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker instance;

	private String accountId;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	/**
	 * The dispatch period is only logged, and no events are queued or dispatched at any interval.
	 */
	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		Log.i(TAG, "startNewSession " + accountId + " " + dispatchPeriod);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "trackEvent " + accountId + " " + category + " " + action + " " + label + " " + value);
	}
}
