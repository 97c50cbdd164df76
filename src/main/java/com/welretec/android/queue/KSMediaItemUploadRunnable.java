/*
 * Uploads one media item through a chain of HTTP posts on a worker thread while run() blocks its
 * caller until the chain ends. run() marks the item started, broadcasts that, and starts a thread
 * that calls getAuthKeys; a 2xx reply passes its JSON to uploadToS3, and a successful S3 post
 * calls createDelivery. Each step ends in finish(), fail() or a call to the next step, and
 * finish() and fail() set finished and wake run() through the event monitor. cancelUpload() only
 * sets finished, which the later steps check before doing any work and which run() notices on its
 * next one-second poll.
 */
package com.welretec.android.queue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.welretec.android.R;
import com.welretec.android.api.KSApi;
import com.welretec.android.models.KSMediaItem;
import com.welretec.android.utils.KSLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one media item upload in three steps: fetch upload auth, post the file to S3, then register
 * the file with the API. run() blocks until finish(), fail() or cancelUpload() sets finished.
 */
public class KSMediaItemUploadRunnable implements Runnable {
	private final static String TAG = "KSMediaItemUploadRunnable";

	public static final String ITEM_UPLOAD_STARTED  = "com.welretec.android.action.ITEM_UPLOAD_STARTING";
	public static final String ITEM_UPLOAD_PROGRESS = "com.welretec.android.action.ITEM_UPLOAD_PROGRESS";
	public static final String ITEM_UPLOAD_FINISHED = "com.welretec.android.action.ITEM_UPLOAD_FINISHED";
	public static final String ITEM_UPLOAD_FAILED   = "com.welretec.android.action.ITEM_UPLOAD_FAILED";

	public static final int MAX_RETRIES = 2;
	
	private KSMediaItem mediaItem;
	private KSApi api;
	private Context context;

	/**
	 * Volatile because the worker thread, run() and KSUploadListener read and write it from
	 * different threads; finish, fail and cancelUpload set it, and run() clears it at the start.
	 */
	public volatile boolean finished;

	/**
	 * Monitor shared by run() and the worker thread. finish() and fail() take it to call notifyAll.
	 */
	private final Object event = new Object();

	private Runnable runnable;

	/**
	 * Starts at 1000 from the constructor; this class only stores it for getWait and setWait.
	 */
	private long wait;

	private int retryCount;

	public KSMediaItemUploadRunnable(Context context, KSMediaItem mediaItem) {
		this.context = context;
		this.mediaItem = mediaItem;

		api = new KSApi(null, context, null);

		this.finished = false;
		this.wait = 1000;
	}

