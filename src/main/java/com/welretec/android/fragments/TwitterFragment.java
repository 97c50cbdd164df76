/*
 * Shows the static device_fragment layout, inflated without attaching it to the container, and
 * keeps no state or listeners.
 */
package com.welretec.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welretec.android.R;

public class TwitterFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.device_fragment, container, false);
        return v;
    }
}
