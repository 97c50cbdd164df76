/*
 * Pairs an email address with its label as public fields and lets the pair pass through a Parcel.
 * writeToParcel writes email then label, and readFromParcel reads them in that same order, so the
 * two methods must change together.
 */
package com.welretec.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class KSEmailAddress implements Parcelable {
	public String email;
	public String label;

	public KSEmailAddress(String email, String label) {
		this.email = email;
		this.label = label;
	}

	public KSEmailAddress(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(email);
		out.writeString(label);
	}

	private void readFromParcel(Parcel in) {
		email = in.readString();
		label = in.readString();
	}

	/**
	 * Android uses this to rebuild instances, or arrays of them, from a Parcel.
	 */
	public static final Parcelable.Creator<KSEmailAddress> CREATOR = new Parcelable.Creator<KSEmailAddress>() {
		public KSEmailAddress createFromParcel(Parcel in) {
			return new KSEmailAddress(in);
		}

		public KSEmailAddress[] newArray(int i) {
			return new KSEmailAddress[i];
		}
	};
}
