/*
 * Shows the crop preview layout with a Next button that opens MediaSizeQuantityActivityFragment.
 * Back is replaced by navigation to this activity's declared parent, which rebuilds that parent's
 * back stack instead of just closing this screen.
 */
package com.welretec.android.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.Button;

import com.welretec.android.R;
import com.welretec.android.fragments.MediaSizeQuantityActivityFragment;

public class CropImagePickerActivity extends BaseActivity
{

    final int pageCount = 1;
    int quantity = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_preview);

        new ProgressDialog(CropImagePickerActivity.this, 0);
        Button nextButton = (Button) findViewById(R.id.crop_next_button);
        // The assert is only checked when assertions are enabled, so a missing button would still
        // fail on the next line.
        assert nextButton != null;
        nextButton.setEnabled(true);
        prepareLayout();
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(CropImagePickerActivity.this, MediaSizeQuantityActivityFragment.class));
            }
        });
    }

    private void prepareLayout()
    {
    }


    @Override
    public void onBackPressed() {
        // The parent comes from the manifest declaration for this activity. TaskStackBuilder
        // starts it along with its own parents, so Back lands on a freshly built stack.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
    }
}
