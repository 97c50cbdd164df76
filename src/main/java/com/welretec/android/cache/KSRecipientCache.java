package com.welretec.android.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.welretec.android.R;
import com.welretec.android.models.KSRecipient;
import com.welretec.android.models.KSUser;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.ObscuredSharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * KSRecipientCache.java
 * 
 * Local cache of the recipients used for sending.  This cache takes from the peopleYouLove list,
 * and mostRecentlyContacted users and manages ordering these, while all others are just added to the "other"
 * section of the recipients list dialog.
 * 
 * Most recent users are ordered by interaction, newest first, and any recipient that is already a part of the 
 * peopleYouLove list is not added to the "most recently used" cache.
 */
public class KSRecipientCache {

	private static final String TAG = "KSRecipientCache";
	
	private static KSRecipientCache instance;
	
	private Context context;
	private SharedPreferences prefs;
	
	// People you love cache
	public ArrayList<KSRecipient> peopleYouLove;
	// Most recent cache
	public ArrayList<KSRecipient> mostRecent;
	// Other (anyone else you interact with) cache
	public ArrayList<KSRecipient> contacts;
	
	/**
	 * Returns a static reference to this class.
	 */
	public static KSRecipientCache getInstance(Context context) {
		// The first caller's context is kept for the process lifetime; later contexts are ignored.
		if (instance == null) {
			instance = new KSRecipientCache(context);
			return instance;
		} else {
			return instance;
		}
	}	
	
	/**
	 * Default constructor should not be called with no context.
	 */
	private KSRecipientCache() {}
	
	/**
	 * Private constructor called for static getInstance method.
	 * @param context	The context.
	 */
	private KSRecipientCache(Context context) {
		// prefs must be set before the two loads below read from it. contacts is never persisted,
		// so it starts empty in every process, and clear() leaves it untouched.
		this.context = context;
		this.prefs = new ObscuredSharedPreferences(context, context.getSharedPreferences(context.getString(R.string.kPrefsStorage), 0));
		this.peopleYouLove = getPeopleYouLoveFromCache(context, prefs);
		this.mostRecent = getMostRecentFromCache(context, prefs);
		this.contacts = new ArrayList<KSRecipient>();
	}

	/**
	 * Returns whether or not the cache is completely empty (no mostRecent or peopleYouLove)
	 */
	public boolean isEmpty() {
		// contacts is not counted, so a cache holding only contacts still reports empty.
		return peopleYouLove.isEmpty() && mostRecent.isEmpty();
	}

	/**
	 * Clear the entire cache.
	 */
	public void clear() {
		peopleYouLove = new ArrayList<KSRecipient>();
		mostRecent = new ArrayList<KSRecipient>();
		savePeopleYouLoveToCache();
		saveMostRecentUsersToCache();
	}
	
	/**
	 * Get the recipients array that's used to populate the recipients dialog grid.
	 * @param printMode	Whether or not we are in print mode, which leaves out the more people you love callout.
	 * @return	Cached recipients array.
	 */
	public ArrayList<KSRecipient> getRecipients(boolean printMode) {
		KSLog.w(TAG, "getRecipients() PYL: "+peopleYouLove.size()+", RECENT: "+mostRecent.size()+", OTHER: "+contacts.size());
		// With no peopleYouLove, the list holds only the start callout plus mostRecent, with no
		// contacts and no closing callout. Otherwise it is peopleYouLove, the more callout unless
		// printMode, mostRecent, contacts, then the closing callout. For example, 2 loved, 3
		// recent, 4 contacts and printMode false give 11 items.
		ArrayList<KSRecipient> recipients = new ArrayList<KSRecipient>();
		// If we have nothing in our peopleYouLove cache at all, show the getting started people you love callout
		// and if there are any most recent, add those in after
		if (peopleYouLove.isEmpty()) {
			// Start people you love callout
			recipients.add(new KSRecipient(4));
			if (!mostRecent.isEmpty()) {
				recipients.addAll(mostRecent);
			}
		} 
		// We have some people you love, so show them first
		// Add in the more people you love callout if printMode is false
		else {	
			recipients.addAll(peopleYouLove);
			if (!printMode) {
				// More people you love callout
				recipients.add(new KSRecipient(6));
			}
			if (!mostRecent.isEmpty()) {
				recipients.addAll(mostRecent);
			}
			if (!contacts.isEmpty()) {
				recipients.addAll(contacts);
			}
			// Closing callout
			recipients.add(new KSRecipient(7));
		}
		return recipients;
	}
	
