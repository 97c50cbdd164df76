/*
 * Groups a flat list of media items by group id, splits each group into rows of at most `columns`
 * items, and serves those rows to a sticky-header list. getCount fills groupedMediaItems and
 * groupedRowItems unless loadedMedia is set, and getView, getHeaderView and getHeaderId read those
 * maps by row position, so rows can only be drawn after getCount has built them. The column count
 * comes from a portrait or landscape resource chosen at construction, and each cell is a square
 * sized from the window width. Cell clicks, long clicks and header select-all presses are all
 * forwarded to the ItemSelectedListener.
 */
package com.welretec.android.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.models.KSMediaItem;
import com.welretec.android.utils.KSPrefs;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click listener for every header button, so onClick here handles only select-all
 * presses.
 */
public class KSMediaItemStickyGridAdapter extends KSStickyHeadersArrayAdapter<KSMediaItem> implements View.OnClickListener{
    private static final String TAG = "KSMediaItemStickyGridAdapter";
    private ArrayList<KSMediaItem> mediaItems;
    private LayoutInflater inflater;
    private ImageLoader imgLoader;
    private DisplayImageOptions imgLoaderOptions;
    private int windowWidth;
    private int windowHeight;
    private boolean portrait;
    /**
     * Defaults to 1 until the constructor reads the orientation resource; getView handles values
     * from 1 to 5.
     */
    private int columns = 1;
    private Context context;
    private ItemSelectedListener listener;
    /**
     * Read once from preferences with a null default and passed with thumbUnique to every remote
     * thumbnail request.
     */
    private String thumbToken;
    private String thumbUnique;
    private int layout;
    /**
     * When true, getCount returns the cached finalCount without rebuilding the maps; doneLoading
     * sets it and resetLoading clears it.
     */
    private boolean loadedMedia;
    /**
     * Row count from the last rebuild, returned while loadedMedia is true.
     */
    private int finalCount;

    /**
     * Receives the user's actions; each method is only called when a listener was supplied.
     */
    public interface ItemSelectedListener {
        public void selectAllItems(ArrayList<KSMediaItem> mediaItems, boolean isSelected);
        public void selectedItem(View v);
        public void longClickedItem(View v);
    }

    /**
     *  Stores mediaItems into a hashmap from groupid (album set) to a list of media items in that group
     */
    SparseArray<ArrayList<KSMediaItem>> groupedMediaItems = new SparseArray<ArrayList<KSMediaItem>>();

    /**
     * Stores pointer to list of media (MediaItem) by row to pass to viewholder
     */
    SparseArray<ArrayList<KSMediaItem>> groupedRowItems = new SparseArray<ArrayList<KSMediaItem>>();

