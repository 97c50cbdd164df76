/*
 * Shows a plain list of strings as drawer rows.
 */
package com.welretec.android.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.welretec.android.R;

import java.util.List;

/**
 * The drawer's rows: one title each.
 */
public class DrawerAdapter extends ArrayAdapter<String> {

    public DrawerAdapter(Context context, List<String> items) {
        // Each row inflates drawer_list_item, and the item's text goes into its drawer_item_text
        // view.
        super(context, R.layout.drawer_list_item, R.id.drawer_item_text, items);
    }
}
