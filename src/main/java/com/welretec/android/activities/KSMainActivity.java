/*
 * Runs the app's main screen. On start it launches the XMPP service and builds an API client whose
 * listener callbacks update in-memory lists of albums, contacts and media. It then shows either
 * the timeline fragment or, when launch extras ask for it, a recipient or media picker. Albums and
 * recipients are read first from on-disk caches by AsyncTasks, whose onPostExecute then asks the
 * API for newer data, while device contacts and media come from two loaders. Most finished loads
 * set a loaded flag and send a local broadcast, so fragments can read the lists through the public
 * getters. Receivers for album updates, removals and push notices edit the albums list and write
 * it back to the cache on a background task, and the load flags, the deep-link choices and the
 * album list survive recreation through onSaveInstanceState.
 */
package com.welretec.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.welretec.android.R;
import com.welretec.android.api.KSApi;
import com.welretec.android.api.KSApiListener;
import com.welretec.android.cache.KSAlbumCache;
import com.welretec.android.cache.KSRecipientCache;
import com.welretec.android.data.KSDeviceContactLoader;
import com.welretec.android.data.KSMediaItemLoader;
import com.welretec.android.data.KSMediaObserver;
import com.welretec.android.fragments.KSFragment;
import com.welretec.android.fragments.KSListFragment;
import com.welretec.android.fragments.KSLoginFragment;
import com.welretec.android.fragments.KSMediaPickerFragment;
import com.welretec.android.fragments.KSRecipientPickerFragment;
import com.welretec.android.fragments.KSSignupFragment;
import com.welretec.android.fragments.KSTimelineFragment;
import com.welretec.android.fragments.KSWebViewFragment;
import com.welretec.android.gcm.ServerUtilities;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.models.KSComment;
import com.welretec.android.models.KSDeviceContact;
import com.welretec.android.models.KSMediaItem;
import com.welretec.android.models.KSRecipient;
import com.welretec.android.models.KSUser;
import com.welretec.android.services.KSXmppService;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

/**
 * Acts as the click sink for child fragments through KSButtonClick and as the callback set for
 * both loaders. The loader result type is List<?> because the same callbacks receive the contact
 * list and the media list, and onLoadFinished tells them apart by loader id.
 */
public class KSMainActivity extends KSSherlockFragmentActivity implements KSButtonClick, LoaderManager.LoaderCallbacks<List<?>> {

    /**
     * Action of the local broadcast sent after each album load, whether it comes from the cache or
     * the API and whether it succeeds or fails. The API paths add a boolean "newAlbums" extra
     * saying whether the list changed; the cache path adds no extra.
     */
    public static final String ALBUMS_DONE_LOADING = "com.welretec.android.action.ALBUMS_DONE_LOADING";
    /**
     * Action sent whenever recipient data is ready. Its "failed" extra is true only when the
     * broadcast comes from broadcastRecipientsLoadFailed, and false from every cache task.
     */
    public static final String RECIPIENTS_DONE_LOADING = "com.welretec.android.action.RECIPIENTS_DONE_LOADING";

    private static final String TAG = "KSMainActivity";
    private KSApi api;
    /**
     * Created on the main thread and handed to KSMediaObserver in setupAndRegisterReceivers.
     */
    private Handler handler = new Handler();
    @SuppressWarnings("rawtypes")
    public ArrayList<KSAlbum> albums;
    private List<KSRecipient> contacts;
    private List<KSMediaItem> mediaItems;
    /**
     * The four loaded flags are what hasAlbums, hasRecipients, hasContacts and hasMedia return.
     * Each says a load attempt finished, not that its list is non-empty, and all four are saved
     * across recreation.
     */
    private boolean loadedAlbums;
    private boolean loadedRecipients;
    private boolean loadedContacts;
    private boolean loadedMedia;
    /**
     * The four deep-link flags come from the launch extras on a fresh start and from saved state
     * after recreation, so a recreated activity takes the same branch in onCreate.
     */
    private boolean forceUnlock;
    private boolean forwardAlbum;
    private boolean printAlbum;
    private boolean sendPhotos;
    private KSAlbum album;
    private BroadcastReceiver albumUpdatedReceiver;
    private BroadcastReceiver albumRemovedReceiver;
    private BroadcastReceiver newAlbumFromGCMReceiver;
    /**
     * Maps a delivery id, written as a decimal string, to the millisecond time it was last
     * requested through updateAlbum. It is a Bundle so that it can be saved under
     * "albumIdTimeUpdatedBundle".
     */
    private Bundle deliveryIdTimeUpdatedBundle;
    /**
     * Ids of albums already in the list. getAlbumsSucceeded checks new albums against it and adds
     * their ids; while it is null, no API album is accepted.
     */
    private Set<Long> albumIds;
    private KSAlbumCache timelineCache;
    private KSRecipientCache recipientCache;

    AsyncTask<Void, Void, Void> gcmRegisterTask;
    AsyncTask<Void, Void, Void> gcmUnregisterTask;

    private BroadcastReceiver mediaItemsReceiver;
    KSMediaObserver mediaObserver;
    /**
     * Set when launch goes straight to a picker. It stops the timeline fragment and GCM setup from
     * running, and it decides whether the media loader starts.
     */
    private boolean forcedRecipientsFragment;

