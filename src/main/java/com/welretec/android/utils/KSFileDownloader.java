/*
 * Downloads a single file, or each file of an album in turn, to public external storage and
 * registers it with the media store. A public start method records an event and runs a
 * DownloadFileTask. The task fetches the URL into a Welretec folder under Pictures for image
 * names, or under Downloads otherwise, and follows up to five http or https redirects itself. When
 * a file finishes, onPostExecute moves currentIndex on and starts the next album file, so album,
 * currentIndex and ksFile are state shared between the public methods and the task. A status bar
 * notification shows the position as n of m, and after the last file it is removed and a toast
 * reports the outcome.
 */
package com.welretec.android.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.welretec.android.R;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.models.KSAlbumFile;
import com.welretec.android.models.KSFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Random;

public class KSFileDownloader {
	
	/**
	 * Broadcast action names. Within this class only STARTED is sent, from onPreExecute.
	 */
	public static final String STARTED 	= "com.welretec.android.downloader.STARTED";
	public static final String COMPLETED = "com.welretec.android.downloader.COMPLETED";
	public static final String CANCELLED = "com.welretec.android.downloader.CANCELLED";
	public static final String FAILED 	= "com.welretec.android.downloader.FAILED";
	public static final String PROGRESS 	= "com.welretec.android.downloader.PROGRESS";
	private static final String TAG = "KSFileDownloader";
	
	private Context context;
	private Activity activity 	 	= null;
	private ProgressDialog progress = null;
	private KSFile ksFile;
	private KSAlbum album;
	/**
	 * Position in album.getAlbumFiles() of the file being downloaded. startAlbumDownload resets it
	 * and onPostExecute advances it.
	 */
	private int currentIndex;
	private boolean broadcastUpdates = false;
	private int notificationId;
	private NotificationManager notificationManager;
	
	public KSFileDownloader(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
		// The Random is seeded with a fixed value, so every instance gets the same id. notify and
		// cancel both use this id, so each update replaces one notification and the final cancel
		// removes it.
		notificationId = new Random(30000).nextInt();
		// The manager is taken from activity, so construction needs a non-null activity.
		// onPostExecute uses this manager to remove the notification.
		notificationManager = (NotificationManager) this.activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public void startAlbumDownload(KSAlbum aAlbum){
		album = aAlbum;
		currentIndex = 0;
		// An empty album starts nothing, so no notification is posted and no task is created.
		if (album.getAlbumFiles().size()>0) {
			KSLog.d(TAG, "Starting album download with index: "+currentIndex);
			startFileDownload(((KSAlbumFile) album.getAlbumFiles().get(currentIndex)).getFile());
		}
	}
	
	public void startFileDownload(KSFile aKsFile) {
		ksFile 		 = aKsFile;
		// The notification is posted before the task starts, so it shows the index of the file
		// about to download.
		generateOrUpdateNotification();
		startFileDownload(aKsFile.getMobileDownloadUrl(), aKsFile.getFileName());
	}
	
	public void startFileDownload(String url, String filename) {
		KSUtils.recordEvent(R.string.km_save_to_camera_roll, activity.getApplicationContext());
		// Each call replaces downloadFileTask, so cancelFileDownload reaches only the task started
		// last. Earlier album files are already done, because each next file is started from
		// onPostExecute.
		downloadFileTask = new DownloadFileTask();
		downloadFileTask.execute(new String[] { url, filename });
	}
	
	public void generateOrUpdateNotification(){
		
		int icon = R.drawable.statusbar;
		long when = System.currentTimeMillis();
		
		// A single download counts as one file. For an album of 4 at currentIndex 2, the text is
		// built from 3 and 4.
		int albumSize = album == null ? 1 : album.getAlbumFiles().size();
		CharSequence contentTitle = context.getString(R.string.app_name);
		String contentText = activity.getString(R.string.saving_n_of_n, currentIndex+1, albumSize);
		
		Intent notificationIntent = new Intent(context, KSMainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(icon, contentText, when);
		notification.contentIntent = contentIntent;
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, contentTitle);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, contentText);
		
		// Reusing notificationId replaces the earlier notification instead of adding a new one.
		mManager.notify(notificationId, notification);
	}
	
	private DownloadFileTask downloadFileTask;
	public void cancelFileDownload() {
		// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute. So no next
		// album file is started and the notification is not removed here.
		if (downloadFileTask != null) 
			downloadFileTask.cancel(true);
	}
	
	private class DownloadFileTask extends AsyncTask<String, Integer, File> {

		protected void onPreExecute() {
			// STARTED is sent only when broadcastUpdates is set, an activity exists and a KSFile
			// was given through startFileDownload(KSFile).
			if (activity != null && broadcastUpdates && ksFile != null) {
				Intent intent = new Intent(STARTED);
				intent.putExtra("ksfile", ksFile);
				context.sendBroadcast(intent);
			}
		}
		
