/*
 * Acts as the entry screen, offering login, registration, a guest path or Continue. On creation it
 * initializes FacebookSdk and AppState2 and marks the order as not a guest order.
 * updateButtonVisibility reads stored login flags and shows either the three sign-in choices or
 * only Continue. It runs in onCreate and again on every onResume. The guest and Continue paths
 * both check the stored instruction flag to choose between InstructionViewActivity and
 * MainActivity. Back must be pressed twice to close the screen, and the second press also starts
 * BackgroundService.
 */
package com.welretec.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.welretec.android.R;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.checkout.InstructionLoader;
import com.welretec.android.service.BackgroundService;

public class HomeActivity extends BaseActivity {


    ProgressDialog progressDialog;

    Button registerButton, loginButton, continueButton;
    RelativeLayout guestButtonLayout;
    Double subtotal = 0.0, shippingFee = 0.0;
    private boolean loggedInAsGuest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.home_view);
        AppState2.getInstance().init();
        progressDialog = new ProgressDialog(this);

        loggedInAsGuest = false;
        // The guest flag is reset on every creation, so an earlier guest session does not carry
        // over.
        AppState2.getInstance().setGuestOrder(loggedInAsGuest);

        registerButton = (Button) findViewById(R.id.home_view_register_button);
        loginButton = (Button) findViewById(R.id.home_view_login_button);
        guestButtonLayout = (RelativeLayout) findViewById(R.id.guest_button_layout);
        continueButton = (Button) findViewById(R.id.home_view_continue_button);

        guestButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                continueAsGuest();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                HomeActivity.this.startActivity(new Intent(HomeActivity.this, SignUpViewActivity.class));
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loggedInAsGuest = false;
                AppState2.getInstance().setGuestOrder(loggedInAsGuest);

                HomeActivity.this.startActivity(new Intent(HomeActivity.this, LoginActivity.class));

                // Disabled so repeated taps cannot open more than one login screen. onResume
                // enables them again, and updateButtonVisibility only changes visibility.
                loginButton.setEnabled(false);
                registerButton.setEnabled(false);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check instructions status by shared preference
                SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.instruct_pref), MODE_PRIVATE);
                // Default value is false (or no instructions shown)
                Boolean dontShowInstruction = pref.getBoolean(getResources().getString(R.string.instruct_status), false);
                // If dontShowInstruction is true, don't show the instructions to the user again.
                if (dontShowInstruction) {
                    HomeActivity.this.startActivity(new Intent(HomeActivity.this, MainActivity.class));
                } else {
                    HomeActivity.this.startActivity(new Intent(HomeActivity.this, InstructionViewActivity.class));
                }

            }
        });
        updateButtonVisibility(this);
    }

    /**
     * Both branches load instructions through InstructionLoader and mark the order as a guest
     * order. They differ only in the screen opened, so instructions are loaded even when their
     * screen is skipped.
     */
    private void continueAsGuest()
    {
        SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.instruct_pref), MODE_PRIVATE);
        // Default value is false (or no instructions shown)
        Boolean dontShowInstruction = pref.getBoolean(getResources().getString(R.string.instruct_status), false);
        // If dontShowInstruction is true, don't show the instructions to the user again.
        if (dontShowInstruction)
        {
            InstructionLoader instructionLoader = new InstructionLoader(context, activity);
            instructionLoader.load();
            loggedInAsGuest = true;
            AppState2.getInstance().setGuestOrder(loggedInAsGuest);
            startActivity(new Intent(this, MainActivity.class));
        }
        else
        {
            InstructionLoader instructionLoader = new InstructionLoader(context, activity);
            instructionLoader.load();
            loggedInAsGuest = true;
            AppState2.getInstance().setGuestOrder(loggedInAsGuest);
            startActivity(new Intent(this, InstructionViewActivity.class));
        }
    }

    public void updateButtonVisibility(Activity activity) {

        SharedPreferences preferences = getSharedPreferences("Facebook_Preferences", 0);

        // If FBLOGINBOOL is stored, its value decides. For example, a stored false shows the
        // sign-in choices even when isLoggedIn is true. If it is absent but isLoggedIn is true,
        // getBoolean returns its default of true and only Continue shows. With neither, visibility
        // is left as it was.
        if (preferences.contains("FBLOGINBOOL") || isLoggedIn(activity)) {
            if (preferences.getBoolean("FBLOGINBOOL", true)) {
                loginButton.setVisibility(View.GONE);
                registerButton.setVisibility(View.GONE);
                guestButtonLayout.setVisibility(View.GONE);
                continueButton.setVisibility(View.VISIBLE);
            } else {
                loginButton.setVisibility(View.VISIBLE);
                registerButton.setVisibility(View.VISIBLE);
                guestButtonLayout.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the login_status flag from the pref_name preferences, treating a missing value as
     * logged out.
     */
    private boolean isLoggedIn(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences(
                activity.getResources().getString(R.string.pref_name), 0);
        return pref.getBoolean(activity.getResources()
                .getString(R.string.login_status), false);
    }
    /**
     * The count is never reset, so after the first toast any later Back press, however much later,
     * starts the service and finishes.
     */
    private int backPressCount = 0;
    @Override
    public void onBackPressed() {

        if (backPressCount >= 1)
        {
            final Intent backgroundService = new Intent(this.activity, BackgroundService.class);
            this.activity.startService(backgroundService);

            finish();
        }
        else {
            Toast.makeText(this, "Press the back button once again to close the application.", Toast.LENGTH_SHORT).show();
            backPressCount++;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // MultiDex is installed while the base context is attached, before code in this activity
        // loads classes from secondary dex files.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateButtonVisibility(this);
        // This re-enables the buttons that the login click disabled once the user returns here.
        loginButton.setEnabled(true);
        registerButton.setEnabled(true);
        Log.d("WELRETEC", "HomeActivity : onResume");
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d("WELRETEC", "HomeActivity : onPause");

    }



}
