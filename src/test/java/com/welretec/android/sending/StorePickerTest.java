/*
 * Tests the store picker reached through printForYourself. setUp signs ann up, puts two photos in
 * the gallery and a GPS location on the device before the main screen starts, so the first store
 * search uses that location. The test checks the stores found there, registers a proxy location
 * service that answers forward-geocode requests, enters a ZIP code in the change-location dialog,
 * and waits for stores near the geocoded point.
 */
package com.welretec.android.sending;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.IInterface;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.models.KSStore;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/** Prints for yourself go to a store found near the device's location or near a ZIP code. */
@RunWith(RobolectricTestRunner.class)
public class StorePickerTest {
    private Application app;
    private KSMainActivity main;

    @Before
    public void setUp() throws Exception {
        Sending.newDevice();
        app = RuntimeEnvironment.getApplication();
        Sending.logIn(Sending.signUp("Ann", null));
        Sending.addMedia(1, "beach.jpg", false, System.currentTimeMillis(), 0x3366cc);
        // Two photos, since printForYourself clicks both grid columns; dog is one second older
        // than beach.
        Sending.addMedia(2, "dog.jpg", false, System.currentTimeMillis() - 1000, 0xcc6633);
        // Located before main() starts, so the first search already has a fix.
        Sending.locatedAt(41.8840, -87.6300);
        main = Sending.main(new Intent(app, KSMainActivity.class));
    }

    @Test
    public void findsStoresByLocationThenByZip() throws Exception {
        Sending.printForYourself(main);
        ListView stores = (ListView) main.findViewById(android.R.id.list);
        // Exactly three stores are expected near the device's location; the third is then checked
        // by its city.
        Waits.until("stores near the device", () -> stores.getAdapter().getCount() == 3);
        assertEquals("Chicago, IL", ((KSStore) stores.getAdapter().getItem(2)).getCity());
        // Builds the first row's view so the adapter's view code runs at least once.
        stores.getAdapter().getView(0, null, stores);

        // Only latitude and longitude are set; the store search near the ZIP works from these
        // coordinates.
        Address sf = new Address(Locale.US);
        sf.setLatitude(37.7858);
        sf.setLongitude(-122.4064);
        List<Address> places = new ArrayList<>();
        places.add(sf);
        geocoderPlaces(places);
        enterZip("94108");
        Waits.until("stores near the ZIP", () -> stores.getAdapter().getCount() > 0
                && ((KSStore) stores.getAdapter().getItem(0)).getCity().startsWith("San Francisco"));
    }

    /**
     * The device's geocoding service answers these places for any name (ShadowGeocoder answers only the listener
     * form of the lookup on this SDK, not the blocking one the screen calls).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void geocoderPlaces(List<Address> places) throws Exception {
        // Implements the hidden ILocationManager interface with a dynamic proxy; only
        // forwardGeocode is acted on.
        Class<?> service = Class.forName("android.location.ILocationManager");
        Object geocoding = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (proxy, m, args) -> {
            if (m.getName().equals("forwardGeocode")) {
                // args[1] is the callback carried by the request; its onResults(List) is found by
                // reflection, since its type is hidden, and called with the places.
                args[1].getClass().getMethod("onResults", List.class).invoke(args[1], places);
            }
            // Every other call returns false, 0 or null according to its return type.
            return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
        });
        // Registered under the location service name in ShadowServiceManager.
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, (Class) service, (IInterface) geocoding);
    }

    private void enterZip(String zip) {
        // The change-location action opens a dialog tagged dialog holding the ZIP field.
        Sending.tap(main, R.id.actionlayout_change_location);
        Waits.until("ZIP dialog", () -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getDialog().findViewById(R.id.fragment_print_zipcode_edittext)).setText(zip);
        dialog.getDialog().findViewById(R.id.fragment_print_zipcode_button_done).performClick();
        // Returns only once the dialog fragment has been removed.
        Waits.until("ZIP dialog closed", () -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
    }
}
