/*
 * Opens MainActivity as a logged-in user, puts a user into the AppState2 singleton, and walks the
 * settings drawer. Each drawer position is clicked in turn and checked by the activity it starts,
 * or, for the cart, by the message it shows. The intent for the account screen is then used to
 * build that screen and read the user back from it.
 */
package com.welretec.android.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.activities.AccountActivity;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.activities.OrderStatusActivity;
import com.welretec.android.activities.TermsConditonsActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.fragments.ChoosePhotosViewFragment;
import com.welretec.android.model.UserDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The main screen opens on the photo sources, and its drawer leads to orders, cart, profile and terms. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void drawerItems() throws Exception {
        MainActivity main = Sources.loggedIn().get();
        UserDataModel user = new UserDataModel();
        user.setFirstName("Ana");
        user.setLastName("Lima");
        user.setEmail("ana@mail.example");
        // The user is set on the singleton after setup, so only screens built from here on, such
        // as the account screen, can read it.
        AppState2.getInstance().setUserData(user);
        AppState2.getInstance().setDebugMode(false);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.setting_drawer_content_frame) instanceof ChoosePhotosViewFragment);

        main.toggleDrawer();
        ShadowLooper.idleMainLooper();
        ListView items = (ListView) main.findViewById(R.id.setting_drawer_list);
        // The drawer has five entries. Positions 1 to 4 are checked below, and position 0 is not.
        assertEquals(5, items.getCount());
        assertEquals("Order history", items.getItemAtPosition(1));
        assertEquals("Terms and conditions", items.getItemAtPosition(4));

        assertEquals(OrderStatusActivity.class.getName(), click(main, items, 1).getComponent().getClassName());

        // The cart entry starts no activity. Because freshStart emptied the cart, a message view
        // is added as the last child of the content view instead.
        items.performItemClick(null, 2, 2);
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        assertEquals("Cart is empty", ((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString());

        Intent account = click(main, items, 3);
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
        AccountActivity profile = Robolectric.buildActivity(AccountActivity.class, account).setup().get();
        // The account screen joins the first and last name with a single space.
        assertEquals("Ana Lima", Sources.text(profile, R.id.account_name_text));
        assertEquals("ana@mail.example", Sources.text(profile, R.id.account_email_text));

        assertEquals(TermsConditonsActivity.class.getName(), click(main, items, 4).getComponent().getClassName());
    }

    /**
     * Clicks a drawer row with no view and with an id equal to its position. Returns the next
     * started intent and consumes it, or returns null if nothing was started.
     */
    private static Intent click(MainActivity main, ListView items, int position) {
        items.performItemClick(null, position, position);
        return shadowOf(main).getNextStartedActivity();
    }
}
