/*
 * Asks Dropbox for a temporary link to the file path given as the first execute argument and
 * reports back through ImageUrlCallback. The link request runs on a background thread. On the main
 * thread, deliverResult calls onError if the request failed, otherwise onSuccess with the link.
 */
package com.welretec.android.checkout;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.GetTemporaryLinkResult;

class ImageUrlTask extends AsyncTask<String, Void, String> {

    private final DbxClientV2 client;
    private final ImageUrlCallback callback;
    private Exception exception;

    public ImageUrlTask(DbxClientV2 client, final ImageUrlCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    public interface ImageUrlCallback {

        public void onSuccess(String link);

        public void onError(Exception e);
    }


    protected String fetchLink(String... params) {
        String path = params[0];
            try {
                GetTemporaryLinkResult link = client.files().getTemporaryLink(path);
                return link.getLink();
            } catch (DbxException e) {
                // The failure is kept here and the method returns null, so deliverResult chooses
                // onError by checking this field, not by checking for a null link.
                exception = e;
            }
        return null;
    }

    @Override
    protected void onPostExecute(String link) {
        deliverResult(link);
    }

    @Override
    protected String doInBackground(String... params) {
        return fetchLink(params);
    }

    /**
     * This runs on the main thread through onPostExecute, so callback methods may touch views.
     */
    protected void deliverResult(String link) {
        super.onPostExecute(link);
        if (exception != null) {
            callback.onError(exception);
        } else {
            callback.onSuccess(link);
        }
    }

}
