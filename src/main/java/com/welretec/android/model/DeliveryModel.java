/*
 * Empty abstract layer over ProductModel that the DistrictPhotos print classes extend through
 * DistrictPhotosModel.
 */
package com.welretec.android.model;

public abstract class DeliveryModel extends ProductModel {

}
