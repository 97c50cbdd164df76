/*
 * Hosts a three-page registration flow in a ViewPager with a row of page dots, and stores a new
 * SignupModel in the shared AppState2 instance when created. A global layout listener compares the
 * root view height with the visible window frame to detect the soft keyboard. On each change it
 * hides or shows the dots through onSuccess and onError and tells the current page's
 * KeyboardListenerFragment. currentPage and keyboardVisible are read by both the layout listener
 * and updateDots, so the dots follow both the page and the keyboard.
 */
package com.welretec.android.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welretec.android.R;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.listener.ResultListener;
import com.welretec.android.fragments.KeyboardListenerFragment;
import com.welretec.android.fragments.RegisterPageOne;
import com.welretec.android.fragments.RegisterPageThree;
import com.welretec.android.fragments.RegisterPageTwo;
import com.welretec.android.model.SignupModel;

public class SignUpViewActivity extends BaseActivity implements ResultListener {
    ViewPager pager;
    /**
     * Set only in onPageSelected; used to find the current page's fragment and to decide whether
     * the dots may reappear.
     */
    int currentPage = 0;
    boolean keyboardVisible = false;
    /**
     * Three slots, matching the adapter's page count; updateDots fills them with new views on each
     * rebuild.
     */
    private ImageView[] dots = new ImageView[3];
    private LinearLayout dotsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_view);
        final View contentView = findViewById(R.id.mainContent);
        // The listener runs on layout passes after onCreate returns, so pager has been assigned
        // further down by the time it is read here.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                PagerAdapter pagerAdapter = (PagerAdapter) pager.getAdapter();
                // FragmentPagerAdapter tags each fragment it adds as android:switcher:<pager
                // id>:<item id>, so this finds the live page fragment; it is null if that page has
                // not been added yet.
                KeyboardListenerFragment currentFragment = (KeyboardListenerFragment) getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pagerAdapter.getItemId(currentPage));
                contentView.getWindowVisibleDisplayFrame(rect);
                int rootHeight = contentView.getRootView().getHeight();
                int viewportHeight = rect.bottom - rect.top;
                // E.g. a 1920 px root with a visible frame from 0 to 1100 gives 820, which is over
                // the threshold below.
                int keypadHeight = rootHeight - viewportHeight;
                // A large gap between the root view and the visible frame means the soft keyboard is open
                if (keypadHeight > 500) {
                    // The callbacks fire only when the state changes, not on every layout pass
                    // while the keyboard stays open or closed.
                    if (!keyboardVisible) {
                        keyboardVisible = true;
                        // The ResultListener methods onSuccess and onError serve here as the
                        // keyboard-shown and keyboard-hidden handlers for the dots.
                        SignUpViewActivity.this.onSuccess();
                        if (currentFragment != null) {
                            currentFragment.onKeyboardShown();
                        }
                    }
                } else {
                    if (keyboardVisible) {
                        keyboardVisible = false;
                        SignUpViewActivity.this.onError();
                        if (currentFragment != null) {
                            currentFragment.onKeyboardHidden();
                        }
                    }
                }
            }
        });
        SignupModel model = new SignupModel();
        AppState2.getInstance().setSignupModel(model);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        updateDots(0);
        ImageView backButton = (ImageView) findViewById(R.id.dialog_signup_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SignUpViewActivity.this.activity.onBackPressed();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                updateDots(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onSuccess() {
        // INVISIBLE keeps the dots' space in the layout, unlike the GONE that updateDots uses for
        // the last page.
        dotsLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onError() {
        // Page 2 keeps its dots hidden, matching updateDots.
        if (currentPage != 2) {
            dotsLayout.setVisibility(View.VISIBLE);
        }
    }

    public void updateDots(int pageNum) {
        // Pages 0 and 1 rebuild the dots only while the keyboard is closed; page 2 hides the row.
        if (pageNum < 2) {
            if (!keyboardVisible) {
                dotsLayout.setVisibility(View.VISIBLE);
                // The old dots are removed first so that repeated calls never hold more than
                // three.
                dotsLayout.removeAllViews();
                for (int i = 0; i < dots.length; i++) {
                    dots[i] = new ImageView(this);
                    dots[i].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.nav_gray));
                    dots[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.setMargins(20, 0, 20, 0);
                    dots[i].setLayoutParams(params);
                    dotsLayout.addView(dots[i]);
                }
                if (dots.length > 0) {
                    // E.g. pageNum 1 turns the second dot green and leaves the first and third
                    // gray.
                    dots[pageNum].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.nav_green));
                    dots[pageNum].setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }
        } else {
            dotsLayout.setVisibility(View.GONE);
        }
    }

    public void setCurrentPage(int page) {
        pager.setCurrentItem(page);
    }

    public int getCurrentPage() {
        // Reads the pager directly rather than the currentPage field.
        return pager.getCurrentItem();
    }

    @Override
    public void onBackPressed() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(upIntent)
                .startActivities();
    }

    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the fragment manager and calls
     * getItem only for a position that has no fragment yet, rather than on every swipe.
     */
    public class PagerAdapter extends FragmentPagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            KeyboardListenerFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new RegisterPageOne();
                    break;
                case 1:
                    fragment = new RegisterPageTwo();
                    break;
                case 2:
                    fragment = new RegisterPageThree();
                    break;
            }
            // Positions outside 0 to 2 return null; getCount of 3 keeps the pager from asking for
            // them.
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
