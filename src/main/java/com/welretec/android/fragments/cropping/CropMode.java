/*
 * Crop presets that travel by name, so renaming a constant changes what is passed.
 */
package com.welretec.android.fragments.cropping;

/**
 * The crop screen's presets, passed to CropFragment by name.
 */
public enum CropMode {
    RECT, CUSTOM, SCALE_CENTER_INSIDE
}
