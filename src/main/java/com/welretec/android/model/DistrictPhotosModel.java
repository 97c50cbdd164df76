/*
 * Empty abstract layer between DeliveryModel and the four DistrictPhotos print classes.
 */
package com.welretec.android.model;

public abstract class DistrictPhotosModel extends DeliveryModel {

}
