/*
 * Start screen for users who are not fully set up. On first creation it picks one of three paths.
 * A logged-in user who has not finished onboarding gets the action bar with a white background and
 * is handed to KSUtils onboarding routing. Otherwise a stored flag chooses between the entry
 * fragment and the tour fragment in the content view. Activity results and button clicks go to
 * whichever fragment currently fills that view.
 */
package com.welretec.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.welretec.android.R;
import com.welretec.android.fragments.KSEntryFragment;
import com.welretec.android.fragments.KSLoginFragment;
import com.welretec.android.fragments.KSSignupFragment;
import com.welretec.android.fragments.KSTourFragment;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSUtils;
import com.welretec.android.utils.ObscuredSharedPreferences;

public class KSTourActivity extends KSSherlockFragmentActivity implements KSButtonClick {
    private static final String TAG = "KSTourActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tour);
        getSupportActionBar().hide();

        // On recreation the fragment manager restores the existing fragment, so nothing is added
        // or routed again.
        if (savedInstanceState == null) {
            boolean isLoggedIn = KSUtils.isUserLoggedIn(this.getApplicationContext());
            if(isLoggedIn && !KSUtils.hasUserCompletedOnboarding(this.getApplicationContext())) {
                getSupportActionBar().show();
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.white));
                KSUtils.routeUserToOnboardingStep(this);
            } else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                // The flag is read through an ObscuredSharedPreferences wrapper around the private
                // file named by kPrefsStorage.
                SharedPreferences prefs = new ObscuredSharedPreferences(KSTourActivity.this,
                        KSTourActivity.this.getSharedPreferences(getString(R.string.kPrefsStorage), Context.MODE_PRIVATE));

                // A missing flag counts as false, so first-time users get the tour fragment.
                boolean tourCompleted = prefs.getBoolean(getString(R.string.kPrefsTourCompleted), false);
                if (tourCompleted) {
                    ft.add(android.R.id.content, new KSEntryFragment());
                } else {
                    ft.add(android.R.id.content, new KSTourFragment());
                }
                ft.commit();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        KSLog.d(TAG, "onActivityResult facebook authorizeCallback!");
        // Only login, signup and entry fragments get the result forwarded; any other fragment gets
        // nothing here.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof KSLoginFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        } else if (fragment instanceof KSSignupFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        } else if (fragment instanceof KSEntryFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        // Runs for every result, after any forwarding.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onButtonClick(View clickedView) {
        // If the content view holds no fragment, or one that does not implement KSButtonClick, the
        // click is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof KSButtonClick) {
            ((KSButtonClick)fragment).onButtonClick(clickedView);
        }
    }
}
