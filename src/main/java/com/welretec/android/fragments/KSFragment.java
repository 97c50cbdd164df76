package com.welretec.android.fragments;

import com.actionbarsherlock.app.SherlockFragment;

public class KSFragment extends SherlockFragment {
    
    /* Base fragment that exposes an overridable onBackPressed() method. */
    
    public boolean onBackPressed() {
        return true;
    }
}
