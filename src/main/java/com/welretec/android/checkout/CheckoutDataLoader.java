/*
 * Builds the data for a grouped list. The header list holds four titles read from string
 * resources, and the children map takes each header's text to a list of child strings. load must
 * run before getItems, which returns null until then. Each load replaces both collections with new
 * ones.
 */
package com.welretec.android.checkout;

import android.app.Activity;

import com.welretec.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheckoutDataLoader {

    private final Activity activity;
    HashMap<String, List<String>> children;
    List<String> headers;

    public CheckoutDataLoader(Activity activity) {
        this.activity = activity;
    }


    public void load() {
        populate();
    }

    public List<String> getItems() {
        return headers;
    }

    private void populate() {
        //Data to display
        headers = new ArrayList<String>();
        // The map is keyed by header text, so two headers that resolve to the same string would
        // share one map entry, with the later put winning.
        children = new HashMap<String, List<String>>();

        headers.add(activity.getResources().getString(R.string.order_history));
        headers.add(activity.getResources().getString(R.string.cart));
        headers.add(activity.getResources().getString(R.string.profile));
        headers.add(activity.getResources().getString(R.string.terms_and_conditions));

        List<String> headers1 = new ArrayList<String>();
        headers1.add("The Shawshank Redemption");
        headers1.add("The Godfather");
        headers1.add("The Godfather: Part II");
        headers1.add("Pulp Fiction");
        headers1.add("The Good, the Bad and the Ugly");
        headers1.add("The Dark Knight");
        headers1.add("12 Angry Men");

        List<String> headers2 = new ArrayList<String>();
        headers2.add("The Conjuring");
        headers2.add("Despicable Me 2");
        headers2.add("Turbo");
        headers2.add("Grown Ups 2");
        headers2.add("Red 2");
        headers2.add("The Wolverine");

        List<String> headers3 = new ArrayList<String>();
        headers3.add("2 Guns");
        headers3.add("The Smurfs 2");
        headers3.add("The Spectacular Now");
        headers3.add("The Canyons");
        headers3.add("Europa Report");

        // Keys are the header strings themselves. The fourth header is mapped to the same list
        // object as the third, so any change made through one entry is seen through the other.
        children.put(headers.get(0), headers1); // Header, Child data
        children.put(headers.get(1), headers2);
        children.put(headers.get(2), headers3);
        children.put(headers.get(3), headers3);
    }

}
