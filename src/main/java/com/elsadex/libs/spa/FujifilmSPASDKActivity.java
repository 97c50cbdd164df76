/*
 * Runs a web shop page inside a WebView and supplies it with the caller's photos. onCreate
 * validates the launch intent and pings the site, and only then is the page loaded; its first
 * onPageFinished sends an init payload. The page drives the activity through the WebAppInterface
 * bridge, and the activity answers by evaluating the page's fromApp… functions on the UI thread.
 * Photos pass through two chained pipelines: thumbnails one image at a time, then uploads one
 * image at a time, with entries in mPrioritizedImages uploaded before the rest. Phase fields and
 * two lock objects decide when each pipeline may start, because the integrating app can deliver
 * images or upload data later through onNewIntent, in reply to local broadcasts. Every exit path
 * ends in finishActivityWithSDKStatus, which broadcasts the status and analytics and finishes.
 */
package com.elsadex.libs.spa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elsadex.libs.spa.adapters.ImageTrayAdapter;
import com.elsadex.libs.spa.listners.AddMorePhotosListener;
import com.elsadex.libs.spa.listners.CartItemListener;
import com.elsadex.libs.spa.listners.DragEventListener;
import com.elsadex.libs.spa.listners.FujifilmHttpCheckListener;
import com.elsadex.libs.spa.listners.ImageTrayDragListener;
import com.elsadex.libs.spa.listners.NewPauseOnScrollListener;
import com.elsadex.libs.spa.listners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.listners.SPAUploadTaskListener;
import com.elsadex.libs.spa.models.CartItemDetails;
import com.elsadex.libs.spa.models.FFImageUploadStatus;
import com.elsadex.libs.spa.models.FFUploadPhase;
import com.elsadex.libs.spa.models.FFUserInfo;
import com.elsadex.libs.spa.models.LocationFixFailReason;
import com.elsadex.libs.spa.utils.CustomFFImageSerializer;
import com.elsadex.libs.spa.utils.FujifilmHttpCheckTask;
import com.elsadex.libs.spa.utils.SPAAdressHelper;
import com.elsadex.libs.spa.utils.SPAHelper;
import com.elsadex.libs.spa.utils.SPAThumbnailTask;
import com.elsadex.libs.spa.utils.SPAUploadTask;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces so the tray, drag handling, HTTP check, thumbnail task and
 * upload task all call back into this one object, which owns the shared queues and phase fields.
 */
public class FujifilmSPASDKActivity extends AppCompatActivity implements AddMorePhotosListener, FujifilmHttpCheckListener, ImageTrayDragListener , SPAThumbnailTaskListener, SPAUploadTaskListener{

    private static final String TAG = "fujifilm.spa.sdk";
    private static final String TAG_WEBVIEW = "fujifilm.spa.webview";
    private static final String WEB_APP_INTERFACE_NAME = "Android";
    /**
     * Path appended to the site URL for the reachability check; the page itself is loaded only
     * after this check succeeds.
     */
    private static final String WEBVIEW_URL_CHECK_SITE_PAGE = "/ping.html";
    /**
     * Preference keys the page uses for saved billing and shipping details. onCreate removes them,
     * and saveData refuses them, unless the caller asked to retain user info.
     */
    private static final String FUJIFILM_SPA_BILLING_INFO = "FujifilmSPABillingInfo";
    private static final String FUJIFILM_SPA_SHIPPING_INFO = "FujifilmSPAShippingInfo";
    /**
     * Thumbnails per tray width: 6 on screens at or below medium density and 5 above, so the tray
     * height is the screen width divided by this span.
     */
    private static final int IMAGE_TRAY_SPAN_MDPI = 6;
    private static final int IMAGE_TRAY_SPAN_NON_MDPI = 5;
    /**
     * Extra key that carries the page's addingFrom tag out to the integrator and back, so the
     * reply can be acknowledged to the page with the same tag.
     */
    private static final String INTERNAL_ADDING_FROM = "INTERNAL_ADDING_FROM";
    /**
     * Request codes that tell apart the contact picker result and the two runtime permission
     * requests.
     */
    private static final int CONTACT_PICKER = 2;
    private static final int REQUEST_READ_CONTACTS = 100;
    private static final int REQUEST_ACCESS_LOCATION = 200;

    private Context mContext;
    private String apiKey;
    private String userID;
    private String promoCode;
    /**
     * Current upload batch. It starts with the valid launch images, gains next-batch images in
     * startNextBatchOfUploads, and loses each image when its upload succeeds.
     */
    private List<FFImage> mImagesToUpload;
    /**
     * Picker images held back until the current batch drains; startNextBatchOfUploads then moves
     * them into mImagesToUpload.
     */
    private List<FFImage> mImagesToUploadNext;
    /**
     * Images restored from an earlier cart. They carry index -1 and are found by unique
     * identifier, never by list position.
     */
    private ArrayList<FFImage> imagesFromPreservedCart = new ArrayList<>();
    /**
     * Images to upload before any other, keyed by unique identifier. The LinkedHashMap keeps
     * insertion order, so its first entry is always the next one uploaded.
     */
    private LinkedHashMap<String, FFImage> mPrioritizedImages;
    /**
     * Every image in the session, enabled or not. Positions in this list are what the page sends
     * as indexes to the checkout, add-more and drag calls.
     */
    private List<FFImage> images = Collections.synchronizedList(new ArrayList<FFImage>());
    /**
     * Positions in images, as strings, of the items being checked out. Set by
     * checkOutWithImagesInCart and read when the checkout reply is built.
     */
    private List<String> mImagesToCheckout;
    private String mLastUploadedImageID;
    /**
     * Launch-image thumbnails finished so far; this is also the position of the next image to
     * thumbnail.
     */
    private int mThumbnailCompletionCount = 0;
    /**
     * Preserved-cart thumbnails finished so far; this is also the position in
     * imagesFromPreservedCart of the next one.
     */
    private int mPreservedCartItemThumbnailCompletionCount;
    /**
     * Successful uploads, read only in the log line written when uploads are cancelled.
     */
    private int mImageUploadCount = 0;
    /**
     * Image count sent to the page in the init payload. It is compared with
     * mThumbnailCompletionCount to decide that thumbnailing is done.
     */
    private int mTotalImageCount;
    /**
     * Order identifier from orderComplete. It is returned to the caller when the page closes, or
     * when back is pressed on a page without header buttons.
     */
    private String orderId = "";
    /**
     * Caller flags saying image URLs and Base64 data are already rotated. They are sent in the
     * init payload and again when the page calls getRotationFlags.
     */
    private Boolean mURLSRotated = false;
    private Boolean mBase64sRotated = false;
    private String launchLink;
    private FujifilmHttpCheckTask mHttpCheckTask;
    /**
     * Set when the page called init before late images arrived; onReceivedThumbnailImages must
     * then send the images and start thumbnails itself.
     */
    private Boolean mWaitingForInit;
    /**
     * False while the caller has asked the activity to wait for images; read and written under
     * mInitWaitLock.
     */
    private Boolean mShouldInitiateThumbnails;
    /**
     * Upload counterparts of the two init flags, read and written under mUploadWaitLock in
     * startUploadToSPA and onReceivedCompletedImages.
     */
    private Boolean mWaitingToUpload;
    private Boolean mShouldStartUploading;
    private Boolean mShouldRetainAddressUserInfo;
    /**
     * Set once a location result reaches the page, so the timeout task does not report a failure
     * as well.
     */
    private Boolean mGotLoctionResult;
    /**
     * Target size for hi-res images sent to the page, at least 1500 px on each side;
     * getHiResImageData halves local images until they fit.
     */
    private int mTargetMidresWidth;
    private int mTargetMidresHeight;
    private boolean mHasCartItems;
    /**
     * Set when the page reports a cart count of zero. Preserved-cart thumbnails are then neither
     * sent to the page nor chained further.
     */
    private boolean mWasPreservedCartCleared;
    private boolean mShouldShowAddMorePhotosButton;
    private WebView webView;
    private final WebAppInterface webAppInterface = new WebAppInterface();
    /**
     * Copied from the page through showHideProcessing. On the initial page, back asks whether to
     * cancel instead of navigating.
     */
    private boolean isInitialPage = true;
    /**
     * Once true, finished uploads are neither reported to the page nor followed by another upload.
     */
    private boolean mShouldCancelUpload;
    private boolean mDisableBackButton;
    /**
     * True from checkOutWithImagesInCart until the cart reply is sent, so onSuccessUploadingImage
     * knows to send that reply once the priority queue empties.
     */
    private boolean mIsUserCheckingOut;
    private boolean shouldHideHeaderButtons = false;
    /**
     * When true, images added to the cart go to the integrator for extra data first, and are only
     * queued once it replies through onNewIntent.
     */
    private boolean mRequestAdditionalDataForUploads;
    /**
     * Set before the fatal dialog is posted to the UI thread. This closes the window in which
     * isShowing() is still false and a second error could queue another show.
     */
    private boolean mIsShowingFatalErrorDialog;
    private Menu optionsMenu;
    private Dialog pleaseWaitDialog;
    private MaterialDialog cancelDialog;
    private MaterialDialog lostConnectionDialog;
    private MaterialDialog fatalErrorDialog;
    private MaterialDialog mLocationPermissionDeniedDialog;
    private MaterialDialog mLocationServicesDisabledDialog;
    private MaterialDialog mLocationFixErrorDialog;
    private MaterialDialog mStoragePermissionDeniedDialog;
    private MaterialDialog mShowAlertDialog;
    private DisplayImageOptions mDisplayImageOptions;
    private SPAUploadTask mUploadTask;
    /**
     * Ensures the init payload is sent only on the first onPageFinished, and tells the load
     * timeout whether the page ever came up.
     */
    private Boolean webSiteDidFinishLoading = false;
    /**
     * Holds NOT_STARTED, IN_PROGRESS, PAUSED, READY_FOR_NEXT_BATCH or COMPLETE. These two fields
     * decide whether a callback starts, continues or restarts each pipeline.
     */
    private FFUploadPhase mUploadsPhase;
    private FFUploadPhase mThumbnailsPhase;
    private String mWebviewURL;
    private SPAThumbnailTask mThumbnailTask;
    private String mSPAFilePostEndpoint;
    private FujifilmSPA.SdkEnvironment mSdkEnvironment;
    /**
     * -1 means the page reported no promo error; any other value is returned to the caller as
     * PROMO_ERROR.
     */
    private int promoError = -1;
    /**
     * Next FFImage.index to hand out. It only grows, so each image added during the session gets
     * an index no other image has.
     */
    private int highestImageIndex = 0;

    /**
     * Page name from the launch intent, passed to the page in the init payload.
     */
    private String mInitialPage;

    /**
     * Locks for the two wait-flag pairs. The page's init call and the integrator's late images can
     * arrive on different threads, in either order.
     */
    private final Object mInitWaitLock = new Object();
    private final Object mUploadWaitLock = new Object();

    // Analytics
    private String mEntryPoint = "";
    /**
     * Filled from the page's 'exit' analytics event and sent once, in the exit broadcast from
     * finishActivityWithSDKStatus.
     */
    private String mDeliveryType = "";
    private String mExitMethod = "";
    private int mItemsPurchased = 0;
    private String mPickupLocation = "";
    private String mExitPoint = "";
    private String mPromoCodeUsed = "";
    private int mAddressValidationErrors = 0;
    /**
     * True when the session is ending through back or through the back-triggered cancel dialog; it
     * decides the reported exit method.
     */
    private boolean mExitedWithBack = false;

    /**
     * Fires 15 seconds after the page load starts and reports SERVER_UNAVAILABLE if onPageFinished
     * has not run by then.
     */
    private Timer mWebViewLoadTimeoutTimer;
    /**
     * Created for each location request; its task reports a failure after 5 seconds without a
     * result.
     */
    private Timer mLocationRequestTimeoutTimer;
    /**
     * One listener registered with the GPS, network and passive providers at once. The first
     * callback wins, because it cancels the timeout and removes the listener from all three.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "onLocationChanged");

            if(location != null){
                mGotLoctionResult = true;
                // %s formats each double with Double.toString, so the decimal point does not
                // depend on the locale, e.g. fromAppGetGPSCoordinates(51.5, -0.12).
                String jsCall = String.format("fromAppGetGPSCoordinates(%s, %s)", location.getLatitude(), location.getLongitude());
                evaluateJavaScriptOnUIThread(jsCall);
            }else
            {
                onGetLocationFail(LocationFixFailReason.ERROR);
            }

            // Whichever branch ran, the pending timeout is cancelled and the listener leaves every
            // provider, so later readings don't reach the page.
            mLocationRequestTimeoutTimer.cancel();
            mLocationRequestTimeoutTimer.purge();
            stopLocationListener();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "onStatusChanged: " + provider);

        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "onProviderDisable: " + provider);
        }
    };
    private LocationManager mLocationManager;
    /**
     * A zero interval and zero distance ask providers for updates as often as they produce them.
     */
    private static final int LOCATION_REFRESH_TIME = 0;
    private static final float LOCATION_REFRESH_DISTANCE = 0f;
    /**
     * 120,000 ms; a last known location older than this is not reused.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    @Override
    public void onStart() {
        super.onStart();
        // Set here and cleared in onDestroy.
        mActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Static, so isActive() answers for whatever instance last started, even to code that holds no
     * reference to the activity.
     */
    private static boolean mActive = false;
    public static boolean isActive()
    {
        return mActive;
    }

    private RecyclerView mRecyclerView;
    private ImageTrayAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Drop rectangle reported by the page in its own units; onDragComplete divides drag pixels by
     * the display density before comparing against it.
     */
    private float mFromWebApertureX;
    private float mFromWebApertureY;
    private float mFromWebApertureWidth;
    private float mGetFromWebApertureHeight;
    private boolean mShowWelcomeScreen;
    private DragEventListener mDragListener;
    /**
     * Address form type the page asked for. It is stored so it can be echoed back with the contact
     * data after the picker or permission round trip.
     */
    private String mAddressType;

