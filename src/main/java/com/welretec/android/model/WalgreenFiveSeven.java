/*
 * Product entry for a single print size at one pickup store. The constructor sets a fixed product
 * code, description and price, and copies two URLs and fifteen store details from the nested
 * builder. Callers fill the builder's constructor with seventeen strings, call build(), and then
 * read every value through getters that override the parent model. Only the product URL and the
 * quantity have setters here, so all other values stay as built.
 */
package com.welretec.android.model;

public class WalgreenFiveSeven extends WalgreenModel {

    /**
     * Private, so code outside this class must go through the builder's build() to create an
     * instance.
     */
    private WalgreenFiveSeven(WalgreenFiveSevenBuilder builder) {
        // These three values are constant for this size and cannot come from the builder.
        // getProductCode returns this productId, getProductDescription returns "5x7 Prints", and
        // getProductPrice returns 2.49 as a Double.
        productId = "6560002";
        productDesc = "5x7 Prints";
        productPrice = 2.49;

        // Copied once at construction. The builder keeps its own references, so reusing it does
        // not affect objects already built.
        productUrl = builder.productUrl;
        productUploadUrl = builder.productUploadUrl;

        storeName = builder.storeName;
        storeNumber = builder.storeNumber;
        storeType = builder.storeType;
        storeEmailID = builder.storeEmailID;
        storeStreetName = builder.storeStreetName;
        storeCity = builder.storeCity;
        storeState = builder.storeState;
        storeZip = builder.storeZip;
        storePhone = builder.storePhone;
        storeDistance = builder.storeDistance;
        storePromiseTime = builder.storePromiseTime;
        storeLatitude = builder.storeLatitude;
        storeLongitude = builder.storeLongitude;
        storeOpeningTime = builder.storeOpeningTime;
        storeClosingTime = builder.storeClosingTime;
    }

    /**
     * Each store getter returns the value captured from the builder; this class declares no store
     * setters.
     */
    @Override
    public String getStoreName() {
        return storeName;
    }

    @Override
    public String getStoreNumber() {
        return storeNumber;
    }

    @Override
    public String getStoreType() {
        return storeType;
    }

    @Override
    public String getStoreEmailID() {
        return storeEmailID;
    }

    @Override
    public String getStoreStreetName() {
        return storeStreetName;
    }

    @Override
    public String getStoreCity() {
        return storeCity;
    }

    @Override
    public String getStoreState() {
        return storeState;
    }

    @Override
    public String getStoreZip() {
        return storeZip;
    }

    @Override
    public String getStorePhone() {
        return storePhone;
    }

    @Override
    public String getStoreDistance() {
        return storeDistance;
    }

    @Override
    public String getStorePromiseTime() {
        return storePromiseTime;
    }

    @Override
    public String getStoreLatitude() {
        return storeLatitude;
    }

    @Override
    public String getStoreLongitude() {
        return storeLongitude;
    }

    @Override
    public String getStoreOpeningTime() {
        return storeOpeningTime;
    }

    @Override
    public String getStoreClosingTime() {
        return storeClosingTime;
    }

    /**
     * The quantity is not set during construction, so it must be assigned through
     * setProductQuantity once the object exists. Any int is accepted, including zero and
     * negatives.
     */
    @Override
    public int getProductQuantity() {
        return productQuantity;
    }

    @Override
    public void setProductQuantity(int productQuantity) {
        this.productQuantity = productQuantity;
    }

    @Override
    public String getProductUrl() {
        return productUrl;
    }

    /**
     * Overwrites the builder-supplied URL. The upload URL, by contrast, is fixed at build time.
     */
    @Override
    public void setProductUrl(String productUrl) {
        this.productUrl = productUrl;
    }

    @Override
    public String getProductUploadUrl() {
        return productUploadUrl;
    }

    @Override
    public Double getProductPrice() {
        return productPrice;
    }

    @Override
    public String getProductDescription() {
        return productDesc;
    }

    @Override
    public String getProductCode() {
        return productId;
    }

    /**
     * Holds all values for one product-and-store pairing until build() is called. With no setters,
     * every value must be supplied through its constructor.
     */
    public static class WalgreenFiveSevenBuilder {
        // Required parameters
        private String productUrl = null;
        private String productUploadUrl;
        private String storeName;
        private String storeNumber;
        private String storeType;
        private String storeEmailID;
        private String storeStreetName;
        private String storeCity;
        private String storeState;
        private String storeZip;
        private String storePhone;
        private String storeDistance;
        private String storePromiseTime;
        private String storeLatitude;
        private String storeLongitude;
        private String storeOpeningTime;
        private String storeClosingTime;

        /**
         * Arguments are matched purely by position and are all strings, so their order must be
         * kept exactly. Null is allowed for any of them and is passed unchanged to the built
         * object. Distance, coordinates and times are never parsed here.
         */
        public WalgreenFiveSevenBuilder(String productUrl, String productUploadUrl, String storeName, String storeNumber, String storeType,
                                        String storeEmailID, String storeStreetName, String storeCity, String storeState,
                                        String storeZip, String storePhone, String storeDistance, String storePromiseTime,
                                        String storeLatitude, String storeLongitude, String storeOpeningTime, String storeClosingTime) {
            this.productUrl = productUrl;
            this.productUploadUrl = productUploadUrl;
            this.storeName = storeName;
            this.storeNumber = storeNumber;
            this.storeType = storeType;
            this.storeEmailID = storeEmailID;
            this.storeStreetName = storeStreetName;
            this.storeCity = storeCity;
            this.storeState = storeState;
            this.storeZip = storeZip;
            this.storePhone = storePhone;
            this.storeDistance = storeDistance;
            this.storePromiseTime = storePromiseTime;
            this.storeLatitude = storeLatitude;
            this.storeLongitude = storeLongitude;
            this.storeOpeningTime = storeOpeningTime;
            this.storeClosingTime = storeClosingTime;
        }

        /**
         * Builds a fresh instance on each call, so one builder can produce several distinct
         * objects with the same contents.
         */
        public WalgreenFiveSeven build() {
            return new WalgreenFiveSeven(this);
        }
    }
}
