/*
 * Thin wrapper over one private SharedPreferences file. getInstance builds a new wrapper on each
 * call, but all of them share that file through the application context.
 */
package com.welretec.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context);
    }

    public void putString2(String key, String value) {
        // apply writes to disk in the background, though a following getString already sees the
        // new value.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }
}
