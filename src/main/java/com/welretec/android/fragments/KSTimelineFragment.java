/*
 * Shows the album timeline inside the main activity as a pull-to-refresh list whose albums come
 * from the activity, which fetches them and announces completion with a local broadcast. While the
 * fragment is resumed, a receiver answers that broadcast by calling setupTimeline, which copies
 * the activity's albums into the adapter. Scrolling to the end requests the next page of 20,
 * pulling down requests the latest albums, and stopping a scroll asks the activity to refresh
 * single albums. The loading flag and pageNumber are shared by these paths and survive recreation
 * through the saved state. A custom action bar spinner opens settings or help.
 */
package com.welretec.android.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welretec.android.R;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.activities.KSWebViewActivity;
import com.welretec.android.api.KSApi;
import com.welretec.android.api.KSApiListener;
import com.welretec.android.data.KSAlbumsListAdapter;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.services.KSXMPPClient;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class KSTimelineFragment extends KSFragment implements KSButtonClick, AdapterView.OnItemSelectedListener, AbsListView.OnScrollListener, PullToRefreshBase.OnRefreshListener<ListView> {
  private static final String TAG = "KSTimelineFragment";
  private Context context;
  private Spinner abSpinner;
  private String[] spinnerItems;
  private KSMainActivity activity;
  private ActionBar bar;
  private KSApi api;
  private BroadcastReceiver albumsLoadedReceiver;
  private KSAlbumsListAdapter adapter;
  private PullToRefreshListView listView;
  private View listEmptyView;
  private RelativeLayout listLoadingView;
  private FrameLayout listViewContainer;
  private ArrayList<KSAlbum> albums;
  /**
   * Number of 20-album pages taken as loaded; onScroll compares it with the list size and
   * setupTimeline recomputes it from the album count.
   */
  private int pageNumber;
  /**
   * True while a page request is in flight; it blocks further paging in onScroll and hides the
   * send item when the menu is built.
   */
  private boolean loading;
  private int windowWidth, windowHeight;
  /**
   * Width given to the list and the adapter: the shorter screen side, so the list keeps its
   * portrait width in landscape.
   */
  private int listWidth;
  private float scale;
  private boolean portrait;
  private MenuItem sendMenuItem;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Required for onCreateOptionsMenu to be called for this fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_timeline, container, false);
    
    listViewContainer = (FrameLayout) view.findViewById(R.id.fragment_timeline_listview_container);
    listLoadingView = (RelativeLayout) view.findViewById(R.id.fragment_timeline_loading);
    
    listEmptyView = view.findViewById(R.id.fragment_timeline_no_albums);
    listView = (PullToRefreshListView) view.findViewById(R.id.fragment_timeline_listview);
    // The list shows this view by itself whenever the adapter has no items.
    listView.setEmptyView(listEmptyView);
    listView.setOnRefreshListener(this);
    return view;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    activity = (KSMainActivity) getSherlockActivity();
    context = activity.getApplicationContext();
    // The listener built in setupApiListener handles the results of the heart requests made in
    // onButtonClick.
    api = new KSApi(setupApiListener(), context, null);
    
    bar = activity.getSupportActionBar();
    bar.setDisplayShowHomeEnabled(true);
    bar.setHomeButtonEnabled(false);
    bar.setDisplayHomeAsUpEnabled(false);
    bar.setDisplayShowTitleEnabled(false);
    bar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.gray_xdark));
    bar.setDisplayShowCustomEnabled(true);
    // The custom view inflated here must be a Spinner, because it is cast to one below.
    bar.setCustomView(R.layout.ab_custom_timeline);
    
    // A fresh start begins paging at page 1; after recreation the saved flag and page are
    // restored, so a request that was in flight still blocks paging.
    if (savedInstanceState == null) {
      loading = false;
      pageNumber = 1;
    } else {
      setLoadingUi(savedInstanceState.getBoolean("loading", false));
      pageNumber = savedInstanceState.getInt("pageNumber", 1);
    }
    
    // Index 0 is an empty placeholder that stays selected at rest; 1 and 2 are the entries handled
    // in onItemSelected.
    spinnerItems = new String[] {
        "", activity.getString(R.string.settings), activity.getString(R.string.help)
    };
    abSpinner = (Spinner) bar.getCustomView();
    abSpinner.setAdapter(new AbSpinnerAdapter(context, R.layout.spinner_list_item_dark));
    abSpinner.setOnItemSelectedListener(this);
    
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    windowWidth = metrics.widthPixels;
    windowHeight = metrics.heightPixels;
    scale = metrics.density;
    // Example: 1080x1920 gives portrait and listWidth 1080, and 1920x1080 also gives 1080.
    portrait = windowWidth < windowHeight;
    listWidth = (portrait ? windowWidth : windowHeight);
    
    albumsLoadedReceiver = new BroadcastReceiver() {
      @Override
      @SuppressLint("FloatMath")
      public void onReceive(Context context, Intent intent) {
        KSLog.i(TAG, "albumsLoadedReceiver onReceive()!");
        // A missing extra counts as new albums, so the timeline is rebuilt; with false only the
        // refresh indicator stops.
        boolean newAlbums = intent.getBooleanExtra("newAlbums", true);
        listView.onRefreshComplete();
        if (newAlbums) {
          setupTimeline();
        }
      }
    };
    
    listView.setLayoutParams(new FrameLayout.LayoutParams(listWidth, FrameLayout.LayoutParams.MATCH_PARENT));
    listView.setOnScrollListener(this);
    // The adapter starts empty; albums the activity already holds are copied in below, otherwise
    // the loading view shows until the broadcast arrives.
    albums = new ArrayList<KSAlbum>();
    adapter = new KSAlbumsListAdapter(activity, activity, albums, R.layout.timeline_item, R.layout.timeline_item_thumbnail, R.layout.timeline_item_receiver,
        listWidth, scale, KSUtils.getThumbToken(context), KSUtils.getThumbUnique(context));
    listView.setAdapter(adapter);
    
    
    if (activity.hasAlbums()) {
      // This is a copy, whereas setupTimeline later takes the activity's own list.
      albums = new ArrayList<KSAlbum>(activity.getAlbums());
      adapter.setAlbums(albums);
      setListVisibility(true);
    } else {
      setListVisibility(false);
    }
    
    KSUtils.recordEvent(R.string.km_timeline, getActivity().getApplicationContext());
  }
  
  /**
   * Pulls the activity's current albums into the list, recomputes the page count, ends the refresh
   * indicator, clears the loading flag and shows the list. It is called by the broadcast receiver
   * and by onResume, and it still clears the loading state when the list view is gone.
   */
  public void setupTimeline() {
    if (listView != null) {
      albums = activity.getAlbums();
      // Example: 45 albums gives 45 / 20f = 2.25, rounded up to page 3; an empty list gives 0.
      pageNumber = (int) Math.ceil(albums.size() / 20f);
      listView.onRefreshComplete();
      hideLoadingUi();
      // Recreates the adapter only if the list has none; the data is set again below either way.
      if (listView.getRefreshableView().getAdapter() == null) {
        KSLog.i(TAG, "albumsLoadedReceiver creating and settings new ListAdapter");
        adapter = new KSAlbumsListAdapter(activity, activity, albums, R.layout.timeline_item, R.layout.timeline_item_thumbnail, R.layout.timeline_item_receiver,
            listWidth, scale, KSUtils.getThumbToken(context), KSUtils.getThumbUnique(context));
        listView.setAdapter(adapter);
      }
      KSLog.i(TAG, "albumsLoadedReceiver updating data in existing ListAdapter");
      // This fails only when the new list is empty and the adapter holds items, so an empty result
      // never wipes the albums already shown.
      if ((adapter.getCount() <= albums.size() || (albums.size() > 0))) {
        KSLog.d(TAG, "Updating albums in adapter for timeline");
        adapter.setAlbums(albums);
      }
      setListVisibility(true);
    } else {
      // ListView no longer exists
      hideLoadingUi();
      setListVisibility(true);
    }
  }
  
  /**
   * Shows exactly one of the list and the loading view, and does nothing before both views exist.
   */
  private void setListVisibility(boolean show) {
    if (listView != null && listLoadingView != null) {
      listView.setVisibility(show ? View.VISIBLE : View.GONE);
      listLoadingView.setVisibility(!show ? View.VISIBLE : View.GONE);
    }
  }
  
  /* Save away view state */
  @Override
  public void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Both values are read back in onActivityCreated.
    out.putBoolean("loading", loading);
    out.putInt("pageNumber", pageNumber);
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    if (abSpinner != null) {
      // Putting the spinner back on the blank entry lets a second pick of Settings or Help count
      // as a new selection.
      abSpinner.setSelection(0);
    }
    // The receiver is registered only while resumed and onPause removes it, so broadcasts sent
    // while paused are missed and the refresh below makes up for them.
    LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(albumsLoadedReceiver, new IntentFilter("com.welretec.android.action.ALBUMS_DONE_LOADING"));
    if (activity.hasAlbums()) {
      setupTimeline();
      // Shows the refreshing state, then starts a network fetch as if the user had pulled down,
      // while the cached albums stay visible.
      listView.setRefreshing(false);
      onRefresh(listView);
    }
  }
  
  @Override
  public void onPause() {
    super.onPause();
    LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(albumsLoadedReceiver);
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.fragment_timeline, menu);
    
    sendMenuItem = menu.findItem(R.id.menu_ab_item_timeline_send);
    // This is evaluated only when the menu is built.
    if (loading) {
      sendMenuItem.setVisible(false);
    } else {
      sendMenuItem.setVisible(true);
    }
  }
  
  @Override
  public void onButtonClick(View v) {
    switch (v.getId()) {
    // Replaces the whole content with the media picker and adds a back-stack entry, so Back
    // returns here.
    case R.id.actionlayout_timeline_send:
      FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
      ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
      ft.replace(android.R.id.content, new KSMediaPickerFragment(), "mediapicker");
      ft.addToBackStack(null);
      ft.commit();
      break;
    case R.id.timeline_item_heart:
      // The heart checkbox carries its album as its tag, and its checked state is the hearted
      // state being requested.
      if (v instanceof CheckBox && v.getTag() instanceof KSAlbum) {
        if (KSUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
          CheckBox cb = (CheckBox) v;
          KSAlbum album = (KSAlbum) cb.getTag();
          // The change is shown at once and sent to the server; heartAlbumFailed sets the album
          // back to unhearted if the request fails.
          api.heartAlbum(album, cb.isChecked());
          album.changeHearted(cb.isChecked(), KSPrefs.getInstance(context).getUser().userId);
          if (activity != null) {
            activity.markAlbumAsUpdated(album.getAlbumId());
          }
          adapter.notifyDataSetChanged();
        } else {
          KSUtils.showNoNetworkAlert(getActivity().getApplicationContext());
        }
      }
      break;
    default:
      break;
    }
  }
  
  /* Check if we need to lazy load more Albums */
  @Override
  public void onScroll(AbsListView v, int firstVisible, int visibleCount, int totalCount) {
    // The drop shadow over the list appears only once the first row has scrolled out of view.
    if (firstVisible == 0) {
      if (listViewContainer != null) {
        listViewContainer.setForeground(null);
      }
    } else if (activity != null && listViewContainer != null) {
      listViewContainer.setForeground(activity.getResources().getDrawable(R.drawable.ab_drop_shadow));
    }
    
    // Example: with pageNumber 2, 40 rows and the last row visible, 40 >= 2 * 20, so page 3 is
    // requested. If a page brought fewer than 20 albums, totalCount stays below the threshold and
    // paging stops.
    boolean end = firstVisible + visibleCount >= totalCount;
    if (end && !loading && activity != null && totalCount >= (pageNumber * 20) && KSUtils.isNetworkAvailable(context)) {
      // The flag is set before the request, so further scroll events cannot ask for the same page
      // again; setupTimeline clears it when the broadcast arrives.
      showLoadingUi();
      pageNumber++;
      activity.getMoreAlbums(pageNumber);
      Toast.makeText(activity, getString(R.string.loading), Toast.LENGTH_LONG).show();
    }
  }
  
  @Override
  public void onScrollStateChanged(AbsListView v, int state) {
    // Works only once scrolling stops, checking the first visible row and the row about halfway
    // down.
    if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
      if (adapter != null && activity != null) {
        int first = v.getFirstVisiblePosition();
        int last = v.getLastVisiblePosition();
        int diff = last - first;
        // Example: first 4 and last 9 give diff 5; 5 / 2 is 2 in integer division, so halfway is
        // 6.
        int halfway = first + Math.round(diff / 2);
        checkAndUpdateAlbumPosition(first);
        if (halfway != first) {
          checkAndUpdateAlbumPosition(halfway);
        }
      }
    }
  }
  
  /**
   * Maps a list position to the adapter item one before it, so position 0 is skipped. If the
   * position lies past the adapter's items, the delivery id stays 0 and is still passed to the
   * activity's check.
   */
  public void checkAndUpdateAlbumPosition(int position) {
    if (position > 0) {
      long deliveryId = 0;
      if (adapter.getCount() >= position) {
        deliveryId = adapter.getItem(position - 1).getDeliveryId();
      }
      if (activity.shouldUpdateAlbum(deliveryId)) {
        KSLog.i(TAG, "Should update album position: " + position + " with deliveryId: " + deliveryId);
        activity.updateAlbum(deliveryId);
      }
    }
  }
  
  /* Call KSMainActivity's getLatestAlbums() to refresh the data */
  @Override
  public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    if (activity != null) {
      if (KSUtils.isNetworkAvailable(activity.getApplicationContext())) {
        // The sound plays only in normal ringer mode, never in silent or vibrate.
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
          // In normal mode, play sound
          MediaPlayer mMediaPlayer = MediaPlayer.create(context, R.raw.pull_to_refresh);
          mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
          mMediaPlayer.setLooping(false);
          // Releases the player when the one-shot sound ends.
          mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
              mp.release();
            }
          });
          mMediaPlayer.start();
        }
        // Completion comes back through the ALBUMS_DONE_LOADING broadcast, whose receiver stops
        // the refresh indicator.
        activity.getLatestAlbums(false);
      } else {
        KSUtils.showNoNetworkAlert(activity.getApplicationContext());
        // No broadcast will follow, so the indicator is stopped here.
        listView.onRefreshComplete();
      }
    } else {
      listView.onRefreshComplete();
    }
  }
  
  private KSApiListener setupApiListener() {
    return new KSApiListener() {
      // After the server accepts the heart, the matching action is also handed to KSXMPPClient for
      // delivery.
      public void heartAlbumSucceded(KSAlbum album) {
        KSUtils.recordEvent(R.string.km_heart_album, getActivity().getApplicationContext());
        Context c = getActivity().getApplicationContext();
        String heartAction = KSXMPPClient.heartAlbumAction(c, album);
        KSXMPPClient.deliverStanzaForAction(c, album, heartAction);
      }
      public void heartAlbumFailed(KSAlbum album) {
        // Sets the album to unhearted whatever state was requested, then marks it updated and
        // redraws the list.
        album.changeHearted(false, KSPrefs.getInstance(context).getUser().userId);
        if (activity != null) {
          activity.markAlbumAsUpdated(album.getAlbumId());
        }
        adapter.notifyDataSetChanged();
      }
    };
  }
  
  /**
   * Applies a restored loading flag: true sets it, and false clears it through hideLoadingUi.
   */
  private void setLoadingUi(boolean loading) {
    toggleLoadingUi(!loading);
  }
  
  private void toggleLoadingUi(boolean hide) {
    if (hide) {
      hideLoadingUi();
    } else {
      showLoadingUi();
    }
  }
  
  private void showLoadingUi() {
    loading = true;
  }
  
  /**
   * Clears the flag on the UI thread, but only while the activity is set and the fragment is
   * visible; otherwise loading stays true.
   */
  private void hideLoadingUi() {
    if (activity != null && isVisible()) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          loading = false;
        }
      });
    }
  }
  
  @Override
  public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
    // Position 0 is the blank placeholder and does nothing.
    if (pos == 1) {
      FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
      ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
      ft.replace(android.R.id.content, new KSSettingsFragment(), "settings");
      ft.addToBackStack(null);
      ft.commit();
    } else if (pos == 2) {
      Intent intent = new Intent(context, KSWebViewActivity.class);
      intent.putExtra("url", "http://help.example/");
      intent.putExtra("title", getString(R.string.help));
      startActivity(intent);
    }
  }
  
  @Override
  public void onNothingSelected(AdapterView<?> v) {
    
  }
  
  /**
   * Supplies the action bar spinner rows from spinnerItems, reusing each row's views through a
   * holder stored in its tag.
   */
  private class AbSpinnerAdapter extends ArrayAdapter<String> {
    public AbSpinnerAdapter(Context context, int textViewResourceId) {
      super(context, textViewResourceId, spinnerItems);
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      return getCustomView(position, convertView, parent);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Passes 100, which no branch matches, so the collapsed spinner always draws a row with its
      // picture, icon and text hidden.
      return getCustomView(100, convertView, parent);
    }
    
    public View getCustomView(int position, View convertView, ViewGroup parent) {
      AbSpinnerViewHolder viewHolder;
      if (convertView == null) {
        convertView = activity.getLayoutInflater().inflate(R.layout.spinner_list_item_dark, parent, false);
        viewHolder = new AbSpinnerViewHolder();
        viewHolder.circle = (ImageView) convertView.findViewById(R.id.spinner_dark_imageview_circle);
        viewHolder.icon = (ImageView) convertView.findViewById(R.id.spinner_dark_imageview);
        viewHolder.text = (TextView) convertView.findViewById(R.id.spinner_dark_text);
        convertView.setTag(viewHolder);
      } else {
        // A recycled row already carries its holder, so the child views are not looked up again.
        viewHolder = (AbSpinnerViewHolder) convertView.getTag();
      }
      if (position == 1) {
        // Settings
        ImageLoader imgLoader = ImageLoader.getInstance();
        // Loads the user's large profile picture into the round image view.
        imgLoader.displayImage(KSPrefs.getInstance(context).getUser().profilePicLarge, viewHolder.circle);
        viewHolder.circle.setVisibility(View.VISIBLE);
        viewHolder.icon.setVisibility(View.GONE);
        viewHolder.text.setText(R.string.settings);
      } else if (position == 2) {
        // Help
        viewHolder.circle.setVisibility(View.GONE);
        viewHolder.icon.setImageResource(R.drawable.menu_help_mdgray);
        viewHolder.icon.setVisibility(View.VISIBLE);
        viewHolder.text.setText(R.string.help);
      } else {
        viewHolder.circle.setVisibility(View.GONE);
        viewHolder.icon.setVisibility(View.GONE);
        viewHolder.text.setVisibility(View.GONE);
      }
      return convertView;
    }
    
    private class AbSpinnerViewHolder {
      ImageView circle;
      ImageView icon;
      TextView text;
    }
  }
}
