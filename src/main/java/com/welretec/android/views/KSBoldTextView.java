package com.welretec.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welretec.android.utils.KSUtils;

/**
 * TextView in the app's medium typeface for the current language (KSUtils), drawn bold.
 */
public class KSBoldTextView extends TextView {
	public KSBoldTextView(Context context) {
		super(context);
		setCustomTypeface(context);
	}

	public KSBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomTypeface(context);
	}

	public KSBoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomTypeface(context);
	}

	public void setCustomTypeface(Context context) {
		KSUtils.setMediumCustomTypefaceOnTextView(context, this);
		setTypeface(getTypeface(), Typeface.BOLD);
	}
}
