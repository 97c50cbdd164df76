/*
 * Shows a login button that, with a network connection, creates an InstagramImageLoader from the
 * client id, client secret and callback URL in resources and opens its auth dialog; without a
 * connection it shows an error dialog. On authentication, the loader becomes AppState2's action
 * handler, the button is hidden and a flag is saved in Instagram_Preferences. A load listener then
 * passes the root view to AppState2 when the loader reports it has loaded. The saved flag hides
 * the button on later view creation, and registerRootView lets other code pass the view to
 * AppState2 directly.
 */
package com.welretec.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welretec.android.R;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.checkout.InstagramImageLoader;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.views.MessageDialog;

public class InstaFragment extends BaseFragment {

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =inflater.inflate(R.layout.device_fragment, null);
        // Declared final so the anonymous callbacks can hide the button after authentication.
        final Button loginButton = (Button) rootView.findViewById(R.id.fragment_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.isNetworkConnected(context)) {
                    MessageDialog.make(context, activity, "No Internet Connection Found", MessageDialog.TYPE_ERROR).show();
                } else {
                    final InstagramImageLoader instagramImageLoader = new InstagramImageLoader(context, activity, activity.getResources().getString(R.string.insta_client_id),
                            activity.getResources().getString(R.string.insta_client_secret),
                            activity.getResources().getString(R.string.insta_callback_url));

                    instagramImageLoader.setCallback(new InstagramImageLoader.InstagramCallback() {
                        @Override
                        public void onAuthenticated() {
                            AppState2.getInstance().setActionHandler(instagramImageLoader);
                            loginButton.setVisibility(View.GONE);
                            SharedPreferences sharedpreferences = context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putBoolean("BOOLEAN", true);
                            editor.apply();
                            AppState2.getInstance().attachActionListener(new InstagramImageLoader.InstagramLoadListener() {
                                @Override
                                public void onLoaded() {
                                    AppState2.getInstance().onActionView(rootView);
                                }
                            });
                        }

                        // A failed authentication does nothing and the button stays visible, so
                        // another tap builds a new loader and opens a new dialog.
                        @Override
                        public void onFailed(String error) {

                        }
                    });
                    instagramImageLoader.showAuthDialog();
                }
            }
        });

        SharedPreferences sharedpreferences = context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
        if(sharedpreferences.contains("BOOLEAN")){
            // Reached only after contains is true, so the default of true has no effect; the flag
            // is only ever written as true in this file.
            if(sharedpreferences.getBoolean("BOOLEAN", true)){
                loginButton.setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    /**
     * Requires onCreateView to have run first, or a null view is passed to AppState2.
     */
    public void registerRootView(){
        AppState2.getInstance().onActionView(rootView);
    }
}
