/*
 * Mutable holder for a guest's per-service account identifiers and contact details. Each value is
 * a String with a plain getter and setter, and each stays null until set.
 */
package com.welretec.android.model;

public class GuestDetailsModal {

    /**
     * One identifier per linked service; nothing here checks them or requires any of them to be
     * present.
     */
    private String facebookID;
    private String instagramID;
    private String dropboxID;
    private String flickrID;
    private String pinterestID;
    private String twitterID;
    /**
     * Name fields are stored exactly as given, with no trimming or validation.
     */
    private String firstName;
    private String lastName;
    /**
     * Stored as given; no format check is made on the email address.
     */
    private String email;
    /**
     * Kept as a String, so leading zeros or a leading plus sign survive unchanged.
     */
    private String phone;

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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
