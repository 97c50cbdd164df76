/*
 * Holds a user's contact and postal details, all set once through the constructor, with no getters
 * or setters.
 */
package com.elsadex.libs.spa.models;

/**
 * Pojo class holding custom user information.
 */
public class FFUserInfo {

    private String email;
    private String street;
    private String city;
    private String region;
    private String postalCode;
    private String phone;
    private String firstName;
    private String lastName;


    /**
     * Arguments are stored as given with no checks, so any of them may be null.
     */
    public FFUserInfo(String email, String street, String city, String region, String postalCode, String phone, String firstName, String lastName) {
        this.email = email;
        this.street = street;
        this.city = city;
        this.region = region;
        this.postalCode = postalCode;
        this.phone = phone;
        this.firstName = firstName;
        this.lastName = lastName;
    }
}
