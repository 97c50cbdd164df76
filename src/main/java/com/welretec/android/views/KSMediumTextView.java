package com.welretec.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welretec.android.utils.KSUtils;

/**
 * TextView in the app's typeface for the current language (KSUtils.setMediumCustomTypefaceOnTextView).
 */
public class KSMediumTextView extends TextView {
	public KSMediumTextView(Context context) {
		super(context);
		setCustomTypeface(context);
	}

	public KSMediumTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomTypeface(context);
	}

	public KSMediumTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomTypeface(context);
	}

	public void setCustomTypeface(Context context) {
		KSUtils.setMediumCustomTypefaceOnTextView(context, this);
	}
}
