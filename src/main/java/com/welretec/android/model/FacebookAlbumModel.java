/*
 * Represents one album entry built on FacebookModel's shared user and quantity fields, created
 * only through the nested builder's build method. The constructor copies the album id plus the
 * user id, name, email and image from the builder. The quantity starts at 0 from the base class
 * and changes only through updateQuantity. Only the album id, user id and quantity have getters
 * here.
 */
package com.welretec.android.model;

public class FacebookAlbumModel extends FacebookModel{

    private String AlbumId;

    private FacebookAlbumModel(FacebookAlbumModelBuilder builder){

        AlbumId = builder.AlbumId;
        String AlbumName;
        AlbumName = builder.AlbumName;
        UserId = builder.UserId;
        UserName = builder.UserName;
        UserEmail = builder.UserEmail;
        UserImage = builder.UserImage;

    }

    /**
     * Overwrites the quantity with the given value instead of adding to it.
     */
    @Override
    public void updateQuantity(int quantity) {
        Quantity = quantity;
    }

    @Override
    public String getUserId() {
        return UserId;
    }

    @Override
    public int getQuantity() {
        return Quantity;
    }

    public String getAlbumId() {
        return AlbumId;
    }

    public static class FacebookAlbumModelBuilder{

        private String AlbumId;
        private String AlbumName;
        private String UserId;
        private String UserName;
        private String UserEmail;
        private String UserImage;

        /**
         * The argument order differs from the field order: userId is the fifth parameter, after
         * userName and userEmail.
         */
        public FacebookAlbumModelBuilder(String albumId, String albumName, String userName, String userEmail, String userId, String userImage) {

            AlbumId = albumId;
            AlbumName = albumName;
            UserId = userId;
            UserName = userName;
            UserEmail = userEmail;
            UserImage = userImage;

        }

        public FacebookAlbumModel build(){
            return new FacebookAlbumModel(this);
        }

    }

}