		@Override
		protected File doInBackground(String... params) {
			URL url = null;
			File downloadedFile = null;
			
			try {
				url = new URL(params[0]);

				// The folder is chosen from the file name's extension (params[1]), not from the
				// URL.
				File directory = new File(fileDirectoryForFileName(params[1]), "Welretec");

				// isCancelled is checked between each slow step, so a cancel stops the work before
				// the next network, file or media store action.
				if (isCancelled())
					return null;
				// make sure directory exists
				if (! directory.exists() ) {
					if (directory.mkdirs() == false) {
						Log.d("Welretec", "failed to create directory");
						return null;
					}
				}

				// create actual file object
				File targetFile = new File(directory.getPath() + File.separator + params[1]);
				// The trailing separator stops a sibling folder from passing the prefix test.
				// "/sdcard/Pictures/WelretecX/a.jpg" does not start with
				// "/sdcard/Pictures/Welretec/", and a name like "../a.jpg" canonicalises outside
				// the folder and is rejected.
				String directoryPath = directory.getCanonicalPath();
				if (!directoryPath.endsWith(File.separator))
					directoryPath = directoryPath + File.separator;
				if (!targetFile.getCanonicalPath().startsWith(directoryPath)) {
					Log.d("Welretec", "file name resolves outside of directory");
					return null;
				}
				downloadedFile = targetFile;

				if (isCancelled())
					return null;
				// open remote stream
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				// Returns the stream of the final response after any redirects. A bad redirect
				// throws IOException, which is caught below.
				InputStream is = openConnectionCheckRedirects(conn);

				FileOutputStream fos = new FileOutputStream(downloadedFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);

				byte data[] = new byte[1024]; //download buffer
				int count=0;// number read eachtime

				// read returns -1 only at end of stream, and only count bytes of the buffer are
				// written on each pass.
				while((count = is.read(data, 0, data.length)) >= 0) {
					bos.write(data, 0, count);

					// A cancel ends the loop early. The streams are still closed, and the check
					// after closing returns null.
					if (isCancelled())
						break;
				}

				bos.close();
				fos.close();
				is.close();

				if (isCancelled())
					return null;
				// register the downloaded file with the media store
				broadcastFile(downloadedFile, params[1]);

				if (isCancelled())
					return null;
			} catch (IOException er) {

				er.printStackTrace();
				// Any IOException, such as a failed connection or an illegal redirect, gives a
				// null result. onPostExecute logs it as a failed download only when it was the
				// last file.
				downloadedFile = null;
			}

			return downloadedFile;
		}


		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onCancelled(File result) {
		}
		
		protected void onPostExecute(File result) {
			if (activity != null && progress != null) {
				progress.dismiss();
			}

			// The next album file starts whatever this file's result was. For an album of 3, the
			// toast branch runs only after index 2, because 2 + 1 is not less than 3.
			if (album != null && currentIndex + 1<album.getAlbumFiles().size()) {
				currentIndex++;
				startFileDownload(((KSAlbumFile) album.getAlbumFiles().get(currentIndex)).getFile());
			} else {
				if (result == null) {
					Log.d("Welretec", "download failed");
				} else if (album != null) {
					Toast.makeText(context, context.getString(R.string.saved) + " '" + album.barTitle(context) + "'", Toast.LENGTH_SHORT).show();
				} else {
					String albumTitle;
					
					if (ksFile.isVideo())
						albumTitle = context.getString(R.string.album_single_video);
					else
						albumTitle = context.getString(R.string.album_single_photo);
					
					// replace removes every occurrence of "a " in the title, not only a leading
					// one.
					if (albumTitle.contains("a "))
						albumTitle = albumTitle.replace("a ", "");
					
					Toast.makeText(context, context.getString(R.string.saved) + " " + albumTitle, Toast.LENGTH_SHORT).show();
				}
				
				// The notification is removed only after the last file or a single download.
				notificationManager.cancel(notificationId);
			}
		}
	};
	
	private boolean isValidImage(String urlString) {
		// For "a.JPG" the extension is "JPG", which matches ignoring case. With no dot,
		// lastIndexOf gives -1, so the whole name is compared.
		int index = urlString.lastIndexOf(".");
		String extension = urlString.substring(index + 1, urlString.length());
		
		if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || 
			extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("gif") ||
			extension.equalsIgnoreCase("bmp")) 
				return true;
		
