/*
 * Binds a list of image path strings into a RecyclerView grid. Each cell is loaded with Glide and
 * carries a checkmark overlay for selected positions. Selection is kept in three places that the
 * click listener keeps in step: the static SparseBooleanArray keyed by adapter position, the
 * checkmark visibility of the clicked view, and AppState2's media map keyed by that same position.
 * Each bind tags the cell frame with its position and checkIfSelected restores the checkmark from
 * the array. A click reads the tag back to toggle the selection and reports +1 or -1 to the
 * MediaPickerViewFragment found at construction.
 */
package com.welretec.android.fragments.classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.MyViewHolder> {
    /**
     * Static, so checks survive adapter recreation and are shared by every ImageAdapter instance
     * until resetCheckedImages swaps in an empty array; a position never stored reads as false.
     */
    private static SparseBooleanArray mSparseBooleanArray;
    private final Context mContext;
    /**
     * Holds the caller's list object itself, so positions and getItemCount follow whatever that
     * list contains.
     */
    private ArrayList<String> mImagesList;

    /**
     * Looked up once from the content-frame container at construction; the click listener casts it
     * to MediaPickerViewFragment, so that fragment must be in the container when the adapter is
     * built.
     */
    private final Fragment mediaPicker_view;

    private View previousHolder;

    private final ArrayList<Integer> imageIndex;

    class MyViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;
        FrameLayout checkRelativelayout;

        MyViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.imageView1);
            checkRelativelayout = (FrameLayout) view.findViewById(R.id.image_relative_layout);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public ImageAdapter(Context context, Activity mActivity, ArrayList<String> data) {
        this.mContext = context;

        // Creates the array only on first use, so building a new adapter keeps checks made through
        // an earlier one.
        if (mSparseBooleanArray == null) {
            mSparseBooleanArray = new SparseBooleanArray();
        }
        this.mImagesList = new ArrayList<>();
        this.imageIndex=new ArrayList<>();
        this.mImagesList = data;
        // mActivity must be a FragmentActivity or this cast throws ClassCastException.
        mediaPicker_view = ((FragmentActivity) mActivity)
                .getSupportFragmentManager().findFragmentById(R.id.setting_drawer_content_frame);
    }

    /**
     * Drops every stored check for all instances; views already on screen keep their checkmark
     * until they are rebound.
     */
    public static void resetCheckedImages(){
        mSparseBooleanArray = new SparseBooleanArray();
    }
    @Override
    public long getItemId(int position) {
        // Ids equal positions, e.g. the item at position 4 has id 4, so an id names a slot rather
        // than a particular image.
        return position;
    }

    /**
     * Inflating with a null parent means the item root's layout_ attributes are not applied, so
     * the layout manager supplies default layout params.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_item_layout, null);
        final MyViewHolder vh = new MyViewHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final String currentItem = this.mImagesList.get(position);
        Log.d("ImageAdapter","onBindViewHolder: "+currentItem);
        // Glide crops the image to fill the ImageView and shows the logo drawable both while
        // loading and when the path cannot be loaded.
        Glide.with(mContext)
                .load(currentItem)
                .centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.logo).error(R.drawable.logo).diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.imageView);


        // The tag is rewritten on every bind because holders are recycled; checkIfSelected and the
        // click listener both take the position from it.
        holder.checkRelativelayout.setTag(position);
        checkIfSelected(holder.checkRelativelayout, currentItem);

        // One listener instance serves every cell and tells them apart only through the tag set
        // above.
        holder.checkRelativelayout.setOnClickListener(mClickListner);
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return this.mImagesList.size();
    }

    private void checkIfSelected(FrameLayout imageFrame, String imagePath) {
        RelativeLayout checkMark = (RelativeLayout) imageFrame.findViewById(R.id.checkmark_layout);
        // Reads the position stored by setTag in onBindViewHolder, so this must run after that
        // call.
        final int index = (int) imageFrame.getTag();

        // INVISIBLE rather than GONE keeps the overlay's space in the layout in both states.
        if (mSparseBooleanArray.get(index)) {
            checkMark.setVisibility(View.VISIBLE);
        } else {
            checkMark.setVisibility(View.INVISIBLE);
        }
    }

    String GetImageName(int index) {
        // Builds a file name from the index alone, e.g. 7 gives "7.jpg".
        return index + ".jpg";
    }

    String GetPrintOrderID() {
        // Both the preference file name and the key are taken from string resources.
        SharedPreferences pref = mContext.getSharedPreferences(mContext.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);

        String Order_id = pref.getString(mContext.getResources().getString(R.string.print_order_id), null);
        // Returns null when no order id is stored; otherwise the value is lower-cased using the
        // default locale.
        if (Order_id != null) {
            Order_id = Order_id.toLowerCase();
        }
        return Order_id;
    }

    /************
     * onClick Listener
     ******************/
    private final View.OnClickListener mClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The checkmark's current visibility is the toggle state: invisible means this click
            // selects, visible means it deselects.
            RelativeLayout checkMark = (RelativeLayout) v.findViewById(R.id.checkmark_layout);

            // 0: multiple selection, 1: single selection
            switch (0){
                case 1:

                    if(checkMark.getVisibility() == View.INVISIBLE){
                        if(imageIndex.size() > 0){
                            mSparseBooleanArray.put(imageIndex.get(0), false);
                            ((RelativeLayout) previousHolder.findViewById(R.id.checkmark_layout)).setVisibility(View.INVISIBLE);
                            imageIndex.clear();
                        }
                        imageIndex.add((Integer)v.getTag());
                        AppState2.getInstance().setMediaPath(mImagesList.get((Integer)v.getTag()));
                        previousHolder=v;
                        checkMark.setVisibility(View.VISIBLE);
                        ((MediaPickerViewFragment)mediaPicker_view).onItemSelected(1,0);
                    }
                    else{
                        checkMark.setVisibility(View.INVISIBLE);
                        final int index = (int) v.getTag();
                        if (imageIndex.contains(index)) {
                            imageIndex.remove(v.getTag());

                            ((MediaPickerViewFragment)mediaPicker_view).onItemSelected(-1,0);
                        }

                        AppState2.getInstance().setMediaPath(null);
                        ((MediaPickerViewFragment)mediaPicker_view).onItemSelected(0,0);
                    }
                    break;
                // The constant selector above always takes this branch.
                case 0:
                    if(checkMark.getVisibility() == View.INVISIBLE){
                        // Nothing happens when AppState2 already holds this position's key, so the
                        // same image is never added twice.
                        if(!AppState2.getInstance().getMediaKeys().contains((int)v.getTag())){
                            checkMark.setVisibility(View.VISIBLE);
                            // The media map key is the raw position, e.g. tapping position 3
                            // stores mImagesList.get(3) under key 3.
                            AppState2.getInstance().addMediaImage((int)v.getTag(), mImagesList.get((int)v.getTag()));
                            ((MediaPickerViewFragment)mediaPicker_view).onItemSelected(1,0);
                            // Recorded so that a later rebind, after scrolling, shows the
                            // checkmark again.
                            mSparseBooleanArray.put((int) v.getTag(), true);

                        }
                    }
                    else {

                        // The checkmark is hidden even when AppState2 has no entry for this
                        // position; the count and the array change only when the key was present.
                        checkMark.setVisibility(View.INVISIBLE);

                        final int index = (int) v.getTag();
                        if(AppState2.getInstance().getMediaKeys().contains(index)){

                            AppState2.getInstance().removeMediaImage(index);
                            ((MediaPickerViewFragment)mediaPicker_view).onItemSelected(-1,0);
                            // Clearing the flag makes a rebind show the cell unchecked.
                            mSparseBooleanArray.put((int) v.getTag(), false);

                        }
                    }
                    break;
            }
            Log.d("ImageAdapter","onBindViewHolder: "+mImagesList.get((int)v.getTag()));

        }
    };
}
