/*
 * Contact entry holding a type code, the value and a label, passed between components as a
 * Parcelable. It has no setters, and the getters return empty strings in place of nulls.
 */
package com.welretec.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class KSContactDetail implements Parcelable {
	
	/**
	 * Type codes for the type field; the constructor accepts any int.
	 */
	public static final int EMAIL = 1111;
	public static final int PHONE = 2222;
	
	private int type;
	private String data;
	private String label;
	
	public KSContactDetail(int type, String data, String label) {
		this.type = type;
		this.data = data;
		this.label = label;
	}
	
	public KSContactDetail(Parcel in) {
		readFromParcel(in);
	}
	
	public int getType() {
		return type;
	}
	
	/**
	 * Returns "" for a null value; writeToParcel still writes the raw field, so the null survives
	 * parceling.
	 */
	public String getData() {
		return data != null ? data : "";
	}
	
	public String getLabel() {
		return label != null ? label : "";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order must match readFromParcel: type, data, then label.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeString(data);
        out.writeString(label);
    }

    private void readFromParcel(Parcel in) {
    	type = in.readInt();
    	data = in.readString();
    	label = in.readString();
    }

	public static final Parcelable.Creator<KSContactDetail> CREATOR =
            new Parcelable.Creator<KSContactDetail>() {
        public KSContactDetail createFromParcel(Parcel in) {
            return new KSContactDetail(in);
        }

        public KSContactDetail[] newArray(int size) {
            return new KSContactDetail[size];
        }
    };
}
