package com.welretec.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.welretec.android.utils.KSUtils;

/**
 * EditText in the app's typeface for the current language (KSUtils.setCustomTypefaceOnTextView).
 */
public class KSEditText extends EditText {
	public KSEditText(Context context) {
		super(context);
		setCustomTypeface(context);
	}

	public KSEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomTypeface(context);
	}

	public KSEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomTypeface(context);
	}

	public void setCustomTypeface(Context context) {
		KSUtils.setCustomTypefaceOnTextView(context, this);
	}
}
