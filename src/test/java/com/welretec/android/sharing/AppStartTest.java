/*
 * Checks, under Robolectric, that the application object is KSApplication and that its start has
 * left the expected trace. Each library's call is read back from ShadowLog by its log tag, and the
 * shared singletons are inspected directly. Robolectric creates the application before the test
 * body runs, so everything asserted here has already happened by the first line.
 */
package com.welretec.android.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welretec.android.R;
import com.welretec.android.application.KSApplication;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The app's start records the launch, starts the analytics session, connects Tapjoy, configures the image loader. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Collects the messages logged under one tag, in logging order, or an empty list if nothing
     * was logged under it.
     */
    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void onCreateRecordsLaunchAndStartsServices() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof KSApplication);

        // The count must be exactly one, so the check fails if the launch was recorded twice,
        // under another key, or without the version property.
        assertEquals(1, log("KISSmetricsAPI").stream()
                .filter(m -> m.startsWith("recordEvent " + app.getString(R.string.kissmetricsApiKey) + " App launched {")
                        && m.contains("Version Name="))
                .count());
        // The static field must hold the tracker's singleton itself, not some other instance.
        assertSame(GoogleAnalyticsTracker.getInstance(), KSApplication.gaTracker);
        assertTrue(log("GoogleAnalyticsTracker").contains("startNewSession UA-XXXXXXXX-X 20"));
        // The connect call must carry the app id from resources and the package name, separated by
        // single spaces.
        assertTrue(log("TapjoyConnect").contains("connect " + app.getString(R.string.tapjoyAppId) + " " + app.getPackageName()));
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(ImageLoader.getInstance().getDiskCache() instanceof LimitedAgeDiskCache);
    }
}
