// Stand-in for the Tapjoy SDK's TapjoyConnect (ad/reward service, not served here): a plain
// stand-in that keeps the connect and the completed actions in the log, with the members the
// app calls.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
	private static final String TAG = "TapjoyConnect";
	private static TapjoyConnect instance;

	private final String appId;

	private TapjoyConnect(String appId) {
		this.appId = appId;
	}

	/**
	 * secretKey is unused here, while the real SDK uses it with appId to connect.
	 */
	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		instance = new TapjoyConnect(appId);
		Log.i(TAG, "connect " + appId + " " + context.getPackageName());
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void actionComplete(String actionId) {
		Log.i(TAG, "actionComplete " + appId + " " + actionId);
	}
}
