/*
 * Receives GCM push callbacks and turns them into on-screen feedback and status-bar notifications.
 * Registration events send the id to ServerUtilities and broadcast a status text through
 * CommonUtilities.displayMessage, while errors only broadcast text. onMessage copies the intent's
 * string extras into a map according to the message type. generateNotification then picks the
 * target activity, tone and LED color, posts the notification, plays the tone in normal ringer
 * mode and vibrates. Album messages also fire a local NEW_ALBUM_FROM_GCM broadcast.
 */
package com.welretec.android.gcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.welretec.android.R;
import com.welretec.android.activities.KSAlbumGridActivity;
import com.welretec.android.activities.KSCommentsActivity;
import com.welretec.android.activities.KSFullViewActivity;

import java.util.HashMap;

/**
 * Service that handles GCM callbacks and generates notifications for received messages
 */
@SuppressLint("InlinedApi")
public class GCMIntentService extends GCMBaseIntentService {
	
    @SuppressWarnings("hiding")
	private static final String TAG = "GCMIntentService";
    public static final String NEW_ALBUM_FROM_GCM = "com.welretec.android.action.NEW_ALBUM_FROM_GCM";
    private static final int HEART_RECEIVED = 0;
    private static final int ALBUM_RECEIVED = 1;
    private static final int COMMENT_RECEIVED = 2;

	/**
	 * The GCM library registers with this sender id. The no-argument constructor lets the system
	 * create the service itself.
	 */
	public GCMIntentService() {
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
    	
        Log.i(TAG, "Device registered: regId = " + registrationId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
        ServerUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	
        Log.i(TAG, "Device unregistered");
        CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
        // The server is asked to drop the id only when the library records that the server holds
        // it; otherwise the callback is just logged.
        if (GCMRegistrar.isRegisteredOnServer(context))
            ServerUtilities.unregister(context, registrationId);
        
        else
            Log.i(TAG, "Ignoring unregister callback");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
    	
        Log.i(TAG, "Received message");
        String message = intent.getStringExtra("alert");
        String type = intent.getStringExtra("type");
        
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("alert", intent.getStringExtra("alert"));
        data.put("type", intent.getStringExtra("type"));
        
        // -1 marks an unrecognised type. Together with the nulled message, it makes
        // generateNotification return without posting anything.
        int notificationType = -1;
        if ("heart_received".equals(type)) {
        	
            notificationType = HEART_RECEIVED;
            data.put("albumId", intent.getStringExtra("a_id"));
            data.put("fileCount", intent.getStringExtra("f_count"));
        }
        else if ("album_received".equals(type)) {
        	
            notificationType = ALBUM_RECEIVED;
            data.put("albumId", intent.getStringExtra("a_id"));
            data.put("fileCount", intent.getStringExtra("f_count"));
        }
        else if ("message_received".equals(type)) {
        	
            notificationType = COMMENT_RECEIVED;
            data.put("albumId", intent.getStringExtra("a_id"));
            data.put("fileId", intent.getStringExtra("f_id"));
        }
        else {
        	
            // Unknown types carry no message
            message = null;
        }
        
        // The broadcast still goes out for unknown types, but with a null message.
        CommonUtilities.displayMessage(context, message);
        generateNotification(context, notificationType, data);
    }

    @Override
    public void onError(Context context, String errorId) {
    	
        Log.i(TAG, "Received error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
    	
        Log.i(TAG, "Received recoverable error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error, errorId));
        // The retry decision is left to the base class.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, int notificationType, HashMap<String, String> data) {
    	
    	// Don't generate a message if there's no alert
    	if (data.get("alert") == null || notificationType == -1)
    		return;
    	
        int icon = R.drawable.statusbar;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, data.get("alert"), when);
        String title = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent();
        int soundId = 0;
        
        // Each type picks an activity, adds numeric ids as extras, and sets a tone and LED color.
        // f_count, a_id and f_id must be decimal strings, because Integer.valueOf and Long.valueOf
        // throw NumberFormatException on anything else. For example, f_count "3" opens the album
        // grid and "1" opens the full view.
        switch (notificationType) {
        case HEART_RECEIVED:
        	
        	if (Integer.valueOf(data.get("fileCount")).intValue() > 1)
        		notificationIntent.setClass(context, KSAlbumGridActivity.class);
        	else
        		notificationIntent.setClass(context, KSFullViewActivity.class);
        	
        	// Add data to intent
        	notificationIntent.putExtra("albumId", Long.valueOf(data.get("albumId")).longValue());
        	
        	// Set tone and light color
    		soundId = R.raw.new_heart;
    		notification.ledARGB = 0xffff0000;
        	
        	break;
        case ALBUM_RECEIVED:
        	
        	if (Integer.valueOf(data.get("fileCount")).intValue() > 1)
        		notificationIntent.setClass(context, KSAlbumGridActivity.class);
        	else
        		notificationIntent.setClass(context, KSFullViewActivity.class);
        	
        	// Add data to intent
        	notificationIntent.putExtra("albumId", Long.valueOf(data.get("albumId")).longValue());
    		
        	// Notify interested broadcast receivers that new album has been received
        	Intent intent = new Intent(NEW_ALBUM_FROM_GCM);
        	// This broadcast is local to the app's process and fires before the notification is
        	// posted.
        	LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        	
        	// Set tone and light color
    		soundId = R.raw.new_album;
    		notification.ledARGB = 0xff00ffff;
    		
        	break;
        case COMMENT_RECEIVED:
        	
        	notificationIntent.setClass(context, KSCommentsActivity.class);
        	
        	// Add data to intent
        	notificationIntent.putExtra("fileId", Long.valueOf(data.get("fileId")).longValue());
        	notificationIntent.putExtra("albumId", Long.valueOf(data.get("albumId")).longValue());
    		
        	// Set tone and light color
    		soundId = R.raw.new_comment;
    		notification.ledARGB = 0xff00ffff;
        	
        	break;
        }
        
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
        // overwritten with the newest message's ids.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = intent;
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, data.get("alert"));
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The LED flashes 100 ms on and 200 ms off, in the color chosen for the type.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        
        // Set up blinking light
        notification.ledOnMS = 100;
        notification.ledOffMS = 200;
        
        // The fixed id 0 means each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0, notification);
        
        // Play a custom tone when the ringer is in normal mode
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The tone plays only in normal ringer mode; silent and vibrate modes skip it.
        if (audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) { 
	        if (soundId > 0) {
	
		        MediaPlayer mMediaPlayer = MediaPlayer.create(context, soundId);
		        // The completion listener releases the player after one non-looping playback,
		        // since no other reference to it is kept.
		        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		            @Override
		            public void onCompletion(MediaPlayer mp) {
		                mp.release();
		            }
		        });
		        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		        mMediaPlayer.setLooping(false);
		        mMediaPlayer.start();
	        }
        }
        
        // Set up vibration
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        
        // Different pattern for album notifications
        if (notificationType == ALBUM_RECEIVED) {
        
	        // Times alternate wait and buzz in milliseconds, starting with a 0 ms wait: buzz 100,
	        // pause 1000, buzz 100, pause 1000. Repeat index -1 plays the pattern once.
	        long[] pattern = {0, 100, 1000, 100, 1000};
	        v.vibrate(pattern, -1);
        }
        else {
        	
        	// Hearts and comments get a single 200 ms buzz.
        	long[] pattern = {0, 200};
	        v.vibrate(pattern, -1);
        }
    }
}
