/*
 * Represents one image entry whose link and like count are fixed at construction through the
 * nested builder and then read back by getters. The quantity, inherited from FacebookModel, starts
 * at 0 and changes only through updateQuantity.
 */
package com.welretec.android.model;

public class FacebookImageModel extends FacebookModel{

    private String ImageLink;
    private int ImageLikes;

    private FacebookImageModel(FacebookImageModelBuilder builder){

        ImageLink = builder.ImageLink;
        ImageLikes = builder.ImageLikes;

    }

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

    public String getImageLink() {
        return ImageLink;
    }

    public int getImageLikes() {
        return ImageLikes;
    }

    public static class FacebookImageModelBuilder{

        private String ImageLink;
        private int ImageLikes;

        /**
         * The link and like count passed here are the only values the built image takes from the
         * builder.
         */
        public FacebookImageModelBuilder(String link, int likes) {

            ImageLink = link;
            ImageLikes = likes;

        }

        public FacebookImageModel build(){
            return new FacebookImageModel(this);
        }

    }

}
