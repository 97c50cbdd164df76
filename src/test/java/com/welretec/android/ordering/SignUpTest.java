/*
 * Walks the three sign-up pages on SignUpViewActivity with StandInServer started once for the
 * class. enter types into a field and fires its focus-loss listener, which is where each field's
 * validation raises its banner. choose and items work the spinners; picking a country refills the
 * state list and picking a state refills the city list. page switches pages. After a successful
 * sign-up, AppState2's signup model is reused on a second activity to show that the server refuses
 * the same email twice.
 */
package com.welretec.android.ordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.activities.LoginActivity;
import com.welretec.android.activities.SignUpViewActivity;
import com.welretec.android.activities.WebViewActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.model.SignupModel;
import com.welretec.android.Waits;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Signing up over the three pages. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Only starts the server. Unlike the other tests, no account is created beforehand.
     */
    @BeforeClass
    public static void server() {
        standin.StandInServer.start();
    }

    /** Types into a field and leaves it, as moving to the next field does; returns the banner it raised. */
    private static String enter(SignUpViewActivity a, int id, String text) {
        EditText field = (EditText) a.findViewById(id);
        field.setText(text);
        // The listener is called directly with hasFocus false, the same event moving to the next
        // field would give. That is what runs this field's check.
        field.getOnFocusChangeListener().onFocusChange(field, false);
        return Ordering.banner(a);
    }

    /**
     * Reads the items before selecting, so the returned list is the one the choice was made from.
     * Selecting without animation and idling the main looper 50 ms lets the selection listener
     * refill the dependent spinner. A missing item gives indexOf -1.
     */
    private static List<String> choose(SignUpViewActivity a, int id, String item) {
        List<String> items = items(a, id);
        ((Spinner) a.findViewById(id)).setSelection(items.indexOf(item), false);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        return items;
    }

    /**
     * Copies the adapter's items one by one, casting each to String.
     */
    private static List<String> items(SignUpViewActivity a, int id) {
        Adapter adapter = ((Spinner) a.findViewById(id)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }

    /**
     * Idling after the switch lets the page's pending work run before the test reads its views.
     */
    private static void page(SignUpViewActivity a, int page) {
        a.setCurrentPage(page);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    @Test
    public void threePagesThenLogIn() {
        SignUpViewActivity a = Robolectric.buildActivity(SignUpViewActivity.class).setup().get();
        // Lets the new activity's posted work finish before the first field is typed into.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);

        assertEquals("Invalid First name! Enter Alphabets only", enter(a, R.id.dialog_sign_up_first_name_edit_text, "J0hn"));
        enter(a, R.id.dialog_sign_up_first_name_edit_text, "John");
        enter(a, R.id.dialog_sign_up_second_name_edit_text, "Smith");
        assertEquals("Invalid Email", enter(a, R.id.dialog_sign_up_email_wrapper, "john-at-signup"));
        enter(a, R.id.dialog_sign_up_email_wrapper, "john@signup.example");
        assertEquals("Password must be of atleast 8 characters", enter(a, R.id.dialog_sign_up_password_edit_text, "short"));
        enter(a, R.id.dialog_sign_up_password_edit_text, "secret123");
        // The confirmation differs from the password by one character, which raises the re-confirm
        // message.
        assertEquals("Please Re-Confirm Your Password", enter(a, R.id.dialog_sign_up_reenter_password_edit_text, "secret12"));
        enter(a, R.id.dialog_sign_up_reenter_password_edit_text, "secret123");

        page(a, 1);
        // Choosing INDIA refills the state spinner with Indian states. USA is chosen again
        // afterwards so that Texas and then Dallas can be picked.
        assertEquals(Arrays.asList("USA", "INDIA"), choose(a, R.id.dialog_sign_up_country_spinner, "INDIA"));
        assertEquals(Arrays.asList("Maharashtra", "Gujrat", "Goa"), items(a, R.id.dialog_sign_up_state_spinner));
        choose(a, R.id.dialog_sign_up_country_spinner, "USA");
        assertEquals(Arrays.asList("California", "Florida", "Texas"), choose(a, R.id.dialog_sign_up_state_spinner, "Texas"));
        assertEquals(Arrays.asList("Austin", "Dallas", "Houston"), choose(a, R.id.dialog_sign_up_city_spinner, "Dallas"));
        assertEquals("Postal Code is not valid", enter(a, R.id.dialog_sign_up_postal_code_edit_text, "12"));
        enter(a, R.id.dialog_sign_up_postal_code_edit_text, "75201");
        assertEquals("Invalid mobile number", enter(a, R.id.dialog_sign_up_phone_edit_text, "55"));
        enter(a, R.id.dialog_sign_up_phone_edit_text, "2145550100");

        page(a, 2);
        TextView privacy = (TextView) a.findViewById(R.id.dialog_privacy_and_terms);
        ((Spannable) privacy.getText()).getSpans(0, privacy.length(), ClickableSpan.class)[0].onClick(privacy);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("Privacy Policy", web.getStringExtra("name"));

        // The address is required: without it nothing is sent.
        View signUp = a.findViewById(R.id.signup_view_signup_button);
        EditText address = (EditText) a.findViewById(R.id.dialog_sign_up_address_edit_text);
        // With the address empty the click sends nothing: the button stays enabled and the address
        // hint turns error red.
        signUp.performClick();
        assertTrue(signUp.isEnabled());
        assertEquals(a.getResources().getColor(R.color.error_red), address.getCurrentHintTextColor());
        address.setText("1 Main Street");
        String before = Ordering.banner(a);
        signUp.performClick();
        // The button is disabled as soon as a valid form is sent.
        assertFalse(signUp.isEnabled());
        Waits.until("the sign-up answer", () -> !before.equals(Ordering.banner(a)));
        assertEquals("Successfully registered. A verification email has been send to your email address.", Ordering.banner(a));
        Waits.until("the login screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // After a successful sign-up, AppState2's signup model holds the chosen city and state and
        // the typed address.
        SignupModel sent = AppState2.getInstance().getSignupModel();
        assertEquals("Dallas", sent.getCity());
        assertEquals("Texas", sent.getState());
        assertEquals("1 Main Street", sent.getAddress1());

        // The same email again is refused by the server.
        SignUpViewActivity again = Robolectric.buildActivity(SignUpViewActivity.class).setup().get();
        // The second activity reads the same model from AppState2. Filling it directly replaces
        // typing pages 0 and 1, and the test jumps straight to page 2.
        SignupModel model = AppState2.getInstance().getSignupModel();
        model.setFirstName("John");
        model.setLastName("Smith");
        model.setEmail("john@signup.example");
        model.setPassword("secret123");
        model.setCountry("USA");
        model.setZipcode("75201");
        model.setPhone("2145550100");
        page(again, 2);
        ((EditText) again.findViewById(R.id.dialog_sign_up_address_edit_text)).setText("1 Main Street");
        again.findViewById(R.id.signup_view_signup_button).performClick();
        // The wait ends on the first banner the new screen shows.
        Waits.until("the second answer", () -> Ordering.banner(again) != null);
        assertEquals("Registration Failed. Email is already in use.", Ordering.banner(again));
    }
}
