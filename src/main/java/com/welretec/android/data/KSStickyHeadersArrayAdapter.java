/*
 * Builds each list row as a vertical LinearLayout that holds an optional header view above the
 * item view from the subclass, and reuses both child views when a recycled row comes back. The
 * three-argument getView calls the abstract two-argument getView for the item and uses getHeaderId
 * and getHeaderView (from KSStickyHeaders) for the header, then rebuilds the row's children in
 * header-then-item order. setDividerHeight only takes effect on rows built after it is called,
 * because the gap is applied as padding inside getView.
 */
package com.welretec.android.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.welretec.android.interfaces.KSStickyHeaders;

import java.util.List;

/**
 * Array adapter for StickyListHeadersListView: each row is the item view, topped by its header
 * view when the row starts a new header id, else by a divider gap.
 */
public abstract class KSStickyHeadersArrayAdapter<T> extends ArrayAdapter<T> implements KSStickyHeaders {
	private int dividerHeight;

	public KSStickyHeadersArrayAdapter(Context context, int layout, List<T> objects) {
		super(context, layout, objects);
	}

	protected abstract View getView(int position, View convertView);

	public void setDividerHeight(int height) {
		dividerHeight = height;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any convertView that is not a Row, including null, gets a fresh Row whose cached header
		// and item start as null, so the subclass receives null to recycle.
		Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
		View item = getView(position, row.item);
		View header = null;
		// A header appears only at position 0 or where the id changes from the previous row; e.g.
		// ids 5,5,7 give headers at positions 0 and 2.
		if (position == 0 || getHeaderId(position) != getHeaderId(position - 1)) {
			header = getHeaderView(position, row.header);
			row.header = header;
		}
		row.removeAllViews();
		if (header != null) {
			// A View can have only one parent, so a reused header or item still attached to
			// another row is detached first; otherwise addView would throw.
			if (header.getParent() != null) ((ViewGroup) header.getParent()).removeView(header);
			row.addView(header);
		}
		if (item.getParent() != null) ((ViewGroup) item.getParent()).removeView(item);
		row.addView(item);
		row.item = item;
		// Rows without a header get dividerHeight of top padding as their gap, and header rows get
		// none.
		row.setPadding(0, header == null ? dividerHeight : 0, 0, 0);
		return row;
	}

	private static class Row extends LinearLayout {
		View header;
		View item;

		Row(Context context) {
			super(context);
			setOrientation(VERTICAL);
			// Children never take focus, so the row as a whole stays the focusable, clickable list
			// item.
			setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		}
	}
}
