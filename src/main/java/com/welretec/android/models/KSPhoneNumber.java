/*
 * Pairs a phone number with its label as public fields and lets the pair pass through a Parcel.
 * writeToParcel writes number then label, and readFromParcel reads them in that same order, so the
 * two methods must change together.
 */
package com.welretec.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class KSPhoneNumber implements Parcelable {
	public String number;
	public String label;

	public KSPhoneNumber(String number, String label) {
		this.number = number;
		this.label = label;
	}

	public KSPhoneNumber(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(number);
		out.writeString(label);
	}

	private void readFromParcel(Parcel in) {
		number = in.readString();
		label = in.readString();
	}

	/**
	 * Android uses this to rebuild instances, or arrays of them, from a Parcel.
	 */
	public static final Parcelable.Creator<KSPhoneNumber> CREATOR = new Parcelable.Creator<KSPhoneNumber>() {
		public KSPhoneNumber createFromParcel(Parcel in) {
			return new KSPhoneNumber(in);
		}

		public KSPhoneNumber[] newArray(int i) {
			return new KSPhoneNumber[i];
		}
	};
}
