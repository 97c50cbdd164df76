/*
 * Fragment with no logic of its own: it only inflates the device_fragment layout, without
 * attaching it to the container, and returns it.
 */
package com.welretec.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welretec.android.R;

public class PinterestFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_fragment, container, false);
        return view;
    }
}
