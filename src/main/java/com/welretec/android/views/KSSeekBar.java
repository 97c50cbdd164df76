package com.welretec.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The upload progress screen's SeekBar.
 */
public class KSSeekBar extends SeekBar {
	public KSSeekBar(Context context) {
		super(context);
	}

	public KSSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
