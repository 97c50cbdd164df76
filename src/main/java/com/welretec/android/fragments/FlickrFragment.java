/*
 * Shows the shared device_fragment layout, inflated into the container without attaching it, and
 * keeps no state or listeners.
 */
package com.welretec.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welretec.android.R;

public class FlickrFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.device_fragment, container, false);
        return rootView;
    }
}
