/*
 * Defines one fixed print product that can only be created through the nested builder's build
 * method. The private constructor sets the product code, description and unit price as constants,
 * then copies the quantity and both URLs from the builder. The overridden accessors read and write
 * those inherited ProductModel fields. Only the quantity and productUrl can change after
 * construction, because the upload URL has no setter.
 */
package com.welretec.android.model;

public class DistrictPhotosEightTen extends DistrictPhotosModel {

    private DistrictPhotosEightTen(DistrictPhotosEightTenBuilder builder) {

        productId = "118";
        productDesc = "8 X 10 PRINT - GLOSSY";
        productPrice = 1.30;

        // The builder has no way to set the quantity, so it is always 0 here; callers set it later
        // with setProductQuantity.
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

    public static class DistrictPhotosEightTenBuilder {

        int productQuantity = 0;
        String productUrl = null;
        String productUploadUrl;


        public DistrictPhotosEightTenBuilder(String productUrl, String productUploadUrl) {

            this.productUrl = productUrl;
            this.productUploadUrl = productUploadUrl;

        }

        public DistrictPhotosEightTen build() {
            return new DistrictPhotosEightTen(this);
        }

    }

}
