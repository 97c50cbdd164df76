/*
 * Defines one fixed print product whose code, description and unit price are set as constants in
 * the private constructor. The quantity and both URLs come from the nested builder, whose build
 * method is the only way to create an instance. The overridden accessors read and write the
 * inherited ProductModel fields. Only the quantity and productUrl can be changed afterwards.
 */
package com.welretec.android.model;

public class DistrictPhotosFourFour extends DistrictPhotosModel {

    private DistrictPhotosFourFour(DistrictPhotosFourFourBuilder builder) {

        productId = "527";
        productDesc = "4 X 4 PRINT - GLOSSY";
        productPrice = 0.071;

        // Always 0 at construction, because the builder initialises the quantity to 0 and gives no
        // way to change it.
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

    public static class DistrictPhotosFourFourBuilder {

        int productQuantity = 0;
        String productUrl = null;
        String productUploadUrl;


        public DistrictPhotosFourFourBuilder(String productUrl, String productUploadUrl) {

            this.productUrl = productUrl;
            this.productUploadUrl = productUploadUrl;

        }

        public DistrictPhotosFourFour build() {
            return new DistrictPhotosFourFour(this);
        }

    }

}