		return false; 
	}
	
	public File fileDirectoryForFileName(String fileName) {
		// Image names go under the public Pictures directory and all other names under Downloads.
		// The caller then appends the Welretec folder.
		String subDirectory = Environment.DIRECTORY_DOWNLOADS;
		
		if (isValidImage(fileName)) 
			subDirectory = Environment.DIRECTORY_PICTURES; 
		
		return Environment.getExternalStoragePublicDirectory(subDirectory);
	}
	
	public void broadcastFile(File file, String name) {
		Uri uri = Uri.fromFile(file);
		
		if (isValidImage(name)) {
			// The MIME type is looked up from the file name through the JDK's file name map.
			FileNameMap fileNameMap = URLConnection.getFileNameMap();
			Date date = new Date();
			String dateToAdd = String.valueOf(date.getTime());
		
			ContentValues values =new ContentValues();  
			values.put(MediaStore.Images.Media.TITLE, name);  
			values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
			values.put(MediaStore.Images.Media.DATE_ADDED, dateToAdd);
			values.put(MediaStore.Images.Media.DATE_TAKEN, dateToAdd);
			values.put(MediaStore.Images.Media.DATE_MODIFIED, dateToAdd);
			values.put(MediaStore.Images.Media.MIME_TYPE, fileNameMap.getContentTypeFor(name));

			File parent = file.getParentFile();
			String path = parent.toString().toLowerCase();
			String parentName = parent.getName().toLowerCase();

			// The bucket id is the hash of the lower-cased parent path, so files in the same
			// folder share one bucket.
			values.put(MediaStore.Images.Media.BUCKET_ID, path.hashCode());
			values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, parentName);
			values.put(MediaStore.Images.Media.SIZE, file.length());
			values.put(MediaStore.MediaColumns.DATA, uri.getPath());
			
			ContentResolver contentResolver = context.getContentResolver();
			// The row is inserted with hand-filled columns, including the absolute path in DATA,
			// instead of through a media scan.
			contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			
			//Check if an image is there twice for some reason.
			deleteDuplicateImage(file.length());
		} else {
			// Non-images are not inserted into the media store. Instead the media scanner is asked
			// to scan the downloaded file.
			MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
		}
	}

	/**
	 * Only looks at the last row of the unsorted images query. It deletes that row only when its
	 * path lacks "Welretec" and its size equals fileSize, so an entry inside the Welretec folder
	 * is never removed here. Column indices follow the projection: 0 size, 2 data, 3 _id. This
	 * needs a non-null activity for managedQuery.
	 */
	public void deleteDuplicateImage(long fileSize) {
		String[] projection = { 
			MediaStore.Images.ImageColumns.SIZE, 
			MediaStore.Images.ImageColumns.DISPLAY_NAME,
			MediaStore.Images.ImageColumns.DATA, 
			MediaStore.Images.ImageColumns._ID,
		};
		
		try {
			// Any exception here, including one from a null activity, is caught and printed, so
			// the download still counts as successful.
			final Cursor cursor = activity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,null,null,null);
			
			if (cursor != null && cursor.moveToLast()) {
				String fileName         = cursor.getString(2);
				
				if (!fileName.contains("Welretec")) {
					long fileSizeInDB 		= cursor.getLong(0);
					if (fileSizeInDB == fileSize) {
						ContentResolver cr = context.getContentResolver();
						// The row is deleted by the _ID read from column 3 of the same cursor row.
						int del = cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns._ID + "=" + cursor.getString(3), null);
						Log.v(this.getClass().getSimpleName(), "Deleted duplicate image: " + del);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private InputStream openConnectionCheckRedirects(HttpURLConnection c) throws IOException
	{
		boolean redir;
		int redirects = 0;
		InputStream in = null;
		do
		{
			if (c instanceof HttpURLConnection)
			{
				// Automatic redirects are turned off so that each hop's protocol and the hop count
				// can be checked here.
				c.setInstanceFollowRedirects(false);
			}

			in = c.getInputStream();
			redir = false;

			if (c instanceof HttpURLConnection)
			{
				HttpURLConnection http = (HttpURLConnection)c;
				int stat = http.getResponseCode();
				// Statuses 300 to 307 count as redirects, except 304 Not Modified and 306.
				if (stat >= 300 && stat <= 307 && stat != 306 &&
						stat != HttpURLConnection.HTTP_NOT_MODIFIED)
				{
					URL base = http.getURL();
					String loc = http.getHeaderField("Location");
					URL target = null;
					if (loc != null)
					{
						// A relative Location is resolved against the URL that was just requested.
						target = new URL(base, loc);
					}
					http.disconnect();

					// Redirection should be allowed only for HTTP and HTTPS
					// and should be limited to 5 redirections at most.
					if (target == null || !(target.getProtocol().equals("http")
							|| target.getProtocol().equals("https"))
							|| redirects >= 5)
					{
						// A missing Location or a protocol other than http or https throws. The
						// counter is 0 on the first redirect, so a sixth redirect is rejected
						// after five have been followed.
						throw new IOException("Illegal URL redirect");
					}
					redir = true;
					// The next pass disables redirects again on the new connection and reads its
					// response.
					c = (HttpURLConnection)target.openConnection();
					redirects++;
				}
			}
		}
		while (redir);
		return in;
	}
}
