/*
 * Uploads one FFImage in the background and reports the result to an SPAUploadTaskListener.
 * doInBackground chooses a path from the image's state. A disabled image becomes SKIPPED and an
 * already FINISHED one is left alone, while an invalid one is marked FAILED. A URL image without
 * an authorization header keeps its own URL, one with a header is registered through the "/urls"
 * endpoint, and a local file is sent as a multipart "file" part. Every path writes the status, the
 * HTTP status code and the SPA URL onto the shared FFImage, and onPostExecute reads only that
 * status to pick the listener callback. A new task is needed for each run, since an AsyncTask
 * instance can be executed only once.
 */
package com.elsadex.libs.spa.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.handlers.FujifilmFileUploadHandler;
import com.elsadex.libs.spa.listners.SPAUploadTaskListener;
import com.elsadex.libs.spa.models.FFImageType;
import com.elsadex.libs.spa.models.FFImageUploadStatus;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPAUploadTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "fujifilm.spa.sdk";
    private String mApikey;
    /**
     * Base endpoint: file uploads post to it as given, and URL registrations post to it with
     * "/urls" appended.
     */
    private String mRequestUrl;
    /**
     * Used only when a rotated file has to be rewritten before it is uploaded.
     */
    private Context mContext;
    private SPAUploadTaskListener mListener;
    private FFImage mImage;

    public SPAUploadTask(String apiKye, String requestUrl, FFImage image, SPAUploadTaskListener listener,
                         Context context) {
        this.mListener = listener;
        this.mImage = image;
        this.mApikey = apiKye;
        this.mRequestUrl = requestUrl;
        this.mContext = context;
    }

    /**
     * Asks the server to fetch mImage.url, sending the image's own authorization header along with
     * it while the request itself carries the API key. The reply is read as a JSON array whose
     * first element holds ResourceLocation and, optionally, ImageWidth and ImageHeight.
     */
    private void getSpaUrlForImageWithAuthHeader() {
        final URL url = mImage.url;
        final String authHeader = mImage.getAuthorizationHeader();
        try {
            String path = mRequestUrl+"/urls";
            FujifilmFileUrlUpload fujifilmUrl = new FujifilmFileUrlUpload(path);
            fujifilmUrl.addHeader("Authorization", "APIKey=" + mApikey);
            fujifilmUrl.sendUrlData(url.toString(), authHeader);
            fujifilmUrl.finish(new FujifilmFileUploadHandler() {
                @Override
                public void onSuccess(String response, int statusCode) {
                    try{
                        mImage.imageUploadStatusCode = statusCode;
                        // A non-array body or an empty array throws JSONException, which marks the
                        // image FAILED; a body like [{"ResourceLocation":"X"}] gives the SPA URL
                        // X.
                        JSONObject replyJson = new JSONArray(response).getJSONObject(0);
                        String spaUrl = replyJson.get("ResourceLocation").toString();
                        // Size parsing has its own catch, so a missing or non-numeric dimension
                        // only logs a warning and the image still finishes with its SPA URL.
                        try {
                            Object _width = replyJson.get("ImageWidth");
                            Object _height = replyJson.get("ImageHeight");
                            if (_width != null && _height != null) {
                                long width = Long.parseLong(_width.toString());
                                long height = Long.parseLong(_height.toString());
                                // Both sizes must be positive: a reply with ImageWidth 1200 and
                                // ImageHeight 0 leaves both unchanged rather than storing only
                                // half of the pair.
                                if (width > 0 && height > 0) {
                                    mImage.setImageWidth(width);
                                    mImage.setImageHeight(height);
                                }
                            }
                        } catch (Exception ex) {
                            Log.w(TAG, "Failed to parse image width/height from FileUrlUpload response: " + ex.getMessage());
                        }

                        mImage.setmSPAUrl(spaUrl);
                        mImage.imageUploadStatus= FFImageUploadStatus.FINISHED;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mImage.imageUploadStatus= FFImageUploadStatus.FAILED;
                    }
                }

                @Override
                public void onFailure(String response, int statusCode) {
                    Log.e(TAG, statusCode+ " "+response);
                    mImage.imageUploadStatusCode = statusCode;
                    mImage.imageUploadStatus= FFImageUploadStatus.FAILED;
                }

            } );
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            mImage.imageUploadStatus= FFImageUploadStatus.FAILED;
            mImage.imageUploadStatusCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
        } catch (IOException e) {
            e.printStackTrace();
            mImage.imageUploadStatus= FFImageUploadStatus.FAILED;
        } catch (JSONException e) {
            e.printStackTrace();
            mImage.imageUploadStatus= FFImageUploadStatus.FAILED;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Disabled is checked first, so a disabled image is reported SKIPPED even when it is
        // invalid or already finished.
        if(mImage.isEnabled){
            // A FINISHED image is not uploaded again; it keeps its status, and onPostExecute
            // reports success.
            if (mImage.imageUploadStatus != FFImageUploadStatus.FINISHED) {
                if (!mImage.getIsValid()) {
                    mImage.imageUploadStatus = FFImageUploadStatus.FAILED;
                } else {
                    if (mImage.getImageType() == FFImageType.URL) {
                        // Without an authorization header the URL is taken as usable directly and
                        // becomes the SPA URL with no network call.
                        if(mImage.getAuthorizationHeader() != null){
                            getSpaUrlForImageWithAuthHeader();
                        } else {
                            mImage.imageUploadStatus = FFImageUploadStatus.FINISHED;
                            mImage.setmSPAUrl(mImage.url.toString());
                        }
                    } else {
                        // Set before any network work; if nothing later changes it, onPostExecute
                        // fires neither callback.
                        mImage.imageUploadStatus = FFImageUploadStatus.IN_PROGRESS;
                        try {
                            FujifilmFileUpload fujifilmFile = new FujifilmFileUpload(mRequestUrl);
                            fujifilmFile.addHeader("Authorization", "ApiKey=" + mApikey);
                            try {
                                File file = new File(mImage.path);
                                // A non-zero orientation sends the file through
                                // SPAHelper.FileByResettingExifOrientation, which needs mContext,
                                // and the file it returns is uploaded instead of the original.
                                fujifilmFile.addFilePart("file", mImage.getOrientation() != 0 ? SPAHelper.FileByResettingExifOrientation(file, mContext) : file);
                                fujifilmFile.finish(new FujifilmFileUploadHandler() {
                                    @Override
                                    public void onSuccess(String response, int statusCode) {
                                        try {
                                            mImage.imageUploadStatusCode = statusCode;
                                            // Unlike the "/urls" path, this reply is a single JSON
                                            // object, not an array.
                                            JSONObject replyJson = new JSONObject(response);
                                            // A success callback whose body lacks ResourceLocation
                                            // still marks the image FAILED.
                                            if(replyJson.has("ResourceLocation")){
                                                mImage.imageUploadStatus = FFImageUploadStatus.FINISHED;

                                                String spaUrl = replyJson.getString("ResourceLocation");
                                                mImage.setmSPAUrl(spaUrl);
                                            } else {
                                                mImage.imageUploadStatus = FFImageUploadStatus.FAILED;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            mImage.imageUploadStatus = FFImageUploadStatus.FAILED;
                                        }
                                    }

                                    @Override
                                    public void onFailure(String response, int statusCode) {
                                        Log.e(TAG, String.format("Upload failed with statusCode: %s and errorResponse: %s", statusCode, response));
                                        mImage.imageUploadStatusCode = statusCode;
                                        mImage.imageUploadStatus = FFImageUploadStatus.FAILED;
                                    }
                                });
                            } catch (SocketTimeoutException e) {
                                e.printStackTrace();
                                mImage.imageUploadStatus= FFImageUploadStatus.FAILED;
                                mImage.imageUploadStatusCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
                            } catch (IOException e) {
                                mImage.imageUploadStatus = FFImageUploadStatus.FAILED;
                                e.printStackTrace();
                            }
                        } catch (SocketTimeoutException e) {
                            e.printStackTrace();
                            mImage.imageUploadStatus= FFImageUploadStatus.FAILED;
                            mImage.imageUploadStatusCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
                        } catch (IOException e) {
                            e.printStackTrace();
                            mImage.imageUploadStatus = FFImageUploadStatus.FAILED;
                        }
                    }
                }
            }
        } else{
            // SKIPPED is later reported through onSuccessUploadingImage, the same as FINISHED.
            mImage.imageUploadStatus = FFImageUploadStatus.SKIPPED;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after doInBackground; a cancelled task produces no callback at
        // all.
        if (!isCancelled()) {
            if (mImage.imageUploadStatus == FFImageUploadStatus.FINISHED || mImage.imageUploadStatus == FFImageUploadStatus.SKIPPED){
                mListener.onSuccessUploadingImage(mImage);
            } else {
                // Only FAILED triggers the error callback; any other status, such as IN_PROGRESS,
                // produces none.
                if (mImage.imageUploadStatus == FFImageUploadStatus.FAILED)
                    mListener.onErrorUploadingImage(mImage);
            }
        }
    }
}
