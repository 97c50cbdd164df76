/*
 * Validates an email, checks connectivity, then sends the login request through AsyncHttpClient
 * and reacts to a single status character in the response body. On the success code it stores a
 * login flag in shared preferences, starts InstructionLoader for the email, opens MainActivity and
 * finishes the current activity. Every other outcome shows a message dialog. The progress dialog
 * is shown when the request starts and is dismissed on the error paths.
 */
package com.welretec.android.checkout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.welretec.android.R;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.network.ApiUrlBuilder;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.utils.InputValidator;
import com.welretec.android.views.MessageDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class LoginController {

    /**
     * context is handed to dialogs and InstructionLoader. activity backs the progress dialog,
     * preferences, resources and navigation.
     */
    private final Context context;
    private final Activity activity;
    private final ProgressDialog progressDialog;


    /**
     * The progress dialog is configured once here and reused for every login call made through
     * this controller.
     */
    public LoginController(Activity activity, Context context) {

        this.context = context;
        this.activity = activity;
        new JSONObject();
        progressDialog = new ProgressDialog(this.activity);

        progressDialog.setMessage("Loading");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * When validation fails, nothing is sent and the only effect is the validation dialog. Both
     * values are URL-encoded, so an '&' or '+' inside the password stays part of that parameter
     * instead of splitting the query.
     */
    public void login(final String email,final String password) {
        if (validateEmail(email)) {

            if (isNetworkAvailable()) {
                progressDialog.show();
                new ApiUrlBuilder();
                String loginUrl = ApiUrlBuilder.buildUrl("LoginValidation?emailAddress=" +
                        Uri.encode(email) + "&password=" + Uri.encode(password));

                // The URL carries the credentials, so only the endpoint is logged.
                Log.d("LoginActivity", "onClick: URL LoginValidation");

                /*
                Connection class for network connectivity.
                 */

                AsyncHttpClient client = new AsyncHttpClient();
                // Alias for the outer instance, used inside the anonymous response handler.
                final LoginController loginController = this;
                client.get(this.activity, loginUrl, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.d("LoginActivity", "onClick:Login response " + responseBody[1]);

                        // Branches on the body's second byte read as a character: '0' is success,
                        // '1', '2' and '3' show their messages, and any other value shows the
                        // reset message. The body needs at least two bytes for this index.
                        switch (responseBody[1]) {
                            case '0':
                                // The flag is saved before MainActivity starts and the current
                                // activity finishes.
                                loginController.saveLoginStatus();
                                InstructionLoader loader = new InstructionLoader(loginController.context,
                                        loginController.activity);
                                loader.load(email);
                                activity.startActivity(new Intent(activity,
                                        MainActivity.class));
                                activity.finish();
                                break;

                            case '1':
                                MessageDialog.create(context,
                                        activity,
                                        "Email not confirmed",
                                        MessageDialog.DEFAULT_TYPE).show();
                                progressDialog.dismiss();
                                break;

                            case '2':
                                MessageDialog.create(context,
                                        activity,
                                        "Incorrect Password",
                                        MessageDialog.DEFAULT_TYPE).show();
                                progressDialog.dismiss();
                                break;

                            case '3':
                                MessageDialog.create(context,
                                        activity,
                                        "Email does not exists",
                                        MessageDialog.DEFAULT_TYPE).show();
                                progressDialog.dismiss();
                                break;

                            default:
                                MessageDialog.create(context,
                                        activity,
                                        "Password has been reset",
                                        MessageDialog.DEFAULT_TYPE).show();
                                break;
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        // A server-supplied body is shown as its own message. The connection-error
                        // dialog follows in every failure case and also dismisses the spinner.
                        if (responseBody != null) {

                            String errorMessage = new String(responseBody);
                            MessageDialog.create(context,
                                    activity,
                                    errorMessage,
                                    MessageDialog.DEFAULT_TYPE).show();
                        }
                        showConnectionError();
                    }
                });
            } else {
                showConnectionError();
            }
        }
    }

    /**
     * Writes true under the login_status string as key, in the private preferences file named by
     * pref_name. apply() commits in memory at once and writes to disk in the background.
     */
    private void saveLoginStatus() {
        SharedPreferences sharedPreferences =
                activity.getSharedPreferences(
                        activity.getResources()
                                .getString(R.string.pref_name),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(
                activity.getResources().
                        getString(R.string.login_status),
                true);
        editor.apply();
        Log.d("WelretecLogin", "Welretec Login saved");

    }

    /**
     * The empty check runs first, so an empty string gets "Field cannot be empty" rather than
     * "Invalid email". Exactly one dialog appears whenever the result is false.
     */
    boolean validateEmail(String email) {
        boolean isValid = false;

        if (!InputValidator.isNotEmpty(email)) {
            MessageDialog.create(context,
                    activity,
                    "Field cannot be empty",
                    MessageDialog.DEFAULT_TYPE).show();
        } else {
            if (!InputValidator.isValidEmail(email)) {
                MessageDialog.create(context,
                        activity,
                        "Invalid email",
                        MessageDialog.DEFAULT_TYPE).show();
            } else {
                isValid = true;
            }
        }

        return isValid;
    }

    Boolean isNetworkAvailable() {
        return (CommonUtils.isNetworkConnected(activity));
    }

    /**
     * Also dismisses the progress dialog, so both the offline path and the request-failure path
     * end the spinner.
     */
    private void showConnectionError() {
        MessageDialog.create(context,
                activity,
                activity.getResources()
                        .getString(R.string.connection_issue_try_again),
                MessageDialog.DEFAULT_TYPE)
                .show();
        progressDialog.dismiss();
    }
}
