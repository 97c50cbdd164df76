/*
 * Write-only holder that Gson turns into the order's JSON body. Callers fill it through the
 * setters, including a list of OrderDetailsBean lines, and the serializer reads the private fields
 * directly. Every value is a String, prices and counts included, so any formatting is up to the
 * caller. Fields never set stay null.
 */
package com.welretec.android.fragments.classes;

import java.util.List;

/**
 * The delivery order posted with the card payment (Gson: each field under its own name).
 */
public class OrderDetails {
    /**
     * Field names are the JSON keys as written, capitalisation included, so renaming a field
     * changes the key that is posted.
     */
    private String CouponName;
    private String CouponDiscount;
    private String FirstName;
    private String LastName;
    private String Address;
    private String Address1;
    private String Address2;
    private String PhoneNumber;
    private String Country;
    private String State;
    private String City;
    private String Zip;
    private String PrintOrderName;
    private String EmailAddress;
    /**
     * Cost, tax and total amounts are stored as text exactly as set; nothing here computes them or
     * checks that they add up.
     */
    private String PhotoCost;
    private String ShippingCost;
    private String ShippingType;
    private String TaxPercent;
    private String TaxAmount;
    private String PromiseTime;
    private String OrderDate;
    /**
     * Set as given, with no masking or format check here.
     */
    private String CardNumber;
    private String UserId;
    private String TotalCost;
    /**
     * Stored as a plain string alongside the order; nothing in this class reads it back.
     */
    private String StripeID;
    /**
     * Serialized as a nested array under the key Order_Details, one object per product line, in
     * list order.
     */
    private List<OrderDetailsBean> Order_Details;

    public void setCouponName(String couponName) {
        this.CouponName = couponName;
    }

    public void setCouponDiscount(String couponDiscount) {
        this.CouponDiscount = couponDiscount;
    }

    public void setFirstName(String firstName) {
        this.FirstName = firstName;
    }

    public void setLastName(String lastName) {
        this.LastName = lastName;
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

    public void setPhoneNumber(String phoneNumber) {
        this.PhoneNumber = phoneNumber;
    }

    public void setCountry(String country) {
        this.Country = country;
    }

    public void setState(String state) {
        this.State = state;
    }

    public void setCity(String city) {
        this.City = city;
    }

    public void setZip(String zip) {
        this.Zip = zip;
    }

    public void setPrintOrderName(String printOrderName) {
        this.PrintOrderName = printOrderName;
    }

    public void setEmailAddress(String emailAddress) {
        this.EmailAddress = emailAddress;
    }

    public void setPhotoCost(String photoCost) {
        this.PhotoCost = photoCost;
    }

    public void setShippingCost(String shippingCost) {
        this.ShippingCost = shippingCost;
    }

    public void setShippingType(String shippingType) {
        this.ShippingType = shippingType;
    }

    public void setTaxPercent(String taxPercent) {
        this.TaxPercent = taxPercent;
    }

    public void setTaxAmount(String taxAmount) {
        this.TaxAmount = taxAmount;
    }

    public void setPromiseTime(String promiseTime) {
        this.PromiseTime = promiseTime;
    }

    public void setOrderDate(String orderDate) {
        this.OrderDate = orderDate;
    }

    public void setCardNumber(String cardNumber) {
        this.CardNumber = cardNumber;
    }

    public void setUserId(String userId) {
        this.UserId = userId;
    }

    public void setTotalCost(String totalCost) {
        this.TotalCost = totalCost;
    }

    public void setStripeID(String stripeID) {
        this.StripeID = stripeID;
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list show up in what is
     * serialized.
     */
    public void setOrder_Details(List<OrderDetailsBean> order_Details) {
        this.Order_Details = order_Details;
    }

    /**
     * One product line of the order. Like the outer class it only has setters, and Quantity is a
     * String too.
     */
    public static class OrderDetailsBean {
        private String Description;
        private String ProductCode;
        private String ImageUrl;
        private String Quantity;

        public void setDescription(String description) {
            this.Description = description;
        }

        public void setProductCode(String productCode) {
            this.ProductCode = productCode;
        }

        public void setImageUrl(String imageUrl) {
            this.ImageUrl = imageUrl;
        }

        public void setQuantity(String quantity) {
            this.Quantity = quantity;
        }
    }
}
