/*
 * Shows KSAlbumFile thumbnails in a grid of square cells. The constructor measures the default
 * display once and records whether it is taller than wide, and newView uses that to size each new
 * cell as a square whose side is the window width divided by a column count read from integer
 * resources. getView reuses or builds a cell, asks the shared image loader for a cropped thumbnail
 * URL from the file using the thumb token and unique id read from preferences, and fades the image
 * in once it has loaded.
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
import com.welretec.android.models.KSAlbumFile;
import com.welretec.android.models.KSFile;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSPrefs;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/** Displays squared thumbnails */
public class KSSquareGridKSFileAdapter extends ArrayAdapter<KSAlbumFile> {

	private static final String TAG = "KSSquareGridKSFileAdapter";

	private Context context;
    // layout param passed to the adapter on creation
    private int layout;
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
	private ArrayList<KSAlbumFile> files;
    private LayoutInflater inflater;
    private ImageLoader imgLoader;
    private DisplayImageOptions imgLoaderOptions;

    public KSSquareGridKSFileAdapter(Context context, int layout, ArrayList<KSAlbumFile> objects) {
        super(context, layout, objects);
		this.context = context;
        this.layout = layout;
        this.files = objects;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imgLoader = ImageLoader.getInstance();
        // Loads are cached in memory and downsampled by powers of two, with placeholder_sm shown
        // while loading or for an empty URI.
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

		KSAlbumFile albumFile = files.get(position);
        final KSFile file = albumFile.getFile();
		String tmpThumbToken = null;
		String tmpThumbUniqueId = null;

		if (tmpThumbToken == null || tmpThumbUniqueId == null) {
			// Both values are read from preferences on every bind and may be null when none is
			// stored.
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
        // Kept in a final local so the load listener can animate it; the thumbnail asked for is
        // windowWidth / 3 px, e.g. 360 on a 1080 px wide screen, whatever the column count.
        final ImageView thumbnail = holder.thumbnail;

        // select part of the image
        imgLoader.displayImage(
                file.getCustomSizeThumbnail(windowWidth / 3, "crop", thumbToken, thumbUniqueId),
                thumbnail, imgLoaderOptions, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The fade-in starts only once a load completes, so placeholders appear without
                // it.
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in_fast);
                thumbnail.setAnimation(anim);
                anim.start();
            }
        });

        return convertView;
    }

    /**
     * The side length is windowWidth / nbCols in both orientations, e.g. 1080 / 3 = 360 px square;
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
            KSLog.e("KSSquareGridMediaItemAdapter", "Error trying to set LayoutParams to square.", e);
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
