/*
 * Preference subclass whose three constructors only pass their arguments up to Preference; it adds
 * no behaviour of its own.
 */
package com.welretec.android.views;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class KSNotificationPreference extends Preference {

	public KSNotificationPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KSNotificationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KSNotificationPreference(Context context) {
		super(context);
	}

}
