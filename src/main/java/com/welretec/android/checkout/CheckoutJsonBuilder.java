/*
 * Builds Gson JsonObjects for checkout requests from the AppState2 singleton: the signup model, a
 * store-pickup order, a shipped order with line items, and the guest order ID. Each public method
 * reads the current state when called and serializes a freshly filled bean through a new Gson
 * instance. Product lines come from walking the cart as a grid of photo rows by product types,
 * keeping only cells with a positive quantity. The cart, the selected store, the shipping address
 * and, for guest orders, the guest order ID must be set before the matching method runs.
 */
package com.welretec.android.checkout;

import android.util.Log;

import com.welretec.android.fragments.ShippingMethodFragment;
import com.welretec.android.fragments.classes.OrderDetails;
import com.welretec.android.fragments.classes.WalgreenJSON;
import com.welretec.android.model.GuestOrderID;
import com.welretec.android.model.SignupModel;

import java.util.ArrayList;
import java.util.List;

public class CheckoutJsonBuilder {

    /**
     * Refreshed from AppState2 on every getWalgreenJson call and not read anywhere else in the
     * class.
     */
    private GuestOrderID guestOrderId;
    private boolean guestCheckout;

    public com.google.gson.JsonObject getSignupJson() {
        SignupModel signupModel = AppState2.getInstance().getSignupModel();
        return new com.google.gson.GsonBuilder().create().toJsonTree(signupModel).getAsJsonObject();
    }

    /**
     * Identity comes from the guest order ID when the guest flag is set. Otherwise it comes from
     * the signed-in user data, with the session key as the order number. The address is always the
     * selected store's, and the fields this payload leaves blank are sent as empty strings.
     */
    public com.google.gson.JsonObject getWalgreenJson() {

        guestOrderId =  AppState2.getInstance().getGuestOrderId();
        guestCheckout = AppState2.getInstance().isGuestOrder();

        WalgreenJSON walgreenJSON = new WalgreenJSON();
        walgreenJSON.setUserID("");
        // guestOrderId must be non-null whenever the guest flag is true.
        if(guestCheckout)
        {
            walgreenJSON.setFirstName(guestOrderId.getFirstName());
            walgreenJSON.setLastName(guestOrderId.getLastName());
            walgreenJSON.setEmail(guestOrderId.getEmail());
            walgreenJSON.setPhoneNumber(guestOrderId.getPhoneNumber());
            walgreenJSON.setOrderNumber(guestOrderId.getOrderID());
        }else {
            walgreenJSON.setFirstName(AppState2.getInstance().getUserData().getFirstName());
            walgreenJSON.setLastName(AppState2.getInstance().getUserData().getLastName());
            walgreenJSON.setPhoneNumber(AppState2.getInstance().getUserData().getPhone());
            walgreenJSON.setEmail(AppState2.getInstance().getUserData().getEmail());
            walgreenJSON.setOrderNumber(AppState2.getInstance().getSessionKey());
        }

        // A selected store must already be set through AppState2.setSelectedStore.
        walgreenJSON.setAddress(AppState2.getInstance().getSelectedStore().getName());
        walgreenJSON.setAddress1(AppState2.getInstance().getSelectedStore().getStreetName());
        walgreenJSON.setAddress2("");
        walgreenJSON.setCity(AppState2.getInstance().getSelectedStore().getCity());
        walgreenJSON.setCountry("USA");
        walgreenJSON.setState(AppState2.getInstance().getSelectedStore().getState());
        walgreenJSON.setZip(AppState2.getInstance().getSelectedStore().getZip());
        walgreenJSON.setStoreNum(AppState2.getInstance().getSelectedStore().getStoreNum());
        walgreenJSON.setAffNotes("");
        walgreenJSON.setCouponCode("");
        walgreenJSON.setCouponDiscount("");
        walgreenJSON.setOrderDate("");
        walgreenJSON.setPromiseTime("");
        walgreenJSON.setAct("");
        walgreenJSON.setDeviceInfo("");
        walgreenJSON.setAppver("");
        walgreenJSON.setIsAndroid(true);
        walgreenJSON.setProductDetails(buildProductDetails());


        com.google.gson.JsonObject walgreenJSONObject = new com.google.gson.GsonBuilder().create().toJsonTree(walgreenJSON).
                               getAsJsonObject();

        Log.d("Checkout_Form", "onClick: Walgreen JSONOBJECT = " +
                walgreenJSONObject);

        return walgreenJSONObject;
    }


    /**
     * The outer loop runs over product types, using the length of the first cart row, so the cart
     * needs at least one row and all rows are assumed to be that long. Each type gets one bean
     * listing every row's URL and quantity where the quantity is positive. Example: rows [1,0,0]
     * and [2,0,1] give type 0 two images (qty 1 and 2) and type 2 one image (qty 1), while type 1
     * is dropped.
     */
    private List<WalgreenJSON.ProductDetailsBean> buildProductDetails() {
        List<WalgreenJSON.ProductDetailsBean> productDetailList = new ArrayList<>();

        for (int i = 0; i < AppState2.getInstance().getCart().get(0).size(); i++) {
            List<WalgreenJSON.ProductDetailsBean.ImageDetailsBean> imageDetailList = new ArrayList<>();
            WalgreenJSON.ProductDetailsBean productDetailsBean =
                    new WalgreenJSON.ProductDetailsBean();
            String productCode = AppState2.getInstance().getProductCode(i);
            productDetailsBean.setProductId(productCode);

            for(int j=0;j<AppState2.getInstance().getCart().size();j++)
            {
                WalgreenJSON.ProductDetailsBean.ImageDetailsBean imageDetailsBean =
                        new WalgreenJSON.ProductDetailsBean.ImageDetailsBean();
                if(AppState2.getInstance().getQuantity(j, i) >0) {
                    String url = AppState2.getInstance().getImageUrl(j, i);
                    String qty = String.valueOf(AppState2.getInstance().getQuantity(j, i));
                    imageDetailsBean.setQty(qty);
                    imageDetailsBean.setUrl(url);
                    imageDetailList.add(imageDetailsBean);
                }
            }
            // Keeps product types that nobody ordered out of the payload.
            if(imageDetailList.size() >0) {
                productDetailsBean.setImageDetails(imageDetailList);
                productDetailList.add(productDetailsBean);
            }
        }
        return productDetailList;
    }

