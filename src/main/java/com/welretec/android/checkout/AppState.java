/*
 * Keeps one process-wide Dropbox client in a static field. The first setAccessToken call builds it
 * with an OkHttp3 requestor; later calls with any token leave it unchanged. getClient throws
 * IllegalStateException until that first call has run.
 */
package com.welretec.android.checkout;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the shared Dropbox client.
 */
public class AppState {

    private static DbxClientV2 client;

    public static void setAccessToken(String accessToken) {
        if (AppState.client == null) {
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(OkHttp3Requestor.INSTANCE)
                    .build();
            AppState.client = new DbxClientV2(config, accessToken);
        }
    }

    public static DbxClientV2 getClient() {
        if (AppState.client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return AppState.client;
    }
}
