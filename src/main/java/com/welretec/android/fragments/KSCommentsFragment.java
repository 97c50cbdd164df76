/*
 * Shows one album file's image as a full-screen background behind its comment list and lets the
 * user post a new comment. onActivityCreated reads the "album" and "albumFile" arguments, starts
 * the image load, requests the comments through KSApi, builds the adapter and wires the edit
 * text's Done action. A posted comment is appended locally at once, sent to the API, followed by a
 * fresh fetch, and pushed as a stanza through KSXMPPClient. The comments field is shared by the
 * adapter, the Done handler and the API listener, and each successful fetch replaces it with a new
 * list.
 */
package com.welretec.android.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.welretec.android.R;
import com.welretec.android.api.KSApi;
import com.welretec.android.api.KSApiListener;
import com.welretec.android.data.KSCommentsListAdapter;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.models.KSAlbumFile;
import com.welretec.android.models.KSComment;
import com.welretec.android.services.KSXMPPClient;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;
import com.welretec.android.views.KSEditText;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;

public class KSCommentsFragment extends KSListFragment {

    private static final String TAG = "KSCommentsFragment";
    private boolean animating;
    private ImageView imageView;
    private View parentView;
    private KSEditText commentEditText;
    private KSAlbum album;
    private KSAlbumFile albumFile;
    /**
     * Both writers may swap this reference for a new list, so each one passes the new list to the
     * adapter through setComments; mutating the old list alone would not reach the adapter.
     */
    public ArrayList<KSComment> comments = new ArrayList<KSComment>();
    private KSCommentsListAdapter adapter;
    private KSApi api;

    private ImageLoader imgLoader;
    private DisplayImageOptions imgLoaderPhotoOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // We have actionbar menu
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_comments, container, false);

        imageView = (ImageView) v.findViewById(R.id.comments_background);
        commentEditText = (KSEditText) v.findViewById(R.id.comment_edit_text);

        parentView = v;

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The orientation is locked to portrait, so the screen height read below is the display's
        // vertical size when the thumbnail size is chosen.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        album = getArguments().getParcelable("album");
        albumFile = getArguments().getParcelable("albumFile");

        imgLoader = ImageLoader.getInstance();
        this.imgLoaderPhotoOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageForEmptyUri(R.drawable.default_user_circle)
                .showStubImage(R.drawable.transparent).build();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // The thumbnail is requested at the screen height in pixels, so a 1920-pixel-tall display
        // asks for a 1920 "full" thumbnail.
        int thumbSize = displaymetrics.heightPixels;
        String thumbToken = KSUtils.getThumbToken(getActivity().getApplicationContext());
        String thumbUnique = KSUtils.getThumbUnique(getActivity().getApplicationContext());
        imgLoader.loadImage(
                this.albumFile.getFile().getCustomSizeThumbnail(thumbSize, "full", thumbToken, thumbUnique), imgLoaderPhotoOptions, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The load finishes asynchronously and can arrive after the fragment has left its
                // activity; without an activity there is no context for loading the fade-in
                // animation.
                if (getActivity() == null) {
                    return;
                }
                imageView.setImageBitmap(loadedImage);

                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                imageView.setAnimation(anim);
                anim.start();
            }

        });

        commentEditText.setSelected(false);

        // Get comments
        api = new KSApi(this.setupApiListener(), this.getActivity().getApplicationContext(), null);
        api.getCommentsForFile(albumFile.getFile().getId(), album.getAlbumId());

        this.setupAdapter();

        commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;

                // Only the Done action is handled; for any other action the method returns false
                // and the default handling applies.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    String message = commentEditText.getText().toString();

                    // Empty text is ignored and reports not handled.
                    if (message.length() > 0) {
                        if (KSUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                            KSUtils.recordEvent(R.string.km_commented_on_file, getActivity().getApplicationContext());
                            api.addCommentForAlbum(album.getAlbumId(), albumFile.getFile().getId(), message);

                            final KSComment comment = new KSComment();
                            comment.sender = KSPrefs.getInstance(getActivity().getApplicationContext()).getUser();
                            comment.message = message;
                            comment.createdAt = new Date();

                            // A null or empty list is replaced with a new one before the local
                            // comment is added, so the adapter must be handed the list again just
                            // below.
                            if (comments == null || comments.size() == 0) {
                                KSLog.d(TAG, "Comments not initialized. Initializing.");
                                comments = new ArrayList<KSComment>();
                            }
                            // The comment is shown right away with the current user as sender and
                            // the local time, before the server has confirmed it.
                            comments.add(comment);
                            adapter.setComments(comments);
                            commentEditText.setText("");
                            adapter.notifyDataSetInvalidated();

                            // Pull down list of comments
                            api.getCommentsForFile(albumFile.getFile().getId(), album.getAlbumId());

                            Context context = getActivity().getApplicationContext();

                            // The same comment object and file are turned into a message string,
                            // which is then delivered for the album over XMPP.
                            String commentMessage = KSXMPPClient.commentAction(context, comment, albumFile.getFile());
                            KSXMPPClient.deliverStanzaForAction(context, album, commentMessage);

                            handled = true;
                        } else {
                            // With no network nothing is sent, the typed text stays in the field,
                            // and the action reports not handled.
                            KSUtils.showNoNetworkAlert(getActivity().getApplicationContext());
                        }
                    }
                }

                return handled;
            }
        });

        KSUtils.recordEvent(R.string.km_comments_for_file, getActivity().getApplicationContext());

	}

    public void setupAdapter() {
        // The adapter gets the current comments list, which onCreateView must already have created
        // the list view for.
        adapter = new KSCommentsListAdapter(this.getActivity().getApplicationContext(), this.getActivity(), R.layout.comment_item, comments);
        setListAdapter(adapter);
        this.getListView().setAdapter(adapter);
    }

    private KSApiListener setupApiListener() {
        return new KSApiListener() {
            @Override
            public void addCommentForAlbumSucceeded() {

            }

            @Override
            public void getCommentsForFileSucceeded(ArrayList<KSComment> comments) {
                // The received list is copied into a new list owned by the fragment rather than
                // kept as given.
                KSCommentsFragment.this.comments = new ArrayList<KSComment>();
                KSCommentsFragment.this.comments.addAll(comments);
                adapter.setComments(KSCommentsFragment.this.comments);
                adapter.notifyDataSetInvalidated();
                if (KSCommentsFragment.this.comments.size() > 0) {
                    // Posting delays the selection until the list view has processed the new data,
                    // then moves to the last row; with three comments getCount() is 3 and row 2 is
                    // selected.
                    getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            getListView().setSelection(getListView().getCount() - 1);
                        }
                    });
                }
            }

            @Override
            public void getCommentsForFileFailed() {

            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The action bar's home item closes the whole activity.
            case android.R.id.home:
                getActivity().finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }
}
