package com.elsadex.libs.spa.listners;

/**
 * Callback interface through which the success or failure of an HTTP check is communicated
 */
public interface FujifilmHttpCheckListener {
    /**
     * Single result callback; false means the HTTP check failed.
     */
    void onFinishedHttpCheck(boolean wasHttpCheckSuccessful);
}
