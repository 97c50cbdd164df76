/*
 * Renders each album as a timeline row. An album with exactly one file shows one large cropped
 * thumbnail; any other album shows a horizontal strip of smaller thumbnails filled by the inner
 * ThumbnailAdapter. Every row also shows the sender picture, title text, heart state, a relative
 * timestamp and a strip of receiver avatars filled by the inner ReceiverAdapter. Pixel sizes are
 * worked out once in the constructor from the screen width and density scale, and the outer and
 * both inner adapters share them, along with the inflater and image loader options. Click
 * listeners are attached once per inflated row and find their album through a position tag written
 * on each bind.
 */
package com.welretec.android.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.activities.KSAlbumGridActivity;
import com.welretec.android.activities.KSFullViewActivity;
import com.welretec.android.activities.KSSherlockFragmentActivity;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.models.KSAlbumFile;
import com.welretec.android.models.KSAlbumReceiver;
import com.welretec.android.models.KSFile;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSUtils;
import com.welretec.android.views.HorizontalListView;
import com.welretec.android.views.KSAlbumViewHolder;
import com.welretec.android.views.KSCircleImageView;
import com.welretec.android.views.KSMediumTextView;
import com.welretec.android.views.KSPopupToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class KSAlbumsListAdapter extends ArrayAdapter<KSAlbum> {
	private static final String TAG = "KSAlbumsListAdapter";

	/**
	 * Border and spacing are in density-independent units; the constructor multiplies them by
	 * scale to get pixels.
	 */
	private static final int LIST_ITEM_BORDER = 8;
	private static final int MULTI_THUMB_SPACING = 4;

	private int layout;
	private int thumbnailsListLayout;
	private int receiversListLayout;
	private List<KSAlbum> albums;
	private Context context;
	private KSSherlockFragmentActivity activity;
	private LayoutInflater inflater;
	private ContentResolver contentResolver;

	private ImageLoader imgLoader;
	private DisplayImageOptions imgLoaderUserOptions;
	private DisplayImageOptions imgLoaderBigThumbOptions;
	private DisplayImageOptions imgLoaderThumbOptions;

	private int width;
	private int thumbSpacing;
	private int listItemBorder;
	private int sizeBig;
	private int sizeSmall;
	/**
	 * Passed to timeAgoInWords for every row; the constructor sets it to 0 and nothing in this
	 * class changes it.
	 */
	private int timeZoneOffset;
	private float scale;
	
	private long userId;

	/**
	 * Token and unique value are forwarded unchanged to getCustomSizeThumbnail for every thumbnail
	 * URL built here.
	 */
	private String thumbToken;
	private String thumbUnique;
	
	/**
	 * Created on the first receiver tap that has a name, then reused for all later taps in this
	 * adapter's rows.
	 */
	private KSPopupToast recipientToast;

	public KSAlbumsListAdapter(Context context, KSSherlockFragmentActivity activity, List<KSAlbum> albums, int layout, int thumbnailsListLayout, int receiversListLayout, int width, float scale, String thumbToken, String thumbUnique) {
		super(context, layout, albums);
		this.context = context;
		this.activity = activity;
		this.layout = layout;
		this.thumbnailsListLayout = thumbnailsListLayout;
		this.receiversListLayout = receiversListLayout;
		this.albums = albums;
		this.width = width;
		this.scale = scale;
		this.thumbToken = thumbToken;
		this.thumbUnique = thumbUnique;

		// Example with width 480 and scale 1.5: border is round(12.0) = 12, spacing is round(6.0)
		// = 6, sizeBig is 480 - 24 = 456 pixels and sizeSmall is 456 - 36 = 420 pixels.
		listItemBorder = Math.round(LIST_ITEM_BORDER * scale);
		thumbSpacing = Math.round(MULTI_THUMB_SPACING * scale);
		// The big thumbnail is a square of this side, leaving one border on each side of the row.
		sizeBig = width - (listItemBorder*2);
		sizeSmall = (sizeBig - (listItemBorder*3));

		userId = KSUtils.getCurrentUserId(context);
		
		contentResolver = context.getContentResolver();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		imgLoader = ImageLoader.getInstance();
		imgLoaderUserOptions =  new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.cacheInMemory().cacheOnDisc()
				.showImageForEmptyUri(R.drawable.default_user_circle)
				.showStubImage(R.drawable.default_user_circle)
				.build();
		imgLoaderBigThumbOptions =  new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.cacheInMemory().cacheOnDisc()
				.showImageForEmptyUri(R.drawable.placeholder)
				.showStubImage(R.drawable.placeholder)
				.build();
		imgLoaderThumbOptions =  new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showImageForEmptyUri(R.drawable.placeholder_sm)
				.showStubImage(R.drawable.placeholder_sm)
				.build();

		timeZoneOffset = 0;
	}
	
	/**
	 * Clears and refills the same list instance that was given to ArrayAdapter, so the superclass
	 * count and this adapter's lookups keep reading one list.
	 */
	public void setAlbums(List<KSAlbum> albums) {
		this.albums.clear();
		this.albums.addAll(albums);
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		KSAlbum album = (KSAlbum) albums.get(position);
		final KSAlbumViewHolder holderView;

		// CONVERTVIEW IS NULL OR THE WRONG ITEM
		if (convertView == null || (convertView != null && convertView.getTag() == null)) {

			// ASSIGN A NEW INFLATEVIEW
			convertView = inflater.inflate(layout, null);
			// A recycled view without a tag is treated like a missing one and inflated afresh, so
			// every reused row can be cast to KSAlbumViewHolder below.
			holderView = new KSAlbumViewHolder();

			// BIG THUMBNAIL
			holderView.videoOverlay = (ImageView) convertView.findViewById(R.id.timeline_item_thumbnail_video_overlay);
			holderView.bigThumbnail = (ImageView) convertView.findViewById(R.id.timeline_item_big_thumbnail);
			// Fixes the big thumbnail to a sizeBig square, for example 456 by 456 pixels in the
			// constructor's example.
			holderView.bigThumbnail.setLayoutParams(new FrameLayout.LayoutParams(sizeBig, sizeBig));
			holderView.bigThumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This listener stays on the row across rebinds, so it reads the current
					// position from the tag each single-file bind writes onto the thumbnail rather
					// than a captured value, and opens the full view at file 0.
					int position = (Integer) v.getTag();
					KSLog.d(TAG, "onClick for file_id = " + albums.get(position).getAlbumFiles().get(0).getFile().getId());
					Intent intent = new Intent(context, KSFullViewActivity.class);
					intent.putExtra("album", (Parcelable) albums.get(position));
					intent.putExtra("position", 0);
					context.startActivity(intent);
				}
			});

			// REGION: Timeline Meta Data
			holderView.header = convertView.findViewById(R.id.timeline_item_header);
			holderView.header.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					Intent intent;
					// Albums with more than one file open the grid; albums with one or zero files
					// open the full view at position 0.
					if (albums.get(position).getAlbumFiles().size() > 1) {
						intent = new Intent(context, KSAlbumGridActivity.class);
						intent.putExtra("album", (Parcelable) albums.get(position));
						context.startActivity(intent);
					} else {
						intent = new Intent(context, KSFullViewActivity.class);
						intent.putExtra("album", (Parcelable) albums.get(position));
						intent.putExtra("position", 0);
						context.startActivity(intent);
					}

					KSLog.d(TAG, "onClick for album title = " + albums.get(position).getTitle());
				}
			});
			
			holderView.senderPicture = (ImageView) convertView.findViewById(R.id.timeline_item_sender_picture);
			holderView.albumText = (KSMediumTextView) convertView.findViewById(R.id.timeline_item_text);
			holderView.albumText.setCustomTypeface(convertView.getContext());

			// THUMBNAILS LIST VIEW
			holderView.thumbnailsListView = (HorizontalListView) convertView.findViewById(R.id.timeline_item_thumbnails_listview);
			holderView.thumbnailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Intent intent = new Intent(context, KSFullViewActivity.class);
					// Each thumbnail view carries its album as tag, set in
					// ThumbnailAdapter.getView, and the tapped index in the strip becomes the
					// starting position in the full view.
					intent.putExtra("album", (KSAlbum) v.getTag());
					intent.putExtra("position", position);
					context.startActivity(intent);
				}
			});
			// Created once per row and changed on each multi-file bind instead of allocating new
			// params every time.
			holderView.thumbListLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sizeSmall);

			// REGION: Timeline Action Icons
			holderView.heart = (CheckBox) convertView.findViewById(R.id.timeline_item_heart);
			
			// REGION: Timeline Receivers Data
            holderView.receiversListView = (HorizontalListView) convertView.findViewById(R.id.timeline_item_receivers_listview);

            // REGION: Timeline Meta Data
			holderView.timestamp = (TextView) convertView.findViewById(R.id.timeline_item_timestamp);

			//  SAVE THE INFLATEVIEW CONTENTS INTO VIEWHOLDER
			convertView.setTag(holderView);

		// CONVERTVIEW IS CORRECT ITEM
		} else {
			holderView = (KSAlbumViewHolder) convertView.getTag();
		}
		
		// 1: single big thumbnail, 3: horizontal list of thumbnails
		if (album.getAlbumFiles().size() == 1) {
			// Exactly one file selects type 1; any other count, including zero, selects type 3, so
			// an empty album gets an empty thumbnail strip.
			holderView.type = 1;
		} else {
			holderView.type = 3;
		}

		holderView.position = position;
		switch (holderView.type) {
		    case 1:
		    	holderView.bigThumbnail.setVisibility(View.VISIBLE);
		    	holderView.thumbnailsListView.setVisibility(View.GONE);

		    	// Written on each single-file bind so the big thumbnail's click listener resolves
		    	// the album now shown in this row.
		    	holderView.bigThumbnail.setTag(position);
		    	
		    	if (album.getAlbumFiles().size() > 0) {
			    	// The first file's type decides whether the play overlay covers the big
			    	// thumbnail, whose URL asks for a crop of sizeBig pixels.
			    	KSAlbumFile firstFilesRel = album.getAlbumFiles().get(0);
			        if (firstFilesRel.getFile().isVideo()) {
			        	holderView.videoOverlay.setVisibility(View.VISIBLE);
			        } else {
			        	holderView.videoOverlay.setVisibility(View.GONE);
			        }
			        // Display Image
			        imgLoader.displayImage(album.getAlbumFiles().get(0).getFile().getCustomSizeThumbnail(sizeBig, "crop", thumbToken, thumbUnique), holderView.bigThumbnail, imgLoaderBigThumbOptions);
		    	}
		    	break;
		    case 3:
		        holderView.bigThumbnail.setVisibility(View.GONE);
		    	holderView.thumbnailsListView.setVisibility(View.VISIBLE);
		    	// The overlay belongs to the big thumbnail, so it is hidden here in case a
		    	// recycled single-file row left it visible.
		    	holderView.videoOverlay.setVisibility(View.GONE);

		    	// A new ThumbnailAdapter is built on every bind because a recycled row may now
		    	// show a different album.
		    	holderView.thumbnailsListView.setAdapter(new ThumbnailAdapter(context, thumbnailsListLayout, album));

				// Top margin is half the border, for example 12 / 2 = 6 pixels; the height stays
				// sizeSmall.
				holderView.thumbListLayoutParams.setMargins(0, listItemBorder / 2, 0, 0);
				holderView.thumbnailsListView.setLayoutParams(holderView.thumbListLayoutParams);
		        break;		        
		}

		// SET THE CONTENT VIEWS
		holderView.header.setTag(position);

		// The user options show the default circle both for an empty URL and while the image
		// loads.
		imgLoader.displayImage(album.getSender().getProfilePic(), holderView.senderPicture, imgLoaderUserOptions);
		holderView.albumText.setText(Html.fromHtml(getAlbumText(album)));

		holderView.heart.setTag(album);
		// The current user's own member entry decides the checkbox; see hasUserHeartedAlbum for
		// how a match is found.
		holderView.heart.setChecked(hasUserHeartedAlbum(userId, album.getMembers()));

		holderView.timestamp.setText(
				KSUtils.timeAgoInWords(album.getCreatedAt(), timeZoneOffset));

		// Setting the receivers list.
		ArrayList<KSAlbumReceiver> adjustedReceivers = new ArrayList<KSAlbumReceiver>(album.getMembers());
		// Removing from a copy keeps the loop over the album's own member list undisturbed; each
		// member for which isSender matches the sender's id is dropped, leaving only receivers for
		// the avatar strip.
		for (KSAlbumReceiver recipient : album.getMembers()) {
			if (recipient.isSender(album.getSender().userId)) {
				adjustedReceivers.remove(recipient);
			}
		}
		holderView.receiversListView.setAdapter(new ReceiverAdapter(context, receiversListLayout, adjustedReceivers));

		// The listener is replaced on every bind. Only receivers with a stored name, that is
		// non-shell users, get a toast. Each adapter builds its own toast the first time one is
		// needed.
		holderView.receiversListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// Reads the ReceiverViewHolder that ReceiverAdapter tags on each receiver view;
				// views whose name was left null get no toast.
				ReceiverViewHolder recipientView = (ReceiverViewHolder) view.getTag();
				if (recipientView.receiverName != null) {
					if (recipientToast == null) {
						recipientToast = new KSPopupToast(context);
					}
					int[] location = new int[2];
					// The tapped view's on-screen coordinates place the toast next to that avatar.
					view.getLocationOnScreen(location);

					recipientToast.show(recipientView.receiverName, location);
				}
			}
		});

		return convertView;
	}

	// Text (Description) for timeline
	private String getAlbumText(KSAlbum album) {
		// The generated title is rendered as HTML by getView.
		return album.generateTitle(context);
	}

	/**
	 * The first recipient with a non-null user whose id equals userId decides: true if that one
	 * has hearted, false otherwise, and later matches are not looked at; no match gives false.
	 * Example: recipients [null user, user 7 not hearted, user 7 hearted] with userId 7 gives
	 * false.
	 */
	private boolean hasUserHeartedAlbum(long userId, ArrayList<KSAlbumReceiver> recipients) {
		for (KSAlbumReceiver recipient : recipients) {
			if (recipient.getUser() == null || userId != recipient.getUser().getUserId()) {
				continue;
			}
			if (recipient.hasHearted()) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Fills the receiver avatar strip of one album row; the outer getView creates a fresh instance
	 * on every bind.
	 */
	private class ReceiverAdapter extends ArrayAdapter<KSAlbumReceiver> {
		private List<KSAlbumReceiver> receivers;

		public ReceiverAdapter(Context context, int layout, List<KSAlbumReceiver> receivers) {
			super(context, layout, receivers);
			this.receivers = receivers;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			KSAlbumReceiver recipient = receivers.get(position);
			ReceiverViewHolder holderView;

			if (convertView == null) {
				convertView = inflater.inflate(receiversListLayout, null);

				holderView = new ReceiverViewHolder();
				holderView.picture = (KSCircleImageView) convertView.findViewById(R.id.timeline_receiver_picture);
				holderView.heart = (ImageView) convertView.findViewById(R.id.timeline_receiver_heart);

				convertView.setTag(holderView);
			} else {
				holderView = (ReceiverViewHolder) convertView.getTag();
			}

			// Setting user name for toast, if the user is real and not just
			// a shell. Set on every bind because a recycled row may hold another receiver's name.
			holderView.receiverName = null;
			if (recipient.getUser() != null && (!recipient.getUser().isShell())) {
				holderView.receiverName = recipient.getUser().getFullName();
			}

			// Read for each receiver view so the current user is never dimmed as unseen.
			long currentUserId = KSUtils.getCurrentUserId(context);

			// Opacity and heart are reset first because a recycled view may still hold the
			// previous receiver's state.
			holderView.picture.setAlpha(255);
			holderView.heart.setVisibility(View.GONE);

			// Hearted receivers show the heart at full opacity; receivers who have not seen the
			// album and are not the current user are dimmed to 130 of 255; the rest show at full
			// opacity. The picture is loaded only when the receiver has a user.
			if (recipient.hasHearted()) {
				holderView.heart.setVisibility(View.VISIBLE);
				if (recipient.getUser() != null) {
					imgLoader.displayImage(recipient.getUser().getProfilePic(), holderView.picture, imgLoaderUserOptions);
				}
			} else if (!recipient.hasSeen() && (recipient.getUser() == null || recipient.getUser().getUserId() != currentUserId)) {
				// Receivers who haven't seen the album yet are dimmed
				if (recipient.getUser()!=null) {
					holderView.picture.setAlpha(130);
					imgLoader.displayImage(recipient.getUser().getProfilePic(), holderView.picture, imgLoaderUserOptions);
				}
			} else if (recipient.getUser() != null) {
				imgLoader.displayImage(recipient.getUser().getProfilePic(), holderView.picture, imgLoaderUserOptions);
			}

			return convertView;
		}
	}
	
	/**
	 * Tag of each receiver view; receiverName stays null for receivers without a user or whose
	 * user is a shell, and the outer click listener skips the toast for those.
	 */
	public static class ReceiverViewHolder {
		public KSCircleImageView picture;
		public ImageView heart;
		public String receiverName = null;
	}
	
	/**
	 * Fills the multi-file strip of one album row, sizing each cell so the strip has outer borders
	 * and even gaps between images.
	 */
	private class ThumbnailAdapter extends ArrayAdapter<KSAlbumFile> {
		private List<KSAlbumFile> files;
		private KSAlbum album;

		public ThumbnailAdapter(Context context, int layout, KSAlbum album) {
			super(context, layout, album.getAlbumFiles());
			this.album = album;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Looks up the file in the album's own file list, the same list handed to ArrayAdapter
			// for the count.
			KSAlbumFile albumFile = (KSAlbumFile) album.getAlbumFiles().get(position);
			KSFile file = albumFile.getFile();

			if (convertView == null) {
				convertView = inflater.inflate(thumbnailsListLayout, null);
			}

			ImageView thumbnail = (ImageView) convertView.findViewById(R.id.timeline_item_thumbnail);
	        ImageView videoOverlay = (ImageView) convertView.findViewById(R.id.timeline_item_thumbnail_video_overlay);
	        if (file.isVideo()) {
	        	videoOverlay.setVisibility(View.VISIBLE);
	        } else {
	        	videoOverlay.setVisibility(View.GONE);
	        }
			
			FrameLayout.LayoutParams lp;
			// With border 12, spacing 6 and sizeSmall 420: the first cell is 438 wide with 18 left
			// padding, middle cells are 426 with 6 left padding, and the last is 444 with 6 left
			// and 18 right padding, so each image area stays 420. With two files the second takes
			// the last-cell branch.
			if (position == 0) {
				lp = new FrameLayout.LayoutParams(sizeSmall + thumbSpacing + listItemBorder, sizeSmall);
				thumbnail.setPadding(thumbSpacing + listItemBorder, 0, 0, 0);
			} else if (position == album.getAlbumFiles().size()-1) {
				lp = new FrameLayout.LayoutParams(sizeSmall + (thumbSpacing * 2) + listItemBorder, sizeSmall);
				thumbnail.setPadding(thumbSpacing, 0, thumbSpacing + listItemBorder, 0);
			} else {
				lp = new FrameLayout.LayoutParams(sizeSmall + thumbSpacing, sizeSmall);
				thumbnail.setPadding(thumbSpacing, 0, 0, 0);
			}

			thumbnail.setLayoutParams(lp);
			
			// Requests a sizeSmall crop and shows the small placeholder while loading or for an
			// empty URL.
			imgLoader.displayImage(file.getCustomSizeThumbnail(sizeSmall, "crop", thumbToken, thumbUnique), thumbnail, imgLoaderThumbOptions);
			// The outer getView's strip click listener reads this album tag.
			convertView.setTag(album);
			
			return convertView;
		}
	}
}
