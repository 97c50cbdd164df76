package com.welretec.android.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.AsyncTaskLoader;

import com.welretec.android.models.KSContactDetail;
import com.welretec.android.models.KSDeviceContact;
import com.welretec.android.models.KSRecipient;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads device contacts that have a non-empty display name and at least one phone number, each
 * wrapped as a KSRecipient. The result is typed List<?> and is cast back to List<KSRecipient> in
 * deliverResult.
 */
public class KSDeviceContactLoader extends AsyncTaskLoader<List<?>> {

	private static final String TAG = "KSRecipientLoader";
	public static final String CONTACTS_DONE_LOADING = "com.welretec.android.action.CONTACTS_DONE_LOADING";
	private List<KSRecipient> contacts;

	public KSDeviceContactLoader(Context context) {
		super(context);
	}

	// This is where the bulk of our work is done. This function is called in a
	// background thread and should perform all of computation/loading of data.
	@Override
	public List<?> loadInBackground() {
		
		KSLog.i(TAG, "loadInBackground() called for CONTACTS!");

		// Create an list to house our newly loaded contacts
		List<KSRecipient> contacts = new ArrayList<KSRecipient>();
		
		// Get an instance of the application's ContentResolver
		ContentResolver cr = getContext().getContentResolver();

		// Contact information columns and related variables

		final String contactSelection = "(("
				+ ContactsContract.Contacts.DISPLAY_NAME
				+ " NOTNULL) AND ("
				+ ContactsContract.Contacts.DISPLAY_NAME
				+ " != '' ) AND ("
				+ ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0))";

		// COLLATE LOCALIZED orders names by the device locale, so the list order follows the
		// current language setting.
		final String contactSortOrder = ContactsContract.Contacts.DISPLAY_NAME
				+ " COLLATE LOCALIZED ASC";
		
		final String[] emailProjection = new String[] {
				ContactsContract.CommonDataKinds.Email.CONTACT_ID,
				ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
				ContactsContract.CommonDataKinds.Email.DATA,
				ContactsContract.CommonDataKinds.Email.LABEL,
		};
		
		// Matching both the contact id and the lookup key restricts rows to this one contact.
		final String emailSelection = "((" + ContactsContract.CommonDataKinds.Email.CONTACT_ID + 
				" = ?) AND (" + ContactsContract.CommonDataKinds.Email.LOOKUP_KEY + " = ?))";
		
		final String[] phoneProjection = new String[] {
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
				ContactsContract.CommonDataKinds.Phone.DATA,
				ContactsContract.CommonDataKinds.Phone.LABEL
		};
		
		final String phoneSelection = "((" + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + 
				" = ?) AND (" + ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?))";

		// Run query
		Cursor contactCursor = cr.query(
				ContactsContract.Contacts.CONTENT_URI, 
				KSUtils.getContactProjection(), 
				contactSelection, 
				null,
				contactSortOrder);

		// Extract data from the cursor
		while (contactCursor.moveToNext()) {
			
			// General contact info...
			long contactId = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
			String lookupKey = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			String displayName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String photoUri = null;
			// PHOTO_URI is only read on Honeycomb and above. On older devices photoUri stays null.
			if (KSUtils.isHoneycombOrAbove()) {
				photoUri = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
			}
			int timesContacted = contactCursor.getInt(contactCursor.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED));
			
			boolean starred;
			if (contactCursor.getInt(contactCursor.getColumnIndex(ContactsContract.Contacts.STARRED)) > 0) {
				starred = true;
			} else {
				starred = false;
			}
			
			// Get email addresses...
			List<KSContactDetail> emailAddresses = new ArrayList<KSContactDetail>();
			
			// Each contact costs one email query and one phone query on top of the contact query.
			// For example, 300 contacts take 601 queries, so load time grows with the address
			// book.
			Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
					emailProjection, 
					emailSelection,
					new String[] { 
							Long.toString(contactId), lookupKey },
					null);
			
			if (emailCursor.getCount() > 0) {
				while (emailCursor.moveToNext()) {
					String emailAddress = emailCursor.getString(emailCursor.getColumnIndex(
							ContactsContract.CommonDataKinds.Email.DATA));
					String emailLabel = emailCursor.getString(emailCursor.getColumnIndex(
							ContactsContract.CommonDataKinds.Email.LABEL));
					// Every email detail gets the fixed value 1111. Phone details get 2222.
					emailAddresses.add(new KSContactDetail(1111, emailAddress, emailLabel));
				}
			} else {
				// A contact with no email rows gets null here, not an empty list. Phone numbers
				// follow the same rule below.
				emailAddresses = null;
			}
			
			if (emailCursor != null) {
				emailCursor.close();
			}
			
			// Get phone numbers...
			List<KSContactDetail> phoneNumbers = new ArrayList<KSContactDetail>();
			
			Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
					phoneProjection, 
					phoneSelection, 
					new String[] { 
							Long.toString(contactId), lookupKey }, 
					null);
			
			if (phoneCursor.getCount() > 0) {
				while (phoneCursor.moveToNext()) {
					String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(
							ContactsContract.CommonDataKinds.Phone.DATA));
					String phoneLabel = phoneCursor.getString(phoneCursor.getColumnIndex(
							ContactsContract.CommonDataKinds.Phone.LABEL));
					phoneNumbers.add(new KSContactDetail(2222, phoneNumber, phoneLabel));
				}
			} else {
				phoneNumbers = null;
			}
			
			if (phoneCursor != null) {
				phoneCursor.close();
			}
			
			KSDeviceContact tempContact = new KSDeviceContact(
					contactId, 
					lookupKey, 
					displayName, 
					emailAddresses,
					phoneNumbers, 
					photoUri,
					timesContacted, 
					starred);

			KSRecipient tempRecipient = new KSRecipient(tempContact);
			
			contacts.add(tempRecipient);
		}
		
		if (contactCursor != null) {
			contactCursor.close();
		}

		return contacts;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(List<?> contacts) {

		if (isReset()) {

			// After a reset the incoming list is emptied, so what gets stored and delivered is
			// empty.
			contacts.clear();
		}
		// Hold a reference to the old data so it doesn't get garbage collected.
		// We must protect it until the new data has been delivered.
		List<KSRecipient> oldContacts = this.contacts;
		// Unchecked cast; only lists built by loadInBackground are expected here.
		this.contacts = (List<KSRecipient>) contacts;

		super.deliverResult(contacts);

		// When the loader is started, the same list goes to super.deliverResult a second time.
		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to the
			// client once more.
			super.deliverResult(contacts);
		}

		// Invalidate the old data as we don't need it any more.
		if (oldContacts != null && oldContacts != contacts) {

			// The old list is cleared only when it is a different object. Clearing the same
			// instance would empty the list that was just delivered.
			oldContacts.clear();
		}
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		// A cached result is delivered again without requerying. Contact changes made since then
		// appear only after a reset or forceLoad.
		if (contacts != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(contacts);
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
	public void onCanceled(List<?> contacts) {
		super.onCanceled(contacts);

		// At this point we can release the resources associated with 'contacts' if
		// needed.
		if ((contacts != null)) {
			// A canceled result is never delivered, so its items are cleared.
			contacts.clear();
		}
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		// Ensure the loader is stopped
		onStopLoading();

		// At this point we can release the resources associated with 'contacts' if
		// needed.
		if (contacts != null) {
			contacts.clear();
			// With contacts null, the next onStartLoading runs a fresh load instead of
			// redelivering.
			contacts = null;
		}
	}

}
