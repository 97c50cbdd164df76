/*
 * Wraps a Runnable together with one of three upload type codes; run simply delegates to the
 * wrapped Runnable, which must be non-null.
 */
package com.welretec.android.models;

public class KSUploadTask implements Runnable {

    public static final int MEDIA_ITEM          = 1001;
    public static final int DEVICE_CONTACTS     = 2002;
    public static final int ALBUM               = 3003;

    private Runnable runnable;

    private int type;

    public KSUploadTask(int type, Runnable runnable) {
        this.type = type;
        this.runnable = runnable;
    }

    public void run() {
        runnable.run();
    }
}
