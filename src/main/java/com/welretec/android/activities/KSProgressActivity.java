/*
 * Hosts a progress fragment: it blanks the action bar title, sets the layout and adds the fragment
 * over the content view on first creation only.
 */
package com.welretec.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.welretec.android.R;
import com.welretec.android.fragments.KSProgressFragment;

public class KSProgressActivity extends KSSherlockFragmentActivity {
    private static final String TAG = "KSProgressActivity";
    public KSProgressActivity() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getSupportActionBar().setTitle("");
        setContentView(R.layout.activity_progress);

        /*
         * Insert our default fragment.
         */
        if (savedInstanceState == null) {

            // Skipped on recreation because the fragment manager restores the saved fragment
            // itself; adding it again would stack a second copy.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The order is enter, exit, pop enter, pop exit; the enter slot uses none, so the
            // fragment appears without motion.
            ft.setCustomAnimations(R.anim.none, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_left);
            ft.add(android.R.id.content, new KSProgressFragment());
            ft.commit();
        }
    }
}
