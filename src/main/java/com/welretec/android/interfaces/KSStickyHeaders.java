package com.welretec.android.interfaces;

import android.view.View;

/**
 * Interface for stickyListHeadersListView to provide the header view and id for each item in the list.
 */
public interface KSStickyHeaders {

    /**
     * Items that share a header id share one header view.
     */
    long getHeaderId(int position);

    View getHeaderView(int position, View convertView);
}
