/*
 * Lets the user choose media items from the activity's list in a sticky-header grid, then passes
 * the chosen items to a recipient picker to send or print. The activity supplies the media. Local
 * broadcasts for loading progress and loading completion reload the list and attach the grid
 * adapter, with adapterSet deciding between attaching it and only notifying it. Selection is kept
 * both in each item's selected flag and in selectedMediaItems, and enableOrDisableMenuItems turns
 * that list into menu visibility, enabled state and a count title. The receiver is registered in
 * onResume and removed in onPause, and setupGridView rebuilds the adapter on every resume.
 */
package com.welretec.android.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.emilsjolander.components.StickyListHeaders.StickyListHeadersListView;
import com.welretec.android.R;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.data.KSMediaItemStickyGridAdapter;
import com.welretec.android.fragments.dialogs.KSPreviewDialog;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.models.KSMediaItem;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class KSMediaPickerFragment extends KSFragment implements KSButtonClick, KSMediaItemStickyGridAdapter.ItemSelectedListener {

	private final static String TAG = "KSMediaPickerFragment";
	/**
	 * True once the current adapter is attached to gridView; the broadcast handlers attach it only
	 * while this is false and otherwise just notify it.
	 */
	private boolean adapterSet;
	/**
	 * True while media is loading; it hides the next and print items, and it survives recreation
	 * through the saved state.
	 */
	private boolean uiLocked;
	private ArrayList<KSMediaItem> mediaItems;
	private KSMainActivity activity;
	/**
	 * Copied from activity.hasMedia() in onActivityCreated; when true, setupGridView attaches the
	 * adapter at once instead of waiting for a broadcast.
	 */
	private boolean loadedMedia;
	private EditText albumNameField;

	// Action items
	private MenuItem nextMenuItem;
	private MenuItem printMenuItem;

	private Handler handler;
	private BroadcastReceiver mediaItemsLoadedReceiver;
	private IntentFilter mediaItemsIntentFilter;
	/**
	 * The list handed to the recipient picker, and the list whose size enables the action views
	 * and sets the title.
	 */
	private ArrayList<KSMediaItem> selectedMediaItems;

	private ActionMode.Callback mActionModeCallback;
	private ActionMode mActionMode = null;
	private KSMediaItemStickyGridAdapter adapter;

	private StickyListHeadersListView gridView;
	private int gridPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setHasOptionsMenu(true);

		// A first creation starts with an empty selection, while a recreation restores the lock,
		// media and selection from the bundle saved in onSaveInstanceState.
		if(savedInstanceState == null) {
			uiLocked = false;
			selectedMediaItems = new ArrayList<KSMediaItem>();
		}
		else {
			uiLocked = savedInstanceState.getBoolean("uiLocked", false);

			// re-obtain our references
			mediaItems = savedInstanceState.getParcelableArrayList("mediaItems");
			selectedMediaItems = savedInstanceState.getParcelableArrayList("selectedMediaItems");
			loadedMedia = savedInstanceState.getBoolean("loadedMedia");

			if(selectedMediaItems != null) {
				KSLog.d(TAG, "Restoring selected media items: " + selectedMediaItems.size());
			}
			
			// In a recreated instance the menu items are still null here, so this call returns at
			// its null check; onCreateOptionsMenu applies the state later.
			enableOrDisableMenuItems();
		}

		// Created on the thread that runs onCreate; the progress broadcast posts its grid update
		// through it.
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout and initialize views
		View view = inflater.inflate(R.layout.fragment_mediapicker_grid, container, false);
		albumNameField = (EditText)view.findViewById(R.id.fragment_mediapicker_album_name);
		gridView = (StickyListHeadersListView) view.findViewById(R.id.fragment_mediapicker_gridview);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (KSMainActivity) getSherlockActivity();

		// We don't supply a home icon for the photopicker, nor do we display the ActionBar title
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.white));

		lockUiAndShowProgress();

		mActionModeCallback = new ActionMode.Callback() {

			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.fragment_mediapicker, menu);
				return true;
			}

			// Called each time the action mode is shown. Always called after onCreateActionMode, but
			// may be called multiple times if the mode is invalidated.
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false; // Return false if nothing is done
			}

			// Called when the user selects a contextual menu item
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			// Called when the user exits the action mode
			public void onDestroyActionMode(ActionMode mode) {
				// Leaving action mode empties the selection list and redraws the grid, but it does
				// not clear the items' own selected flags.
				selectedMediaItems.clear();
				adapter.notifyDataSetChanged();
			}
		};

		loadedMedia = activity.hasMedia();

		// Only grab it from the activity if we couldn't get it from a bundle
		if(mediaItems == null)
			mediaItems = (ArrayList<KSMediaItem>) activity.getMedia();
		// Shows the menu items. The progress indicator is hidden only when media is already
		// loaded, otherwise it keeps spinning until MEDIA_DONE_LOADING. This does nothing while
		// activity is null or the fragment is not visible.
		unlockUiAndHideProgress(loadedMedia);

		setupBroadcastReceiver();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("uiLocked", uiLocked);
		outState.putBoolean("loadedMedia", loadedMedia);
		outState.putParcelableArrayList("mediaItems", mediaItems);
		outState.putParcelableArrayList("selectedMediaItems", selectedMediaItems);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_mediapicker, menu);

		nextMenuItem = menu.findItem(R.id.menu_ab_item_next);
		
		// Print action
		printMenuItem = menu.findItem(R.id.menu_ab_item_print);

		enableOrDisableMenuItems();
	}

	/**
	 * Needs both menu items. Each action view is enabled only for a non-empty selection, and in
	 * that case the title shows the count, so three selected items give the title "3".
	 */
	public void enableOrDisableMenuItems() {
		if(nextMenuItem == null || printMenuItem == null) return;

		nextMenuItem.setVisible(!uiLocked);
		printMenuItem.setVisible(!uiLocked);

		nextMenuItem.getActionView().setEnabled(this.hasSelectedMediaItems());
		printMenuItem.getActionView().setEnabled(this.hasSelectedMediaItems());

		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		if(!nextMenuItem.getActionView().isEnabled()) {
			actionBar.setDisplayShowTitleEnabled(false);
		}
		else {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle("" + selectedMediaItems.size());		
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Pops the back stack and then puts a new timeline fragment in the content area, sliding
		// in from the left.
		case android.R.id.home:
			activity.getSupportFragmentManager().popBackStackImmediate();
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
			KSTimelineFragment timelineFragment = new KSTimelineFragment();
			ft.replace(android.R.id.content, timelineFragment, "timeline");
				  
			ft.commit();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	public void onButtonClick(View view) {
		// Make sure the network is available before proceeding
		if(activity != null && ! KSUtils.isNetworkAvailable(activity.getApplicationContext())) {
			KSUtils.showNoNetworkAlert(activity.getApplicationContext());
			return;
		}

		switch(view.getId()) {
		case R.id.actionlayout_next:
			sendSelected();
			break;
		case R.id.actionlayout_print:
			printSelected();
			break;
		}
	}


	/**
	 * Records the event with the selection count, then opens the recipient picker with the
	 * selected list and the album name typed in the field.
	 */
	private void sendSelected() {
		HashMap<String, String> diographParms = new HashMap<String, String>();
		diographParms.put("count", "" + selectedMediaItems.size());
		KSUtils.recordEvent(R.string.km_send_photos, getActivity().getApplicationContext(), diographParms);

		getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
		Fragment recipientFragment = new KSRecipientPickerFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("mediaItems", selectedMediaItems);
		args.putString("albumTitle", albumNameField.getText().toString());
		recipientFragment.setArguments(args);

		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		ft.replace(android.R.id.content, recipientFragment, "recipientpicker");
		// Adding to the back stack lets Back return to this picker.
		ft.addToBackStack(null);
		ft.commit();				
	}

	private void printSelected() {
		// Only photos can be printed
		ArrayList<KSMediaItem> cleanedSelected = new ArrayList<KSMediaItem>();
		for(KSMediaItem mi : selectedMediaItems) {
			// Only items of type 1 are kept, so mixing two type 1 items with one other item leaves
			// two in cleanedSelected.
			if(mi.getType() == 1) 
				cleanedSelected .add(mi);
		}

		// NOTE: Check for selected media item
		if(cleanedSelected.size() > 0) { 
			HashMap<String, String> diographParms = new HashMap<String, String>();
			diographParms.put("count", "" + cleanedSelected.size());
			KSUtils.recordEvent(R.string.km_print, getActivity().getApplicationContext(), diographParms);

			// Narrows the shared selection list in place to the printable items, so the list
			// passed on holds only those; the dropped items keep their selected flags.
			selectedMediaItems.clear();
			selectedMediaItems.addAll(cleanedSelected);

			getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
			Fragment recipientFragment = new KSRecipientPickerFragment();
			Bundle args = new Bundle();
			args.putParcelableArrayList("mediaItems", selectedMediaItems);
			// printMode tells the recipient picker this is a print flow, and no album title is
			// passed, unlike sendSelected.
			args.putBoolean("printMode", true);
			recipientFragment.setArguments(args);

			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			ft.replace(android.R.id.content, recipientFragment, "recipientpicker");
			ft.addToBackStack(null);
			ft.commit();				

		}
		else {
			// Reached when no selected item is printable, or when nothing is selected; an alert is
			// shown and no navigation happens.
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getSherlockActivity());
			builder.setTitle(R.string.oops);
			builder.setMessage(R.string.print_only_photos);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}


	public void onResume() {    	
		super.onResume();

		// Registered only while resumed, so broadcasts sent while the fragment is paused are not
		// received.
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mediaItemsLoadedReceiver, mediaItemsIntentFilter);

		// Rebuilds the adapter and the selection list on each resume.
		setupGridView(gridPosition);
		enableOrDisableMenuItems();
	}

	public void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mediaItemsLoadedReceiver);
	}

	@Override
	public void onDestroy() {
		// Unselect all the items, unless the saved state hands them to the recreated picker
		if(!getActivity().isChangingConfigurations())
		for(KSMediaItem mi : this.mediaItems) {
			if(mi.isSelected())
				mi.setSelected(false);
		}

		super.onDestroy();
	}

	public ArrayList<KSMediaItem> getMediaItems() {
		return mediaItems;
	}

	public ArrayList<KSMediaItem> getSelectedMediaItems() {
		return selectedMediaItems;
	}

	public boolean hasSelectedMediaItems() {
		// True only for a non-null list with at least one item.
		return (selectedMediaItems == null || selectedMediaItems.size() == 0) == false;
	}

	/**
	 * The argument is inverted before toggling, so setUiLockAndProgress(true) calls
	 * toggleUiAndProgress(false), which locks.
	 */
	private void setUiLockAndProgress(final boolean uiLocked) {
		toggleUiAndProgress(!uiLocked);
	}

	/**
	 * Here a true argument means unlock and hide the progress, and false means lock and show it.
	 */
	private void toggleUiAndProgress(final boolean uiLocked) {
		if(uiLocked) 
			unlockUiAndHideProgress(true);
		else 
			lockUiAndShowProgress();
	}

	/**
	 * Hides the menu items even before activity is known; the progress indicator and the enable
	 * pass need activity, so they are skipped until it is set.
	 */
	private void lockUiAndShowProgress() {
		uiLocked = true;

		if(printMenuItem != null)
			printMenuItem.setVisible(false);
		if(nextMenuItem != null)
			nextMenuItem.setVisible(false);
		if(activity != null) {
			activity.setSupportProgressBarIndeterminateVisibility(true);
			enableOrDisableMenuItems();
		}
	}

	/**
	 * Returns at once while activity is null or the fragment is not visible; otherwise the unlock
	 * runs on the UI thread, because broadcasts may call it.
	 */
	private void unlockUiAndHideProgress(final boolean hideProgress) {
		if(activity == null || ! this.isVisible())
			return;

		activity.runOnUiThread(new Runnable() {
			public void run() {
				uiLocked = false;
				if(printMenuItem != null) 
					printMenuItem.setVisible(true);
				if(nextMenuItem != null)
					nextMenuItem.setVisible(true);
				if(activity != null) {
					if(hideProgress) 
						activity.setSupportProgressBarIndeterminateVisibility(false);

					try {
						enableOrDisableMenuItems();						
					}
					catch(Exception e) {
					}
				}
			}
		});
	}

	private void setupBroadcastReceiver() {
		mediaItemsLoadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, Intent intent) {
				if (intent.getAction().equals("com.welretec.android.action.MEDIA_PROGRESS_LOADING")) {
					// The update is posted through the handler with zero delay, so it runs after
					// onReceive returns.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Re-set the mediaItems from the activity
							mediaItems = (ArrayList<KSMediaItem>) activity.getMedia();
							adapter.setMediaItems(mediaItems);
							adapter.resetLoading();

							// The first progress broadcast that meets an unattached adapter
							// attaches it and shows the menu while the progress keeps spinning;
							// later ones only refresh the grid.
							if(gridView != null && !adapterSet) {
								gridView.setAdapter(adapter);
								adapterSet = true;
								unlockUiAndHideProgress(false);
							}
							else if(adapterSet) {
								adapter.notifyDataSetChanged();					    					
							}
						}
					}, 0);
				}
				else if(intent.getAction().equals("com.welretec.android.action.MEDIA_DONE_LOADING")) {
					// Completion shows the menu and hides the progress before the list is
					// reloaded.
					unlockUiAndHideProgress(true);

					// Re-set the mediaItems from the activity
					mediaItems = (ArrayList<KSMediaItem>) activity.getMedia();

					adapter.setMediaItems(mediaItems);
					// Attaches the adapter when no progress broadcast has done so.
					if(gridView != null && !adapterSet) {
						gridView.setAdapter(adapter);
						adapterSet = true;
					}
					adapter.notifyDataSetChanged();
					// doneLoading follows notifyDataSetChanged so the adapter sees the final list
					// first.
					adapter.doneLoading();
				}
				else {
					// The filter registers only two actions, so any other action is logged and
					// ignored.
					KSLog.w(TAG, "mediaItemsLoadedReceiver received this action: " + intent.getAction());
				}
			}
		};

		mediaItemsIntentFilter = new IntentFilter();
		mediaItemsIntentFilter.addAction("com.welretec.android.action.MEDIA_PROGRESS_LOADING");
		mediaItemsIntentFilter.addAction("com.welretec.android.action.MEDIA_DONE_LOADING");
	}

	private int windowWidth;
	private int windowHeight;
	private boolean portrait;

	/**
	 * Records the window size and orientation; windowWidth and windowHeight later size the preview
	 * dialog.
	 */
	private void setupGridView(int verticalPosition) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		windowWidth = metrics.widthPixels;
		windowHeight = metrics.heightPixels;
		portrait = windowWidth < windowHeight;

		getResources();

		// The list is emptied and then, once media is loaded, refilled from the item flags, so
		// after a resume it mirrors the flags; when media is not loaded it stays empty even if
		// some flags are set.
		selectedMediaItems.clear();

		// The adapter gets this fragment as its selection listener, which routes taps to
		// selectedItem and group toggles to selectAllItems.
		adapter = new KSMediaItemStickyGridAdapter(activity.getApplicationContext(), R.layout.mediapicker_row, mediaItems, this);

		// When media has not finished loading, the adapter is built but left unattached; the first
		// MEDIA_PROGRESS_LOADING or the MEDIA_DONE_LOADING broadcast attaches it.
		if(loadedMedia) {
			gridView.setAdapter(adapter);
			adapterSet = true;

			// Check to see what's already selected
			for (KSMediaItem kmi : this.mediaItems) {
				if(kmi.isSelected()) 
					selectedMediaItems.add(kmi);
			}	

			enableOrDisableMenuItems();
		}
		else return;
	}

	/**
	 * Toggles the tapped item's flag and shows or hides its overlay, found in the row view by a
	 * tag equal to the item's group id.
	 */
	public void selectedItem(View v) {

		KSMediaItem kmi = (KSMediaItem) v.getTag();
		ImageView overlaySelected = (ImageView) v.findViewWithTag(kmi.getGroupId());

		kmi.toggle();
		if(kmi.isSelected()) {
			KSLog.i(TAG, kmi.toString());	    			
			selectedMediaItems.add(kmi);
			overlaySelected.setVisibility(View.VISIBLE);
		}
		else {
			// Removes the item only if it is present, which covers a tap on an item whose flag was
			// set but which is not in the list.
			if (selectedMediaItems.contains(kmi))
				selectedMediaItems.remove(kmi);
			overlaySelected.setVisibility(View.GONE);
		}
		
		enableOrDisableMenuItems();
	}

	@Override
	public void selectAllItems(ArrayList<KSMediaItem> groupItems, boolean select) {
		// Sets every item in the group to the given state; the contains checks keep the list free
		// of duplicates when some items were already selected.
		for(KSMediaItem kmi : groupItems) {
			kmi.setSelected(select);
			if (select) {
				if(!selectedMediaItems.contains(kmi)) {
					selectedMediaItems.add(kmi);
				}
			}
			else {
				if (selectedMediaItems.contains(kmi))
					selectedMediaItems.remove(kmi);
			}
		}
		enableOrDisableMenuItems();
		// Redraws the grid so every overlay in the group updates, whereas selectedItem changes a
		// single overlay directly.
		adapter.notifyDataSetChanged();
	}

	/**
	 * A long press opens a preview of the item, sized by the window dimensions recorded in
	 * setupGridView.
	 */
	public void longClickedItem(View v) {
		KSMediaItem kmi = (KSMediaItem) v.getTag();
		DialogFragment newFragment = KSPreviewDialog.newInstance(kmi, windowWidth, windowHeight);
		newFragment.show(activity.getSupportFragmentManager(), "preview");
	}
}