    /**
     * Registered in onResume and unregistered in onPause, so it only acts while the activity is in
     * front.
     */
    public class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Network connectivity change");

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                Log.d(TAG, "Network State:" + networkInfo.getState());
            }
            // A connected network hides the lost-connection dialog. No network shows it, unless
            // the fatal error dialog is up, which takes precedence.
            if (networkInfo != null && networkInfo.isConnected()) {
                if(lostConnectionDialog != null && lostConnectionDialog.isShowing()) {
                    lostConnectionDialog.dismiss();
                }
            }else{
                if (lostConnectionDialog != null
                        && !lostConnectionDialog.isShowing()
                        && fatalErrorDialog != null
                        && !fatalErrorDialog.isShowing()) {
                    lostConnectionDialog.show();
                }
            }
        }
    }

    private NetworkStateReceiver receiver;

    /**
     * On a fresh launch, reads and validates the intent extras, configures the WebView and its
     * bridge, picks the environment URLs and starts the reachability check. The page load itself
     * happens later, in onFinishedHttpCheck. Invalid input ends the session at once with a
     * specific status.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        mContext = this;

        setContentView(R.layout.activity_web);

        Intent callingIntent = getIntent();

        // Dialogs are built first because pleaseWaitDialog is shown below, and the early exits
        // dismiss dialogs while finishing.
        initDialogs();

        // Setup runs only on a fresh launch. After a restore these fields stay unset, and
        // onRestoreInstanceState ends the session.
        if (savedInstanceState == null) {

            putUpSplitScreenWarning();

            pleaseWaitDialog.show();

            if (callingIntent != null) {

                final List<FFImage> validImages = new ArrayList<>();
                mImagesToUpload = Collections.synchronizedList(new ArrayList<FFImage>());
                mImagesToUploadNext = Collections.synchronizedList(new ArrayList<FFImage>());
                mPrioritizedImages = new LinkedHashMap<>();
                mIsUserCheckingOut = false;
                mUploadsPhase = FFUploadPhase.NOT_STARTED;
                mThumbnailsPhase = FFUploadPhase.NOT_STARTED;
                mShouldCancelUpload = false;
                mDisableBackButton = false;
                mGotLoctionResult = false;

                mLastUploadedImageID = "";
                mHttpCheckTask = new FujifilmHttpCheckTask(this);
                mWaitingForInit = false;
                mShouldInitiateThumbnails = true;
                mWaitingToUpload = false;
                mShouldStartUploading = true;
                // A true EXTRA_WAIT_FOR_IMAGES means the images arrive later through onNewIntent,
                // so both the thumbnail and the upload pipelines start blocked.
                if(callingIntent.hasExtra("EXTRA_WAIT_FOR_IMAGES")){
                    mShouldInitiateThumbnails = !(Boolean)callingIntent.getSerializableExtra("EXTRA_WAIT_FOR_IMAGES");
                    mShouldStartUploading = mShouldInitiateThumbnails;
                }

                if(callingIntent.hasExtra("EXTRA_REQUEST_ADDITIONAL_DATA_FOR_UPLOADS")){
                    mRequestAdditionalDataForUploads = true;
                }else{
                    mRequestAdditionalDataForUploads = false;
                }

                if (callingIntent.hasExtra("ADD_MORE_PHOTOS_ENABLED")) {
                    mShouldShowAddMorePhotosButton = callingIntent.getBooleanExtra("ADD_MORE_PHOTOS_ENABLED", false);
                }
                else{
                    mShouldShowAddMorePhotosButton = false;
                }
                Log.d(TAG, String.format("onCreate: Should show add more photos: %s", mShouldShowAddMorePhotosButton? "True":"False"));
                // Without the add-more button the launch list is used. Only valid images get an
                // index and are queued for upload, and if none are valid the session ends with
                // NO_VALID_IMAGES.
                if (!mShouldShowAddMorePhotosButton) {

                    if (callingIntent.hasExtra("URIS")) {
                        images = Collections.synchronizedList((ArrayList<FFImage>) callingIntent.getSerializableExtra("URIS"));
                    }

                    // Iterating a synchronized list needs the list's own lock, because only its
                    // individual calls are synchronized.
                    synchronized (images) {
                        for (FFImage image : images) {
                            if (image.getIsValid()) {
                                image.index = highestImageIndex++;
                                validImages.add(image);
                                mImagesToUpload.add(image);
                            }
                        }
                    }

                    // The contents are replaced rather than the list itself, so images keeps its
                    // synchronized wrapper.
                    images.clear();
                    images.addAll(validImages);

                    mTotalImageCount = images.size();
                    Log.d(TAG, "No of Total images: " + mTotalImageCount);

                    if (images.isEmpty()) {
                        finishActivityWithSDKStatus(FFSDKStatusCode.NO_VALID_IMAGES);
                        return;
                    }
                }

                apiKey = callingIntent.getStringExtra("APIKEY");
                mSdkEnvironment = (FujifilmSPA.SdkEnvironment) callingIntent.getSerializableExtra("ENVIRONMENT");
                userID = callingIntent.getStringExtra("USER_ID");
                // A missing user ID becomes empty, so the later isEmpty and pattern checks need no
                // null test.
                if (userID == null) {
                    userID = "";
                }

                mShouldRetainAddressUserInfo = callingIntent.getBooleanExtra("SHOULD_RETAIN_USER_INFO", false);

                promoCode = callingIntent.getStringExtra("PROMO_CODE");
                mInitialPage = callingIntent.getStringExtra("EXTRA_INITIAL_PAGE");

                if (callingIntent.hasExtra("ENTRY_POINT"))
                {
                    mEntryPoint = callingIntent.getStringExtra("ENTRY_POINT");
                }

                if (callingIntent.hasExtra("EXTRA_URLS_ROTATED")){
                    mURLSRotated = callingIntent.getBooleanExtra("EXTRA_URLS_ROTATED", false);
                }

                if (callingIntent.hasExtra("EXTRA_BASE64S_ROTATED")){
                    mBase64sRotated = callingIntent.getBooleanExtra("EXTRA_BASE64S_ROTATED", false);
                }

                // Trimmed and capped: a link over 256 characters becomes empty, so a 300-character
                // link is dropped. A missing extra also gives an empty link.
                if (callingIntent.hasExtra("EXTRA_LAUNCH_LINK")){
                    launchLink = callingIntent.getStringExtra("EXTRA_LAUNCH_LINK");

                    if(launchLink != null)
                    {
                        launchLink = launchLink.trim();
                        if(launchLink == null || launchLink.length() > 256)
                        {
                            launchLink = "";
                        }
                    }
                }
                else{
                    launchLink = "";
                }

                // Only letters, digits and underscores are allowed, up to 50 characters. 'abc_1'
                // passes, while 'abc-1' or a 51-character ID ends the session with
                // USERID_INVALID_FORMAT. An empty ID passes.
                if (userID != null
                    && (userID.matches("^.*[^a-zA-Z0-9_].*$")
                    || userID.contains(" ")
                    || userID.length() > 50)) {
                    finishActivityWithSDKStatus(FFSDKStatusCode.USERID_INVALID_FORMAT);
                    return;
                }

                // Promo codes may hold only letters and digits. A missing or empty code passes,
                // while 'SAVE-10' ends the session with PROMOCODE_INVALID_FORMAT.
                if (promoCode != null
                        && (promoCode.matches("^.*[^a-zA-Z0-9].*$")
                        || promoCode.contains(" "))) {
                    finishActivityWithSDKStatus(FFSDKStatusCode.PROMOCODE_INVALID_FORMAT);
                    return;
                }

                // Shared Preferences
                SharedPreferences ffSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Saved addresses are wiped at each launch unless retention was requested;
                // saveData also refuses to store them in that case.
                if(!mShouldRetainAddressUserInfo){
                    SharedPreferences.Editor editor = ffSharedPreferences.edit();
                    editor.remove(FUJIFILM_SPA_SHIPPING_INFO);
                    editor.remove(FUJIFILM_SPA_BILLING_INFO);
                    editor.apply();
                }

                // The welcome popup is shown until that preference holds a non-empty string.
                mShowWelcomeScreen = ffSharedPreferences.getString("FujifilmSPASeenWelcomePopup","").isEmpty();
                // The cart count is stored per user, under the user ID followed by cartCount, and
                // is written by updateCartItemCount. Without a user ID, no cart is assumed.
                if(!userID.isEmpty()){
                    mHasCartItems = ffSharedPreferences.getInt(userID + "cartCount", 0) > 0;
                }else{
                    mHasCartItems = false;
                }

                webView = (WebView) findViewById(R.id.webView);

                // The cache is cleared and disabled so each launch loads the current site rather
                // than a stored copy.
                webView.clearCache(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

                // Remote debugging of the page is turned on only for debuggable builds on KitKat
                // or later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }

                // Page console output goes to logcat under its own tag; returning true marks each
                // message as handled.
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage cm) {
                        Log.d(TAG_WEBVIEW, cm.message() + " -- From line "
                                + cm.lineNumber() + " of "
                                + cm.sourceId());
                        return true;
                    }
                });

                webView.setWebViewClient(new SPAWebViewClient());
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Lollipop: never load http content into https pages
                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                }
                // The bridge object is exposed to page scripts as the global window.Android.
                webView.addJavascriptInterface(webAppInterface, WEB_APP_INTERFACE_NAME);

                // The environment picks both the site and the upload endpoint. Any other value,
                // including a missing extra, uses the preview pair.
                if (mSdkEnvironment == FujifilmSPA.SdkEnvironment.Stage) {
                    mWebviewURL = BuildConfig.STAGE_WEBSITE;
                    mSPAFilePostEndpoint = BuildConfig.STAGE_SPA_FILEPOST_ENDPOINT;
                } else if (mSdkEnvironment == FujifilmSPA.SdkEnvironment.Production) {
                    mWebviewURL = BuildConfig.PRODUCTION_WEBSITE;
                    mSPAFilePostEndpoint = BuildConfig.PRODUCTION_SPA_FILEPOST_ENDPOINT;
                }else
                {
                    mWebviewURL = BuildConfig.PREVIEW_WEBSITE;
                    mSPAFilePostEndpoint = BuildConfig.PREVIEW_SPA_FILEPOST_ENDPOINT;
                }

                // For Stage, a non-blank DEV_ID extra replaces the site URL after trimming;
                // otherwise the stage site is kept.
                if(mSdkEnvironment == FujifilmSPA.SdkEnvironment.Stage){
                    boolean isInternalDev = "stage".equals("stage");
                    if(isInternalDev){
                        // set webview url to the Development id or default
                        String DEVPlaceHoderID = "DEV_ID";
                        String devID = callingIntent.getStringExtra(DEVPlaceHoderID);
                        mWebviewURL = devID != null && !TextUtils.isEmpty(devID.trim()) ? devID.trim() : BuildConfig.STAGE_WEBSITE;
                    }else
                    {
                        mWebviewURL = BuildConfig.STAGE_WEBSITE;
                    }
                }

                // The page loads only after this ping succeeds, in onFinishedHttpCheck; a failed
                // ping shows SERVER_UNAVAILABLE.
                mHttpCheckTask.execute(mWebviewURL + WEBVIEW_URL_CHECK_SITE_PAGE);

                receiver = new NetworkStateReceiver();

                initImageLoader(this);

                // Created now but scheduled only in onFinishedHttpCheck, right before loadUrl.
                mWebViewLoadTimeoutTimer = new Timer();

                // Set the min allowable size for midres size to be 1500px.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Each side is at least 1500 px; a 1080 x 2340 screen, for example, gives a target
                // of 1500 x 2340.
                int minMidresSizePixels = 1500;
                mTargetMidresWidth = displayMetrics.widthPixels < minMidresSizePixels ? minMidresSizePixels : displayMetrics.widthPixels;
                mTargetMidresHeight = displayMetrics.heightPixels < minMidresSizePixels ? minMidresSizePixels : displayMetrics.heightPixels;

                mDragListener = new DragEventListener(this);

                // The tray starts hidden; the page shows it through shouldShowImageTray.
                setupImageTray(displayMetrics.widthPixels);
            }
        }
    }

    /**
     * Warns again each time the activity enters split screen, as onCreate does on launch.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if(isInMultiWindowMode){
            putUpSplitScreenWarning();
        }
    }

    /**
     * Display a warning toast if we're in multi window mode.
     */
    private void putUpSplitScreenWarning() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            Toast.makeText(getApplicationContext(), R.string.split_screen_warning, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports a cart count of zero to the listener synchronously, without reading its other
     * arguments.
     */
    public static void RetrieveCartItemCount(String userID, Context context, String apiKey, CartItemListener testListener){
        CartItemDetails cartItemDetails = new CartItemDetails();
        cartItemDetails.setmCartItemCount(0);
        testListener.onCartItemDetailsFinished(cartItemDetails);
    }

    /**
     * The integrating app answers this activity's local broadcasts by starting it again with one
     * of these extras. Each intent is handled by the first matching branch in this order; intents
     * with none of them are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {


        if(intent.hasExtra(WebAppInterface.EXTRA_IMAGES_FROM_PICKER)){
            onImagePickerFinished((ArrayList<FFImage>) intent.getSerializableExtra(WebAppInterface.EXTRA_IMAGES_FROM_PICKER));
        }
        else if(intent.hasExtra(WebAppInterface.EXTRA_COMPLETED_IMAGES)) {
            onReceivedCompletedImages((ArrayList<FFImage>) intent.getSerializableExtra(WebAppInterface.EXTRA_COMPLETED_IMAGES)
                    , intent.getStringExtra(INTERNAL_ADDING_FROM));
        }
        else if (intent.hasExtra("PRESERVED_CART_IMAGES")) {
            onReceivedExtraImagesFromCloud((ArrayList<FFImage>) intent.getSerializableExtra("PRESERVED_CART_IMAGES"));
        }
        else if (intent.hasExtra("INITIAL_IMAGE_THUMBNAILS"))
        {
            onReceivedThumbnailImages((ArrayList<FFImage>) intent.getSerializableExtra("INITIAL_IMAGE_THUMBNAILS"));
        }
        else if(intent.hasExtra("IMAGE_UID")){
            // Each identifier the integrator can no longer supply is reported to the page in its
            // own call.
            for (String uid:(ArrayList<String>) intent.getSerializableExtra("IMAGE_UID")) {
                String jsCall = String.format(Locale.US, "fromAppImageNoLongerAvailableForUniqueIdentifier('%s')", uid);
                evaluateJavaScriptOnUIThread(jsCall);
            }
        }
        else if (intent.hasExtra("CLOSE_SDK"))
        {
            // CLOSE_SDK ends the session with the given status code, or with FATAL_ERROR when none
            // is given.
            finishActivityWithSDKStatus(FFSDKStatusCode.getErrorFromInt(intent.getIntExtra("STATUS_CODE", FFSDKStatusCode.FATAL_ERROR.getValue())));
        }
    }

    private void notifyWebsiteOfAddToCartFailure()
    {
        evaluateJavaScriptOnUIThread("fromAppAddToCartFailure()");
    }

    /**
     * Only flags that are true are sent; a false flag produces no call.
     */
    private void sendRotatedFlagsToWebview(){
        if(mURLSRotated){
            String jsCall = String.format(Locale.US, "fromAppGetURLsAlreadyRotated(%b)", mURLSRotated);
            evaluateJavaScriptOnUIThread(jsCall);
        }

        if(mBase64sRotated){
            String jsCall = String.format(Locale.US, "fromAppGetBase64sAlreadyRotated(%b)", mBase64sRotated);
            evaluateJavaScriptOnUIThread(jsCall);
        }

    }

    /**
     * Handles the integrator's reply to ACTION_REQUEST_DATA_FOR_UPLOAD. A null list means it could
     * not supply the data: the page is told the add failed, and a dialog explains it to the user.
     * Otherwise matching session images are prioritized and the upload gate opens.
     */
    private void onReceivedCompletedImages(ArrayList<FFImage> completedImageList, final String addingFrom)
    {
        if(completedImageList == null){
            mDisableBackButton = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHideProcessing(false, "", false, false);
                    notifyWebsiteOfAddToCartFailure();

                    MaterialDialog.Builder builder =  new MaterialDialog.Builder(FujifilmSPASDKActivity.this);
                    builder.positiveText(android.R.string.ok);
                    builder.cancelable(false);
                    builder.content(R.string.cannot_add_images_to_cart);
                    MaterialDialog dialog = builder.build();
                    dialog.show();
                }
            });
        }else{
            // Indexed by identifier so each session image is matched in one lookup; returned
            // images that are absent from images are ignored.
            Map<String, FFImage> completedImagesById = new HashMap<>();
            for (FFImage completedImage : completedImageList) {
                completedImagesById.put(completedImage.getUniqueIdentifier(), completedImage);
            }

            for (FFImage image : images) {
                if (completedImagesById.containsKey(image.getUniqueIdentifier())) {
                    FFImage completedImage = completedImagesById.get(image.getUniqueIdentifier());
                    if(image.url == null){ // Only take the download properties when the image has no url of its own.
                        image.url = completedImage.url;
                        image.setAuthorizationHeader(completedImage.getAuthorizationHeader());
                    }

                    mPrioritizedImages.put(image.getUniqueIdentifier(), image);
                }
            }

            String jsCall = String.format(Locale.US,"fromAppImagesAddedToCart('%s')", addingFrom);
            evaluateJavaScriptOnUIThread(jsCall);

            // Opens the gate that startUploadToSPA consumes, under the same lock that method
            // checks.
            synchronized (mUploadWaitLock) {
                mShouldStartUploading = true;
            }

            // Restarts only if uploads were blocked or had finished. A running upload picks up the
            // new priority entries by itself when its current image completes.
            if(mWaitingToUpload || mUploadsPhase == FFUploadPhase.COMPLETE)
            {
                startNextBatchOfUploads();
            }
        }
    }

    /**
     * Called when the caller launched with EXTRA_WAIT_FOR_IMAGES and now delivers the images. The
     * whole list is replaced and numbered after any index already handed out.
     */
    private void onReceivedThumbnailImages(ArrayList<FFImage> images)
    {

        this.images = images;
        for(FFImage image : this.images){
            image.index = highestImageIndex++;
        }

        // Flag and count change together under the lock that startCreatingBase64Thumbnails checks,
        // so it sees both changes or neither.
        synchronized (mInitWaitLock) {
            mShouldInitiateThumbnails = true;
            mTotalImageCount = this.images.size();
        }

        // If the page's init already arrived and was deferred, this does what init and
        // onPageFinished would have done: send the image list and start thumbnails.
        if(mWaitingForInit) {
            sendUserImagesToApp();
            startCreatingBase64Thumbnails();
        }
    }

    /**
     * Preserved-cart images fetched by the integrator are prioritized for upload; their thumbnails
     * are then made one at a time, starting from position 0.
     */
    private void onReceivedExtraImagesFromCloud(ArrayList<FFImage> preservedImages) {

        if(preservedImages != null){

            for(FFImage image : preservedImages)
            {
                queuePendingUploadForMissingImage(image);
            }

            createPreservedCartItemThumbnailAtIndex(0);
        }
    }

    /**
     * Merges a picker result into images. Enabled images picked again stay as they are, disabled
     * ones that were picked are re-enabled, new ones are appended and queued for the next batch,
     * and enabled ones not picked are disabled. The page then gets the new images and the full
     * updated list.
     */
    private void onImagePickerFinished(ArrayList<FFImage> pickedImages) {

        Log.d(TAG, String.format("Got %d images from the image picker", pickedImages.size()));

        // New and re-enabled images are numbered after every current position.
        int changedOrderBy = images.size();
        Map<String, FFImage> alreadyEnabledItems = new HashMap<>();
        Map<String, FFImage> alreadyDisabledItems = new HashMap<>();

        // Keep a copy of all alreadyEnabledItems and disabled images.
        synchronized (images) {
            for (FFImage image : images) {
                if (image.isEnabled) {
                    alreadyEnabledItems.put(image.getUniqueIdentifier(), image);
                }
                else {
                    alreadyDisabledItems.put(image.getUniqueIdentifier(), image);
                }
            }
        }

        List<FFImage> changed = new ArrayList<>();

        // Enable any newly selected images that are in the disabled list or add them to the end of the current list
        for (FFImage image : pickedImages) {

            // Example: images holds A (enabled) and B (disabled), and the picker returns B and C.
            // changedOrderBy starts at 2, so B is re-enabled with orderBy 2 and C is appended with
            // orderBy 3. A is left in alreadyEnabledItems and gets disabled below.
            if (alreadyEnabledItems.containsKey(image.getUniqueIdentifier())) {
                alreadyEnabledItems.remove(image.getUniqueIdentifier());
            }
            else if (alreadyDisabledItems.containsKey(image.getUniqueIdentifier())) {
                FFImage disabledItem = alreadyDisabledItems.get(image.getUniqueIdentifier());
                disabledItem.isEnabled = true;
                disabledItem.orderBy = changedOrderBy++;
            }
            else {

                image.orderBy = changedOrderBy++;
                image.index = highestImageIndex++;
                image.isEnabled = true;
                images.add(image);
                changed.add(image);

                // When the integrator must add data first, new images wait for imagesAddedToCart
                // instead of joining the next batch.
                if (!mRequestAdditionalDataForUploads) {
                    mImagesToUploadNext.add(image);
                }
            }
        }

        // Disable any that are not in the newly selected list and changed list.
        for (FFImage image : alreadyEnabledItems.values()) {
            // Disabled images stay in images at their positions, so indexes the page already holds
            // still point at the same image.
            image.isEnabled = false;
        }

        // Only the new images go through fromAppGetUserImages; the full list with its enabled
        // flags follows in fromAppUpdateUserImages.
        String newItems = serializeFFImages(changed);

        String jsCall = String.format(Locale.US, "fromAppGetUserImages('%s')", newItems);
        evaluateJavaScriptOnUIThread(jsCall);
        // sortAndNormalize renumbers orderBy on the shared FFImage objects, so the full list
        // serialized below also carries the normalized numbers.
        List<FFImage> activeImages = filterByEnabled(sortAndNormalize(images));
        mTotalImageCount = images.size();

        mAdapter.updateImages(activeImages);

        // Update the active and inactive images
        jsCall = String.format(Locale.US, "fromAppUpdateUserImages('%s')", serializeFFImages(images));
        evaluateJavaScriptOnUIThread(jsCall);

        // New images need thumbnails. Resuming is skipped while the phase is PAUSED, for example
        // while the tray is shown, and does nothing while it is IN_PROGRESS.
        if (changed.size() > 0 && mThumbnailsPhase != FFUploadPhase.PAUSED) {
            pauseResumeThumbnailCreation(false);
        }

        // Uploads start now unless the integrator must supply data first or an upload is running.
        // A running chain moves on to the next batch by itself once its lists are empty.
        mShouldStartUploading = !mRequestAdditionalDataForUploads;
        if (mShouldStartUploading && mUploadsPhase != FFUploadPhase.IN_PROGRESS) {
            startNextBatchOfUploads();
        }
    }

    /**
     * Keeps the input order and returns a new list, so the tray never holds disabled images.
     */
    private List<FFImage> filterByEnabled(List<FFImage> images) {

        List<FFImage> activeImages = new ArrayList<>();
        for (FFImage image : images) {
            if (image.isEnabled) {
                activeImages.add(image);
            }
        }

        return activeImages;
    }

    private List<FFImage> sortAndNormalize(List<FFImage> images) {

        // Sort using orderBy
        // Renumber orderBy to [0, size) so there are no holes in the list.
        List<FFImage> clone = new ArrayList<>(images);

        Collections.sort(clone, new Comparator<FFImage>() {
            @Override
            public int compare(FFImage lhs, FFImage rhs) {

                Integer l = lhs.orderBy;
                Integer r = rhs.orderBy;
                // A null orderBy sorts first. For example, orderBy values 3, null, 7 sort to null,
                // 3, 7 and are then renumbered 0, 1, 2.
                return l == null ? (r == null ? 0 : -1) : (r == null ? 1 : l - r);
            }
        });

        // The copy holds the same FFImage objects, so renumbering also changes them in the
        // caller's list; only the list order is private to the copy.
        for (int i = 0; i < clone.size(); ++i) {
            FFImage image = clone.get(i);
            image.orderBy = i;
        }

        return clone;
    }

    private void queuePendingUploadForMissingImage(FFImage image) {

        // Index -1 marks an image from the preserved cart.
        image.index = -1;
        // Prioritizing puts restored images ahead of the remaining launch images in the upload
        // order.
        mPrioritizedImages.put(image.getUniqueIdentifier(), image);
        imagesFromPreservedCart.add(image);
    }

    /**
     * Matches case-insensitively, searching session images before preserved-cart images. Returns
     * null when neither list has the identifier.
     */
    private FFImage getFFImagebyID(String uid)
    {
        FFImage img = null;
        for(FFImage image : images)
        {
            if(image.getUniqueIdentifier().equalsIgnoreCase(uid))
            {
                return image;
            }
        }

        for(FFImage image : imagesFromPreservedCart)
        {
            if(image.getUniqueIdentifier().equalsIgnoreCase(uid))
            {
                return image;
            }
        }

        return img;
    }

    /**
     * Sizes the tray so a span of square cells fills the width; a 1080 px screen above medium
     * density, for example, uses 5 and gets a 216 px tray. The adapter starts with all images
     * sorted, enabled or not, and the tray stays hidden.
     */
    private void setupImageTray(int width)
    {
        int imageTrayHeight;
        int mTrayImageSpan;

        if(SPAHelper.GetScreenDesnsity(mContext) > DisplayMetrics.DENSITY_MEDIUM){
            mTrayImageSpan = IMAGE_TRAY_SPAN_NON_MDPI;
        }else{
            mTrayImageSpan = IMAGE_TRAY_SPAN_MDPI;
        }

        imageTrayHeight = width / mTrayImageSpan;
        mRecyclerView = (RecyclerView) findViewById(R.id.imageTray);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(FujifilmSPASDKActivity.this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Code to dynamically set the height of the layout.
        ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();
        params.height = imageTrayHeight;
        mRecyclerView.setLayoutParams(params);

        mAdapter = new ImageTrayAdapter(sortAndNormalize(images), imageTrayHeight, mShouldShowAddMorePhotosButton, this);
        mRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Called on the UI thread from the bridge. The page gives the height in density-independent
     * units, so 80 at density 2.75 becomes 220 px. Showing the tray pauses thumbnail creation, and
     * hiding it resumes it.
     */
    public void showHideImageTray(boolean shouldShowTray, int jsCallHeight, int jsCallItemSize)
    {
        if(shouldShowTray){
            mRecyclerView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();

            DisplayMetrics dm = getResources().getDisplayMetrics();
            int height = (int)(jsCallHeight * dm.density);

            // A new height means new cell sizes, so the adapter is detached and rebuilt with only
            // the enabled images.
            if(!(params.height == height)){
                params.height = height;
                mRecyclerView.setAdapter(null);
                mRecyclerView.setLayoutParams(params);
                mAdapter = new ImageTrayAdapter(filterByEnabled(sortAndNormalize(images)), height, mShouldShowAddMorePhotosButton, this);
            }

            // Attaching only when the adapter differs avoids resetting the list when the tray is
            // shown again at the same height.
            if(mRecyclerView.getAdapter() != mAdapter){
                mRecyclerView.setAdapter(mAdapter);
            }

            // Ties image loading to scrolling through this listener; hiding the tray clears all
            // scroll listeners again.
            mRecyclerView.addOnScrollListener(new NewPauseOnScrollListener(ImageLoader.getInstance(),
                    true, false));
        }else
        {
            mRecyclerView.clearOnScrollListeners();
            mRecyclerView.setAdapter(null);
            mRecyclerView.setVisibility(View.GONE);

            // Hiding stops all pending loads in the shared image loader.
            ImageLoader.getInstance().stop();
        }

        pauseResumeThumbnailCreation(shouldShowTray);
    }

    /**
     * Drag coordinates arrive in screen pixels, while the aperture is in page units; x = 550 px at
     * density 2.75, for example, becomes 200. A drop inside the aperture on a real item (index not
     * -1) requests that image by list position, just as the page would.
     */
    @Override
    public void onDragComplete(float x, float y, int index) {

        float density = getResources().getDisplayMetrics().density;
        x/=density;
        y/=density;

        if(x >= mFromWebApertureX
            && x <= mFromWebApertureX + mFromWebApertureWidth
            && y >= mFromWebApertureY
            && y <= mFromWebApertureY + mGetFromWebApertureHeight
            && index != -1){
            webAppInterface.getHiResImageData(String.valueOf(index), false);
        }

    }

    /**
     * The add-more button asks the page for the current cart, and the page answers through
     * addMorePhotos.
     */
    @Override
    public void onAddMorePhotosTapped() {
        evaluateJavaScriptOnUIThread("fromAppRequestImagesInCart()");
    }

    public class WebAppInterface {

        /**
         * Extra keys the integrator uses when it restarts the activity with upload data or picker
         * results.
         */
        static final String EXTRA_COMPLETED_IMAGES = "COMPLETED_IMAGES";
        static final String EXTRA_IMAGES_FROM_PICKER = "IMAGES_FROM_PICKER";

        WebAppInterface() {
        }

        // Start Image Tray Code

        @JavascriptInterface
        public void fromWebsiteSetApertureBounds(float x, float y, float width, float height)
        {
            // Stored as sent, with no density conversion.
            mFromWebApertureX = x;
            mFromWebApertureY = y;
            mFromWebApertureWidth = width;
            mGetFromWebApertureHeight = height;
        }

        /**
         * Forwards to showHideImageTray on the UI thread, because views may not be changed from
         * the bridge thread.
         */
        @JavascriptInterface
        public void shouldShowImageTray(final boolean shouldShowTray, final int jsCallHeight, final int jsCallItemSize) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHideImageTray(shouldShowTray, jsCallHeight, jsCallItemSize);
                }
            });
        }

        /**
         * Only toggles visibility. Unlike shouldShowImageTray, it leaves the adapter, the scroll
         * listeners and thumbnail pausing as they are.
         */
        @JavascriptInterface
        public void setImageTrayVisible(final boolean isVisible)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!isVisible)
                    {
                        mRecyclerView.setVisibility(View.GONE);
                    }else{
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // End Image Tray Code

        @JavascriptInterface
        public void openAddressPicker(String jsCallType){

            // Saved before the permission check, because a grant leads onRequestPermissionsResult
            // to call this method again with mAddressType.
            mAddressType = jsCallType;

            if (ContextCompat.checkSelfPermission(FujifilmSPASDKActivity.this, Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {

                // Prompt the user to select an address, their user information, or cancel.
                new MaterialDialog.Builder(FujifilmSPASDKActivity.this)
                        .title(R.string.address_picker_title)
                        .items(R.array.address_picker_options)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                // Item 1 opens the system contact picker, answered in
                                // onActivityResult. Item 0 sends the profile read by
                                // SPAAdressHelper.getProfileInfo. Other items do nothing.
                                if(which == 1){
                                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                                    contactPickerIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                                    startActivityForResult(contactPickerIntent, CONTACT_PICKER);
                                }else if (which == 0){
                                    FFUserInfo userProfile = SPAAdressHelper.getProfileInfo(FujifilmSPASDKActivity.this);
                                    sendUserInfo(userProfile);
                                }
                            }
                        }).show();
            } else {
                // Without contacts permission no dialog appears now; the result handler reopens
                // the picker only if access is granted.
                ActivityCompat.requestPermissions(FujifilmSPASDKActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
            }
        }

        /**
         * Page navigation hook. Besides the wait dialog, it records whether the page is the
         * initial one and whether header buttons are hidden, which the back handling reads.
         */
        @JavascriptInterface
        public void showHideProcessing(final boolean show, final String pageTitle, final boolean isInitialPage, final boolean shouldHideHeaderButtons) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    FujifilmSPASDKActivity.this.showHideProcessing(show, pageTitle, isInitialPage, shouldHideHeaderButtons);
                }
            });
        }

        /**
         * Touches only the wait dialog, leaving page state and the action bar alone. A show
         * request is dropped once the activity is finishing.
         */
        @JavascriptInterface
        public void showHideProcessing2(final boolean show, final int processingCode, final String processingText, final String phase) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (show && !isFinishing()) {
                        if (pleaseWaitDialog != null && !pleaseWaitDialog.isShowing()) {
                            pleaseWaitDialog.show();
                        }
                    } else {
                        if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
                            pleaseWaitDialog.dismiss();
                        }
                    }
                }
            });
        }

        /**
         * Expects JSON of the form {"Message":…, "Buttons":[{"Name":…, "Javascript":…}]}. Button 0
         * becomes the negative action, 1 the positive and 2 the neutral, and buttons past the
         * third are ignored. Each button dismisses the dialog and runs its script in the page. An
         * empty string or an empty array shows nothing, and bad JSON throws back to the bridge.
         */
        @JavascriptInterface
        public void showAlert(String optionsJsonString) throws JSONException {
            if (!optionsJsonString.isEmpty()) {

                JSONObject alertOptions = new JSONObject(optionsJsonString);
                JSONArray buttons = alertOptions.getJSONArray("Buttons");
                final String message = alertOptions.getString("Message");

                if (buttons.length() > 0) {

                    MaterialDialog.Builder builder = new MaterialDialog.Builder(FujifilmSPASDKActivity.this);
                    builder.content(message);

                    for (int i = 0; i < buttons.length(); ++i) {

                        JSONObject button = buttons.getJSONObject(i);
                        final String js = button.getString("Javascript");

                        switch (i) {
                            case 0: {
                                String name = button.getString("Name");
                                builder.negativeText(name);
                                builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                        evaluateJavaScriptOnUIThread(js);
                                    }
                                });
                                break;
                            }
                            case 1: {
                                String name = button.getString("Name");
                                builder.positiveText(name);
                                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                        evaluateJavaScriptOnUIThread(js);

                                    }
                                });
                                break;
                            }
                            case 2: {
                                String name = button.getString("Name");
                                builder.neutralText(name);
                                builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                        evaluateJavaScriptOnUIThread(js);
                                    }
                                });
                                break;
                            }
                        }
                    }

                    // Not cancelable, so the user must pick one of the page's buttons.
                    mShowAlertDialog = builder.build();
                    mShowAlertDialog.setCancelable(false);
                    mShowAlertDialog.show();
                }
            }
        }

        /**
         * Finds the image by unique identifier or by position in images, shows a spinner on it in
         * the page, then answers through fromAppGetHiResImageData. Uploaded images send their
         * hosted URL, http thumbnails are passed on as text, and local files are downscaled and
         * sent as Base64.
         */
        @JavascriptInterface
        public void getHiResImageData(final String imageUid, final boolean isUniqueIdentifier) {

            String js;

            final FFImage ffImage;
            if(isUniqueIdentifier){
                ffImage = getFFImagebyID(imageUid);
            }else
            {
                // The position is parsed from the string; it refers to images only, never to
                // preserved-cart images.
                int imageIndex = Integer.parseInt(imageUid);
                ffImage = images.get(imageIndex);
            }

            // Show the spinner
            js = String.format(Locale.US, "fromAppShowHideImageProcessing(%b, %d)", true, ffImage.index);
            evaluateJavaScriptOnUIThread(js);

            // Once an image is uploaded, its hosted URL is sent with the full dimensions and an
            // empty Base64 slot.
            if (ffImage.imageUploadStatus == FFImageUploadStatus.FINISHED) {
                js = String.format(Locale.US, "fromAppGetHiResImageData('%s','%s','%s', %d, %d, %b)", imageUid, ffImage.getmSPAUrl(), "", ffImage.imageWidth, ffImage.imageHeight, isUniqueIdentifier);
                evaluateJavaScriptOnUIThread(js);
            } else {

                String imagePath = ffImage.getThumbnailUrl();

                // Remote thumbnails are forwarded without being loaded here.
                if (imagePath.startsWith("http")) {
                    String imageURL = "";
                    String imageB64 = "";
                    if(ffImage.getAuthorizationHeader() == null)
                    {
                        imageB64 = ffImage.getThumbnailUrl();
                    }else
                    {
                        imageURL = ffImage.getThumbnailUrl();
                    }

                    js = String.format(Locale.US, "fromAppGetHiResImageData('%s','%s','%s', %d, %d, %s)", imageUid, imageURL, imageB64, ffImage.imageWidth, ffImage.imageHeight, String.valueOf(isUniqueIdentifier));
                    evaluateJavaScriptOnUIThread(js);

                } else {

                    long height = ffImage.getImageHeight();
                    long width = ffImage.getImageWidth();
                    Log.d(TAG, String.format("Image dimensions Before: w x h: %d x %d", width, height));

                    // Halves both sides until both fit the target, always at least once. For
                    // example, 4000 x 3000 against a 1500 x 2340 target gives 2000 x 1500, then
                    // 1000 x 750.
                    do
                    {
                        width /= 2;
                        height /= 2;
                    } while ( height > mTargetMidresHeight || width > mTargetMidresWidth);

                    Log.d(TAG, String.format("Image dimensions After: w x h: %d x %d", width, height));

                    // The halved size is the decode target for the loader, which scales exactly to
                    // it under mDisplayImageOptions.
                    final ImageSize imageSize = new ImageSize((int)(width),(int)(height));

                    final FFImage image = ffImage;
                    // Loads asynchronously; the reply is sent from onLoadingComplete, and the
                    // other callbacks send nothing.
                    ImageLoader.getInstance().loadImage("file://" + imagePath, imageSize, mDisplayImageOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The reply reports the image's stored width and height, not the
                            // reduced size of the encoded bitmap.
                            String imageB64 = SPAHelper.EncodeToBase64(loadedImage);
                            String js = String.format(Locale.US, "fromAppGetHiResImageData('%s','%s','%s', %d, %d, %s)", imageUid, "", imageB64, image.imageWidth, image.imageHeight, String.valueOf(isUniqueIdentifier));
                            evaluateJavaScriptOnUIThread(js);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                }
            }
        }

        // Optional Callbacks.
        @JavascriptInterface
        public void handleError(final String errorMessage, String level, int code) {

            // code is used as a position in FFSDKStatusCode.values(), not matched against each
            // status's getValue().
            Log.e(TAG, String.format("handleError\nerrorCode: %d\nmessage: %s\nerrorLevel: %s", code, errorMessage, level));
            putUpMessage(FFSDKStatusCode.values()[code]);
        }

        /**
         * Called by the page when it is ready for images. It starts thumbnails, or, if images are
         * still to come from the caller, records that the page is waiting.
         */
        @JavascriptInterface
        public void init() {

            startCreatingBase64Thumbnails();
        }

        @JavascriptInterface
        public void onCancel() {

            finishActivityWithSDKStatus(FFSDKStatusCode.USER_CANCELED);
        }

        /**
         * Only stores the identifier; it reaches the caller when close or back finishes the
         * session.
         */
        @JavascriptInterface
        public void orderComplete(String orderId) {
            Log.d(TAG, "orderComplete: " + orderId);
            FujifilmSPASDKActivity.this.orderId = orderId;
        }

        /**
         * Clearing the back flag makes the reported exit method 'Done Button'.
         */
        @JavascriptInterface
        public void close() {
            mExitedWithBack = false;
            finishActivityWithSDKStatus(FFSDKStatusCode.ORDER_COMPLETE, FujifilmSPASDKActivity.this.orderId);
        }

        /**
         * Receives positions in images as CSV: '0,2' checks out the first and third images, and an
         * empty string checks out none. split with -1 keeps trailing empty fields, so '0,' yields
         * '0' and ''.
         */
        @JavascriptInterface
        public void checkOutWithImagesInCart(String csvImageIndexes) {
            mIsUserCheckingOut = true;

            if (csvImageIndexes.trim().length() == 0) {
                mImagesToCheckout = new ArrayList<>();
            } else {
                mImagesToCheckout = Arrays.asList(csvImageIndexes.split(",", -1));
            }

            // While uploads are unfinished, the cart images jump the queue and the reply waits for
            // them. Once everything is uploaded, the reply goes out now.
            if (mUploadsPhase != FFUploadPhase.COMPLETE) {
                prioritizeUpload();
            }
            else {
                onFinishedUploadingImagesInCart();
            }
        }

        /**
         * Sends a recent last known location at once; otherwise it listens on three providers with
         * a 5-second timeout. Disabled location services lead to onGetLocationFail, and missing
         * permission leads to a request whose result retries this call.
         */
        @JavascriptInterface
        public void getGPSCoordinates() {
            Log.d(TAG, "getGPSCoordinates");

            if (SPAHelper.IsLocationEnabled(mContext)) {

                // Check the location permission *status*.
                if (ContextCompat.checkSelfPermission(FujifilmSPASDKActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

                    mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    Location location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    // A passive reading younger than two minutes is reused. A reading 90 s old is
                    // sent, while one 150 s old triggers a new request.
                    if (location != null && location.getTime() > Calendar.getInstance().getTimeInMillis() - TWO_MINUTES) {
                            Log.d(TAG, "usingLastKnownLocation");
                            String jsCall = String.format("fromAppGetGPSCoordinates(%s, %s)", location.getLatitude(), location.getLongitude());
                            evaluateJavaScriptOnUIThread(jsCall);
                    }
                    else {
                        Log.d(TAG, "requestLocationUpdates");
                        mLocationRequestTimeoutTimer = new Timer();
                        // Reset before listening, so a result from an earlier request cannot
                        // silence this request's timeout.
                        mGotLoctionResult = false;
                        mLocationRequestTimeoutTimer.schedule(new locationRequestTimeoutTask(), 5000);
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                LOCATION_REFRESH_TIME,
                                LOCATION_REFRESH_DISTANCE, mLocationListener);

                        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                LOCATION_REFRESH_TIME,
                                LOCATION_REFRESH_DISTANCE, mLocationListener);

                        mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                                LOCATION_REFRESH_TIME,
                                LOCATION_REFRESH_DISTANCE, mLocationListener);
                    }

                } else {

                    // The result arrives in onRequestPermissionsResult, which calls this method
                    // again if permission is granted.
                    ActivityCompat.requestPermissions(FujifilmSPASDKActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_LOCATION);
                }
            }
            else{
                onGetLocationFail(LocationFixFailReason.SERVICES_DISABLED);
            }
        }

        /**
         * Address keys are stored only when retention was requested; every other key is stored
         * regardless.
         */
        @JavascriptInterface
        public void saveData(String key, String value) {

            boolean keyIsContact = key.equals(FUJIFILM_SPA_SHIPPING_INFO) || key.equals(FUJIFILM_SPA_BILLING_INFO);
            if(mShouldRetainAddressUserInfo || !keyIsContact){
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putString(key, value);
                editor.apply();
            }
        }

        /**
         * A missing or empty value sends nothing, so the page gets no callback for it.
         */
        @JavascriptInterface
        public void getData(String key) {

            String value = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(key, "");
            if (!value.equals("")) {
                String js = String.format("fromAppGetData('%s','%s')", key, value);
                evaluateJavaScriptOnUIThread(js);
            }
        }

        /**
         * Takes unique identifiers as CSV. Images already prioritized or already uploading are
         * only acknowledged. Untouched ones are either sent to the integrator for extra data or
         * prioritized here, and uploads restart if they had finished.
         */
        @JavascriptInterface
        public void imagesAddedToCart(String imageUIDs, String addingFrom) {

            // Nothing to add: acknowledge right away so the page can continue.
            if (imageUIDs == null || imageUIDs.equals("")) {

                String jsCall = String.format(Locale.US,"fromAppImagesAddedToCart('%s')", addingFrom);
                evaluateJavaScriptOnUIThread(jsCall);
            }
            else {

                String[] uidList = imageUIDs.split(",");
                // Set when an image is already prioritized or its upload has already started.
                boolean anyImageAlreadyQueued = false;
                LinkedList<FFImage> updateHookImages = new LinkedList<>();

                for (String uid : uidList) {

                    if (mPrioritizedImages.containsKey(uid)) {
                        anyImageAlreadyQueued = true;
                        continue;
                    }

                    // An image whose upload has started, failed or finished counts as already
                    // queued; only untouched images need adding.
                    for (FFImage image : images) {

                        if (image.getUniqueIdentifier().equals(uid)) {

                            if (image.imageUploadStatus == FFImageUploadStatus.NOT_STARTED) {
                                updateHookImages.add(image);
                            }
                            else {
                                anyImageAlreadyQueued = true;
                            }

                            break;
                        }
                    }
                }

                // Nothing new but something already queued: acknowledge only. If no identifier
                // matched at all, the list is empty and the flag false, so a later branch runs
                // with an empty list.
                if (anyImageAlreadyQueued && updateHookImages.size() == 0) {

                    String jsCall = String.format("fromAppImagesAddedToCart('%s')", addingFrom);
                    evaluateJavaScriptOnUIThread(jsCall);
                }
                else if (mRequestAdditionalDataForUploads) {

                    // The integrator is expected to answer through onNewIntent with
                    // COMPLETED_IMAGES and the same INTERNAL_ADDING_FROM tag;
                    // onReceivedCompletedImages handles that reply.
                    Intent intent = new Intent("ACTION_REQUEST_DATA_FOR_UPLOAD");
                    intent.putExtra("EXTRA_REQUEST_DATA_FOR_UPLOAD_IMAGES", updateHookImages);
                    intent.putExtra(INTERNAL_ADDING_FROM, addingFrom);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
                else {

                    for (FFImage image : updateHookImages) {
                        mPrioritizedImages.put(image.getUniqueIdentifier(), image);
                    }

                    String jsCall = String.format(Locale.US,"fromAppImagesAddedToCart('%s')", addingFrom);
                    evaluateJavaScriptOnUIThread(jsCall);

                    // A running upload chain picks up new priority entries by itself, so only a
                    // finished chain needs a restart.
                    if (mUploadsPhase == FFUploadPhase.COMPLETE) {
                        startNextBatchOfUploads();
                    }
                }
            }
        }

        @JavascriptInterface
        public void shouldDisableBackButton(boolean shouldDisable) {
            // Read by both onBackPressed and the wait dialog's key listener.
            mDisableBackButton = shouldDisable;
        }

        @JavascriptInterface
        public void shouldCancelUpload() {
            // Running uploads still complete, but onSuccessUploadingImage stops reporting and
            // chaining them. The flag is never cleared.
            mShouldCancelUpload = true;
        }

        @JavascriptInterface
        public void showCancelDialog(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Marked as a back exit before the dialog shows, so confirming reports 'Back
                    // Button'.
                    mExitedWithBack = true;
                    cancelDialog.show();
                }
            });
        }

        /**
         * Turns the page's CSV of positions into identifiers and broadcasts them, so the
         * integrator's picker knows which images are in the cart. '0,x,2', for example, sends the
         * identifiers at positions 0 and 2 and skips 'x'. The picker result returns through
         * onNewIntent with IMAGES_FROM_PICKER.
         */
        @JavascriptInterface
        public void addMorePhotos(String csvImageIndexes){

            ArrayList<String> preservedIdentifiers = new ArrayList<>();

            if (csvImageIndexes != null && !csvImageIndexes.equals("")) {
                for(String indexString : csvImageIndexes.split(",")){
                    try {
                        Integer index = Integer.parseInt(indexString);
                        preservedIdentifiers.add(images.get(index).getUniqueIdentifier());
                    }
                    catch(NumberFormatException ignore) {
                    }
                }
            }

            // Let integrator know which identifiers are already in use.
            Intent intent = new Intent("FUJIFILM_SPA_ACTION_ADD_MORE_PHOTOS");
            intent.putExtra("EXTRA_ADD_MORE_PHOTOS_USED_IMAGES", preservedIdentifiers);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        /**
         * Takes a JSON array of {uniqueIdentifier, isCustomIdentifier, imageType}. Custom
         * identifiers are gathered for the integrator to fetch. 'local' identifiers are built into
         * FFImages directly, other types are parsed as URLs, and the usable ones are queued as
         * preserved-cart images. Images that cannot be built are reported as no longer available.
         */
        @JavascriptInterface
        public void getHiResForUniqueIdentifiers(String jsonArrayString){

            JsonArray uidArray = new Gson().fromJson(jsonArrayString, JsonArray.class);
            ArrayList<String> customIdentifiers = new ArrayList<>();

            for (JsonElement element : uidArray) {
                JsonObject obj = element.getAsJsonObject();
                final String uid = obj.get("uniqueIdentifier").getAsString();
                boolean isCustom = obj.get("isCustomIdentifier").getAsBoolean();
                String type = obj.get("imageType").getAsString();

                if (isCustom) {
                    customIdentifiers.add(uid);
                }
                else {
                    try {
                        // Create a custom ffimage to download the preserved image.
                        FFImage ffImage;
                        if(type.equalsIgnoreCase("local")){

                            ffImage = new FFImage(uid);
                            if(ffImage.getIsValid()){
                                queuePendingUploadForMissingImage(ffImage);
                            }else{
                                String js = String.format(Locale.US, "fromAppImageNoLongerAvailableForUniqueIdentifier('%s')", uid);
                                evaluateJavaScriptOnUIThread(js);
                            }

                        }
                        else{
                            ffImage = new FFImage(new URL(uid));
                            queuePendingUploadForMissingImage(ffImage);
                        }
                    }
                    catch (MalformedURLException ex) {
                        ex.printStackTrace();
                        String js = String.format(Locale.US, "fromAppImageNoLongerAvailableForUniqueIdentifier('%s')", uid);
                        evaluateJavaScriptOnUIThread(js);
                    }
                }
            }

            // Thumbnail creation pauses while the integrator fetches. The fetched images return
            // through PRESERVED_CART_IMAGES, and finishing their thumbnails resumes it.
            if(customIdentifiers.size() > 0){
                Intent intent = new Intent("FUJIFILM_ACTION_GET_IMAGES_BY_UIDS");
                intent.putExtra("EXTRA_UIDS", customIdentifiers);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                Log.d(TAG, "Preserved cartImages need to be fetched");

                pauseResumeThumbnailCreation(true);
            }
        }

        /**
         * A count of zero or less marks the preserved cart as cleared. The count is saved per user
         * and read at the next launch for hasCartItems.
         */
        @JavascriptInterface
        public void updateCartItemCount(int cartItemCount, String userID){
            Log.d(TAG, "updateCartItemCount");
            if(cartItemCount <= 0){
                mWasPreservedCartCleared = true;
            }

            if(!(userID == null) && !userID.isEmpty()){

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putInt(userID+"cartCount", cartItemCount);
                editor.apply();
            }
        }

        @JavascriptInterface
        public void getRotationFlags()
        {
            sendRotatedFlagsToWebview();
        }

        // ANALYTICS

        @JavascriptInterface
        public void sendAnalytics(String fuji_analytics_event, String fuji_analytics_attriubutees) throws JSONException {

            try {
                JSONArray json = new JSONArray(fuji_analytics_attriubutees);

                switch (fuji_analytics_event) {
                    case "exit":
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject attribute = json.getJSONObject(i);
                            String key = attribute.getString("attribute");

                            // Lowercased so attribute names match regardless of case, as the other
                            // events do with equalsIgnoreCase.
                            switch (key.toLowerCase()) {
                                case "itemspurchased":
                                    mItemsPurchased = Integer.parseInt(attribute.getString("value"));
                                    break;
                                case "exitpoint":
                                    mExitPoint = attribute.getString("value");
                                    break;
                                case "promocode":
                                    mPromoCodeUsed = attribute.getString("value");
                                    break;
                                case "exitmethod":
                                    mExitMethod = attribute.getString("value");
                                    break;
                                case "deliverytype":
                                    mDeliveryType = attribute.getString("value");
                                    break;
                                case "pickuplocation":
                                    mPickupLocation = attribute.getString("value");
                                    break;
                                case "addressvalidationerrors":
                                    mAddressValidationErrors = Integer.parseInt(attribute.getString("value"));
                                    break;
                            }
                        }
                        break;

                    case "addToCart":

                        String productAdded = "";
                        int duration = -1;
                        String result = "";
                        String deliveryType = "";
                        String pickupLocation = "";

                        for (int i = 0; i < json.length(); i++) {
                            JSONObject attribute = json.getJSONObject(i);
                            if (attribute.getString("attribute").equalsIgnoreCase("status")) {
                                result = attribute.getString("value");
                            } else if (attribute.getString("attribute").equalsIgnoreCase("duration")) {
                                duration = Integer.parseInt(attribute.getString("value"));
                            } else if (attribute.getString("attribute").equalsIgnoreCase("itemAdded")) {
                                productAdded = attribute.getString("value");
                            } else if (attribute.getString("attribute").equalsIgnoreCase("addedDelivery")) {
                                deliveryType = attribute.getString("value");
                            } else if (attribute.getString("attribute").equalsIgnoreCase("addedPickup")) {
                                pickupLocation = attribute.getString("value");
                            }
                        }

                        // duration starts at -1, so a zero duration counts as present, but a
                        // missing one blocks the broadcast.
                        if (duration > -1 && !productAdded.isEmpty() && !deliveryType.isEmpty() && !pickupLocation.isEmpty() && !result.isEmpty()) {

                            Intent intent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                            intent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_ITEM_ADDED_TO_CART");
                            intent.putExtra("EXTRA_ITEMS_ADDED_TO_CART_SUCCESS", result);
                            intent.putExtra("EXTRA_ITEMS_ADDED_TO_CART_DURATION", duration);
                            intent.putExtra("EXTRA_PRODUCT_CODE", productAdded);
                            intent.putExtra("EXTRA_DELIVERY_TYPE", deliveryType);
                            intent.putExtra("EXTRA_PICKUP_LOCATION", pickupLocation);
                            Log.d(TAG, "Add to Cart Broadcast Sent");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                        break;

                    case "continueShopping":

                        String shoppingScreen = "";
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject attribute = json.getJSONObject(i);
                            if (attribute.getString("attribute").equalsIgnoreCase("screen")) {
                                shoppingScreen = attribute.getString("value");
                            }
                        }

                        if (!shoppingScreen.isEmpty()) {
                            Intent intent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                            intent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_CONTINUE_SHOPPING");
                            intent.putExtra("EXTRA_CONTINUE_SHOPPING_SCREEN", shoppingScreen);
                            Log.d(TAG, "Continue Shopping Broadcast Sent");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }


                        break;

                    case "detailsViewed":

                        String actualProductDetailsViewed = "";
                        String detailedViewPickupLocation = "";
                        String detailedViewDeliveryType = "";
                        String detailsSource = "";

                        for (int i = 0; i < json.length(); i++) {
                            JSONObject attribute = json.getJSONObject(i);
                            if (attribute.getString("attribute").equalsIgnoreCase("itemDetailsViewed")) {
                                actualProductDetailsViewed = attribute.getString("value");
                            } else if (attribute.getString("attribute").equalsIgnoreCase("detailedSource")) {
                                detailsSource = attribute.getString("value");
                            } else if (attribute.getString("attribute").equalsIgnoreCase("detailedDelivery")) {
                                detailedViewDeliveryType = attribute.getString("value");
                            } else if (attribute.getString("attribute").equalsIgnoreCase("detailedPickup")) {
                                detailedViewPickupLocation = attribute.getString("value");
                            }
                        }

                        if (!actualProductDetailsViewed.isEmpty() && !detailsSource.isEmpty() && !detailedViewDeliveryType.isEmpty() && !detailedViewPickupLocation.isEmpty()) {
                            Intent intent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                            intent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_ITEM_DETAILS_VIEWED");
                            intent.putExtra("EXTRA_PRODUCT_CODE", actualProductDetailsViewed);
                            intent.putExtra("EXTRA_SOURCE", detailsSource);
                            intent.putExtra("EXTRA_DELIVERY_TYPE", detailedViewDeliveryType);
                            intent.putExtra("EXTRA_PICKUP_LOCATION", detailedViewPickupLocation);
                            Log.d(TAG, "Details Viewed Broadcast Sent");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                        break;

                    case "itemComposed":
                        String productComposed = "";
                        String composedPickupLocation = "";
                        String composedDeliveryType = "";
                        String composedSource = "";

                        for (int i = 0; i < json.length(); i++) {
                            JSONObject attribute = json.getJSONObject(i);
                            if (attribute.getString("attribute").equalsIgnoreCase("productComposed")) {
                                productComposed = attribute.getString("value");
                            } else if (attribute.getString("attribute").equalsIgnoreCase("composedSource")) {
                                composedSource = attribute.getString("value");
                            } else if (attribute.getString("attribute").equalsIgnoreCase("composedDelivery")) {
                                composedDeliveryType = attribute.getString("value");
                            } else if (attribute.getString("attribute").equalsIgnoreCase("composedPickup")) {
                                composedPickupLocation = attribute.getString("value");
                            }
                        }

                        if (!productComposed.isEmpty() && !composedSource.isEmpty() && !composedDeliveryType.isEmpty() && !composedPickupLocation.isEmpty()) {
                            Intent intent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                            intent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_ITEM_COMPOSED");
                            intent.putExtra("EXTRA_PRODUCT_CODE", productComposed);
                            intent.putExtra("EXTRA_SOURCE", composedSource);
                            intent.putExtra("EXTRA_DELIVERY_TYPE", composedDeliveryType);
                            intent.putExtra("EXTRA_PICKUP_LOCATION", composedPickupLocation);
                            Log.d(TAG, "Item Composed Broadcast Sent");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                        break;

                    case "itemPurchased":
                        String productPurchased = "";
                        int purchaseQuantity = 0;
                        String purchaseDeliveryType = "";
                        String purchasePickupLocation = "";

                        for (int i = 0; i < json.length(); i++) {
                            JSONObject attribute = json.getJSONObject(i);
                            if (attribute.getString("attribute").equalsIgnoreCase("productPurchased")) {
                                productPurchased = attribute.getString("value");
                            } else if (attribute.getString("attribute").equalsIgnoreCase("quantityPurchased")) {
                                purchaseQuantity = Integer.parseInt(attribute.getString("value"));
                            } else if (attribute.getString("attribute").equalsIgnoreCase("purchasedDelivery")) {
                                purchaseDeliveryType = attribute.getString("value");
                            } else if (attribute.getString("attribute").equalsIgnoreCase("purchasePickup")) {
                                purchasePickupLocation = attribute.getString("value");
                            }
                        }

                        // The quantity must be positive, so a missing or zero quantity blocks the
                        // broadcast.
                        if (!productPurchased.isEmpty() && purchaseQuantity > 0 && !purchaseDeliveryType.isEmpty() && !purchasePickupLocation.isEmpty()) {
                            Intent intent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                            intent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_ITEM_PURCHASED");
                            intent.putExtra("EXTRA_PRODUCT_CODE", productPurchased);
                            intent.putExtra("EXTRA_QTY_OF_ITEM_PURCHASED", purchaseQuantity);
                            intent.putExtra("EXTRA_DELIVERY_TYPE", purchaseDeliveryType);
                            intent.putExtra("EXTRA_PICKUP_LOCATION", purchasePickupLocation);
                            Log.d(TAG, "Item Purchased Broadcast Sent");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                        break;
                    case "photoEdited":
                        // Needs no attributes and is broadcast every time.
                        Intent intent = new Intent("com.elsadex.libs.spa.Analytics.Event");
                        intent.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_PRINT_EDITED");
                        Log.d(TAG, "Print Edited Broadcast Sent");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        break;
                }

            }catch (Exception ex){
                ex.printStackTrace();
                Log.e(TAG, "Analytics Logging Error");
            }

        }

        @JavascriptInterface
        public void invalidPromoCode(int statusCode){
            // Kept for the result intent; the last reported code wins.
            promoError = statusCode;
        }
    }

    /**
     * Passes true so onFinishedCreatingThumbnail chains through imagesFromPreservedCart instead of
     * images. mThumbnailTask keeps only the latest task, which is the one cancelAllAsyncTasks can
     * cancel.
     */
    private void createPreservedCartItemThumbnailAtIndex(int index) {

        FFImage image = imagesFromPreservedCart.get(index);

        mThumbnailTask = new SPAThumbnailTask(this, image, mContext, true);
        mThumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Completion is judged by counts, not by the index. Equal counts end the phase, as NOT_STARTED
     * when there were no images at all. While paused, the index is not remembered;
     * pauseResumeThumbnailCreation later restarts at mThumbnailCompletionCount.
     */
    private void createThumbnailAtIndex(int index) {

        if (mTotalImageCount == mThumbnailCompletionCount) {

            if (mTotalImageCount == 0) {
                mThumbnailsPhase = FFUploadPhase.NOT_STARTED;
            }
            else {
                mThumbnailsPhase = FFUploadPhase.COMPLETE;
            }
        }
        else if(mThumbnailsPhase != FFUploadPhase.PAUSED){
            FFImage image = images.get(index);
            mThumbnailsPhase = FFUploadPhase.IN_PROGRESS;
            mThumbnailTask = new SPAThumbnailTask(this, image, mContext, false);
            mThumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            Log.d(TAG, "paused thumbnail creation at index: " + mThumbnailCompletionCount);
        }
    }

    /**
     * Resuming is skipped while IN_PROGRESS, so a second thumbnail chain never starts beside a
     * running one. The phase changes before createThumbnailAtIndex is called, because that method
     * does nothing while PAUSED.
     */
    private void pauseResumeThumbnailCreation(boolean shouldPause){

        if(shouldPause){
            mThumbnailsPhase = FFUploadPhase.PAUSED;
        }else if(mThumbnailsPhase != FFUploadPhase.IN_PROGRESS){
            mThumbnailsPhase = FFUploadPhase.IN_PROGRESS;
            Log.d(TAG, "resuming thumbnail creation at index: " + mThumbnailCompletionCount);
            createThumbnailAtIndex(mThumbnailCompletionCount);
        }
    }

    /**
     * Gate shared with onReceivedThumbnailImages. If images are still expected, it records that
     * the page is waiting, and their arrival starts the chain instead.
     */
    private void startCreatingBase64Thumbnails() {

        synchronized (mInitWaitLock) {
            if(!mShouldInitiateThumbnails){
                mWaitingForInit = true;
                return;
            }
        }

        if (mTotalImageCount > 0 && images.size() > 0) {
            Log.d(TAG, "Start Creating Thumbnails");
            createThumbnailAtIndex(0);
        }
    }

    /**
     * The custom serializer decides which FFImage fields the page sees.
     */
    private String serializeFFImages(List<FFImage> imagesToSerialize)
    {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(FFImage.class, new CustomFFImageSerializer());
        Gson gson = builder.create();
        return gson.toJson(imagesToSerialize) ;
    }

    /**
     * Sends the whole list, disabled images included.
     */
    private void sendUserImagesToApp() {

        String s = serializeFFImages(images);
        s = String.format(Locale.US,"fromAppGetUserImages('%s')", s);
        evaluateJavaScriptOnUIThread(s);
    }

    /**
     * Puts every unfinished checkout image into the priority queue. The reply goes out at once
     * only when no queue holds anything; otherwise onSuccessUploadingImage sends it when the
     * priority queue empties.
     */
    private void prioritizeUpload() {

        for (String index : mImagesToCheckout) {

            FFImage image = images.get(Integer.parseInt(index));

            if(image != null){

                if(image.imageUploadStatus != FFImageUploadStatus.FINISHED)
                {
                    mPrioritizedImages.put(image.getUniqueIdentifier(), image);
                }
            }
        }

        Log.d(TAG, String.format("Prioritized Images size %d ", mPrioritizedImages.size()));

        if (mPrioritizedImages.isEmpty() && mImagesToCheckout.isEmpty() && mImagesToUpload.isEmpty() && mImagesToUploadNext.isEmpty()) {
            Log.d(TAG, "No images to prioritize");
            onFinishedUploadingImagesInCart();
        }
    }

    /**
     * Sets up the shared loader once per launch for tray thumbnails, and keeps separate options
     * for hi-res loads.
     */
    private void initImageLoader(Context context) {
        // Thumbnails are cached on disk in their own folder.
        File cacheDir = StorageUtils.getOwnCacheDirectory(mContext, "cloud-thumbnail-cache");

        // Tray images show a placeholder while loading and a broken-image picture on failure. They
        // are cached in memory and on disk, follow EXIF orientation, and fade in over 300 ms.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.placeholder)
                .showImageOnFail(R.drawable.img_broken_media)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        // Five loader threads work first in, first out, and memory-cached bitmaps are capped at
        // 360 x 360.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(5)
                .defaultDisplayImageOptions(defaultOptions)
                .threadPriority(3)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .memoryCacheExtraOptions(360, 360)
                .build();

        ImageLoader.getInstance().init(config);

        // Hi-res loads use their own options, built without the caching calls, and are decoded
        // exactly to the requested size.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .resetViewBeforeLoading(false)
                .build();
    }

    /**
     * Builds every dialog once, up front. Buttons that end the session go through
     * finishActivityWithSDKStatus, while the location dialogs only dismiss themselves.
     */
    private void initDialogs() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Confirming ends the session as USER_CANCELED; the back flag set before the
                // dialog was shown decides the reported exit method.
                finishActivityWithSDKStatus(FFSDKStatusCode.USER_CANCELED);
            }
        });

        builder.negativeText(R.string.no_txt);
        builder.positiveText(R.string.yes_txt);
        builder.content(R.string.are_you_sure_txt);

        cancelDialog = builder.build();

        pleaseWaitDialog = new MaterialDialog.Builder(this)
                .content(R.string.wait_msg)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .build();

        // The user cannot dismiss the spinner, so this key listener handles back while the spinner
        // covers the page.
        pleaseWaitDialog.setCancelable(false);
        pleaseWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                boolean rv = false;

                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // On the initial page, back asks to cancel. On a checkout page with back
                        // disabled, it is swallowed. Otherwise the page goes back in its history
                        // if it can.
                        if (isInitialPage) {
                            mExitedWithBack = true;
                            cancelDialog.show();
                        }
                        else if (mDisableBackButton && getSupportActionBar().getTitle().equals("Checkout")) {
                            // Back stays disabled during checkout.
                        }
                        else if (!mDisableBackButton && webView.canGoBack()) {
                            webView.goBack();
                            rv = true;
                        }
                        break;
                }

                // Returning false leaves unhandled keys to the dialog, which ignores back because
                // it is not cancelable.
                return rv;
            }
        });

        // Shown by NetworkStateReceiver while offline. Its only button leaves the shop, and it
        // closes by itself when the connection returns.
        builder = new MaterialDialog.Builder(this);

        builder.canceledOnTouchOutside(false);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                finishActivityWithSDKStatus(FFSDKStatusCode.USER_CANCELED);
            }
        });
        builder.positiveText(R.string.exit_shop_txt);
        builder.cancelable(false);
        builder.progress(true, 0)
                .progressIndeterminateStyle(true);
        builder.content(R.string.no_internet_error_msg);
        lostConnectionDialog = builder.build();

        // Fatal error dialog. putUpMessage sets its text per status, and OK ends the session with
        // FATAL_ERROR.
        builder = new MaterialDialog.Builder(this);

        builder.positiveText(android.R.string.ok);
        builder.cancelable(false);

        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                finishActivityWithSDKStatus(FFSDKStatusCode.FATAL_ERROR);
            }
        });

        builder.content(R.string.handle_fatal_error);

        fatalErrorDialog = builder.build();
        mIsShowingFatalErrorDialog = false;
        fatalErrorDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // Hides every other dialog so the fatal one stays alone on screen.
                dismissAllDialogsBut(fatalErrorDialog);
            }
        });

        fatalErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // Lets a later error show the dialog again once it has closed.
                mIsShowingFatalErrorDialog = false;
            }
        });

        // The three location dialogs only inform the user; closing them leaves the session
        // running.
        builder = new MaterialDialog.Builder(this);

        builder.positiveText(android.R.string.ok);
        builder.cancelable(false);

        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });

        builder.content(R.string.location_services_disabled_msg);

        mLocationServicesDisabledDialog = builder.build();

        builder = new MaterialDialog.Builder(this);

        builder.positiveText(android.R.string.ok);
        builder.cancelable(false);

        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });

        builder.content(R.string.location_permission_denied_msg);

        mLocationPermissionDeniedDialog = builder.build();

        builder = new MaterialDialog.Builder(this);

        builder.positiveText(android.R.string.ok);
        builder.cancelable(false);

        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });

        builder.content(R.string.location_fix_error_msg);

        mLocationFixErrorDialog = builder.build();

        // Shown after a restore without storage permission; OK ends the session with FATAL_ERROR.
        builder = new MaterialDialog.Builder(this);

        builder.positiveText(android.R.string.ok);
        builder.cancelable(false);

        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                finishActivityWithSDKStatus(FFSDKStatusCode.FATAL_ERROR);
            }
        });

        builder.content(R.string.storage_permission_denied_msg);
        mStoragePermissionDeniedDialog = builder.build();
    }

    /**
     * Serves the icon font from the app's assets, and filters which load errors end the session.
     */
    private class SPAWebViewClient extends WebViewClient {

        private static final String FUJI_ICON_FILE_NAME = "FujiIcons";

        /**
         * Pre-Lollipop path. The request-based overload below handles newer versions, and each
         * checks the version, so only one of them answers a given request.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse rv = super.shouldInterceptRequest(view, url);

            // Before Lollipop, requests for the icon font are answered with the bundled copy from the assets.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && url != null && url.contains(FUJI_ICON_FILE_NAME)) {
                rv = handleIconFileRequest(url);
            }

            return rv;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            WebResourceResponse rv = super.shouldInterceptRequest(view, request);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // Same icon-font handling as the string-based overload, for the request-based
                // callback.
                String url = request.getUrl().toString();
                if (url != null && url.contains(FUJI_ICON_FILE_NAME)) {
                    rv = handleIconFileRequest(url);
                }
            }

            return rv;
        }

        /**
         * The URL's extension picks both the asset file and its MIME type; a URL ending in .woff,
         * for example, opens the icon file with .woff under Files/Fonts. A missing asset leaves
         * null, so the WebView fetches the file from the network.
         */
        private WebResourceResponse handleIconFileRequest(String url) {

            WebResourceResponse rv = null;

            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);

            String iconFileName = String.format("Files/Fonts/%s.%s", FUJI_ICON_FILE_NAME, fileExtension);

            AssetManager assetManager = getAssets();
            InputStream ims;
            try {
                ims = assetManager.open(iconFileName);
                rv = new WebResourceResponse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension), "", ims);
            }
            catch (IOException ex) {
            }

            return rv;
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // http and https URLs load in the WebView. For any other scheme, such as mailto: or
            // tel:, returning true means the URL is not loaded, and nothing here opens it
            // elsewhere.
            return !(url.startsWith("http:") || url.startsWith("https:"));
        }

        /**
         * Older callback, reporting main-page errors; both overloads funnel into
         * onReceivedWebViewError.
         */
        @SuppressWarnings("deprecation")
        @SuppressLint("Deprecation")
        @Override
        public void onReceivedError(WebView view, final int errorCode, String description, final String failingUrl) {
            onReceivedWebViewError(errorCode, failingUrl);
        }

        /**
         * From API 23, this callback reports failures of every resource, not just the page, which
         * is why allowSDKToFinish filters by URL.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            Uri uri = request.getUrl();

            onReceivedWebViewError(error.getErrorCode(), uri.toString());
        }

        /**
         * Errors that pass the filter end the session through the fatal dialog. Being offline, or
         * a lookup, connect or timeout error, gives NO_INTERNET; anything else gives FATAL_ERROR.
         */
        private void onReceivedWebViewError(final int errorCode, final String failingUrl) {

            if (allowSDKToFinish(errorCode, failingUrl)) {
                FFSDKStatusCode status = FFSDKStatusCode.FATAL_ERROR;

                if (!SPAHelper.IsConnectedToInternet(FujifilmSPASDKActivity.this) || errorCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
                        || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) {
                    status = FFSDKStatusCode.NO_INTERNET;
                }

                putUpMessage(status);
            }

        }

        /**
         * Connection-type failures for optional resources are ignored: the analytics host, logs,
         * catalog assets, fulfiller images and icon fonts matched below. Any other URL, or any
         * other kind of error, returns true and ends the session.
         */
        private boolean allowSDKToFinish(int errorCode, String failingUrl) {

            boolean rv = true;

            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) {
                if (failingUrl.startsWith("https://www.google-analytics.com")
                        || failingUrl.matches("^https://(.*)fujifilmesys(.*)spa(.*)logs(.*)")
                        || failingUrl.matches("^https://(.*)fujifilmesys(.*)spa(.*)catalogs(.*)assets(.*)")
                        || failingUrl.matches("^https://(.)*fujifilmesys(.)*spa(.)*catalogs(.)*fullfiller(.)*")
                        || failingUrl.matches("^https://(.*)fujifilmesys(.*)/Images/fulfiller(.*)png(.*)")
                        || failingUrl.matches("^https://(.*)fujifilmesys(.*)/Icons/FujiIcons.ttf(.*)")
                        || failingUrl.matches("^https://(.*)fujifilmesys(.*)/Icons/FujiIcons.woff(.*)")) {
                    rv = false;
                }
            }

            return rv;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("Deprecation")
        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // onPageFinished runs for every page load in the site; the init payload and the image
            // list go out only the first time.
            if (webSiteDidFinishLoading == false) {

                // The page came up, so the 15-second load timeout is no longer needed.
                mWebViewLoadTimeoutTimer.cancel();
                mWebViewLoadTimeoutTimer.purge();

                webSiteDidFinishLoading = true;

                // Everything the page needs to start, in one JSON object passed to fromAppInit2 as
                // a single-quoted string.
                JsonObject json = new JsonObject();
                json.add("apiKey", new JsonPrimitive(apiKey));
                json.add("imageCount", new JsonPrimitive(mTotalImageCount));
                json.add("originatorUserID", new JsonPrimitive(userID));
                json.add("promoCode", new JsonPrimitive(promoCode));
                json.add("initialPage", new JsonPrimitive(mInitialPage));
                json.add("shouldShowAddMorePhotosButton", new JsonPrimitive(mShouldShowAddMorePhotosButton));
                json.add("sdkVersion", new JsonPrimitive("1.3.30"));
                json.add("showWelcomePopup", new JsonPrimitive(mShowWelcomeScreen));
                json.add("areURLsRotated", new JsonPrimitive(mURLSRotated));
                json.add("areBase64sRotated", new JsonPrimitive(mBase64sRotated));
                json.add("hasCartItems", new JsonPrimitive(mHasCartItems));

                try{
                    // Percent-encoded so it travels as a plain token, e.g. 'a b' becomes 'a+b'; if
                    // encoding fails, an empty link is sent.
                    json.add("launchLink", new JsonPrimitive(URLEncoder.encode(launchLink, "utf-8")));
                }
                catch (Exception ex)
                {
                    Log.d(TAG, "Failed to encode launch link " + launchLink);
                    json.add("launchLink", new JsonPrimitive(""));
                }

                Log.d(TAG, String.format("initData: %s", json));
                final String initData = json.toString();

                final String js = String.format(Locale.US, "fromAppInit2('%s')", initData);
                evaluateJavaScriptOnUIThread(js);

                // Images go out right after init only when they are already here; otherwise
                // onReceivedThumbnailImages sends them later.
                synchronized (mInitWaitLock) {
                    if (mShouldInitiateThumbnails) {
                        sendUserImagesToApp();
                    }
                }
            }

            forceWebViewRedraw();
        }

        private void forceWebViewRedraw() {
            // Invalidate the webview once a second until the activity finishes.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.invalidate();
                    if (!isFinishing()) {
                        webView.postDelayed(this, 1000);
                    }
                }
            });
        }
    }

    /**
     * Starts one upload, the first of a chain that onSuccessUploadingImage continues. The gate
     * flag is consumed on each start, so a later start only proceeds once something sets
     * mShouldStartUploading again, such as picker results or the integrator's reply.
     */
    private void startUploadToSPA() {

        synchronized (mUploadWaitLock)
        {
            if(!mShouldStartUploading){
                mWaitingToUpload = true;
                Log.w(TAG, "Waiting for uploads to start due to missing data from integrator.");
                return;
            }
            mShouldStartUploading = false;
        }

        mUploadsPhase = FFUploadPhase.IN_PROGRESS;
        Log.d(TAG, "Starting Upload");

        // Both lists empty: without the add-more button the session ends; with it, nothing more
        // happens here.
        if (images.size() + imagesFromPreservedCart.size() > 0)
        {
            FFImage imageToUpload = null;

            // Priority entries go first, earliest inserted first; after them comes the head of the
            // current batch.
            if (mPrioritizedImages.size() > 0) {
                Map.Entry<String, FFImage> imageEntry = mPrioritizedImages.entrySet().iterator().next();
                imageToUpload = imageEntry.getValue();
            }
            else if (mImagesToUpload.size() > 0) {
                imageToUpload = mImagesToUpload.get(0);
            }

            if(imageToUpload != null)
            {
                mLastUploadedImageID = imageToUpload.getUniqueIdentifier();
                mUploadTask = new SPAUploadTask(apiKey, mSPAFilePostEndpoint, imageToUpload, this, mContext);
                mUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                // Images exist but none are queued, so the chain is marked finished;
                // startNextBatchOfUploads can restart it later.
                mUploadsPhase = FFUploadPhase.COMPLETE;
            }

        }
        else {

            Log.d(TAG, String.format("startUpload: Should show add more photos: %s", mShouldShowAddMorePhotosButton? "True":"False"));
            if(!mShouldShowAddMorePhotosButton) {
                finishActivityWithSDKStatus(FFSDKStatusCode.NO_VALID_IMAGES);
            }
        }
    }

    /**
     * Merges the held-back picker images into the current batch, then tries to start an upload.
     */
    private void startNextBatchOfUploads() {

        mImagesToUpload.addAll(mImagesToUploadNext);
        mImagesToUploadNext.clear();

        startUploadToSPA();
    }

    /**
     * Counts the finished thumbnail and sends it to the page, by index or, for preserved-cart
     * images, by identifier. It then chains to the next thumbnail, or starts uploads once all
     * launch thumbnails are done.
     */
    @Override
    public void onFinishedCreatingThumbnail(FFImage image, String thumbnail, boolean isExtraCartImage) {

        Log.d(TAG, String.format("Created a thumbnail for image at index %d", image.index));
        if(isExtraCartImage){

            if(!mWasPreservedCartCleared) {
                mPreservedCartItemThumbnailCompletionCount++;
                String js = String.format(Locale.US, "fromAppGetThumbnailWithUniqueId('%s','%s')", thumbnail, image.getUniqueIdentifier());
                evaluateJavaScriptOnUIThread(js);
            }
        }else
        {
            mThumbnailCompletionCount++;
            String js = String.format(Locale.US, "fromAppGetThumbnail('%s',%d)", thumbnail, image.index);
            evaluateJavaScriptOnUIThread(js);
        }

        if (!isExtraCartImage) {
            // When all launch thumbnails are done, uploads start for the first time or resume with
            // the next batch. In any other upload phase, nothing starts here.
            if (mThumbnailCompletionCount >= images.size()) {
                Log.d(TAG, "Thumbnails complete");
                mThumbnailsPhase = FFUploadPhase.COMPLETE;
                if (mUploadsPhase == FFUploadPhase.NOT_STARTED) {
                    Log.d(TAG, "Starting initial upload");
                    startUploadToSPA();
                }
                else if (mUploadsPhase == FFUploadPhase.COMPLETE) {
                    Log.d(TAG, "Starting next batch of uploads");
                    startNextBatchOfUploads();
                }
            }
            else {
                createThumbnailAtIndex(mThumbnailCompletionCount);
            }
        }
        else {
            // Preserved thumbnails are done, or the cart was cleared: launch thumbnails resume and
            // finished uploads restart. The first upload starts here only when neither pipeline
            // has started yet.
            if (mPreservedCartItemThumbnailCompletionCount >= imagesFromPreservedCart.size() || mWasPreservedCartCleared) {
                Log.d(TAG, "Finished getting preserved cart thumbnails");
                pauseResumeThumbnailCreation(false);
                if (mUploadsPhase == FFUploadPhase.COMPLETE) {
                    startNextBatchOfUploads();
                }
                else if(mUploadsPhase == FFUploadPhase.NOT_STARTED && mThumbnailsPhase == FFUploadPhase.NOT_STARTED){
                    startUploadToSPA();
                }
            }
            else if(!mWasPreservedCartCleared) {
                createPreservedCartItemThumbnailAtIndex(mPreservedCartItemThumbnailCompletionCount);
            }
        }
    }

    /**
     * Loads the page only once the ping has succeeded, arming the 15-second timeout first. A
     * failed ping shows SERVER_UNAVAILABLE, and the page is never loaded.
     */
    @Override
    public void onFinishedHttpCheck(boolean success) {

        if (success) {
            mWebViewLoadTimeoutTimer.schedule(new webViewLoadTimeoutTask(), 15 * 1000);
            webView.loadUrl(mWebviewURL);
        }
        else {
            putUpMessage(FFSDKStatusCode.SERVER_UNAVAILABLE);
        }
    }

    private void finishActivityWithSDKStatus(FFSDKStatusCode status) {
        finishActivityWithSDKStatus(status,"");
    }

    /**
     * Ends the session: cancels tasks, sends the exit analytics if any, stops upload reporting,
     * closes dialogs, sets the result and broadcasts the status. It can be called from the bridge
     * thread, so WebView work is posted to the UI thread.
     */
    private void finishActivityWithSDKStatus(FFSDKStatusCode status, String optionalMessage) {
        Log.d(TAG, "finishActivityWithSDKStatus " + status.toString() + " " + status.getValue());

        cancelAllAsyncTasks();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.stopLoading();
                }
            }
        });

        // close gives 'Done Button'; back, or the cancel dialog opened by back, gives 'Back
        // Button'; the menu's cancel gives 'Cancel Button'. Whenever mExitedWithBack is set, the
        // result is 'Back Button'.
        if(status == FFSDKStatusCode.ORDER_COMPLETE && !mExitedWithBack)
        {
            mExitMethod = "Done Button";
        }
        else if((status == FFSDKStatusCode.USER_CANCELED && mExitedWithBack) || mExitedWithBack)
        {
            mExitMethod = "Back Button";
        }
        else
        {
            mExitMethod = "Cancel Button";
        }

        // Sent only if the page reported an exit point through its 'exit' analytics event.
        if(!mExitPoint.isEmpty() && !mExitMethod.isEmpty()) {
            Intent intent1 = new Intent("com.elsadex.libs.spa.Analytics.Event");
            intent1.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_EXIT");
            intent1.putExtra("EXTRA_NUMBER_OF_ITEMS_PURCHASED", mItemsPurchased);
            intent1.putExtra("EXTRA_EXIT_POINT", mExitPoint);
            intent1.putExtra("EXTRA_PROMO_CODE", mPromoCodeUsed);
            intent1.putExtra("EXTRA_DELIVERY_TYPE", mDeliveryType);
            intent1.putExtra("EXTRA_ENTRY_POINT", mEntryPoint);
            intent1.putExtra("EXTRA_PICKUP_LOCATION", mPickupLocation);
            intent1.putExtra("EXTRA_EXIT_METHOD", mExitMethod);
            intent1.putExtra("EXTRA_ADDRESS_VALIDATION_ERRORS", mAddressValidationErrors);

            Log.d(TAG, "Cancel Broadcast Sent");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent1);
        }

        // Stops onSuccessUploadingImage from reporting or chaining uploads that were already
        // running.
        mShouldCancelUpload = true;
        mDisableBackButton = false;

        dismissAllDialogsBut(null);

        Intent intent = new Intent();
        intent.putExtra("STATUS_CODE", status.getValue());
        intent.putExtra("STATUS_MESSAGE", FFSDKStatusCode.GetMessage(status, this, optionalMessage));
        if (promoError != -1) {
            intent.putExtra("PROMO_ERROR", promoError);
        }

        // The result code is always RESULT_CANCELED; the caller reads the outcome from
        // STATUS_CODE, STATUS_MESSAGE and, when set, PROMO_ERROR.
        setResult(RESULT_CANCELED, intent);


        // The same status is also broadcast, for listeners that did not start the activity for a
        // result.
        Intent it = new Intent("FUJIFILM_SPA_ACTION_CLOSED_PHOTO_SERVICE");
        it.putExtra("STATUS_CODE", status.getValue());
        it.putExtra("STATUS_MESSAGE", FFSDKStatusCode.GetMessage(status, this, optionalMessage));
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(it);

        // From Lollipop, the task is also removed from recents.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    /**
     * Each image gets one retry: the first failure restarts the same upload, and the second shows
     * the fatal dialog. That dialog reports NO_INTERNET when offline or on an HTTP 408 timeout.
     */
    @Override
    public void onErrorUploadingImage(FFImage image) {

        image.uploadTryCount++;
        image.imageUploadStatus = FFImageUploadStatus.FAILED;

        if (image.uploadTryCount > 1) {
            Log.e(TAG, String.format("Upload failed %d times for image: %s\nshow FATAL_ERROR dialog", image.uploadTryCount, image.getUniqueIdentifier()));
            FFSDKStatusCode status = FFSDKStatusCode.FATAL_ERROR;

            if (!SPAHelper.IsConnectedToInternet(this) || image.imageUploadStatusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                status = FFSDKStatusCode.NO_INTERNET;
            }

            putUpMessage(status);
        }
        else {
            mUploadTask = new SPAUploadTask(apiKey, mSPAFilePostEndpoint, image, this, mContext);
            mUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onSuccessUploadingImage(final FFImage image) {

        if (!mShouldCancelUpload) {

            // Launch images (index 0 and up) are reported by position; preserved-cart images
            // (index -1) are reported by unique identifier.
            String jsCall = image.index > -1
                    ? String.format(Locale.US, "fromAppGetUploadedImage(%d,'%s', %d, %d)", image.index, image.getmSPAUrl(), image.getImageWidth(), image.getImageHeight())
                    : String.format(Locale.US, "fromAppGetUploadedImageForUniqueIdentifier('%s', '%s', %d, %d)", image.getUniqueIdentifier(), image.getmSPAUrl(), image.getImageWidth(), image.getImageHeight());
            evaluateJavaScriptOnUIThread(jsCall);

            mImageUploadCount++;

            // An image found only in the next-batch list had not been counted yet, so the total
            // grows by one.
            boolean removedFromList = mImagesToUpload.remove(image);
            boolean removeNextFromList = mImagesToUploadNext.remove(image);
            if(removeNextFromList && !removedFromList){
                ++mTotalImageCount;
            }
            mPrioritizedImages.remove(image.getUniqueIdentifier());

            // The checkout reply waits for the last prioritized image; two cart images, for
            // example, give one reply after the second upload.
            if (mIsUserCheckingOut && mPrioritizedImages.isEmpty()) {
                onFinishedUploadingImagesInCart();
            }

            // Chains the next upload: priority entries first, then the head of the current batch.
            if (mImagesToUpload.size() > 0 || mPrioritizedImages.size() > 0) {

                if (mPrioritizedImages.isEmpty()) {

                    mLastUploadedImageID = mImagesToUpload.get(0).getUniqueIdentifier();
                    mUploadTask = new SPAUploadTask(apiKey, mSPAFilePostEndpoint, mImagesToUpload.get(0), this, mContext);
                }
                else {

                    mLastUploadedImageID = mPrioritizedImages.entrySet().iterator().next().getKey();
                    mUploadTask = new SPAUploadTask(apiKey, mSPAFilePostEndpoint, mPrioritizedImages.get(mLastUploadedImageID), this, mContext);
                }

                mUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else if(mImagesToUploadNext.size() > 0) {
                mUploadsPhase = FFUploadPhase.READY_FOR_NEXT_BATCH;
                startNextBatchOfUploads();
            }
            else
            {
                // Everything is uploaded; later additions restart the chain through
                // startNextBatchOfUploads.
                mUploadsPhase = FFUploadPhase.COMPLETE;
            }
        }
        else {
            Log.d(TAG, String.format("Upload cancelled, uploaded %d out of %d images to SPA", mImageUploadCount, mTotalImageCount));
        }
    }

    /**
     * Posts to the UI thread because the WebView must be used there, and callers include the
     * bridge thread, timers and tasks. KitKat and later use evaluateJavascript; older versions run
     * the script as a javascript: URL.
     */
    private void evaluateJavaScriptOnUIThread(final String js) {
        // Evaluate javascript on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(js, null);
                }else{
                    webView.loadUrl(String.format("javascript: %s", js));
                }
            }
        });
    }

    /**
     * Answers the page's checkout with a JSON array of {imageIndex, resourceLocation}, one entry
     * per position in mImagesToCheckout. Positions '0' and '2', for example, give two entries,
     * each carrying that image's own index and uploaded URL.
     */
    private void onFinishedUploadingImagesInCart() {

        mIsUserCheckingOut = false;

        JSONArray jsonArray = new JSONArray();

        for (String index : mImagesToCheckout) {

            FFImage image = images.get(Integer.parseInt(index));

            try {
                JSONObject json = new JSONObject();
                json.put("imageIndex", image.index);
                json.put("resourceLocation", image.getmSPAUrl());
                jsonArray.put(json);
            }
            catch (JSONException ex) {
                ex.printStackTrace();
                Log.e(TAG, "unable to format JSON for cart images");
                putUpMessage(FFSDKStatusCode.FATAL_ERROR);
            }
        }

        String jsCall = String.format(Locale.US, "fromAppGetImagesInCart('%s')", jsonArray.toString());
        evaluateJavaScriptOnUIThread(jsCall);
    }

    /**
     * Location: a grant retries getGPSCoordinates, and a denial reports a failure, with a dialog
     * only when the user chose never to be asked again. Contacts: a grant reopens the address
     * picker, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {

            case REQUEST_ACCESS_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so retry.
                    webAppInterface.getGPSCoordinates();
                }
                else {

                    // If the user chose 'deny' and 'never ask again' then ActivityCompat.shouldShowRequestPermissionRationale() will return false. Otherwise it will return true.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(FujifilmSPASDKActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        onGetLocationFail(LocationFixFailReason.PERMISSION_DENIED);
                    }
                    else {
                        onGetLocationFail(LocationFixFailReason.PERMISSION_DENIED_NEVER_ASK_AGAIN);
                    }
                }
                break;

            case REQUEST_READ_CONTACTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    webAppInterface.openAddressPicker(mAddressType);
                }
                break;
        }
    }

    /**
     * Always tells the page the request failed, then explains with a dialog chosen by the reason;
     * a plain denial shows none.
     */
    private void onGetLocationFail(final LocationFixFailReason reason) {

        evaluateJavaScriptOnUIThread("fromAppGetGPSCoordinatesFailed()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                switch (reason) {
                    case SERVICES_DISABLED:
                        mLocationServicesDisabledDialog.show();
                        break;
                    case PERMISSION_DENIED:
                        // No-op. Just fail JS call.
                        break;
                    case PERMISSION_DENIED_NEVER_ASK_AGAIN:
                        mLocationPermissionDeniedDialog.show();
                        break;
                    case ERROR:
                        mLocationFixErrorDialog.show();
                        break;
                    default:
                        mLocationFixErrorDialog.show();
                        break;
                }
            }
        });
    }

    /**
     * removeUpdates is only called while the permission is held.
     */
    private void stopLocationListener() {
        if (ContextCompat.checkSelfPermission(FujifilmSPASDKActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    /**
     * Picks the best enabled provider for fine accuracy at low power, with no need for altitude,
     * speed, bearing or cost.
     */
    private String getProviderName(LocationManager locationManager) {

        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);

        // Only return providers that are enabled.
        return locationManager.getBestProvider(criteria, true);
    }

    /**
     * Runs on the Timer's own thread, so the failure goes out through evaluateJavaScriptOnUIThread
     * and the UI-thread dialog post in onGetLocationFail.
     */
    private final class locationRequestTimeoutTask extends TimerTask {

        @Override
        public void run() {
            Log.w(TAG, "Location request timed out :(");
            if(!mGotLoctionResult)
            {
                onGetLocationFail(LocationFixFailReason.ERROR);
            }

            stopLocationListener();

            mLocationRequestTimeoutTimer.cancel();
            mLocationRequestTimeoutTimer.purge();
        }
    }

    /**
     * Runs 15 seconds after the page load started; if the page never finished loading, it shows
     * SERVER_UNAVAILABLE.
     */
    private final class webViewLoadTimeoutTask extends TimerTask {

        @Override
        public void run() {

            if (!webSiteDidFinishLoading) {
                putUpMessage(FFSDKStatusCode.SERVER_UNAVAILABLE);
            }
        }
    }

    /**
     * Detaches the bridge, cancels tasks and dismisses dialogs so none outlives the window, then
     * notifies the integrator through ACTION_SDK_STOPPED.
     */
    @Override
    protected void onDestroy() {
        mActive = false;
        Log.d(TAG, "onDestroy");

        if (webView != null) {
            webView.removeJavascriptInterface(WEB_APP_INTERFACE_NAME);
        }

        cancelAllAsyncTasks();

        dismissAllDialogsBut(null);

        Log.d(TAG, "sending broadcast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_SDK_STOPPED"));

        super.onDestroy();
    }

    /**
     * Only tasks in the RUNNING state are cancelled, and their threads may be interrupted.
     */
    private void cancelAllAsyncTasks() {

        if (mThumbnailTask != null && mThumbnailTask.getStatus() == AsyncTask.Status.RUNNING) {
            mThumbnailTask.cancel(true);
        }

        if (mUploadTask != null && mUploadTask.getStatus() == AsyncTask.Status.RUNNING) {
            mUploadTask.cancel(true);
        }

        if(mHttpCheckTask != null && mHttpCheckTask.getStatus() == AsyncTask.Status.RUNNING) {
            mHttpCheckTask.cancel(true);
        }
    }

    @Override
    protected void onPause() {

        // Unregistering throws if the receiver was never registered; that exception is ignored
        // here.
        try {
            unregisterReceiver(receiver);
        }
        catch (Exception ignored) {

        }

        if (webView != null) {
            // Drag handling is detached while paused and reattached in onResume.
            webView.setOnDragListener(null);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(receiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        if (webView != null) {
            webView.setOnDragListener(mDragListener);
        }
    }

    /**
     * On the initial page, back asks to cancel. On a page that hides the header buttons, it
     * finishes as ORDER_COMPLETE with the stored order ID. Otherwise the page handles back, unless
     * it has disabled it.
     */
    @Override
    public void onBackPressed() {

        if (isInitialPage) {
            mExitedWithBack = true;
            cancelDialog.show();
        }
        else if (shouldHideHeaderButtons) {
            mExitedWithBack = true;
            finishActivityWithSDKStatus(FFSDKStatusCode.ORDER_COMPLETE, orderId);
        }
        else if (!mDisableBackButton) {
            evaluateJavaScriptOnUIThread("fromAppGoBack()");
        }
    }

    private void showHideProcessing(boolean show, String pageTitle, boolean isInitialPage, boolean shouldHideHeaderButtons) {

        // While the fatal dialog is up or about to show, page state and the action bar stay
        // frozen.
        if (!mIsShowingFatalErrorDialog && !fatalErrorDialog.isShowing()) {

            this.isInitialPage = isInitialPage;
            this.shouldHideHeaderButtons = shouldHideHeaderButtons;

            if (this.shouldHideHeaderButtons) {
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                // optionsMenu comes from onCreateOptionsMenu, which has to have run before the
                // page calls this.
                optionsMenu.findItem(R.id.menu_cancel).setVisible(false);
            }
            else {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                optionsMenu.findItem(R.id.menu_cancel).setVisible(true);
            }

            if (show && !isFinishing()) {
                if (pleaseWaitDialog != null && !pleaseWaitDialog.isShowing()) {
                    pleaseWaitDialog.show();
                }
            }
            else {
                if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
                    pleaseWaitDialog.dismiss();

                    if (getSupportActionBar() != null) {
                        // The title changes only when a visible spinner is dismissed.
                        getSupportActionBar().setTitle(pageTitle);
                    }
                }
            }
        }
    }

    /**
     * Dismisses each of the eight dialogs listed here except the given one; null dismisses all
     * eight.
     */
    private void dismissAllDialogsBut(Dialog dialog) {

        if (dialog == null || !dialog.equals(pleaseWaitDialog)) {
            if (pleaseWaitDialog != null) {
                pleaseWaitDialog.dismiss();
            }
        }

        if (dialog == null || !dialog.equals(lostConnectionDialog)) {
            if (lostConnectionDialog != null) {
                lostConnectionDialog.dismiss();
            }
        }

        if (dialog == null || !dialog.equals(cancelDialog)) {
            if (cancelDialog != null) {
                cancelDialog.dismiss();
            }
        }

        if (dialog == null || !dialog.equals(mShowAlertDialog)) {
            if (mShowAlertDialog != null) {
                mShowAlertDialog.dismiss();
            }
        }

        if (dialog == null || !dialog.equals(fatalErrorDialog)) {
            if (fatalErrorDialog != null) {
                fatalErrorDialog.dismiss();
            }
        }

        if (dialog == null || !dialog.equals(mLocationFixErrorDialog)) {
            if (mLocationFixErrorDialog != null) {
                mLocationFixErrorDialog.dismiss();
            }
        }

        if (dialog == null || !dialog.equals(mLocationPermissionDeniedDialog)) {
            if (mLocationPermissionDeniedDialog != null) {
                mLocationPermissionDeniedDialog.dismiss();
            }
        }

        if (dialog == null || !dialog.equals(mLocationServicesDisabledDialog)) {
            if (mLocationServicesDisabledDialog != null) {
                mLocationServicesDisabledDialog.dismiss();
            }
        }
    }

    /**
     * Detaches the page so it can make no further bridge calls, blanks it if it never loaded, and
     * shows the fatal dialog once, with text chosen by status. INVALID_API_KEY skips the dialog
     * and ends the session directly.
     */
    private void putUpMessage(final FFSDKStatusCode status) {

        // Stop loading the SPA website and the images.

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (webView != null) {

                    webView.stopLoading();
                    webView.removeJavascriptInterface(WEB_APP_INTERFACE_NAME);
                    webView.setWebChromeClient(null);
                    webView.setWebViewClient(null);

                    if (!webSiteDidFinishLoading && isInitialPage) {
                        webView.loadUrl("about:blank");
                    }
                }
            }
        });

        // Only the first error gets the dialog; later ones, while it is showing or pending, are
        // dropped.
        if (fatalErrorDialog != null && !(fatalErrorDialog.isShowing() || mIsShowingFatalErrorDialog)) {
            mIsShowingFatalErrorDialog = true;

            // Statuses not listed here keep whatever text the dialog already has.
            switch (status) {
                case NO_INTERNET:
                    fatalErrorDialog.setContent(R.string.no_internet_upload_failure);
                    fatalErrorDialog.setActionButton(DialogAction.POSITIVE, R.string.exit_shop_txt);
                    break;

                case INVALID_API_KEY:
                    finishActivityWithSDKStatus(FFSDKStatusCode.INVALID_API_KEY);
                    return;

                case SERVER_UNAVAILABLE:
                    fatalErrorDialog.setContent(R.string.server_failed);
                    break;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        // Stops running tasks just before the dialog shows, unless the activity is
                        // already finishing.
                        cancelAllAsyncTasks();
                        fatalErrorDialog.show();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_web, menu);

        if (getSupportActionBar() != null) {

            // The title starts empty and is later set from the page through showHideProcessing.
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.optionsMenu = menu;

        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean rv = true;

        int id = item.getItemId();

        // Up behaves exactly like back. The menu's cancel item clears the back flag, so confirming
        // reports 'Cancel Button'.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        else if (id == R.id.menu_cancel) {
            mExitedWithBack = false;
            cancelDialog.show();
        }
        else {
            rv = super.onOptionsItemSelected(item);
        }

        return rv;
    }

    /**
     * Receiving contact data from Android when we made the intent in `openAddressPicker()`.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (reqCode == CONTACT_PICKER) {
            Log.d(TAG, "We got contacts");
            if (resultCode == RESULT_OK) {
                // The lookup key is the last path segment of the picked contact's URI.
                String lookupKey = data.getData().getLastPathSegment();
                sendUserInfo(SPAAdressHelper.getContactInfo(lookupKey, this));
            }
        }
    }

    /**
     * Send custom FFUserInfo object over to the SPA web app.
     *
     * @param userInfo object containing information (see FFUserInfo)
     */
    private void sendUserInfo(FFUserInfo userInfo) {
        Gson gson = new Gson();
        String info = gson.toJson(userInfo);
        // mAddressType tells the page which form the contact data fills.
        String js = String.format(Locale.US, "fromAppGetContactInfo('%s', '%s')", info, mAddressType);
        evaluateJavaScriptOnUIThread(js);
    }

    /**
     * After a restore, onCreate skipped setup, so the session cannot continue. The page is hidden
     * and either the storage-permission dialog or the fatal dialog is shown; both end the session
     * with FATAL_ERROR.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
        int fine = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (fine != PackageManager.PERMISSION_GRANTED) {
            mStoragePermissionDeniedDialog.show();
        }
        else {
            putUpMessage(FFSDKStatusCode.FATAL_ERROR);
        }
    }
}
