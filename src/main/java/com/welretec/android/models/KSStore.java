/*
 * Builds a store either from the server's JSON or from a Parcel, and writes itself back to a
 * Parcel so it can pass between screens. Each store owns a list of KSStoreProduct, looked up by id
 * through getProduct. The company string decides the brand, and the brand picks the logo drawable.
 */
package com.welretec.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.welretec.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A print store near the user, with the products (print sizes and prices) it offers.
 */
public class KSStore implements Parcelable {

    /**
     * Each brand keeps the name that getBrand matches, ignoring case, against the start of
     * company.
     */
    public enum KSStoreBrand {
        KSStoreBrandCVS("CVS"),
        KSStoreBrandTarget("Target"),
        KSStoreBrandWalgreens("Walgreens"),
        KSStoreBrandWalmart("Walmart");

        public final String storeName;

        KSStoreBrand(String storeName) {
            this.storeName = storeName;
        }
    }

    private long storeId;
    private String name;
    private String company;
    private String address1;
    private String address2;
    private String city;
    private String tosUrl;
    private String privacyUrl;
    private String lat;
    private String lng;
    /**
     * Starts empty and is only ever added to, so getProducts never returns null.
     */
    private ArrayList<KSStoreProduct> products = new ArrayList<KSStoreProduct>();

    public KSStore(JSONObject json) {
        // A missing id becomes 0 and missing name, company, lat and lng become empty strings,
        // while the address, city and URL fields default to null.
        storeId = json.optLong("id");
        name = json.optString("name");
        company = json.optString("company");
        address1 = json.optString("address1", null);
        address2 = json.optString("address2", null);
        city = json.optString("city", null);
        tosUrl = json.optString("tos_url", null);
        privacyUrl = json.optString("privacy_url", null);
        lat = json.optString("lat");
        lng = json.optString("lng");
        JSONArray array = json.optJSONArray("products");
        // The null check in the loop condition turns a missing products array into an empty
        // product list.
        for (int i = 0; array != null && i < array.length(); i++) {
            products.add(new KSStoreProduct(array.optJSONObject(i)));
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
     * method without the other shifts every later value.
     */
    public KSStore(Parcel in) {
        storeId = in.readLong();
        name = in.readString();
        company = in.readString();
        address1 = in.readString();
        address2 = in.readString();
        city = in.readString();
        tosUrl = in.readString();
        privacyUrl = in.readString();
        lat = in.readString();
        lng = in.readString();
        // Appends into the list created at declaration, rebuilding each product through
        // KSStoreProduct.CREATOR.
        in.readTypedList(products, KSStoreProduct.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(storeId);
        out.writeString(name);
        out.writeString(company);
        out.writeString(address1);
        out.writeString(address2);
        out.writeString(city);
        out.writeString(tosUrl);
        out.writeString(privacyUrl);
        out.writeString(lat);
        out.writeString(lng);
        out.writeTypedList(products);
    }

    public static final Parcelable.Creator<KSStore> CREATOR = new Parcelable.Creator<KSStore>() {
        @Override
        public KSStore createFromParcel(Parcel source) {
            return new KSStore(source);
        }

        @Override
        public KSStore[] newArray(int size) {
            return new KSStore[size];
        }
    };

    public long getStoreId() {
        return storeId;
    }

    public String getName() {
        return name;
    }

    public String getCompany() {
        return company;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getTosUrl() {
        return tosUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public ArrayList<KSStoreProduct> getProducts() {
        return products;
    }

    /**
     * Linear search that returns the first product whose productId equals the argument, or null
     * when none does.
     */
    public KSStoreProduct getProduct(int productId) {
        for (KSStoreProduct product : products) {
            if (product.productId == productId) {
                return product;
            }
        }
        return null;
    }

    /**
     * Tries brands in declaration order and returns the first whose storeName begins company,
     * case-insensitively. For example, a company starting with KSStoreBrandTarget's storeName in
     * any case gives KSStoreBrandTarget, while a null or unmatched company gives null.
     */
    public KSStoreBrand getBrand() {
        for (KSStoreBrand brand : KSStoreBrand.values()) {
            if (company != null && company.toLowerCase().startsWith(brand.storeName.toLowerCase())) {
                return brand;
            }
        }
        return null;
    }

    public int getImageResourceId() {
        KSStoreBrand brand = getBrand();
        if (brand == KSStoreBrand.KSStoreBrandCVS) {
            return R.drawable.print_store_cvs;
        } else if (brand == KSStoreBrand.KSStoreBrandTarget) {
            return R.drawable.print_store_target;
        } else if (brand == KSStoreBrand.KSStoreBrandWalgreens) {
            return R.drawable.print_store_walgreens;
        }
        // Any other result, including null from getBrand, falls through to print_store_walmart.
        return R.drawable.print_store_walmart;
    }
}
