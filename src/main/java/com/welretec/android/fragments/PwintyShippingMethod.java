/*
 * Fragment that only inflates the dialog_shipping_method layout and returns it. It sets no
 * listeners and reads no state.
 */
package com.welretec.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welretec.android.R;

public class PwintyShippingMethod extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_shipping_method, container, false);

        return view;
    }
}
