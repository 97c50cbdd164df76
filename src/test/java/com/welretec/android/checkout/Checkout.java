/*
 * Shared steps for the checkout tests: resetting order state and opening MainActivity, then
 * walking the screens a user passes through to reach the sizes screen. That screen is reached
 * either by picking a store or by filling in a shipping address. main() must run first in each
 * test, because it clears the server's orders, AppState2, the address manager and statics that
 * outlive activities. show and current put a fragment into the drawer's content frame and read it
 * back after draining the main looper, so every screen change is read through current. row lays a
 * RecyclerView out at a fixed size so its view holders exist for clicks.
 */
package com.welretec.android.checkout;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.fragments.MediaSizeQuantityActivityFragment;
import com.welretec.android.fragments.PickupOrderSummaryViewFragment;
import com.welretec.android.fragments.ShippingAddressFormFragment;
import com.welretec.android.fragments.ShippingMethodFragment;
import com.welretec.android.fragments.classes.AddressManager;
import com.welretec.android.fragments.StoresListFragment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.CheckoutServer;
import standin.StandInServer;

/** What the checkout tests share: a fresh order in the main screen, and the way to the sizes screen. */
final class Checkout {
    private Checkout() {
    }

    /** The main screen of a signed-in user with a fresh cart, location allowed. */
    static MainActivity main() {
        StandInServer.start();
        // Orders left by an earlier test would otherwise still be on the server's list.
        CheckoutServer.orders.clear();
        AppState2 state = AppState2.getInstance();
        // reset runs between two init calls, so it acts on initialised state and the state is
        // initialised again afterwards.
        state.init();
        state.reset();
        state.init();
        state.setGuestOrder(false);
        // A signed-in, non-guest order with a fixed session key and debug mode off.
        state.setSessionKey("KS1001");
        state.setDebugMode(false);
        // These statics outlive activities and tests, so they are cleared here as well.
        PickupOrderSummaryViewFragment.guestDetailsShown = false;
        AddressManager.getinstance().setShippingAddressList(null);
        AddressManager.getinstance().setCurrentShippingAddress(null);
        try {
            // selectedCost is a private static field, so it is set back to 0.0 by reflection. If
            // the lookup fails, it is raised as an AssertionError.
            java.lang.reflect.Field cost = ShippingMethodFragment.class.getDeclaredField("selectedCost");
            cost.setAccessible(true);
            cost.set(null, 0.0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Permissions are granted before the activity is built, so location is allowed from its
        // first lifecycle calls.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Puts a screen in the content frame as the screens before it do. */
    static <T extends Fragment> T show(MainActivity main, T fragment) {
        // addToBackStack keeps the earlier screen for back navigation. The commit is asynchronous,
        // so the main looper is drained before the fragment's view is used.
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.setting_drawer_content_frame, fragment).addToBackStack("").commit();
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    static Fragment current(MainActivity main) {
        // Pending transactions started by clicks are run and the looper drained, so the lookup
        // returns the screen the last click moved to.
        main.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.setting_drawer_content_frame);
    }

    /** A picked photo: an image file of the given size. */
    static String photo(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        // A blank RGB image of exactly width by height pixels, written as a PNG in the app's cache
        // directory. Its absolute path is what addMediaImage takes.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getAbsolutePath();
    }

    /** Picks the photos, opens the store list, takes the nearest store and applies it: the sizes screen. */
    static MediaSizeQuantityActivityFragment sizes(MainActivity main, String... photos) {
        for (int i = 0; i < photos.length; i++) {
            // The photos are added by index, starting at 0, before the store list opens.
            AppState2.getInstance().addMediaImage(i, photos[i]);
        }
        StoresListFragment list = show(main, new StoresListFragment());
        ListView stores = (ListView) list.getView().findViewById(R.id.display_store_list);
        // The list is polled until at least one store is there, and the first item is taken as the
        // nearest.
        Waits.until("the store list", () -> stores.getAdapter() != null && stores.getAdapter().getCount() > 0);
        stores.performItemClick(null, 0, 0);
        // Clicking the store opens its info screen, whose apply button leads to the sizes screen.
        current(main).getView().findViewById(R.id.store_info_apply_button).performClick();
        return (MediaSizeQuantityActivityFragment) current(main);
    }

    /** The text of the message banner showing over the activity, or null. */
    static String banner(android.app.Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // With more than one child in the content frame, the last child is read as the banner.
        // With fewer than two children there is no banner and null is returned.
        return content.getChildCount() < 2 ? null
                : ((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString();
    }

    /** An order of the given prints of one photo at the nearest store, placed, then opened from the drawer's cart. */
    static PickupOrderSummaryViewFragment pickupSummary(MainActivity main, int fourBySix, int fiveBySeven) throws Exception {
        // A single 120 by 80 photo. Each plus click adds one print of that size to row 0.
        View sizes = sizes(main, photo("party", 120, 80)).getView();
        View row = row(sizes, R.id.media_size_quantity_recycler_view, 0);
        for (int i = 0; i < fourBySix; i++) {
            row.findViewById(R.id.quick_add_4x6_item_plus_button).performClick();
        }
        for (int i = 0; i < fiveBySeven; i++) {
            row.findViewById(R.id.quick_add_5x7_item_plus_button).performClick();
        }
        // Placing the order, then tapping drawer item 2, is expected to open the cart's pickup
        // summary.
        sizes.findViewById(R.id.media_size_quantity_place_order_button).performClick();
        ((ListView) main.findViewById(R.id.setting_drawer_list)).performItemClick(null, 2, 0);
        return (PickupOrderSummaryViewFragment) current(main);
    }

    /** Picks the photos and fills the shipping address form (Texas, Austin), as a user does; returns the form. */
    static ShippingAddressFormFragment addressForm(MainActivity main, String... photos) {
        for (int i = 0; i < photos.length; i++) {
            AppState2.getInstance().addMediaImage(i, photos[i]);
        }
        ShippingAddressFormFragment form = show(main, new ShippingAddressFormFragment());
        View view = form.getView();
        type(view, R.id.shipping_address_form_first_name_edit_text, "Ann");
        type(view, R.id.shipping_address_form_last_name_edit_text, "Lee");
        type(view, R.id.shipping_address_form_house_street_address_edit_text, "Unit 4");
        type(view, R.id.shipping_address_form_street_address_edit_text, "12 Main St");
        type(view, R.id.shipping_address_form_postal_code_edit_text, "73301");
        type(view, R.id.shipping_address_form_phone_number_edit_text, "5125550100");
        Spinner state = (Spinner) view.findViewById(R.id.shipping_address_form_state_spinner);
        Spinner city = (Spinner) view.findViewById(R.id.shipping_address_form_city_spinner);
        // The state spinner is polled until its three entries load. Entry 2 is selected, and the
        // test then waits until the city spinner's selected item is Austin.
        Waits.until("the states of the USA", () -> state.getAdapter() != null && state.getAdapter().getCount() == 3);
        state.setSelection(2);
        Waits.until("the cities of Texas", () -> city.getAdapter() != null && "Austin".equals(city.getSelectedItem()));
        return form;
    }

    /** The sizes screen after shipping to the filled address. */
    static MediaSizeQuantityActivityFragment shipTo(MainActivity main, String... photos) {
        // Applying the filled address moves on to the sizes screen.
        addressForm(main, photos).getView().findViewById(R.id.shipping_apply_address).performClick();
        return (MediaSizeQuantityActivityFragment) current(main);
    }

    /**
     * Sets the text directly, without key events.
     */
    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row of a recycler list at a position, laid out. */
    static View row(View root, int listId, int position) {
        RecyclerView list = (RecyclerView) root.findViewById(listId);
        // Exact specs of 480 by 4000 pixels give the list room to bind the row. Without measure
        // and layout, findViewHolderForAdapterPosition has no holder to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Counts only VISIBLE children; GONE and INVISIBLE rows are left out.
     */
    static int visibleRows(ViewGroup table) {
        int n = 0;
        for (int i = 0; i < table.getChildCount(); i++) {
            n += table.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }
}
