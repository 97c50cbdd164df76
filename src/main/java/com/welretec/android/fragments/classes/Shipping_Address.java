/*
 * Holds one shipping address as a mutable bean: eleven String fields, a no-argument constructor,
 * and a getter and setter for each field. No method validates or transforms a value, so each
 * getter returns exactly what its setter last stored, and every field stays null until set.
 */
package com.welretec.android.fragments.classes;

public class Shipping_Address {
    private String  Address;
    /**
     * A second address line, read and written separately from Address through getAddress1 and
     * setAddress1.
     */
    private String Address1;
    private String  City;
    private String Country;
    private String FirstName;
    private String Home;
    private String Label;
    private String LastName;
    private String PhoneNumber;
    private String State;
    /**
     * Zip is a String, like PhoneNumber, so values with leading zeros or non-digit characters are
     * kept exactly as given.
     */
    private String Zip;

    /**
     * Leaves every field null; callers fill them in through the setters.
     */
    public Shipping_Address() {
    }

    public String getLabel() {
        return Label;
    }

    public void setLabel(String label) {
        Label = label;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public String getHome() {
        return Home;
    }

    public void setHome(String home) {
        Home = home;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getAddress1() {
        return Address1;
    }

    public void setAddress1(String address1) {
        Address1 = address1;
    }

    public String getCountry() {
        return Country;
    }

    public void setCountry(String country) {
        Country = country;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

    public String getZip() {
        return Zip;
    }

    public void setZip(String zip) {
        Zip = zip;
    }
}
