/*
 * Signs a user in to Instagram through an OAuth dialog, trades the returned code for an access
 * token on a background thread, and loads the user's recent media into a three-column grid. The
 * constructor builds the authorization dialog; when it completes, requestAccessToken posts the
 * code, stores the token and user id in private shared preferences, and reports through a Handler
 * that calls the InstagramCallback. loadMedia later reads those saved values, requests recent
 * media, rebuilds the images list with each picture's URL and like count, and calls the
 * InstagramLoadListener, after which showImages binds the list to the grid. setCallback has to be
 * called before the dialog finishes, since both of its outcomes call callback.
 */
package com.welretec.android.checkout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.welretec.android.R;
import com.welretec.android.fragments.classes.InstagramDialog;
import com.welretec.android.fragments.classes.InstagramImageAdapter;
import com.welretec.android.model.InstagramImageModel;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.utils.GridSpacingDecoration;
import com.welretec.android.views.MessageDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InstagramImageLoader {

    private String clientId;
    private String clientSecret;

    /**
     * Message.what codes that handleMessage tells apart; arg1 then says which step failed.
     */
    private static int MSG_IDLE = 0;
    private static int MSG_ERROR = 1;
    private static int MSG_SUCCESS = 2;

    /**
     * Static, so each new loader overwrites the value that every instance sends.
     */
    public static String redirectUri = "";

    private InstagramDialog authDialog;
    private ProgressDialog progressDialog;
    private InstagramCallback callback;
    private InstagramLoadListener listener;

    /**
     * Set by the token thread; loadMedia reads the saved preference rather than this field.
     */
    private String accessToken;
    /**
     * Built from the token response; its id is the value saveUserId stores.
     */
    private InstagramImageModel user;
    /**
     * Null until the first successful media load, and showImages, addQuantity and getQuantity3
     * read it.
     */
    private ArrayList<InstagramImageModel> images;
    private Context context;
    private Activity activity;

    private InstagramImageAdapter adapter;

    public InstagramImageLoader(Context context, Activity activity,String clientId, String clientSecret, String redirectId) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.context = context;
        this.activity = activity;
        // Sets the static field, so the value is shared by all instances.
        this.redirectUri = redirectId;


        String tokenUrl = "https://api.instagram.com/oauth/access_token?client_id="+clientId+"&client_secret="+clientSecret+"&redirect_uri="+redirectUri+"&grant_type=authorization_code";
        // Asks for a code response with touch display and the likes, comments and relationships
        // scopes; the same redirect URI is sent again when the code is traded.
        String authUrl = "https://api.instagram.com/oauth/authorize/?client_id="+clientId+"&redirect_uri="+redirectUri+"&response_type=code&display=touch&scope=likes+comments+relationships";

        InstagramDialog.OAuthDialogListener dialogListener = new InstagramDialog.OAuthDialogListener() {
            @Override
            public void onComplete(String code) {
                // The code from the redirect goes straight to the token exchange.
                requestAccessToken(code);
            }

            @Override
            public void onError(String error) {
                // callback must already be set through setCallback, or this throws a
                // NullPointerException.
                callback.onFailed("Authorization failed");
            }
        };

        authDialog = new InstagramDialog(context, this.activity, authUrl, dialogListener);
        progressDialog = new ProgressDialog(context);
        // Not cancellable, so the user waits for the token exchange to finish.
        progressDialog.setCancelable(false);
    }

    public void clearAdapter() {
        adapter = null;
    }

    /**
     * Created with no explicit looper, so it runs on the looper of the thread that builds the
     * loader and hands the token thread's result to callback there; arg1 of 1 marks the token step
     * and 2 the user-information step.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ERROR) {
                progressDialog.dismiss();
                if (msg.arg1 == 1) {
                    callback.onFailed("Failed to get access token");
                } else if (msg.arg1 == 2) {
                    callback.onFailed("Failed to get user information");
                }
            } else if (msg.what == MSG_SUCCESS) {
                progressDialog.dismiss();
                callback.onAuthenticated();
            }
        }
    };

    private void requestAccessToken(final String code) {
        progressDialog.setMessage("Getting access token ...");
        progressDialog.show();

        // Network I/O runs on a plain thread, since Android does not allow it on the main thread;
        // results come back only through handler.
        new Thread() {
            @Override
            public void run() {
                Log.i("InstagramAPI", "Getting access token");
                // Starts as success and is switched to MSG_ERROR by any exception thrown in the
                // block below.
                int what = MSG_SUCCESS;
                try {
                    URL url = new URL("https://api.instagram.com/oauth/access_token");

                    Log.i("InstagramAPI", "Opening Token URL " + url.toString());
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                    // Form body carrying the same client id, secret and redirect URI as the
                    // authorize step plus the one-time code.
                    writer.write("client_id=" + clientId + "&client_secret=" + clientSecret + "&grant_type=authorization_code" + "&redirect_uri=" + redirectUri + "&code=" + code);
                    writer.flush();
                    String response = readStream(urlConnection.getInputStream());
                    // The response carries the access token, so its body is not logged
                    Log.i("InstagramAPI", "response received");

                    // nextValue is cast to JSONObject, so a body that is not a JSON object throws
                    // and is reported as an error.
                    JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();

                    accessToken = jsonObj.getString("access_token");

                    // A missing user field throws here, after accessToken has been set but before
                    // anything is saved.
                    String userId = jsonObj.getJSONObject("user").getString("id");
                    String username = jsonObj.getJSONObject("user").getString("username");
                    String name = jsonObj.getJSONObject("user").getString("full_name");
                    String profilePicture = jsonObj.getJSONObject("user").getString("profile_picture");

                    user = new InstagramImageModel.InstagramImageModelBuilder(userId,name,username,profilePicture).build();
                    user.setAccessToken(accessToken);
                    saveAccessToken();
                    saveUserId();

                } catch (Exception ex) {
                    what = MSG_ERROR;
                    ex.printStackTrace();

                }

                // arg1 is always 1 here, so the handler reports any failure of this thread with
                // the access-token message.
                handler.sendMessage(handler.obtainMessage(what, 1, 0));
            }
        }.start();
    }

    /**
     * Drops the adapter so showImages binds the new list; with no network nothing is requested and
     * the listener is not called.
     */
    public void loadMedia(InstagramLoadListener listener) {
        this.listener = listener;

        this.adapter = null;

        if (CommonUtils.isNetworkConnected(this.activity)) {
            // The saved id and token come from preferences; before any sign-in both are null, and
            // string concatenation then puts the text null into the URL.
            String url = "https://api.instagram.com/v1/users/"+getSavedUserId()+"/media/recent/?access_token=" + getSavedAccessToken();

            // The access token is left out of the log
            Log.d("LoginActivity", "onClick: URL "+url.substring(0, url.indexOf("?access_token=")));

            AsyncHttpClient client = new AsyncHttpClient();
            client.get(activity, url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    System.out.println(response);
                    JSONArray jsonMediaArray;
                    try {
                        JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();
                        jsonMediaArray = jsonObject.getJSONArray("data");
                        // A new list replaces the old one, which is why the adapter was dropped at
                        // the start of loadMedia.
                        images = new ArrayList<InstagramImageModel>();
                        for (int i = 0; i < jsonMediaArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonMediaArray.get(i);

                            // Placeholder model whose only data are the standard-resolution URL
                            // and the like count; index i matches because one entry is appended
                            // per iteration.
                            images.add(new InstagramImageModel.InstagramImageModelBuilder("","","","").build());
                            images.get(i).setImageUrl(obj.getJSONObject("images").getJSONObject("standard_resolution").getString("url"));
                            images.get(i).setImageLikes(obj.getJSONObject("likes").getInt("count"));
                            Log.i("InstagramAPI", "Image_URL" + obj.getJSONObject("images").getJSONObject("standard_resolution").getString("url"));

                        }
                        // Reached only when every entry parsed; a JSONException leaves images
                        // partly filled and the listener uncalled.
                        InstagramImageLoader.this.listener.onLoaded();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
                    // A failure with no body shows nothing, and the listener is not called in
                    // either case.
                    if (responseBody != null) {
                        String response = new String(responseBody);
                        MessageDialog dialog = MessageDialog.show(context, activity,response,MessageDialog.TYPE_ERROR);
                        dialog.show();
                    }
                }
            });

        }
    }

    public void setCallback(InstagramCallback callback) {
        this.callback = callback;
    }

    public void showAuthDialog() {
        authDialog.show();
    }

    /**
     * Joins the lines with their line breaks removed, and a null stream yields an empty string;
     * the stream is closed in finally even when reading fails.
     */
    private String readStream(InputStream is) throws IOException {
        String result = "";

        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
            } finally {
                is.close();
            }
            result = sb.toString();
        }
        return result;
    }

    public interface InstagramCallback {
        void onAuthenticated();
        void onFailed(String message);
    }

    public interface InstagramLoadListener {
        void onLoaded();
    }

    /**
     * Needs loadMedia to have succeeded first, since images is null until then.
     */
    public void showImages(View view) {
        if (images.size() > 0) {
            if (adapter == null) {
                adapter = new InstagramImageAdapter(context,activity,images);

                GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
                RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.device_fragment_recycler_view);
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setLayoutManager(gridLayoutManager);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    recyclerView.addItemDecoration(new GridSpacingDecoration(context, R.dimen.item_offset));
                }
                // Unlike the setup steps above, setAdapter runs whenever a new adapter is built,
                // so a reload replaces the adapter the view already holds.
                recyclerView.setAdapter(adapter);


            } else {
                adapter.notifyDataSetChanged();
                CommonUtils.toggleLoadingDialog(context, 1);
            }

            CommonUtils.toggleLoadingDialog(context, 1);
        } else {
            CommonUtils.toggleLoadingDialog(context, 1);
            MessageDialog.show(context, activity, "Unable to fetch instagram images", MessageDialog.TYPE_ERROR);
        }
    }

    /**
     * Needs at least one loaded image, since get(0) throws on an empty list. Example: a quantity
     * of 1 with amount 2 stores 3 through updateQuantity.
     */
    void addQuantity(int amount){
        int newQuantity = images.get(0).getQuantity()+amount;
        images.get(0).updateQuantity(newQuantity);
    }

    /**
     * Returns 0 until media has loaded, otherwise the first image's quantity.
     */
    public int getQuantity3() {
        int quantity=0;
        if(images!=null && !images.isEmpty()){
            quantity=images.get(0).getQuantity();
        }
        return quantity;
    }


    /**
     * apply writes to disk in the background, but the new value is visible at once to
     * getSavedAccessToken in this process.
     */
    private void saveAccessToken() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Insta_Token", accessToken);
        editor.apply();
    }

    /**
     * Needs user to be set, which requestAccessToken does just before calling this.
     */
    private void saveUserId() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Insta_Id", user.getId());
        editor.apply();
    }

    private String getSavedAccessToken(){
        SharedPreferences sharedPreferences = context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
        // Returns null when the key was never written, so loadMedia can run before any sign-in
        // without throwing here.
        return !sharedPreferences.contains("Insta_Token") ? null : sharedPreferences.getString("Insta_Token", "");
    }

    private String getSavedUserId(){
        SharedPreferences sharedPreferences = context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
        // Returns null when no user id was ever saved, matching getSavedAccessToken.
        return !sharedPreferences.contains("Insta_Id") ? null : sharedPreferences.getString("Insta_Id", "");
    }
}