    /**
     * constructor
     * loads general preferences for adapter creation
     * @param context parent activity
     * @param layout layout resource used for a single row
     * @param items list of all media in lists
     * @param listener used to handle events passed up
     */
    public KSMediaItemStickyGridAdapter(Context context, int layout, List<KSMediaItem> items, ItemSelectedListener listener) {
        super(context, layout, items);
        this.context = context;
        this.listener = listener;
        this.layout = layout;
        // The cast throws ClassCastException for any List that is not an ArrayList; the caller's
        // list is kept by reference, so its contents are regrouped on the next rebuild in
        // getCount.
        this.mediaItems = (ArrayList<KSMediaItem>)items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imgLoader = ImageLoader.getInstance();
        // Caches decoded thumbnails in memory, downsamples by powers of two, and shows the small
        // placeholder both for an empty URI and while loading.
        imgLoaderOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageForEmptyUri(R.drawable.placeholder_sm)
                .showStubImage(R.drawable.placeholder_sm)
                .build();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        windowWidth = displayMetrics.widthPixels;
        windowHeight = displayMetrics.heightPixels;
        // Orientation is decided once here; neither columns nor windowWidth is recomputed anywhere
        // else in this class.
        portrait = (windowWidth < windowHeight);
        if (portrait) {
            columns = context.getResources().getInteger(R.integer.grid_columns_portrait);
        } else {
            columns = context.getResources().getInteger(R.integer.grid_columns_landscape);
        }
        thumbToken = KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserThumbToken, null);
        thumbUnique = KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserThumbUnique, null);
    }

    /**
     * getView passes a null parent, so the inflated row gets no layout params from a parent.
     */
    public View newView(Context context, ViewGroup parent) {
        return inflater.inflate(this.layout, parent, false);
    }

    @Override
    public View getHeaderView(int position, View convertView) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.list_header, null);
            holder.title = (TextView)convertView.findViewById(R.id.header_title);
            holder.title.setFocusable(false);
            holder.title.setTextColor(context.getResources().getColor(R.color.gray_dark));
            holder.button = (Button)convertView.findViewById(R.id.header_button);
            holder.button.setFocusable(true);
            holder.button.setOnClickListener(this);
            holder.button.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // The header text is the date taken of the row's first item; rows built by getCount always
        // hold at least one item, because a group gets only as many rows as it needs.
        KSMediaItem mediaItem = groupedRowItems.get(position).get(0);
        long dateTaken = mediaItem.getDateTaken();
        SimpleDateFormat curFormater = new SimpleDateFormat("MMM d, yyyy");
        String date = curFormater.format(new Date(dateTaken));
        holder.title.setText(date);
        holder.button.setTag(mediaItem.getGroupId());
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        return groupedRowItems.get(position).get(0).getGroupId();
    }

    /**
     * return the view for a single row
     * @param position position within list
     * @param convertView view
     * @return view that is drawn
     */
    @Override
    protected View getView(final int position, View convertView) {
        RowViewHolder rowHolder;
        if(convertView == null) {
            convertView = newView(context, null);
            // hide the columns beyond the configured column count
            switch(columns){
                case 1:
                    convertView.findViewById(R.id.mediapicker_row_column2).setVisibility(View.GONE);
                case 2:
                    convertView.findViewById(R.id.mediapicker_row_column3).setVisibility(View.GONE);
                case 3:
                    convertView.findViewById(R.id.mediapicker_row_column4).setVisibility(View.GONE);
                case 4:
                    convertView.findViewById(R.id.mediapicker_row_column5).setVisibility(View.GONE);
            }
            rowHolder = new RowViewHolder();
            // Only the first `columns` holders get their views looked up; the remaining holders
            // keep null fields and are never read by the binding loop below.
            for (int i = 0; i < columns; ++i) {
                switch (i + 1) {
                    case 1:
                        rowHolder.column1.columnContainer = convertView.findViewById(R.id.mediapicker_row_column1);
                        rowHolder.column1.thumbnail = (ImageView)convertView.findViewById(R.id.mediapicker_item_image1);
                        rowHolder.column1.overlaySelected = (ImageView)convertView.findViewById(R.id.mediapicker_item_overlay_selected1);
                        rowHolder.column1.overlayVideo = (ImageView)convertView.findViewById(R.id.mediapicker_item_overlay_video1);
                        break;
                    case 2:
                        rowHolder.column2.columnContainer = convertView.findViewById(R.id.mediapicker_row_column2);
                        rowHolder.column2.thumbnail = (ImageView)convertView.findViewById(R.id.mediapicker_item_image2);
                        rowHolder.column2.overlaySelected = (ImageView)convertView.findViewById(R.id.mediapicker_item_overlay_selected2);
                        rowHolder.column2.overlayVideo = (ImageView)convertView.findViewById(R.id.mediapicker_item_overlay_video2);
                        break;
                    case 3:
                        rowHolder.column3.columnContainer = convertView.findViewById(R.id.mediapicker_row_column3);
                        rowHolder.column3.thumbnail = (ImageView)convertView.findViewById(R.id.mediapicker_item_image3);
                        rowHolder.column3.overlaySelected = (ImageView)convertView.findViewById(R.id.mediapicker_item_overlay_selected3);
                        rowHolder.column3.overlayVideo = (ImageView)convertView.findViewById(R.id.mediapicker_item_overlay_video3);
                        break;
                    case 4:
                        rowHolder.column4.columnContainer = convertView.findViewById(R.id.mediapicker_row_column4);
                        rowHolder.column4.thumbnail = (ImageView)convertView.findViewById(R.id.mediapicker_item_image4);
                        rowHolder.column4.overlaySelected = (ImageView)convertView.findViewById(R.id.mediapicker_item_overlay_selected4);
                        rowHolder.column4.overlayVideo = (ImageView)convertView.findViewById(R.id.mediapicker_item_overlay_video4);
                        break;
                    case 5:
                        rowHolder.column5.columnContainer = convertView.findViewById(R.id.mediapicker_row_column5);
                        rowHolder.column5.thumbnail = (ImageView)convertView.findViewById(R.id.mediapicker_item_image5);
                        rowHolder.column5.overlaySelected = (ImageView)convertView.findViewById(R.id.mediapicker_item_overlay_selected5);
                        rowHolder.column5.overlayVideo = (ImageView)convertView.findViewById(R.id.mediapicker_item_overlay_video5);
                        break;
                }
            }
            convertView.setTag(rowHolder);
        } else {
            rowHolder = (RowViewHolder) convertView.getTag();
        }
        // The row position maps straight to a key in groupedRowItems, which holds keys 0 to
        // getCount() - 1.
        ArrayList<KSMediaItem> rowItems = groupedRowItems.get(position);
        for (int i = 0; i < columns; ++i) {
            View columnView = null;
            ImageView thumbnailView = null;
            ImageView overlaySelectedView = null;
            ImageView overlayVideoView = null;
            switch (i + 1) {
                case 1:
                    columnView = rowHolder.column1.columnContainer;
                    thumbnailView = rowHolder.column1.thumbnail;
                    overlaySelectedView = rowHolder.column1.overlaySelected;
                    overlayVideoView = rowHolder.column1.overlayVideo;
                    break;
                case 2:
                    columnView = rowHolder.column2.columnContainer;
                    thumbnailView = rowHolder.column2.thumbnail;
                    overlaySelectedView = rowHolder.column2.overlaySelected;
                    overlayVideoView = rowHolder.column2.overlayVideo;
                    break;
                case 3:
                    columnView = rowHolder.column3.columnContainer;
                    thumbnailView = rowHolder.column3.thumbnail;
                    overlaySelectedView = rowHolder.column3.overlaySelected;
                    overlayVideoView = rowHolder.column3.overlayVideo;
                    break;
                case 4:
                    columnView = rowHolder.column4.columnContainer;
                    thumbnailView = rowHolder.column4.thumbnail;
                    overlaySelectedView = rowHolder.column4.overlaySelected;
                    overlayVideoView = rowHolder.column4.overlayVideo;
                    break;
                case 5:
                    columnView = rowHolder.column5.columnContainer;
                    thumbnailView = rowHolder.column5.thumbnail;
                    overlaySelectedView = rowHolder.column5.overlaySelected;
                    overlayVideoView = rowHolder.column5.overlayVideo;
                    break;
            }
            // The last row of a group can be short: 7 items with 3 columns give rows of 3, 3 and
            // 1, so columns 2 and 3 of the last row are hidden.
            if (i >= rowItems.size()) {
                // hide columns that have no item in this row
                columnView.setVisibility(View.GONE);
                continue;
            }
            KSMediaItem item = rowItems.get(i);
            // Visibility is reset on every bind because a recycled row may have had this column
            // hidden for a short row.
            columnView.setVisibility(View.VISIBLE);
            // Each cell is a square one column wide, for example 1080 / 4 = 270 pixels with 4
            // columns on a 1080-pixel-wide window.
            columnView.setLayoutParams(new LinearLayout.LayoutParams(
                    windowWidth / columns,
                    windowWidth / columns
            ));
            // setting the column container's tag to the MediaItem for selecting items
            columnView.setTag(item);
            // A new listener is set on each bind; the listener receives the column view and can
            // read the bound item from its tag.
            columnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KSMediaItem mediaItem = (KSMediaItem)v.getTag();
                    if (listener != null) {
                        listener.selectedItem(v);
                    }
                }
            });
            columnView.setLongClickable(true);
            columnView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.longClickedItem(v);
                    }
                    // Returning false reports the long press as unhandled to the framework.
                    return false;
                }
            });

            // A final copy is needed because the anonymous loading listener below refers to it.
            final ImageView finalThumbnail = thumbnailView;
            // Items with an album file load a cropped remote thumbnail requested at a third of the
            // window width, using the preference tokens; all others load from their thumbnail
            // path.
            if (item.getAlbumFile() != null) {
                imgLoader.displayImage(
                        item.getAlbumFile().getFile().getCustomSizeThumbnail((windowWidth / 3), "crop", thumbToken, thumbUnique),
                        thumbnailView,
                        imgLoaderOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Fades the thumbnail in once the image has finished loading.
                                Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in_fast);
                                finalThumbnail.setAnimation(anim);
                                anim.start();
                            }
                        });
            } else {
                imgLoader.displayImage(
                        item.getThumbPath(),
                        thumbnailView,
                        imgLoaderOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in_fast);
                                finalThumbnail.setAnimation(anim);
                                anim.start();
                            }
                        });
            }

            // Both branches are needed because a recycled cell may still show the previous item's
            // selection overlay.
            if (item.isSelected()) {
                overlaySelectedView.setVisibility(View.VISIBLE);
            }
            else {
                overlaySelectedView.setVisibility(View.GONE);
            }

            // Tags the selection overlay with the item's group id on each bind.
            overlaySelectedView.setTag(item.getGroupId());

            // type 2 marks a video item
            if (item.getType() == 2) {
                overlayVideoView.setVisibility(View.VISIBLE);
            } else {
                overlayVideoView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public void setDividerHeight(int height) {
        // Ignores the requested height and always passes 0 to the superclass, so rows are drawn
        // without dividers.
        super.setDividerHeight(0);
    }

    /**
     * Set media items list
     */
    public void setMediaItems(ArrayList<KSMediaItem> items) {
        // The new list is only grouped on the next getCount call made while loadedMedia is false.
        mediaItems = items;
    }

    /**
     * sets a flag so we don't attempt to rebuild the hashmap
     */
    public void doneLoading() {
        this.loadedMedia = true;
    }

    /**
     * resets flag so we can load media
     */
    public void resetLoading() {
        this.loadedMedia = false;
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "Select all button clicked");
        // A header press always reports the whole group as selected; this method never passes
        // false.
        boolean isSelected = true;
        // The tag is the group id stored in getHeaderView, and groupedMediaItems is keyed by that
        // same id.
        int groupId = (Integer)v.getTag();
        ArrayList<KSMediaItem> groupItems = groupedMediaItems.get(groupId);
        if (listener != null) {
            listener.selectAllItems(groupItems, isSelected);
        }
    }

    /**
     * This is a key function in the flow ...
     * This function breaks the one large group of media maintained by this
     * adapter into smaller groups
     * basic structure
     * 1) splits the main list into smaller chunks (groupedMediaItems -> hashmap from groupid to a list of medaiitems that belong to that groupid
     * 2) splits each group into rows of up to columns items (groupedRowItems -> hashmap from row to the items in that row)
     * @return number of rows
     */
    @Override
    public int getCount() {
        // The maps are rebuilt from mediaItems on every call until doneLoading is called.
        if (!loadedMedia) {
            // reset hash maps
            groupedMediaItems.clear();
            groupedRowItems.clear();
            // load hash of mediaItems by groupId
            for (KSMediaItem item : mediaItems) {
                int groupId = item.getGroupId();

                // search for this group in the map, if not found, add it
                if (groupedMediaItems.get(groupId) != null) {
                    groupedMediaItems.get(groupId).add(item);
                } else {
                    ArrayList<KSMediaItem> groupList = new ArrayList<KSMediaItem>();
                    groupList.add(item);
                    groupedMediaItems.put(groupId, groupList);
                }
            }

            int row = 0;
            // SparseArray.valueAt walks its keys in ascending order, so groups come out sorted by
            // group id, not by where they first appear in the input.
            for (int i = 0; i < groupedMediaItems.size(); ++i) {
                ArrayList<KSMediaItem> groupItems = groupedMediaItems.valueAt(i);
                // This is ceiling division: 7 items with 3 columns give 7 / 3 = 2 full rows plus 1
                // for the remainder, so 3 rows.
                int groupRows = (groupItems.size() % columns == 0) ? 0 : 1;
                groupRows = groupItems.size() / columns + groupRows;
                int groupItemIdx = 0;
                for (int groupRow = 0; groupRow < groupRows; ++groupRow) {
                    ArrayList<KSMediaItem> rowItems = new ArrayList<KSMediaItem>();
                    for (int col = 0; col < columns; ++col) {
                        if (groupItemIdx < groupItems.size()) {
                            rowItems.add(groupItems.get(groupItemIdx));
                            ++groupItemIdx;
                        }
                    }
                    // Row numbers continue across groups, so with groups of 7 and 2 items and 3
                    // columns, rows 0 to 2 belong to the first group and row 3 to the second.
                    groupedRowItems.put(row, rowItems);
                    ++row;
                }
            }
            // This is the total number of rows over all groups, not the number of items.
            int count = groupedRowItems.size();
            finalCount = count;
            return count;
        }
        return finalCount;
    }

    /**
     * ViewHolder
     * holds the views of a single row in the listview, split into multiple columns
     */
    private static class RowViewHolder {
        /**
         * Five column holders match the five column slots in the row layout, the largest column
         * count that getView can bind.
         */
        ViewHolder column1 = new ViewHolder();
        ViewHolder column2 = new ViewHolder();
        ViewHolder column3 = new ViewHolder();
        ViewHolder column4 = new ViewHolder();
        ViewHolder column5 = new ViewHolder();
    }

    /**
     * Viewholder
     * holds the views of a single column (cell) in a row
     */
    private static class ViewHolder {
        public View columnContainer;
        public ImageView thumbnail;
        public ImageView overlaySelected;
        public ImageView overlayVideo;
    }

    /**
     * Caches the header's date title and select-all button so recycled headers skip findViewById.
     */
    private static class HeaderViewHolder {
        public TextView title;
        public Button button;
    }
}
