/*
 * Shows each path as a file URI in an ImageView built in code, so no layout is inflated and the
 * holder has no fields beyond itemView. Cells fill the row width and take their height from the
 * RecyclerView's width when they are created.
 */
package com.welretec.android.fragments.classes;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * The grid of device images to pick one for a filter: one square image per path.
 */
public class FilterImageAdapter extends RecyclerView.Adapter<FilterImageAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<String> imageUrls;

    public FilterImageAdapter(Context context, ArrayList<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Height is half the parent's width at creation, e.g. 1080 px wide gives 540 px high
        // cells.
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getWidth() / 2));
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ((ImageView) holder.itemView).setImageURI(Uri.fromFile(new File(imageUrls.get(position))));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before paths are known.
        return imageUrls == null ? 0 : imageUrls.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(ImageView itemView) {
            super(itemView);
        }
    }
}
