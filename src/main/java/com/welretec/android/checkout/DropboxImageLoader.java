/*
 * Lists a Dropbox account's files from the root folder down, walking subfolders and extra result
 * pages on a background task, and collects a URL for each file whose extension maps to an image
 * MIME type. load stores the token and listener, resets the URL list and starts ListFolderTask.
 * For each image file a separate ImageUrlTask appends its URL to imageUrls and images and calls
 * the listener's onLoaded, so onLoaded fires once per image as well as once when the listing ends.
 * showImages then binds imageUrls to a three-column grid, and the quantity methods read and change
 * the quantity held by the first image model.
 */
package com.welretec.android.checkout;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.sharing.CreateSharedLinkWithSettingsErrorException;
import com.dropbox.core.v2.sharing.GetSharedLinksResult;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;
import com.welretec.android.R;
import com.welretec.android.tasks.BaseAsyncTask;
import com.welretec.android.fragments.classes.DropboxImageAdapter;
import com.welretec.android.model.DropboxImageModel;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.utils.GridSpacingDecoration;
import com.welretec.android.views.MessageDialog;

import java.util.ArrayList;

public class DropboxImageLoader {

    private Context context;
    private Activity activity;
    private DropboxLoadListener listener;
    /**
     * Filled by the URL callbacks in the order they succeed; only its first entry's quantity is
     * read or changed by addQuantity and getQuantity2.
     */
    private ArrayList<DropboxImageModel> images;
    private DropboxImageAdapter adapter;

    /**
     * Created on the first load and cleared on later ones, so an adapter built over it keeps
     * seeing the same list object across reloads.
     */
    private ArrayList<String> imageUrls;
    private ArrayList<FileMetadata> files;

    public DropboxImageLoader(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;

        images = new ArrayList<>();
    }

    /**
     * Makes the next showImages build a fresh adapter over imageUrls.
     */
    void clearAdapter() {
        adapter = null;
    }

    /**
     * Only imageUrls is reset here; images keeps the entries added by earlier loads.
     */
    void load(DropboxLoadListener listener, String token) {
        AppState.setAccessToken(token);
        this.listener = listener;

        this.files = new ArrayList<>();
        if (this.imageUrls == null) {
            this.imageUrls = new ArrayList<>();
        } else {
            this.imageUrls.clear();
        }
        // The token is the task's only parameter, read back as params[0] in doInBackground.
        new ListFolderTask().execute(token);
    }

    /**
     * Needs load to have run first, because imageUrls is only created there; with no URLs an error
     * dialog is shown instead of the grid.
     */
    void showImages(View view) {
        if (imageUrls.size() > 0) {
            if (adapter == null) {
                adapter = new DropboxImageAdapter(context, activity, imageUrls);

                GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
                RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.device_fragment_recycler_view);
                // Setup is skipped when the view already holds an adapter, so repeated calls do
                // not stack extra spacing decorations on the same view.
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setLayoutManager(gridLayoutManager);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    recyclerView.addItemDecoration(new GridSpacingDecoration(context, R.dimen.item_offset));
                    recyclerView.setAdapter(adapter);
                }


            } else {
                // With an adapter already built, the grid is only told that imageUrls has changed.
                adapter.notifyDataSetChanged();
                CommonUtils.toggleLoadingDialog(context, 1);
            }

