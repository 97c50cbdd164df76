/*
 * Keeps the signed-in user's profile, confirmation flags and app settings in one preferences
 * store, reached through a single lazily created instance. Every write uses an editor and is
 * committed at once. Every key is a string resource, so callers pass resource ids. getUser builds
 * a KSUser from the same store once and caches it. reset wipes the store but carries three
 * app-level values over and drops that cache. setupFromUser writes a user's login data and sets
 * the logged-in flag.
 */
package com.welretec.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.welretec.android.R;
import com.welretec.android.api.KSApi;
import com.welretec.android.models.KSUser;

import java.util.ArrayList;

public class KSPrefs {
	private static final String TAG = "KSPrefs";
	
	private static KSPrefs instance = null;
	/**
	 * Only the context from the first call is kept. Later calls return the same instance whatever
	 * context they pass.
	 */
	public static KSPrefs getInstance(Context context) {
		if (instance == null) {
			instance = new KSPrefs(context);
			return instance;
		} else {
			return instance;
		}
	}
	
	private KSPrefs() { }
	private KSPrefs (Context cont) {
		context = cont;
		// Every read and write goes through ObscuredSharedPreferences, which wraps the private
		// preferences file named by kPrefsStorage.
		sharedPrefs = new ObscuredSharedPreferences(context, 
				context.getSharedPreferences(context.getString(R.string.kPrefsStorage), Context.MODE_PRIVATE));
	}
	
	private Context context;
	private SharedPreferences sharedPrefs;

	/**
	 * When null, the next getUser call rebuilds the user from the store. reset sets it to null.
	 */
	public KSUser cachedUser;
	
	public KSUser getUser() {
		if (cachedUser!=null){
			return cachedUser;
		} else {
			cachedUser = new KSUser(sharedPrefs, context);
			return cachedUser;
		}
	}
	
	/**
	 * Each put is followed by commit on the same editor, so the store is written after every
	 * field. The password and auth token are written only when non-null, so older stored values
	 * stay. It always returns true.
	 */
	public boolean setupFromUser(KSUser user, String password) {		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putLong(context.getString(R.string.kPrefsUserId), user.userId).commit();
		prefsEditor.putString(context.getString(R.string.kPrefsUserEmail), user.email).commit();
		prefsEditor.putString(context.getString(R.string.kPrefsUserPhone), user.mobileNumber).commit();
		prefsEditor.putString(context.getString(R.string.kPrefsUserCountryCode), user.mobileCountryCode).commit();
		prefsEditor.putString(context.getString(R.string.kPrefsUserName), user.name()).commit();
		if (password != null) {
			prefsEditor.putString(context.getString(R.string.kPrefsUserPassword), password).commit();
		}
		if (user.authToken!=null) {
			prefsEditor.putString(context.getString(R.string.kPrefsUserAccessToken), user.authToken).commit();
		}
		prefsEditor.putString(context.getString(R.string.kPrefsUserXMPPUsername), user.xmppUsername).commit();
		prefsEditor.putString(context.getString(R.string.kPrefsUserXMPPPassword), user.xmppPassword).commit();
		prefsEditor.putString(context.getString(R.string.kPrefsUserThumbToken), user.thumbToken).commit();
		prefsEditor.putString(context.getString(R.string.kPrefsUserThumbUnique), user.thumbUnique).commit();
		prefsEditor.putString(context.getString(R.string.kPrefsUserProfilePicture), user.profilePicLarge).commit();
		prefsEditor.putBoolean(context.getString(R.string.kPrefsUserLoggedIn), true).commit();
		// The email counts as confirmed when the user has an email confirmation time or the stored
		// Facebook flag is already set. That flag must therefore be written before this call to
		// take effect.
		setEmailConfirmed(user.emailConfirmedAt != null || isFacebookLoggedIn());
		setMobileConfirmed(user.mobileConfirmedAt != null);
		
		// This runs after the user data is committed, so the API call can read the stored
		// credentials.
		KSApi api = new KSApi(null, context, null);
		api.smsInviteTestCopy();
		
		return true;
	}
	
	public void setMobileConfirmed(boolean isConfirmed) {
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean(context.getString(R.string.kPrefsUserConfirmedMobile), isConfirmed).commit();
	}
	
	public boolean isMobileConfirmed() {
		return sharedPrefs.getBoolean(context.getString(R.string.kPrefsUserConfirmedMobile), false);
	}
	
	public void setEmailConfirmed(boolean isConfirmed) {
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean(context.getString(R.string.kPrefsUserConfirmedEmail), isConfirmed).commit();
	}
	
