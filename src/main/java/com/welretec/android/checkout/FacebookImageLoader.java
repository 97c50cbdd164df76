/*
 * Reads the signed-in Facebook user's profile and photos through the Graph API and shows the
 * photos in a three-column grid. loadProfile only saves the user's name and a parsed profile
 * model. loadAlbums fetches the profile with its albums, builds one album model per album, then
 * chains asynchronous requests: one per album for its photos, one per photo for its image sizes,
 * and one per photo for its likes. Each likes response adds an image model with its first image
 * source and like count and calls onLoaded, so the listener fires once per photo in whatever order
 * the responses arrive. showImages binds that growing list to the grid.
 */
package com.welretec.android.checkout;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.gson.Gson;
import com.welretec.android.R;
import com.welretec.android.fragments.classes.FacebookImageAdapter;
import com.welretec.android.model.FacebookAlbumModel;
import com.welretec.android.model.FacebookImageModel;
import com.welretec.android.model.FacebookProfileModel;
import com.welretec.android.utils.AppPreferences;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.utils.GridSpacingDecoration;
import com.welretec.android.views.MessageDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookImageLoader {

    private Context context;
    private Activity activity;
    private FacebookLoadListener listener;
    private FacebookImageAdapter adapter;

    /**
     * Not cleared in this class: each loadAlbums call appends, and loadAlbumPhotos walks the whole
     * list.
     */
    ArrayList<FacebookAlbumModel> albums;
    /**
     * Grows as likes responses arrive; the adapter made in showImages holds this same list and is
     * refreshed with notifyDataSetChanged.
     */
    ArrayList<FacebookImageModel> images;

    /**
     * Replaced by each Graph response and becomes null when a response carries no JSON.
     */
    private JSONObject profile;
    /**
     * Counter changed only by addQuantity, starting at 0.
     */
    private int quantity;

    /**
     * Only stored and returned through setLoading and isLoading; nothing else in this class reads
     * it.
     */
    private boolean loading = false;
    public FacebookImageLoader(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;

        albums = new ArrayList<>();
        images = new ArrayList<>();
        profile = new JSONObject();

        quantity=0;

    }

    public void setLoading(boolean loading){
        this.loading = loading;
    }

    public boolean isLoading(){
        return this.loading;
    }

    public void clearAdapter() {
        adapter = null;
    }

    public void loadProfile() {
        // The callback's object argument is not used; the body is read from
        // response.getJSONObject().
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                profile = response.getJSONObject();
                if (profile!=null) {
                    try {
                        // A missing name throws JSONException, which skips the preference write
                        // but not the model parsing below.
                        String userName = profile.getString("name");
                        AppPreferences.getInstance(context).putString2("facebook_name", userName);
                    } catch (JSONException e) {

                    }

                    Log.d("WELRETEC", "onCompleted: "+ String.valueOf(profile));
                    Gson gson = new Gson();
                    FacebookProfileModel fm = new FacebookProfileModel();
                    // Gson maps the whole profile JSON onto FacebookProfileModel, replacing the
                    // empty model made just before, and the result is stored on the shared
                    // AppState2 instance.
                    fm  = gson.fromJson(profile.toString(), FacebookProfileModel.class);
                    AppState2.getInstance().setFacebookProfile(fm);
                } else {
                    // With no JSON nothing is stored; only the loading dialog is toggled.
                    CommonUtils.toggleLoadingDialog(context, 1);
                }
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,link,email,picture,albums,gender,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Stores the listener that each finished photo notifies.
     */
    public void loadAlbums(FacebookLoadListener listener) {
        this.listener = listener;

        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                profile = response.getJSONObject();
                if (profile!=null) {
                    Log.d("WELRETEC", "onCompleted: "+ String.valueOf(profile));
                    parseAlbums();
                } else {
                    CommonUtils.toggleLoadingDialog(context, 1);
                }
            }
        });

        Bundle parameters = new Bundle();

        // albums must be requested for parseAlbums to read albums.data, and email and picture are
        // read for every album model.
        parameters.putString("fields", "id,name,link,email,picture,albums");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * A JSONException anywhere, such as a profile with no email or no albums, stops adding albums
     * at that point, yet loadAlbumPhotos still runs for those already added.
     */
    private void parseAlbums() {
        try {
            String userName = profile.getString("name");
            AppPreferences.getInstance(context).putString2("facebook_name", userName);
            JSONArray albumData = profile.getJSONObject("albums").getJSONArray("data");
            for (int i = 0; i < albumData.length(); i++) {
                JSONObject object = albumData.getJSONObject(i);
                // Each album model repeats the owner's name, email, id and picture URL next to the
                // album's own id and name.
                albums.add(new FacebookAlbumModel.FacebookAlbumModelBuilder(
                        object.getString("id"),
                        object.getString("name"),
                        profile.getString("name"),
                        profile.getString("email"),
                        profile.getString("id"),
                        profile.getJSONObject("picture").getJSONObject("data").getString("url")
                ).build());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loadAlbumPhotos();
    }

    /**
     * One request per album is fired without waiting, so responses arrive in any order and each is
     * handed to loadPhotos.
     */
    private void loadAlbumPhotos() {
        for (int i = 0; i < albums.size(); i++) {
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/" + albums.get(i).getAlbumId() + "/photos",
                    null,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            /* handle the result */
                            if (response.getJSONObject() != null) {
                                // Responses without JSON are dropped, so a failed album request
                                // adds nothing and reports no error.
                                loadPhotos(response.getJSONObject());
                            }
                        }
                    }
            );
            request.executeAsync();
        }
    }

    /**
     * Reads only the data array of the response it is given; no paging cursor is followed.
     */
    private void loadPhotos(JSONObject object) {
        try {
            JSONArray photos = object.getJSONArray("data");
            for (int i = 0; i < photos.length(); i++) {
                // final so the callback can still read this photo's id after the loop has moved
                // on.
                final JSONObject photo = photos.getJSONObject(i);
                Bundle parameters = new Bundle();
                // Asking only for images keeps the response to the list of sizes that loadLikes
                // reads.
                parameters.putString("fields", "images");
                GraphRequest request = new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/" + photo.getString("id"),
                        parameters,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                try {
                                    loadLikes(response.getJSONObject(), photo.getString("id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                );
                request.executeAsync();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null object, from a photo request that returned no JSON, ends the chain for that photo.
     */
    private void loadLikes(JSONObject object, final String photoId) {
        try {
            if (object == null) {
                return;
            }
            final JSONArray imageArray = object.getJSONArray("images");
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/" + photoId + "/likes",
                    null,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            /* handle the result */
                            try {
                                if (imageArray != null && response.getJSONObject() != null) {
                                    // Only the first entry of the images array is used as the
                                    // source, and the like count is the length of the likes data
                                    // array, so three like records give 3.
                                    images.add(new FacebookImageModel.FacebookImageModelBuilder(imageArray.getJSONObject(0).getString("source"), response.getJSONObject().getJSONArray("data").length()).build());
                                    Log.d("PIXSEND","Image likes : "+response.getJSONObject().getJSONArray("data").length());
                                    // Runs after every photo, so the listener sees images grow one
                                    // entry at a time.
                                    listener.onLoaded();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
            request.executeAsync();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an error dialog when no photo has arrived yet; otherwise builds the adapter once over
     * images and wires the RecyclerView only when it has no adapter.
     */
    public void showImages(View view) {
        if (images.size() > 0) {
            if (adapter == null) {
                adapter = new FacebookImageAdapter(context, activity, images);

                GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
                RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.device_fragment_recycler_view);
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setLayoutManager(gridLayoutManager);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    recyclerView.addItemDecoration(new GridSpacingDecoration(context, R.dimen.item_offset));
                    recyclerView.setAdapter(adapter);
                }


            } else {
                // With an adapter already built, the grid is only told that images has grown.
                adapter.notifyDataSetChanged();
                CommonUtils.toggleLoadingDialog(context, 1);
            }

            CommonUtils.toggleLoadingDialog(context, 1);
        } else {
            CommonUtils.toggleLoadingDialog(context, 1);
            MessageDialog.show(context, activity, "Unable to fetch facebook images", MessageDialog.TYPE_ERROR);
        }
    }

    public interface FacebookLoadListener {
        void onLoaded();
    }



    /**
     * Example: starting at 0, addQuantity(2) then addQuantity(-1) leaves 1.
     */
    public void addQuantity(int amount){
        quantity+=amount;
    }

    public int getQuantity() {
        return quantity;
    }
}
