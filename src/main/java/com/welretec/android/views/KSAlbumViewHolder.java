/*
 * Plain holder of one album row's child views and state, filled and read by outside code, with no
 * behaviour of its own.
 */
package com.welretec.android.views;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class KSAlbumViewHolder {
    /**
     * The possible values of type.
     */
    public static final int BIG			= 1;
    public static final int TWO			= 2;
    public static final int MULTI		= 3;
    public int type;
    public View header;
    public KSMediumTextView albumText;
    public TextView timestamp;
    public ImageView senderPicture;
    public ImageView bigThumbnail;
    public ImageView videoOverlay;
    public HorizontalListView thumbnailsListView;
    public HorizontalListView receiversListView;
    public CheckBox heart;
    public int position;

    public LinearLayout.LayoutParams thumbListLayoutParams;
}
