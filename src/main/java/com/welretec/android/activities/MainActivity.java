/*
 * Hosts the app's main fragment area with a settings drawer, and handles back navigation and the
 * return from Dropbox sign-in. onCreate loads the drawer items via CheckoutDataLoader and locks
 * the end-side drawer closed, so only toggleDrawer opens it. It then places
 * ChoosePhotosViewFragment on the back stack as the first entry. onResume saves a newly issued
 * Dropbox token and refreshes whichever photo fragment is showing. onBackPressed pops fragments,
 * asking for confirmation on the media picker, or at the root chooses between finishing and
 * HomeActivity using the preference flags LoginActivity writes.
 */
package com.welretec.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dropbox.core.android.Auth;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.welretec.android.R;
import com.welretec.android.adapters.DrawerAdapter;
import com.welretec.android.checkout.AppState;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.checkout.CheckoutDataLoader;
import com.welretec.android.fragments.ChoosePhotosViewFragment;
import com.welretec.android.fragments.MediaPickerViewFragment;
import com.welretec.android.fragments.PickupOrderSummaryViewFragment;
import com.welretec.android.views.MessageDialog;

public class MainActivity extends BaseActivity {

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private AlertDialog.Builder alertBuilder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(this.getApplicationContext());

        setContentView(R.layout.setting_drawer);

        drawerLayout = (DrawerLayout) findViewById(R.id.settings_drawer_layout);
        // User swipes cannot open the drawer; toggleDrawer still opens and closes it in code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerList = (ListView) findViewById(R.id.setting_drawer_list);

        // The items must be loaded before DrawerAdapter is built from getItems().
        CheckoutDataLoader checkoutDataLoader = new CheckoutDataLoader(this);
        checkoutDataLoader.load();

//        Adds header to drawer
        ViewGroup header = (ViewGroup)getLayoutInflater().inflate(R.layout.settings_header, drawerList, false);
        // The non-selectable header takes list position 0, so the first adapter item arrives in
        // onItemClick as 1.
        drawerList.addHeaderView(header, null, false);

//        Adds adapter to drawer
        DrawerAdapter adapter = new DrawerAdapter(this, checkoutDataLoader.getItems());
        drawerList.setAdapter(adapter);

        /*
         * Used to identify each drawer item and its position
         */
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Positions include the header: 1 opens order status, 2 the cart, 3 the account
                // and 4 the terms. Any other position only gets highlighted.
                switch (i) {
                    case 1:
                        startActivity(new Intent(MainActivity.this, OrderStatusActivity.class));
                        break;
                    case 2:
                        // The cart fragment is shown only in debug mode; otherwise the user gets
                        // the "Cart is empty" message.
                        if (AppState2.getInstance().isDebugMode()) {
                            PickupOrderSummaryViewFragment fragment = new PickupOrderSummaryViewFragment();
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            // If a "Choose_cart_View" entry is on the back stack, entries above it
                            // are popped and it shows again. Otherwise a new fragment is added
                            // under that tag, unless a fragment with the tag already exists.
                            if (!fragmentManager.popBackStackImmediate("Choose_cart_View", 0)) {
                                if (fragmentManager.findFragmentByTag("Choose_cart_View") == null) {
                                    fragmentManager.beginTransaction()
                                            .replace(R.id.setting_drawer_content_frame, fragment, "Choose_cart_View")
                                            .addToBackStack("Choose_cart_View").commit();
                                }
                            }
                        }
                        else
                            MessageDialog.make(context, activity, "Cart is empty", MessageDialog.type).show();
                        break;
                    case 3:
                        startActivity(new Intent(MainActivity.this, AccountActivity.class));
                        break;
                    case 4:
                        startActivity(new Intent(MainActivity.this, TermsConditonsActivity.class));
                        break;
                }
                // Runs for every click, including positions with no case, and closes the drawer.
                highlightDrawerItem(i);
                Log.d("Position", String.valueOf(i));

            }
        });



        /*
            * setting navigation Drawer
            */
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.END);

        // The toggle refreshes the options menu whenever the drawer settles open or closed.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View view) {

                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);