	public boolean isEmailConfirmed() {
		return sharedPrefs.getBoolean(context.getString(R.string.kPrefsUserConfirmedEmail), false);
	}
	
	public void setsFacebookLoggedIn(boolean isLoggedIn) {
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean(context.getString(R.string.kPrefsUserFacebookLoggedIn), isLoggedIn).commit();
	}
	
	public boolean isFacebookLoggedIn() {
		return sharedPrefs.getBoolean(context.getString(R.string.kPrefsUserFacebookLoggedIn), false);
	}
	
	public ArrayList<Long> getUserIdsToPromptForSMS() {
		// The ids are stored as one comma-joined string, for example "12,7".
		String s = sharedPrefs.getString(context.getString(R.string.kPrefsUserIdsToPromptForSMS), null);
		ArrayList<Long> userIdArray = new ArrayList<Long>();
		// an empty list is stored as an empty string
		if (s!=null && s.length() > 0) {
			for(String theString : s.split(",")) {
				// An entry that is not a valid long makes Long.valueOf throw
				// NumberFormatException.
				userIdArray.add(Long.valueOf(theString));
			}
			return userIdArray;
		} else {
			return userIdArray;
		}
	}
	
	public void setUserIdsToPromptForSMS(ArrayList<Long> ids) {
		String theString = "";
		// A comma is added after every id except the last. [12, 7] becomes "12,7", and an empty
		// list becomes "".
		for(int i=0; i<ids.size(); i++){
			if (i < ids.size() - 1) {
				theString = theString + ids.get(i) + ",";
			} else {
				theString = theString + ids.get(i);
			} 
		}
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getString(R.string.kPrefsUserIdsToPromptForSMS), theString).commit();
	}
	
	/**
	 * These typed accessors turn the resource id into the key string, so callers never handle the
	 * raw key.
	 */
	public boolean getBoolForKey(int resID, boolean defaultValue) {
		return sharedPrefs.getBoolean(context.getString(resID), defaultValue);
	}
	public void setBoolForKey(int resID, boolean value) {
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean(context.getString(resID), value).commit();
	}
	
	public String getStringForKey(int resID, String defaultValue) {
		return sharedPrefs.getString(context.getString(resID), defaultValue);
	}
	public void setStringForKey(int resID, String value) {
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getString(resID), value).commit();
	}
	
	public long getLongForKey(int resID, long defaultValue) {
		return sharedPrefs.getLong(context.getString(resID), defaultValue);
	}
	public void setLongForKey(int resID, long value) {
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putLong(context.getString(resID), value).commit();
	}
	
	
	// --- Defaults ----------------------------------------------------------------------------------------
	public void setupDefaults() {
		// All eight album, announcement, comment and heart notification flags are set on, for both
		// email and push.
		setBoolForKey(R.string.kPrefsNotifsAlbumsEmail, true);
		setBoolForKey(R.string.kPrefsNotifsAlbumsPush, true);
		setBoolForKey(R.string.kPrefsNotifsAnnouncementsEmail, true);
		setBoolForKey(R.string.kPrefsNotifsAnnouncementsPush, true);
		setBoolForKey(R.string.kPrefsNotifsCommentsEmail, true);
		setBoolForKey(R.string.kPrefsNotifsCommentsPush, true);
		setBoolForKey(R.string.kPrefsNotifsHeartsEmail, true);
		setBoolForKey(R.string.kPrefsNotifsHeartsPush, true);
	}
	
	// --- Clean up ----------------------------------------------------------------------------------------
	public void reset() {
		// These three values are read before the clear, which would otherwise remove them, and are
		// written back afterwards.
		String updatedAt 				  = sharedPrefs.getString(context.getString(R.string.kPrefsAppUpdatedAt), null);
		String restartKillSwitchVersion   = sharedPrefs.getString(context.getString(R.string.kPrefsAppRestartKillswitch), null);
		boolean restartKillSwitchMessage = sharedPrefs.getBoolean(context.getString(R.string.kPrefsAppRestartKillswitchShowMessage), false);
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.clear();
		prefsEditor.commit();
		
		prefsEditor.putString(context.getString(R.string.kPrefsAppUpdatedAt), updatedAt);
		prefsEditor.putString(context.getString(R.string.kPrefsAppRestartKillswitch), restartKillSwitchVersion);
		prefsEditor.putBoolean(context.getString(R.string.kPrefsAppRestartKillswitchShowMessage), restartKillSwitchMessage);
		prefsEditor.commit();
		
		// Dropping the cache makes the next getUser read the now-cleared store.
		cachedUser = null;
	}
}
