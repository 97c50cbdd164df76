package com.welretec.android.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welretec.android.models.KSMediaItem;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class KSMediaItemLoader extends AsyncTaskLoader<List<?>> {

	private Context context;
	private static final String TAG = "KSMediaItemLoader";
	private static final String FILE_SCHEME = "file://";
	public static final String MEDIA_DONE_LOADING = "com.welretec.android.action.MEDIA_DONE_LOADING";
	public static final String MEDIA_PROGRESS_LOADING = "com.welretec.android.action.MEDIA_PROGRESS_LOADING";
	private List<KSMediaItem> mediaItems;
	

	public KSMediaItemLoader(Context context) {
		super(context);
		this.context = context;
	}

	// This is where the bulk of our work is done. This function is called in a
	// background thread and should perform all of computation/loading of data.
	@Override
	public List<?> loadInBackground() {
		
		List<KSMediaItem> mediaItems = new ArrayList<KSMediaItem>();
		List<KSMediaItem> tempMediaItems = new ArrayList<KSMediaItem>();
		
		// Without external storage an empty list is returned and no progress broadcast is sent.
		if (!KSUtils.isExternalStorageAvailable()) {
			return mediaItems;
		}
		
		ContentResolver cr = getContext().getContentResolver();
		
		KSLog.i(TAG, "loadInBackground() called for ALL MEDIA ITEMS!");
		
		String date_modified = "date_modified";
		String datetaken = "datetaken";
		String mime_type = "mime_type";
		String data = "_data";
		String id = "_id";
		String latitude = "latitude";
		String longitude = "longitude";
		
		//Start the load action for all system photos and videos
		long startLoadAndJoinCursorsTime = System.currentTimeMillis();
		Cursor imageCursor = cr.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				new String[] { 
						id, 
						data, 
						mime_type, 
						datetaken,
						date_modified,
						latitude, 
						longitude 
				}, 
				null, 
				null,
				datetaken + " DESC");
		
		Cursor videoCursor = cr.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
				new String[] { 
						id, 
						data, 
						mime_type, 
						datetaken, 
						date_modified,
						latitude, 
						longitude
				},
				null,
				null,
				datetaken + " DESC");
	
		long endLoadAndJoinCursorsTime = System.currentTimeMillis();
		Log.d(TAG, "Time(millisecs) to load and join both cursors:" + (endLoadAndJoinCursorsTime - startLoadAndJoinCursorsTime));
		Log.d(TAG, "Image cursor count:" + imageCursor.getCount() + ", video cursor count:" + videoCursor.getCount());
		
		//Prep to load media items in progress bar update batch sizes
		int progressCount = 0;
		
		//Prep date grouping algorithm and vars
		int dateGroupListIndex = 1;
		Calendar previousDateGroup = null;
		
		//Merge the two cursors, both sorted newest first, by always taking the newer of the two next rows
		Cursor tempCursor;
		
		// Merges two cursors that are both sorted newest first. Each pass advances both, keeps the
		// newer row and steps the other back, so its next moveToNext lands on the same row again.
		// Example: images at 9 and 5, a video at 7. Pass one yields 9, pass two 7, pass three 5,
		// and one more pass moves the image cursor past its end. On equal datetaken the image row
		// wins.
		while( (!imageCursor.isAfterLast() || !videoCursor.isAfterLast()) ) {
			
			if (!imageCursor.isAfterLast() && !videoCursor.isAfterLast()) {
				
				//Advance both cursors, then keep the newer row and step the other cursor back
				imageCursor.moveToNext();
				videoCursor.moveToNext();
				
				if (imageCursor.isAfterLast()) {
					tempCursor = videoCursor;
				} else if (videoCursor.isAfterLast()) {
					tempCursor = imageCursor;
				} else {
					
					long imageDateTaken = imageCursor.getLong(imageCursor.getColumnIndex(datetaken));
					long videoDateTaken = videoCursor.getLong(videoCursor.getColumnIndex(datetaken));
					
					//Reset the cursor whose row wasn't taken, to compare it again in the next pass;
					//from the first row this moves it before the first row
					if (imageDateTaken >= videoDateTaken) {
						tempCursor = imageCursor;
						videoCursor.moveToPrevious();
					} else {
						tempCursor = videoCursor;
						imageCursor.moveToPrevious();
					}
				}
				
			} else {
				
				//If either cursor is afterLast, only move the other one
				if (imageCursor.isAfterLast() && videoCursor.isAfterLast()) {
					break;
				}
				if (imageCursor.isAfterLast()) {
					tempCursor = videoCursor;
				} else {
					tempCursor = imageCursor;
				}
				tempCursor.moveToNext();
			}
			
			if (!tempCursor.isAfterLast()) {
				//Increment progress count
				progressCount += 1;
				
				String mimeTypeStr = tempCursor.getString(tempCursor.getColumnIndex(mime_type));
				// A null MIME type is treated as an image.
				boolean isVideo = (mimeTypeStr != null) && mimeTypeStr.toLowerCase().startsWith("video") ? true : false;
				long mediaId = tempCursor.getLong(tempCursor.getColumnIndex(id));
				
				Uri imageUri = Uri.parse(tempCursor.getString(tempCursor.getColumnIndex(data)));
				long dateModified = tempCursor.getLong(tempCursor.getColumnIndex(date_modified));
				// date_modified is in seconds and datetaken in milliseconds. Multiplying puts both
				// in milliseconds; for example, 1,000 becomes 1,000,000.
				dateModified = dateModified * 1000;
				long dateTaken = tempCursor.getLong(tempCursor.getColumnIndex(datetaken));
				double latitudeVal = tempCursor.getDouble(tempCursor.getColumnIndex(latitude));
				double longitudeVal = tempCursor.getDouble(tempCursor.getColumnIndex(longitude));			
				
				// _data holds a file path, so the parsed string is used directly as a File path.
				// Rows whose file is missing are left out of the result but still advance the
				// progress count and the day grouping.
				File imageFile = new File(imageUri.toString());
				long imageFileSize = imageFile.length();
				
				String thumbPath = "";
				
				if (isVideo) {
					thumbPath = getThumbPathForVideo(cr, mediaId);
				} else {
					thumbPath = getThumbPathForImage(cr, mediaId);
				}
				
				Calendar tempDate = Calendar.getInstance();
				tempDate.setTimeInMillis(dateTaken);

				//The first item sets the initial calendar date for grouping
				if (previousDateGroup == null) {
					previousDateGroup = Calendar.getInstance();
					previousDateGroup.setTimeInMillis(dateTaken);
				}

				//Detect if this item is in a new "day group" based on date taken on the item
				boolean sameDateAsPrevious = (
						(tempDate.get(Calendar.YEAR) == previousDateGroup.get(Calendar.YEAR)) && 
						(tempDate.get(Calendar.DAY_OF_YEAR) == previousDateGroup.get(Calendar.DAY_OF_YEAR)) 
						);

				// Items arrive newest first, so the group index goes up whenever an item's year
				// and day of year (default time zone) differ from the current group's day. For
				// example, items at 10:00 and 08:00 on one day and 22:00 on the day before get 1,
				// 1, 2.
				if (!sameDateAsPrevious) {
					//Increment the group list index and move the date tracker to this day
					dateGroupListIndex++;
					previousDateGroup.setTimeInMillis(dateTaken);
				}
				
				//Use the updated group list index on current item
				int builderGroupListIndex = dateGroupListIndex;

				KSMediaItem result = null;
				
				if (imageFile.exists()) {
					result = new KSMediaItem(	
							isVideo ? 2 : 1, 
							mediaId, 
							imageUri,
							imageFile, 
							imageFileSize, 
							dateTaken, 
							dateModified, 
							latitudeVal,
							longitudeVal, 
							mimeTypeStr, 
							thumbPath,
							builderGroupListIndex
							);
					
					mediaItems.add(result);
				}
				
				if (result != null) {
					tempMediaItems.add(result);
				}
				
				//Every 100 items, or on the last row of the current cursor, broadcast the batch
				//so listeners can update the progress
				if (progressCount >= 100 || tempCursor.isLast()) {
					Intent intent = new Intent();
					
					//Send a copy of the batch with the intent
					ArrayList<KSMediaItem> progressItems = new ArrayList<KSMediaItem>();
					progressItems.addAll(tempMediaItems);
					intent.putParcelableArrayListExtra("progressMediaItems", progressItems);
					
					intent.setAction(MEDIA_PROGRESS_LOADING);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					
					//Reset counter for next thumbnails batch to process and count for progress bar
					progressCount = 0;
					tempMediaItems.clear();
				}
			}
		}
		long stopTime = System.currentTimeMillis();
		Log.d(TAG, "Time(millisecs) to process all the photo thumnails:" + (stopTime - endLoadAndJoinCursorsTime));
		
		if (imageCursor != null) {
			imageCursor.close();
		}
		
		if (videoCursor != null) {
			videoCursor.close();
		}
		
		return mediaItems;
	}
	
	private String getThumbPathForImage(ContentResolver cr, long mediaId) {
		
		//Select the filePath of the image thumbnail from media store 
		String thumbPath = "";
		Cursor thumbCursor = getCursorForImageThumbnail(cr, mediaId);
		
		if (thumbCursor != null && thumbCursor.getCount() > 0) {
			//If a thumbnail exists, use that already built thumbnail
			thumbCursor.moveToFirst();
			thumbPath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
			thumbPath = FILE_SCHEME + thumbPath;
		} else {
			
			//If nothing was found, ask the media store for the thumbnail so that it gets built;
			//the returned Bitmap itself is not used
			try {
				// getThumbnail is called only so the thumbnail gets built. If it throws, the
				// failure is logged and the re-query below decides the result.
				MediaStore.Images.Thumbnails.getThumbnail(cr, mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
			} catch (Exception e) {
				KSLog.e(TAG, "System Exception When re-generating the thumbnail, is cr null? " + (cr == null));
			}
			
			//Re-query for a thumbnail file after getThumbnail() forces creation of the thumbnail
			if (thumbCursor != null) {
				thumbCursor.close();
			}
			thumbCursor = getCursorForImageThumbnail(cr, mediaId);
			
			if (thumbCursor != null && thumbCursor.getCount() > 0) {
				thumbCursor.moveToFirst();
				thumbPath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
				thumbPath = FILE_SCHEME + thumbPath;
			} else {
				KSLog.e(TAG, "Queried for thumbnail after calling getThumbnail() but NOTHING HAPPENED");
			}
		}
		
		if (thumbCursor != null) {
			thumbCursor.close();
		}
		
		// Returns "" when no thumbnail row exists, even after trying to build one.
		return thumbPath;
	}
	
	private String getThumbPathForVideo(ContentResolver cr, long mediaId) {
		
		//Select the filePath of the video thumbnail from media store, the query is different here for video
		//hence the two almost the same functions for the thumbnail
		String filename = "";
		Cursor thumbCursor = getCursorForVideoThumbnail(cr, mediaId);
		if (thumbCursor != null && thumbCursor.getCount() > 0) {
			thumbCursor.moveToFirst();
			filename = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
			filename = FILE_SCHEME + filename;
		} else {
			
			//If nothing was found, ask the media store for the thumbnail so that it gets built;
			//the returned Bitmap itself is not used
			MediaStore.Video.Thumbnails.getThumbnail(cr, mediaId, MediaStore.Video.Thumbnails.MINI_KIND, null);
			
			//Re-query for a thumbnail file after getThumbnail() forces creation of the thumbnail
			if (thumbCursor != null) {
				thumbCursor.close();
			}
			thumbCursor = getCursorForVideoThumbnail(cr, mediaId);
			if (thumbCursor != null && thumbCursor.getCount() > 0) {
				thumbCursor.moveToFirst();
				filename = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
				filename = FILE_SCHEME + filename;
			} else {
				KSLog.e(TAG, "Queried for thumbnail after calling getThumbnail() but NOTHING HAPPENED");
			}
		}
		
		if (thumbCursor != null) {
			thumbCursor.close();
		}
		
		return filename;
	}
	
	private Cursor getCursorForImageThumbnail(ContentResolver cr, long mediaId) {
		
		return MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, mediaId, MediaStore.Images.Thumbnails.MINI_KIND,
                new String[] { MediaStore.Images.Thumbnails.DATA }); 
	}
	
	private Cursor getCursorForVideoThumbnail(ContentResolver cr, long mediaId) {
		
		// Video thumbnails are found by VIDEO_ID and MINI_KIND in the thumbnail table itself,
		// whereas images go through queryMiniThumbnail.
		return cr.query(
				MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, 
				new String[] { MediaStore.Video.Thumbnails.DATA }, 
				MediaStore.Video.Thumbnails.VIDEO_ID + " = ? AND " + "" +
						MediaStore.Video.Thumbnails.KIND + " " + "= " + MediaStore.Video.Thumbnails.MINI_KIND,
				new String[] { Long.toString(mediaId) }, 
				null);
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(List<?> mediaItems) {
		
		if (isReset()) {
		
			// After a reset the incoming list is emptied before it is stored and delivered.
			mediaItems.clear();
		} 
		// Hold a reference to the old data so it doesn't get garbage collected.
		// We must protect it until the new data has been delivered.
		List<KSMediaItem> oldMediaItems = this.mediaItems;
		this.mediaItems = (List<KSMediaItem>) mediaItems;
		
		super.deliverResult(mediaItems);
		
		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to the
			// client once more.
			super.deliverResult(mediaItems);
		}
		
		// Invalidate the old data as we don't need it any more.
		if (oldMediaItems != null && oldMediaItems != mediaItems) {
			
			// The old list is cleared only when it is a different object; clearing the same
			// instance would empty the list just delivered.
			oldMediaItems.clear();
		}
	}
	
	/**
	 * Handles a request to start the Loader.
	 */
	@Override 
	protected void onStartLoading() {
		// A cached result is delivered again without requerying the media store.
		if (mediaItems != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(mediaItems);
		} else {
			// Otherwise start the loading
			forceLoad();
		}
	}
	
	/**
	 * Handles a request to stop the Loader.
	 */
	@Override 
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}
	
	/**
	 * Handles a request to cancel a load.
	 */
	@Override 
	public void onCanceled(List<?> mediaItems) {
		super.onCanceled(mediaItems);
		
		// At this point we can release the resources associated with 'mediaItems' if
		// needed.
		if ((mediaItems != null)) {
			mediaItems.clear();
		}
	}
	
	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override 
	protected void onReset() {
		// Ensure the loader is stopped
		onStopLoading();
		
		// At this point we can release the resources associated with 'mediaItems' if
		// needed.
		if (mediaItems != null) {
			mediaItems.clear();
			// With mediaItems null, the next start runs a fresh load.
			mediaItems = null;
		}
	}

}
