/*
 * Screen where the user links Facebook, Instagram and Dropbox as photo sources and then moves on
 * to the media picker. Login state for each service is kept in its own SharedPreferences file, and
 * refreshLoginButtons restyles each button from that file's "BOOLEAN" key. Facebook login runs
 * through an SDK LoginButton whose results reach onActivityResult and are passed to
 * callbackManager, while an AccessTokenTracker reacts when the token is cleared. Shared app state
 * lives in AppState2, which the login and logout paths update or reset; the logout icon ends the
 * whole app session.
 */
package com.welretec.android.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.dropbox.core.android.Auth;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.welretec.android.R;
import com.welretec.android.activities.HomeActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.checkout.FacebookImageLoader;
import com.welretec.android.checkout.InstagramImageLoader;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.views.MessageDialog;

public class ChoosePhotosViewFragment extends BaseFragment {

    private Button facebookButton;
    private Button instaButton;
    private Button dropboxButton;
    /**
     * SDK button that facebookButton clicks on the user's behalf, so the SDK runs its own login
     * flow.
     */
    private LoginButton facebookLoginButton;
    /**
     * Created in onCreateView; setupFacebookLogin registers the callback on it and
     * onActivityResult feeds it results, so it must exist before either runs.
     */
    private CallbackManager callbackManager;
    private String tag = "TAG";
    private ImageView logoutButton;
    /**
     * Started in initAccessTokenTracker and stopped in onDestroyView.
     */
    private AccessTokenTracker accessTokenTracker;

    public ChoosePhotosViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view itself.
        final View choosePhotosRootView = inflater.inflate(R.layout.choose_photos_view, container, false);

        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Must exist before setupFacebookLogin, which registers facebookCallback with it.
        callbackManager = CallbackManager.Factory.create();

        initAccessTokenTracker();

        Button continueButton = (Button) choosePhotosRootView.findViewById(R.id.choose_photos_view_continue_button);
        ImageView backButton = (ImageView) choosePhotosRootView.findViewById(R.id.choose_photos_back_button);
        logoutButton = (ImageView) choosePhotosRootView.findViewById(R.id.choose_photos_logout_button);

        facebookLoginButton = (LoginButton) choosePhotosRootView.findViewById(R.id.choose_photos_fb_login);

        // Needs logoutButton, so it runs after that lookup; the icon shows only when the app login
        // flag is true.
        updateLogoutButtonVisibility();

        instaButton = (Button) choosePhotosRootView.findViewById(R.id.insta_choose_button);
        facebookButton = (Button) choosePhotosRootView.findViewById(R.id.facebook_choose_button);
        dropboxButton = (Button) choosePhotosRootView.findViewById(R.id.dropbox_choose_button);

