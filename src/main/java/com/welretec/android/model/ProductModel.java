/*
 * Abstract base for orderable products. It holds a code, description, unit price, quantity and two
 * URLs, and declares abstract accessors for them. It also gives every store getter a default that
 * returns an empty string. The DistrictPhotos delivery classes keep those defaults, so code can
 * ask any product for store data without checking its type.
 */
package com.welretec.android.model;

public abstract class ProductModel {

    protected String productId;
    protected String productDesc;
    /**
     * Primitive double, so it defaults to 0.0; subclasses return it from getProductPrice boxed as
     * a Double.
     */
    protected double productPrice;
    protected int productQuantity;
    protected String productUrl;
    protected String productUploadUrl;

    /**
     * Overridable default; the store data itself sits in PickupModel's fields.
     */
    public String getStoreName(){
        return "";
    }

    public String getStoreNumber(){
        return "";
    }

    public String getStoreType(){
        return "";
    }

    public String getStoreEmailID(){
        return "";
    }

    public String getStoreStreetName(){
        return "";
    }

    public String getStoreCity(){
        return "";
    }

    public String getStoreState(){
        return "";
    }

    public String getStoreZip(){
        return "";
    }

    public String getStorePhone(){
        return "";
    }

    public String getStoreDistance(){
        return "";
    }

    public String getStorePromiseTime(){
        return "";
    }

    public String getStoreLatitude(){
        return "";
    }

    public String getStoreLongitude(){
        return "";
    }

    public String getStoreOpeningTime(){
        return "";
    }

    public String getStoreClosingTime(){
        return "";
    }

    /**
     * The quantity accessors are abstract, but each shown subclass simply reads or writes
     * productQuantity.
     */
    public abstract int getProductQuantity();

    public abstract void setProductQuantity(int quantity);

    public abstract String getProductUrl();

    public abstract void setProductUrl(String productUrl);

    public abstract String getProductUploadUrl();

    public abstract Double getProductPrice();

    public abstract String getProductDescription();

    public abstract String getProductCode();

}
