/*
 * Shows an album as a grid of square thumbnails and builds on KSAlbumActivity's actions. onCreate
 * sets up the custom action bar and a KSApi with the listener defined here. It then either uses
 * the album from the intent or fetches it by id, and both paths end in initializeAlbumAndSpinner
 * followed by initializeAlbum, which fills the spinner, sets the layout and builds the grid. A tap
 * opens the full view at that file, and a long press offers to save one file. The api listener
 * reacts to heart, seen, fetch and leave results by broadcasting updates, sending XMPP stanzas and
 * refreshing the menu.
 */
package com.welretec.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.welretec.android.R;
import com.welretec.android.api.KSApi;
import com.welretec.android.api.KSApiListener;
import com.welretec.android.data.KSAlbumSpinnerAdapter;
import com.welretec.android.data.KSSquareGridKSFileAdapter;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.models.KSAlbumFile;
import com.welretec.android.services.KSXMPPClient;
import com.welretec.android.utils.KSFileDownloader;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;

public class KSAlbumGridActivity extends KSAlbumActivity implements KSButtonClick, AdapterView.OnItemSelectedListener {
	private static final String TAG = "KSAlbumFragment";

	private TextView abTopPrint;
	private Spinner abSpinner;

	private MenuItem abBottomPrint;
	private MenuItem abCall;
	private MenuItem abComments;

	private GridView gridView;
	private KSSquareGridKSFileAdapter adapter;
	private int windowWidth;
	private int windowHeight;
	private boolean portrait;
	private int gridPosition;

	private boolean uiLocked;
	

