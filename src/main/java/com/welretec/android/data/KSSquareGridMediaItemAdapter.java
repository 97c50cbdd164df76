/*
 * Shows KSMediaItem thumbnails in a grid of square cells, with overlays for selection and for type
 * 2 items. The constructor measures the default display once and records whether it is taller than
 * wide, and newView uses that to size each new cell as a square whose side is the window width
 * divided by a column count from integer resources. getView reuses or builds a cell, loads either
 * a cropped server thumbnail, when the item has an album file, or the item's own thumb path, and
 * fades the image in once loaded. It then sets both overlays from the item's selected flag and
 * type.
 */
package com.welretec.android.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.welretec.android.R;
import com.welretec.android.models.KSMediaItem;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSPrefs;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/** Displays squared thumbnails */
public class KSSquareGridMediaItemAdapter extends ArrayAdapter<KSMediaItem> {

	private static final String TAG = "KSSquareGridMediaItemAdapter";

	private Context context;
	/**
	 * Set once in the constructor from width versus height; a square display counts as landscape,
	 * since equal sides give false.
	 */
	private boolean portrait;
	/**
	 * Pixel size of the default display at construction; later size changes are not picked up by
	 * this adapter.
	 */
	private int windowWidth;
	private int windowHeight;
	private ArrayList<KSMediaItem> mediaItems;
    private LayoutInflater inflater;
    private ImageLoader imgLoader;
    private DisplayImageOptions imgLoaderOptions;
    // layout param passed to the adapter on creation
    private int layout;

    public KSSquareGridMediaItemAdapter(Context context, int layout, List<KSMediaItem> objects) {
        super(context, layout, objects);
		this.context = context;
        this.layout = layout;
        // objects must really be an ArrayList, otherwise this cast throws ClassCastException.
        this.mediaItems = (ArrayList<KSMediaItem>)objects;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imgLoader = ImageLoader.getInstance();
        // Loads are cached in memory and downsampled by powers of two, with placeholder_sm shown
        // while loading or for an empty or null URI.
        this.imgLoaderOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageForEmptyUri(R.drawable.placeholder_sm)
                .showStubImage(R.drawable.placeholder_sm)
                .build();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		windowWidth = displayMetrics.widthPixels;
		windowHeight = displayMetrics.heightPixels;
		portrait = windowWidth < windowHeight;

	}
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

		KSMediaItem item = mediaItems.get(position);
		String tmpThumbToken = null;
		String tmpThumbUniqueId = null;

		if (tmpThumbToken == null || tmpThumbUniqueId == null) {
			// Both values are read from preferences on every bind and may be null when none is
			// stored; only the album-file branch below uses them.
			tmpThumbToken = KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserThumbToken, null);
			tmpThumbUniqueId = KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserThumbUnique, null);
		}
		final String thumbToken = tmpThumbToken;
		final String thumbUniqueId = tmpThumbUniqueId;
		ViewHolder holder;

		if (convertView == null) {
			// Only new cells go through newView and get square layout params; a reused cell keeps
			// the size it was given then.
			convertView = newView(context, parent);
			holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.mediapicker_item_image);
            holder.overlaySelected = (ImageView) convertView.findViewById(R.id.mediapicker_item_overlay_selected);
            holder.overlayVideo = (ImageView) convertView.findViewById(R.id.mediapicker_item_overlay_video);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
        // Kept in a final local so the load listeners can animate it.
        final ImageView thumbnail = holder.thumbnail;

        // select part of the image
        if (item.getAlbumFile() != null) {
            // Items with an album file load the server thumbnail at windowWidth / 3 px, cropped,
            // e.g. 360 on a 1080 px wide screen, whatever the column count; other items load
            // getThumbPath directly.
            imgLoader.displayImage(
                    item.getAlbumFile().getFile().getCustomSizeThumbnail(windowWidth / 3, "crop", thumbToken, thumbUniqueId),
                    thumbnail, imgLoaderOptions, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The fade-in starts only once a load completes, so placeholders appear
                    // without it.
                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in_fast);
                    thumbnail.setAnimation(anim);
                    anim.start();
                }
            });

        } else {
            imgLoader.displayImage(
                    item.getThumbPath(),
                    thumbnail, imgLoaderOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in_fast);
                    thumbnail.setAnimation(anim);
                    anim.start();
                }
            });
        }

        // Both overlays are set on every bind, so a recycled cell never keeps a previous item's
        // selection or video mark.
        if (item.isSelected()) {
            holder.overlaySelected.setVisibility(View.VISIBLE);
        } else {
            holder.overlaySelected.setVisibility(View.GONE);
        }
        // Type 2 items get the video overlay; every other type hides it.
        if (item.getType() == 2) {
            holder.overlayVideo.setVisibility(View.VISIBLE);
        } else {
            holder.overlayVideo.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * The side length is windowWidth / nbCols in both orientations, e.g. 1080 / 4 = 270 px square;
     * only the column resource differs.
     */
    public View newView(Context context, ViewGroup parent) {
        View newView = inflater.inflate(layout, parent, false);
        Resources res = this.context.getResources();
        try {
            if (portrait) {
                int nbCols = res.getInteger(R.integer.grid_columns_portrait);
                newView.setLayoutParams(new AbsListView.LayoutParams(windowWidth / nbCols, windowWidth / nbCols));
            } else {
                int nbCols = res.getInteger(R.integer.grid_columns_landscape);
                newView.setLayoutParams(new AbsListView.LayoutParams(windowWidth / nbCols, windowWidth / nbCols));
            }
        } catch (Exception e) {
            // A missing resource, or a zero column count that makes the division throw, is logged
            // and the cell keeps the layout params from inflation.
            KSLog.e(TAG, "Error trying to set LayoutParams to square.", e);
        }
        return newView;
    }

    /**
     * Caches the cell's image and two overlay views in the view tag.
     */
    private static class ViewHolder {
		public ImageView thumbnail;
		public ImageView overlaySelected;
        public ImageView overlayVideo;
	}

}
