/*
 * Other adapters show no dividers at all, because the constructor zeroes the list's own divider
 * height.
 */
package com.emilsjolander.components.StickyListHeaders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welretec.android.data.KSStickyHeadersArrayAdapter;

/**
 * Stand-in for StickyListHeaders 1.x's StickyListHeadersListView (not served; 2.x has another
 * package): a plain ListView whose adapter draws each group's header above the group's first row
 * and takes over the divider; headers scroll with the rows.
 */
public class StickyListHeadersListView extends ListView {
	private final int dividerHeight;

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dividerHeight = getDividerHeight();
		setDividerHeight(0);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof KSStickyHeadersArrayAdapter) {
			((KSStickyHeadersArrayAdapter<?>) adapter).setDividerHeight(dividerHeight);
		}
		super.setAdapter(adapter);
	}
}
