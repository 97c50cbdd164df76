/*
 * Static helpers for screens: a network check, rounding, one shared loading dialog, keyboard
 * hiding, today's date as text, and country, state and city lists parsed by Gson from bundled JSON
 * assets. The loading dialog lives in a static field, so one hide call closes whatever the last
 * show opened. Each list call reopens and reparses its asset.
 */
package com.welretec.android.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.welretec.android.model.CityJson;
import com.welretec.android.model.CountryJson;
import com.welretec.android.model.StateJson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommonUtils {

    private static ProgressDialog loadingDialog;

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which is reported as not connected.
        return info != null && info.isConnected();
    }

    public static double roundTo2Decimals(double value) {
        // Rounds half up at two places: 3.14159 becomes 314.159, rounds to 314, then returns 3.14.
        return Math.round(value * 100) / 100.0;
    }

    /** Shows the loading dialog for View.VISIBLE, hides it for any other value. */
    public static void toggleLoadingDialog(Context context, int visibility) {
        if (visibility == View.VISIBLE) {
            // A dialog that is still showing is reused instead of stacking a second one.
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = new ProgressDialog(context);
                loadingDialog.setMessage("Loading");
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        } else if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Cleared so the next show builds a fresh dialog with the caller's context.
            loadingDialog = null;
        }
    }

    public static String getCurrentDate() {
        // Locale.US keeps the month abbreviations in English whatever the device language.
        return new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(new Date());
    }

    public static void hideKeyboard(Context context) {
        // The context must be an Activity, or this cast throws ClassCastException; when no view
        // has focus, nothing happens.
        View focus = ((Activity) context).getCurrentFocus();
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static List<String> getCountries(Context context) {
        return read(context, "countries.json", CountryJson.class).getCountries();
    }

    public static List<String> getStateList(Context context, String country) {
        StateJson states = read(context, "states.json", StateJson.class);
        // Only the exact strings USA and INDIA match. Any other country, or a list missing from
        // the asset, yields an empty list.
        List<String> list = "USA".equals(country) ? states.getUSA()
                : "INDIA".equals(country) ? states.getINDIA() : null;
        return list != null ? list : new ArrayList<String>();
    }

    public static List<String> getCityList(Context context, String state) {
        CityJson cities = read(context, "cities.json", CityJson.class);
        List<String> list = null;
        // Switching on a String throws NullPointerException when state is null. An unknown state
        // leaves list null, so an empty list is returned.
        switch (state) {
            case "California": list = cities.getCalifornia(); break;
            case "Florida": list = cities.getFlorida(); break;
            case "Texas": list = cities.getTexas(); break;
            case "Maharashtra": list = cities.getMaharashtra(); break;
            case "Gujrat": list = cities.getGujrat(); break;
            case "Goa": list = cities.getGoa(); break;
        }
        return list != null ? list : new ArrayList<String>();
    }

    private static <T> T read(Context context, String asset, Class<T> type) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(asset), "UTF-8")) {
            return new Gson().fromJson(reader, type);
        } catch (IOException e) {
            // A missing or unreadable asset surfaces as an unchecked exception carrying the asset
            // name, and try-with-resources still closes the reader.
            throw new IllegalStateException(asset, e);
        }
    }
}
