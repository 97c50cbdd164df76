/*
 * Turns byte counts reported during the S3 upload into progress percentages on the media item and
 * throttled ITEM_UPLOAD_PROGRESS broadcasts, and stops reporting once the owning runnable is
 * finished.
 */
package com.welretec.android.queue;

import android.content.Context;
import android.content.Intent;

import com.welretec.android.models.KSMediaItem;

public class KSUploadListener {
	private final static String TAG = "KSUploadListener";

	private int percentCompleteMark = 0;
	private int percentComplete = 0;
	private KSMediaItem mediaItem = null;
	private KSMediaItemUploadRunnable runnable = null;
	private Context context;
	private boolean canceled;

	public KSUploadListener(Context context, KSMediaItem mediaItem, KSMediaItemUploadRunnable runnable) {
		this.context = context;
		this.mediaItem = mediaItem;
		this.canceled = false;
		this.runnable = runnable;
	}

	public void updateTransferred(long bytesCopied) {
		if (!runnable.finished) {
			// Integer division: 500 of 2000 bytes gives 25. After a mark of 25, a value of 27 is
			// skipped and 28 is reported; 100 is always reported and values above 100 are dropped.
			// A size of zero throws ArithmeticException.
			percentComplete = (int) ((100L * bytesCopied) / mediaItem.getSize());
			if ((percentComplete > percentCompleteMark + 2) || percentComplete == 100) {
				if (percentComplete <= 100) {
					percentCompleteMark = percentComplete;
					mediaItem.setProgress(percentComplete);

					Intent intent = new Intent();
					intent.setAction(KSMediaItemUploadRunnable.ITEM_UPLOAD_PROGRESS);
					intent.putExtra("mediaItem", mediaItem);
					context.sendBroadcast(intent); 
				}
			}
		}
	}

	public boolean isCanceled() {
		return canceled;
	}

	public KSMediaItem getMediaItem() {
		return mediaItem;
	}
}
