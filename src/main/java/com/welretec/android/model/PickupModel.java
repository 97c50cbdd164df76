/*
 * Abstract product layer that adds store detail fields, all of them Strings, including distance,
 * coordinates and times. Subclasses fill these fields and return them by overriding ProductModel's
 * store getters.
 */
package com.welretec.android.model;

public abstract class PickupModel extends ProductModel{

    protected String storeName;
    protected String storeNumber;
    protected String storeType;
    protected String storeEmailID;
    protected String storeStreetName;
    protected String storeCity;
    protected String storeState;
    protected String storeZip;
    protected String storePhone;
    protected String storeDistance;
    protected String storePromiseTime;
    protected String storeLatitude;
    protected String storeLongitude;
    protected String storeOpeningTime;
    protected String storeClosingTime;

}
