/*
 * Sends JSON bodies to the order service and fetches guest and user data. Results are reported
 * through message dialogs, fragment changes, shared preferences and the AppState2 singleton. The
 * public post methods check connectivity and then start one of three AsyncTask subclasses. Each
 * task posts on a background thread and reads the first line of the reply on the main thread. load
 * and fetchUserData use the asynchronous HTTP client instead. A successful email lookup saves the
 * email and then chains into fetchUserData. Both context and activity are held for this object's
 * lifetime and are used from callbacks after requests finish.
 */
package com.welretec.android.checkout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welretec.android.R;
import com.welretec.android.activities.LoginActivity;
import com.welretec.android.fragments.PickupOrderSummaryViewFragment;
import com.welretec.android.model.GuestOrderID;
import com.welretec.android.model.UserDataModel;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.views.MessageDialog;
import com.welretec.android.views.MessageDialog.AlertStyle;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class InstructionLoader {
    /**
     * This is the dialog style used here for the sign-up success message.
     */
    public static final AlertStyle ALERT_STYLE = new
            AlertStyle(2000, R.color.confirm);

    private final Context context;
    /**
     * Used for the progress dialog, preferences, navigation and fragment transactions.
     * PlaceOrderTask casts it to AppCompatActivity, so that path needs an activity of that type.
     */
    private Activity activity;

    public InstructionLoader(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * When offline, only the error dialog is shown and nothing is sent. Otherwise the JSON is
     * turned into text on the calling thread and passed as the task's second parameter after the
     * URL.
     */
    public void signUp(String url, JsonObject json) {
        if (CommonUtils.isNetworkConnected(context)) {
            new SignupTask().execute(url, json.toString());
        } else {
            showNoInternetError();

        }
    }

    public void placeOrder(String url, JsonObject json) {
        if (CommonUtils.isNetworkConnected(context)) {
            new PlaceOrderTask().execute(url, json.toString());
        } else {
            showNoInternetError();

        }
    }

    /**
     * Follows the same connectivity rule as signUp, but the reply is handled by SubmitOrderTask's
     * order-result dialogs.
     */
    public void submitOrder(String url, JsonObject json) {
        if (CommonUtils.isNetworkConnected(context)) {
            new SubmitOrderTask().execute(url, json.toString());
        } else {
            showNoInternetError();

        }
    }


    /**
     * Uses the same task as submitOrder and only adds a debug log of the JSON text before sending.
     */
    public void submitWalgreenOrder(String url, JsonObject json) {
        if (CommonUtils.isNetworkConnected(context)) {
            SubmitOrderTask task = new SubmitOrderTask();
            String text = json.toString();
            Log.d("PrintApp", "Walgreen Json String : " + text);
            task.execute(url, text);
        } else {
            showNoInternetError();

        }
    }

    /**
     * Routing is by a case-sensitive URL suffix. A URL ending in "PostUserDetails" goes to
     * SignupTask, and every other URL goes to SubmitOrderTask.
     */
    public void post(String url, JsonObject json) {
        if (url.endsWith("PostUserDetails")) {
            signUp(url, json);
        } else {
            submitOrder(url, json);
        }
    }

    /**
     * A URL ending in "GuestDetails" goes to PlaceOrderTask, which may open the order summary. Any
     * other URL takes the logged submit path.
     */
    public void postJson(String url, JsonObject json) {
        if (url.endsWith("GuestDetails")) {
            placeOrder(url, json);
        } else {
            submitWalgreenOrder(url, json);
        }
    }

    private void showNoInternetError() {
        MessageDialog.show(context, activity, "Could not connect to internet. Try after sometime", MessageDialog.ERROR_STYLE).show();
    }


    /**
     * No connectivity check is made here. On success the body is parsed into a GuestOrderID and
     * stored in AppState2. A failure is only logged, so AppState2 keeps whatever it held before.
     */
    public void load() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(context, "http://orders.example/KS/GuestOrderID", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                Log.d("PRINTAPP", "onSuccess: " + result);
                GuestOrderID model = new Gson().fromJson(result, GuestOrderID.class);
                AppState2.getInstance().setGuestOrderId(model);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("PRINTAPP", "onFailure: " + error.getMessage());
            }
        });


    }


    /**
     * The lock covers only building and starting the request; the response handlers run later,
     * after this method has returned. Uri.encode makes the email safe to put in the query string.
     */
    public synchronized void load(final String email) {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = "https://orders.example/KS/OrderID?Email=" + Uri.encode(email);

        client.get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                // The body is parsed as a JSON string, so the surrounding quotes are removed. A
                // reply of "\"abc\"" stores abc as the session key.
                AppState2.getInstance().setSessionKey(new Gson().fromJson(result, String.class));

                SharedPreferences preferences = activity.getSharedPreferences(activity.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                String storeEmail = email != null ? email.trim() : null;
                editor.putString(activity.getResources().getString(R.string.email_pref), storeEmail);
                // apply queues the write to storage without blocking this callback.
                editor.apply();
                Log.d("PRINTAPP", "onSuccess: Email Saved" + result);
                // The user data fetch starts only after the session key is stored, and it uses the
                // email argument as given.
                fetchUserData(email);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("PRINTAPP", "onFailure: " + error.getMessage());
            }
        });
    }

    public synchronized void fetchUserData(String email) {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = "https://orders.example/KS/GetUserData?emailAddress=" + Uri.encode(email);
        client.get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                Log.d("PRINTAPP", "onSuccess: " + result);
                Gson gson = new Gson();
                UserDataModel model = new UserDataModel();
                // The empty model created above is replaced by Gson's result. An empty body makes
                // fromJson return null, and that null is what gets stored.
                model = gson.fromJson(result, UserDataModel.class);
                Log.d("PRINTAPP", "onSuccess:UserModal " + model);
                AppState2.getInstance().setUserData(model);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("PRINTAPP", "onFailure: " + error.getMessage());
            }
        });
    }

    /////// SignUP ////////
    private class SignupTask extends AsyncTask<String, Void, HttpResponse> {

        /**
         * The dialog is built when the task object is created, so the task must be constructed on
         * a thread with a Looper, such as the main thread.
         */
        ProgressDialog progressDialog = new ProgressDialog(activity);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Signing Up...");
            // The dialog cannot be dismissed by the user; it stays up until handleResponse cancels
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * params[0] is the URL and params[1] is the JSON text. Any IOException is logged and
         * leaves the returned response null.
         */
        protected HttpResponse postJson(String... params) {
            String url = params[0];
            HttpResponse response = null;
            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost request = new HttpPost(url);

                request.addHeader("Content-Type", "application/json");
                request.setEntity(new ByteArrayEntity(params[1].getBytes()));
                response = client.execute(request);
                // BufferedHttpEntity reads the whole body into memory while still on the
                // background thread. That lets handleResponse read it later on the main thread
                // without network I/O.
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
                Log.d("PRINTAPP", "doInBackground: response =" + response);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        protected void handleResponse(HttpResponse response) {
            try {
                // The dialog is cancelled first, so it closes even when the response is null or
                // cannot be read.
                progressDialog.cancel();
                // the request failed before a response arrived
                if (response == null) {
                    return;
                }
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                // Only the first line is compared. The server replies with a JSON string, so a
                // result of 0 arrives with its quotes and matches "\"0\"" below.
                String line = rd.readLine();
                Log.d("PRINTAPP", "onPostExecute: PostJson Server Response =" + line);
                if (line == null) {
                    return;
                }

                switch (line) {
                    case "\"0\"":
                        MessageDialog.show(context, activity, "Successfully registered. A verification email has been send to your email address.", ALERT_STYLE).show();
                        // A separate thread waits 3000 ms so the success dialog can be seen, then
                        // starts LoginActivity. If the thread is interrupted, the login screen is
                        // never opened.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(3000);
                                    Intent intent = new Intent(activity, LoginActivity.class);
                                    activity.startActivity(intent);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        break;

                    // Any reply other than these two values shows nothing.
                    case "\"1\"":
                        MessageDialog.show(context, activity, "Registration Failed. Email is already in use.", MessageDialog.ERROR_STYLE).show();
                        break;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected HttpResponse doInBackground(String... params) {
            return postJson(params);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            handleResponse(response);
        }
    }

    /// Place Order Task//
    private class PlaceOrderTask extends AsyncTask<String, Void, HttpResponse> {

        /**
         * The post works the same way as in SignupTask, except no progress dialog is shown while
         * it runs.
         */
        protected HttpResponse postJson(String... params) {
            String url = params[0];
            HttpResponse response = null;
            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost request = new HttpPost(url);

                request.addHeader("Content-Type", "application/json");
                request.setEntity(new ByteArrayEntity(params[1].getBytes()));
                response = client.execute(request);
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
                Log.d("PRINTAPP", "doInBackground: response =" + response);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        protected void handleResponse(HttpResponse response) {
            // the request failed before a response arrived
            if (response == null) {
                return;
            }
            try {
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                String line = rd.readLine();
                if (line == null) {
                    return;
                }

                switch (line) {
                    case "\"0\"":
                        // On "0" the drawer content frame is replaced by the order summary
                        // fragment. The transaction is added to the back stack so Back returns to
                        // the previous screen. A reply of "-100", or any other value, changes
                        // nothing.
                        PickupOrderSummaryViewFragment fragment = new PickupOrderSummaryViewFragment();
                        AppCompatActivity mActivity = (AppCompatActivity) activity;
                        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.setting_drawer_content_frame, fragment).addToBackStack("").commit();
                        break;

                    case "\"-100\"":
                        break;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected HttpResponse doInBackground(String... params) {
            return postJson(params);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            handleResponse(response);
        }
    }


    /// SUBMIT ORDER TASK ///
    private class SubmitOrderTask extends AsyncTask<String, Void, HttpResponse> {

        protected HttpResponse postJson(String... params) {
            String url = params[0];
            HttpResponse response = null;
            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost request = new HttpPost(url);

                request.addHeader("Content-Type", "application/json");
                request.setEntity(new ByteArrayEntity(params[1].getBytes()));
                response = client.execute(request);
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
                Log.d("PRINTAPP", "doInBackground: response =" + response);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        protected void handleResponse(HttpResponse response) {
            // the request failed before a response arrived
            if (response == null) {
                return;
            }
            try {
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                String line = rd.readLine();
                if (line == null) {
                    return;
                }

                // "0" shows the success dialog and "-100" the error dialog. Any other first line
                // is ignored without feedback.
                switch (line) {
                    case "\"0\"":
                        MessageDialog.show(context, activity, "Your order is processing. We have mailed you the receipt", MessageDialog.SUCCESS_STYLE).show();
                        break;
                    case "\"-100\"":
                        MessageDialog.show(context, activity, "Sorry!. We are not able to process your order.", MessageDialog.ERROR_STYLE).show();
                        break;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected HttpResponse doInBackground(String... params) {
            return postJson(params);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            handleResponse(response);
        }
    }

}
