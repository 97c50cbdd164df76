/*
 * Read-only shipping address created in one step. The nested builder takes all eleven values in
 * its constructor, and build passes the builder to the private constructor, which copies each
 * field. The outer class exposes only getters, so changing an address means building a new
 * instance.
 */
package com.welretec.android.model;

public class ShippingAddressModel {

    private String Label;
    private String FirstName;
    private String LastName;
    private String PhoneNumber;
    private String Home;
    private String Address;
    private String Address1;
    private String Country;
    private String City;
    private String State;
    private String Zip;

    /**
     * Private, so build is the only way to get an instance; no value is checked, so null or blank
     * fields pass straight through.
     */
    private ShippingAddressModel(ShippingAddressBuilder builder) {

        Label = builder.Label;
        FirstName = builder.FirstName;
        LastName = builder.LastName;
        PhoneNumber = builder.PhoneNumber;
        Home = builder.Home;
        Address = builder.Address;
        Address1 = builder.Address1;
        Country = builder.Country;
        City = builder.City;
        State = builder.State;
        Zip = builder.Zip;

    }

    public String getLabel() {
        return Label;
    }

    public String getFirstName() {
        return FirstName;
    }

    public String getLastName() {
        return LastName;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public String getHome() {
        return Home;
    }

    public String getAddress() {
        return Address;
    }

    public String getAddress1() {
        return Address1;
    }

    public String getCountry() {
        return Country;
    }

    public String getCity() {
        return City;
    }

    public String getState() {
        return State;
    }

    public String getZip() {
        return Zip;
    }

    public static class ShippingAddressBuilder {

        private String Label;
        private String FirstName;
        private String LastName;
        private String PhoneNumber;
        private String Home;
        private String Address;
        private String Address1;
        private String Country;
        private String City;
        private String State;
        private String Zip;

        /**
         * Takes eleven String parameters in a fixed order: label, first name, last name, phone,
         * home, address, address1, country, city, state and zip. Because they all share one type,
         * the compiler cannot catch two swapped arguments, so callers must keep this order.
         */
        public ShippingAddressBuilder(String label, String firstName, String lastName, String phoneNumber, String home, String address, String address1, String country, String city, String state, String zip) {

            Label = label;
            FirstName = firstName;
            LastName = lastName;
            PhoneNumber = phoneNumber;
            Home = home;
            Address = address;
            Address1 = address1;
            Country = country;
            City = city;
            State = state;
            Zip = zip;

        }

        /**
         * Each call returns a new instance with the same values, since the builder's fields are
         * set only in its constructor.
         */
        public ShippingAddressModel build() {
            return new ShippingAddressModel(this);
        }

    }

}
