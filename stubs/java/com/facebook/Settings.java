// Stand-in for the Facebook Android SDK 3.x Settings (3.x cannot share the class path with the
// real 4.26.0 SDK): publishInstallAsync reports the app's install to Facebook's ad attribution,
// an ad service that isn't rebuilt; the stand-in writes it to the log.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class Settings {
    public static void publishInstallAsync(Context context, String applicationId) {
        Log.i("Settings", "publishInstall " + applicationId + " " + context.getPackageName());
    }
}
