/*
 * Write-only request body. Callers fill customer, address, store, coupon and device fields through
 * setters and add ProductDetailsBean entries, each holding ImageDetailsBean pairs. Gson then
 * serializes the private fields under their exact names. Every value except IsAndroid is a string,
 * and any field never set stays null.
 */
package com.welretec.android.fragments.classes;

import java.util.List;

/**
 * The pickup order posted to the photo store's order backend (Gson: each field under its own name).
 */
public class WalgreenJSON {
    /**
     * Keys follow the field names exactly, so this one is sent as UserID while OrderDetails sends
     * UserId; the two bodies are not interchangeable.
     */
    private String UserID;
    private String FirstName;
    private String LastName;
    private String Email;
    private String PhoneNumber;
    private String OrderNumber;
    private String Address;
    private String Address1;
    private String Address2;
    private String City;
    private String Country;
    private String State;
    private String Zip;
    private String StoreNum;
    private String AffNotes;
    private String CouponCode;
    private String CouponDiscount;
    /**
     * OrderDate and PromiseTime are plain strings, and no date format is enforced here.
     */
    private String OrderDate;
    private String PromiseTime;
    private String Act;
    private String DeviceInfo;
    private String Appver;
    /**
     * A primitive, so it is always present in the JSON, and it reads false unless
     * setIsAndroid(true) is called.
     */
    private boolean IsAndroid;
    /**
     * Nested under ProductDetails as an array of products, each carrying its own ImageDetails
     * array.
     */
    private List<ProductDetailsBean> ProductDetails;

    public void setUserID(String userID) {
        this.UserID = userID;
    }

    public void setFirstName(String firstName) {
        this.FirstName = firstName;
    }

    public void setLastName(String lastName) {
        this.LastName = lastName;
    }

    public void setEmail(String email) {
        this.Email = email;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.PhoneNumber = phoneNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.OrderNumber = orderNumber;
    }

    public void setAddress(String address) {
        this.Address = address;
    }

    public void setAddress1(String address1) {
        this.Address1 = address1;
    }

    public void setAddress2(String address2) {
        this.Address2 = address2;
    }

    public void setCity(String city) {
        this.City = city;
    }

    public void setCountry(String country) {
        this.Country = country;
    }

    public void setState(String state) {
        this.State = state;
    }

    public void setZip(String zip) {
        this.Zip = zip;
    }

    public void setStoreNum(String storeNum) {
        this.StoreNum = storeNum;
    }

    public void setAffNotes(String affNotes) {
        this.AffNotes = affNotes;
    }

    public void setCouponCode(String couponCode) {
        this.CouponCode = couponCode;
    }

    public void setCouponDiscount(String couponDiscount) {
        this.CouponDiscount = couponDiscount;
    }

    public void setOrderDate(String orderDate) {
        this.OrderDate = orderDate;
    }

    public void setPromiseTime(String promiseTime) {
        this.PromiseTime = promiseTime;
    }

    public void setAct(String act) {
        this.Act = act;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.DeviceInfo = deviceInfo;
    }

    public void setAppver(String appver) {
        this.Appver = appver;
    }

    public void setIsAndroid(boolean isAndroid) {
        this.IsAndroid = isAndroid;
    }

    /**
     * Stores the caller's list reference, so entries added afterwards are still serialized.
     */
    public void setProductDetails(List<ProductDetailsBean> productDetails) {
        this.ProductDetails = productDetails;
    }

    /**
     * One product in the order, identified by ProductId as a string, together with the images that
     * belong to it.
     */
    public static class ProductDetailsBean {
        private String ProductId;
        private List<ImageDetailsBean> ImageDetails;

        public void setProductId(String productId) {
            this.ProductId = productId;
        }

        public void setImageDetails(List<ImageDetailsBean> imageDetails) {
            this.ImageDetails = imageDetails;
        }

        /**
         * One image and its quantity. Qty is text, so a count of 3 is set as "3".
         */
        public static class ImageDetailsBean {
            private String Qty;
            private String Url;

            public void setQty(String qty) {
                this.Qty = qty;
            }

            public void setUrl(String url) {
                this.Url = url;
            }
        }
    }
}
