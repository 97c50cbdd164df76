/*
 * Reads the shared static bitmap when its view is built, so the crop step must set croppedBitmap
 * first; a null leaves the image empty.
 */
package com.welretec.android.fragments.cropping;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows the last cropped image, handed over by CropFragment through croppedBitmap.
 */
public class CropResultFragment extends Fragment {
    /**
     * Static, so it outlives this fragment and holds only the most recent crop.
     */
    public static Bitmap croppedBitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(croppedBitmap);
        return imageView;
    }
}
