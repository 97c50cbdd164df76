package com.welretec.android.activities;

/**
 * The filter screen that FilterImageSelectActivity's next button opens; it is handed no image.
 */
public class ApplyFilterActivity extends BaseActivity {
}
