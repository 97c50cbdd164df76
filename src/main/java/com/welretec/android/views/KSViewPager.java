package com.welretec.android.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The upload progress screen's ViewPager.
 */
public class KSViewPager extends ViewPager {
	public KSViewPager(Context context) {
		super(context);
	}

	public KSViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
