/*
 * Preference subclass whose three constructors only forward to Preference, so it behaves as a
 * plain Preference.
 */
package com.welretec.android.views;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class KSPicturePreference extends Preference {

	public KSPicturePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KSPicturePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KSPicturePreference(Context context) {
		super(context);
	}

}
