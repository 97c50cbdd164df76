/*
 * Points the GCM library's receiver at this app's GCMIntentService, whose class name is built from
 * the package name at runtime.
 */
package com.welretec.android.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class KSGCMBroadcastReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
    	
        return context.getPackageName() + ".gcm.GCMIntentService";
    }

}
