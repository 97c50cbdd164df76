/*
 * Base activity for this package's screens: it asks for an indeterminate progress indicator,
 * starts with it hidden, and hides the action bar home icon.
 */
package com.welretec.android.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;

public class KSSherlockFragmentActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before any subclass calls setContentView, since window features must be
        // requested before content is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        setSupportProgressBarIndeterminateVisibility(false);
    }


    /**
     * Always returns true and does nothing else; subclasses can override it.
     */
    public boolean backPressed() {
        return true;
    }


}
