/*
 * Integer codes for four action bar layouts, combining a custom title and a button.
 */
package com.welretec.android.utils;

public class KSActionBarStyle {
    public static final int DEFAULT = 0;
    public static final int CUSTOM_TITLE = 1;
    public static final int CUSTOM_TITLE_BUTTON = 2;
    public static final int CUSTOM_BUTTON_NO_TITLE = 3;
}
