/*
 * Holds checkout state for the whole process in one eagerly created instance: the cart
 * (OrderManager2), the shipping address, the store selection, the media picker, the user and
 * signup models, running cost figures and the per-source image loaders. Screens call init() once
 * to build the collaborators, then read and write through this facade, which mostly forwards to
 * those objects. reset() clears the cart, the checked images, the picker and the loaders, then
 * drops the initialized flag so the next init() rebuilds everything. Most forwarding methods
 * assume init() has run and the relevant loader has been set.
 */
package com.welretec.android.checkout;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.welretec.android.fragments.classes.DropboxImageAdapter;
import com.welretec.android.fragments.classes.FacebookImageAdapter;
import com.welretec.android.fragments.classes.ImageAdapter;
import com.welretec.android.fragments.classes.InstagramImageAdapter;
import com.welretec.android.fragments.classes.Store_Detail;
import com.welretec.android.model.FacebookProfileModel;
import com.welretec.android.model.GuestOrderID;
import com.welretec.android.model.ProductModel;
import com.welretec.android.model.ShippingAddressModel;
import com.welretec.android.model.SignupModel;
import com.welretec.android.model.UserDataModel;
import com.welretec.android.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class AppState2 {

    /**
     * Built in a static initializer, so the instance exists as soon as the class loads. A
     * constructor failure is rethrown unchecked, which surfaces as a class initialization error.
     */
    private static final AppState2 instance;

    static {
        try {
            instance = new AppState2();
        } catch (Exception ex) {
            throw new RuntimeException("Exception occured in creating singleton instance");
        }
    }

    /**
     * Static, so it belongs to the class rather than the instance; with only one instance, the
     * getter and setter behave the same either way.
     */
    private static boolean debugMode;

    public static AppState2 getInstance() {
        return instance;
    }

    /**
     * Guards init() so repeated calls keep the existing cart and models. reset() sets it back to
     * false.
     */
    private boolean initialized = false;
    private MediaPickerController mediaPicker;
    private ShippingAddressHolder shippingHolder;
    private OrderManager2 cart;
    private StoreSelection storeManager;
    /**
     * Cost and count fields are stored exactly as set. Only photoCost is rounded, and only when
     * read.
     */
    private double photoCost = 0;
    private int itemCount = 0;
    private double totalCost = 0;
    private double shippingCost = 0;
    private SignupModel signupModel;
    private UserDataModel userData;
    private boolean couponApplied = false;
    /**
     * The three loaders are supplied by screens through their setters and cleared by reset().
     * getTypeCount and the show/clear helpers treat a null loader as absent. attachActionListener,
     * setTypeValue, cancelUpload, setFacebookLoadListener and setDropboxLoadListener need the
     * matching loader set first.
     */
    private InstagramImageLoader actionHandler;
    private FacebookImageLoader uploadHandler;
    private DropboxImageLoader dialogHandler;
    private GuestOrderID guestOrderId;
    private boolean guestOrder;
    private String sessionKey;
    private FacebookProfileModel facebookProfile;

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    //region Private constructor.
    private AppState2() {

    }

    /**
     * Builds all collaborators once. Until it runs, cart, shippingHolder, mediaPicker and
     * storeManager are null and their forwarding methods fail, except getCart, which then returns
     * an empty list.
     */
    public void init() {
        if (!initialized) {
            this.cart = new OrderManager2();
            this.shippingHolder = new ShippingAddressHolder();
            this.mediaPicker = new MediaPickerController();
            this.storeManager = new StoreSelection();
            this.facebookProfile = new FacebookProfileModel();
            this.signupModel = new SignupModel();
            this.userData = new UserDataModel();
            this.initialized = true;
        }
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Swaps in a fresh picker, discarding its model, selected count, mode, media path, context and
     * adapter. initMediaPicker has to be called again before device images show.
     */
    public void resetMediaPicker() {
        this.mediaPicker = new MediaPickerController();
    }

    /**
     * Passed through CommonUtils.roundTo2Decimals on every read, while the stored value keeps full
     * precision for later setters and clearCart.
     */
    public double getPhotoCost() {
        return CommonUtils.roundTo2Decimals(photoCost);
    }

    public void setPhotoCost(double photoCost) {
        this.photoCost = photoCost;
    }

    public int getItemCount() {
        return this.itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public double getTotalCost() {
        return this.totalCost;
    }

    public void setTotalCost(double totalCost) {
        this.totalCost = totalCost;
    }

    public double getShippingCost() {
        return this.shippingCost;
    }

    public void setShippingCost(double shippingCost) {
        this.shippingCost = shippingCost;
    }

    public void removeFromCart(int index) {
        this.cart.removeOrder(index);
    }

    /**
     * The outer list is indexed by photo row and each inner list by product type, matching the
     * (photoCol, type) arguments of updateCart, getQuantity and getImageUrl. Before init() this
     * returns a new empty list, so callers iterating it see no rows.
     */
    public ArrayList<List<ProductModel>> getCart() {
        if (this.cart != null) {
            return this.cart.getOrderList();
        }
        return new ArrayList<>();
    }

    public ShippingAddressModel getShippingAddress() {
        return this.shippingHolder.getAddress();
    }

    public void setShippingAddress(ShippingAddressModel model) {
        this.shippingHolder.setAddress(model);
    }

    /**
     * The price arithmetic for units at perUnit is done by the cart.
     */
    public double calculateCost(double perUnit, int units) {
        return this.cart.scalePrice(perUnit, units);
    }

    public void updateCart(int photoCol, int type, int quantity) {
        this.cart.setProductQuantity2(photoCol, type, quantity);
    }

    /**
     * Copies the picker's current selected count and media path into the cart, so call it after
     * setSelectedCount or setMediaPath for the cart to see the new values.
     */
    public void refreshCartTotals() {
        cart.setProductUrl2(getSelectedCount(), getMediaPath());
    }

    public int getQuantity(int photoCol, int type) {
        return this.cart.getProductQuantity2(photoCol, type);
    }

    public double getPhotoPrice(int type) {
        return this.cart.getProductPrice2(type);
    }

    public String getProductDescription(int type) {
        return this.cart.getProductDescription2(type);
    }

    public String getProductCode(int type) {return this.cart.getProductCode2(type);}

    public String getImageUrl(int photoCol, int type) {
        return this.cart.getProductUploadUrl2(photoCol, type);
    }

    public OrderManager2.OrderTotals getCartStatus() {
        return this.cart.getOrderTotals();
    }

    /**
     * Order matters: clearCart needs the cart still present, and clearing initialized last lets
     * the next init() rebuild the collaborators. Session key, coupon and guest fields are not
     * touched and survive a reset.
     */
    public void reset() {
        clearCart();
        resetAllCheckedImages();
        resetMediaPicker();
        clearActionHandlers();

        this.itemCount = 0;
        this.totalCost = 0;
        this.shippingCost = 0;
        this.initialized = false;
    }

    private void clearActionHandlers() {
        this.dialogHandler = null;
        this.actionHandler = null;
        this.uploadHandler = null;
    }

    /**
     * photoCost is zeroed along with the orders, so an emptied cart never reports a leftover photo
     * cost.
     */
    public void clearCart() {
        this.photoCost = 0;
        this.cart.clearOrders();
    }

    /**
     * Calls the static reset on each adapter class, so selections from every image source are
     * dropped even when no adapter instance is on screen.
     */
    public void resetAllCheckedImages() {
        ImageAdapter.resetCheckedImages();
        FacebookImageAdapter.resetCheckedImages();
        InstagramImageAdapter.resetCheckedImages();
        DropboxImageAdapter.resetCheckedImages();
    }

    //region Media Picker.
    public void initMediaPicker(View rootView, Context context, Activity activity) {
        mediaPicker.initialize(rootView, context, activity);
    }

    public void addMediaImage(Integer index, String imagePath) {
        mediaPicker.addImageData(index, imagePath);
    }

    public void removeMediaImage(Integer index) {
        mediaPicker.removeImageData(index);
    }

    public List<Integer> getMediaKeys() {
        return mediaPicker.getImageKeys();
    }

    /**
     * Items are built from the picker's current MediaPickerModel together with the given product
     * code and image list.
     */
    public void addProduct(String productCode, List<String> images) {
        this.cart.addOrderItems(mediaPicker.getPickerModel(), productCode, images);
    }

    /**
     * Always returns 0, whatever the state.
     */
    public int getDefaultCount() {
        return 0;
    }

    /**
     * index is a MediaPickerController.PickerMode ordinal; see setMode there for the range.
     */
    public void setMediaMode(int index) {
        mediaPicker.setMode(index);
    }

    public int getSelectedCount() {
        return mediaPicker.getSelectedCount();
    }

    public void setSelectedCount(int selectedCount) {
        mediaPicker.setSelectedCount(selectedCount);
    }

    public String getMediaPath() {
        return mediaPicker.getMediaPath();
    }

    public void setMediaPath(String mediaPath) {
        mediaPicker.setMediaPath(mediaPath);
    }

    public SignupModel getSignupModel() {
        return this.signupModel;
    }

    public void setSignupModel(SignupModel signupModel) {
        this.signupModel = signupModel;
    }

    public void setFacebookProfile(FacebookProfileModel profile) {
        facebookProfile = profile;
    }

    public UserDataModel getUserData() {
        return this.userData;
    }

    public void setUserData(UserDataModel userData) {
        this.userData = userData;
    }

    public List<Store_Detail.StoresBean> getStores() {
        return storeManager.getStores();
    }

    public void setStores(List<Store_Detail.StoresBean> stores) {
        storeManager.setStores(stores);
    }

    public Store_Detail.StoresBean getSelectedStore() {
        return storeManager.getSelectedStore();
    }

    public void setSelectedStore(Store_Detail.StoresBean selectedStore) {
        storeManager.setSelectedStore(selectedStore);
    }
    //endregion

    public InstagramImageLoader getActionHandler() {
        return actionHandler;
    }

    //region Delegates.
    public void setActionHandler(InstagramImageLoader actionHandler) {
        this.actionHandler = actionHandler;
    }

    /**
     * Clears the InstagramImageLoader's adapter when one is set and does nothing otherwise.
     */
    public void notifyActionHandler() {
        if (this.actionHandler != null) {
            this.actionHandler.clearAdapter();
        }
    }

    public void attachActionListener(InstagramImageLoader.InstagramLoadListener listener) {
        this.actionHandler.loadMedia(listener);
    }

    public void onActionView(View view) {
        if (this.actionHandler != null) {
            this.actionHandler.showImages(view);
        }
    }

    /**
     * Index selects the source: 0 is device images from the picker, 1 uploadHandler, 2
     * actionHandler and 3 dialogHandler. A missing source or any other index gives 0; for example,
     * getTypeCount(2) with no InstagramImageLoader set returns 0.
     */
    public int getTypeCount(int index) {
        int quantity = 0;
        switch (index) {
            case 0:
                if (mediaPicker != null) {
                    quantity = mediaPicker.getDeviceImageCount();
                }
                break;
            case 1:
                if (uploadHandler != null) {
                    quantity = uploadHandler.getQuantity();
                }
                break;
            case 2:
                if (actionHandler != null) {
                    quantity = actionHandler.getQuantity3();
                }
                break;
            case 3:
                if (dialogHandler != null) {
                    quantity = dialogHandler.getQuantity2();
                }
                break;
        }

        return quantity;
    }

    /**
     * Uses the same index mapping as getTypeCount and adds value to that source's count. Here the
     * source must be present, while indices outside 0..3 are ignored.
     */
    public void setTypeValue(int value, int index) {
        switch (index) {
            case 0:
                mediaPicker.addDeviceImages(value);
                break;
            case 1:
                uploadHandler.addQuantity(value);
                break;
            case 2:
                actionHandler.addQuantity(value);
                break;
            case 3:
                dialogHandler.addQuantity(value);
                break;
        }
    }

    public FacebookImageLoader getUploadHandler() {
        return uploadHandler;
    }

    public void setUploadHandler(FacebookImageLoader mUploadHandler) {
        this.uploadHandler = mUploadHandler;
    }

    /**
     * Reports the FacebookImageLoader's loading flag, or false when no loader is set.
     */
    public boolean isUploadReady() {
        if (this.uploadHandler != null) {
            return this.uploadHandler.isLoading();
        }
        return false;
    }

    public void setUploadEnabled(boolean value) {
        if (this.uploadHandler != null) {
            this.uploadHandler.setLoading(value);
        }
    }

    /**
     * Clears the FacebookImageLoader's adapter when one is set.
     */
    public void startUpload() {
        if (this.uploadHandler != null) {
            this.uploadHandler.clearAdapter();
        }
    }

    /**
     * Requires uploadHandler to be set; it calls the loader's loadProfile.
     */
    public void cancelUpload() {
        this.uploadHandler.loadProfile();
    }

    public void setFacebookLoadListener(FacebookImageLoader.FacebookLoadListener listener) {
        this.uploadHandler.loadAlbums(listener);
    }

    public void showUploadView(View view) {
        if (this.uploadHandler != null) {
            this.uploadHandler.showImages(view);
        }
    }

    public void setDialogHandler(DropboxImageLoader dialogHandler) {
        this.dialogHandler = dialogHandler;
    }

    /**
     * Requires setDialogHandler to have been called first; hasDialogHandler can check this.
     */
    public void setDropboxLoadListener(DropboxImageLoader.DropboxLoadListener listener, String link) {
        dialogHandler.load(listener, link);
    }

    public void showDialogView(View view) {
        if (dialogHandler != null) {
            dialogHandler.showImages(view);
        }
    }

    public boolean hasDialogHandler() {
        return dialogHandler != null;
    }

    public void dismissDialog() {
        if (this.dialogHandler != null) {
            dialogHandler.clearAdapter();
        }
    }
    //endregion

    //Coupon
    public void setCouponApplied(boolean enabled) {
        this.couponApplied = enabled;
    }

    public boolean isCouponApplied() {
        return this.couponApplied;
    }
    //endregion

    public GuestOrderID getGuestOrderId() {
        return guestOrderId;
    }

    public void setGuestOrderId(GuestOrderID guestOrderId) {
        this.guestOrderId = guestOrderId;
    }

    /**
     * The guest flag decides whether CheckoutJsonBuilder takes the order identity from the guest
     * order ID or from the signed-in user data.
     */
    public boolean isGuestOrder() {
        return guestOrder;
    }

    public void setGuestOrder(boolean guestOrder) {
        this.guestOrder = guestOrder;
    }
}