    /**
     * Fills the shipped-order bean from the shipping address and AppState2's costs. Numbers are
     * sent as strings through String.valueOf, so a total cost of 12.5 becomes "12.5". The shipping
     * type is read from ShippingMethodFragment's static field at call time.
     */
    public com.google.gson.JsonObject getOrderDetailsJson()
    {
        OrderDetails orderDetails = new OrderDetails();

        orderDetails.setCouponName("");
        orderDetails.setCouponDiscount("");
        orderDetails.setFirstName(AppState2.getInstance().getShippingAddress().getFirstName());
        orderDetails.setLastName(AppState2.getInstance().getShippingAddress().getLastName());
        orderDetails.setAddress(AppState2.getInstance().getShippingAddress().getAddress());
        orderDetails.setAddress1(
                AppState2.getInstance().getShippingAddress().getAddress1());
        orderDetails.setAddress2(
                AppState2.getInstance().getShippingAddress().getAddress1());
        orderDetails.setPhoneNumber(AppState2.getInstance().getShippingAddress().getPhoneNumber());
        orderDetails.setCountry(AppState2.getInstance().getShippingAddress().getCountry());
        orderDetails.setState(AppState2.getInstance().getShippingAddress().getState());
        orderDetails.setCity(AppState2.getInstance().getShippingAddress().getCity());
        orderDetails.setZip(AppState2.getInstance().getShippingAddress().getZip());
        orderDetails.setPrintOrderName("KS2345453");
        orderDetails.setEmailAddress("orders@shop.example");
        // Photo cost goes through AppState2's rounding getter, while shipping and total cost are
        // sent exactly as stored.
        orderDetails.setPhotoCost(String.valueOf(AppState2.getInstance().getPhotoCost()));
        orderDetails.setShippingCost(String.valueOf(AppState2.getInstance().getShippingCost()));
        orderDetails.setShippingType(ShippingMethodFragment.selectedMethod);
        orderDetails.setTaxPercent(String.valueOf(7.5f));
        orderDetails.setTaxAmount(String.valueOf(0.75f));
        orderDetails.setPromiseTime("");
        orderDetails.setOrderDate("");
        orderDetails.setCardNumber("");
        orderDetails.setUserId("KS2345453");
        orderDetails.setTotalCost(String.valueOf(AppState2.getInstance().getTotalCost()));
        orderDetails.setStripeID("21345664");
        orderDetails.setOrder_Details(buildOrderDetails());

        com.google.gson.JsonObject orderDetailsJSONObject = new com.google.gson.GsonBuilder().create().toJsonTree(orderDetails).
                getAsJsonObject();

        Log.d("Checkout_Form", "onClick: orderDetails JSONOBJECT = " +
                orderDetailsJSONObject);

        return orderDetailsJSONObject;
    }

    /**
     * Walks the same grid as buildProductDetails but flattens it into one bean per cell with a
     * positive quantity, carrying that type's description and code. Rows [1,0,0] and [2,0,1] yield
     * three beans ordered by type, then row: (row0, type0, 1), (row1, type0, 2), (row1, type2, 1).
     */
    private List<OrderDetails.OrderDetailsBean> buildOrderDetails() {

        List<OrderDetails.OrderDetailsBean> orderDetailList = new ArrayList<>();

        for (int i = 0; i < AppState2.getInstance().getCart().get(0).size(); i++) {
            for (int j = 0; j < AppState2.getInstance().getCart().size(); j++) {
                if(AppState2.getInstance().getQuantity(j, i) > 0) {
                    OrderDetails.OrderDetailsBean orderDetailsBean =
                            new OrderDetails.OrderDetailsBean();
                    String url = AppState2.getInstance().getImageUrl(j, i);
                    int qty = AppState2.getInstance().getQuantity(j, i);
                    orderDetailsBean.setDescription(AppState2.getInstance().getProductDescription(i));
                    orderDetailsBean.setProductCode(AppState2.getInstance().getProductCode(i));
                    orderDetailsBean.setImageUrl(url);
                    orderDetailsBean.setQuantity(String.valueOf(qty));
                    orderDetailList.add(orderDetailsBean);
                }
            }
        }
        return orderDetailList;
    }

    /**
     * Serializes the stored guest order ID as it is, so it must be set first.
     */
    public com.google.gson.JsonObject getGuestOrderJson() {
        GuestOrderID guestOrderID =  AppState2.getInstance().getGuestOrderId();
        return new com.google.gson.GsonBuilder().create().toJsonTree(guestOrderID).getAsJsonObject();
    }
}
