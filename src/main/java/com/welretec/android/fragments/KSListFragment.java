package com.welretec.android.fragments;

import com.actionbarsherlock.app.SherlockListFragment;

public class KSListFragment extends SherlockListFragment {

    /* Base list fragment that exposes an overridable onBackPressed() method. */

    public boolean onBackPressed() {
        return true;
    }
}
