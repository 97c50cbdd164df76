/*
 * Shows Instagram image models in a RecyclerView grid, loading each model's URL with Glide and
 * overlaying a checkmark on selected positions. A static SparseBooleanArray keyed by position, the
 * clicked view's checkmark and AppState2's media map stay in step through the click listener. In
 * AppState2 each entry uses the position plus 20 as its key. Binding tags each frame with its
 * position so that checkIfSelected and clicks can find it. getCheckedItems rebuilds the selection
 * from the array, and every change is reported as +1 or -1 to MediaPickerViewFragment.
 */
package com.welretec.android.fragments.classes;

import android.app.Activity;
import android.content.Context;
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
import com.welretec.android.model.InstagramImageModel;

import java.util.ArrayList;

public class InstagramImageAdapter extends RecyclerView.Adapter<InstagramImageAdapter.MyViewHolder> {
    /**
     * Static and separate from ImageAdapter's array, so these checks are shared by all
     * InstagramImageAdapter instances and persist until resetCheckedImages replaces the array.
     */
    private static SparseBooleanArray mSparseBooleanArray;
    private final Context mContext;
    /**
     * Refers to the caller's list itself, so getItemCount and positions follow its current
     * contents.
     */
    private ArrayList<InstagramImageModel> mImagesList;

    /**
     * Found once at construction and cast to MediaPickerViewFragment on each click, so that
     * fragment must already occupy the container.
     */
    private final Fragment mediaPicker_view;

    private View previousHolder;

    private final ArrayList<Integer> imageIndex;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;
        FrameLayout checkRelativelayout;

        public MyViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.imageView1);
            checkRelativelayout = (FrameLayout) view.findViewById(R.id.image_relative_layout);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public InstagramImageAdapter(Context context, Activity mActivity, ArrayList<InstagramImageModel> data) {
        this.mContext = context;

        // Only the first adapter built creates the array; later ones reuse the existing checks.
        if (mSparseBooleanArray == null) {
            mSparseBooleanArray = new SparseBooleanArray();
        }
        this.mImagesList = new ArrayList<>();
        this.imageIndex=new ArrayList<>();
        this.mImagesList = data;
        // mActivity must be a FragmentActivity or this cast throws ClassCastException.
        this.mediaPicker_view =  ((FragmentActivity) mActivity)
                .getSupportFragmentManager().findFragmentById(R.id.setting_drawer_content_frame);
    }

    public static void resetCheckedImages(){
        // Clears checks for every instance; cells already bound keep showing their checkmark until
        // they are rebound.
        mSparseBooleanArray = new SparseBooleanArray();
    }

    public ArrayList<InstagramImageModel> getCheckedItems() {
        // Walks the positions in order and keeps those flagged true, e.g. with flags at 0 and 2 in
        // a four-item list it returns items 0 and 2. Flags at positions beyond the list size are
        // never reached.
        ArrayList<InstagramImageModel> mTempArry = new ArrayList<>();

        for(int i=0;i<mImagesList.size();i++) {
            if(mSparseBooleanArray.get(i)) {
                mTempArry.add(mImagesList.get(i));
            }
        }
        return mTempArry;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, e.g. position 5 has id 5.
        return position;
    }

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
        Log.d("InstagramImageAdapter","onBindViewHolder: "+mImagesList.get(position).getImageUrl());
        // The logo drawable stands in while loading and when the URL fails; the image is
        // centre-cropped to fill the cell.
        Glide.with(mContext)
                .load(mImagesList.get(position).getImageUrl())
                .centerCrop().placeholder(R.drawable.logo).error(R.drawable.logo).diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.imageView);



        // Re-tagged on every bind because recycled holders move between positions; both
        // checkIfSelected and the click listener depend on this tag.
        holder.checkRelativelayout.setTag(position);
        checkIfSelected(holder.checkRelativelayout, mImagesList.get(position).getImageUrl());
        // One shared listener for all cells, which identifies the cell only by its tag.
        holder.checkRelativelayout.setOnClickListener(mClickListner);
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return this.mImagesList.size();
    }

    private void checkIfSelected(FrameLayout imageFrame, String imagePath) {
        RelativeLayout checkMark = (RelativeLayout) imageFrame.findViewById(R.id.checkmark_layout);
        // Must run after setTag in onBindViewHolder, since the position comes from the tag.
        final int index = (int) imageFrame.getTag();

        if (mSparseBooleanArray.get(index)) {
            checkMark.setVisibility(View.VISIBLE);
        } else {
            checkMark.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Derives a file name from the index, e.g. 12 gives "12.jpg".
     */
    String GetImageName(int index) {
        return index + ".jpg";
    }

    /************
     * onClick Listener
     ******************/
    private final View.OnClickListener mClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Invisible checkmark means this click selects; visible means it deselects.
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
                        imageIndex.add((Integer) v.getTag());
                        AppState2.getInstance().setMediaPath(mImagesList.get((Integer)v.getTag()).getImageUrl());
                        previousHolder=v;
                        checkMark.setVisibility(View.VISIBLE);
                        ((MediaPickerViewFragment)mediaPicker_view).onItemSelected(1,2);
                    }
                    else{
                        checkMark.setVisibility(View.INVISIBLE);
                        final int index = (int) v.getTag();
                        if (imageIndex.contains(index)) {
                            imageIndex.remove(v.getTag());

                            ((MediaPickerViewFragment)mediaPicker_view).onItemSelected(-1,2);

                        }

                        AppState2.getInstance().setMediaPath(null);
                        ((MediaPickerViewFragment)mediaPicker_view).onItemSelected(0,2);
                    }
                    break;
                // The constant selector above always takes this branch.
                case 0:
                    if(checkMark.getVisibility() == View.INVISIBLE){
                        // AppState2 keys for these images are the position plus 20, e.g. position
                        // 3 is checked and stored under key 23, while the local array still uses
                        // 3.
                        if(!AppState2.getInstance().getMediaKeys().contains((int)v.getTag()+20)){
                            checkMark.setVisibility(View.VISIBLE);
                            // Stores the model's URL rather than the model, so AppState2 holds
                            // only strings for these entries.
                            AppState2.getInstance().addMediaImage((int)v.getTag()+20, mImagesList.get((int)v.getTag()).getImageUrl());
                            ((MediaPickerViewFragment)mediaPicker_view).onItemSelected(1,2);
                            mSparseBooleanArray.put((int) v.getTag(), true);

                        }
                    }
                    else {

                        checkMark.setVisibility(View.INVISIBLE);

                        // The same plus-20 offset as on selection, so the removal matches the key
                        // that was added.
                        final int index = (int) v.getTag()+20;
                        if(AppState2.getInstance().getMediaKeys().contains(index)){

                            // Only a key that is present is removed and reported as -1; a hidden
                            // checkmark without an entry changes nothing else.
                            AppState2.getInstance().removeMediaImage(index);
                            ((MediaPickerViewFragment)mediaPicker_view).onItemSelected(-1,2);
                            // The array uses the raw position, matching what checkIfSelected and
                            // getCheckedItems read.
                            mSparseBooleanArray.put((int) v.getTag(), false);

                        }
                    }
                    break;
            }
            // The model object is concatenated into the log text, so its toString output is what
            // gets logged.
            Log.d("ImageAdapter","onBindViewHolder: "+mImagesList.get((int)v.getTag()));

        }
    };

}
