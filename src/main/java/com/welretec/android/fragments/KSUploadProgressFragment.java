/*
 * Shows upload progress for a set of media items by listening for upload broadcasts and keeping a
 * pager of thumbnails, a progress bar, a counter and rotating tips in step with them.
 * onActivityCreated reads the items and an optional album from the arguments and registers the
 * receiver. If an album is given, it goes straight to the completion screen; otherwise it builds
 * the pager adapter. The receiver advances itemUploadIndex on each start broadcast. On a finish
 * broadcast, once that counter reaches the item count, it replaces this fragment with
 * KSProgressCompleteFragment. onDestroyView unregisters the receiver.
 */
package com.welretec.android.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.welretec.android.R;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.models.KSMediaItem;
import com.welretec.android.services.KSMediaUploadService;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSUtils;
import com.welretec.android.views.KSBoldTextView;
import com.welretec.android.views.KSSeekBar;
import com.welretec.android.views.KSTextView;
import com.welretec.android.views.KSViewPager;

import java.util.ArrayList;

public class KSUploadProgressFragment extends KSFragment {
	protected static final String TAG = "KSUploadProgressFragment";
	
	// Views
	private KSViewPager viewPager;
	private ImageButton cancelButton;
	private KSSeekBar seekBar;
	private KSTextView sendingCountTextView;
	private KSBoldTextView tipsTextView;
	private ArrayList<String> tips = new ArrayList<String>();
	
	// BroadcastReceiver and IntentFilter
	private BroadcastReceiver broadcastReceiver;
	private IntentFilter intentFilter;
	
	/**
	 * Overwritten from the arguments in onActivityCreated; it may be null when only an album is
	 * passed, a case showUploadProgressComplete allows for.
	 */
	private ArrayList<KSMediaItem> selectedMediaItems;
	
	// View Pager stuff
	private ViewPagerAdapter viewPagerAdapter;
	
	// Keep track of which media item is uploading
	private int itemUploadIndex = 1;
	
	// Alert Dialog
	private AlertDialog cancelDialog;
	
	// Album
	private KSAlbum album;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fresh start gets an empty list; a restore reads the items and album back under the
		// same keys the arguments use.
		if (savedInstanceState == null) {
			selectedMediaItems = new ArrayList<KSMediaItem>();
		} else {
			selectedMediaItems = savedInstanceState.getParcelableArrayList("mediaItems");
			album = savedInstanceState.getParcelable("album");
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_progress_upload, null);
		
		viewPager = (KSViewPager) v.findViewById(R.id.fragment_progress_viewpager);
		// Keeps two pages on each side of the current one alive, so thumbnails next to the
		// uploading item stay loaded.
		viewPager.setOffscreenPageLimit(2);
		
		seekBar = (KSSeekBar) v.findViewById(R.id.fragment_progress_seekbar);
		
		// The seek bar only displays progress on this screen
		seekBar.setEnabled(false);
		
		sendingCountTextView = (KSTextView) v.findViewById(R.id.sending_count_textview);
		tipsTextView = (KSBoldTextView) v.findViewById(R.id.sending_tips_textview);
		
		cancelButton = (ImageButton) v.findViewById(R.id.sending_cancel_imagebutton);
		
