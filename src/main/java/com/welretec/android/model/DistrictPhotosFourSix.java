/*
 * Defines one fixed print product that can only be built through the nested builder. The private
 * constructor assigns constant code, description and price values, then copies the quantity and
 * both URLs from the builder. The accessors work directly on the inherited ProductModel fields.
 * The quantity and productUrl have setters; the other values stay as constructed.
 */
package com.welretec.android.model;

public class DistrictPhotosFourSix extends DistrictPhotosModel {

    private DistrictPhotosFourSix(DistrictPhotosFourSixBuilder builder) {

        productId = "114";
        productDesc = "4X PRINT - GLOSSY";
        productPrice = 0.081;

        // The builder's quantity is 0 with no setter, so a new instance always starts at 0.
        productQuantity = builder.productQuantity;
        productUrl = builder.productUrl;
        productUploadUrl = builder.productUploadUrl;

    }

    @Override
    public int getProductQuantity() {
        return productQuantity;
    }

    @Override
    public void setProductQuantity(int productQuantity) {
        this.productQuantity = productQuantity;
    }

    @Override
    public String getProductUrl() {
        return productUrl;
    }

    @Override
    public void setProductUrl(String productUrl) {
        this.productUrl = productUrl;
    }

    @Override
    public String getProductUploadUrl() {
        return productUploadUrl;
    }

    @Override
    public Double getProductPrice() {
        return productPrice;
    }

    @Override
    public String getProductDescription() {
        return productDesc;
    }

    @Override
    public String getProductCode() {
        return productId;
    }

    public static class DistrictPhotosFourSixBuilder {

        int productQuantity = 0;
        String productUrl = null;
        String productUploadUrl;


        public DistrictPhotosFourSixBuilder(String productUrl, String productUploadUrl) {

            this.productUrl = productUrl;
            this.productUploadUrl = productUploadUrl;

        }

        public DistrictPhotosFourSix build() {
            return new DistrictPhotosFourSix(this);
        }

    }

}
