/*
 * Shows a grid of images to choose from for filtering, with a Next button that opens
 * ApplyFilterActivity. The grid is only built once read access to external storage is available.
 * Below M, or when access is already granted, it is built right away in onCreate. Otherwise the
 * system request is shown with code 123, and the grid is built from onRequestPermissionsResult if
 * the user grants it. The grid is a two-column RecyclerView backed by FilterImageAdapter.
 */
package com.welretec.android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.welretec.android.R;
import com.welretec.android.fragments.classes.FilterImageAdapter;
import com.welretec.android.utils.GridSpacingDecoration;

import java.util.ArrayList;

public class FilterImageSelectActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filter_select_image);

        Button nextButton = (Button) findViewById(R.id.filter_image_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterImageSelectActivity.this.startActivity(new Intent(FilterImageSelectActivity.this, ApplyFilterActivity.class));
            }
        });

        // The Next button is wired first, so it works even while a permission request is pending.
        checkPermissionsAndLoad();
    }

    private void checkPermissionsAndLoad() {
        if (hasStoragePermission())
        {
            // Structures to store info about the images
            final ArrayList<String> imageUrls = loadImages();
            // Set up the RecyclerView
            setupRecyclerView(imageUrls);
        }
    }

    /**
     * Below Android M, permissions are granted at install, so this returns true. On M and later
     * without the permission, it shows the system request and returns false.
     */
    private boolean hasStoragePermission()
    {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
        {
            // The request is asynchronous. Its answer arrives in onRequestPermissionsResult under
            // this same code 123, which the switch there must match.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123: {
                // An empty result array, such as from an interrupted request, does nothing. A
                // grant calls checkPermissionsAndLoad again, which now passes the check and builds
                // the grid. A denial only shows the toast when
                // shouldShowRequestPermissionRationale is false, which is the case after the user
                // chose not to be asked again. An ordinary denial shows nothing.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        checkPermissionsAndLoad();
                    } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // Permission Denied
                        Toast.makeText(this, "Go to settings and enable permission", Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    private ArrayList<String> loadImages()
    {
        return null;
    }

    private void setupRecyclerView(ArrayList<String> imageUrls)
    {
        FilterImageAdapter adapter = new FilterImageAdapter(this, imageUrls);
        // A span count of 2 lays the images out in two columns.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(context, 2);
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.filter_image_recycler_view);
        assert mRecyclerView != null;
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The spacing between cells comes from the item_offset dimension resource.
        mRecyclerView.addItemDecoration(new GridSpacingDecoration(this, R.dimen.item_offset));
        mRecyclerView.setAdapter(adapter);
    }

}
