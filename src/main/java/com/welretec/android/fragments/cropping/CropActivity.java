/*
 * Shows the print size choices beside the crop view and forwards each choice to a CropFragment. On
 * first creation it places a RECT-mode CropFragment in R.id.container. Once attached, that
 * fragment finds this one by the tag "CropActivity", registers itself through setCropFragment and
 * hands over its current settings through setCropSettings. Each size button then edits that shared
 * CropOptions object and re-applies it, while rotate and crop call straight into the fragment. All
 * four previews load the static CropFragment.getImagePath(), so that path must be set before this
 * view is created.
 */
package com.welretec.android.fragments.cropping;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welretec.android.R;

import java.io.File;

/**
 * A {@link Fragment} offering the print size choices for cropping, plus rotate and crop buttons.
 */
public class CropActivity extends Fragment {
    private Context mContext;
    private Activity mActivity;
    private CropFragment cropFragment;
    /**
     * Starts as a fresh CropOptions but is replaced by the settings CropFragment captures in its
     * onViewCreated. The size handlers change whichever object is held here.
     */
    private CropOptions cropSettings = new CropOptions();
    private ActionBarDrawerToggle drawerToggle;

    private LinearLayout layout4x6;
    private LinearLayout layout5x7;
    private LinearLayout layout8x10;
    private LinearLayout layout4x4;

    /**
     * Called from CropFragment.onAttach. The click handlers below call through this reference, so
     * it must be set before any button is pressed.
     */
    public void setCropFragment(CropFragment fragment){
        cropFragment = fragment;
    }

    public void setCropSettings(CropOptions options){
        cropSettings = options;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
            //get the context
            mContext = context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.crop_main_activity, container, false);
        layout4x6 = view.findViewById(R.id.crop_4x6_button);
        layout5x7 = view.findViewById(R.id.crop_5x7_button);
        layout8x10 = view.findViewById(R.id.crop_8x10_button);
        layout4x4 = view.findViewById(R.id.crop_4x4_button);
        Button rotateButton = (Button) view.findViewById(R.id.crop_main_rotate);
        Button cropButton = (Button) view.findViewById(R.id.crop_main_crop);
        DrawerLayout mDrawerLayout = view.findViewById(R.id.drawer_layout);

        // On recreation the fragment manager restores the existing CropFragment, so a new one is
        // added only when there is no saved state.
        if (savedInstanceState == null) {
            // First time, we create the default crop fragment
            showCropFragment(CropMode.RECT);
        }

        layout4x6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A 4x6 print has a 4:6 ratio, reduced here to 2:3. In the same way, 8x10 reduces
                // to 4:5 and 4x4 to 1:1, while 5x7 stays 5:7.
                cropSettings.aspectRatio = new Pair<>(2,3);
                cropSettings.autoZoomEnabled = true;
                // Re-applying the whole options object pushes every setting to the crop view, not
                // just the new ratio.
                cropFragment.applySettings(cropSettings);
            }
        });

        layout5x7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropSettings.aspectRatio = new Pair<>(5,7);
                cropSettings.autoZoomEnabled = true;
                cropFragment.applySettings(cropSettings);
            }
        });

        layout8x10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropSettings.aspectRatio = new Pair<>(4,5);
                cropSettings.autoZoomEnabled = true;
                cropFragment.applySettings(cropSettings);
            }
        });

        layout4x4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropSettings.aspectRatio = new Pair<>(1,1);
                cropSettings.autoZoomEnabled = true;
                cropFragment.applySettings(cropSettings);
            }
        });

        loadPreviewImages();

        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropFragment.rotateImage();
            }
        });

        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cropping runs asynchronously. The result comes back through CropFragment's
                // crop-complete callback, which opens the result screen.
                cropFragment.cropImage();
            }
        });

        return view;
    }

    /**
     * Replaces whatever is in R.id.container and records the change on the back stack under the
     * same name, so Back removes the crop view again.
     */
    private void showCropFragment(CropMode mode) {
        // Start "CropFragment" crop fragment
        getFragmentManager().beginTransaction()
                .replace(R.id.container, CropFragment.newInstance(mode), "CropFragment")
                .addToBackStack("CropFragment")
                .commit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle your other action bar items...
        return  ((cropFragment != null && cropFragment.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item));
    }

    /**
     * Gives each size button the same source image. The static path is read four times, so all
     * four previews show the same file.
     */
    private void loadPreviewImages(){
        ImageView image4x6 = (ImageView)layout4x6.findViewById(R.id.crop_4x6_image);
        ImageView image5x7 = (ImageView)layout5x7.findViewById(R.id.crop_5x7_image);
        ImageView image8x10 = (ImageView)layout8x10.findViewById(R.id.crop_8x10_image);
        ImageView image4x4 = (ImageView)layout4x4.findViewById(R.id.crop_4x4_image);

        image4x6.setImageURI(Uri.fromFile(new File(CropFragment.getImagePath())));
        image5x7.setImageURI(Uri.fromFile(new File(CropFragment.getImagePath())));
        image8x10.setImageURI(Uri.fromFile(new File(CropFragment.getImagePath())));
        image4x4.setImageURI(Uri.fromFile(new File(CropFragment.getImagePath())));
    }

}
