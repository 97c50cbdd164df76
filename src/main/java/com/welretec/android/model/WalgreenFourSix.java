/*
 * Holds one product priced for pickup at one store: the product fields are fixed in the
 * constructor, and the store fields and the two product URLs come from a builder. The constructor
 * is private, so the only way to get an instance is to fill a WalgreenFourSixBuilder with all
 * seventeen values and call build(). After that, the getters return what the builder supplied.
 * Only the quantity and the product URL can change later, through their setters.
 */
package com.welretec.android.model;

public class WalgreenFourSix extends WalgreenModel {
    /**
     * Copies every value from the builder onto the inherited fields. Because it reads the
     * builder's private fields directly, the builder has to be a nested class. A value left null
     * in the builder stays null here.
     */
    private WalgreenFourSix(WalgreenFourSixBuilder walgreenFourSixBuilder) {
        // The code, description and unit price are the same for every instance and ignore the
        // builder, so two instances for different stores differ only in their store and URL
        // fields.
        this.productId = "6560001";
        this.productDesc = "4x6 Prints";
        this.productPrice = 0.29;
        // Only productUrl and productUploadUrl come from the builder among the product fields; the
        // upload URL has no setter, so it is fixed at build time.
        this.productUrl = walgreenFourSixBuilder.productUrl;
        this.productUploadUrl = walgreenFourSixBuilder.productUploadUrl;
        this.storeName = walgreenFourSixBuilder.storeName;
        this.storeNumber = walgreenFourSixBuilder.storeNumber;
        this.storeType = walgreenFourSixBuilder.storeType;
        this.storeEmailID = walgreenFourSixBuilder.storeEmailID;
        this.storeStreetName = walgreenFourSixBuilder.storeStreetName;
        this.storeCity = walgreenFourSixBuilder.storeCity;
        this.storeState = walgreenFourSixBuilder.storeState;
        this.storeZip = walgreenFourSixBuilder.storeZip;
        this.storePhone = walgreenFourSixBuilder.storePhone;
        this.storeDistance = walgreenFourSixBuilder.storeDistance;
        this.storePromiseTime = walgreenFourSixBuilder.storePromiseTime;
        this.storeLatitude = walgreenFourSixBuilder.storeLatitude;
        this.storeLongitude = walgreenFourSixBuilder.storeLongitude;
        this.storeOpeningTime = walgreenFourSixBuilder.storeOpeningTime;
        this.storeClosingTime = walgreenFourSixBuilder.storeClosingTime;
    }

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
     * The constructor never assigns the quantity, so it keeps whatever value the inherited field
     * starts with until setProductQuantity is called.
     */
    @Override
    public int getProductQuantity()
    {
        return productQuantity;
    }

    @Override
    public void setProductQuantity(int quantity)
    {
        productQuantity = quantity;
    }

    @Override
    public String getProductUrl()
    {
        return productUrl;
    }

    /**
     * Replaces the URL given to the builder; the builder itself is not changed, so later build()
     * calls still use the original URL.
     */
    @Override
    public void setProductUrl(String url)
    {
        productUrl = url;
    }

    @Override
    public String getProductUploadUrl()
    {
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
    public String getProductCode(){
        return productId;
    }

    /**
     * Collects the store and URL values in one constructor call, then produces instances on
     * demand. The fields are set only by the constructor, so one builder always yields instances
     * with identical values.
     */
    public static class WalgreenFourSixBuilder {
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
         * Arguments are positional and all are Strings, so swapping two of them, such as latitude
         * and longitude, compiles silently; check the order against the field list.
         */
        public WalgreenFourSixBuilder(String url,
                                      String uploadUrl,
                                      String name,
                                      String number,
                                      String type,
                                      String emailID,
                                      String streetName,
                                      String city,
                                      String state,
                                      String zip,
                                      String phone,
                                      String distance,
                                      String promiseTime,
                                      String latitude,
                                      String longitude,
                                      String openingTime,
                                      String closingTime)
        {
            productUrl = url;
            productUploadUrl = uploadUrl;
            storeName = name;
            storeNumber = number;
            storeType = type;
            storeEmailID = emailID;
            storeStreetName = streetName;
            storeCity = city;
            storeState = state;
            storeZip = zip;
            storePhone = phone;
            storeDistance = distance;
            storePromiseTime = promiseTime;
            storeLatitude = latitude;
            storeLongitude = longitude;
            storeOpeningTime = openingTime;
            storeClosingTime = closingTime;
        }

        /**
         * Each call creates a new instance, so calling it twice gives two separate objects whose
         * quantity and URL can be changed independently.
         */
        public WalgreenFourSix build() {
            return new WalgreenFourSix(this);
        }
    }
}
