/*
 * Mutable set of public settings with defaults: fit-centre scaling, a rectangle shape, guidelines
 * on touch, a 1:1 ratio, auto zoom and overlay on, and up to 4x zoom. Multi-touch and a fixed
 * ratio start off.
 */
package com.welretec.android.fragments.cropping;

import android.util.Pair;

import com.theartofdev.edmodo.cropper.CropImageView;

/**
 * The crop view's settings, carried between CropFragment and the size buttons of CropActivity.
 */
public class CropOptions {
    public CropImageView.ScaleType scaleType = CropImageView.ScaleType.FIT_CENTER;
    public CropImageView.CropShape cropShape = CropImageView.CropShape.RECTANGLE;
    public CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;
    public Pair<Integer, Integer> aspectRatio = new Pair<>(1, 1);
    public boolean autoZoomEnabled = true;
    public boolean showCropOverlay = true;
    public boolean multiTouchEnabled;
    public boolean fixAspectRatio;
    public int maxZoom = 4;
}
