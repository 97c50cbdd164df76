package com.welretec.android.ordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import com.welretec.android.R;
import com.welretec.android.activities.HomeActivity;
import com.welretec.android.activities.InstructionViewActivity;
import com.welretec.android.activities.LoginActivity;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.activities.SignUpViewActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.service.BackgroundService;
import com.welretec.android.Waits;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The print-ordering launcher. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @BeforeClass
    public static void server() {
        standin.StandInServer.start();
    }

    @Test
    public void registerLogInGuestAndBack() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // Without a stored login the continue button is gone.
        assertEquals(View.GONE, home.findViewById(R.id.home_view_continue_button).getVisibility());

        home.findViewById(R.id.home_view_register_button).performClick();
        assertEquals(SignUpViewActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.home_view_login_button).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // After it starts LoginActivity, the login button stays disabled while the user is away.
        assertFalse(home.findViewById(R.id.home_view_login_button).isEnabled());
        // Back from the login screen without logging in: both buttons work again.
        controller.pause().resume();
        assertTrue(home.findViewById(R.id.home_view_login_button).isEnabled());
        assertTrue(home.findViewById(R.id.home_view_register_button).isEnabled());

        // A guest gets an order id of its own from the order server, then the instructions.
        AppState2.getInstance().setGuestOrderId(null);
        home.findViewById(R.id.guest_button_layout).performClick();
        assertTrue(AppState2.getInstance().isGuestOrder());
        assertEquals(InstructionViewActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The id arrives asynchronously, after the instructions have already been started.
        Waits.until("guest order id", () -> AppState2.getInstance().getGuestOrderId() != null);
        String first = AppState2.getInstance().getGuestOrderId().getOrderID();
        assertTrue(first.startsWith("KS"));

        // Once the instructions are turned off, the guest goes straight to the main screen.
        home.getSharedPreferences(home.getString(R.string.instruct_pref), Context.MODE_PRIVATE).edit()
                .putBoolean(home.getString(R.string.instruct_status), true).commit();
        AppState2.getInstance().setGuestOrderId(null);
        home.findViewById(R.id.guest_button_layout).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Waits.until("second guest order id", () -> AppState2.getInstance().getGuestOrderId() != null);
        // Each guest tap fetches a new id, so the second differs from the first.
        assertFalse(first.equals(AppState2.getInstance().getGuestOrderId().getOrderID()));

        home.onBackPressed();
        assertFalse(home.isFinishing());
        // The first back press leaves the launcher open; only the second one finishes it and
        // starts BackgroundService.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertEquals(BackgroundService.class.getName(),
                shadowOf(home).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loggedInUserContinues() {
        Context app = RuntimeEnvironment.getApplication();
        // The login status is written before the activity is created, so its setup already sees a
        // logged-in user.
        app.getSharedPreferences(app.getString(R.string.pref_name), 0).edit()
                .putBoolean(app.getString(R.string.login_status), true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.home_view_login_button).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.home_view_register_button).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.guest_button_layout).getVisibility());

        home.findViewById(R.id.home_view_continue_button).performClick();
        assertEquals(InstructionViewActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
