/*
 * Runs the login screen, where a user signs in with email and password or with Facebook, then
 * sends them on to the next screen. The email path checks the fields with InputValidator and
 * passes them to LoginController. The Facebook path has the visible button disable itself and
 * click the hidden LoginButton, whose listener registers the result callback. The SDK result comes
 * back through onActivityResult into callbackManager, and onSuccess writes flags to
 * "Facebook_Preferences" before navigateAfterLogin picks the next activity. An AccessTokenTracker
 * started in onCreate and stopped in onDestroy wipes those flags when the token becomes null.
 */
package com.welretec.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.welretec.android.R;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.checkout.FacebookImageLoader;
import com.welretec.android.checkout.InstructionLoader;
import com.welretec.android.checkout.LoginController;
import com.welretec.android.network.ApiUrlBuilder;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.utils.InputValidator;
import com.welretec.android.views.MessageDialog;
import com.welretec.android.views.PSButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Static, so one value is shared by every LoginActivity instance for the life of the process.
     */
    static boolean loginSuccess = false;
    Button cancelButton;
    private ProgressDialog progressDialog;
    private final List<Double> amounts = new ArrayList<>();
    int requestCode = 4;
    private CallbackManager callbackManager;
    private LoginButton facebookLoginButton;
    private PSButton facebookButton;
    /**
     * Set to false in onCreate and in navigateAfterLogin, and that false is what
     * navigateAfterLogin passes to AppState2.setGuestOrder.
     */
    private boolean loginInProgress;
    private EditText emailEditText, passwordEditText;
    private Button loginButton;
    /**
     * Handled as an AsyncTask by the lifecycle methods: onPause cancels it while RUNNING, and
     * onResume executes it only while it is still PENDING.
     */
    private ApiUrlBuilder loginTask;
    private JSONObject userJson = new JSONObject();
    private AccessTokenTracker accessTokenTracker;
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // Initialized before setContentView because the layout inflates a Facebook LoginButton,
        // and before CallbackManager is created.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        setContentView(R.layout.login_view);

        // Spinner dialog that showConnectionError dismisses.
        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setMessage("Loading");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Receives the Facebook login result from onActivityResult and dispatches it to the
        // callback that loginWithFacebook registers.
        callbackManager = CallbackManager.Factory.create();

        loginButton = (Button) findViewById(R.id.login_view_login_button);
        cancelButton = (Button) findViewById(R.id.login_view_cancel_button);
        emailEditText = (EditText) findViewById(R.id.login_view_email_edit_text);
        passwordEditText = (EditText) findViewById(R.id.login_view_password_edit_text);
        TextView resetPasswordLinkTextBox = (TextView) findViewById(R.id.login_view_resetPassword_button);
        ImageView backButtonLink = (ImageView) findViewById(R.id.login_back_button);


        facebookButton =(PSButton) findViewById(R.id.login_view_fb_button);
        facebookLoginButton = (LoginButton) findViewById(R.id.dialog_login_view_fb_login);
        // Every click on the hidden LoginButton, including the programmatic one from
        // facebookButton, sets the read permissions and registers the result callback again.
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View view) {
        loginWithFacebook(view);
    }
});
         // Looks up the same view as cancelButton, so the listener set on c at the end of onCreate
         // replaces the earlier cancelButton listener; both start HomeActivity.
         Button c = (Button) findViewById(R.id.login_view_cancel_button);
        // Tracking must start here so a Facebook logout during this screen clears the stored
        // flags; onDestroy stops it.
        startAccessTokenTracker();
        loginInProgress = false;



        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection the Facebook flow is never started, and a dialog is shown
                // instead.
                if (isNetworkAvailable()) {

                    // Blocks repeated taps while the Facebook flow is open. onCancel and onError
                    // enable it again; after a successful login it stays disabled.
                    facebookButton.setEnabled(false);

                    // Routes through the hidden LoginButton, whose listener runs
                    // loginWithFacebook.
                    facebookLoginButton.performClick();

                } else {

                    showConnectionError();
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                startActivity(intent);

            }
        });


        resetPasswordLinkTextBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ResetPasswordActivity.class));
            }
        });

        /**
         * Called when the focus changes on the EmailEditText
         */
      emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation runs only when the email field loses focus. An empty field gets red
                // hints and a dialog. A non-empty but invalid address also clears both fields.
                if (!hasFocus) {
                    //Validate if edittext is not empty
                    if (InputValidator.isNotEmpty(emailEditText.getText().toString())) {
                        //Validate Email
                        if (!InputValidator.isValidEmail(emailEditText.getText().toString())) {
                            MessageDialog.make(context,
                                    activity,
                                    "Invalid Email",
                                    MessageDialog.type).show();

                            // Clearing both fields makes the red hint colour set below visible in
                            // each of them.
                            emailEditText.getText().clear();
                            passwordEditText.getText().clear();
                            emailEditText.setHintTextColor(getResources().getColor(R.color.error_red));
                            passwordEditText.setHintTextColor(getResources().getColor(R.color.error_red));
                        }
                    } else {
                        emailEditText.setHintTextColor(getResources().getColor(R.color.error_red));
                        passwordEditText.setHintTextColor(getResources().getColor(R.color.error_red));
                        MessageDialog.make(context,
                                activity,
                                "Email Field cannot be empty",
                                MessageDialog.type).show();
                    }

                } else {
                    // On regaining focus the typed-text colour returns to the normal primary
                    // colour; the hint colour is left as it was.
                    emailEditText.setTextColor(getResources().getColor(R.color.text_light_background_primary));
                    passwordEditText.setTextColor(getResources().getColor(R.color.text_light_background_primary));
                }
            }
        });




        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If the email field is filled
                if (InputValidator.isNotEmpty(emailEditText.getText().toString())) {
                        // Because of the short-circuit, isEmailValid runs only when the password
                        // is non-empty. With a bad address, its own "Invalid Email" dialog is
                        // shown and then this branch's dialog follows.
                        if (InputValidator.isNotEmpty(passwordEditText.getText().toString()) && isEmailValid()) {

                            // The login request itself is handed to LoginController, built with
                            // this activity and the context from BaseActivity.
                            LoginController lg = new LoginController(LoginActivity.this, context);
                            lg.login(emailEditText.getText().toString(), passwordEditText.getText().toString());


                        } else {
                            emailEditText.getText().clear();
                            passwordEditText.getText().clear();
                            emailEditText.setHintTextColor(getResources().getColor(R.color.error_red));
                            passwordEditText.setHintTextColor(getResources().getColor(R.color.error_red));
                            MessageDialog.make(context,
                                    LoginActivity.this,
                                    "Enter valid Email and Password",
                                    MessageDialog.type).show();
                        }
                    }
                else {
                    emailEditText.setHintTextColor(getResources().getColor(R.color.error_red));
                    passwordEditText.setHintTextColor(getResources().getColor(R.color.error_red));
                    MessageDialog.make(context,
                            LoginActivity.this,
                            "Email Field cannot be empty",
                            MessageDialog.type).show();
                }
            }
        });

        /*
         * Back Button
         */
        backButtonLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                startActivity(intent);

            }
        });

        c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                startActivity(intent);

            }
        });

    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d("LOGIN", "onPause: ");


        // A cancelled task never returns to PENDING, so onResume will not execute it again.
        if(loginTask !=null && loginTask.getStatus() == AsyncTask.Status.RUNNING){
            loginTask.cancel(true);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // AsyncTask.execute may be called only once per task, and the PENDING check keeps to that
        // rule.
        if(loginTask !=null && loginTask.getStatus() == AsyncTask.Status.PENDING){
            loginTask.execute();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops token-change callbacks once the activity is gone; without this the tracker would
        // keep clearing preferences for a dead activity.
        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }
        super.onDestroy();
    }

    private void loginWithFacebook(View v) {

        // Permissions must be set before the SDK starts the login that this click triggers.
        facebookLoginButton.setReadPermissions("public_profile", "email", "user_photos", "user_location");
        facebookLoginButton.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        // The body runs only when the SDK already reports a current token. The
                        // token from the result then becomes the current one.
                        if (AccessToken.getCurrentAccessToken() != null) {
                            AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                            SharedPreferences sharedPreferences =
                                    getSharedPreferences("Facebook_Preferences", MODE_PRIVATE);

                            SharedPreferences.Editor editor2 = sharedPreferences.edit();
                            // "BOOLEAN" marks a Facebook login; MainActivity.onBackPressed reads
                            // it to decide whether to log a guest out of Facebook.
                            editor2.putBoolean("BOOLEAN", true);

                            // When no upload handler is set, a FacebookImageLoader is installed
                            // just long enough to cancel any upload and enable uploads. The
                            // handler is then reset to null, so it is null again afterwards.
                            if(AppState2.getInstance().getUploadHandler() == null){
                                AppState2.getInstance().setUploadHandler(new FacebookImageLoader(context, LoginActivity.this));
                                AppState2.getInstance().cancelUpload();
                                AppState2.getInstance().setUploadEnabled(true);

                                AppState2.getInstance().setUploadHandler(null);
                            }


                            // "FBLOGINBOOL" is written only for non-guest orders.
                            // MainActivity.onBackPressed uses its presence to send the user to
                            // HomeActivity instead of finishing.
                            if (!AppState2.getInstance().isGuestOrder()){
                                editor2.putBoolean("FBLOGINBOOL", true);
                            }

                            // Both flags are committed in one apply before the screen changes.
                            editor2.apply();
                            navigateAfterLogin();


                        }
                    }

                    @Override
                    public void onCancel() {
                        // Re-enables the visible button so the user can try again.
                        facebookButton.setEnabled(true);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        facebookButton.setEnabled(true);
                        // A failed login is only logged, with the message of the exception.
                        Log.d("PrintApp", "onError: Facebook = " + e.getLocalizedMessage());
                    }
                });
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without this forwarding the FacebookCallback registered in loginWithFacebook never
        // fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void startAccessTokenTracker() {
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
                                                       AccessToken newAccessToken) {

                // A null new token means the user logged out of Facebook. Every key in
                // "Facebook_Preferences" is then removed, including "BOOLEAN" and "FBLOGINBOOL".
                if (newAccessToken == null) {
                    SharedPreferences sharedPreferences =
                            getSharedPreferences("Facebook_Preferences", MODE_PRIVATE);

                    sharedPreferences.edit().clear().apply();

                }

            }
        };

        accessTokenTracker.startTracking();
    }

    private void navigateAfterLogin(){
        SharedPreferences sharedPreferences = getSharedPreferences(getResources()
                .getString(R.string.instruct_pref),Context.MODE_PRIVATE);

        // Defaults to false when the key is missing, so a first login goes to
        // InstructionViewActivity. Once the flag is true, login goes straight to MainActivity.
        Boolean instructionloaded =sharedPreferences.getBoolean(getResources().getString(R.string.instruct_status), false);

        if(instructionloaded){

            // Both branches load the instructions and clear the guest-order flag; they differ only
            // in the activity started.
            InstructionLoader instructionLoader = new InstructionLoader(context,activity);
            instructionLoader.load();


            loginInProgress = false;
            // Passes false, marking the order as not a guest order.
            AppState2.getInstance().setGuestOrder(loginInProgress);
            startActivity(new Intent(LoginActivity.this, MainActivity.class));

        }else{
            InstructionLoader instructionLoader = new InstructionLoader(context,activity);
            instructionLoader.load();


            loginInProgress = false;
            AppState2.getInstance().setGuestOrder(loginInProgress);
            startActivity(new Intent(LoginActivity.this, InstructionViewActivity.class));
        }
    }



    private Boolean isNetworkAvailable() {
        return CommonUtils.isNetworkConnected(this);
    }

    private void showConnectionError() {
        MessageDialog.make(context,
                this,
                getResources().getString(R.string.connection_issue_try_again),
                MessageDialog.type).show();
        // Also removes the loading spinner if it was showing.
        progressDialog.dismiss();
    }
    /**
     * Shows its own "Invalid Email" dialog on failure, so callers need no second message for this
     * case.
     */
    boolean isEmailValid() {
        boolean isValid = true;
        if (!InputValidator.isValidEmail(emailEditText.getText().toString())) {
            MessageDialog.make(context,
                    this,
                    "Invalid Email",
                    MessageDialog.type).show();

            isValid = false;
        }
        return isValid;
    }


    @Override
   public void onBackPressed() {
        // Back does not return to the previous screen. It builds the parent activity declared in
        // the manifest, together with that parent's own parent chain, and starts it as a new
        // stack.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        TaskStackBuilder.create(this)

                .addNextIntentWithParentStack(upIntent).startActivities();
    }


}
