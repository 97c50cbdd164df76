/*
 * Groups the store-pickup product models under one common supertype.
 */
package com.welretec.android.model;

public abstract class WalgreenModel extends PickupModel {
}
