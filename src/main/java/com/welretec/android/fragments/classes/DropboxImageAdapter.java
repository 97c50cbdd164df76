/*
 * Shows image URLs in a grid through Glide, each cell with a checkmark that a click toggles. A
 * tick stores the URL in the AppState2 singleton under key position + 30 and calls onItemSelected
 * on the MediaPickerViewFragment in the drawer content frame with 1, an untick removes the key and
 * passes -1. The static array records ticked positions so rebinding and later adapters show the
 * same marks until resetCheckedImages runs.
 */
package com.welretec.android.fragments.classes;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welretec.android.R;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.fragments.MediaPickerViewFragment;

import java.util.ArrayList;

/**
 * Grid adapter for Dropbox images. It works like InstagramImageAdapter, with its own static check
 * array and AppState2 keys offset by 30.
 */
public class DropboxImageAdapter extends RecyclerView.Adapter<DropboxImageAdapter.MyViewHolder> {
    /**
     * Static and created only when null, so a new adapter over the same list keeps earlier ticks;
     * keys are positions in mImagesList.
     */
    private static SparseBooleanArray mSparseBooleanArray;
    private final Context mContext;
    private final ArrayList<String> mImagesList;

    private final Fragment mediaPicker_view;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;
        FrameLayout checkRelativelayout;

        public MyViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.imageView1);
            checkRelativelayout = (FrameLayout) view.findViewById(R.id.image_relative_layout);
        }
    }

    public DropboxImageAdapter(Context context, Activity mActivity, ArrayList<String> data) {
        this.mContext = context;
        if (mSparseBooleanArray == null) {
            mSparseBooleanArray = new SparseBooleanArray();
        }
        this.mImagesList = data;
        // The fragment is looked up once, so it must already sit in setting_drawer_content_frame
        // when the adapter is built; the click handler casts it to MediaPickerViewFragment.
        this.mediaPicker_view = ((FragmentActivity) mActivity)
                .getSupportFragmentManager().findFragmentById(R.id.setting_drawer_content_frame);
    }

    /**
     * Swaps in a new empty array; the next constructor finds it non-null and keeps it.
     */
    public static void resetCheckedImages() {
        mSparseBooleanArray = new SparseBooleanArray();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_item_layout, null);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Glide.with(mContext)
                .load(mImagesList.get(position))
                .centerCrop().placeholder(R.drawable.logo).error(R.drawable.logo).diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.imageView);

        // The position tag tells the shared click listener which image the cell shows; it is
        // rewritten on every bind because holders move between positions.
        holder.checkRelativelayout.setTag(position);
        RelativeLayout checkMark = (RelativeLayout) holder.checkRelativelayout.findViewById(R.id.checkmark_layout);
        // Visibility is set on every bind so a recycled cell never keeps another position's mark;
        // unset positions read as false.
        checkMark.setVisibility(mSparseBooleanArray.get(position) ? View.VISIBLE : View.INVISIBLE);
        holder.checkRelativelayout.setOnClickListener(mClickListner);
    }

    @Override
    public int getItemCount() {
        return this.mImagesList.size();
    }

    private final View.OnClickListener mClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RelativeLayout checkMark = (RelativeLayout) v.findViewById(R.id.checkmark_layout);
            int position = (int) v.getTag();
            // The current mark decides the toggle direction, and the AppState2 key check stops an
            // image already stored under that key from being added or counted twice.
            if (checkMark.getVisibility() == View.INVISIBLE) {
                if (!AppState2.getInstance().getMediaKeys().contains(position + 30)) {
                    checkMark.setVisibility(View.VISIBLE);
                    AppState2.getInstance().addMediaImage(position + 30, mImagesList.get(position));
                    ((MediaPickerViewFragment) mediaPicker_view).onItemSelected(1, 3);
                    mSparseBooleanArray.put(position, true);
                }
            } else {
                // The mark hides at once, but AppState2, the picker count and the array change
                // only when the key is present.
                checkMark.setVisibility(View.INVISIBLE);
                if (AppState2.getInstance().getMediaKeys().contains(position + 30)) {
                    AppState2.getInstance().removeMediaImage(position + 30);
                    ((MediaPickerViewFragment) mediaPicker_view).onItemSelected(-1, 3);
                    mSparseBooleanArray.put(position, false);
                }
            }
        }
    };
}
