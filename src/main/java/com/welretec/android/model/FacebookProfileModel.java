/*
 * Gson fills these fields by name. Picture and albums stay raw JsonObject trees, and with no
 * accessors only reflection reaches any field.
 */
package com.welretec.android.model;

import com.google.gson.JsonObject;

/**
 * The Graph /me profile, as FacebookImageLoader.loadProfile requests its fields.
 */
public class FacebookProfileModel {

    private String id;
    private String name;
    private String link;
    private String email;
    private JsonObject picture;
    private JsonObject albums;
    private String gender;
    private String birthday;
}
