/*
 * Callback with two no-argument outcomes: success and error.
 */
package com.welretec.android.listener;

public interface ResultListener {
    public void onSuccess();
    public void onError();
}
