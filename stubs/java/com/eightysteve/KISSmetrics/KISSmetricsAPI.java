// Stand-in for the KISSmetrics Android client (analytics service, not served here): a plain
// stand-in that writes each recorded event with its properties to the log, with the members the
// app calls.
package com.eightysteve.KISSmetrics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class KISSmetricsAPI {
	private static final String TAG = "KISSmetricsAPI";
	private static KISSmetricsAPI sharedAPI;

	private final String apiKey;

	private KISSmetricsAPI(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * The context goes unused in this stub, which sends nothing and only writes log lines.
	 */
	public static synchronized KISSmetricsAPI sharedAPI(String apiKey, Context context) {
		if (sharedAPI == null) {
			sharedAPI = new KISSmetricsAPI(apiKey);
		}
		return sharedAPI;
	}

	public void recordEvent(String name, HashMap<String, String> properties) {
		Log.i(TAG, "recordEvent " + apiKey + " " + name + " " + properties);
	}
}
