/*
 * Runs the crop view for one image and sends the cropped result to a CropResultFragment. The image
 * path is static and is also read by CropActivity, so it must be set before either view is
 * created. newInstance stores the preset name, and onAttach reads it back and registers this
 * fragment with the tagged CropActivity. onViewCreated then configures the view and starts the
 * image load, and CropActivity's buttons later call applySettings, rotateImage and cropImage.
 * Results from the view callback and from onActivityResult both end in handleCropResult, which
 * stores the bitmap in a static field and swaps in the result screen.
 */
package com.welretec.android.fragments.cropping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welretec.android.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;

/**
 * The crop fragment the handle all the UI logic.<br>
 * Loads the requested crop settings and image path in onViewCreated.
 *
 */
public final class CropFragment extends Fragment implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnGetCroppedImageCompleteListener {

    /** The crop preset read from the fragment arguments. */
    private CropMode preset;

    // The crop image view displayed in the UI to update options on.
    private CropImageView cropImageView;

    /**
     * Static, so it outlives any single fragment and is overwritten by the next setImagePath call.
     * A null value makes new File(...) in onViewCreated throw NullPointerException.
     */
    private static String imagePath;
    private static int photoIndex;

    private CropActivity parentActivity;

    private Context appContext;
    private Activity hostActivity;

    public static CropFragment newInstance(CropMode preset) {
        CropFragment fragment = new CropFragment();
        Bundle args = new Bundle();
        // The enum name is stored as a string, and onAttach turns it back with CropMode.valueOf,
        // so both places must use the same "DEMO_PRESET" key.
        args.putString("DEMO_PRESET", preset.name());
        fragment.setArguments(args);
        return fragment;
    }

    public static void setImagePath(String path){
        imagePath = path;
    }

    public static String getImagePath(){
        return imagePath;
    }

    public static void setPhotoIndex(int index){photoIndex = index;}