	/**
	 * Gets the people you love KSRecipient objects from the local sharedPreferences cache.
	 * @param context	The context.
	 * @param prefs		The shared preferences
	 * @return	An arraylist of KSRecipient objects.
	 */
	private ArrayList<KSRecipient> getPeopleYouLoveFromCache(Context context, SharedPreferences prefs) {
		ArrayList<KSRecipient> pyl = new ArrayList<KSRecipient>();
		String pylString = prefs.getString(context.getString(R.string.kPrefsPeopleYouLoveJSON), null);
		KSLog.w(TAG, "getPeopleYouLoveFromCache() JSON = " + pylString);
		if (pylString != null) {
			try {
				JSONArray pylJson = new JSONArray(pylString);
				for (int i=0; i<pylJson.length(); i++) {
					pyl.add(new KSRecipient(pylJson.getJSONObject(i)));
				}
			} catch (JSONException e) {
				// On a parse error the entries read before the failure are kept, and the stored
				// string is left as it is.
				KSLog.w(TAG, "getPeopleYouLoveFromCache failed due to JSONException", e);
			}
		}
		KSLog.i(TAG, "getPeopleYouLoveFromCache() with " + pyl.size() + " recipients");
		return pyl;
	}
	
	/**
	 * Gets the most recent KSRecipient objects from the local sharedPreferences cache.
	 * @param context	The context.
	 * @param prefs		The shared preferences
	 * @return	An arraylist of KSRecipient objects.
	 */
	private ArrayList<KSRecipient> getMostRecentFromCache(Context context, SharedPreferences prefs) {
		ArrayList<KSRecipient> mr = new ArrayList<KSRecipient>();
		String mrString = prefs.getString(context.getString(R.string.kPrefsMostRecentJSON), null);
		KSLog.w(TAG, "getMostRecentFromCache() JSON = " + mrString);
		if (mrString != null) {
			try {
				JSONArray mrJson = new JSONArray(mrString);
				for (int i=0; i<mrJson.length(); i++) {
					mr.add(new KSRecipient(mrJson.getJSONObject(i)));
				}
			} catch (JSONException e) {
				// As with peopleYouLove, the partial result is kept and the stored string is not
				// rewritten.
				KSLog.w(TAG, "getMostRecentFromCache failed due to JSONException", e);
			}
		}
		KSLog.i(TAG, "getMostRecentFromCache() with " + mr.size() + " recipients");
		return mr;
	}
	
	/**
	 * Add KSRecipient objects to the most recent cache.
	 */
	public void addMostRecentUsers(ArrayList<KSRecipient> recipients) {
		// Add each new user recipient
		for (KSRecipient recipient : recipients) {
			// Make sure we don't add this recipient if it's already in peopleYouLove
			if (!alreadyInPeopleYouLove(recipient)) {
				// Also if this user is already in the mostRecent, delete that 
				// entry and move them to the top.
				checkAndRemoveDuplicate(recipient);
				// Inserting each at index 0 reverses the batch: [A, B, C] leaves C on top. The
				// list may exceed 5 here; the save below trims it.
				mostRecent.add(0, recipient);
			}  
		}
		saveMostRecentUsersToCache();
	}
	
	/**
	 * Add a KSRecipient object from a user JSON object.
	 */
	public void addMostRecentUser(JSONObject userJson, boolean mobileUser) {
		KSUser recentUser = new KSUser(userJson);
		// User recipient type
		KSRecipient recipient = new KSRecipient(recentUser, 2);
		// Make sure we don't add this recipient if it's already in peopleYouLove
		if (!alreadyInPeopleYouLove(recipient)) {
			// Also if this user is already in the mostRecent, delete that 
			// entry and move them to the top.
			checkAndRemoveDuplicate(recipient);
			mostRecent.add(0, recipient);
			// Saved only when the user was added; a user already in peopleYouLove leaves the cache
			// untouched.
			saveMostRecentUsersToCache();
		}
	}
	
	/**
	 * Check to see if the added most recent user is already in the people you love cache.
	 * @return	Whether or not the user is already in the People you love cache.
	 */
	public boolean alreadyInPeopleYouLove(KSRecipient recipient) {
		boolean alreadyHeart = false;
		// A recipient with no user, such as a contact, is never treated as loved. Every
		// peopleYouLove entry must have a user.
		if (recipient.getUser() != null) {
			for (KSRecipient person : peopleYouLove) {
				if (recipient.getUser().getUserId() == person.getUser().getUserId()) {
					alreadyHeart = true;
					break;
				} 
			}
		}
		return alreadyHeart;
	}
	
