/*
 * Runs one album send or print order as a started service that clients cannot bind to. The first
 * start command reads the title, media items, recipients, silent user IDs, print settings and an
 * optional existing album from the intent. Each new media item is wrapped in an upload runnable,
 * stored in a map by media ID and queued on a single-thread executor. One receiver handles the
 * start, progress, failure and finish broadcasts from those runnables: it updates the ongoing
 * notification, retries a failing item, and moves items from the map into the finished or failed
 * list. Once the map is empty with at least one finished item, or when an existing album was
 * passed, recipient IDs are gathered, any device contacts are added through the API first, and
 * then an album or print order is created. Each API callback that ends the send stops the service.
 */
package com.welretec.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welretec.android.R;
import com.welretec.android.activities.KSLaunchActivity;
import com.welretec.android.activities.KSTourActivity;
import com.welretec.android.api.KSApi;
import com.welretec.android.api.KSApiListener;
import com.welretec.android.cache.KSRecipientCache;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.models.KSAlbumFile;
import com.welretec.android.models.KSDeviceContact;
import com.welretec.android.models.KSMediaItem;
import com.welretec.android.models.KSRecipient;
import com.welretec.android.queue.KSMediaItemUploadRunnable;
import com.welretec.android.queue.KSRejectedExecutionHandler;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * State lives in instance fields and belongs to one send; after the first start command sets
 * started, later start commands never read new intent extras.
 */
public class KSMediaUploadService extends Service {

	private static final String TAG = "KSMediaUploadService";

	private BroadcastReceiver broadcastReceiver;

	/**
	 * Media items from the first start intent, which may be null when an existing album is sent;
	 * its size minus the failed items is the total shown by generateNotification.
	 */
	private List<KSMediaItem> queuedMediaItems;
	/**
	 * Items whose finish broadcast arrived while they were still in the map; their file IDs feed
	 * createAlbum, or the print order when no album is set.
	 */
	private List<KSMediaItem> finishedMediaItems;
	/**
	 * Items given up on after their retries ran out; generateNotification subtracts them from the
	 * total.
	 */
	private List<KSMediaItem> failedMediaItems;
	/**
	 * Upload runnables still pending, keyed by media ID. An item leaves the map when it finishes
	 * or finally fails, so an empty map means every upload has settled. Broadcasts for IDs not in
	 * the map are ignored.
	 */
	private Map<Long, KSMediaItemUploadRunnable> mediaIdRunnableMap;

	private List<KSRecipient> recipients;
	/**
	 * Filled from recipients by gatherRecipientsAndCreateAlbumOrPrint and extended in
	 * addConnectionsSucceeded with the users returned for device contacts; passed to both
	 * createAlbum and createPrintOrder.
	 */
	private List<Long> recipientIds;
	/**
	 * Subset of recipientIds whose user is a mobile user; only createAlbum sends it.
	 */
	private List<Long> mobileRecipientIds;
	private KSAlbum album;
	private String albumTitle;
	/**
	 * Set from the intent; it sends the final step to createPrintOrder instead of createAlbum.
	 */
	private boolean printing;
	private boolean started;
	/**
	 * Set by the cancel broadcast and never cleared, so every item broadcast after a cancel is
	 * dropped.
	 */
	private boolean canceled;
	private ArrayList<String> silentUserIds;

	private KSApi api;
	private ThreadPoolExecutor executor;
	private RejectedExecutionHandler executionHandler;
	private BlockingQueue<Runnable> queue;

	/**
	 * Action that aborts the whole send; it arrives either through LocalBroadcastManager or as a
	 * global broadcast from a sender holding UPLOAD_PERMISSION.
	 */
	public static final String CANCAL_ALBUM_UPLOAD = "com.welretec.android.action.CANCEL_ALBUM_UPLOAD";
	/** Held only by apps signed as this one, so no other app's broadcast reaches the upload receivers. */
	public static final String UPLOAD_PERMISSION = "com.welretec.android.permission.UPLOAD";
	/**
	 * Rebuilt by generateOldStyleNotification on each start or progress broadcast.
	 */
	private Notification notification;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * One ID for the foreground notification and every progress update, so each notify replaces
	 * the same entry and a single cancel removes it.
	 */
	public static final int UPLOAD_NOTIFICATION = 733113379;
	/**
	 * When both printStoreId and printStoreProductId are non-null, a print order is made even if
	 * printing is false.
	 */
	private String printStoreId;
	private String printStoreProductId;
	private String couponCode;

