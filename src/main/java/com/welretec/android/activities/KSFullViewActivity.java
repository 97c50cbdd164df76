/*
 * Shows an album's files full screen in a swipeable pager, and when the album has more than one
 * file it adds a final call-to-action page. onCreate restores or initializes the thumbnail
 * credentials and bar visibility. It then builds the views at once if the inherited album is
 * already set, or fetches the album by id and builds them in getAlbumWithIdSucceeded. The shared
 * position field follows the selected page and drives the title counter, the comment count and the
 * comment button's target. API results for heart, seen, fetch and leave arrive through one
 * listener, which sends XMPP stanzas, broadcasts album changes or finishes the activity.
 */
package com.welretec.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.welretec.android.R;
import com.welretec.android.api.KSApi;
import com.welretec.android.api.KSApiListener;
import com.welretec.android.data.KSAlbumSpinnerAdapter;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.models.KSAlbumFile;
import com.welretec.android.services.KSXMPPClient;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;
import com.welretec.android.views.KSBoldTextView;
import com.welretec.android.views.KSButton;
import com.welretec.android.views.KSTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class KSFullViewActivity extends KSAlbumActivity implements KSButtonClick, ViewPager.OnPageChangeListener, AdapterView.OnItemSelectedListener {

	final String TAG = "KSFullViewActivity";
	/**
	 * Saved and restored across recreation; true on a first launch, so the action bar starts
	 * hidden until a photo tap shows it.
	 */
	boolean barsHidden;
	
	Menu menu;
	MenuItem abMultiComment, abSingleComment, abSingleBottomPrint, abSingleCall;
	ActionBar bar;
	ImageButton videoButton;
	TextView abTitle, abSingleTopPrint;
	ViewPager viewPager;
	Spinner abSpinner;
	int windowWidth, windowHeight;
	
	/**
	 * thumbSize is the larger screen dimension used in image requests; position is the selected
	 * page index, read by the comment-count and comment-click code.
	 */
	int thumbSize, position;
	/**
	 * Passed into every full-size thumbnail URL that the file fragments build.
	 */
	String thumbToken, thumbUnique;
	
	ImageLoader imgLoader;
	/**
	 * Photo options cache in memory and on disc, while user options use no cache; both fall back
	 * to the default user circle for an empty URI.
	 */
	DisplayImageOptions imgLoaderPhotoOptions, imgLoaderUserOptions;
	
	KSApi api;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A null bundle means a first launch, so credentials come from KSUtils; otherwise the
        // values written in onSaveInstanceState are read back under the same keys.
        if (savedInstanceState == null) {
        	thumbToken = KSUtils.getThumbToken(getApplicationContext());
        	thumbUnique = KSUtils.getThumbUnique(getApplicationContext());
        	barsHidden = true;
        	hearted = false;
        } else {
        	thumbToken = savedInstanceState.getString("thumbToken");
        	thumbUnique = savedInstanceState.getString("thumbUnique");
        	barsHidden = savedInstanceState.getBoolean("barsHidden");
        	hearted = savedInstanceState.getBoolean("hearted");
        }
        
        Intent intent = getIntent();
    	// Page to open on, defaulting to the first file.
    	position = intent.getIntExtra("position", 0);
        
        bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setIcon(R.drawable.ic_launcher);
        
        api = new KSApi(setupApiListener(), getApplicationContext(), null);
        super.setApi(api);
        
        // The single-file title layout is set first so the print view exists for
        // createOptionsMenu; initializeAlbumAndViewPager swaps in the multi layout when there are
        // several files.
        bar.setCustomView(R.layout.ab_custom_title_fullview_single);
    	abSingleTopPrint = (TextView) bar.getCustomView().findViewById(R.id.ab_custom_title_fullview_single_icon);
    	abSingleTopPrint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				printAlbum();
			}
    		
    	});
    	
    	// album comes from the parent class; if it is already known the views are built now,
    	// otherwise the progress indicator shows and the build waits for getAlbumWithIdSucceeded.
    	if (album != null) {
    		setAlbum(album);
    		initializeAlbumAndSpinner();
    		initializeAlbumAndViewPager();
    	} else {
	        setSupportProgressBarIndeterminateVisibility(true);
	        api.getAlbumWithId(albumId);
    	}
    	
    	KSUtils.recordEvent(R.string.km_full_screen_view, getApplicationContext());
    }
	
	private void initializeAlbumAndViewPager() {
		// Multi-file albums get a page-counter title; single-file albums get the album spinner in
		// the custom view set in onCreate.
		if (album.getAlbumFiles().size() > 1) {
			bar.setCustomView(R.layout.ab_custom_title_fullview_multi);
			abTitle = (TextView) bar.getCustomView().findViewById(R.id.ab_custom_title_fullview_multi_text);
		} else {
			abSpinner = (Spinner) bar.getCustomView().findViewById(R.id.ab_custom_title_fullview_single_spinner);
			abSpinner.setAdapter(new KSAlbumSpinnerAdapter(getApplicationContext(), this, R.layout.ab_spinner_list_item, spinnerItems, album, false));
			abSpinner.setOnItemSelectedListener(this);
		}
		// Only writes text for multi-file albums, since abTitle is set only on that branch.
		setTitleText(position);
    	
    	// Reapplies the saved bar visibility, so a rotation keeps the bar hidden or shown.
    	if (barsHidden) bar.hide();
    	else if (!bar.isShowing()) bar.show();
    	
    	// Use the larger screen dimension as the thumbnail size
    	DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        windowWidth = displaymetrics.widthPixels;
        windowHeight = displaymetrics.heightPixels;

    	// For example, a 720 by 1280 display gives thumbSize 1280, so images fit either
    	// orientation.
    	thumbSize = windowHeight > windowWidth ? windowHeight : windowWidth;
    	
    	imgLoader = ImageLoader.getInstance();
        imgLoaderUserOptions = new DisplayImageOptions.Builder()
		  .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		  .showImageForEmptyUri(R.drawable.default_user_circle)
		  .showStubImage(R.drawable.default_user_circle)
		  .build();
        
        imgLoaderPhotoOptions = new DisplayImageOptions.Builder()
  		  .cacheInMemory()
  		  .cacheOnDisc()
  		  .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
  		  .showImageForEmptyUri(R.drawable.default_user_circle)
  		  .showStubImage(R.drawable.transparent)
  		  .build();

        // The content view is set only here, so the pager exists only once an album is available.
        setContentView(R.layout.activity_fullview);
    	viewPager = (ViewPager) findViewById(R.id.fullview_pager);
    	viewPager.setOnPageChangeListener(this);
    	viewPager.setAdapter(new KSAlbumFilePagerAdapter(this, getSupportFragmentManager()));
		// Opens on the intent's position; the title was already set above because selecting the
		// current item may not fire onPageSelected.
		viewPager.setCurrentItem(position);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("thumbToken", thumbToken);
		outState.putString("thumbUnique", thumbUnique);
		outState.putBoolean("barsHidden", barsHidden);
		outState.putBoolean("hearted", hearted);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * The menu is kept so createOptionsMenu can inflate into it later when the album arrives after
	 * this call.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		if (album != null) createOptionsMenu();
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Picks one of three menus: multi-file, own single file with a print item and the title print
	 * icon hidden, or another sender's single file with a call item and the icon shown. Each
	 * includes a comment item whose count view opens comments for the current page.
	 */
	public void createOptionsMenu() {
		if (album.getAlbumFiles().size() > 1) {
			getSupportMenuInflater().inflate(R.menu.activity_fullview_multi, menu);
			abMultiComment = menu.findItem(R.id.menu_ab_item_comment);
		} else {
			// Compares the sender's id with the logged-in user's id; a null sender is treated as
			// another user.
			if (album.getSender() != null && album.getSender().getUserId() == KSPrefs.getInstance(getApplicationContext()).getUser().getUserId()) {
				getSupportMenuInflater().inflate(R.menu.activity_fullview_single_self, menu);
				abSingleTopPrint.setVisibility(View.GONE);
				abSingleBottomPrint = menu.findItem(R.id.menu_ab_item_print);
			} else {
				getSupportMenuInflater().inflate(R.menu.activity_fullview_single, menu);
				abSingleTopPrint.setVisibility(View.VISIBLE);
				abSingleCall = menu.findItem(R.id.menu_ab_item_call);
			}
			abHeart = menu.findItem(R.id.menu_ab_item_heart);
			abSingleComment = menu.findItem(R.id.menu_ab_item_comment);
		}
		
		MenuItem commentsItem = menu.findItem(R.id.menu_ab_item_comment);
    	// Relies on every menu above defining the comment item with an action view holding the
    	// count text.
    	abCommentCount = (TextView) commentsItem.getActionView().findViewById(R.id.actionlayout_comments_dark_count);
    	abCommentCount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCommentsForFile(position);
			}
    	});
    	
    	updateCommentCountForCurrentFile();
	}
	
	public void updateCommentCountForCurrentFile() {
		// The empty-string concatenation turns the count into text; the lookup is valid only while
		// position indexes a file, which onPageSelected checks before calling it.
		if (abCommentCount != null && album != null) abCommentCount.setText(((KSAlbumFile) album.getAlbumFiles().get(position)).getCommentCount() + "");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * One pager page for a single file; the file travels in the fragment arguments as a
	 * Parcelable, so the fragment can be rebuilt from saved state.
	 */
	public static class KSAlbumFileFragment extends Fragment {
		KSFullViewActivity activity;
		KSAlbumFile albumFile;
		
		static KSAlbumFileFragment newInstance(KSAlbumFile albumFile, int position) {
			KSAlbumFileFragment f = new KSAlbumFileFragment();
			Bundle args = new Bundle();
			args.putParcelable("albumFile", albumFile);
			f.setArguments(args);
			return f;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Cached here for image loading and tap handling; onCreateView tries again if this is
			// null.
			activity = (KSFullViewActivity) getActivity();
			albumFile = getArguments().getParcelable("albumFile");
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View fv = inflater.inflate(R.layout.fullview_pager_item, container, false);
			final ImageView imageView = (ImageView) fv.findViewById(R.id.fullview_pager_item_imageview);
			ImageButton videoButton = (ImageButton) fv.findViewById(R.id.fullview_pager_item_video_button);
			final ProgressBar spinner = (ProgressBar) fv.findViewById(R.id.fullview_pager_item_loading);
			
			// Adds pinch zoom and tap detection to the image view.
			final PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
			
			if (albumFile.getFile().isVideo()) videoButton.setVisibility(View.VISIBLE);
	        else videoButton.setVisibility(View.GONE);
			
			videoButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getActivity().getApplicationContext(), KSVideoActivity.class);
		        	// Starts the video screen as a new task without a transition animation,
		        	// passing the file object.
		        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        	intent.putExtra("file", albumFile.getFile());
		        	startActivity(intent);
		        }
			});
			
			// Load the full-size image into the image view
			if (activity == null && getActivity() != null) activity = (KSFullViewActivity) getActivity();
			// Without an activity, the image load and tap handler are skipped and only the loading
			// layout shows.
			if (activity != null) {
				// Requests the "full" variant sized to thumbSize with the activity's token and
				// unique values; loadImage is used with a listener, so the bitmap is placed by
				// hand below.
				activity.imgLoader.loadImage(
						albumFile.getFile().getCustomSizeThumbnail(activity.thumbSize, "full", activity.thumbToken, activity.thumbUnique),
			    		activity.imgLoaderPhotoOptions,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {			
								spinner.setVisibility(View.GONE);
								imageView.setImageBitmap(loadedImage);
								// Once the bitmap is set, the attacher recomputes its zoom matrix
								// for the new drawable; otherwise scaling would use the stub's
								// size.
								attacher.update();
								
								Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
					            imageView.setAnimation(fadeInAnimation);
						        fadeInAnimation.start();
							}
						}
		    	);
				
				attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

					@Override
					public void onPhotoTap(View view, float x, float y) {
						// Tapping the photo flips the shared action bar, which also updates
						// barsHidden.
						activity.toggleActionBar();
					}
			    	
			    });
			}
			
			return fv;
		}
	}
	
	/**
	 * Pages come from the activity's album. getCount adds one page after the files only when there
	 * are several: 3 files give 4 pages (0 to 2 files, 3 the call-to-action), while 1 file gives a
	 * single page.
	 */
	static class KSAlbumFilePagerAdapter extends FragmentStatePagerAdapter {
		KSFullViewActivity activity;
		
		public KSAlbumFilePagerAdapter(KSFullViewActivity activity, FragmentManager fm) {
			super(fm);
			this.activity = activity;
		}

	   	@Override
	   	public int getCount() {
	   		int count = activity.album.getAlbumFiles().size();
	   		if (count > 1) count++;
	   		return count;
	   	}

		@Override
		public Fragment getItem(int position) {
			int albumFilesSize = activity.album.getAlbumFiles().size();
			// position equals the file count only on the extra page, which exists only for
			// multi-file albums.
			if (position == albumFilesSize) return KSCTRFragment.newInstance(activity.album, position);
			else return KSAlbumFileFragment.newInstance((KSAlbumFile) activity.album.getAlbumFiles().get(position), position);
		}
	}
	
	/**
	 * The call-to-action page. It starts with print as its action, then asks the API for a test
	 * variant whose copy, image and action replace the defaults.
	 */
	public static class KSCTRFragment extends Fragment {
		KSFullViewActivity activity;
		KSAlbum album;
		KSApi api;
		KSButton button;
		KSBoldTextView title;
		KSTextView legend;
		ImageView imageView;
		
		String ctaTestName = "photo_view"; // hardcoded
		String action = "print"; // will be overwritten if action is retrieved from api
		
		static KSCTRFragment newInstance(KSAlbum album, int position) {
			KSCTRFragment f = new KSCTRFragment();
			Bundle args = new Bundle();
			args.putParcelable("album", album);
			f.setArguments(args);
			return f;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			activity = (KSFullViewActivity) getActivity();
			album = getArguments().getParcelable("album");
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View cv = inflater.inflate(R.layout.fragment_ctr, container, false);
			
			title = (KSBoldTextView) cv.findViewById(R.id.ctr_title);
			legend = (KSTextView) cv.findViewById(R.id.ctr_legend);
			imageView = (ImageView) cv.findViewById(R.id.ctr_image);
			
			button = (KSButton) cv.findViewById(R.id.ctr_button);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					KSUtils.recordEvent(R.string.km_full_screen_cta_tapped, activity.getApplicationContext());
					// Actions are compared ignoring case; a value other than print or send only
					// records the tap event.
					if (action.equalsIgnoreCase("print")) activity.printAlbum();
					else if (action.equalsIgnoreCase("send")) {
						Intent intent = new Intent(activity.getApplicationContext(), KSMainActivity.class);
	    	        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("sendPhotos", true);
						startActivity(intent);
					}
				}
				
			});
			
			api = new KSApi(setupApiListener(), activity.getApplicationContext(), null);
			// Starts the request whose answer arrives in ctrRequestSucceeded on this fragment's
			// own listener.
			api.startTestForAlbum(album.getAlbumId(), ctaTestName);
			
			return cv;
		}
		
		private KSApiListener setupApiListener() {
			return new KSApiListener() {
				
				@Override
				public void ctrRequestSucceeded(JSONObject resp) {
					try {
						// Each field is replaced only when present, and image_url and action are
						// read only when a copy object exists.
						if (resp.has("copy")) {
							JSONObject copy = resp.getJSONObject("copy");
							if (copy.has("button")) button.setText(copy.getString("button"));
							if (copy.has("title")) title.setText(copy.getString("title"));
							if (copy.has("description")) legend.setText(copy.getString("description"));
							// The returned image path is appended to a fixed host prefix and shown
							// through the activity's shared loader.
							if (resp.has("image_url")) activity.imgLoader.displayImage("http://cdn.example" + resp.getString("image_url"), imageView);
							if (resp.has("action")) action = resp.getString("action");
						}
					} catch (Exception ex) {}
				}
			};
		}
	}

	public void onPageScrollStateChanged(int arg0) {}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	/**
	 * With 3 files, pages 0 to 2 update the title to, for example, "2 of 3" and refresh the
	 * comment count; page 3 records the call-to-action event and hides the bar if it is showing.
	 */
	public void onPageSelected(int position) {
		this.position = position;
		int albumFilesSize = album.getAlbumFiles().size();
		if (position < albumFilesSize) {
			setTitleText(position);
			updateCommentCountForCurrentFile();
		} else {
			KSUtils.recordEvent(R.string.km_full_screen_cta, getApplicationContext());
			if (bar.isShowing()) toggleActionBar();
		}
	}

	/**
	 * The comment and print targets each act only once the album has loaded; other ids go to the
	 * parent handler.
	 */
	public void onButtonClick(View view) {
		KSLog.d(TAG, "Button clicked");
		
		switch (view.getId()) {
			case R.id.actionlayout_comments_dark:
				if (album != null) showCommentsForFile(position);
				break;
			case R.id.menu_ab_item_comment:
				if (album != null) showCommentsForFile(position);
				break;
			case R.id.actionlayout_print:
				if (album != null) printAlbum();
				break;
			case R.id.ab_custom_title_fullview_single_icon:
				if (album != null) printAlbum();
				break;
			default:
				super.onButtonClick(view);
				break;
		}
	}
	
	private void setTitleText(int position) {
		if (album != null && abTitle != null && album.getAlbumFiles().size() > 1) {
			// position is zero-based, so position 1 in a 3-file album reads "2", the of_lc string,
			// then "3".
			abTitle.setText((position + 1) + " " + getString(R.string.of_lc) + " " + album.getAlbumFiles().size());
		}
	}
	
	/**
	 * barsHidden is updated alongside the bar, so the state saved on rotation matches what is on
	 * screen.
	 */
	final void toggleActionBar() {
		if (bar.isShowing()) {
			bar.hide();
			barsHidden = true;
		} else {
			bar.show();
			barsHidden = false;
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		super.onItemSelected(parent, view, position, id);
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		super.onNothingSelected(parent);
	}

	private KSApiListener setupApiListener() {
		return new KSApiListener() {
			
			@Override
			public void heartAlbumSucceded(KSAlbum album) {
				Context context = getApplicationContext();
				String receiptId = KSXMPPClient.heartAlbumAction(context, album);
				KSXMPPClient.deliverStanzaForAction(context, album, receiptId);
				album.broadcastUpdated(getApplicationContext());
				KSUtils.recordEvent(R.string.km_heart_album, getApplicationContext());
			}
			
			@Override
			public void heartAlbumFailed(KSAlbum album) {
				// Reverts the hearted flag for the logged-in user and refreshes the menu so the
				// heart item matches, then broadcasts the change.
				album.changeHearted(false, KSPrefs.getInstance(getApplicationContext()).getUser().userId);
				invalidateOptionsMenu();
				album.broadcastUpdated(getApplicationContext());
			}

			@Override
			public void seenAlbumSucceeded(KSAlbum album) {
				Context context = getApplicationContext();
				// Same receipt-then-deliver order as the heart case, without an update broadcast.
				String receiptId = KSXMPPClient.seenAlbumAction(context, album);
				KSXMPPClient.deliverStanzaForAction(context, album, receiptId);
				KSUtils.recordEvent(R.string.km_seen_album, getApplicationContext());
			}

			@Override
			public void seenAlbumFailed(KSAlbum album) {}

			@Override
			public void getAlbumWithIdSucceeded(KSAlbum album) {
				setSupportProgressBarIndeterminateVisibility(false);
				setAlbum(album);
				createOptionsMenu();
				initializeAlbumAndSpinner();
				initializeAlbumAndViewPager();
		        invalidateOptionsMenu();
			}

			@Override
			public void leaveAlbumWithDeliveryIdSucceeded(long deliveryId) {
				// Sends the activity's own album, not the delivery id, in a local ALBUM_REMOVED
				// broadcast, then closes the screen.
				Intent intent = new Intent("com.welretec.android.action.ALBUM_REMOVED");
		    	intent.putExtra("album", album);
		    	LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		    	finish();
			}
			
		};
	}
}
