/*
 * Checks the nearby-store list, one store's details with its map route, and the call button. The
 * list fills asynchronously, so Waits.until polls before any row is read. Clicking position 1
 * opens StoreDetailsFragment. Its child MapFragment is then waited on until both markers exist.
 * Last, a dialer is registered for the store's tel URI, and the call button is expected to start a
 * chooser that wraps that dial intent.
 */
package com.welretec.android.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.fragments.StoreDetailsFragment;
import com.welretec.android.fragments.StoresListFragment;
import com.welretec.android.fragments.classes.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stores near the user, a store's details with the route to it on the map, and the call button. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    @Test
    public void storeListDetailsDirectionsAndCall() {
        MainActivity main = Checkout.main();
        StoresListFragment list = Checkout.show(main, new StoresListFragment());
        ListView stores = (ListView) list.getView().findViewById(R.id.display_store_list);
        // The adapter arrives later than the fragment's view, so both a set adapter and a
        // non-empty count are awaited.
        Waits.until("the store list", () -> stores.getAdapter() != null && stores.getAdapter().getCount() > 0);
        // The four Chicago stores, nearest first; the one 180 miles away is left out.
        assertEquals(4, stores.getAdapter().getCount());
        // Passing null as the convert view makes the adapter inflate a fresh row for each position
        // checked.
        View first = stores.getAdapter().getView(0, null, stores);
        assertEquals("Lakeshore Photo", Checkout.text(first, R.id.storepicker_store_address1));
        assertEquals("151 N State St, Chicago", Checkout.text(first, R.id.storepicker_store_address2));
        assertEquals("South Loop Pharmacy", Checkout.text(stores.getAdapter().getView(2, null, stores), R.id.storepicker_store_address1));

        // Position 1 is the second-nearest store, whose details are read below.
        stores.performItemClick(null, 1, 0);
        StoreDetailsFragment details = (StoreDetailsFragment) Checkout.current(main);
        View view = details.getView();
        assertEquals("District Photo\n641 N Clark St\nChicago, IL 60654", Checkout.text(view, R.id.store_information_address_text));
        assertEquals("8:00 AM - 9:00 PM", Checkout.text(view, R.id.store_information_hour_text));
        assertEquals("Same day", Checkout.text(view, R.id.store_information_pickup_time_text));

        // The map: camera on the store, "You" at the start, then the store's marker with the route's length.
        MapFragment map = (MapFragment) details.getChildFragmentManager().findFragmentById(R.id.store_information_map);
        // A one-element array lets the callback lambda store the map, because a local variable it
        // captures must be effectively final.
        GoogleMap[] shown = new GoogleMap[1];
        map.getMapAsync(googleMap -> shown[0] = googleMap);
        // The route comes in asynchronously, and two markers mean the user's marker and the
        // store's marker are both placed.
        Waits.until("the route", () -> shown[0] != null && shown[0].markers.size() == 2);
        GoogleMap googleMap = shown[0];
        assertEquals(41.89364, googleMap.getCameraPosition().target.latitude, 1e-6);
        assertEquals("You", googleMap.markers.get(0).getTitle());
        Marker store = googleMap.markers.get(1);
        assertEquals("", store.getTitle());
        assertEquals("Distance : 0.9 mi, Duration : 2 mins", store.getSnippet());
        // The marker click is reported as handled, and the store's info window, which carries the
        // distance snippet, is shown.
        assertTrue(googleMap.click(store));
        assertTrue(store.isInfoWindowShown());
        // The line runs from the store north-south, then east-west to the user.
        assertEquals(4, googleMap.polylines.get(0).getPoints().size());
        // The last of the four points is compared by longitude within 1e-5.
        assertEquals(-87.617653, googleMap.polylines.get(0).getPoints().get(3).longitude, 1e-5);

        // The call button offers the dialers for the store's number.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:312-555-0107"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new android.content.pm.ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dialer";
        // Robolectric's package manager resolves no activity for an intent until one is
        // registered, so a dialer is added for exactly this dial intent.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        assertEquals("Call Store 312-555-0107", Checkout.text(view, R.id.store_information_call_title));
        view.findViewById(R.id.store_information_call).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the dial intent in EXTRA_INTENT, and its tel URI must match the
        // store's number.
        Intent call = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(dial.getData(), call.getData());
    }
}
