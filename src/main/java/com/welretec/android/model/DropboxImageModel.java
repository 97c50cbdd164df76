/*
 * Represents one image item, built through the nested builder. The identity, token, owner and
 * quantity fields come from DropboxModel; an image URL and a like count are held in this class.
 * The constructor copies only Id, Name, UserName and UserImage from the builder. The access token,
 * image URL, likes and quantity start as null or 0 and are filled in afterwards through their
 * setters and updateQuantity.
 */
package com.welretec.android.model;

public class DropboxImageModel extends DropboxModel {

    private String ImageUrl;
    private int Likes;

    private DropboxImageModel(DropboxImageModelBuilder builder){

        Id = builder.Id;
        Name = builder.Name;
        UserName = builder.UserName;
        UserImage = builder.UserImage;

    }

    /**
     * Replaces the stored quantity with the given value rather than adding to it.
     */
    @Override
    public void updateQuantity(int quantity) {
        Quantity = quantity;
    }

    @Override
    public String getId() {
        return Id;
    }

    @Override
    public String getAccessToken() {
        return AccessToken;
    }

    @Override
    public void setAccessToken(String accessToken) {
        this.AccessToken = accessToken;
    }

    @Override
    public String getImageUrl() {
        return ImageUrl;
    }

    @Override
    public void setImageUrl(String imageUrl) {
        this.ImageUrl = imageUrl;
    }

    @Override
    public int getImageLikes() {
        return Likes;
    }

    @Override
    public void setImageLikes(int imageLikes) {
        this.Likes = imageLikes;
    }

    @Override
    public int getQuantity() {
        return Quantity;
    }

    public static class DropboxImageModelBuilder{

        private String Id;
        private String Name;
        private String UserName;
        private String UserImage;
        private String ImageUrl;
        private int Likes;

        /**
         * The third argument, name1, is stored as UserName and the fourth, image, as UserImage.
         */
        public DropboxImageModelBuilder(String id, String name, String name1, String image) {

            Id = id;
            Name = name;
            UserName = name1;
            UserImage = image;

        }

        public DropboxImageModel build(){
            return new DropboxImageModel(this);
        }

    }

}