        // Runs after facebookLoginButton is found, since it configures that view.
        setupFacebookLogin();

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // Each service click checks the network first and only shows a message when
                // offline, so no login flow starts.
                if (!CommonUtils.isNetworkConnected(context)) {
                    MessageDialog.create(context, activity, "No Internet Connection Found", MessageDialog.DEFAULT_TYPE).show();
                } else {
                    // Forwards the click to the SDK button, which starts login with the
                    // permissions set in setupFacebookLogin.
                    facebookLoginButton.performClick();
                }
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });

        instaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {

                //turn off so user doesn't enter twice
                instaButton.setEnabled(false);

                //first check for network
                if (!CommonUtils.isNetworkConnected(context)) {
                    MessageDialog.create(context, activity, "No Internet Connection Found", MessageDialog.DEFAULT_TYPE).show();
                    // No flow starts on this path, so the button is re-enabled here.
                    instaButton.setEnabled(true);
                } else {

                    final SharedPreferences preferences = activity.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
                    // Key present means a stored Instagram login: true offers logout, false does
                    // nothing here. Key absent means no login, so the auth dialog starts.
                    if (preferences.contains("BOOLEAN")) {
                        if (preferences.getBoolean("BOOLEAN", true)) {
                            showInstagramLogoutDialog();
                        }
                    } else {
                        // Client id, client secret and callback URL come from string resources.
                        InstagramImageLoader instagramImageLoader = new InstagramImageLoader(context, activity, getActivity().getResources().getString(R.string.insta_client_id), getActivity().getResources().getString(R.string.insta_client_secret), getActivity().getResources().getString(R.string.insta_callback_url));
                        instagramImageLoader.setCallback(new InstagramImageLoader.InstagramCallback() {
                            @Override
                            public void onAuthenticated() {

                                // Stores the login flag that refreshLoginButtons and the next
                                // click read.
                                SharedPreferences.Editor edit = activity.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE).edit();
                                edit.putBoolean("BOOLEAN", true);
                                edit.apply();

                                // Restyles all three buttons, so the Instagram one now shows
                                // logout styling.
                                refreshLoginButtons();
                            }

                            @Override
                            public void onFailed(String message) {
                            }
                        });
                        instagramImageLoader.showAuthDialog();
                    }
                }
            }
        });

        dropboxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!CommonUtils.isNetworkConnected(context)) {
                    MessageDialog.create(context, activity, "No Internet Connection Found", MessageDialog.DEFAULT_TYPE).show();
                } else {
                    SharedPreferences preferences = getActivity()
                            .getSharedPreferences("Dropbox_Preferences", Context.MODE_PRIVATE);

                    // No stored token means Dropbox is not linked, so OAuth starts; a stored token
                    // offers logout instead.
                    if (preferences.getString("access-token", null) == null) {

                        // Flag is set before leaving for the OAuth screen; the Dropbox logout
                        // dialog sets it back to false.
                        AppState2.getInstance().setCouponApplied(true);
                        Auth.startOAuth2Authentication(getActivity(), getString(R.string.dropbox_app_key));
                    } else {
                        showDropboxLogoutDialog();
                    }
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPickerViewFragment mediaPickerViewFragment = new MediaPickerViewFragment();
                // Replaces the content frame and adds the change to the back stack, so pressing
                // back returns to this screen.
                getFragmentManager().beginTransaction().replace(R.id.setting_drawer_content_frame, mediaPickerViewFragment, "MediaPickerViewFragment").addToBackStack("MediaPickerViewFragment").commit();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        // Final styling pass, placed after all three buttons are found because refreshLoginButtons
        // touches each of them.
        refreshLoginButtons();
        return choosePhotosRootView;
    }

    void setupFacebookLogin(){
        // Permissions asked for when the SDK login runs.
        facebookLoginButton.setReadPermissions("public_profile", "email", "user_photos");
        // Makes the SDK start its login from this fragment, so the result comes back to this
        // fragment's onActivityResult.
        facebookLoginButton.setFragment(this);
        facebookLoginButton.registerCallback(callbackManager, facebookCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing every result to callbackManager is what delivers Facebook login outcomes to
        // facebookCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshLoginButtons() {
        // Each service has its own prefs file; the int argument is passed along unchanged.
        SharedPreferences fbPrefs = activity.getSharedPreferences("Facebook_Preferences", Context.MODE_PRIVATE);
        updateLoginButton(facebookButton, fbPrefs, 0);

        SharedPreferences instaPrefs = activity.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
        updateLoginButton(instaButton, instaPrefs, 1);

        SharedPreferences dropboxPrefs = activity.getSharedPreferences("Dropbox_Preferences", Context.MODE_PRIVATE);
        updateLoginButton(dropboxButton, dropboxPrefs, 2);
    }

    private void logoutFacebookIfNeeded(){
        final SharedPreferences fbPrefs = activity.getSharedPreferences("Facebook_Preferences", Context.MODE_PRIVATE);
        // Only a stored FBLOGINBOOL can trigger the full reset, and onSuccess writes it only for
        // non-guest orders.
        if (fbPrefs.contains("FBLOGINBOOL")) {
            // Runs when the flag is true, or when the upload state is ready even though the flag
            // is false; a false flag with no ready upload does nothing.
            if (fbPrefs.getBoolean("FBLOGINBOOL", true) || AppState2.getInstance().isUploadReady()) {
                AppState2.getInstance().setUploadEnabled(false);
                AppState2.getInstance().reset();
                SharedPreferences.Editor editor = fbPrefs.edit();
                editor.clear();
                editor.apply();
                
                // Non-guest users are sent to HomeActivity after the reset; guest orders get no
                // navigation.
                if (!AppState2.getInstance().isGuestOrder()){
                    Intent intent = new Intent(activity.getBaseContext(), HomeActivity.class);
                    activity.startActivity(intent);
                }
            }
        } else {
            // Without FBLOGINBOOL the prefs are just wiped, which removes "BOOLEAN" so the button
            // shows login styling again.
            SharedPreferences.Editor editor = fbPrefs.edit();
            editor.clear();
            editor.apply();
        }
    }

    /**
     * Three cases: key true gives logout styling, key false leaves the button unchanged, key
     * absent gives login styling.
     */
    private void updateLoginButton(Button btn, SharedPreferences prefs, int button){
        if (prefs.contains("BOOLEAN")) {
            if (prefs.getBoolean("BOOLEAN", true)) {
                btn.setBackground(ContextCompat.getDrawable(context, R.drawable.logout_kik));
                btn.setText(context.getString(R.string.log_out));
                btn.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
        } else {
            btn.setBackground(ContextCompat.getDrawable(context, R.drawable.login_kik));
            btn.setText(activity.getString(R.string.login));
            btn.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
    }

    /**
     * Field initializer, so it exists before setupFacebookLogin registers it during onCreateView.
     */
    FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {


        @Override
        public void onSuccess(LoginResult result) {


            // A result with no token changes nothing.
            if(result.getAccessToken() != null) {

                Log.e(tag,"fb SUCCESS");

                // Makes the new token the SDK's current one.
                AccessToken.setCurrentAccessToken(result.getAccessToken());

                //Store some prefs & shit
                SharedPreferences fbPrefs = activity.getSharedPreferences("Facebook_Preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = fbPrefs.edit();
                edit.putBoolean("BOOLEAN", true);
                // FBLOGINBOOL is written only for non-guest orders, and it is what
                // logoutFacebookIfNeeded checks later.
                if (!AppState2.getInstance().isGuestOrder()) edit.putBoolean("FBLOGINBOOL", true);
                edit.apply();


                // Only when no upload handler exists: a FacebookImageLoader is set, the upload is
                // cancelled through AppState2, and the handler is cleared again, so it ends null
                // as it started.
                if (AppState2.getInstance().getUploadHandler() == null) {
                    AppState2.getInstance().setUploadHandler(new FacebookImageLoader(context, activity));
                    AppState2.getInstance().cancelUpload();
                    AppState2.getInstance().setUploadHandler(null);
                }

                // "BOOLEAN" is now true, so the Facebook button switches to logout styling.
                refreshLoginButtons();
            }
        }

        @Override
        public void onCancel() {
            Log.d(tag, "cancel");
        }

        @Override
        public void onError(FacebookException error) {
            Log.e(tag, error.toString());
            //set to enabled to allow user to attempt to log in.
            facebookLoginButton.setEnabled(true);
            Log.e("Welretec", "onError: Facebook = " + error.getLocalizedMessage());
        }
    };


    /**
     * Only a cleared token is handled: a null current token runs the Facebook reset and then
     * restyles the Facebook button from the changed prefs.
     */
    private void initAccessTokenTracker() {
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(final AccessToken oldAccessToken, AccessToken currentAccessToken) {

                if (currentAccessToken == null) {
                    logoutFacebookIfNeeded();

                    SharedPreferences fbPrefs = context.getSharedPreferences("Facebook_Preferences", Context.MODE_PRIVATE);
                    updateLoginButton(facebookButton, fbPrefs, 0);
                }
            }
        };
        // A new tracker starts on each onCreateView, so onDestroyView must stop it or trackers
        // from old views would keep calling back.
        accessTokenTracker.startTracking();
    }

    @Override
    public void onDestroyView() {
        // The null check covers a view destroyed before a tracker was made; nulling releases the
        // old tracker.
        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
            accessTokenTracker = null;
        }
        super.onDestroyView();
    }


    /**
     * Both answers re-enable instaButton, which the Instagram click disabled.
     */
    private void showInstagramLogoutDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setMessage("Logout from Instagram?");

        alert.setPositiveButton("yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences instagramPrefs = activity.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = instagramPrefs.edit();
                // Clearing removes "BOOLEAN", so updateLoginButton finds the key absent and shows
                // login styling.
                editor.clear();
                editor.apply();

                instaButton.setEnabled(true);

                AppState2.getInstance().reset();

                updateLoginButton(instaButton, instagramPrefs, 1);

            }
        });


        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                instaButton.setEnabled(true);

            }
        });

        alert.create().show();
    }


    private void showDropboxLogoutDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setMessage("Logout from Dropbox?");

        alert.setPositiveButton("yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = activity.getSharedPreferences("Dropbox_Preferences", Context.MODE_PRIVATE);
                // Clearing also drops "access-token", so the next Dropbox click starts OAuth
                // again.
                prefs.edit().clear().apply();

                updateLoginButton(dropboxButton, prefs, 2);

                // Reverses the flag that the Dropbox click sets before OAuth.
                AppState2.getInstance().setCouponApplied(false);

                AppState2.getInstance().reset();
            }
        });


        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dropboxButton.setEnabled(true);
            }
        });

        alert.create().show();
    }

    /**
     * Public so code outside this class can restyle the Dropbox button from the current prefs; it
     * needs onCreate and onCreateView to have run, since it uses activity and dropboxButton.
     */
    public void refreshDropboxButton() {
        SharedPreferences prefs = activity.getSharedPreferences("Dropbox_Preferences", Context.MODE_PRIVATE);
        updateLoginButton(dropboxButton, prefs, 2);
    }

    /**
     * Public way to re-enable instaButton; the click path that opens the auth dialog leaves it
     * disabled.
     */
    public void enableInstaButton(){
        instaButton.setEnabled(true);
    }

    /**
     * Logs out of the whole app: Facebook logout, app login flag set to false, then HomeActivity
     * starts and this activity finishes.
     */
    private void showLogoutDialog(){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("LOGOUT");
        alertDialog.setMessage("All you sure you want to logout?");
        alertDialog.setCancelable(true);

        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {

                if (LoginManager.getInstance() != null){
                    LoginManager.getInstance().logOut();
                }

                // Writes false so isLoggedIn returns false and the logout icon hides on the next
                // check.
                setLoginStatus(false);
                startActivity(new Intent(context, HomeActivity.class));
                // Finishing after startActivity removes this activity, so back does not return to
                // it.
                activity.finish();
            }
        });
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();

    }

    private void setLoginStatus(boolean status){
        // Uses the app-wide prefs file and key from string resources, the same pair isLoggedIn
        // reads.
        SharedPreferences preferences = activity.getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getResources().getString(R.string.login_status),status);
        editor.apply();
    }

    public void updateLogoutButtonVisibility(){
        if (isLoggedIn())
            logoutButton.setVisibility(View.VISIBLE);
        else
            logoutButton.setVisibility(View.GONE);
    }

    private boolean isLoggedIn(){
            SharedPreferences preferences =
                activity.getSharedPreferences(activity.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        // A missing key counts as logged out.
        return preferences.getBoolean(activity.getResources().getString(R.string.login_status), false);
    }
}
