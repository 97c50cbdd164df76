/*
 * Base activity for showing one album. It reads the album or its id from the launching intent and
 * builds the option list for the action spinner. Spinner picks, action bar items and button clicks
 * become print, forward, leave, save, comment, heart and call actions. Subclasses must supply the
 * KSApi through setApi and set album before calling initializeAlbumAndSpinner, because that method
 * reads the sender and reports the album as seen. Most actions check for a network connection
 * first and show a no-network alert when there is none.
 */
package com.welretec.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.welretec.android.R;
import com.welretec.android.api.KSApi;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.models.KSAlbumFile;
import com.welretec.android.models.KSAlbumReceiver;
import com.welretec.android.utils.KSFileDownloader;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class KSAlbumActivity extends KSSherlockFragmentActivity implements KSButtonClick, AdapterView.OnItemSelectedListener {
	private String TAG = "KSAlbumActivity";

	public KSAlbum album;
	public KSApi api;
	public long albumId;

	public MenuItem abHeart;

	/**
	 * Sequence that defines the spinner options.
	 */
	public ArrayList<String> spinnerItems;

	/**
	 * True if album is hearted by current user.
	 */
	public boolean hearted;

	public TextView abCommentCount;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra leaves albumId at 0, and album is null when none was passed; a subclass
		// then has to fetch the album by id.
		albumId = getIntent().getLongExtra("albumId", 0);
		album = getIntent().getParcelableExtra("album");
	}

	public void setAlbum(KSAlbum album) {
		this.album = album;
	}

	public void setApi(KSApi api) {
		this.api = api;
	}

	public void initializeAlbumAndSpinner() {
		// The two leading empty strings fill positions 0 and 1, so the real options sit at
		// positions 2 to 5, which is the mapping onItemSelected relies on.
		spinnerItems = new ArrayList<String>(Arrays.asList("", "",
				getString(R.string.save_to_gallery),
				getString(R.string.forward_album),
				getString(R.string.print_to_store),
				getString(R.string.leave_this_album)));
		// When the current user sent the album, the last option (leave this album) is dropped, so
		// position 5 cannot be chosen for one's own album.
		if (album.getSender() != null && album.getSender().userId == KSPrefs.getInstance(getApplicationContext()).getUser().userId)
			spinnerItems.remove(spinnerItems.size() - 1);

		// Needs api to be set already, because markAlbumAsSeen calls it.
		markAlbumAsSeen();
	}

	public void printAlbum() {
		if (KSUtils.isNetworkAvailable(getApplicationContext())) {
			KSUtils.recordEvent(R.string.km_print, getApplicationContext());

			// Printing is allowed only when at least one file is not a video; the loop stops at
			// the first photo it finds.
			boolean hasPhotos = false;
			for (KSAlbumFile item : album.getAlbumFiles()) {
				if (!item.getFile().isVideo()) {
					hasPhotos = true;
					break;
				}
			}

			if (hasPhotos) {
				// Printing is handed to KSMainActivity, which receives the whole album plus a flag
				// naming the action; forwarding works the same way.
				Intent intent = new Intent(getApplicationContext(), KSMainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("printAlbum", true);
				intent.putExtra("album", album);
				startActivity(intent);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.oops);
				builder.setMessage(R.string.print_only_photos);
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			KSUtils.showNoNetworkAlert(getApplicationContext());
		}
	}

	public void forwardAlbum() {
		if (KSUtils.isNetworkAvailable(getApplicationContext())) {
			KSUtils.recordEvent(R.string.km_forward_album, getApplicationContext());
			Intent intent = new Intent(getApplicationContext(), KSMainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("forwardAlbum", true);
			intent.putExtra("album", album);
			startActivity(intent);
		} else {
			KSUtils.showNoNetworkAlert(getApplicationContext());
		}
	}

	public void leaveAlbum() {
		if (KSUtils.isNetworkAvailable(getApplicationContext())) {
			KSUtils.recordEvent(R.string.leave_album_confirmation_warning, getApplicationContext());
			AlertDialog leaveDialog = new AlertDialog.Builder(this).create();
			leaveDialog.setTitle(getString(R.string.leave_this_album));
			leaveDialog.setMessage(getString(R.string.leave_album_confirmation_warning));
			leaveDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			// The album is left only after the user confirms with Yes; the result comes back
			// through the api listener the subclass supplies.
			leaveDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					KSUtils.recordEvent(R.string.leave_this_album, getApplicationContext());
					api.leaveAlbumWithDeliveryId(album.getDeliveryId());
				}
			});
			leaveDialog.show();
		} else {
			KSUtils.showNoNetworkAlert(getApplicationContext());
		}
	}

	public void saveToGallery() {
		if (KSUtils.isNetworkAvailable(getApplicationContext())) {
			KSUtils.recordEvent(R.string.km_save_to_camera_roll, getApplicationContext());
			AlertDialog saveDialog = new AlertDialog.Builder(this).create();
			saveDialog.setTitle(getString(R.string.save_album_to_gallery_question));
			saveDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			// Captures the activity so the inner listener can pass it to the downloader.
			final KSAlbumActivity activity = this;
			saveDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					KSFileDownloader downloader = new KSFileDownloader(getApplicationContext(), activity);
					downloader.startAlbumDownload(album);
				}
			});
			saveDialog.show();
		} else {
			KSUtils.showNoNetworkAlert(getApplicationContext());
		}
	}

	public void showCommentsForFile(int position) {
		if (KSUtils.isNetworkAvailable(getApplicationContext())) {
			final Intent intent = new Intent(this.getApplicationContext(), KSCommentsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// position indexes album.getAlbumFiles(); every call in this class passes 0, the first
			// file.
			intent.putExtra("albumFile", (Parcelable) album.getAlbumFiles().get(position));
			intent.putExtra("album", album);
			startActivity(intent);
		} else {
			KSUtils.showNoNetworkAlert(getApplicationContext());
		}
	}


	/**
	 * Sends seenAlbum message to welretec server and updates local album model.
	 */
	private void markAlbumAsSeen() {
		if (KSUtils.isNetworkAvailable(getApplicationContext())) {
			// Updates the local model first, then tells the server; when offline neither happens,
			// so the album stays unseen locally.
			album.markSeen(KSPrefs.getInstance(getApplicationContext()).getUser().userId);
			api.seenAlbum(album);
		}
	}

	/**
	 * Update heart state and icon.
	 */
	public void updateHeartState(Menu menu) {
		// The heart item is looked up again on each call because the menu can be rebuilt. The
		// first member whose user id matches the current user decides the state; if none matches,
		// hearted and the icon keep their old values.
		abHeart = menu.findItem(R.id.menu_ab_item_heart);
		if (album != null && abHeart != null) {
			for (KSAlbumReceiver receiver : album.getMembers()) {
				if (receiver.getUser() != null && receiver.getUser().getUserId() == KSPrefs.getInstance(getApplicationContext()).getUser().getUserId()) {
					if (receiver.hasHearted()) {
						hearted = true;
						abHeart.setIcon(R.drawable.tab_heart_red);
					} else {
						hearted = false;
						abHeart.setIcon(R.drawable.tab_heart_white);
					}

					break;
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is shown or invalidated, so invalidateOptionsMenu refreshes the
		// heart icon from the album's member data.
		updateHeartState(menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	// ********************************************
	// ** KSButtonClick INTERFACE IMPLEMENTATION **
	// ********************************************

	@Override
	public void onButtonClick(View v) {
		// Both the comment action item and the dark comments layout open the comments for the
		// first file.
		switch (v.getId()) {
		case R.id.menu_ab_item_comment:
			if (album != null) {
				showCommentsForFile(0);
			}
			break;
		case R.id.actionlayout_comments_dark:
			if (album != null) {
				showCommentsForFile(0);
			}
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_ab_item_comment:
			if (album != null) {
				showCommentsForFile(0);
			}
			break;
		case R.id.actionlayout_comments_dark:
			if (album != null) {
				showCommentsForFile(0);
			}
			break;
		case R.id.menu_ab_item_heart:
			if (album != null) {
				if (KSUtils.isNetworkAvailable(getApplicationContext())) {
					// Flips the state before any reply arrives and sends the server call and the
					// local model update together. For example, false becomes true, the request
					// asks to heart, and the icon turns red.
					hearted = (hearted) ? false : true;
					api.heartAlbum(album, hearted);
					album.changeHearted(hearted, KSPrefs.getInstance(getApplicationContext()).getUser().userId);
					if (abHeart != null) {
						if (hearted) {
							abHeart.setIcon(R.drawable.tab_heart_red);
						} else {
							abHeart.setIcon(R.drawable.tab_heart_white);
						}
						invalidateOptionsMenu();
					}
				} else {
					KSUtils.showNoNetworkAlert(getApplicationContext());
				}
			}
			break;
		case R.id.actionlayout_print:
			if (album != null) {
				printAlbum();
			}
			break;
		case R.id.menu_ab_item_call:
			// Calling needs a sender; the number is looked up in the device contacts by the
			// sender's full name.
			if (album == null || album.getSender() == null) {
				break;
			}
			HashMap<String, Object> userMap = KSUtils.getContactNumberWithName(
					 getApplicationContext(), album.getSender().getFullName());

			if (userMap == null) {
				showCantFindNumberInContactsAlert();
			} else {
				// A map with no non-null phone entry is treated like a missing contact.
				if (userMap.containsKey("phone") && userMap.get("phone") != null) {
					String uri = "tel:" + userMap.get("phone");
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse(uri));
					startActivity(intent);
				} else {
					showCantFindNumberInContactsAlert();
				}
			}
			break;
		case R.id.menu_ab_item_print:
			if (album != null) {
				printAlbum();
			}
			break;
		// The up arrow in the action bar only closes this activity.
		case android.R.id.home:
			finish();
			break;
		default:
			// Unknown items go to the superclass, and its result is returned.
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	public void showCantFindNumberInContactsAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.oops);
		builder.setMessage(R.string.cant_find_phone_in_contacts);
		AlertDialog alert = builder.create();
		alert.show();
	}

	// ************************************************
	// ** AdapterView.OnItemSelectedListener OPTIONS **
	// ************************************************

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Positions 0 and 1 are the empty entries and do nothing; see the list built in
		// initializeAlbumAndSpinner.
		if (position == 2) {
			// Save to Gallery
			saveToGallery();
		} else if (position == 3) {
			// Forward
			forwardAlbum();
		} else if (position == 4) {
			// Print
			printAlbum();
		} else if (position == 5) {
			// Leave this album
			leaveAlbum();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing
	}
}