    /**
     * Set only through setMediaChanged. onResume reads it and clears it before reloading media.
     */
    private boolean mediaChanged;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Zero for both animation resources turns off the entry transition.
        overridePendingTransition(0, 0);

        getSupportActionBar().setTitle("");

        setContentView(R.layout.activity_main);

        // Setup the XMMPP Service
        Intent xmppIntent = new Intent(getApplicationContext(), KSXmppService.class);
        startService(xmppIntent);

        // Setup API
        api = new KSApi(setupApiListener(), getApplicationContext(), null);

        Intent intent = getIntent();
        // Null when the launching intent carries no extras; the fresh-start branch checks for this
        // before reading the deep-link flags.
        Bundle extras = intent.getExtras();

        if (savedInstanceState == null) {
            // Fresh start: reset the load state and load the cached data
            loadedMedia = false;
            loadedContacts = false;
            loadedAlbums = false;
            albums = new ArrayList<KSAlbum>();
            deliveryIdTimeUpdatedBundle = new Bundle();

            // The task fills albums later on the main thread and then asks the API for newer
            // albums, so until it finishes albums is the empty list made just above.
            new GetCachedAlbumsTask().execute();

            loadedRecipients = false;
            new GetCachedRecipientsTask().execute();

            // Deep-linking if we are coming in from a cold-start
            if (extras != null) {
                forwardAlbum = extras.getBoolean("forwardAlbum");
                printAlbum = extras.getBoolean("printAlbum");
                forceUnlock = extras.getBoolean("forceUnlock");
                sendPhotos = extras.getBoolean("sendPhotos");
                album = extras.getParcelable("album");
            }
        } else {
            // Restore the existing data
            loadedAlbums = savedInstanceState.getBoolean("loadedAlbums");
            loadedMedia = savedInstanceState.getBoolean("loadedMedia");
            loadedContacts = savedInstanceState.getBoolean("loadedContacts");
            loadedRecipients = savedInstanceState.getBoolean("loadedRecipients");

            forceUnlock = savedInstanceState.getBoolean("forceUnlock");
            forwardAlbum = savedInstanceState.getBoolean("forwardAlbum");
            sendPhotos = savedInstanceState.getBoolean("sendPhotos");
            printAlbum = savedInstanceState.getBoolean("printAlbum");
            album = savedInstanceState.getParcelable("album");

            // The restored list replaces any loaded list and no cache task runs, so after
            // recreation the albums shown depend entirely on saved state plus later API callbacks.
            albums = savedInstanceState.getParcelableArrayList("albums");
            deliveryIdTimeUpdatedBundle = savedInstanceState.getBundle("albumIdTimeUpdatedBundle");
        }

