/*
 * Defines one fixed print product that can only be created through the nested builder. The private
 * constructor hard-codes the code, description and unit price, then takes the quantity and both
 * URLs from the builder. The accessors serve those inherited ProductModel fields. After
 * construction only the quantity and productUrl have setters, so the code, price, description and
 * upload URL stay as built.
 */
package com.welretec.android.model;

public class DistrictPhotosFiveSeven extends DistrictPhotosModel {

    private DistrictPhotosFiveSeven(DistrictPhotosFiveSevenBuilder builder) {

        productId = "115";
        productDesc = "5X PRINT - GLOSSY";
        productPrice = 0.37;

        // The builder's quantity is fixed at 0 with no setter, so every new instance starts at 0
        // until setProductQuantity is called.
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

    public static class DistrictPhotosFiveSevenBuilder {

        int productQuantity = 0;
        String productUrl = null;
        String productUploadUrl;


        public DistrictPhotosFiveSevenBuilder(String productUrl, String productUploadUrl) {

            this.productUrl = productUrl;
            this.productUploadUrl = productUploadUrl;

        }

        public DistrictPhotosFiveSeven build() {
            return new DistrictPhotosFiveSeven(this);
        }

    }

}
