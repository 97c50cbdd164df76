/*
 * Stores the host activity in onCreate so subclasses can use activity and context from
 * onCreateView on; before onCreate runs both are null.
 */
package com.welretec.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    protected Activity activity;
    protected Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        context = activity;
    }
}
