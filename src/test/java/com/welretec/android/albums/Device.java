/*
 * Acts for the system in tests. It registers media info so the app's sounds can be prepared, and
 * it runs the GCM service that the app's receiver started. runGcmService polls started services
 * until one targets GCMIntentService with the wanted action, then creates and starts that service
 * with the intent.
 */
package com.welretec.android.albums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import android.net.Uri;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.gcm.GCMIntentService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The system's part: it runs the services that the app's receivers start. */
final class Device {
    private Device() {
    }

    /** The device can play the app's sounds. */
    static void sounds() {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        for (int id : new int[] {R.raw.new_album, R.raw.new_heart, R.raw.new_comment, R.raw.pull_to_refresh}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id)),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
    }

    /** Waits for the GCM receiver to start the app's GCM service with this action, and runs it. */
    static Intent runGcmService(Application app, String action) {
        // A one-element array, because the lambda can capture only effectively final variables but
        // has to record the match.
        Intent[] found = new Intent[1];
        Waits.until(action + " for the GCM service", () -> {
            Intent i;
            // Each getNextStartedService call consumes one intent, so unrelated services are
            // dropped while searching, and the loop stops at the first match.
            while (found[0] == null && (i = shadowOf(app).getNextStartedService()) != null) {
                if (i.getComponent().getClassName().equals(GCMIntentService.class.getName()) && action.equals(i.getAction())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        Robolectric.buildService(GCMIntentService.class, found[0]).create().startCommand(0, 1);
        return found[0];
    }
}
