/*
 * Lets the user log in to Facebook through the SDK's LoginButton, while the screen shows the app's
 * own login button; after a network check, a click on that button is forwarded to the SDK button.
 * onCreateView creates the CallbackManager and registers loginCallback on the SDK button, and
 * onActivityResult must pass results to that manager so the callback fires. A successful login
 * stores the token, writes a flag to the Facebook_Preferences store and asks the parent
 * MediaPickerViewFragment to load tab 1. The same flag hides the login button the next time the
 * view is created.
 */
package com.welretec.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.welretec.android.R;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.views.MessageDialog;

public class FacebookFragment extends BaseFragment {
    private CallbackManager callbackManager;
    private LoginButton facebookLoginButton;
    private Button loginButton;
    private View rootView;
    /**
     * Set from getParentFragment on each login click and used by the success callback, so the cast
     * requires this fragment to be nested in a MediaPickerViewFragment.
     */
    MediaPickerViewFragment mediaPickerFragment;

    private String logTag = FacebookFragment.class.getSimpleName();

    //called when activity result is obtained
    @Override
    public void onActivityResult(int reqCode, int rescode, Intent data) {
        super.onActivityResult(reqCode, rescode, data);
        // Without this forwarding the SDK never delivers the login result to loginCallback.
        callbackManager.onActivityResult(reqCode, rescode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.device_fragment, null);
        callbackManager = CallbackManager.Factory.create();
        loginButton = (Button) rootView.findViewById(R.id.fragment_login_button);
        facebookLoginButton = (LoginButton) rootView.findViewById(R.id.device_fragment_fb_login_button);
        rootView.findViewById(R.id.device_fragment_fb_login_button);

        setupFacebookLogin();

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!CommonUtils.isNetworkConnected(getContext())) {
                    MessageDialog.make(getContext(), getActivity(), "No Internet Connection Found", MessageDialog.TYPE_ERROR).show();
                }
                else {
                    mediaPickerFragment =(MediaPickerViewFragment)getParentFragment();

                    triggerLogin(rootView, loginButton);

                }
            }
        });


        SharedPreferences sharedpreferences = getContext().getSharedPreferences("Facebook_Preferences", Context.MODE_PRIVATE);
        // The flag is only ever written as true, so once any login has succeeded the button stays
        // hidden. The default of true passed to getBoolean is never reached, because contains is
        // checked first.
        if(sharedpreferences.contains("BOOLEAN")){

            if(sharedpreferences.getBoolean("BOOLEAN", true)){
                loginButton.setVisibility(View.GONE);
            }


        }
        return rootView;
    }

    /**
     * Hides the button and hands the view to AppState2 only when an upload handler has already
     * been set there.
     */
    public void hideButtonIfLoggedIn(){
        if(AppState2.getInstance().getUploadHandler() != null) {
            loginButton.setVisibility(View.GONE);
            AppState2.getInstance().showUploadView(rootView);
        }
    }




    void setupFacebookLogin() {
        facebookLoginButton.setReadPermissions("public_profile", "email", "user_photos");

        // setFragment makes the SDK start its login activity from this fragment, so the result
        // comes back through onActivityResult here.
        facebookLoginButton.setFragment(this);
        facebookLoginButton.registerCallback(callbackManager, loginCallback);
    }

    /**
     * Only clicks the SDK button, which runs the login with the permissions set in
     * setupFacebookLogin.
     */
    public void triggerLogin(View myView,Button loginButton){
        facebookLoginButton.performClick();
    }

    FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {
            if (loginResult.getAccessToken() != null) {
                Log.e(logTag, "fb SUCCESS");
                AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                SharedPreferences sharedpreferences = activity.getSharedPreferences("Facebook_Preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("BOOLEAN", true);
                editor.apply();


                mediaPickerFragment.loadTab(1);

            }
        }


        @Override
        public void onCancel() {
            Log.d(logTag, "cancel");
        }

        @Override
        public void onError(FacebookException e) {
            Log.e(logTag, e.toString());
            loginButton.setEnabled(true);
            Log.e("PrintApp", "onError: Facebook = " + e.getLocalizedMessage());
        }
    };


}