		return v;
	}
	
	@Override
	public boolean onBackPressed() {
		// While the start counter is below the item count, back opens the cancel dialog and
		// returns false; otherwise it returns true.
		if (itemUploadIndex < selectedMediaItems.size()) {
			showCancelDialog();
			return false;
		}
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// Hide the normal ActionBar
		getSherlockActivity().getSupportActionBar().hide();
		
		
		// Dismiss keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard using a window token from this layout, and setSoftInputMode keeps it
		// hidden for this window.
		imm.hideSoftInputFromWindow(sendingCountTextView.getWindowToken(), 0);
		getActivity().getWindow().setSoftInputMode(
		      WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		setupBroadcastReceiver();
		// Registered with the upload permission, so only broadcasts from senders holding
		// KSMediaUploadService.UPLOAD_PERMISSION are delivered.
		getActivity().registerReceiver(broadcastReceiver, intentFilter, KSMediaUploadService.UPLOAD_PERMISSION, null);
		
		
		// The arguments replace anything restored in onCreate.
		selectedMediaItems = getArguments().getParcelableArrayList("mediaItems");
		album = getArguments().getParcelable("album");
		
		// With an album the counter shows its file count as both numbers, e.g. 5 files reads 5 of
		// 5, and the completion screen is shown at once.
		if (album != null) {
			sendingCountTextView.setText(
					getActivity().getString(R.string.sending_n_of_n,
							album.getAlbumFiles().size(), album.getAlbumFiles().size()));
			showUploadProgressComplete();
		} else {
			sendingCountTextView.setText(
					getActivity().getString(R.string.sending_n_of_n, 1, selectedMediaItems.size()));
			viewPagerAdapter = new ViewPagerAdapter(getFragmentManager());
			// The adapter is attached to the pager in setAdapterTask.onPostExecute, on the main
			// thread.
			new setAdapterTask().execute();
		}
		
		// set up the tips
		tips.add(getActivity().getString(R.string.progress_tip_comment));
		tips.add(getActivity().getString(R.string.progress_tip_heart));
		tips.add(getActivity().getString(R.string.progress_tip_save));
		tips.add(getActivity().getString(R.string.progress_tip_forward));
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showCancelDialog();
			}
		});

	}
	
	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(broadcastReceiver);
		super.onDestroyView();
	}
	
	private void showCancelDialog() {
		// A new dialog is built on every call and kept in cancelDialog so
		// showUploadProgressComplete can dismiss it.
		cancelDialog = new AlertDialog.Builder(getActivity()).create();
		
		cancelDialog.setTitle(getString(R.string.cancel_alert_title));
		cancelDialog.setMessage(getString(R.string.cancel_alert_body));

		// Don't cancel
		cancelDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No does nothing beyond the dialog closing itself.
				return;
			}
		});
		// Cancel Upload
		cancelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Broadcasts the cancel action, then restarts KSMainActivity; NEW_TASK with
				// CLEAR_TASK drops the activities already in the task, this screen included.
				Intent cancelUploadIntent = new Intent("com.welretec.android.action.CANCEL_ALBUM_UPLOAD");
				getActivity().sendBroadcast(cancelUploadIntent);
				Intent jumpToLauncherIntent = new Intent(getActivity().getApplicationContext(), KSMainActivity.class);
				// Start the main activity in a fresh task
				jumpToLauncherIntent.addCategory(Intent.CATEGORY_HOME);
				jumpToLauncherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				getActivity().startActivity(jumpToLauncherIntent);
			}
		});
		cancelDialog.show();
	}
	
	private void setupBroadcastReceiver() {
		broadcastReceiver = new BroadcastReceiver() {
			// Tip position, kept across broadcasts for the lifetime of this receiver and starting
			// on the first tip.
			int commentsIndex = 0;
			@Override
			public void onReceive(Context context, Intent intent) {
				KSLog.d(TAG, "uploadprogress receiver received this action: " + intent.getAction());
				KSMediaItem mediaItem = intent.getParcelableExtra("mediaItem");
				if (intent.getAction().equals("com.welretec.android.action.ITEM_UPLOAD_PROGRESS")) {
					// The bar is set straight from the item's own progress value.
					seekBar.setProgress(mediaItem.getProgress());
				}
				else if(intent.getAction().equals("com.welretec.android.action.ITEM_UPLOAD_STARTING")) {
					// Counts start broadcasts from an initial 1, even when the item extra is
					// missing.
					itemUploadIndex++;
					if (mediaItem != null) {
						// This is -1 when no selected item shares the broadcast item's media id.
						int index = getIndexOfMediaItem(mediaItem);
						Log.d(TAG, "Index of this item:" + index);
						// The page position equals the item index, since page p shows item p.
						viewPager.setCurrentItem(index, true);
						Log.d(TAG, "Index of next item:" + index);
						
						seekBar.setProgress(0);
						// The tip advances only once the item index exceeds the tip count of 4:
						// index 5 with commentsIndex 3 wraps to 0, while index 2 keeps the current
						// tip.
						if (index > tips.size()) {
							if (commentsIndex < tips.size()-1) {
								commentsIndex++;
							} else {
								commentsIndex = 0;
							}
						}
						tipsTextView.setText(tips.get(commentsIndex));
						if (getActivity() != null) {
							// Shows a 1-based position, so index 0 reads 1 of N; skipped while the
							// fragment is detached.
							sendingCountTextView.setText(
									getActivity().getString(R.string.sending_n_of_n, (index + 1), selectedMediaItems.size()));
						}
					}
				}
				else if(intent.getAction().equals("com.welretec.android.action.ITEM_UPLOAD_FAILED")) {
					// Failures are not handled on this screen
				}
				else if(intent.getAction().equals("com.welretec.android.action.ITEM_UPLOAD_FINISHED")) {
					Log.d(TAG, "itemUploadndex:" + itemUploadIndex + ", selectedMediaItems.size:" + selectedMediaItems.size());
					// The getActivity check keeps the fragment transaction from being built while
					// detached.
					if (itemUploadIndex >= selectedMediaItems.size() && getActivity() != null) {
						showUploadProgressComplete();
					}
				} else {
					KSLog.w(TAG, "mediaItemsLoadedReceiver received this action: " + intent.getAction());
				}

			}
		};

		intentFilter = new IntentFilter();
		intentFilter.addAction("com.welretec.android.action.ITEM_UPLOAD_PROGRESS");
		intentFilter.addAction("com.welretec.android.action.ITEM_UPLOAD_STARTING");
		intentFilter.addAction("com.welretec.android.action.ITEM_UPLOAD_FAILED");
		intentFilter.addAction("com.welretec.android.action.ITEM_UPLOAD_FINISHED");
	}
	
	public void showUploadProgressComplete() {
		// Dismisses an open cancel dialog so it does not stay above the completion screen.
		if (cancelDialog != null && cancelDialog.isShowing()) {
			cancelDialog.dismiss();
		}
		// go to completed screen
		Fragment progressFragment = new KSProgressCompleteFragment();
		Bundle args = new Bundle();
		// An album with no item list passes the album's file count; otherwise the selected item
		// count is passed, e.g. 3 items gives 3 even when an album is set.
		if (album != null && selectedMediaItems == null) {
			args.putInt("count", album.getAlbumFiles().size());
		} else if (album != null && selectedMediaItems != null) {
			args.putInt("count", selectedMediaItems.size());
		} else {
			args.putInt("count", selectedMediaItems.size());
		}

		// Printing details are copied through only when the arguments mark the upload as printing.
		if (getArguments().getBoolean("printing")) {
			args.putBoolean("printing", true);
			args.putString("storeName", getArguments().getString("storeName"));
			args.putParcelableArrayList("recipients", getArguments().getParcelableArrayList("recipients"));
		}

		progressFragment.setArguments(args);
		
		FragmentTransaction progressFT = getActivity().getSupportFragmentManager().beginTransaction();
		
		// Enter and exit slides for the replace, followed by the reverse pair used when the back
		// stack pops it.
		progressFT.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
		
		// Replaces whatever fills the activity's content view, under a tag for later lookup.
		progressFT.replace(android.R.id.content, progressFragment, "uploadprogress_complete");
		progressFT.commit();
	}
	
	private int getIndexOfMediaItem(KSMediaItem item) {
		int mediaItemIndex = -1;
		for (int i = 0; i < selectedMediaItems.size(); i++) {
			KSMediaItem currentItem = selectedMediaItems.get(i);
			// Media ids are compared with ==, and the first match wins.
			if (currentItem.getMediaId() == item.getMediaId()) {
				mediaItemIndex = i;
				break;
			}
		}
		return mediaItemIndex;
	}
	
	public static class ImageFragment extends Fragment {
		
		/**
		 * Set by the adapter through setMediaItem right after construction; onActivityCreated
		 * loads its thumbnail.
		 */
		private KSMediaItem mediaItem;
		ImageView imageView;
		
		@Override public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState)
		{
			View v = inflater.inflate(R.layout.fragment_progress_mediaitem, null);
			imageView = (ImageView) v.findViewById(R.id.fragment_progress_media_imageview);
			
			
			
			return v;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			
			super.onActivityCreated(savedInstanceState);
			
			// Thumbnail is sized from the progress dimensions; a null result leaves the image view
			// empty.
			Bitmap thumbnail = KSUtils.getThumbnailForMediaItem(getActivity(), mediaItem, 
					getResources().getDimensionPixelSize(R.dimen.progress_thumbnail_width), 
					getResources().getDimensionPixelSize(R.dimen.progress_thumbnail_height));
			
			if (thumbnail != null) {
				imageView.setImageBitmap(thumbnail);
			}
		}
		
		public void setMediaItem(KSMediaItem mediaItem) {
			this.mediaItem = mediaItem;
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Clears the drawable so the view drops its reference to the thumbnail bitmap.
			if (imageView != null) imageView.setImageDrawable(null);
		}
		
	}
	/**
	 * Builds one ImageFragment per selected item, page p showing item p; FragmentStatePagerAdapter
	 * may destroy pages away from the current one and call getItem again later.
	 */
	class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	KSMediaItem mediaItem = selectedMediaItems.get(position);
        	
        	ImageFragment imageFragment = new ImageFragment();
        	
        	imageFragment.setMediaItem(mediaItem);
        	
            return imageFragment;
        }

        @Override
        public int getCount() {
            return selectedMediaItems.size();
        }

    }
	
	
	/**
	 * Its background step is empty; onPostExecute then attaches the adapter on the main thread
	 * after onActivityCreated has returned.
	 */
	private class setAdapterTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			viewPager.setAdapter(viewPagerAdapter);
			// The pager starts on the first page, which shows item 0.
			viewPager.setCurrentItem(0, false);
			Log.d(TAG, "Index of first item:0");
        }
		
		
	}

}
