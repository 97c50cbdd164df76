/*
 * Shows a caller-supplied list of contact details, one text row per entry, using the given
 * inflater and layout. getView reuses a row's ViewHolder tag when the row is recycled, and
 * getCount, getItem and getItemId all index the same list.
 */
package com.welretec.android.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.models.KSContactDetail;

import java.util.ArrayList;

public class KSContactDetailsAdapter extends BaseAdapter {

	private int layout;
	private LayoutInflater inflater;
	private ArrayList<KSContactDetail> contactDetails;

	public KSContactDetailsAdapter(int layout, LayoutInflater inflater, ArrayList<KSContactDetail> contactDetails) {
		this.layout = layout;
		this.contactDetails = contactDetails;
		this.inflater = inflater;
	}

	/**
	 * Inflates against parent without attaching so the layout's params apply; the text is set on
	 * every call, whether the row is new or recycled.
	 */
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		KSContactDetail contactDetail = contactDetails.get(position);

		ViewHolder holder;
		if (row == null) {
			row = this.inflater.inflate(this.layout, parent, false);

			holder = new ViewHolder();
			holder.text = (TextView) row.findViewById(R.id.dialog_list_item_text);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		holder.text.setText(contactDetail.getData());
		return row;
	}

	@Override
	public int getCount() {
		return this.contactDetails.size();
	}

	@Override
	public Object getItem(int position) {
		return this.contactDetails.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}
	
	private class ViewHolder {
		public TextView text;
	}
}
