/*
 * Checks the instructions screen's greeting, its got-it button and the "don't show again" box. It
 * then shows that the remembered choice sends a logged-in user from home straight to the main
 * screen. Without a stored name the header is a bare greeting and the preference stays unset. With
 * a name stored through AppPreferences, the header adds it. Ticking the box before got-it writes
 * true under instruct_status.
 */
package com.welretec.android.ordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.activities.HomeActivity;
import com.welretec.android.activities.InstructionViewActivity;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The instructions, with the greeting and "don't show again". */
@RunWith(RobolectricTestRunner.class)
public class InstructionTest {

    @Test
    public void greetingGotItAndDontShowAgain() {
        Context app = RuntimeEnvironment.getApplication();
        // The preference file name and key come from string resources, the same ones the
        // activities read.
        String pref = app.getString(R.string.instruct_pref), status = app.getString(R.string.instruct_status);

        InstructionViewActivity plain = Robolectric.buildActivity(InstructionViewActivity.class).setup().get();
        assertEquals("Welcome", ((TextView) plain.findViewById(R.id.textview_intruction_header)).getText().toString());
        plain.findViewById(R.id.instruction_view_got_it_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
        assertTrue(plain.isFinishing());
        // Got-it without the box ticked leaves the status unset, so the default false is read.
        assertFalse(app.getSharedPreferences(pref, 0).getBoolean(status, false));

        // The name stored under "facebook_name" is appended to "Welcome " with a space.
        AppPreferences.getInstance(app).putString2("facebook_name", "Ann Lee");
        InstructionViewActivity named = Robolectric.buildActivity(InstructionViewActivity.class).setup().get();
        assertEquals("Welcome Ann Lee", ((TextView) named.findViewById(R.id.textview_intruction_header)).getText().toString());
        ((CheckBox) named.findViewById(R.id.instruction_view_dont_show_imageview)).performClick();
        named.findViewById(R.id.instruction_view_got_it_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(named).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.getSharedPreferences(pref, 0).getBoolean(status, false));

        // Remembered: a logged-in user continuing from home skips the instructions.
        app.getSharedPreferences(app.getString(R.string.pref_name), 0).edit()
                .putBoolean(app.getString(R.string.login_status), true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_view_continue_button).performClick();
        // Unlike the logged-in home test without this preference, continue now opens MainActivity
        // instead of the instructions.
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
