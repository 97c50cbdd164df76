package com.elsadex.libs.spa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elsadex.libs.spa.listners.CartItemListener;
import com.elsadex.libs.spa.utils.SPAHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Entry point that launches FujifilmSPASDKActivity with the launch options packed into Intent
 * extras.
 */
public class FujifilmSPA {
    private static final String TAG = "fujifilm.spa.sdk";

    // A singleton instance of the SDK
    private static FujifilmSPA instance = null;

    /**
     * checkout drops every image past this count before launching.
     */
    public static final int SPA_IMAGE_LIMIT = 100;

    /**
     * Get the singleton instance of the SDK object
     *
     * @return FujifilmSPA object
     */
    public static FujifilmSPA getInstance() {
        // The instance is created on first use and then reused, so a customDevUrl set once applies
        // to every later checkout.
        if (instance == null) {
            instance = new FujifilmSPA();
        }

        return instance;
    }

    /**
     * Available SPA experience environments
     */
    public enum SdkEnvironment {

        /**
         * These lowercase strings are what toString returns for each environment.
         */
        Stage("stage"), Preview("preview"), Production("production");

        private String stringValue;

        SdkEnvironment(String toString) {
            stringValue = toString;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    /**
     * Options for LaunchPage
     */
    public enum LaunchPage {

        /**
         * checkout sends toString of the chosen page, falling back to "home".
         */
        Home("home"), Cart("cart");

        private String stringValue;

        LaunchPage(String toString) {
            stringValue = toString;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    // region Analytics

    /**
     * Class containing constant strings for use with the analytics provided by SPA
     */
    public class Analytics {
        /**
         * Intent action for analytic event broadcasts sent from SPA.
         */
        public static final String EVENT_ACTION_FILTER = "com.elsadex.libs.spa.Analytics.Event";

        /**
         * Key of the analytic event. Typically used with EVENT_ACTION_FILTER.
         */
        public static final String EVENT = "FUJI_ANALYTICS_EVENT";

        /**
         * Extra containing the entry point where SPA was launched from.
         */
        public static final String EXTRA_ENTRY_POINT = "EXTRA_ENTRY_POINT";

        public static final String EXTRA_EXIT_POINT = "EXTRA_EXIT_POINT";
        public static final String EXTRA_PROMO_CODE = "EXTRA_PROMO_CODE";

        public static final String EXTRA_SOURCE = "EXTRA_SOURCE";

        public static final String ACTION_ITEM_ADDED_TO_CART = "ACTION_ITEM_ADDED_TO_CART";
        public static final String EXTRA_ITEMS_ADDED_TO_CART_SUCCESS = "EXTRA_ITEMS_ADDED_TO_CART_SUCCESS";
        public static final String EXTRA_ITEMS_ADDED_TO_CART_DURATION = "EXTRA_ITEMS_ADDED_TO_CART_DURATION";

        public static final String ACTION_ITEM_PURCHASED = "ACTION_ITEM_PURCHASED";
        public static final String EXTRA_PRODUCT_CODE = "EXTRA_PRODUCT_CODE";
        public static final String EXTRA_QTY_OF_ITEM_PURCHASED = "EXTRA_QTY_OF_ITEM_PURCHASED";

        public static final String ACTION_CONTINUE_SHOPPING = "ACTION_CONTINUE_SHOPPING";
        public static final String EXTRA_CONTINUE_SHOPPING_SCREEN = "EXTRA_CONTINUE_SHOPPING_SCREEN";

        public static final String ACTION_ITEM_COMPOSED = "ACTION_ITEM_COMPOSED";

        public static final String ACTION_ITEM_DETAILS_VIEWED = "ACTION_ITEM_DETAILS_VIEWED";

        public static final String ACTION_EXIT = "ACTION_EXIT";
        public static final String EXTRA_EXIT_METHOD = "EXTRA_EXIT_METHOD";

        public static final String ACTION_PRINT_EDITED = "ACTION_PRINT_EDITED";

        public static final String EXTRA_DELIVERY_TYPE = "EXTRA_DELIVERY_TYPE";
        public static final String EXTRA_PICKUP_LOCATION = "EXTRA_PICKUP_LOCATION";
        public static final String EXTRA_ADDRESS_VALIDATION_ERRORS = "EXTRA_ADDRESS_VALIDATION_ERRORS";
        public static final String EXTRA_NUMBER_OF_ITEMS_PURCHASED = "EXTRA_NUMBER_OF_ITEMS_PURCHASED";

    }

    // endregion

    // region Extras

    /**
     * Extra containing the list of {@link FFImage} objects passed to SPA.
     */
    public static final String EXTRA_URIS = "URIS";

    /**
     * Extra containing the API key.
     */
    public static final String EXTRA_APIKEY = "APIKEY";

    /**
     * Extra containing the {@link SdkEnvironment}.
     */
    public static final String EXTRA_ENVIRONMENT = "ENVIRONMENT";

    /**
     * Extra containing the user id.
     */
    public static final String EXTRA_USER_ID = "USER_ID";

    /**
     * Extra containing the promo code.
     */
    public static final String EXTRA_PROMOCODE = "PROMO_CODE";

    public static final String EXTRA_PROMO_ERROR = "PROMO_ERROR";

    public static final String EXTRA_ENTRY_POINT = "ENTRY_POINT";

    public static final String EXTRA_CLOSE_SDK = "CLOSE_SDK";

    public static final String EXTRA_IMAGES_FROM_PICKER = "IMAGES_FROM_PICKER";

    public static final String EXTRA_IMAGE_UID = "IMAGE_UID";

    /**
     * Extra string containing a link for the SDK to launch with.
     */
    public static final String EXTRA_LAUNCH_LINK = "EXTRA_LAUNCH_LINK";

    /**
     * Boolean extra for whether or not to allow adding more photos. If set, checkout
     * may be started without any images.
     */
    public static final String EXTRA_ADD_MORE_PHOTOS_ENABLED = "ADD_MORE_PHOTOS_ENABLED";

    public static final String EXTRA_ADD_MORE_PHOTOS_USED_IMAGES = "EXTRA_ADD_MORE_PHOTOS_USED_IMAGES";

    /**
     * Bundle extra set if the SDK should not provide a status back to the caller.
     * Will cause {@link FujifilmSPA#checkout} to bypass the call to
     * {@link Activity#startActivityForResult}, and instead use {@link Activity#startActivity}.
     */
    public static final String EXTRA_DONT_PROVIDE_STATUS = "DONT_PROVIDE_STATUS";

    /**
     * Bundle extra with a {@link Boolean} value to indicate whether or not to retain information about the user.
     */
    public static final String EXTRA_SHOULD_RETAIN_USER_INFO = "SHOULD_RETAIN_USER_INFO";

    /**
     * The initial page to launch in the SDK.
     */
    public static final String EXTRA_INITIAL_PAGE = "EXTRA_INITIAL_PAGE";

    // A string representing a developer url
    public static final String EXTRA_DEV_URL = "DEV_ID";

    public static final String EXTRA_INITIAL_IMAGE_THUMBNAILS = "INITIAL_IMAGE_THUMBNAILS";

    // endregion


    // region Return Intents

    /**
     * Request code for starting SPA, received by the calling activity in <code>onActivityResult</code>.
     */
    public static final int REQUEST_CODE = 221;

    public static final String ACTION_SDK_STOPPED = "ACTION_SDK_STOPPED";

    public static final String ACTION_CLOSED_PHOTO_SERVICE = "FUJIFILM_SPA_ACTION_CLOSED_PHOTO_SERVICE";

    public static final String ACTION_REQUEST_DATA_FOR_UPLOAD = "ACTION_REQUEST_DATA_FOR_UPLOAD";

    public static final String ACTION_GET_IMAGES_BY_UIDS = "FUJIFILM_ACTION_GET_IMAGES_BY_UIDS";


    /**
     * Action sent when the user has clicked "Add more photos"
     */
    public static final String ACTION_ADD_MORE_PHOTOS = "FUJIFILM_SPA_ACTION_ADD_MORE_PHOTOS";

    /**
     * Bundle key for receiving a {@link String} status message.
     */
    public static final String EXTRA_STATUS_MESSAGE = "STATUS_MESSAGE";

    /**
     * Bundle key for receiving an {@link Integer} status code.
     */
    public static final String EXTRA_STATUS_CODE = "STATUS_CODE";

    public static final String EXTRA_COMPLETED_IMAGES = "COMPLETED_IMAGES";

    public static final String EXTRA_REQUEST_DATA_FOR_UPLOAD_IMAGES = "EXTRA_REQUEST_DATA_FOR_UPLOAD_IMAGES";

    public static final String EXTRA_BASE64S_ROTATED = "EXTRA_BASE64S_ROTATED";

    public static final String EXTRA_UIDS = "EXTRA_UIDS";

    public static final String EXTRA_URLS_ROTATED = "EXTRA_URLS_ROTATED";

    public static final String EXTRA_PRESERVED_CART_IMAGES = "PRESERVED_CART_IMAGES";

    public static final String EXTRA_REQUEST_ADDITIONAL_DATA_FOR_UPLOADS = "EXTRA_REQUEST_ADDITIONAL_DATA_FOR_UPLOADS";

    public static final String EXTRA_WAIT_FOR_IMAGES = "EXTRA_WAIT_FOR_IMAGES";
    // endregion

    // region Constants

    // Key suffix for the preserved cart count
    protected static final String PRESERVED_CART_COUNT_SUFFIX_KEY = "cartCount";


    // endregion

    // region Members

    // A String representation of a developer URL that is set via FujifilmSPA.setCustomDevUrl
    private String customDevUrl;

    // endregion

    // region Methods

    // Sets a developer URL that checkout passes on to the SDK activity
    public void setCustomDevUrl(String devUrl) {
        // A null or empty value is ignored by checkout. Other values are trimmed when sent.
        customDevUrl = devUrl;
    }

    // region FujifilmSPA options + checkout command

    /**
     * Start the SPA experience
     *
     * @param currentActivity The hosting Activity.
     * @param apiKey          This is the API key generated during partnership set up.
     * @param userId          This is your unique identifier for the user.
     * @param extras          A Map containing launch parameters specified in the above constants.
     */
    public void checkout(Activity currentActivity, int resultCode,
                         String apiKey,
                         SdkEnvironment environment,
                         String userId,
                         boolean shouldRetainUserInfo,
                         ArrayList<FFImage> images,
                         String promoCode,
                         LaunchPage launchPage,
                         Map<String, Serializable> extras) {
        // resultCode is used as the request code for startActivityForResult. apiKey must be
        // non-null because it is trimmed unconditionally.
        Intent intent = new Intent(currentActivity, FujifilmSPASDKActivity.class);

        // The list is copied so that trimming to SPA_IMAGE_LIMIT never alters the caller's list. A
        // null list becomes empty.
        List<FFImage> checkoutImages = (images == null) ? new ArrayList<FFImage>() : new ArrayList<>(images);

        boolean mShouldAddPhotos = false;
        String mLaunchLink = null;

        if (extras != null) {

            if (extras.containsKey(EXTRA_ADD_MORE_PHOTOS_ENABLED)) {
                // This value must be a non-null Boolean. Any other type fails the cast, and null
                // fails unboxing.
                mShouldAddPhotos = (Boolean) extras.get(EXTRA_ADD_MORE_PHOTOS_ENABLED);
                Log.d(TAG, String.format("Add More photos: %s", mShouldAddPhotos ? "True" : "False"));
            }

            if (extras.containsKey(EXTRA_LAUNCH_LINK)) {
                // This value must be a String, or the cast fails.
                mLaunchLink = (String) extras.get(EXTRA_LAUNCH_LINK);
                Log.d(TAG, String.format("Launch Link: %s ", mLaunchLink));
            }

        } else {
            Log.d(TAG, "No extra options were passed in");
        }

        // With no images and adding photos disabled, nothing is launched and the caller gets no
        // result, only a log line.
        if (checkoutImages.size() < 1 && !mShouldAddPhotos) {
            Log.e(TAG, "Cannot start SPA: no images were selected");
        } else if (!SPAHelper.IsConnectedToInternet(currentActivity)) {
            // When offline, only the dialog appears and the SDK is not started.
            showNoInternetDialog(currentActivity);
        } else {
            List<FFImage> validImages = checkoutImages;

            // Check to see if the number of images passed in is > the SPA limit of images
            if (validImages.size() > SPA_IMAGE_LIMIT) {
                Log.w(TAG, String.format("More than %d images were sent to SPA, only the first %d will be uploaded", SPA_IMAGE_LIMIT, SPA_IMAGE_LIMIT));
                // Images are removed from the end, so the first 100 are kept in order. For
                // example, 130 images lose their last 30.
                while (validImages.size() > SPA_IMAGE_LIMIT) {
                    validImages.remove(validImages.size() - 1);
                }
            }

            // Send all required intent extras for SPA start
            intent.putExtra(EXTRA_URIS, (ArrayList<FFImage>) validImages);
            intent.putExtra(EXTRA_APIKEY, apiKey.trim());
            // The enum goes in as a Serializable. A null environment is stored as null.
            intent.putExtra(EXTRA_ENVIRONMENT, environment);
            intent.putExtra(EXTRA_SHOULD_RETAIN_USER_INFO, shouldRetainUserInfo);
            // userId may be null and is passed as null, while a null promo code becomes an empty
            // string.
            intent.putExtra(EXTRA_USER_ID, userId != null ? userId.trim() : null);
            intent.putExtra(EXTRA_PROMOCODE, promoCode != null ? promoCode.trim() : "");
            intent.putExtra(EXTRA_LAUNCH_LINK, mLaunchLink == null ? "" : mLaunchLink);
            // For example, LaunchPage.Cart sends "cart", and a null page sends "home".
            intent.putExtra(EXTRA_INITIAL_PAGE, launchPage != null ? launchPage.toString() : LaunchPage.Home.toString());

            // Attach any extras included; these may override the values above
            if (extras != null) {
                for (Map.Entry<String, Serializable> entry : extras.entrySet()) {
                    // Caller extras are written last, so any key set above, including EXTRA_URIS
                    // or EXTRA_APIKEY, is replaced by the caller's value.
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
            }

            // If a custom dev url is set, put it in the extra here
            if (!TextUtils.isEmpty(this.customDevUrl)) {
                // This is written after the caller's extras, so it wins over an EXTRA_DEV_URL
                // passed in the map.
                intent.putExtra(EXTRA_DEV_URL, customDevUrl.trim());
            }

            // Start the SDK, with or without expecting a result
            if (intent.hasExtra(EXTRA_DONT_PROVIDE_STATUS)) {
                // Only the presence of the key matters: even a false value takes this path, and no
                // result returns to onActivityResult.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                currentActivity.startActivity(intent);
            } else {
                currentActivity.startActivityForResult(intent, resultCode);
            }
        }
    }

    /**
     * Shows a dialog with an alert that says the device isn't connected to the internet.
     *
     * @param ctx the context to show the dialog in
     */
    public void showNoInternetDialog(Context ctx) {
        // This is shown by checkout in place of launching when there is no connection. Starting
        // checkout again is left to the caller.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(ctx);

        builder.positiveText(android.R.string.ok);
        builder.positiveColor(ContextCompat.getColor(ctx, R.color.fuji_black));
        builder.content(R.string.no_internet_upload_failure);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    public void getCartItemDetails(final Activity activity, final String apiKey, final String userKey, final CartItemListener listener) {
        // Only the application context is passed on, and the results arrive through listener.
        FujifilmSPASDKActivity.RetrieveCartItemCount(userKey, activity.getApplicationContext(), apiKey, listener);
    }
}
