/*
 * Runs the photo-selection screen. A ViewPager holds four source pages (device, Facebook,
 * Instagram, Dropbox) and is tied to a TabLayout whose custom tab views carry per-source selection
 * badges, with a header line showing the total count. Selection state lives in the AppState2
 * singleton: this fragment reads counts from it and installs a per-source image loader in it when
 * a tab is opened. Tabs are built in a Runnable posted to the TabLayout, and each tab selection or
 * resume reloads the current source through loadTab. Continue moves the selection into the cart,
 * an AsyncTask saves PNG and Dropbox images as local JPEG files and rewrites their URLs, and then
 * FujiIntegrationActivity is started; back and logout instead clear the loaders and selections.
 */
package com.welretec.android.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.welretec.android.R;
import com.welretec.android.activities.FujiIntegrationActivity;
import com.welretec.android.activities.HomeActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.checkout.DropboxImageLoader;
import com.welretec.android.checkout.FacebookImageLoader;
import com.welretec.android.checkout.InstagramImageLoader;
import com.welretec.android.fragments.classes.GPSTracker;
import com.welretec.android.model.ProductModel;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.views.MessageDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class MediaPickerViewFragment extends BaseFragment {

    //Controls
    private ImageView logoutButton;
    //Manager
    private CallbackManager callbackManager;
    /**
     * Created once and kept in this field, so when the view is rebuilt, setupViewPager reuses the
     * same four page fragments instead of adding new ones.
     */
    private TabPagerAdapter pagerAdapter;

    /**
     * tabQuantityText points at the badge of the tab last marked selected, by setupTabs or
     * onTabSelected; showTabBadge writes into whichever badge that is.
     */
    private TextView quantityText, tabQuantityText;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private LoginButton facebookLoginButton;
    /**
     * Folder under external storage where processed images are written; it is built in
     * onCreateView and created by ensureFolderExists before each processing run.
     */
    public String folderPath;
    /**
     * Stops onProcessed from starting FujiIntegrationActivity more than once; onResume resets it
     * to false, so Continue works again after returning.
     */
    private boolean fujiStarted = false;

    /**
     * Idle icons indexed by tab position; setupTabs reads only indices 0 to 3.
     */
    private final int[] tabIconsNormal = {
            R.drawable.photo_phone_normal,
            R.drawable.photo_facebook_normal,
            R.drawable.photo_instagram_normal,
            R.drawable.photo_dropbox_normal,
            R.drawable.flickr_logo,
            R.drawable.pinterest_logo
    };

    private final int[] tabTitles = {
            R.string.phone,
            R.string.facebook,
            R.string.instagram,
            R.string.dropbox,
            R.string.flickr,
            R.string.pinterest,
            R.string.twitter
    };

    /**
     * Position of the tab last handled by the tab listener; loadTab uses it on resume and when the
     * adapter is reused.
     */
    private int selectedTab = 0;
    private boolean tabsReady = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.media_picker_view, container, false);

        //initializing manager
        callbackManager = CallbackManager.Factory.create();

        folderPath = Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.app_folder_name);

        facebookLoginButton = (LoginButton) view.findViewById(R.id.media_picker_fb_login_button);
        final Button continueButton = (Button) view.findViewById(R.id.media_picker_view_continue_button);
        quantityText = (TextView) view.findViewById(R.id.media_picker_total_quantity_text);
        ImageView backButton = (ImageView) view.findViewById(R.id.media_picker_back_button);
        logoutButton = (ImageView) view.findViewById(R.id.mediapicker_logout_button);
        viewPager = (ViewPager) view.findViewById(R.id.media_picker_viewpager);

        // Placeholder header showing zero; setupTabs replaces it with the real total once the tabs
        // exist.
        String quantity = String.format(getResources().getString(R.string.n_selected_mediapicker), 0);
        quantityText.setText(quantity);

        // Can run before the tabs exist because it only reads the saved login flag.
        updateLogoutButton();

        continueButton.setVisibility(View.VISIBLE);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);

        // Tab setup waits until the TabLayout is attached; the posted Runnable runs later on the
        // main thread, after onCreateView has returned.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {

                // The adapter must be set before setupWithViewPager so that one tab is created per
                // page; setupTabs then needs those four tabs for getTabAt.
                setupViewPager(viewPager);
                tabLayout.setupWithViewPager(viewPager);
                setupTabs(inflater);
                tabsReady = true; //prevents refreshing from occurring before tabs are initialized

                // Extends the view-pager listener but overrides every callback, so paging happens
                // only through the explicit setCurrentItem call below.
                tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        viewPager.setCurrentItem(tab.getPosition());
                        selectedTab = tab.getPosition();

                        // Selected style: the badge gets a white background and the icon switches
                        // to its touched drawable; positions past 3 keep their icon.
                        final ImageView tabImage = (ImageView) tab.getCustomView().findViewById(R.id.tab_icon);
                        tabQuantityText = (TextView) tab.getCustomView().findViewById(R.id.quantity_tab_text);
                        tabQuantityText.setTextColor(ContextCompat.getColor(context, R.color.header));
                        tabQuantityText.setBackground(ContextCompat.getDrawable(context, R.drawable.select_white));

                        switch (selectedTab) {
                            case 0:
                                tabImage.setBackground(ContextCompat.getDrawable(context, R.drawable.photo_phone_phone));
                                tabImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                break;
                            case 1:
                                tabImage.setBackground(ContextCompat.getDrawable(context, R.drawable.photo_facebook_touched));
                                tabImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                break;
                            case 2:
                                tabImage.setBackground(ContextCompat.getDrawable(context, R.drawable.photo_instagram_touched));
                                tabImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                break;
                            case 3:
                                tabImage.setBackground(ContextCompat.getDrawable(context, R.drawable.photo_dropbox_touched));
                                tabImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                break;
                            default:
                                break;
                        }
                        // Each selection reloads its source, so switching back to a tab re-runs
                        // that source's permission or login check.
                        loadTab(tab.getPosition());
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        ((TextView) tab.getCustomView().findViewById(R.id.tab)).setTextColor(ContextCompat.getColor(context, R.color.black_transparent));
                        // Unselected style restores each tab's normal icon and gives the badge a
                        // stroke outline.
                        selectedTab = tab.getPosition();

                        ImageView tabImage = (ImageView) tab.getCustomView().findViewById(R.id.tab_icon);
                        switch (selectedTab) {
                            case 0:
                                tabImage.setBackground(ContextCompat.getDrawable(context, R.drawable.photo_phone_normal));
                                tabImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                break;
                            case 1:
                                tabImage.setBackground(ContextCompat.getDrawable(context, R.drawable.photo_facebook_normal));
                                tabImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                break;
                            case 2:
                                tabImage.setBackground(ContextCompat.getDrawable(context, R.drawable.photo_instagram_normal));
                                tabImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                break;
                            case 3:
                                tabImage.setBackground(ContextCompat.getDrawable(context, R.drawable.photo_dropbox_normal));
                                tabImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                break;
                            default:
                                break;
                        }

                        TextView quantity = (TextView) tab.getCustomView().findViewById(R.id.quantity_tab_text);
                        quantity.setTextColor(ContextCompat.getColor(context, R.color.header));
                        quantity.setBackground(ContextCompat.getDrawable(context, R.drawable.select_stroke));
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Continue needs at least one selected media key; the cart is cleared and a DP
                // product is added before the images are processed.
                if (AppState2.getInstance().getMediaKeys().size() > 0) {
                    AppState2.getInstance().clearCart();
                    AppState2.getInstance().addProduct("DP", null);
                    ArrayList<List<ProductModel>> imagesCart = AppState2.getInstance().getCart();
                    // The cart list is handed to the task, which edits the URLs of its
                    // ProductModel objects in place on the background thread.
                    new ImageProcessingTask().execute(imagesCart);

                } else {
                    MessageDialog.make(context, activity, "You must select atleast one image to proceed", MessageDialog.STYLE_DEFAULT).show();

                }

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Are you sure? Going back will reset your image selection.");
                builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Yes drops all three source loaders and every selection, then leaves the
                        // screen; getFragmentManager returns null when the fragment is no longer
                        // attached, and the pop is skipped in that case.
                        AppState2.getInstance().setUploadHandler((FacebookImageLoader) null);
                        AppState2.getInstance().setActionHandler((InstagramImageLoader) null);
                        AppState2.getInstance().setDialogHandler((DropboxImageLoader) null);
                        AppState2.getInstance().resetAllCheckedImages();
                        AppState2.getInstance().resetMediaPicker();

                        if (getFragmentManager() != null)
                            getFragmentManager().popBackStackImmediate();
                    }
                });
                // No does nothing; the dialog closes on its own.
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogout();
            }
        });


        return view;
    }

    /**
     * The first call builds the adapter with the four pages in tab order. Later calls, when the
     * view is rebuilt while this fragment object lives on, keep the existing pages and reload the
     * current tab instead.
     */
    private void setupViewPager(ViewPager viewpager) {

        if (pagerAdapter == null) {
            pagerAdapter = new TabPagerAdapter(getChildFragmentManager());

            pagerAdapter.addFragment(0, new DeviceFragment(), "Photos");
            pagerAdapter.addFragment(1, new FacebookFragment(), "Facebook");
            pagerAdapter.addFragment(2, new InstaFragment(), "Instagram");
            pagerAdapter.addFragment(3, new DropboxFragment(), "Dropbox");
        } else {
            loadTab(selectedTab);
        }

        // A limit of 3 keeps all four pages alive next to the current one, so the loaders can
        // reach any page through getItem.
        viewpager.setOffscreenPageLimit(3);
        viewpager.setAdapter(pagerAdapter);
    }

    /**
     * Builds a custom view for each of the four tabs, fills each badge from AppState2's count for
     * that type, and sums the counts for the header. Example: counts 2, 0, 3 and 1 show badges 2,
     * hidden, 3 and 1, and the header ends on the n_selected text with 6.
     */
    private void setupTabs(LayoutInflater inflater) {
        int rollUp = 0;
        for (int x = 0; x < 4; x++) {

            View tabView = inflater.inflate(R.layout.custom_tab, null);
            TextView tab = (TextView) tabView.findViewById(R.id.tab);
            TextView quantity = (TextView) tabView.findViewById(R.id.quantity_tab_text);
            rollUp += updateTabQuantity(quantity, x);
            updateQuantityText(rollUp);

            // The selected tab's badge becomes tabQuantityText, the target of later showTabBadge
            // calls.
            if (x == tabLayout.getSelectedTabPosition()) {
                tabQuantityText = quantity;
                tabQuantityText.setBackground(ContextCompat.getDrawable(context, R.drawable.select_white));
                tabView.findViewById(R.id.tab_icon).setBackground(ContextCompat.getDrawable(context, R.drawable.photo_phone_phone));
                ((ImageView) tabView.findViewById(R.id.tab_icon)).setScaleType(ImageView.ScaleType.CENTER_CROP);

            } else {
                tabView.findViewById(R.id.tab_icon).setBackgroundResource(tabIconsNormal[x]);
                ((ImageView) tabView.findViewById(R.id.tab_icon)).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }


            tabLayout.getTabAt(x).setCustomView(tabView);
        }
    }

    /**
     * Picks the header wording by count: 0 gives the no-selection text, 1 the singular text, and
     * any other value the plural text with the number; for example, 4 formats n_selected with 4.
     */
    private void updateQuantityText(int quantity) {
        switch (quantity) {
            case 0:
                quantityText.setText(getResources().getString(R.string.no_selected_mediapicker));
                break;
            case 1:
                String text = String.format(getResources().getString(R.string.one_selected_mediapicker), quantity);
                quantityText.setText(text);
                break;
            default:
                String defaultText = String.format(getResources().getString(R.string.n_selected_mediapicker), quantity);
                quantityText.setText(defaultText);
                break;
        }
    }

    /**
     * Reloads one source page. The device page needs no network; the three online pages show a
     * message instead when there is no connection; any other position does nothing.
     */
    public void loadTab(final int position) {
        switch (position) {
            case 0:
                loadDeviceTab(position);
                break;
            case 1:
                if (CommonUtils.isNetworkConnected(context))
                    loadFacebookTab(position);
                else
                    MessageDialog.make(context, activity, "No Internet Connection Found", MessageDialog.STYLE_DEFAULT).show();
                break;
            case 2:
                if (CommonUtils.isNetworkConnected(context))
                    loadInstagramTab(position);
                else
                    MessageDialog.make(context, activity, "No Internet Connection Found", MessageDialog.STYLE_DEFAULT).show();

                break;
            case 3:
                if (CommonUtils.isNetworkConnected(context))
                    loadDropboxTab(position);
                else
                    MessageDialog.make(context, activity, "No Internet Connection Found", MessageDialog.STYLE_DEFAULT).show();

                break;
        }
    }

    /**
     * getItem returns the same instance the adapter holds, so the permission check runs on the
     * live page.
     */
    private void loadDeviceTab(int position) {
        final DeviceFragment df = (DeviceFragment) pagerAdapter.getItem(position);
        df.checkStoragePermission();
    }

    /**
     * Facebook loading starts only when Facebook_Preferences holds a BOOLEAN entry that is true;
     * with no entry, enabled stays false and nothing happens. The loader is created once and kept
     * in AppState2; if one already exists, the page just updates its login button.
     */
    private void loadFacebookTab(final int position) {

        FacebookImageLoader.FacebookLoadListener fbListener = new FacebookImageLoader.FacebookLoadListener() {
            @Override
            public void onLoaded() {

                // The listener can fire after loading finishes, so the adapter and the page are
                // checked before use.
                if (pagerAdapter != null) {
                    FacebookFragment pf = (FacebookFragment) pagerAdapter.getItem(position);

                    if (pf != null)
                        pf.hideButtonIfLoggedIn();
                }
            }
        };
        final SharedPreferences fbPrefs = this.context.getSharedPreferences("Facebook_Preferences", Context.MODE_PRIVATE);
        boolean enabled = false;

        if (fbPrefs.contains("BOOLEAN")) {
            enabled = fbPrefs.getBoolean("BOOLEAN", true);
        }
        if (enabled) {
            CommonUtils.toggleLoadingDialog(getActivity(), View.VISIBLE);
            if (AppState2.getInstance().getUploadHandler() == null) {
                AppState2.getInstance().setUploadHandler(new FacebookImageLoader(this.context, this.activity));
                AppState2.getInstance().setFacebookLoadListener(fbListener);
            } else {
                FacebookFragment pf = (FacebookFragment) pagerAdapter.getItem(position);
                pf.hideButtonIfLoggedIn();
            }

        }
    }

    /**
     * Follows the Facebook pattern using Instagram_Preferences. The first visit builds the loader
     * from the client id, secret and callback URL resources and attaches a listener that registers
     * the page's root view once loading finishes; later visits register the root view directly.
     */
    private void loadInstagramTab(final int position) {
        InstagramImageLoader.InstagramLoadListener instaListener = new InstagramImageLoader.InstagramLoadListener() {
            @Override
            public void onLoaded() {
                InstaFragment instaFragment = (InstaFragment) pagerAdapter.getItem(position);
                instaFragment.registerRootView();
            }
        };

        final SharedPreferences instaPrefs = this.context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
        boolean enabled = false;

        if (instaPrefs.contains("BOOLEAN")) {
            enabled = instaPrefs.getBoolean("BOOLEAN", true);
        }
        if (enabled) {
            CommonUtils.toggleLoadingDialog(getActivity(), View.VISIBLE);
            if (AppState2.getInstance().getActionHandler() == null) {
                AppState2.getInstance().setActionHandler(new InstagramImageLoader(context, getActivity(),
                        getActivity().getResources().getString(R.string.insta_client_id),
                        getActivity().getResources().getString(R.string.insta_client_secret),
                        getActivity().getResources().getString(R.string.insta_callback_url)));
                AppState2.getInstance().attachActionListener(instaListener);
            } else {
                InstaFragment instaFragment = (InstaFragment) pagerAdapter.getItem(position);
                instaFragment.registerRootView();
            }
        }
    }

    /**
     * Dropbox uses a stored access-token instead of a flag, and without one the page is left as it
     * is. With a token, the login button is hidden at once, and a loader is created and given the
     * listener and token only if AppState2 has none yet.
     */
    private void loadDropboxTab(final int position) {
        DropboxImageLoader.DropboxLoadListener dbListener = new DropboxImageLoader.DropboxLoadListener() {
            @Override
            public void onLoaded() {
                DropboxFragment df = (DropboxFragment) pagerAdapter.getItem(position);
                df.hideLoginButtonAndRegisterView();

            }

            @Override
            public void onError(String errorMsg) {

            }
        };
        SharedPreferences sp = getActivity().getSharedPreferences("Dropbox_Preferences", Context.MODE_PRIVATE);
        String accessToken = sp.getString("access-token", null);

        if (accessToken != null) {
            DropboxFragment df = (DropboxFragment) pagerAdapter.getItem(position);
            df.hideLoginButton();
            CommonUtils.toggleLoadingDialog(getActivity(), View.VISIBLE);
            if (!AppState2.getInstance().hasDialogHandler()) {
                AppState2.getInstance().setDialogHandler(new DropboxImageLoader(context, this.activity));
                AppState2.getInstance().setDropboxLoadListener(dbListener, accessToken);
            } else {
                df.hideLoginButtonAndRegisterView();
            }
        }
    }

    /**
     * Shows the badge with this source type's count, or removes it from the layout when the count
     * is zero. Returns the count so setupTabs can total it.
     */
    private int updateTabQuantity(TextView quantityText, int type) {
        int tabValue = AppState2.getInstance().getTypeCount(type);
        if (tabValue > 0) {
            quantityText.setVisibility(View.VISIBLE);
            quantityText.setText(String.valueOf(tabValue));
        } else {
            quantityText.setVisibility(View.GONE);
        }

        return tabValue;
    }

    /**
     * Called when an image is picked. While the default count is zero, the header shows the number
     * of selected media keys, the type value is stored and the current tab's badge is refreshed.
     * Otherwise imageType itself is shown as the header count.
     */
    public void onItemSelected(int imageType, int tabType) {
        if (AppState2.getInstance().getDefaultCount() == 0) {
            updateQuantityText(AppState2.getInstance().getMediaKeys().size());


            if (AppState2.getInstance().getDefaultCount()==0) {
                AppState2.getInstance().setTypeValue(imageType, tabType);
                refreshTabBadge(tabType);
            }
        } else {
            updateQuantityText(imageType);
        }

    }

    /**
     * The count for tabType is drawn on tabQuantityText, the badge of the tab last selected.
     */
    private void refreshTabBadge(int tabType) {
        int tabValue = AppState2.getInstance().getTypeCount(tabType);
        showTabBadge(tabValue);
    }

    /**
     * Hides with INVISIBLE rather than the GONE used in updateTabQuantity, so the badge keeps its
     * space in the tab.
     */
    private void showTabBadge(int tabValue) {
        if (tabValue > 0) {
            tabQuantityText.setVisibility(View.VISIBLE);
            tabQuantityText.setText(String.valueOf(tabValue));
        } else {
            tabQuantityText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lets other classes re-run the load for the page the user is on.
     */
    public void refreshCurrentTab() {
        loadTab(selectedTab);
    }

    /**
     * Handles request code 2: if the first permission was granted and either fine or coarse
     * location is held, the store list opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                            || (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                        showStoresList();
                    }
                }
                break;
        }
    }

    /**
     * Navigates only when GPSTracker returns a location; otherwise nothing happens.
     * commitAllowingStateLoss lets the transaction run even after state was saved, and the back
     * stack entry lets the user return here with back.
     */
    private void showStoresList() {
        GPSTracker gpsTracker = new GPSTracker(activity);

        if (gpsTracker.getLocation() != null) {
            Double latitude = gpsTracker.getLatitude();
            Double longitude = gpsTracker.getLongitude();
            Log.d("GPS", "CheckForPermission: Your Location is - \nLat: " + gpsTracker.getLatitude() + "\nLong: " + gpsTracker.getLongitude());
            StoresListFragment storesListFragment = new StoresListFragment();

            getFragmentManager().beginTransaction()
                    .replace(R.id.setting_drawer_content_frame, storesListFragment)
                    .addToBackStack("Store_List_View").commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Returning here, for example from FujiIntegrationActivity, allows Continue to start that
        // activity again.
        fujiStarted = false;

        // Until the posted setup has run, the adapter and tabs don't exist, so a load would have
        // nothing to work on.
        if (tabsReady) {
            loadTab(selectedTab);
        }
    }

    /**
     * Saves remote images from the cart as local JPEG files off the main thread behind a modal
     * progress dialog, then moves on to FujiIntegrationActivity.
     */
    private class ImageProcessingTask extends AsyncTask {
        ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(context, 0);
            pd.setMessage("Processing.....");
            pd.setCancelable(false);
            pd.show();
            // The output folder is created on the main thread before doInBackground writes into
            // it.
            ensureFolderExists();
        }

        @Override
        protected Boolean doInBackground(Object[] objects) {
            // Each cart entry is a list of products that share one image: only the first product's
            // URL is read, and every product in the entry gets the new path.
            ArrayList<List<ProductModel>> imagesCart = (ArrayList) objects[0];
            for(int i = 0;i<imagesCart.size();i++){
                Log.d("PRINTAPP", "MediaPicker : ProductUploadUrl = "+imagesCart.get(i).get(0).getProductUrl());
                String url = imagesCart.get(i).get(0).getProductUrl();
                String extension = "";
                // The random five-character name is kept when the URL can't be split. Example:
                // .../album/beach.png gives extension png and name beach. A URL with no dot gives
                // the whole URL as the extension; the name split then throws and the random name
                // stays.
                String fileName = randomString(5);
                try {
                    extension = url.substring(url.lastIndexOf(".") + 1);
                    fileName = url.substring(url.lastIndexOf("/")+1, url.lastIndexOf("."));
                }catch (Exception e){

                }


                // Only PNG URLs and Dropbox content URLs are downloaded and converted; every other
                // entry keeps its remote URL.
                if(extension.equals("png") || url.contains("dropboxusercontent")){
                    Log.e("TAG", "Folder created");
                    try {


                        // get() blocks until Glide has loaded the bitmap, which is allowed here
                        // because this runs on the background thread; DiskCacheStrategy.ALL caches
                        // both the source and the decoded result on disk.
                        Bitmap m = Glide.with(activity).load(url).asBitmap().diskCacheStrategy(
                                DiskCacheStrategy.ALL
                        ).into(-1, -1).get();

                        // This is the same directory as folderPath, which ensureFolderExists
                        // created in onPreExecute. If an earlier image already wrote this file
                        // name, the cart index is added, so the later one does not replace it.
                        File folder = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_folder_name) + "/" + fileName + ".jpeg");
                        if (folder.exists()) {
                            folder = new File(folder.getParentFile(), fileName + "_" + i + ".jpeg");
                        }

                            FileOutputStream fos = new FileOutputStream(folder);

                            // Quality 100 is the highest JPEG setting.
                            m.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                        // Points every product in the entry at the local file, so the cart now
                        // refers to it instead of the remote URL.
                        for(int j = 0;j<imagesCart.get(i).size(); j++){
                            imagesCart.get(i).get(j).setProductUrl(folder.getAbsolutePath());

                        }


                    } catch (IOException | InterruptedException | ExecutionException e) {
                    }
                }
            }

            // Returns true regardless of outcome; an entry whose download or write failed with one
            // of the caught exceptions stays on its remote URL.
            return true;
        }

        @Override
        protected void onPostExecute(Object result) {
           onProcessed((Boolean) result);
        }

        /**
         * Dismisses the dialog, then starts FujiIntegrationActivity once if the network is up;
         * without network, only a message is shown.
         */
        protected void onProcessed(Boolean processed){
        if(pd.isShowing()) pd.dismiss();
        if (CommonUtils.isNetworkConnected(context)) {

            if(!fujiStarted){
                startActivity(new Intent(activity, FujiIntegrationActivity.class));
                fujiStarted = true;
            }
        } else
            MessageDialog.make(context, activity, "Network Unavailable", MessageDialog.STYLE_DEFAULT).show();

      }
    }

    /**
     * Holds the four page fragments itself and returns those same instances from getItem, which is
     * what lets the tab loaders cast and call them.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Inserting at a position works here because pages are added in order 0 to 3, each at the
         * current end of both lists.
         */
        public void addFragment(int position, Fragment fragment, String title) {
            fragments.add(position, fragment);
            titles.add(position, title);
        }

        /**
         * POSITION_UNCHANGED tells the ViewPager that pages never move or disappear, so it keeps
         * its existing pages on notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_UNCHANGED;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Yes logs out of the Facebook SDK, stores a false login flag, clears the three loaders and
     * all selections, and opens HomeActivity; No just cancels the dialog.
     */
    private void confirmLogout() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle("LOGOUT");
        alertDialogBuilder
                .setMessage("All you sure you want to logout?")
                .setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (LoginManager.getInstance() != null) {
                            LoginManager.getInstance().logOut();
                        }

                        saveLoginStatus(false);
                        AppState2.getInstance().setUploadHandler((FacebookImageLoader) null);
                        AppState2.getInstance().setActionHandler((InstagramImageLoader) null);
                        AppState2.getInstance().setDialogHandler((DropboxImageLoader) null);

                        AppState2.getInstance().resetAllCheckedImages();
                        AppState2.getInstance().resetMediaPicker();
                        Intent intent = new Intent(context, HomeActivity.class);
                        startActivity(intent);


                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * isLoggedIn sees the new value right away.
     */
    private void saveLoginStatus(boolean status) {
        SharedPreferences sharedPref = activity.getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(getResources().getString(R.string.login_status), status);
        editor.apply();
    }

    /**
     * Shows the logout control only when the saved login flag is true, and removes it from the
     * layout otherwise.
     */
    public void updateLogoutButton() {
        if (isLoggedIn())
            logoutButton.setVisibility(View.VISIBLE);
        else {
            logoutButton.setVisibility(View.GONE);
        }

    }

    /**
     * A missing flag counts as logged out.
     */
    private boolean isLoggedIn() {
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        return sharedPref.getBoolean(activity.getResources().getString(R.string.login_status), false);
    }

    /**
     * mkdirs also creates any missing parent folders.
     */
    private void ensureFolderExists() {

        File folder = new File(folderPath);

        if (!folder.exists()) {
            folder.mkdirs();
        }

    }

    /**
     * Builds a string of length characters, each picked from 36 characters (A to Z, then 0 to 9).
     * Math.random() times 36 lies in [0, 36), so the cast gives an index from 0 to 35.
     */
    public static String randomString(int length) {
        String alphanumerics = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "0123456789";
        StringBuilder randomString = new StringBuilder();
        //append a random character from the alphanumerics
        while (length-- != 0) {
            int character = (int) (Math.random() * alphanumerics.length());
            randomString.append(alphanumerics.charAt(character));
        }
        return randomString.toString();
    }
}
