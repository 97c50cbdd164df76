package com.welretec.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welretec.android.utils.KSUtils;

/**
 * TextView in the app's typeface for the current language (KSUtils.setCustomTypefaceOnTextView).
 */
public class KSTextView extends TextView {
	public KSTextView(Context context) {
		super(context);
		setCustomTypeface(context);
	}

	public KSTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomTypeface(context);
	}

	public KSTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomTypeface(context);
	}

	public void setCustomTypeface(Context context) {
		KSUtils.setCustomTypefaceOnTextView(context, this);
	}
}
