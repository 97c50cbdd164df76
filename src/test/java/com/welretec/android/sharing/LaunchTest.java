/*
 * Times the splash screen's hand-off on Robolectric's paused main looper, then builds the tour
 * activity from the very intent the splash sent. Time moves only when the test idles the looper,
 * so the test can bracket the delay exactly. It then checks that the tour opens on its first page.
 */
package com.welretec.android.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.welretec.android.R;
import com.welretec.android.activities.KSLaunchActivity;
import com.welretec.android.activities.KSTourActivity;
import com.welretec.android.fragments.KSTourFragment;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A new user: after the 1.5 s splash the tour starts, on its first page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The splash may start the next screen through the application context or through itself, so
     * both shadows' queues are checked. Each call consumes the intent it returns.
     */
    private static Intent nextStarted(KSLaunchActivity from) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i != null ? i : shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void newUserGoesFromSplashToTheTour() {
        KSLaunchActivity splash = Robolectric.buildActivity(KSLaunchActivity.class).setup().get();
        // 1400 ms is just short of the delay, so nothing may have started yet.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertNull(nextStarted(splash));
        // 100 ms more makes 1500 ms, when the delayed start must have fired.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent intent = nextStarted(splash);
        assertEquals(KSTourActivity.class.getName(), intent.getComponent().getClassName());
        // Masking tests the clear-task flag alone, whatever other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        KSTourActivity tour = Robolectric.buildActivity(KSTourActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        KSTourFragment fragment = (KSTourFragment) tour.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.fragment_tour_layout_welcome).getVisibility());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.fragment_tour_layout_send).getVisibility());
    }
}