	/**
	 * Built in setupBroadcastReceiver and used for both registrations in onCreate.
	 */
	private IntentFilter intentFilter;

	/**
	 * Returning null refuses binding; the service is driven only by start intents and broadcasts.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// setupBroadcastReceiver must run before the two registrations below because it creates
		// both the receiver and its filter.
		setupExecutor();
		setupBroadcastReceiver();
		// The global registration requires the sender to hold UPLOAD_PERMISSION; the local
		// registration on the next line covers broadcasts sent within this process.
		registerReceiver(broadcastReceiver, intentFilter, UPLOAD_PERMISSION, null);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, intentFilter);
		// The listener built here holds the callbacks that call stopSelf, so the API results
		// decide when the service ends.
		api = new KSApi(setupApiListener(), getApplicationContext(), null);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mediaIdRunnableMap = new HashMap<Long, KSMediaItemUploadRunnable>();
		finishedMediaItems = new ArrayList<KSMediaItem>();
		failedMediaItems = new ArrayList<KSMediaItem>();
		recipientIds = new ArrayList<Long>();
		mobileRecipientIds = new ArrayList<Long>();
		silentUserIds = new ArrayList<String>();
	}

	/**
	 * One core and one maximum thread with an unbounded queue, so uploads run one at a time in
	 * queue order. The keep-alive applies only to threads above the core size, and the pool allows
	 * none. onStartCommand calls this again on a later start if the executor was shut down.
	 */
	public void setupExecutor() {
		queue = new LinkedBlockingQueue<Runnable>();
		executionHandler = new KSRejectedExecutionHandler();
		executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, queue, executionHandler);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		KSLog.i(TAG, "onStartCommand()");

