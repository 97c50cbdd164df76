/*
 * Abstract base holding identity, token, user and quantity fields for image items, with the
 * quantity starting at 0. It declares the abstract accessors that DropboxImageModel implements
 * using these fields and its own URL and like fields.
 */
package com.welretec.android.model;

public abstract class DropboxModel{

    protected String Id;
    protected String AccessToken;
    protected String Name;
    protected String UserName;
    protected String UserImage;
    protected int Quantity = 0;

    public abstract void updateQuantity(int quantity);

    public abstract String getId();

    public abstract String getAccessToken();

    public abstract void setAccessToken(String accessToken);

    public abstract String getImageUrl();

    public abstract void setImageUrl(String imageUrl);

    public abstract int getImageLikes();

    public abstract void setImageLikes(int imageLikes);

    public abstract int getQuantity();

}
