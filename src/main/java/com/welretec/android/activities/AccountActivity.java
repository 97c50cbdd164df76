/*
 * Fills the profile page's name, email and phone views from the user data held in AppState2.
 */
package com.welretec.android.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.model.UserDataModel;

/**
 * The drawer's Profile page: the signed-in user's details as loaded into AppState2.
 */
public class AccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_view);

        UserDataModel user = AppState2.getInstance().getUserData();
        // With no user loaded, the views keep whatever text the layout gives them.
        if (user != null) {
            ((TextView) findViewById(R.id.account_name_text)).setText(user.getFirstName() + " " + user.getLastName());
            ((TextView) findViewById(R.id.account_email_text)).setText(user.getEmail());
            ((TextView) findViewById(R.id.account_phone_text)).setText(user.getPhone());
        }
    }
}
