package com.welretec.android.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class used to communicate data (used mainly to display messages)
 */
public final class CommonUtilities {

    /**
     * The server URL
     */
    public static final String SERVER_URL = "http://service.example/api/";
    
    /**
     * Logging intent tag
     */
    static final String TAG = "KSGCM";

    /**
     * Application Google Project ID
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 

    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.welretec.android.gcm.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
    	
        // Sent as a global broadcast, so receivers must filter on DISPLAY_MESSAGE_ACTION and read
        // EXTRA_MESSAGE. The message can be null when onMessage gets an unknown type.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
