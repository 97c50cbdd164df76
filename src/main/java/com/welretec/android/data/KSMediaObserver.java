/*
 * Content observer whose onChange, whatever selfChange is, calls setMediaChanged(true) on the main
 * activity; callbacks run on the Handler passed to the constructor.
 */
package com.welretec.android.data;

import android.database.ContentObserver;
import android.os.Handler;

import com.welretec.android.activities.KSMainActivity;

public class KSMediaObserver extends ContentObserver{

    private static final String TAG = "MediaObserver";

    private KSMainActivity activity;

    public KSMediaObserver(Handler handler, KSMainActivity activity) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        this.activity.setMediaChanged(true);
    }

}