//STARTUP FRAGMENT
        ChoosePhotosViewFragment fragment = new ChoosePhotosViewFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();

        /*
         * Begin the transaction of swapping generic fragment for the ChoosePhotosView fragment
         */
        fragmentManager.beginTransaction()
                .replace(R.id.setting_drawer_content_frame, fragment, "ChoosePhotosViewFragment")
                .addToBackStack("ChoosePhotosViewFragment").commit();



    }



    /* Called whenever we call invalidateOptionsMenu() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Highlighting item that was selected in the drawer
     * @param position
     */
    private void highlightDrawerItem(int position) {
        drawerList.setItemChecked(position, true);
        drawerLayout.closeDrawer(drawerList);
    }

    /**
     * Empty override, so setTitle calls leave the title unchanged.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
        // Runs after state restore, so the drawer indicator matches the restored drawer state.
        drawerToggle.syncState();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Passes the new configuration on so the drawer toggle stays in step with the device
        // configuration.
        drawerToggle.onConfigurationChanged(newConfig);

    }

    /**
     * Opens or closes the end-side drawer; with the drawer locked closed, this is how it is
     * opened.
     */
    public void toggleDrawer(){

        if(drawerLayout.isDrawerOpen(Gravity.END)){
            drawerLayout.closeDrawer(Gravity.END);
        }else{
            drawerLayout.openDrawer(Gravity.END);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, so a token issued while the Dropbox sign-in screen was in front is
        // picked up on return.
        syncDropboxToken();
    }

    @Override
    public void onBackPressed(){

       // With more than one entry, back pops a fragment (via handleBackStackPop) instead of
       // leaving the screen.
       if(getBackStackCount() > 1) {
            handleBackStackPop(getTopBackStackEntry().getName());
        }else{
            SharedPreferences sharedPreferences =
                    getSharedPreferences("Facebook_Preferences", MODE_PRIVATE);

            // At the root, back finishes when "FBLOGINBOOL" is absent and the email login flag is
            // false. Otherwise it checks that flag's value, and a missing key counts as true. For
            // example, an email user without "FBLOGINBOOL" goes to HomeActivity, while a stored
            // false leaves back doing nothing.
            if(!sharedPreferences.contains("FBLOGINBOOL") && !isUserLoggedIn(activity)){

                if(AppState2.getInstance().isGuestOrder() && sharedPreferences.contains("BOOLEAN")){
                    // The key's presence was checked just above, so the default true is never used
                    // here.
                    if(sharedPreferences.getBoolean("BOOLEAN", true)){
                        // Guest orders that went through Facebook login are logged out of Facebook
                        // before the activity finishes.
                        LoginManager.getInstance().logOut();
                    }

                }
                finish();

            }else if(sharedPreferences.getBoolean("FBLOGINBOOL", true)){
                Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                startActivity(intent);

            }

        }
    }



    /**
     * Reads the login_status flag from the pref_name preferences; it is false when the key is
     * missing.
     */
    private boolean isUserLoggedIn(Activity activity){
        return activity.getSharedPreferences(activity.getResources()
                .getString(R.string.pref_name), Context.MODE_PRIVATE).getBoolean(activity
                .getResources().getString(R.string.login_status), false);
    }

    private void syncDropboxToken(){
        SharedPreferences sharedPreferences =
                getSharedPreferences("Dropbox_Preferences", MODE_PRIVATE);
        // Acts only while no token is stored. Auth.getOAuth2Token gives a token after a completed
        // sign-in and null otherwise.
        if(sharedPreferences.getString("access-token", null) == null){
            String accessToken = Auth.getOAuth2Token(); //generate Access Token
            if (accessToken != null) {
                // The token goes to AppState and to preferences only when a coupon is applied. The
                // fragments below are refreshed in either case.
                if(AppState2.getInstance().isCouponApplied()){
                    /*
                     * Set access token to global Access Token
                     */
                    AppState.setAccessToken(accessToken);

                    /*
                     * Store access token in Dropbox Preferences
                     */
                    sharedPreferences.edit()
                            .putString("access-token", accessToken)
                            .apply();

                    /*
                     * Store the status of retrieving the access token for Dropbox at current stage
                     */
                    sharedPreferences.edit()
                            .putBoolean("BOOLEAN", true)
                            .apply();
                }
                // Only one fragment is refreshed: the media picker if it is present, else the
                // photo chooser's Dropbox button.
                if (getSupportFragmentManager().findFragmentByTag(MediaPickerViewFragment.class
                        .getSimpleName()) != null){
                    /*
                     * Refresh Dropbox photo list
                     */
                    ((MediaPickerViewFragment) getSupportFragmentManager()
                            .findFragmentByTag(MediaPickerViewFragment.class.getSimpleName()))
                            .refreshCurrentTab();
                }
                else if (getSupportFragmentManager().findFragmentByTag((ChoosePhotosViewFragment.class
                        .getSimpleName())) != null){
                    ((ChoosePhotosViewFragment) getSupportFragmentManager()
                            .findFragmentByTag(ChoosePhotosViewFragment.class.getSimpleName()))
                            .refreshDropboxButton();
                }
            }
        }
    }


    private void handleBackStackPop(String fragmentName){
        // The top back-stack entry's name is compared with the fragment's simple class name.
        if (fragmentName.equals(MediaPickerViewFragment.class.getSimpleName())){
            /*
             * Warn user of lost selection before complete
             */
            alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage("Are you sure? Going back will reset your image selection.");
            alertBuilder.setPositiveButton("yes",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    /*
                     * Reset ImageLoader's
                     */
                    AppState2.getInstance().setUploadHandler(null);
                    AppState2.getInstance().setActionHandler(null);
                    AppState2.getInstance().setDialogHandler(null);

                     /*
                     * Reset All Images from Checked State
                     */
                    AppState2.getInstance().resetAllCheckedImages();
                    AppState2.getInstance().resetMediaPicker();

                    /**
                     * Call Pop BackStack
                     */
                    MainActivity.this.popBackStack();
                }
            });

            alertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    /*
                     *DoNothing
                     */

                }
            });
            AlertDialog dialog = alertBuilder.create();
            dialog.show();
        }
        else if(getBackStackCount() == 1){
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent).startActivities();
            popBackStack();
        }
        else {
            popBackStack();
        }
    }
}
