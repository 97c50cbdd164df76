/*
 * Runs a chain of network calls after login under one progress dialog. SaveEmailPref reads the
 * saved email, fetches the user id and stores it in shared preferences; each success callback then
 * starts the next step: print order id, four base prices one after another, then user details.
 * Every step checks connectivity first, and any failure or lost connection ends the chain by
 * dismissing the dialog, so later steps never run. basePrices indexes 0 to 3 match SHBasePrice/0
 * to /3 only because each request starts after the previous one succeeds.
 */
package com.welretec.android.fragments.classes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.welretec.android.R;
import com.welretec.android.network.ApiUrlBuilder;
import com.welretec.android.utils.CommonUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class ApiCalls {
   private final Context context;
   private ApiUrlBuilder httpClient;
   /**
    * Filled in request order and never cleared, so a second SaveEmailPref run on the same instance
    * appends four more prices while the logged get(0) to get(3) still show the first run's values.
    */
   private final List<Double> basePrices;
   private final ProgressDialog progressDialog;
   int TOTALQUANTITIES = 4;

   public ApiCalls(Context context, Activity activity) {
      this.context = context;
      this.basePrices = new ArrayList<>();
      // The dialog is bound to the activity, while the context serves preferences and HTTP
      // requests.
      progressDialog = new ProgressDialog(activity);
   }

   public void SaveEmailPref(){
      progressDialog.setTitle("LOGIN");
      progressDialog.setMessage("Please wait logining in...");
      // The dialog is shown before the connectivity check, so the offline branch below must
      // dismiss it through CallErrorMessage.
      progressDialog.show();

      if(CheckActiveConnection()) {
         SharedPreferences pref = context.getSharedPreferences
               (context.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
         // The callback captures this editor and writes to it only on success; apply commits the
         // change to memory at once and to disk in the background.
         SharedPreferences.Editor editor = pref.edit();


         // Reads the address stored under the email_pref key.
         String emailId = GetEmailID();

         // Get the userid using the email address
         httpClient = new ApiUrlBuilder();
         String url = "GetUserId?emailaddress=" + emailId.trim();
         // The relative path is passed through ApiUrlBuilder.buildUrl to form the full request
         // URL.
         url = ApiUrlBuilder.buildUrl(url);
         Log.d("LoginActivity", "onClick: URL " + url);

         AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
         asyncHttpClient.get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
               // The whole response body is taken as the user id, so a body of 42 is stored as the
               // string "42".
               String userId = new String(responseBody);
               editor.putString(context.getResources().getString(R.string.userid_pref), userId);
               editor.apply();

               // Get the printorderid using the userid
               SavePrintOrderID();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
               if (responseBody != null) {
                  String responseArray = new String(responseBody);
                  Log.d("PRINTAPP", "onFailure: PrintOrderID = " + responseArray);
               }
               CallErrorMessage();
            }
         });
      }else{
         CallErrorMessage();
      }
   }

   private void SavePrintOrderID(){
      if(CheckActiveConnection()) {
         // Retrieve the printorderid and save it into shared prefs
         SharedPreferences pref = context.getSharedPreferences(context.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
         final SharedPreferences.Editor editor = pref.edit();
         // apply updates the in-memory preferences immediately, so the id written in
         // SaveEmailPref's callback is already readable here.
         String userId = pref.getString(context.getResources().getString(R.string.userid_pref), null);

         // With no saved user id no request is sent and the chain stops at this step.
         if (userId != null) {
            httpClient = new ApiUrlBuilder();
            String url = "OrderID/" + userId;
            url = ApiUrlBuilder.buildUrl(url);
            Log.d("LoginActivity", "onClick: URL " + url);

            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            asyncHttpClient.get(context, url, new AsyncHttpResponseHandler() {
               @Override
               public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                  String printorderid = new String(responseBody);
                  // The whole body is saved as the print order id before the price requests start.
                  editor.putString(context.getResources().getString(R.string.print_order_id), printorderid);
                  editor.apply();

                  // Cache base prices
                  CacheBasePrices4x();

                  Log.d("PRINTAPP", "onSuccess: PrintOrderID = " + printorderid);
               }

               @Override
               public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                  if (responseBody != null) {
                     String responseArray = new String(responseBody);
                     Log.d("PRINTAPP", "onFailure: PrintOrderID = " + responseArray);
                  }
                  CallErrorMessage();
               }
            });
         }
      }else{
         CallErrorMessage();
      }
   }

   private void CacheBasePrices4x(){
      if(CheckActiveConnection()) {
         // Fetch the first base price
         httpClient = new ApiUrlBuilder();
         String url = "SHBasePrice/0";
         url = ApiUrlBuilder.buildUrl(url);
         Log.d("LoginActivity", "onClick: URL " + url);

         AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
         asyncHttpClient.get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
               String responseArray = new String(responseBody);
               // Double.valueOf parses the body, so "12.99" becomes 12.99; a body that is not a
               // number throws NumberFormatException.
               basePrices.add(Double.valueOf(responseArray));
               Log.d("PRINTAPP", "onSuccess: BasePrice = " + basePrices.get(0));

               // Cache second base price
               CacheBasePrices5x();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
               if (responseBody != null) {
                  String responseArray = new String(responseBody);
                  Log.d("PRINTAPP", "onFailure: PrintOrderID = " + responseArray);
               }
               CallErrorMessage();
            }
         });
      }else{
         CallErrorMessage();
      }
   }

   private void CacheBasePrices5x(){
      if(CheckActiveConnection()) {
         // Fetch the second base price
         httpClient = new ApiUrlBuilder();
         String url = "SHBasePrice/1";
         url = ApiUrlBuilder.buildUrl(url);
         Log.d("LoginActivity", "onClick: URL " + url);

         AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
         asyncHttpClient.get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
               String responseArray = new String(responseBody);
               // Added second, so on a fresh instance this price sits at index 1.
               basePrices.add(Double.valueOf(responseArray));
               Log.d("PRINTAPP", "onSuccess: BasePrice = " + basePrices.get(1));

               // Cache third base price
               CacheBasePrices8x10();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
               if (responseBody != null) {
                  String responseArray = new String(responseBody);
                  Log.d("PRINTAPP", "onFailure: PrintOrderID = " + responseArray);
               }
               CallErrorMessage();
            }
         });
      }else{
         CallErrorMessage();
      }
   }

   private void CacheBasePrices8x10(){
      if(CheckActiveConnection()) {
         // Fetch the third base price
         httpClient = new ApiUrlBuilder();
         String url = "SHBasePrice/2";
         url = ApiUrlBuilder.buildUrl(url);
         Log.d("LoginActivity", "onClick: URL " + url);

         AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
         asyncHttpClient.get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
               String responseArray = new String(responseBody);
               // Added third, at index 2 on a fresh instance.
               basePrices.add(Double.valueOf(responseArray));
               Log.d("PRINTAPP", "onSuccess: BasePrice = " + basePrices.get(2));

               // Cache last base price
               CacheBasePrices4x4();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
               if (responseBody != null) {
                  String responseArray = new String(responseBody);
                  Log.d("PRINTAPP", "onFailure: PrintOrderID = " + responseArray);
               }
               CallErrorMessage();
            }
         });
      }else{
         CallErrorMessage();
      }
   }

   private void CacheBasePrices4x4(){
      if(CheckActiveConnection()) {
         // Fetch the last base price
         httpClient = new ApiUrlBuilder();
         String url = "SHBasePrice/3";
         url = ApiUrlBuilder.buildUrl(url);
         Log.d("LoginActivity", "onClick: URL " + url);

         AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
         asyncHttpClient.get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
               String responseArray = new String(responseBody);
               // Added last, at index 3 on a fresh instance; user details are requested only after
               // all four prices have arrived.
               basePrices.add(Double.valueOf(responseArray));
               Log.d("PRINTAPP", "onSuccess: BasePrice = " + basePrices.get(3));

               // Get user details
               GetUserDetails();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
               if (responseBody != null) {
                  String responseArray = new String(responseBody);
                  Log.d("PRINTAPP", "onFailure: PrintOrderID = " + responseArray);
               }
               CallErrorMessage();
            }
         });
      }else{
         CallErrorMessage();
      }
   }

   private void GetUserDetails(){
      // Read from preferences again, so this step uses the id stored by SaveEmailPref; a missing
      // id ends the chain through CallErrorMessage.
      String userId = GetUserID();
      if(CheckActiveConnection() && userId != null) {
         // Retrieve UserDetails from API
         new ApiUrlBuilder();
         String url = "GetUserData/" + userId;
         url = ApiUrlBuilder.buildUrl(url);
         Log.d("PRINTAPP", "onClick: URL " + url);


         AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
         asyncHttpClient.get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
               String responseArray = new String(responseBody);
               Gson gson = new Gson();
               Account_Details accDetails = new Account_Details();
               // Gson maps the JSON to an Account_Details, and the result is only logged.
               accDetails = gson.fromJson(responseArray, Account_Details.class);
               Log.d("PRINTAPP","Facebook Display: "+ accDetails.toString());

               // The only place where a successful chain dismisses the dialog, so it stays up
               // until all steps have finished.
               progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
               if (responseBody != null) {
                  String responseArray = new String(responseBody);
                  Log.d("PRINTAPP", "onFailure: PrintOrderID = " + responseArray);
               }
               CallErrorMessage();
            }
         });
         // TODO: Save userdetails
      }else{
         CallErrorMessage();
      }
   }

   /* Helper Methods */

   private Boolean CheckActiveConnection(){
      // Delegates to CommonUtils.isNetworkConnected with the stored context.
      return CommonUtils.isNetworkConnected(context);
   }

   private void CallErrorMessage(){
      // Only dismisses the dialog; no message is shown to the user.
      progressDialog.dismiss();
   }

   private String GetUserID(){
      SharedPreferences pref = context.getSharedPreferences(context.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
      // Returns null when no user id has been saved under userid_pref.
      return pref.getString(context.getResources().getString(R.string.userid_pref), null);
   }

   private String GetEmailID(){
      SharedPreferences pref = context.getSharedPreferences(context.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
      // Returns null when no email has been saved under email_pref.
      return pref.getString(context.getResources().getString(R.string.email_pref), null);
   }
}