        boolean shouldSendAlbum = forwardAlbum || printAlbum;
        // In forwarding case or printing case.
        if (shouldSendAlbum && album != null) {
            KSLog.d(TAG, "Forward/print album triggered");
            // We're going straight to the RecipientPickerFragment, so ignore
            // the normal album loads.
            forcedRecipientsFragment = true;

            Fragment fragment;
            fragment = new KSRecipientPickerFragment();
            Bundle args = new Bundle();
            args.putBoolean("forceUnlock", true);
            args.putParcelable("album", album);
            // Print mode reads the launch extras again rather than the printAlbum field.
            if (extras.getBoolean("printAlbum")) {
                args.putBoolean("printMode", true);
            }
            fragment.setArguments(args);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                    R.anim.slide_out_right);
            // After recreation the fragment manager restores the picker itself, so the fragment
            // built above is not added and a second copy is not stacked; the same holds in the
            // sendPhotos branch.
            if (savedInstanceState == null) {
                ft.add(android.R.id.content, fragment, "recipientpicker");
                ft.commit();
            }
        }
        else if (sendPhotos) {
            KSLog.d(TAG, "Forced send photos action");
            forcedRecipientsFragment = true;

            Fragment fragment;
            fragment = new KSMediaPickerFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                    R.anim.slide_out_right);
            if (savedInstanceState == null) {
                ft.add(android.R.id.content, fragment, "mediapicker");
                ft.commit();
            }
        }

        // Once a media item is loaded at startup or otherwise
        // process it for the progress display
        mediaItems = new ArrayList<KSMediaItem>();
        // Each progress broadcast clears and refills the current mediaItems list object in place.
        // A caller holding the list from getMedia sees the progress items, until onLoadFinished
        // swaps in a new list.
        mediaItemsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.welretec.android.action.MEDIA_PROGRESS_LOADING")) {
                    KSLog.i(TAG, "Main Activity...broadcast received for PROGRESS MEDIA!");
                    @SuppressWarnings("unchecked")
                    ArrayList<KSMediaItem> tempMediaItems = intent
                            .getParcelableArrayListExtra("progressMediaItems");
                    mediaItems.clear();
                    mediaItems.addAll(tempMediaItems);
                }
            }
        };

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mediaItemsReceiver,
                new IntentFilter("com.welretec.android.action.MEDIA_PROGRESS_LOADING"));

        // When this block is skipped, albumIds stays null and getAlbumsSucceeded then keeps none
        // of the albums it receives. On a fresh start, albums is still the empty list made above;
        // GetCachedAlbumsTask adds the cached albums' ids when it fills the list later on the main
        // thread. After recreation albumIds holds the ids of the restored albums.
        if (!forcedRecipientsFragment || sendPhotos) {
            // Only fire this loader if there wasn't non-active caller trigger
            getSupportLoaderManager().initLoader(R.id.loader_mediaitem_all_media, null, this);
            
            // Collects the ids of whatever albums holds at this moment, which is empty on a fresh
            // start and the restored list after recreation.
            albumIds = new HashSet<Long>();
            for (KSAlbum album : albums) {
                albumIds.add(album.getAlbumId());
            }
        } else {
            // RecipientPicker is active caller, claim the other loaders complete.
            loadedAlbums = true;
            loadedMedia = true;
        }

        contacts = new ArrayList<KSRecipient>();

        // The contacts loader starts in every launch path. After recreation initLoader reconnects
        // to the retained loader, so its result is delivered again instead of reloading.
        getSupportLoaderManager().initLoader(R.id.loader_recipients, null, this);

        // Register receivers
        setupAndRegisterReceivers();

        // GCM registration and the timeline fragment happen only on a fresh, normal start. After
        // recreation the fragment manager puts back whichever fragment was showing.
        if (savedInstanceState == null && !forcedRecipientsFragment) {
            // only register with google again after full app turnover
            // or if we're not cold loading into forced recipient actions
            setupGCM();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.none,R.anim.slide_out_left,
                    R.anim.slide_in_right,R.anim.slide_out_left);
            ft.add(android.R.id.content, new KSTimelineFragment());
            ft.commit();
        }

        // Re-authenticate unless logged in through Facebook
        KSPrefs prefs = KSPrefs.getInstance(getApplicationContext());
        // Email, phone and password are read from prefs, and any of them is passed as null when it
        // was never stored.
        if (!prefs.getBoolForKey(R.string.kPrefsUserFacebookLoggedIn, false)) {
            api.authenticate(
                    prefs.getStringForKey(R.string.kPrefsUserEmail, null),
                    prefs.getStringForKey(R.string.kPrefsUserPhone, null),
                    prefs.getStringForKey(R.string.kPrefsUserPassword, null));
        }
    }

    /**
     * Creates three album receivers and the media observer, and registers the receivers with the
     * app-wide LocalBroadcastManager. onDestroy unregisters them, and onPause registers the
     * observer with the content resolver.
     */
    public void setupAndRegisterReceivers() {
        // Setup the receiver
        albumUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                KSLog.i(TAG, "albumUpdatedReceiver onReceive()!");
                KSAlbum updatedAlbum = intent.getParcelableExtra("album");

                // Looks for the first album whose id matches the broadcast album and replaces it.
                // markAlbumAsUpdated then stamps the current time on it and saves the cache. A
                // broadcast for an id not in the list changes nothing.
                synchronized (albums) {
                    int updatedIndex = -1;
                    if (albums != null && albums.size() > 0) {
                        for (int i = 0; i < albums.size(); i++) {
                            KSAlbum album = (KSAlbum) albums.get(i);
                            if (album.getAlbumId() == updatedAlbum.getAlbumId()) {
                                KSLog.d(TAG, "Updating album ["
                                        + updatedAlbum.getAlbumId() + "]");
                                updatedIndex = i;
                                break;
                            }
                        }
                        if (updatedIndex > -1) {
                            albums.set(updatedIndex, updatedAlbum);
                            markAlbumAsUpdated(updatedAlbum.getAlbumId());
                        }
                    }
                }
            }
        };

        newAlbumFromGCMReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                KSLog.i(TAG, "newAlbumFromGCMReceiver onReceive()!");
                // Passing false asks for an incremental fetch from the newest album, unless the
                // list is empty, in which case getLatestAlbums loads from the start anyway.
                getLatestAlbums(false);
            }
        };

        albumRemovedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                KSAlbum removedAlbum = intent.getParcelableExtra("album");

                // Removes the first album with a matching id and saves a copy of the list on a
                // background task. The copy means the background write never reads the list while
                // the main thread changes it, and an unknown id saves nothing.
                synchronized (albums) {
                    int removedIndex = -1;
                    if (albums != null && albums.size() > 0) {
                        for (int i = 0; i < albums.size(); i++) {
                            KSAlbum album = (KSAlbum) albums.get(i);
                            if (album.getAlbumId() == removedAlbum.getAlbumId()) {
                                removedIndex = i;
                                break;
                            }
                        }
                        if (removedIndex > -1) {
                            albums.remove(removedIndex);
                            new SaveAlbumsToCacheTask().execute(new ArrayList<KSAlbum>(albums));
                        }
                    }
                }
            }
        };
        
        // Only built here; it starts watching MediaStore when onPause registers it.
        mediaObserver = new KSMediaObserver(handler, this);

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(albumUpdatedReceiver,
                new IntentFilter("com.welretec.android.action.ALBUM_UPDATED"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(albumRemovedReceiver,
                new IntentFilter("com.welretec.android.action.ALBUM_REMOVED"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(newAlbumFromGCMReceiver,
                new IntentFilter("com.welretec.android.action.NEW_ALBUM_FROM_GCM"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Register ContentObserver to catch MediaStore updates
        this.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        this.getContentResolver().registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // restartLoader drops the previous loader result and runs KSMediaItemLoader again.
        // Clearing the list and the flag first means fragments see no stale items until
        // MEDIA_DONE_LOADING arrives.
        if (mediaChanged) {
            // Mark as false right away to prevent additional reloads
            mediaChanged = false;
            loadedMedia = false;
            mediaItems.clear();
            
            Log.d(TAG, "Media changed...reloading...");
            getSupportLoaderManager().restartLoader(R.id.loader_mediaitem_all_media, null, this);
        }

        // Runs on every resume, so pending crash reports are offered each time the screen returns.
        checkForCrashes();
    }

    // Methods to track crashes and updates via HockeyApp.
    private void checkForCrashes() {
        CrashManager.register(this, getString(R.string.hockeyAppId));
    }

    private void checkForUpdates() {
        UpdateManager.register(this, getString(R.string.hockeyAppId));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(albumUpdatedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(albumRemovedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(newAlbumFromGCMReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mediaItemsReceiver);
        
        // Removes the observer that onPause registered for both the image and video URIs.
        getContentResolver().unregisterContentObserver(mediaObserver);

        // Unregister all GCMRegistrar receivers.
        GCMRegistrar.onDestroy(getApplicationContext());
    }

    /**
     * Persist data on orientation change
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys must match the restore branch of onCreate; note that the delivery-time bundle is
        // stored under "albumIdTimeUpdatedBundle". Contacts and media are not saved, because their
        // loaders deliver them again after recreation.
        super.onSaveInstanceState(outState);
        outState.putBoolean("loadedAlbums", loadedAlbums);
        outState.putBoolean("loadedMedia", loadedMedia);
        outState.putBoolean("loadedContacts", loadedContacts);
        outState.putBoolean("loadedRecipients", loadedRecipients);
        outState.putBundle("albumIdTimeUpdatedBundle", deliveryIdTimeUpdatedBundle);

        outState.putParcelableArrayList("albums", albums);

        outState.putBoolean("forceUnlock", forceUnlock);
        outState.putBoolean("forwardAlbum", forwardAlbum);
        outState.putBoolean("printAlbum", printAlbum);
        outState.putBoolean("sendPhotos", sendPhotos);
        outState.putParcelable("album", album);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        KSLog.d(TAG, "Facebook authorizeCallback");

        // Only a login or signup fragment in the content container gets the result passed to it
        // directly. super is still called afterwards, so the normal fragment delivery also runs.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof KSLoginFragment || fragment instanceof KSSignupFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * KSButtonClick Interface methods
     */

    @Override
    public void onButtonClick(View view) {
        // Passes the click to the fragment currently in the content container if it implements
        // KSButtonClick; otherwise the click is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof KSButtonClick) {
            ((KSButtonClick)fragment).onButtonClick(view);
        }
    }

    /**
     * <List<?> LoaderCallback methods
     */

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Loader<List<?>> onCreateLoader(int id, Bundle args) {
        // Any id other than the two known loader ids leaves this null, so no loader is created.
        AsyncTaskLoader baseLoader = null;

        switch (id) {
            case R.id.loader_recipients:
                baseLoader = new KSDeviceContactLoader(getApplicationContext());
                break;
            case R.id.loader_mediaitem_all_media:
                baseLoader = new KSMediaItemLoader(getApplicationContext());
                break;
        }

        return baseLoader;
    }

    public void onLoadFinished(Loader<List<?>> loader, List<?> data) {
        Intent intent;

        // Check the type against the loader to make sure of the result
        switch (loader.getId()) {
            case R.id.loader_mediaitem_all_media:
                // An empty or wrongly typed result keeps the previous mediaItems, yet loadedMedia
                // is still set and the broadcast still sent. For example, a device with no media
                // after the onResume reload ends with the empty, cleared list.
                if (! data.isEmpty() && data.get(0) instanceof KSMediaItem) {
                    mediaItems = (List<KSMediaItem>) data;
                }

                loadedMedia = true;

                intent = new Intent();
                intent.setAction("com.welretec.android.action.MEDIA_DONE_LOADING");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                
                KSLog.i(TAG, "ALL MEDIA done loading, sending broadcast...");

                break;
            case R.id.loader_recipients:
                // Unlike the media branch, an empty or wrongly typed result replaces contacts with
                // a new empty list.
                if (! data.isEmpty() && data.get(0) instanceof KSRecipient) {
                    contacts = (List<KSRecipient>) data;
                } else {
                    contacts = new ArrayList<KSRecipient>();
                }

                loadedContacts = true;

                intent = new Intent("com.welretec.android.action.CONTACTS_DONE_LOADING");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                
                KSLog.i(TAG, "CONTACTS done loading, sending broadcast...");
        }
    }

    /**
     * Nothing is released here, so contacts and mediaItems keep their last loaded lists after a
     * reset.
     */
    public void onLoaderReset(Loader<List<?>> loader) {
    }


    /**
     * onResume reads this flag and acts on it; setting it to true schedules one media reload on
     * the next resume.
     */
    public void setMediaChanged (boolean mediaChanged) {
        this.mediaChanged = mediaChanged;
    }

    private KSApiListener setupApiListener() {
        return new KSApiListener() {
            // Runs under a lock on the current albums object. A null newAlbums changes nothing and
            // sends no broadcast. A non-empty result is filtered against albumIds, for example ids
            // {5,6} with newAlbums [7,5] keeps only 7 and makes the ids {5,6,7}.
            public void getAlbumsSucceeded(ArrayList<KSAlbum> newAlbums, boolean prepend) {
                // Synchronized so the list aren't stepped on as a result of multiple threads
                synchronized(albums) {
                    if (newAlbums != null) {
                        Log.d(TAG, "Number of albums:" + newAlbums.size());
                        if (newAlbums.size() > 0) {
                            loadedAlbums = true;

                            ArrayList<KSAlbum> cleanedNewAlbums = new ArrayList<KSAlbum>();
                            for (KSAlbum album : newAlbums) {
                                // Null albums are skipped. Ids are added as they are accepted, so
                                // a repeated id inside one response is kept only once.
                                if (albumIds != null && album != null && ! albumIds.contains(album.getAlbumId())) {
                                    cleanedNewAlbums.add(album);
                                    albumIds.add(album.getAlbumId());
                                }
                            }

                            // prepend new values if the refresh happens with new albums on top
                            if (prepend) {
                                KSLog.d(TAG, "Prepending... " + cleanedNewAlbums.size());
                                albums.addAll(0, cleanedNewAlbums);
                            } else {
                                KSLog.d(TAG, "Not prepending...");
                                albums.addAll(cleanedNewAlbums);
                            }

                            Intent intent = new Intent(ALBUMS_DONE_LOADING);
                            intent.putExtra("newAlbums", true);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            KSLog.i(TAG, "ALBUMS done loading from API (empty), sending broadcast...");

                            // Save the cache in the background
                            if (albums.size() > 0) {
                                new SaveAlbumsToCacheTask().execute(new ArrayList<KSAlbum>(albums));
                            }
                            return;
                        } else {
                            // An empty response still marks albums as loaded and broadcasts
                            // newAlbums false, so waiting fragments stop their spinners.
                            loadedAlbums = true;
                            Intent intent = new Intent(ALBUMS_DONE_LOADING);
                            intent.putExtra("newAlbums", false);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            KSLog.i(TAG, "ALBUMS done loading from API (empty), sending broadcast...");
                        }
                    }
                }
            }

            // Failure also marks albums as loaded, so fragments waiting on hasAlbums are released,
            // and reports newAlbums false.
            public void getAlbumsFailed() {
                Intent intent = new Intent(ALBUMS_DONE_LOADING);
                intent.putExtra("newAlbums", false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                KSLog.i(TAG, "ALBUMS failed loading from API, sending broadcast...");

                loadedAlbums = true;
            }

            // Finds the first album with the same id and replaces it if the new copy has a later
            // non-null updatedAt, the old one has none, or the comment count grew. For example, an
            // old copy with 3 comments and a new one with 4 at the same time is replaced. A
            // matching id ends the search either way, and an unknown album is not added.
            public void getAlbumWithDeliveryIdSucceeded(KSAlbum newAlbum) {
                if (newAlbum != null && albums != null && !albums.isEmpty()) {
                    for (int i = 0; i < albums.size(); i++) {
                        KSAlbum oldAlbum = albums.get(i);
                        if (oldAlbum != null && newAlbum.getAlbumId() == oldAlbum.getAlbumId()) {
                            KSLog.i(TAG, "NEW: " + newAlbum.getUpdatedAt() + " OLD: " + oldAlbum.getUpdatedAt());
                            if ((newAlbum.getUpdatedAt() != null
                                    && (oldAlbum.getUpdatedAt() == null
                                    || newAlbum.getUpdatedAt().after(oldAlbum.getUpdatedAt())))
                                    || (newAlbum.getAlbumCommentCount() > oldAlbum.getAlbumCommentCount())) {
                                KSLog.i(TAG, "Duplicate album found with older date - replacing it!");
                                albums.set(i, newAlbum);

                                Intent intent = new Intent(ALBUMS_DONE_LOADING);
                                intent.putExtra("newAlbums", true);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                KSLog.i(TAG, "One ALBUM was updated from API, sending broadcast...");

                                // Save the cache in the background
                                new SaveAlbumsToCacheTask().execute(new ArrayList<KSAlbum>(albums));

                                return;
                            } else {
                                KSLog.i(TAG, "Duplicate album found with same date");
                                return;
                            }
                        }
                    }
                }
            }

            public void addConnectionsSucceeded(List<KSDeviceContact> deviceContacts, ArrayList<KSRecipient> recipients) {
                // The device contacts are not used here; the returned recipients go into the
                // most-recent cache, and the task broadcasts when done.
                new AddContactsToMostRecentCacheTask().execute(recipients);
            }

            public void addPeopleYouLoveSucceeded(ArrayList<KSUser> lovedOnes) {
                if (lovedOnes != null && !lovedOnes.isEmpty()) {
                    // A null or empty list skips the cache write, so no RECIPIENTS_DONE_LOADING
                    // broadcast follows.
                    new AddUsersToPYLCacheTask().execute(lovedOnes);
                }
            }

            public void addPeopleYouLoveFailed() {
                // Each recipient-related failure callback reports through the same broadcast, with
                // failed set to true.
                broadcastRecipientsLoadFailed();
            }

            public void addDeviceContactToPeopleYouLoveSucceeded(List<KSUser> lovedOnes) {

            }

            public void addDeviceContactToPeopleYouLoveFailed() {

            }

            public void getPeopleYouLoveSucceeded(ArrayList<KSUser> lovedOnes) {
                if (lovedOnes != null && !lovedOnes.isEmpty()) {
                    // The cache task sets loadedRecipients and broadcasts once the people-you-love
                    // list is written. An empty reply leaves the cache untouched and sends no
                    // broadcast.
                    new UpdateCachedPYLTask().execute(lovedOnes);
                }
            }

            public void getPeopleYouLoveFailed() {
                broadcastRecipientsLoadFailed();
            }

            public void removeUserFromPeopleYouLoveSucceeded(KSUser deletedUser) {
                // Goes through removeUserFromPyl, so users with id zero or below are ignored.
                removeUserFromPyl(deletedUser);
            }

            public void removeUserFromPeopleYouLoveFailed() {
                broadcastRecipientsLoadFailed();
            }

            public void addUserToPeopleYouLoveSucceeded(KSUser lovedUser) {

            }

            public void addUserToPeopleYouLoveFailed() {

            }

            public void getCommentsForAlbumSucceeded(ArrayList<KSComment> commentsArrayList) {
                if (commentsArrayList != null) {
                    Log.d(TAG, "Comment count in Album:" + commentsArrayList.size());
                }
            }

            public void getCommentsForFileSucceeded(ArrayList<KSComment> commentsArrayList) {
                if (commentsArrayList != null) {
                    Log.d(TAG, "Comment count in File:" + commentsArrayList.size());
                }
            }
        };
    }

    /**
     * Sends RECIPIENTS_DONE_LOADING with failed true and leaves loadedRecipients unchanged.
     */
    private void broadcastRecipientsLoadFailed() {
        Intent intent = new Intent(RECIPIENTS_DONE_LOADING);
        intent.putExtra("failed", true);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * public methods
     */

    public void getLatestAlbums(boolean forceReload) {
        // The refresh event is recorded on every call, even when the request is a full reload.
        KSUtils.recordEvent(R.string.km_timeline_refreshed, getApplicationContext());

        // An empty list or forceReload asks for page 1 with 0. Otherwise the top album's delivery
        // time in seconds is passed instead, and 0 is used again if that album has no delivery
        // time.
        if (albums == null || albums.isEmpty() || forceReload) {
            api.getAlbums(0, 1, true); // load from start
        } else {
            KSAlbum album = (KSAlbum)albums.get(0);
            Date deliveryDate = album.getDeliveryCreatedAt();

            if (deliveryDate != null) {
                api.getAlbums(album.secondsSinceEpochWithDeliveryCreatedAt(), 1, true);
            } else {
                api.getAlbums(0, 1, true);
            }
        }
    }

    public void getMoreAlbums(int pageNumber) {
        if (albums != null && !albums.isEmpty()) {
            KSUtils.recordEvent(R.string.km_timeline_paginated, getApplicationContext());
            // Asks for the given page with -1 and false, so getAlbumsSucceeded appends the albums.
            // Nothing is requested until some albums exist.
            api.getAlbums(-1, pageNumber, false);
        }
    }

    /**
     * Stamps the current time on the first album with this id and saves a copy of the list in the
     * background. An unknown id changes nothing and saves nothing.
     */
    public void markAlbumAsUpdated(long albumId) {
        if (albums != null && !albums.isEmpty()) {
            for (KSAlbum album : albums) {
                if (albumId == album.getAlbumId()) {
                    album.setUpdatedAt(new Date());

                    new SaveAlbumsToCacheTask().execute(new ArrayList<KSAlbum>(albums));
                    break;
                }
            }
        }
    }

    // if album has been requested in the last 30 seconds, we do not want to request it again
    public boolean shouldUpdateAlbum(long deliveryId) {
        // A delivery never requested through updateAlbum always returns true. With a request at
        // 100000 ms, a check at 125000 gives 130000 >= 125000, so false; at 131000 it is true
        // again.
        boolean shouldUpdate = true;
        String id = Long.toString(deliveryId);

        if (deliveryIdTimeUpdatedBundle.containsKey(id)) {
            long updatedAt = deliveryIdTimeUpdatedBundle.getLong(id);

            if (updatedAt + 30*1000 >= (new Date().getTime())) {
                shouldUpdate = false;
            }
        }

        return shouldUpdate;
    }

    public void updateAlbum(long deliveryId) {
        if (api != null && deliveryIdTimeUpdatedBundle != null) {
            // The time is recorded before the request is sent, so shouldUpdateAlbum throttles
            // repeat requests even if this one fails.
            deliveryIdTimeUpdatedBundle.putLong(Long.toString(deliveryId), (new Date()).getTime());
            api.getAlbumWithDeliveryId(deliveryId);
        }
    }

    public void addContactsToRecipientsCache(ArrayList<KSRecipient> contacts) {
        if (contacts != null && !contacts.isEmpty() && api != null) {
            // Only recipients backed by a device contact are sent. If none are, no API call is
            // made and no broadcast follows.
            ArrayList<KSDeviceContact> deviceContacts = new ArrayList<KSDeviceContact>();
            for(KSRecipient recipient : contacts) {
                if (recipient.getDeviceContact() != null) {
                    deviceContacts.add(recipient.getDeviceContact());
                }
            }

            if (deviceContacts.size() > 0) {
                api.addConnections(deviceContacts);
            }
        }
    }

    public void addContactsToPeopleYouLove(ArrayList<KSRecipient> contacts) {
        if (contacts != null && !contacts.isEmpty() && api != null) {
            api.addPeopleYouLove(contacts);
        }
    }

    public void removeUserFromPyl(KSUser deletedUser) {
        // Users with an id of zero or below are skipped before any cache work.
        if (deletedUser != null && deletedUser.getUserId() > 0) {
            new RemoveUserFromPylCacheTask().execute(deletedUser);
        }
    }

    /**
     * Returns the live list rather than a copy. Because GetCachedAlbumsTask may replace the field,
     * a reference taken before that task finishes will not see later changes.
     */
    public ArrayList<KSAlbum> getAlbums() {
        return albums;
    }

    /**
     * This and the other has methods report whether a load attempt finished, not whether the
     * matching list has items.
     */
    public boolean hasAlbums() {
        return loadedAlbums;
    }

    public boolean hasRecipients() {
        return loadedRecipients;
    }

    public List<KSRecipient> getContacts() {
        return contacts;
    }

    public boolean hasContacts() {
        return loadedContacts;
    }

    public List<KSMediaItem> getMedia() {
        return mediaItems;
    }

    public boolean hasMedia() {
        return loadedMedia;
    }
    
    public void removeUserFromPeopleYouLove(long userId) {
        api.removeUserFromPeopleYouLove(userId);
    }

    public void addUserToPeopleYouLove(long userId) {
        api.addUserToPeopleYouLove(userId);
    }

    public void addDeviceContactToPeopleYouLove(KSDeviceContact deviceContact) {
        api.addDeviceContactToPeopleYouLove(deviceContact);
    }

    /**
     * Lifecycle method override
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press, not a key repeat, is offered to the fragment in the content
        // container. If that fragment's onBackPressed returns false, the event is consumed here;
        // otherwise the activity handles it normally.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (fragment != null) {
                if (fragment instanceof KSFragment &&
                        !((KSFragment) fragment).onBackPressed()) {
                    return true;
                } else if (fragment instanceof KSListFragment &&
                        !((KSListFragment) fragment).onBackPressed()) {
                    return true;
                } else if (fragment instanceof KSWebViewFragment &&
                        !((KSWebViewFragment) fragment).onBackPressed()) {
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /***** Google Cloud Messaging Methods *****/

    /** Registers the device with GCM, and with our server if it isn't yet */
    private void setupGCM() {
        // Runs only on a fresh, normal start, as onCreate decides.
        GCMRegistrar.checkDevice(getApplicationContext());

        // Get GCM registration id
        final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
        if (regId != null) {
            KSLog.d("KSMainActivity", "GCM: regId = " + regId);
        }
        // Check if regid already presents
        if (regId.equals("")) {
            // Registration is not present, register now with GCM
            GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
        } else {
            // Device is already registered on GCM
            if (GCMRegistrar.isRegisteredOnServer(getApplicationContext()) &&
                    KSPrefs.getInstance(getApplicationContext()).getBoolForKey(R.string.kPrefsDeviceTokenRegistered, false)) {
                // Skips registration.
                KSLog.d("KSMainActivity", "GCM: " + getString(R.string.already_registered));
            } else {
                // Try to register again, but not in the UI thread.
                gcmRegisterTask = new AsyncTask<Void, Void, Void>() {
                    // The server call runs off the main thread. If it fails, the device
                    // unregisters from GCM, so that a later start begins registration again from
                    // the empty-id branch.
                    protected Void doInBackground(Void... params) {
                        // Register on our server
                        boolean registered =
                                ServerUtilities.register(getApplicationContext(), regId);
                        // At this point all attempts to register with the app
                        // server failed, so we need to unregister the device
                        // from GCM.
                        if (!registered) {
                            GCMRegistrar.unregister(getApplicationContext());
                        }
                        return null;
                    }

                    protected void onPostExecute(Void result) {
                        // Runs on the main thread after the background work and drops the task
                        // reference.
                        gcmRegisterTask = null;
                    }
                };
                gcmRegisterTask.execute(null, null, null);
            }
        }
    }

    /***** Internal Tasks for Cache Loading/Saving *****/

    private class AddContactsToMostRecentCacheTask extends AsyncTask<ArrayList<KSRecipient>, Void, Void> {
        /**
         * Adds the recipients to the most-recent list on a background thread, then broadcasts
         * RECIPIENTS_DONE_LOADING with failed false. Unlike the people-you-love tasks, it leaves
         * loadedRecipients unchanged.
         */
        @Override
        protected Void doInBackground(ArrayList<KSRecipient>... params) {
            // The field may still be null if GetCachedRecipientsTask has not finished, so the
            // cache is fetched here instead.
            if (recipientCache == null) {
                recipientCache = KSRecipientCache.getInstance(getApplicationContext());
            }

            recipientCache.addMostRecentUsers(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Intent intent = new Intent(RECIPIENTS_DONE_LOADING);
            intent.putExtra("failed", false);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            KSLog.i(TAG, "RECIPIENTS done loading from cache, sending broadcast...");
        }
    }

    private class AddUsersToPYLCacheTask extends AsyncTask<ArrayList<KSUser>, Void, Void> {
        /**
         * Adds the people-you-love users on a background thread. onPostExecute then marks
         * recipients loaded and broadcasts success.
         */
        @Override
        protected Void doInBackground(ArrayList<KSUser>... params) {
            if (recipientCache == null) {
                recipientCache = KSRecipientCache.getInstance(getApplicationContext());
            }

            recipientCache.addToPeopleYouLove(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadedRecipients = true;
            Intent intent = new Intent(RECIPIENTS_DONE_LOADING);
            intent.putExtra("failed", false);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            KSLog.i(TAG, "RECIPIENTS done loading from cache, sending broadcast...");
        }
    }

    private class GetCachedAlbumsTask extends AsyncTask<Void,Void,Void> {
        /**
         * The result of the background getInstance call is discarded; onPostExecute fetches the
         * instance again on the main thread, where it is used.
         */
        @Override
        protected Void doInBackground(Void... params) {
            KSAlbumCache.getInstance(getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            timelineCache = KSAlbumCache.getInstance(getApplicationContext());

            // The field now points at the cache's list, replacing the empty list created in
            // onCreate. albumIds, when it exists, gets every cached id, so later API results that
            // repeat them are filtered out.
            albums = timelineCache.getAlbums();
            if (albumIds != null) {
                for (KSAlbum cached : albums) {
                    albumIds.add(cached.getAlbumId());
                }
            }
            // With a non-empty cache, the albums are marked loaded, the broadcast goes out without
            // a newAlbums extra, and only albums after the top album's delivery time are asked
            // for. If the top album has no delivery time, no request is sent.
            if (albums != null && !albums.isEmpty()) {
                loadedAlbums = true;
                Intent intent = new Intent(ALBUMS_DONE_LOADING);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                KSLog.i(TAG, "ALBUMS done loading from cache, sending broadcast...");
                
                KSAlbum album = (KSAlbum)albums.get(0);
                if (album.getDeliveryCreatedAt() != null) {
                    api.getAlbums(album.secondsSinceEpochWithDeliveryCreatedAt(), 1, true);

                } else {
                    KSLog.i(TAG, "There is no deliveryCreatedAt for album: " + album.getAlbumId());
                }
            } else {
                // With an empty cache, loadedAlbums is cleared so fragments keep waiting, and page
                // 1 is requested with -1 and prepend true.
                KSLog.i(TAG, "Requesting albums from api...");
                loadedAlbums = false;
                api.getAlbums(-1, 1, true);
            }
        }
    }

    private class GetCachedRecipientsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            KSRecipientCache.getInstance(getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Marks recipients loaded and broadcasts before asking the API, so fragments can show
            // cached recipients at once. Both isEmpty branches only log. The getPeopleYouLove
            // reply later refreshes the cache through UpdateCachedPYLTask, which broadcasts again.
            recipientCache = KSRecipientCache.getInstance(getApplicationContext());
            loadedRecipients = true;

            if (recipientCache.isEmpty()) {
                // Nothing in the cache, need to refresh
                // from our loving ones
                KSLog.i(TAG, "RecipientCache EMPTY : Requesting People You Love from api...");
            } else {
                // Already have PYL in cache,
                // but we want to refresh to get potential new names/etc.
                KSLog.i(TAG, "RecipientCache : Requesting latest People You Love from api...");
            }


            Intent intent = new Intent(RECIPIENTS_DONE_LOADING);
            intent.putExtra("failed", false);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            KSLog.i(TAG, "RECIPIENTS done loading from cache, sending broadcast...");
            api.getPeopleYouLove();
        }
    }
    
    private class RemoveUserFromPylCacheTask extends AsyncTask<KSUser, Void, Void> {
        /**
         * Removes the user from the people-you-love cache in the background, then broadcasts
         * RECIPIENTS_DONE_LOADING with failed false.
         */
        @Override
        protected Void doInBackground(KSUser... params) {
            if (recipientCache == null) {
                recipientCache = KSRecipientCache.getInstance(getApplicationContext());
            }

            recipientCache.removeUserFromPyl(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Intent intent = new Intent(RECIPIENTS_DONE_LOADING);
            intent.putExtra("failed", false);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            KSLog.i(TAG, "RECIPIENTS done loading from cache, sending broadcast...");
        }
    }

    private class SaveAlbumsToCacheTask extends AsyncTask<ArrayList<KSAlbum>, Void, Void> {
        /**
         * Callers pass a copy of albums, so the background write works on a snapshot. No broadcast
         * is sent when it finishes.
         */
        @Override
        protected Void doInBackground(ArrayList<KSAlbum>... params) {
            if (timelineCache == null) {
                timelineCache = KSAlbumCache.getInstance(getApplicationContext());
            }

            timelineCache.saveAlbumsToCache(params[0]);
            return null;
        }
    }

    private class UpdateCachedPYLTask extends AsyncTask<ArrayList<KSUser>, Void, Void> {
        /**
         * Replaces the cached people-you-love list with the API reply in the background.
         * onPostExecute then marks recipients loaded and broadcasts success.
         */
        @Override
        protected Void doInBackground(ArrayList<KSUser>... params) {
            if (recipientCache == null) {
                recipientCache = KSRecipientCache.getInstance(getApplicationContext());
            }

            recipientCache.updatePeopleYouLove(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadedRecipients = true;
            Intent intent = new Intent(RECIPIENTS_DONE_LOADING);
            intent.putExtra("failed", false);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            KSLog.i(TAG, "RECIPIENTS done loading from cache, sending broadcast...");
        }
    }
}
