/*
 * GridView whose column count comes from the portrait or landscape resource, picked by
 * checkIfSingle, and whose column width splits windowWidth evenly among those columns.
 */
package com.welretec.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.widget.GridView;

import com.welretec.android.R;

public class KSSquareGridView extends GridView {
	public KSSquareGridView(Context context, int windowWidth, boolean checkIfSingle) {
		super(context);
		
		Resources res = context.getResources();		
		if (checkIfSingle) {
            int numColumns = res.getInteger(R.integer.grid_columns_portrait);
			// The division is by integers, so 1080 over 4 gives 270 and any remainder is dropped.
			setColumnWidth(windowWidth / numColumns);
			setNumColumns(numColumns);
        } else {
            int numColumns = res.getInteger(R.integer.grid_columns_landscape);
            setColumnWidth(windowWidth / numColumns);
            setNumColumns(numColumns);
        }
	}
	
}
