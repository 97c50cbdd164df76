/*
 * Shows a login button that, when the device has a network connection, sets the coupon flag in
 * AppState2 and starts the Dropbox OAuth2 flow with the app key from string resources; with no
 * connection it shows an error dialog instead. The inflated view and the button are kept in fields
 * so that later calls can hide the button and hand the view to AppState2.
 */
package com.welretec.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dropbox.core.android.Auth;
import com.welretec.android.R;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.views.MessageDialog;

public class DropboxFragment extends BaseFragment {

    private Button loginButton;
    private View rootView;


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters on the root of device_fragment are not
        // applied.
        rootView = inflater.inflate(R.layout.device_fragment, null);
        loginButton = (Button) rootView.findViewById(R.id.fragment_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.isNetworkConnected(context)) {
                    MessageDialog.make(context, activity, "No Internet Connection Found", MessageDialog.TYPE_ERROR).show();
                } else {
                    AppState2.getInstance().setCouponApplied(true);
                    Auth.startOAuth2Authentication(activity, getString(R.string.dropbox_app_key));
                }
            }
        });

        return rootView;
    }

    /**
     * Both hide methods require onCreateView to have run first, since loginButton and rootView are
     * set only there.
     */
    public void hideLoginButton(){
        loginButton.setVisibility(View.GONE);
    }

    public void hideLoginButtonAndRegisterView(){
        loginButton.setVisibility(View.GONE);
        AppState2.getInstance().showDialogView(rootView);
    }

}