            CommonUtils.toggleLoadingDialog(context, 1);

        } else {
            CommonUtils.toggleLoadingDialog(context, 1);
            MessageDialog.show(context, activity, "Unable to fetch Dropbox images", MessageDialog.TYPE_ERROR);
        }
    }

    public interface DropboxLoadListener {
        void onLoaded();

        void onError(String message);
    }

    /**
     * Needs at least one loaded image, since get(0) throws on an empty list. Example: a quantity
     * of 2 with amount 3 stores 5 through updateQuantity.
     */
    void addQuantity(int amount){
        int newQuantity = images.get(0).getQuantity()+amount;
        images.get(0).updateQuantity(newQuantity);
    }

    /**
     * Returns 0 until an image has loaded, otherwise the first image's quantity.
     */
    public int getQuantity2() {
        int quantity=0;
        if(images!=null && !images.isEmpty()){
            quantity=images.get(0).getQuantity();
        }
        return quantity;
    }



    /**
     * Runs the whole recursive listing in doInBackground; any exception ends it with false, but
     * onPostExecute calls onLoaded whatever the result.
     */
    private class ListFolderTask extends BaseAsyncTask<String, Void, Boolean> {
        DbxClientV2 dbxClient;
        DbxRequestConfig dbxRequestConfig=DbxRequestConfig.newBuilder("folder").build();

        @Override
        protected Boolean doInBackground(String... params) {
            String accessToken = params[0];
            // A new client is built for each run from the token handed to load.
            dbxClient = new DbxClientV2(dbxRequestConfig, accessToken);
            try {
                // Get files and folder metadata from Dropbox root directory
                ListFolderResult result = listFolder2("");
                processEntries(result);
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            listener.onLoaded();
        }

        /**
         * The empty path passed from doInBackground stands for the account root in the Dropbox
         * API.
         */
        ListFolderResult listFolder2(String toPath) throws DbxException {
            return dbxClient.files().listFolder(toPath);
        }

        /**
         * Recurses depth-first: every entry that is neither deleted nor a file is listed as a
         * folder, and a result with more pages is continued by its cursor, so deep trees and many
         * pages deepen the call stack.
         */
        void processEntries(ListFolderResult result) throws DbxException {

            for (Metadata metadata : result.getEntries()) {

                // Check for deleted entry
                if (metadata instanceof DeletedMetadata) {

                } else if (metadata instanceof FileMetadata) {

                    String path = metadata.getPathLower();
                    // The extension is everything after the last dot, so "trip.2019.jpg" yields
                    // "jpg"; a name with no dot yields the whole name.
                    String fileExtension = metadata.getName().substring(metadata.getName().lastIndexOf(".") + 1);
                    // getMimeTypeFromExtension returns null for an unknown extension, so such
                    // files are skipped; "jpg" maps to image/jpeg and passes.
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

                    if (mimeType != null && mimeType.startsWith("image/")) {

                        // Creating a shared link that fails with the create-link error falls back
                        // to fetching the existing links; either result is only logged.
                        try {
                            SharedLinkMetadata sharedLinkMetadata = dbxClient.sharing().createSharedLinkWithSettings(path);
                            Log.e("TAG", sharedLinkMetadata.toString());
                        } catch (CreateSharedLinkWithSettingsErrorException e) {
                            GetSharedLinksResult getSharedLinkMetada = dbxClient.sharing().getSharedLinks(path);
                            Log.e("TAG", getSharedLinkMetada.toString());
                        }

                        // The URL that reaches the grid comes from ImageUrlTask, run with the
                        // client from AppState, not from the shared link above.
                        new ImageUrlTask(AppState.getClient(), new ImageUrlTask.ImageUrlCallback() {
                            @Override
                            public void onSuccess(String url) {
                                // Each success appends a placeholder model that carries only the
                                // URL, keeping images and imageUrls in step.
                                images.add(new DropboxImageModel.DropboxImageModelBuilder("","","","").build());
                                images.get(images.size()-1).setImageUrl(url);
                                imageUrls.add(url);
                                Log.d("Bitmap", "Bitmap string"+images.size());
                                listener.onLoaded();
                            }

                            @Override
                            public void onError(Exception e) {
                                // A failure for one image reports its message through the listener
                                // while the other image tasks carry on.
                                listener.onError(e.getLocalizedMessage());
                            }
                        }).execute(path);
                    }

                } else {
                    // Any other metadata type is treated as a folder and listed by its lower-case
                    // path.
                    processEntries(listFolder2(metadata.getPathLower()));
                }
            }

            // Paging is checked after the entries, so later pages are handled only after every
            // subfolder found on this page.
            if (result.getHasMore()) {
                processEntries(dbxClient.files().listFolderContinue(result.getCursor()));
            }
        }
    }

}
