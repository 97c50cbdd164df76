/*
 * Base activity that stores itself in the activity and context fields and wraps the support
 * fragment back stack.
 */
package com.welretec.android.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    protected Activity activity;
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields point at this same instance once onCreate has run, so subclasses must not
        // read them earlier.
        activity = this;
        context = this;
    }

    public int getBackStackCount() {
        return getSupportFragmentManager().getBackStackEntryCount();
    }

    public FragmentManager.BackStackEntry getTopBackStackEntry() {
        FragmentManager manager = getSupportFragmentManager();
        // Call only when getBackStackCount is above zero; with an empty stack the index here is
        // -1.
        return manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1);
    }

    public void popBackStack() {
        getSupportFragmentManager().popBackStack();
    }
}