	// ******************************
	// ** ACTIVITY LIFECYCLE HOOKS **
	// ******************************

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup action bar with the default layout
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.white));
		actionBar.setCustomView(R.layout.ab_custom_title_album);
		// abTopPrint is set here, before the menu is created, because onCreateOptionsMenu changes
		// its visibility.
		abTopPrint = (TextView) actionBar.getCustomView().findViewById(R.id.ab_custom_title_album_print_icon);
		abTopPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				printAlbum();
			}
		});

		// Created before the album is used, since initializeAlbumAndSpinner marks the album as
		// seen through it.
		api = new KSApi(setupApiListener(), getApplicationContext(), null);
		super.setApi(api);

		// Fetch the album information only if it wasn't passed by intent.
		if (album != null) {
			initializeAlbumAndSpinner();
			initializeAlbum();
		} else {
			// The progress indicator stays on until getAlbumWithIdSucceeded hides it and finishes
			// the setup.
			setSupportProgressBarIndeterminateVisibility(true);
			api.getAlbumWithId(albumId);
		}
	}

	private void initializeAlbum() {
		ActionBar actionBar = getSupportActionBar();
		abSpinner = (Spinner) actionBar.getCustomView().findViewById(R.id.ab_custom_title_album_spinner);
		// The spinner gets the option list built by initializeAlbumAndSpinner, so that method must
		// run first.
		abSpinner.setAdapter(new KSAlbumSpinnerAdapter(getApplicationContext(), this,
				R.layout.ab_spinner_list_item_white_bg, spinnerItems, album, true));
		abSpinner.setOnItemSelectedListener(this);

		// uiLocked is false on a fresh start, so this goes through toggleUiAndProgress(true) to
		// unlockUiAndHideProgress(true) and hides the progress indicator.
		setUiLockAndProgress(uiLocked);
		// The layout must be set before setupGridView, which looks up the grid view in it.
		setContentView(R.layout.activity_album);
		// The grid is built once here; onResume rebuilds it on later returns.
		if (gridView == null)
			setupGridView(gridPosition);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the lock flag with the instance state under the key uiLocked.
		outState.putBoolean("uiLocked", uiLocked);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With no album yet, nothing is inflated; getAlbumWithIdSucceeded later calls
		// invalidateOptionsMenu so the menu is created again.
		if (album != null) {
			// The user's own albums get a menu with a bottom print item and hide the top print
			// icon. Albums from other senders show the top print icon and a call item.
			if (album.getSender() != null && album.getSender().getUserId() == KSPrefs.getInstance(getApplicationContext()).getUser().getUserId()) {
				getSupportMenuInflater().inflate(R.menu.fragment_album_self, menu);
				abTopPrint.setVisibility(View.GONE);
				abBottomPrint = (MenuItem) menu.findItem(R.id.menu_ab_item_print);
			} else {
				getSupportMenuInflater().inflate(R.menu.fragment_album, menu);
				abTopPrint.setVisibility(View.VISIBLE);
				abCall = (MenuItem) menu.findItem(R.id.menu_ab_item_call);
			}

			abHeart = (MenuItem) menu.findItem(R.id.menu_ab_item_heart);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		}
		
		// The switch is empty, so every item goes to KSAlbumActivity.
		return (handled) ? handled : super.onOptionsItemSelected(item);
	}

	// ********************************************
	// ** KSButtonClick INTERFACE IMPLEMENTATION **
	// ********************************************

	@Override
	public void onButtonClick(View v) {
		super.onButtonClick(v);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilds the grid and menu on return, so a new adapter reads the album's current file
		// list and the heart icon is refreshed.
		if (gridView != null && album != null) {
			setupGridView(gridPosition);
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// ******************
	// ** UI LOCK STATE **
	// ******************

	private void setUiLockAndProgress(boolean uiLocked) {
		// Inverts the flag: a locked UI means the progress indicator is shown, an unlocked one
		// means it is hidden.
		toggleUiAndProgress(!uiLocked);
	}

	private void toggleUiAndProgress(boolean enable) {
		if (enable) {
			unlockUiAndHideProgress(true);
		} else {
			lockUiAndShowProgress();
		}
	}

	private void lockUiAndShowProgress() {
		uiLocked = true;
		setSupportProgressBarIndeterminateVisibility(true);
		// Rebuilding the menu lets it reflect the new lock state.
		invalidateOptionsMenu();
	}

	private void unlockUiAndHideProgress(final boolean hideProgress) {
		// Posted to the UI thread so the view changes run there whichever thread calls this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				uiLocked = false;
				if (hideProgress)
					setSupportProgressBarIndeterminateVisibility(false);
				
				// Failures while refreshing the menu are ignored.
				try {invalidateOptionsMenu();} catch (Exception e) {};
			}
		});
	}

	// ***************************
	// ** GRID - MEDIA RELATED  **
	// ***************************


	private void setupGridView(int position) {
		// Calculate device's orientation and window size
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		windowWidth = displaymetrics.widthPixels;
		windowHeight = displaymetrics.heightPixels;
		// A square screen counts as landscape.
		portrait = (windowWidth < windowHeight) ? true : false;

		Resources resources = getResources();

		// Setup the grid view
		gridView = (GridView) findViewById(R.id.album_gridview);
		if (portrait) {
			int columns = resources.getInteger(R.integer.grid_columns_portrait);
			// Each column gets an equal share of the screen width; for example, a 1080 px screen
			// with 3 columns gives 360 px columns.
			gridView.setColumnWidth(windowWidth / columns);
			gridView.setNumColumns(columns);
		} else {
			int columns = resources.getInteger(R.integer.grid_columns_landscape);
			gridView.setColumnWidth(windowWidth / columns);
			gridView.setNumColumns(columns);
		}

		adapter = new KSSquareGridKSFileAdapter(getApplicationContext(), R.layout.mediapicker_item, album.getAlbumFiles());

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The full view gets the whole album and the tapped index so it can open at that
				// file.
				Intent intent = new Intent(getApplicationContext(), KSFullViewActivity.class);
		    	intent.putExtra("album", album);
		    	intent.putExtra("position", position);
				startActivity(intent);
			}
		});

		final KSAlbumGridActivity activity = this;
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// position indexes album.getAlbumFiles(), the same list the adapter shows.
				final KSAlbumFile albumFile = album.getAlbumFiles().get(position);
				// Instead of saving this picture, we could maybe implement the
				// magic behaviour that Gmail has on its attachments menu (Save,
				// View, more..). If we do so, this action bar should change
				// upon clicks on spinner, and the Spinner to close. Save and
				// view actions should be in the menu (get some inspiration from
				// KSMain)
				if (KSUtils.isNetworkAvailable(getApplicationContext())) {
					AlertDialog saveDialog = new AlertDialog.Builder(activity).create();
					saveDialog.setTitle(getString(R.string.save_to_gallery_question));
					saveDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					final KSAlbumGridActivity albumActivity = activity;
					saveDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							KSFileDownloader downloader = new KSFileDownloader(getApplicationContext(), albumActivity);
							downloader.startFileDownload(albumFile.getFile());
						}
					});
					saveDialog.show();
				} else {
					KSUtils.showNoNetworkAlert(getApplicationContext());
				}
				// Returning true consumes the long press, so the item click listener does not also
				// open the full view.
				return true;
			}
		});

		// Set the adapter after setting the onItemClickListener
		gridView.setAdapter(adapter);
	}

	// ***************************
	// ** API LISTENER OVERRIDE **
	// ***************************

	private KSApiListener setupApiListener() {
		return new KSApiListener() {
			@Override
			public void heartAlbumSucceded(KSAlbum album) {
				// The album passed in is the one broadcast and sent. Other members are told
				// through an XMPP stanza after the local broadcast.
				album.broadcastUpdated(getApplicationContext());
				Context context = getApplicationContext();
				String action = KSXMPPClient.heartAlbumAction(context, album);
				KSXMPPClient.deliverStanzaForAction(context, album, action);
				KSUtils.recordEvent(R.string.km_heart_album, getApplicationContext());
			}

			@Override
			public void heartAlbumFailed(KSAlbum album) {
				// Reset the hearted state to keep the local object and
				// the UI consistent with what happened in the server
				album.changeHearted(false, KSPrefs.getInstance(getApplicationContext()).getUser().userId);
				invalidateOptionsMenu();
				album.broadcastUpdated(getApplicationContext());
			}

			@Override
			public void seenAlbumSucceeded(KSAlbum album) {
				Context context = getApplicationContext();
				// The stanza is sent only after the server accepts the seen call; failures are
				// ignored.
				String action = KSXMPPClient.seenAlbumAction(context, album);
				KSXMPPClient.deliverStanzaForAction(context, album, action);
				KSUtils.recordEvent(R.string.km_seen_album, getApplicationContext());
			}

			@Override
			public void seenAlbumFailed(KSAlbum album) {
			}

			@Override
			public void getAlbumWithIdSucceeded(KSAlbum album) {
				setSupportProgressBarIndeterminateVisibility(false);
				// setAlbum must come before initializeAlbumAndSpinner, which reads the sender and
				// marks the album seen. invalidateOptionsMenu then inflates the menu that was
				// skipped while album was null.
				setAlbum(album);
				initializeAlbumAndSpinner();
				invalidateOptionsMenu();
				initializeAlbum();
			}

			@Override
			public void leaveAlbumWithDeliveryIdSucceeded(long deliveryId) {
				// Other screens listening for this local action can remove the album. The album
				// field is broadcast, not the delivery id, and the activity then closes.
				Intent intent = new Intent("com.welretec.android.action.ALBUM_REMOVED");
				intent.putExtra("album", album);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

				finish();
			}
		};
	}

	// ************************************************
	// ** AdapterView.OnItemSelectedListener OPTIONS **
	// ************************************************

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Uses KSAlbumActivity's mapping from spinner position to action.
		super.onItemSelected(parent, view, position, id);
	}
}