	@Override
	public void run() {
		// Cleared so the wait loop below ends only on this run's own outcome.
		this.finished = false;
		mediaItem.setStatus(33);
		mediaItem.setProgress(0);

		Intent intent = new Intent(KSMediaItemUploadRunnable.ITEM_UPLOAD_STARTED); 
		intent.putExtra("mediaItem", mediaItem);
		context.sendBroadcast(intent);  

		// A cancelUpload from another thread after the reset above skips starting the worker, and
		// the wait loop then exits at once.
		if (!finished) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The whole chain runs synchronously inside the try, so the Looper is quit
					// only after the last step has returned.
					Looper.prepare();
					try {
						getAuthKeys();
					} catch (RuntimeException e) {
						KSLog.w(TAG, "Unexpected problem in upload chain", e);
						fail();
					}
					Looper.myLooper().quit();
				}
			}).start();
		} else {
			KSLog.d(TAG, mediaItem.getFile().getName() + "Finished!");
		}

		// The one-second timeout matters because cancelUpload sets finished without notifying, and
		// it also covers a notifyAll that fired before this thread began waiting.
		synchronized (event) {
			while (true) {
				if (!finished) {
					try {
						event.wait(1000);
					} catch (InterruptedException e) {
						KSLog.d(TAG, mediaItem.getFile().getName() + "Interrupted while wait()ing for isFinished()", e);
						// The item is marked failed and run() returns, while the worker thread may
						// still be running its requests.
						fail();
						break;
					}
				} else {
					break;
				}
			}
		}

		KSLog.d(TAG, mediaItem.getFile().getName() + " : Finished with upload! ");
	}

	/**
	 * Posts the file name and "from" as form fields and reads the whole reply into one string. Any
	 * status from 200 to 206 counts as success (204 passes, 207 fails), and the body is then
	 * parsed as JSON for uploadToS3. A parse error and a missing field inside uploadToS3 both
	 * raise JSONException and end in fail().
	 */
	private void getAuthKeys() {
		String url = api.adjustUrlForRequest("https://upload.example/api/current_user/upload_auth.json");

		KSLog.d(TAG, "Get Auth Keys URL: " + Uri.parse(url).getPath());

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("User-Agent", System.getProperty("http.agent"));

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("file_name", mediaItem.getFile().getName()));
			nameValuePairs.add(new BasicNameValuePair("from", "android"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);

			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String output = "";
			String line;
			while ((line = reader.readLine()) != null) {
				output += line;
			}

			try {
				// An empty body passes this check and then throws in the JSONObject constructor,
				// which lands in the JSONException handler below.
				if (response.getStatusLine().getStatusCode() >= 200 &&
						response.getStatusLine().getStatusCode() <= 206 &&
						output != null) {
					// probably a successful response!  we'll continue processing:
					JSONObject responseObject = null;
					responseObject = new JSONObject(output);  

					try {
						uploadToS3(responseObject);
					} catch (JSONException e) {
						KSLog.e(TAG, "Trying to prepare JSON for uploadToS3() in getAuthKeys()", e);
						fail();
					}
				} else {
					KSLog.w(TAG, "Failed getAuthKeys: " + response.getStatusLine().getStatusCode());
					fail();
				}
			} catch (JSONException e) {
				KSLog.w(TAG, "Trying to prepare JSON for uploadToS3() in getAuthKeys()", e);
				fail();
			}
		} catch (ClientProtocolException e) {
			KSLog.w(TAG, "Protocol problem in getAuthKeys()", e);
			fail();
		} catch (IOException e) {
			KSLog.w(TAG, "IO problem in getAuthKeys()", e);
			fail();
		}
	}

	/**
	 * Reads unique_key, bucket, accesskeyid, key, policy, acl and signature from the auth reply; a
	 * missing key throws JSONException back to getAuthKeys. The unique key stored on the item is
	 * later sent as md5_hash by createDelivery.
	 */
	private void uploadToS3(JSONObject params) throws JSONException {
		if (finished) return;
		mediaItem.setUniqueKey(params.getString("unique_key"));

		// The bucket name is formatted into the string resource to build the target URL.
		String url = context.getString(R.string.apiAmazonS3BucketURL, params.getString("bucket"));

		KSLog.d(TAG, "Amazon S3 Upload URL: " + url);

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost postMethod = new HttpPost(url);
		// The entity reports bytes written to the listener, which turns them into progress
		// broadcasts until finished is set.
		KSUploadListener listener = new KSUploadListener(context, mediaItem, this);
		KSUploadEntity entity = new KSUploadEntity(HttpMultipartMode.BROWSER_COMPATIBLE, listener);

		try {
			entity.addPart("AWSAccessKeyId", new StringBody(params.getString("accesskeyid")));
			entity.addPart("key", new StringBody(params.getString("key")));
			entity.addPart("policy", new StringBody(params.getString("policy")));
			entity.addPart("acl", new StringBody(params.getString("acl")));
			entity.addPart("signature", new StringBody(params.getString("signature")));
			// S3 browser POST forms need the file as the last field, so it is added after all the
			// policy fields.
			entity.addPart("file", new FileBody(mediaItem.getFile()));
		} catch (UnsupportedEncodingException e) {
			KSLog.w(TAG, "Trying to add parts to entity during uploadToS3()", e);
			fail();
		}

		postMethod.setEntity(entity);

		try {
			HttpResponse response = httpclient.execute(postMethod);

			if (response.getStatusLine().getStatusCode() >= 200 &&
					response.getStatusLine().getStatusCode() <= 206) {
				createDelivery();
			} else {
				KSLog.w(TAG, "Failed uploadToS3: " + response.getStatusLine().getStatusCode());
				fail();
			}
		} catch (IOException e) {
			KSLog.w(TAG, "IO problem in uploadToS3()", e);
			fail();
		}
	}

	/**
	 * Sends size (as a string), MIME type, name and the stored unique key as a JSON body. A 2xx
	 * reply must carry a numeric "id", which is saved as the item's file id before finish(); a
	 * missing id throws JSONException and ends in fail().
	 */
	private void createDelivery() {
		if (finished) return;
		String url = api.adjustUrlForRequest("https://upload.example/api/files.json");

		KSLog.d(TAG, "createDelivery() url: " + Uri.parse(url).getPath());

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("User-Agent", System.getProperty("http.agent"));
		httppost.setHeader("Content-Type", "application/json");

		try {
			JSONObject params = new JSONObject();
			params.put("file_file_size", String.valueOf(mediaItem.getSize()));
			params.put("file_content_type", mediaItem.getMimeType());
			params.put("file_file_name", mediaItem.getFile().getName());
			params.put("md5_hash", mediaItem.getUniqueKey());

			try {
				StringEntity paramsEntity = new StringEntity(params.toString(), "utf-8");
				httppost.setEntity(paramsEntity);
			} catch (Exception e) {
				KSLog.e(TAG, "Trying to set params entity in createDelivery()", e);
			}

			HttpResponse response = httpclient.execute(httppost);

			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String output = "";
			String line;
			while ((line = reader.readLine()) != null) {
				output += line;
			}

			if (response.getStatusLine().getStatusCode() >= 200 &&
					response.getStatusLine().getStatusCode() <= 206 &&
					output != null) {
				// probably a successful response!  we'll continue processing:
				JSONObject responseObject = null;
				responseObject = new JSONObject(output);  

				mediaItem.setKsFileId(responseObject.getLong("id"));
				finish();
			} else {
				KSLog.w(TAG, "Failed createDelivery: " + response.getStatusLine().getStatusCode());
				fail();
			}				
		} catch (ClientProtocolException e) {
			KSLog.w(TAG, "ClientProtocol problem in createDelivery()", e);
			fail();
		} catch (IOException e) {
			KSLog.w(TAG, "IO problem in createDelivery()", e);
			fail();
		} catch (JSONException e) {
			KSLog.w(TAG, "JSON problem in createDelivery()", e);
			fail();
		}
	}

	public KSMediaItem getMediaItem() {
		return (mediaItem);
	}

	public long getWait() {
		return this.wait;	
	}

	public void setWait(long wait) {
		this.wait = wait;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void incrementRetryCount() {
		this.retryCount++;
	}

	/**
	 * Sets the same status as finish() but sends no broadcast and does not notify, so run()
	 * returns on its next poll. A request already in flight still runs to its end, and the next
	 * step then returns early.
	 */
	public void cancelUpload() {
		this.mediaItem.setStatus(55);
		this.finished = true;
	} 

	/**
	 * The status and broadcast happen before finished is set. notifyAll must be called while
	 * holding the monitor, hence the synchronized block.
	 */
	private void finish() {
		mediaItem.setStatus(55);

		Intent intent = new Intent(KSMediaItemUploadRunnable.ITEM_UPLOAD_FINISHED); 
		intent.putExtra("mediaItem", mediaItem);
		context.sendBroadcast(intent);

		this.finished = true;    	
		synchronized (event) {
			event.notifyAll();
		}
	}

	/**
	 * Unlike the started and finished broadcasts, which go through context.sendBroadcast, this one
	 * goes through LocalBroadcastManager, so only receivers registered with it get the failure.
	 */
	private void fail() {
		KSLog.d(TAG, mediaItem.getFile().getName() + " : Failed! Aborting upload... ");

		mediaItem.setStatus(66);

		Intent intent = new Intent(KSMediaItemUploadRunnable.ITEM_UPLOAD_FAILED); 
		intent.putExtra("mediaItem", mediaItem);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		this.finished = true;    	
		synchronized (event) {
			event.notifyAll();
		}
	}
}
