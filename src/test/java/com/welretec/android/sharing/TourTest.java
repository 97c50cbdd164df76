/*
 * Clicks the tour fragment forward and back through its pages, then finishes it and checks both
 * the screen that replaces it and the preference it writes. The flag is read twice. Through
 * ObscuredSharedPreferences it must read true, and in the raw store it must not show the plain
 * value. A second activity then shows that the stored flag decides which screen appears first.
 */
package com.welretec.android.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;

import com.welretec.android.R;
import com.welretec.android.activities.KSTourActivity;
import com.welretec.android.fragments.KSEntryFragment;
import com.welretec.android.fragments.KSTourFragment;
import com.welretec.android.utils.ObscuredSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The tour's four pages, back and next; finishing stores the flag (obscured) and shows the entry screen. */
@RunWith(RobolectricTestRunner.class)
public class TourTest {
    /**
     * The index in this array is the page number that assertPage expects: 0 for welcome through 3
     * for print.
     */
    private static final int[] PAGES = {R.id.fragment_tour_layout_welcome, R.id.fragment_tour_layout_send,
            R.id.fragment_tour_layout_receive, R.id.fragment_tour_layout_print};

    /**
     * Idling the looper and running pending transactions first lets findFragmentById see a
     * fragment replacement that a click has just triggered.
     */
    private static Fragment content(KSTourActivity activity) {
        ShadowLooper.idleMainLooper();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void assertPage(View tour, int page) {
        for (int i = 0; i < PAGES.length; i++) {
            // Exactly one page may be visible. For page 2 the expected values are false, false,
            // true, false.
            assertEquals("page " + i, i == page, tour.findViewById(PAGES[i]).getVisibility() == View.VISIBLE);
        }
        // The back button shows on every page except the first.
        assertEquals(page > 0, tour.findViewById(R.id.fragment_tour_button_prev).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pagesThroughAndFinishesToTheEntryScreen() {
        Context app = RuntimeEnvironment.getApplication();
        KSTourActivity activity = Robolectric.buildActivity(KSTourActivity.class).setup().get();
        Fragment tour = content(activity);
        assertTrue(tour instanceof KSTourFragment);
        View view = tour.getView();
        assertPage(view, 0);

        View next = view.findViewById(R.id.fragment_tour_button_next);
        // Three clicks step through pages 1, 2 and 3. The fourth click on next is kept for
        // finishing the tour.
        for (int page = 1; page < 4; page++) {
            next.performClick();
            assertPage(view, page);
        }
        view.findViewById(R.id.fragment_tour_button_prev).performClick();
        assertPage(view, 2);
        next.performClick();
        assertPage(view, 3);

        SharedPreferences raw = app.getSharedPreferences(app.getString(R.string.kPrefsStorage), Context.MODE_PRIVATE);
        SharedPreferences prefs = new ObscuredSharedPreferences(app, raw);
        // Before the last click the flag must still be absent or false.
        assertFalse(prefs.getBoolean(app.getString(R.string.kPrefsTourCompleted), false));
        next.performClick();
        assertTrue(content(activity) instanceof KSEntryFragment);
        assertTrue(prefs.getBoolean(app.getString(R.string.kPrefsTourCompleted), false));
        // Reading the raw entry as a string relies on the wrapper writing each value as a string.
        // The stored text must not contain the plain value.
        assertFalse(raw.getString(app.getString(R.string.kPrefsTourCompleted), "").contains("true"));

        // The next start goes straight to the entry screen.
        KSTourActivity again = Robolectric.buildActivity(KSTourActivity.class).setup().get();
        // The new activity reads the stored flag at setup and skips the tour entirely.
        assertTrue(content(again) instanceof KSEntryFragment);
    }
}
