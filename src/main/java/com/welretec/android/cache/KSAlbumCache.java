package com.welretec.android.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.welretec.android.R;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.ObscuredSharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * KSAlbumCache.java
 * 
 * Local cache of most recent albums.
 * We store the most recent 40 albums so that when a user is looking at his albums
 * list, he can have most recent deliveries shown without making an API request to get them.
 */
public class KSAlbumCache {

	private static final String TAG = "KSAlbumCache";
	
	private static KSAlbumCache instance;
	
	private Context context;
	private SharedPreferences prefs;
	
	// Albums cache
	private ArrayList<KSAlbum> albums;
	
	/**
	 * Returns a static reference to this class.
	 */
	public static KSAlbumCache getInstance(Context context) {
		// The context from the first call is kept for the life of the process; contexts passed on
		// later calls are ignored.
		if (instance == null) {
			instance = new KSAlbumCache(context);
			return instance;
		} else {
			return instance;
		}
	}	
	
	/**
	 * Default constructor should not be called with no context.
	 */
	private KSAlbumCache() {}
	
	/**
	 * Private constructor called for static getInstance method.
	 * @param context	The context.
	 */
	private KSAlbumCache(Context context) {
		// context and prefs must be set before loading, because a parse failure calls clear(),
		// which writes through both.
		this.context = context;
		this.prefs = new ObscuredSharedPreferences(context, context.getSharedPreferences(context.getString(R.string.kPrefsStorage), 0));
		this.albums = getAlbumsFromCache(context, prefs);
	}
	
	/**
	 * Gets KSAlbum objects from the local sharedPreferences cache.
	 * @param context	The context.
	 * @param prefs		The shared preferences
	 * @return	An arraylist of KSAlbum objects.
	 */
	private ArrayList<KSAlbum> getAlbumsFromCache(Context context, SharedPreferences prefs) {
		ArrayList<KSAlbum> albums = new ArrayList<KSAlbum>();
		String albumsString = prefs.getString(context.getString(R.string.kPrefsAlbumsJSON), null);
		if (albumsString != null) {
			try {
				JSONArray albumsJson = new JSONArray(albumsString);
				for (int i=0; i<albumsJson.length(); i++) {
					albums.add(new KSAlbum(albumsJson.getJSONObject(i)));
				}
			} catch (JSONException e) {
				// Stored JSON that fails to parse is overwritten with an empty array.
				KSLog.w(TAG, "getAlbums failed due to JSONException", e);
				clear();
			}
		}
		KSLog.i(TAG, "getAlbums() with " + albums.size() + " albums");
		return albums;
	}
	
	/**
	 * Save the albums to the sharedPreferences cache, limited to 40.
	 * @param albums	The albums.
	 */
	public void saveAlbumsToCache(ArrayList<KSAlbum> albums) {
		KSLog.i(TAG, "saveAlbumsToCache() for " + albums.size() + " albums");
		// Trim the albums arraylist down to limit it to 40
		ArrayList<KSAlbum> newAlbums = new ArrayList<KSAlbum>();
		// Keeps at most the first 40: 55 albums keep indices 0 to 39, and 12 albums are all kept.
		// A fresh list is stored, so later changes to the caller's list do not reach the cache.
		if (albums.size() < 40) {
			newAlbums.addAll(albums);
		} else {
			newAlbums.addAll(albums.subList(0, 40));
		}
		this.albums = newAlbums;
		
		// Transform to a JSON array
		try {
			JSONArray newAlbumsJson = new JSONArray();
			for (KSAlbum album : newAlbums) {
				newAlbumsJson.put(album.toJson());
			}
			
			// Save to SharedPreferences
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(context.getString(R.string.kPrefsAlbumsJSON), newAlbumsJson.toString());
			editor.commit();
		} catch (JSONException e) {
			KSLog.w(TAG, "saveAlbumsToCache() during conversion of KSAlbum to JSON", e);
			// clear() re-enters this method with an empty list, which serialises without error, so
			// the recursion stops after one step.
			clear();
		}
	}
	
	/**
	 * Clear the album cache.
	 */
	public void clear() {
		albums = new ArrayList<KSAlbum>(); 
		saveAlbumsToCache(albums);
	}
	
	/**
	 * Get the albums.
	 * @return	Arraylist of KSAlbum objects
	 */
	public ArrayList<KSAlbum> getAlbums() {
		return albums;
	}
}
