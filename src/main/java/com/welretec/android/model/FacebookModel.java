/*
 * Abstract base with shared user fields and a quantity starting at 0, which subclasses update
 * through updateQuantity and expose through getQuantity.
 */
package com.welretec.android.model;

public abstract class FacebookModel {

    protected String UserId;
    protected String UserName;
    protected String UserEmail;
    protected String UserImage;
    protected int Quantity = 0;

    public abstract void updateQuantity(int quantity);

    public abstract String getUserId();

    public abstract int getQuantity();

}
