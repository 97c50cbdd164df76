package com.welretec.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.welretec.android.utils.KSUtils;

/**
 * Button in the app's typeface for the current language (KSUtils.setMediumCustomTypefaceOnTextView).
 */
public class KSButton extends Button {
	public KSButton(Context context) {
		super(context);
		setCustomTypeface(context);
	}

	public KSButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomTypeface(context);
	}

	public KSButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomTypeface(context);
	}

	public void setCustomTypeface(Context context) {
		KSUtils.setMediumCustomTypefaceOnTextView(context, this);
	}
}
