package com.welretec.android;

/** A class to keep information about the build. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