	/**
	 * Remove the old user.
	 * @param recipient	The user signified by this recipient to remove
	 */
	public void checkAndRemoveDuplicate(KSRecipient recipient) {
		KSRecipient prevRecipient;
		for (int i=0; i<mostRecent.size(); i++) {
			prevRecipient = mostRecent.get(i);
			// Only type 2 entries are compared, and only the first match is removed, so one call
			// drops at most one earlier copy.
			if (prevRecipient != null && prevRecipient.getUser() != null) {
				// Only user recipients are compared
				if (prevRecipient.getType() == 2
						&& recipient.getUser() != null && prevRecipient.getUser() != null 
						&& recipient.getUser().getUserId() == prevRecipient.getUser().getUserId()) {
					mostRecent.remove(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Save the mostRecent info to a JSONArray that is written to sharedPrefs as a string.
	 */
	public void saveMostRecentUsersToCache() {
		// Trim the mostRecent arraylist down to limit it to 5
		ArrayList<KSRecipient> newMostRecent = new ArrayList<KSRecipient>();
		// Keeps the first 5, which are the newest because inserts go to index 0: 7 entries keep
		// indices 0 to 4. The field gets a new list object, so a reference held to the old
		// mostRecent list does not see the trim.
		if (mostRecent.size() < 5) {
			newMostRecent.addAll(mostRecent);
		} else {
			newMostRecent.addAll(mostRecent.subList(0, 5));
		}
		this.mostRecent = newMostRecent;
		
		// Transform the mostRecent arraylist into a JSONArray and save to prefs
		try {
			JSONArray mostRecentJson = new JSONArray();
			for (KSRecipient recipient : mostRecent) {
				mostRecentJson.put(recipient.toJson());
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(context.getString(R.string.kPrefsMostRecentJSON), mostRecentJson.toString());
			editor.commit();
			KSLog.w(TAG, "saveMostRecentUsersToCache() JSON = " + mostRecentJson.toString());
		} catch (JSONException e) {
			KSLog.w(TAG, "saveMostRecentUsersToCache() during conversion of KSRecipient to JSON", e);
		}
	}
	
	/**
	 * Save KSRecipients of contact type to the "other" group.
	 * @param contacts		The device contacts in KSRecipient form
	 */
	public void addContacts(ArrayList<KSRecipient> contacts) {
		ArrayList<KSRecipient> contactsToAdd = new ArrayList<KSRecipient>();
        for (KSRecipient contactToAdd : contacts) {
        	// Each incoming contact is checked only against contacts cached before this call, so
        	// two equal ids in one call are both added. Both sides must have a device contact.
        	if (this.contacts.isEmpty()) {
        		contactsToAdd.add(contactToAdd);
        	} else {
        		// Only add the contact if it isn't cached yet
        		boolean alreadyAdded = false;
        		for (KSRecipient contact : this.contacts) {
        			if (contact.getDeviceContact().getId() == contactToAdd.getDeviceContact().getId()) {
        				alreadyAdded = true;
        				break;
        			}
        		}
        		if (!alreadyAdded) {
        			contactsToAdd.add(contactToAdd);
        		}
        	}
        }
        this.contacts.addAll(contactsToAdd);
	}
	
	/**
	 * Convert KSUsers from the peopleYouLove array into a Recipients array which
	 * is later used to populate the recipients grid.
	 * @param pylUsers	The pyl users based on server response
	 */
	public void updatePeopleYouLove(ArrayList<KSUser> pylUsers) {
		// Cleared in place rather than replaced, so references to peopleYouLove stay current.
		// Entries built here are marked selected; those added by addToPeopleYouLove are not, and
		// that method does not check for duplicates.
		peopleYouLove.clear();
		for (KSUser user : pylUsers) {
			// Heart recipient type
			KSRecipient recipient = new KSRecipient(user, 1);
			recipient.setSelected(true);
			peopleYouLove.add(recipient);
		}
		savePeopleYouLoveToCache();
	}
	
	/**
	 * Convert KSUsers from the peopleYouLove array into a Recipients array which
	 * is later used to populate the recipients grid.
	 * @param pylUsers		The new users to be added to people you love based on server response
	 */
	public void addToPeopleYouLove(ArrayList<KSUser> pylUsers) {
		for (KSUser user : pylUsers) {
			peopleYouLove.add(new KSRecipient(user, 1));
		}
		savePeopleYouLoveToCache();
	}
	
	/**
	 * Save the peopleYouLove info to a JSONArray that is written to sharedPrefs as a string.
	 */
	public void savePeopleYouLoveToCache() {
		try {
			JSONArray pylJson = new JSONArray();
			for (KSRecipient recipient : peopleYouLove) {
				pylJson.put(recipient.toJson());
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(context.getString(R.string.kPrefsPeopleYouLoveJSON), pylJson.toString());
			editor.commit();
			KSLog.w(TAG, "savePeopleYouLoveToCache() JSON = " + pylJson.toString());
		} catch (JSONException e) {
			KSLog.w(TAG, "savePeopleYouLoveToCache() during conversion of KSRecipient to JSON", e);
		}
	}
	
	/**
	 * Removes a user from the people you love cache
	 * @param deletedUser	The user to remove
	 */
	public void removeUserFromPyl(KSUser deletedUser) {
		// Only the first matching entry is removed, and prefs are written only when a match is
		// found.
		if(peopleYouLove == null || peopleYouLove.isEmpty()) {
			return;
		}
		for (int i = 0; i < peopleYouLove.size(); i++) {
			if(deletedUser.getUserId() == peopleYouLove.get(i).getUser().getUserId()) {
				peopleYouLove.remove(i);
				savePeopleYouLoveToCache();
				break;
			}
		}
	}
}
