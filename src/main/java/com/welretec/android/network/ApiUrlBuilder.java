/*
 * The AsyncTask path runs build on a background thread and passes its result to onUrlBuilt on the
 * main thread. buildUrl appends an action name to the fixed KS base address, so "GuestDetails"
 * gives an address ending in "/KS/GuestDetails".
 */
package com.welretec.android.network;

import android.os.AsyncTask;

public class ApiUrlBuilder extends AsyncTask<String, Void, String> {

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected String build(String... strings) {
        String url = null;
        return url;
    }

    @Override
    protected String doInBackground(String... strings) {
        return build(strings);
    }

    @Override
    protected void onPostExecute(String s) {
        onUrlBuilt(s);
    }

    protected void onUrlBuilt(String url) {
        super.onPostExecute(url);
    }

    public static String buildUrl(String action) {
        return "https://orders.example/KS/" + action;
    }
}
