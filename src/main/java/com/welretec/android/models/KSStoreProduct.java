/*
 * Holds one purchasable product, with its id, size and price, read leniently from JSON and carried
 * between components as a Parcelable.
 */
package com.welretec.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class KSStoreProduct implements Parcelable {

    public long productId;
    public String size;
    public double price;

    /**
     * The opt getters never throw: a missing "id" gives 0, a missing "size" an empty string, and a
     * missing or non-numeric "price" NaN.
     */
    public KSStoreProduct(JSONObject jsonObject) {
        productId = jsonObject.optLong("id");
        size = jsonObject.optString("size");
        price = jsonObject.optDouble("price");
    }

    public KSStoreProduct(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.productId);
        out.writeString(this.size);
        out.writeDouble(this.price);
    }

    private void readFromParcel(Parcel in) {
        this.productId = in.readLong();
        this.size = in.readString();
        this.price = in.readDouble();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public KSStoreProduct createFromParcel(Parcel source) {
            return new KSStoreProduct(source);
        }

        @Override
        public KSStoreProduct[] newArray(int size) {
            return new KSStoreProduct[size];
        }
    };
}