		if (started) {
			if (executor != null && (executor.isShutdown() || executor.isTerminated())) {
				// Recreate the executor if it has been shut down
				setupExecutor();
			}
			if (album != null) {
				// if we are sending to existing album then this will gather recipients and send them to the server
				Log.d(TAG, "Sending pre-existing album [" + album.getAlbumId() + "]");
				gatherRecipientsAndCreateAlbumOrPrint();
			}
		} else {
			started = true;

			// Reading extras here needs a non-null intent; START_NOT_STICKY below means the system
			// does not restart the service with a null intent after killing it.
			albumTitle = intent.getStringExtra("albumTitle");
			queuedMediaItems = intent.getParcelableArrayListExtra("mediaItems");
			recipients = intent.getParcelableArrayListExtra("recipients");
			// Replaces the empty list made in onCreate; getStringArrayListExtra returns null when
			// the extra is absent.
			silentUserIds = intent.getStringArrayListExtra("silentUserIds");
			printing = intent.getBooleanExtra("printing", false);

			printStoreId = intent.getStringExtra("printStoreId");
			printStoreProductId = intent.getStringExtra("printStoreProductId");
			couponCode = intent.getStringExtra("couponCode");

			album = intent.getParcelableExtra("album");

			Log.d(TAG, "printStoreId: " + printStoreId + ", productId: " + printStoreProductId);

			// With an existing album no uploads are queued; gatherRecipientsAndCreateAlbumOrPrint
			// goes ahead at once because album is non-null.
			if (album != null) {
				// if we are sending to existing album then this will gather recipients and send them to the server
				Log.d(TAG, "Sending pre-existing album [" + album.getAlbumId() + "]");
				gatherRecipientsAndCreateAlbumOrPrint();
			} else {
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationBuilder = new NotificationCompat.Builder(this);
				// Foreground starts only when there is at least one item, because
				// generateNotification reads the first item's progress and thumbnail.
				if (queuedMediaItems != null && queuedMediaItems.size() > 0) {
					startForeground(UPLOAD_NOTIFICATION, generateNotification(queuedMediaItems.get(0)));
				}

				if (queuedMediaItems != null && queuedMediaItems.size() > 0 && album == null) {
					// Pre-fill the map of incoming media items
					for (KSMediaItem mediaItem : queuedMediaItems) {
						// Each runnable is put in the map before it is queued, so its first
						// broadcast finds its entry.
						KSMediaItemUploadRunnable mediaItemRunnable = new KSMediaItemUploadRunnable(getApplicationContext(), mediaItem);
						mediaIdRunnableMap.put(mediaItem.getMediaId(), mediaItemRunnable);
						executor.execute(mediaItemRunnable);
					}
				}
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The two unregister calls match the two registrations in onCreate.
		super.onDestroy();

		unregisterReceiver(broadcastReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Every callback below except addConnectionsSucceeded calls stopForeground(true) and stopSelf,
	 * so the service lasts until the contact step, album or print order reports back.
	 */
	private KSApiListener setupApiListener() {
		return new KSApiListener() {

			@Override
			public void addConnectionsSucceeded(List<KSDeviceContact> deviceContacts, ArrayList<KSRecipient> recipients) {
				// Collect the newly added recipients into the recipient IDs
				for (KSRecipient recipient : recipients) {
					recipientIds.add(recipient.getUser().getUserId());
					if (recipient.getUser().isMobileUser()) {
						mobileRecipientIds.add(recipient.getUser().getUserId());
					}
				}

				if (printing || (printStoreId != null && printStoreProductId != null)) {
					KSLog.i(TAG, "Printing not creating an album");
					createPrintOrder();
				} else {
					KSUtils.recordEvent(R.string.km_sending_album, getApplicationContext());
					createAlbum();
				}
			}

			@Override
			public void addConnectionsFailed() {
				KSLog.i(TAG, "Failed to get user IDs from deviceContacts! >_<");
				stopForeground(true);
				stopSelf();
			}

			@Override
			public void createAlbumSucceeded(KSAlbum album) {
				super.createAlbumSucceeded(album);

				// Send out on existing XMPP stream
				Context context = getApplicationContext();
				String newAlbumAction = KSXMPPClient.newAlbumAction(context, album);
				KSXMPPClient.deliverStanzaForAction(context, album, newAlbumAction);

				TapjoyConnect.getTapjoyConnectInstance().actionComplete(getString(R.string.tapjoySendPhotosActionId));

				KSUtils.recordEvent(R.string.km_sending_album_succeeded, getApplicationContext());

				// Stop the notification display
				stopForeground(true);

				// Kill the service
				stopSelf();
			}

			@Override
			public void createAlbumFailed() {
				KSUtils.recordEvent(R.string.km_sending_album_failed, getApplicationContext());
				stopForeground(true);
				stopSelf();
			}

			@Override
			public void createPrintOrderSucceeded() {
				super.createPrintOrderSucceeded();
				// The preference kPrefsHasPrinted is set to true before the event is recorded and
				// the service stops.
				KSPrefs.getInstance(getApplicationContext()).setBoolForKey(R.string.kPrefsHasPrinted, true);
				KSUtils.recordEvent(R.string.km_print_album_succeeded, getApplicationContext());

				// Stop the notification display
				stopForeground(true);

				// Kill the service
				stopSelf();
			}

			@Override
			public void createPrintOrderFailed() {
				KSUtils.recordEvent(R.string.km_print_album_failed, getApplicationContext());
				super.createPrintOrderFailed();
				stopForeground(true);
				stopSelf();
			}
		};
	}

	private void setupBroadcastReceiver() {
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter admits only the five actions added below, so getAction is non-null
				// here.
				if (intent.getAction().equals(CANCAL_ALBUM_UPLOAD)) {
					// canceled is set first so broadcasts still coming from runnables are dropped.
					// shutdownNow interrupts the running upload and removes queued ones, and each
					// pending runnable gets cancelUpload before the map is cleared.
					canceled = true;
					executor.shutdownNow();
					for (KSMediaItemUploadRunnable runnable : mediaIdRunnableMap.values()) {
						runnable.cancelUpload();
					}
					finishedMediaItems.clear();
					mediaIdRunnableMap.clear();
					notificationManager.cancel(UPLOAD_NOTIFICATION);
					notificationManager.cancelAll();
					stopForeground(true);
					stopSelf();
				} else if (intent.getAction().equals("com.welretec.android.action.ITEM_UPLOAD_PROGRESS")) {
					KSMediaItem mediaItem = intent.getParcelableExtra("mediaItem");
					// A progress update for an item no longer in the map, or after a cancel,
					// removes the notification instead of showing stale progress.
					if (mediaItem == null || mediaIdRunnableMap.get(mediaItem.getMediaId()) == null || canceled) {
						notificationManager.cancel(UPLOAD_NOTIFICATION);
					} else {
						// The text counts finished over pending plus finished: 2 finished and 3
						// pending shows 2 of 5, plus this item's percent.
						notificationManager.notify(UPLOAD_NOTIFICATION, generateOldStyleNotification(mediaItem));
					}
				} else if (intent.getAction().equals("com.welretec.android.action.ITEM_UPLOAD_STARTING")) {
					KSMediaItem mediaItem = intent.getParcelableExtra("mediaItem");
					if (mediaItem == null || mediaIdRunnableMap.get(mediaItem.getMediaId()) == null || canceled) {
						notificationManager.cancel(UPLOAD_NOTIFICATION);
					} else {
						notificationManager.notify(UPLOAD_NOTIFICATION, generateOldStyleNotification(mediaItem));
					}
				} else if (intent.getAction().equals("com.welretec.android.action.ITEM_UPLOAD_FAILED")) {
					KSMediaItem mediaItem = intent.getParcelableExtra("mediaItem");
					if (mediaItem == null || mediaIdRunnableMap.get(mediaItem.getMediaId()) == null || canceled) {
						return;
					}
					KSMediaItemUploadRunnable runnable = mediaIdRunnableMap.get(mediaItem.getMediaId());
					if (runnable != null) {
						// With a count starting at 0, failures at counts 0, 1 and 2 each increment
						// it and resubmit the runnable, and the failure at count 3 gives the item
						// up.
						if (runnable.getRetryCount() > 2) {
							failedMediaItems.add(mediaItem);
							mediaIdRunnableMap.remove(mediaItem.getMediaId());
							// Giving up can empty the map, so the final step is tried here too; it
							// still needs at least one finished item.
							gatherRecipientsAndCreateAlbumOrPrint();
						} else {
							runnable.incrementRetryCount();
							// The same runnable instance is queued again behind any items still
							// waiting.
							executor.execute(runnable);
						}
					}
				} else if (intent.getAction().equals("com.welretec.android.action.ITEM_UPLOAD_FINISHED")) {
					KSMediaItem mediaItem = intent.getParcelableExtra("mediaItem");
					if (mediaItem == null || mediaIdRunnableMap.get(mediaItem.getMediaId()) == null || canceled) {
						return;
					}
					// Only items still in the map are counted, so a repeated finish broadcast for
					// one item is not added twice.
					finishedMediaItems.add(mediaItem);
					mediaIdRunnableMap.remove(mediaItem.getMediaId());
					// Try to gather the recipients and create an album
					gatherRecipientsAndCreateAlbumOrPrint();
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
		intentFilter.addAction(CANCAL_ALBUM_UPLOAD);
	}

	/**
	 * Called after each finish or final failure, and at start when an album exists. It acts only
	 * when every upload has settled with at least one success, or when an album is set; if every
	 * item failed, nothing is created.
	 */
	public void gatherRecipientsAndCreateAlbumOrPrint() {
		if ((mediaIdRunnableMap.isEmpty() && finishedMediaItems.size() > 0) || album != null) {
			// Grab the KS user IDs for the recipients
			recipientIds.addAll(populateRecipientIds(recipients));
			// Mobile IDs come only from recipients of types 1 and 2 whose user is a mobile user.
			mobileRecipientIds.addAll(populateMobileRecipientIds(recipients));
			// Do we need to add any new connections?
			if (hasDeviceContacts(recipients)) {
				// These need to get added first to the server and then get re-added as KS recipients
				api.addConnections(getDeviceContacts(recipients));
			} else {
				// The recipient IDs are already KS Contact IDs so we can create the album

				if (printing || (printStoreId != null && printStoreProductId != null)) {
					createPrintOrder();
				} else {
					// Only this path refreshes the recent-user cache; the print path and the
					// addConnections path skip it.
					updateRecentUsers(recipients);
					createAlbum();
				}
			}
		}
	}

	/** Orders prints of the new files, or of the whole album when files were only forwarded. */
	private void createPrintOrder() {
		List<Long> ksFileIds = null;
		String albumId = null;

		// With an album and queued items, the file IDs come from queuedMediaItems as they arrived
		// in the intent, not from finishedMediaItems.
		if (album != null && queuedMediaItems != null && queuedMediaItems.size() > 0) {
			KSLog.d(TAG, "album not null && mediaItems not null");
			ksFileIds = getKsFileIdsFromMediaItems(queuedMediaItems);
		}
		else if ((album != null && queuedMediaItems == null) || (queuedMediaItems != null && queuedMediaItems.size() == 0)) {
			KSLog.d(TAG, "album not null && mediaItems null");
			albumId = String.valueOf(album.getAlbumId());
		}
		else {
			// New uploads without an album use the finished items' file IDs, and albumId stays
			// null.
			ksFileIds = getKsFileIdsFromMediaItems(finishedMediaItems);
		}

		// Each branch leaves exactly one of ksFileIds and albumId non-null. The raw casts hold
		// because getKsFileIdsFromMediaItems and onCreate both build ArrayLists.
		api.createPrintOrder((ArrayList)ksFileIds, (ArrayList)recipientIds, albumId, printStoreId, printStoreProductId, couponCode);
	}

	/** Creates the album of the uploaded files, or sends the existing album's files under its title. */
	private void createAlbum() {
		List<Long> ksFileIds;
		if (album == null) {
			ksFileIds = getKsFileIdsFromMediaItems(finishedMediaItems);
		} else {
			ksFileIds = getFileIdsFromAlbum(album);
		}
		// A new upload uses the title from the intent; an existing album keeps its own title.
		String title = ((album == null) ? albumTitle : album.getTitle());

		api.createAlbum(title, ksFileIds, recipientIds, mobileRecipientIds, silentUserIds, true);
	}

	/**
	 * Only type 2 recipients with a user go to the recent-users cache, and the cache is left alone
	 * when none qualify.
	 */
	private void updateRecentUsers(List<KSRecipient> recipients) {
		ArrayList<KSRecipient> newMostRecent = new ArrayList<KSRecipient>();
		for (KSRecipient recipient : recipients) {
			if (recipient.getType() == 2 && recipient.getUser() != null) {
				newMostRecent.add(recipient);
			}
		}
		if (!newMostRecent.isEmpty()) {
			KSRecipientCache.getInstance(getApplicationContext()).addMostRecentUsers(newMostRecent);
		}
	}

	/**
	 * Other types add nothing; for example recipients of types 1, 3 and 5, each with a user, give
	 * two IDs.
	 */
	private List<Long> populateRecipientIds(List<KSRecipient> recipients) {
		// Collect user IDs for recipients of type 2, 1 and 5 that have a user
		List<Long> ids = new ArrayList<Long>();
		for (KSRecipient recipient : recipients) {
			if (recipient.getType() == 2) {
				if (recipient.getUser() != null) {
					ids.add(recipient.getUser().getUserId());
				}
			} else if (recipient.getType() == 1) {
				if (recipient.getUser() != null) {
					ids.add(recipient.getUser().getUserId());
				}
			} else if (recipient.getType() == 5) {
				if (recipient.getUser() != null) {
					ids.add(recipient.getUser().getUserId());
				}
			}
		}
		return ids;
	}

	/**
	 * Limited to types 1 and 2, so a mobile user of type 5 is in recipientIds but not in this
	 * list.
	 */
	private List<Long> populateMobileRecipientIds(List<KSRecipient> recipients) {
		List<Long> mobileIds = new ArrayList<Long>();
		for (KSRecipient recipient : recipients) {
			if (recipient.getUser() != null && recipient.getUser().isMobileUser()) {
				if (recipient.getType() == 2) {
					mobileIds.add(recipient.getUser().getUserId());
				} else if (recipient.getType() == 1) {
					mobileIds.add(recipient.getUser().getUserId());
				}
			}
		}
		return mobileIds;
	}

	/**
	 * Applies the same test as getDeviceContacts, so it is true exactly when that list would be
	 * non-empty.
	 */
	private boolean hasDeviceContacts(List<KSRecipient> recipients) {
		for (KSRecipient recipient : recipients) {
			// Find out if there is at least one Device Contact
			if (recipient.getType() == 3) {
				if (recipient.getDeviceContact() != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Helper to collect the device contacts from the list of recipients
	 */
	private List<KSDeviceContact> getDeviceContacts(List<KSRecipient> recipients) {
		List<KSDeviceContact> deviceContacts = new ArrayList<KSDeviceContact>();
		for (KSRecipient recipient : recipients) {
			if (recipient.getType() == 3) {
				if (recipient.getDeviceContact() != null) {
					deviceContacts.add(recipient.getDeviceContact());
				}
			}
		}
		return deviceContacts;
	}

	/**
	 * Builds a new notification on each call. The ongoing flag keeps it showing until it is
	 * cancelled, tapping it opens the launch activity, and the title and ticker depend on
	 * printing.
	 */
	private Notification generateOldStyleNotification(KSMediaItem mediaItem) {
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), KSLaunchActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification = new Notification();
		notification.icon = R.drawable.statusbar;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		if (printing) {
			notification.tickerText = getString(R.string.printing_album);
			notification.setLatestEventInfo(getApplicationContext(), getString(R.string.printing_album), getString(R.string.sent_n_of_n,
					finishedMediaItems.size(), mediaIdRunnableMap.size() + finishedMediaItems.size())
					+ " - " + mediaItem.getProgress() + "%", pi);
		} else {
			notification.tickerText = getString(R.string.sending_album);
			notification.setLatestEventInfo(getApplicationContext(), getString(R.string.sending_album), getString(R.string.sent_n_of_n,
					finishedMediaItems.size(), mediaIdRunnableMap.size() + finishedMediaItems.size())
					+ " - " + mediaItem.getProgress() + "%", pi);
		}
		return notification;
	}

	/**
	 * Returns null until onStartCommand creates notificationBuilder; otherwise it builds an
	 * ongoing, title-only notification that opens the tour activity.
	 */
	private Notification generateStartupNotification() {
		if (notificationBuilder == null) {
			return null;
		} else {
			Intent notificationIntent = new Intent(getApplicationContext(), KSTourActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

			notificationBuilder.setContentTitle(getString(R.string.sending_album));
			notificationBuilder.setAutoCancel(false);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setContentIntent(contentIntent);
			return notificationBuilder.build();
		}
	}

	/**
	 * Returns null when notificationBuilder is null; onStartCommand creates the builder just
	 * before calling this. With 5 queued, 1 failed and 2 finished the info reads 2 of 4. The
	 * builder is reused, so a large icon from an earlier call remains when a later thumbnail is
	 * null.
	 */
	private Notification generateNotification(KSMediaItem mediaItem) {
		if (notificationBuilder == null) {
			return null;
		} else {
			Intent notificationIntent = new Intent(getApplicationContext(), KSTourActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

			Bitmap thumb = KSUtils.getThumbnailForMediaItem(getApplicationContext(), mediaItem, 64, 64);
			if (thumb != null) {
				notificationBuilder.setLargeIcon(thumb);
			}

			notificationBuilder.setContentTitle(getString(R.string.sending_album));
			notificationBuilder.setContentText(mediaItem.getProgress() + "%");
			notificationBuilder.setContentInfo(finishedMediaItems.size() + " " + getApplicationContext().getString(R.string.of_lc) + " "
					+ (queuedMediaItems.size() - failedMediaItems.size()));
			notificationBuilder.setAutoCancel(false);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setContentIntent(contentIntent);
			return notificationBuilder.build();
		}
	}

	/**
	 * Gives the same counts as generateNotification but only changes the text on the existing
	 * builder, so notificationBuilder and queuedMediaItems must be non-null.
	 */
	private Notification updateNotificationProgress(KSMediaItem mediaItem) {
		notificationBuilder.setContentText(mediaItem.getProgress() + "%");
		notificationBuilder.setContentInfo(finishedMediaItems.size() + " " + getApplicationContext().getString(R.string.of_lc) + " "
				+ (queuedMediaItems.size() - failedMediaItems.size()));
		return notificationBuilder.build();
	}

	/**
	 * Takes every file of the existing album, in album order.
	 */
	private List<Long> getFileIdsFromAlbum(KSAlbum album) {
		List<Long> fileIds = new ArrayList<Long>();

		// Add all files to the list for use with the API
		for (KSAlbumFile albumFile : album.getAlbumFiles()) {
			fileIds.add(albumFile.getFile().getId());
		}

		return fileIds;
	}

	/**
	 * Items without a KS file ID are skipped, so the result can be shorter than the input or
	 * empty.
	 */
	private List<Long> getKsFileIdsFromMediaItems(List<KSMediaItem> mediaItems) {
		if (mediaItems == null)
			return null;

		List<Long> ksFileIds = new ArrayList<Long>();

		for (KSMediaItem mediaItem : mediaItems) {
			if (mediaItem.hasKsFileId()) {
				ksFileIds.add(mediaItem.getKsFileId());
			}
		}

		return ksFileIds;
	}

	/**
	 * Boxes each element in order; a null array gives an empty list, not null.
	 */
	private List<Long> getListFromLongArray(long[] array) {
		List<Long> list = new ArrayList<Long>();
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				list.add(array[i]);
			}
		}
		return list;
	}

}
