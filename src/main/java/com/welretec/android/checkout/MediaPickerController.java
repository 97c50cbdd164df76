/*
 * Loads device images into a grid for selection and keeps the picker state that the cart later
 * reads. initialize stores the context and activity, checks the storage permission and, when it is
 * granted, queries MediaStore for image file paths newest first, then binds them to an
 * ImageAdapter in a RecyclerView. MediaPickerModel holds the picked image entries and the device
 * image quantity, and is passed to the cart when products are added. Mode, media path and selected
 * count are plain values set by callers.
 */
package com.welretec.android.checkout;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welretec.android.R;
import com.welretec.android.fragments.classes.ImageAdapter;
import com.welretec.android.model.MediaPickerModel;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.utils.GridSpacingDecoration;
import com.welretec.android.views.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class MediaPickerController {

    /**
     * Created with the controller and never replaced. AppState2.resetMediaPicker swaps in a whole
     * new controller to get a fresh model.
     */
    private final MediaPickerModel pickerModel = new MediaPickerModel();
    private PickerMode mode = PickerMode.Selection;
    private String mediaPath;
    /**
     * Built on the first showImages call. Later calls notify the existing adapter instead of
     * building a new one.
     */
    private ImageAdapter imageAdapter = null;
    Context context;
    Activity activity;
    private int selectedCount;

    public MediaPickerModel getPickerModel() {
        return this.pickerModel;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void setSelectedCount(int count) {
        this.selectedCount = count;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    /**
     * index is a PickerMode ordinal: 0 Selection, 1 Replace, 2 MAX_COUNT. Any value outside 0..2
     * throws ArrayIndexOutOfBoundsException.
     */
    public void setMode(int index) {
        this.mode = PickerMode.values()[index];
    }

    public int getDeviceImageCount() {
        return pickerModel.getDeviceImageQuantity();
    }

    /**
     * Adds to the stored quantity rather than replacing it: stored 3 plus count 2 stores 5, and a
     * negative count lowers it.
     */
    public void addDeviceImages(int count) {
        count = pickerModel.getDeviceImageQuantity() + count;
        pickerModel.setDeviceImageQuantity(count);
    }

    /**
     * Context and activity are assigned before loadImages because both the permission check and
     * the query go through the activity.
     */
    public void initialize(View rootView, Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        loadImages(rootView);
    }

    public List<Integer> getImageKeys() {
        return pickerModel.GetKeys();
    }

    public void addImageData(Integer index, String value) {
        pickerModel.AddImageData(index, value);
    }

    public void removeImageData(Integer index) {
        pickerModel.RemoveImageData(index);
    }

    private void loadImages(View rootView) {
        if (checkStoragePermission()) {
            ArrayList<String> deviceImages = queryDeviceImages();
            showImages(rootView, deviceImages);
        }

    }

    /**
     * On API 23 and later, a missing READ_EXTERNAL_STORAGE grant triggers a request with request
     * code 123 and returns false, so no images load on this call. The answer arrives in the
     * activity's permission callback, and initialize must run again afterwards. Below API 23 this
     * always returns true.
     */
    private boolean checkStoragePermission() {
        boolean isGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                isGranted = false;

                if (activity.shouldShowRequestPermissionRationale(Manifest.permission
                        .READ_EXTERNAL_STORAGE)) {

                    activity.requestPermissions(new String[]{Manifest.permission
                            .READ_EXTERNAL_STORAGE}, 123);
                } else {
                    activity.requestPermissions(new String[]{Manifest.permission
                            .READ_EXTERNAL_STORAGE}, 123);

                }
            }
        }

        return isGranted;
    }

    /**
     * Reads the DATA column of each row in DATE_TAKEN descending order, so index 0 is the newest
     * photo. managedQuery ties the cursor's lifecycle to the activity.
     */
    private ArrayList<String> queryDeviceImages() {

        final String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        final String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";

        Cursor myCursor = activity.managedQuery(MediaStore.Images.Media.
                EXTERNAL_CONTENT_URI, projection, null
                , null, orderBy);

        ArrayList<String> imagesUrl = new ArrayList<>();

        int i = 0;
        while (i < myCursor.getCount()) {
            myCursor.moveToPosition(i);
            imagesUrl.add(myCursor.getString(myCursor.getColumnIndex(MediaStore.Images.Media.DATA)));
            System.out.println("=====> Array path => " + imagesUrl.get(i));
            i++;
        }
        return imagesUrl;
    }

    /**
     * The grid has 2 columns on small screens and 3 otherwise. The RecyclerView is configured only
     * while it has no adapter, so a view that was already set up does not get a second layout
     * manager or decoration.
     */
    private void showImages(View rootView, ArrayList<String> imagesUrl) {
        if (imagesUrl != null || imagesUrl.size() > 0) {
            if (imageAdapter == null) {
                imageAdapter = new ImageAdapter(context, activity, imagesUrl);
                GridLayoutManager horizontalLayoutManager;

                switch (activity.getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) {
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        horizontalLayoutManager = new GridLayoutManager(context, 2);
                        break;
                    default:
                        horizontalLayoutManager = new GridLayoutManager(context, 3);
                        break;
                }

                RecyclerView recyclerView = (RecyclerView) rootView.
                        findViewById(R.id.device_fragment_recycler_view);

                if (recyclerView.getAdapter() == null) {
                    recyclerView.setLayoutManager(horizontalLayoutManager);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    recyclerView.addItemDecoration(new GridSpacingDecoration
                            (context, R.dimen.item_offset));
                    recyclerView.setSelected(true);
                    recyclerView.setAdapter(imageAdapter);
                }
            } else {
                imageAdapter.notifyDataSetChanged();
                CommonUtils.toggleLoadingDialog(context, 1);
            }

            CommonUtils.toggleLoadingDialog(context, 1);
        } else {
            MessageDialog.create(context,
                    activity,
                    "There was a problem fetching images from device"
                    , MessageDialog.DEFAULT_TYPE);
        }
    }

    /**
     * Order matters because setMode looks modes up by ordinal.
     */
    public enum PickerMode {
        Selection,
        Replace,
        MAX_COUNT
    }
}
