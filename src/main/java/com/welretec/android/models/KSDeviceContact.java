/*
 * Holds one address-book contact with its phone and email details, a selection flag and one chosen
 * detail, and carries it between components as a Parcel. getContactDetails merges phones and
 * emails into one list. On the first call that formats at least one number, it swaps phoneNumbers
 * for the E.164 versions and records that in formattedPhoneNumbers, so later calls reuse them.
 * writeToParcel and readFromParcel must keep the same field order, because the Parcel is read back
 * by position.
 */
package com.welretec.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.welretec.android.interfaces.KSSelectable;
import com.welretec.android.utils.KSUtils;

import java.util.ArrayList;
import java.util.List;

public class KSDeviceContact implements KSSelectable, Parcelable {
	private List<KSContactDetail> emailAddresses;
	private List<KSContactDetail> phoneNumbers;
	private String lookupKey;
	private String displayName;
	private String photoPath;
	private int timesContacted;
	private boolean starred;
	private boolean selected;
	private long id;
	/**
	 * True once phoneNumbers holds formatted entries, so getContactDetails does not format twice;
	 * it is also carried through the Parcel.
	 */
	private boolean formattedPhoneNumbers;
	private KSContactDetail selectedDetail;

	public KSDeviceContact() {
	}

	/**
	 * The lists are kept by reference, so later changes the caller makes to them show up here.
	 */
	public KSDeviceContact(long id, String lookupKey, String displayName,
			List<KSContactDetail> emailAddresses, List<KSContactDetail> phoneNumbers,
			String photoPath, int timesContacted, boolean starred) {
		this.id = id;
		this.lookupKey = lookupKey;
		this.displayName = displayName;
		this.emailAddresses = emailAddresses;
		this.phoneNumbers = phoneNumbers;
		this.photoPath = photoPath;
		this.timesContacted = timesContacted;
		this.starred = starred;
	}

	public KSDeviceContact(Parcel in) {
		readFromParcel(in);
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean hasPhoneNumbers() {
		return phoneNumbers != null && phoneNumbers.size() > 0;
	}

	public boolean hasEmailAddresses() {
		return emailAddresses != null && emailAddresses.size() > 0;
	}

	public long getId() {
		return id;
	}

	public String getLookupKey() {
		return lookupKey;
	}

	public List<KSContactDetail> getEmailAddresses() {
		return emailAddresses;
	}

	public List<KSContactDetail> getPhoneNumbers() {
		return phoneNumbers;
	}

	public ArrayList<KSContactDetail> getContactDetails() {
		final ArrayList<KSContactDetail> contactDetails = new ArrayList<KSContactDetail>();
		if (hasPhoneNumbers()) {
			// Numbers for which KSUtils.formatE164 returns null are dropped. For example, three
			// numbers with one unformattable give two formatted entries, both in the result and in
			// phoneNumbers.
			if(!formattedPhoneNumbers) {
				ArrayList<KSContactDetail> formattedNumbers = new ArrayList<KSContactDetail>();
				for(KSContactDetail phone : getPhoneNumbers()) {
					String formattedPhone = KSUtils.formatE164(phone.getData());
					if(formattedPhone != null) {
						formattedNumbers.add(new KSContactDetail(2222, formattedPhone, null));
					}
				}
				// If no number formats, phoneNumbers and the flag stay unchanged and the result
				// has no phone entries, so the next call tries again.
				if(!formattedNumbers.isEmpty()) {
					contactDetails.addAll(formattedNumbers);
					this.phoneNumbers = formattedNumbers;
					formattedPhoneNumbers = true;					
				}
			}  else {
				contactDetails.addAll(getPhoneNumbers());
			}
		}
		// Emails are appended after the phones as stored, without any formatting.
		if (hasEmailAddresses()) {
			contactDetails.addAll(getEmailAddresses());
		}
		return contactDetails;
	}

	public void setSelectedDetail(KSContactDetail selectedDetail) {
		this.selectedDetail = selectedDetail;
	}

	public KSContactDetail getSelectedDetail() {
		return selectedDetail != null ? selectedDetail : null;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public boolean hasPhotoPath() {
		// An empty path counts the same as no photo.
		return photoPath != null && !photoPath.equals("");
	}

	public boolean isFormattedPhoneNumbers() {
		return formattedPhoneNumbers;
	}

	public void setFormattedPhoneNumbers(boolean formattedPhoneNumbers) {
		this.formattedPhoneNumbers = formattedPhoneNumbers;
	}

	public void setEmailAddresses(List<KSContactDetail> emailAddresses) {
		this.emailAddresses = emailAddresses;
	}

	public void setPhoneNumbers(List<KSContactDetail> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public int getTimesContacted() {
		return timesContacted;
	}

	public boolean isStarred() {
		return starred;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public void toggle() {
		setSelected(!selected);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order here must match readFromParcel exactly.
		out.writeLong(id);
		out.writeString(lookupKey);
		out.writeString(displayName);
		out.writeTypedList(emailAddresses);
		out.writeTypedList(phoneNumbers);
		out.writeString(photoPath);
		out.writeInt(timesContacted);
		out.writeInt(starred ? 1 : 0);
		out.writeInt(selected ? 1 : 0);
		out.writeInt(formattedPhoneNumbers ? 1 : 0);
		// Writes null when no detail was chosen, and readFromParcel then restores null.
		out.writeParcelable(selectedDetail, 0);
	}

	private void readFromParcel(Parcel in) {
		id = in.readLong();
		lookupKey = in.readString();
		displayName = in.readString();
		// readTypedList fills an existing list. The Parcel constructor starts with null lists, so
		// empty ones are created first.
		if (emailAddresses == null) {
			emailAddresses = new ArrayList<KSContactDetail>();
		}
		in.readTypedList(emailAddresses, KSContactDetail.CREATOR);
		if (phoneNumbers == null) {
			phoneNumbers = new ArrayList<KSContactDetail>();
		}
		in.readTypedList(phoneNumbers, KSContactDetail.CREATOR);
		photoPath = in.readString();
		timesContacted = in.readInt();
		starred = in.readInt() == 1;
		selected = in.readInt() == 1;
		formattedPhoneNumbers = in.readInt() == 1;
		// The class loader of KSContactDetail is passed so that type can be rebuilt from the
		// Parcel.
		selectedDetail = (KSContactDetail) in.readParcelable(KSContactDetail.class
				.getClassLoader());
	}

	/**
	 * Android uses this to rebuild contacts and arrays of contacts from a Parcel.
	 */
	public static final Parcelable.Creator<KSDeviceContact> CREATOR = new Parcelable.Creator<KSDeviceContact>() {
		public KSDeviceContact createFromParcel(Parcel in) {
			return new KSDeviceContact(in);
		}

		public KSDeviceContact[] newArray(int i) {
			return new KSDeviceContact[i];
		}
	};

}