    public static int getPhotoIndex(){return photoIndex;}

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        if (context instanceof Activity) {
            hostActivity = (Activity) context;
            //get the context
            appContext = context;
            // The preset is read here because onAttach runs before onCreateView, whose switch
            // needs it.
            preset = CropMode.valueOf(getArguments().getString("DEMO_PRESET"));
            // Finds the host fragment by the tag "CropActivity". If nothing has that tag,
            // CropActivity never receives this fragment, and captureSettings skips the hand-over.
            parentActivity = (CropActivity)getFragmentManager().findFragmentByTag("CropActivity");
            if(parentActivity != null)
                parentActivity.setCropFragment(this);
        }
    }

    /**
     * Copies each option onto the crop view. aspectRatio must be non-null, since its first and
     * second values are read.
     */
    public void applySettings(CropOptions cropSettings){
        cropImageView.setScaleType(cropSettings.scaleType);
        cropImageView.setCropShape(cropSettings.cropShape);
        cropImageView.setGuidelines(cropSettings.guidelines);
        cropImageView.setAspectRatio(cropSettings.aspectRatio.first, cropSettings.aspectRatio.second);
        cropImageView.setFixedAspectRatio(cropSettings.autoZoomEnabled);
        cropImageView.setShowCropOverlay(cropSettings.showCropOverlay);
        cropImageView.setShowProgressBar(cropSettings.multiTouchEnabled);
        cropImageView.setAutoZoomEnabled(cropSettings.fixAspectRatio);
        cropImageView.setMaxZoom(cropSettings.maxZoom);
    }

    /**
     * Reads the view's current state into a new CropOptions and gives it to CropActivity, so that
     * its size buttons edit options matching what the view shows rather than defaults.
     */
    public void captureSettings(){
        CropOptions cropSettings = new CropOptions();
        cropSettings.scaleType = cropImageView.getScaleType();
        cropSettings.cropShape = cropImageView.getCropShape();
        cropSettings.guidelines = cropImageView.getGuidelines();
        cropSettings.aspectRatio = cropImageView.getAspectRatio();
        cropSettings.autoZoomEnabled = cropImageView.isAutoZoomEnabled();
        cropSettings.showCropOverlay = cropImageView.isShowCropOverlay();
        cropSettings.multiTouchEnabled = cropImageView.isShowProgressBar();
        cropSettings.fixAspectRatio = cropImageView.isFixAspectRatio();
        cropSettings.maxZoom = cropImageView.getMaxZoom();
        if(parentActivity != null)
            parentActivity.setCropSettings(cropSettings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // RECT and CUSTOM inflate the same layout; any other preset throws IllegalStateException.
        switch (this.preset) {
            case RECT:
                view = inflater.inflate(R.layout.fragment_crop_main_rect, container, false);
                break;
            case CUSTOM:
                view = inflater.inflate(R.layout.fragment_crop_main_rect, container, false);
                break;
            default:
                throw new IllegalStateException("Unknown preset: " + this.preset);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Instance variable for the crop image view to update his properties from the UI.
        cropImageView = (CropImageView) view.findViewById(R.id.cropImageView);
        // Both listeners point back at this fragment, so load and crop results arrive in
        // onSetImageUriComplete and onGetCroppedImageComplete.
        cropImageView.setOnSetImageUriCompleteListener(this);
        cropImageView.setOnGetCroppedImageCompleteListener(this);
        // Starts with a fixed 4:6 frame, the same shape as the 4x6 button's 2:3, before
        // captureSettings records it.
        cropImageView.setAspectRatio(4, 6);
        cropImageView.setFixedAspectRatio(true);
        captureSettings();

        // The image is loaded only on first creation, and both branches load the same file from
        // the static path.
        if (savedInstanceState == null) {
            if (this.preset == CropMode.SCALE_CENTER_INSIDE) {
                cropImageView.setImageUriAsync(Uri.fromFile(new File(getImagePath())));
            } else {
                cropImageView.setImageUriAsync(Uri.fromFile(new File(getImagePath())));
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the listeners stops a late load or crop callback from reaching this fragment
        // after it is detached.
        if (cropImageView != null) {
            cropImageView.setOnSetImageUriCompleteListener(null);
            cropImageView.setOnGetCroppedImageCompleteListener(null);
        }
    }

    // Called when the image has been loaded into the crop view
    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        if (error == null) {
            Toast.makeText(getActivity(), "Image load successful", Toast.LENGTH_SHORT).show();
        } else {
            Log.e("AIC", "Failed to load image by URI", error);
            Toast.makeText(getActivity(), "Image load failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // Called when the cropped image is ready
    @Override
    public void onGetCroppedImageComplete(CropImageView view, Bitmap bitmap, Exception error) {
        // This view callback supplies a bitmap and no uri, so handleCropResult takes its bitmap
        // branch.
        handleCropResult((Uri) null, bitmap, error);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 203 is handled here; any other result goes no further than the
        // superclass.
        if (requestCode == 203) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            handleCropResult(result.getUri(), null, result.getError());
        }
    }

    /**
     * A result carries either a uri or a bitmap. A uri goes into the intent and its image is
     * loaded into the static CropResultFragment.croppedBitmap. Otherwise the bitmap is passed
     * through that same static field. Later results overwrite it.
     */
    private void handleCropResult(Uri uri, Bitmap bitmap, Exception error) {
        // On success the result screen is opened. A crop error skips navigation and is only logged
        // and shown in a toast.
        if (error == null) {
            Intent intent = new Intent(getActivity(), CropResultFragment.class);
            if (uri != null) {
                intent.putExtra("URI", uri);
                try {
                    CropResultFragment.croppedBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                } catch (IOException e) {
                    Log.e("AIC", "Failed to load cropped image", e);
                    Toast.makeText(getActivity(), "Image crop failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    // Returning here leaves croppedBitmap unchanged and opens no result screen.
                    return;
                }
            }
            else {
                // If the shape selected was an oval then re-draw the bitmap into an oval.
                Bitmap bitmapResult;
                if(cropImageView.getCropShape() == CropImageView.CropShape.OVAL){
                    bitmapResult = CropImage.toOvalBitmap(bitmap);
                }
                else{
                    bitmapResult = bitmap;
                }

                CropResultFragment.croppedBitmap = bitmapResult;
            }

            CropResultFragment fragment = new CropResultFragment();
            // Replaces the drawer content frame and adds a back stack entry, so Back returns to
            // the crop screen.
            getFragmentManager().beginTransaction()
                    .replace(R.id.setting_drawer_content_frame, fragment, "CropResultFragment")
                    .addToBackStack("CropResultFragment")
                    .commit();

        } else {
            Log.e("AIC", "Failed to crop image", error);
            Toast.makeText(getActivity(), "Image crop failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void cropImage() {
        // Returns at once; the cropped bitmap arrives later in onGetCroppedImageComplete.
        cropImageView.getCroppedImageAsync();
    }

    public void rotateImage(){
        // Turns the image by 90 degrees per call, so four calls bring it back to its starting
        // orientation.
        cropImageView.rotateImage(90);
    }


}
