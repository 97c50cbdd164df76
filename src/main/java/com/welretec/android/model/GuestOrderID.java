/*
 * Mutable record joining an order id with a guest's numeric id, a key, contact details and
 * per-service account identifiers, each with a plain getter and setter. Unlike GuestDetailsModal,
 * the phone field here is named phoneNumber. The guest id is an int, so it defaults to 0 rather
 * than null when it is never set.
 */
package com.welretec.android.model;

public class GuestOrderID {
    /**
     * String order id, null until setOrderID is called.
     */
    private String orderID;
    /**
     * Primitive int, so an unset guest id reads as 0 and cannot be told apart from a real id of 0.
     */
    private int guestID;
    /**
     * Stored and returned exactly as given; nothing here derives or checks it.
     */
    private String key;
    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;
    /**
     * Service identifiers mirror those in GuestDetailsModal and are each null until set.
     */
    private String facebookID;
    private String instagramID;
    private String dropboxID;
    private String flickrID;
    private String pinterestID;
    private String twitterID;

    public int getGuestID() {
        return guestID;
    }

    public void setGuestID(int guestID) {
        this.guestID = guestID;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFacebookID() {
        return facebookID;
    }

    public void setFacebookID(String facebookID) {
        this.facebookID = facebookID;
    }

    public String getInstagramID() {
        return instagramID;
    }

    public void setInstagramID(String instagramID) {
        this.instagramID = instagramID;
    }

    public String getDropboxID() {
        return dropboxID;
    }

    public void setDropboxID(String dropboxID) {
        this.dropboxID = dropboxID;
    }

    public String getFlickrID() {
        return flickrID;
    }

    public void setFlickrID(String flickrID) {
        this.flickrID = flickrID;
    }

    public String getPinterestID() {
        return pinterestID;
    }

    public void setPinterestID(String pinterestID) {
        this.pinterestID = pinterestID;
    }

    public String getTwitterID() {
        return twitterID;
    }

    public void setTwitterID(String twitterID) {
        this.twitterID = twitterID;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
