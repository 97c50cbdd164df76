/*
 * Checks that each kind of push shown to Bob carries the expected text and that tapping it starts
 * the expected screen with the right album id. next() runs the GCM receive service once, waits for
 * exactly one notification, then cancels all of them so the next push again starts from zero.
 * tap() fires the notification's content intent and reads the activity it starts. The test
 * registers the device first, then plays an album push, a heart push and a comment push, in that
 * order.
 */
package com.welretec.android.albums;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;

import com.welretec.android.DeviceContent;
import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSAlbumGridActivity;
import com.welretec.android.activities.KSCommentsActivity;
import com.welretec.android.activities.KSFullViewActivity;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.utils.KSPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: each type's notification, and what its tap opens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private Application app;
    private JSONObject ann, bob;

    @Before
    public void setUp() throws Exception {
        standin.StandInServer.start();
        Sharing.newProcess();
        DeviceContent.install();
        Device.sounds();
        app = RuntimeEnvironment.getApplication();
        ann = Sharing.signUp("Ann");
        bob = Sharing.signUp("Bob");
        Sharing.logIn(bob);
    }

    /** The notification that the next push brings, once the system ran the GCM service for it. */
    private Notification next() {
        Device.runGcmService(app, RECEIVE);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Waiting for a count of exactly one relies on the previous call's cancelAll having
        // emptied the manager.
        Waits.until("the notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        // Cancelling everything keeps the next call's count at one instead of two.
        manager.cancelAll();
        return n;
    }

    /** Taps the notification: the activity it starts. */
    private Intent tap(Notification n) throws Exception {
        // send() fires the PendingIntent as a tap would, and Robolectric records the activity it
        // starts.
        n.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void albumHeartAndCommentPushesOpenTheirScreens() throws Exception {
        // The main screen stays open so the album push can also be checked against its timeline.
        KSMainActivity main = Robolectric.buildActivity(KSMainActivity.class).setup().get();
        Device.runGcmService(app, "com.google.android.c2dm.intent.REGISTRATION");
        // Pushes are sent only after the device's push id is registered, so the test waits on that
        // pref first.
        Waits.until("registered", () -> KSPrefs.getInstance(app).getBoolForKey(R.string.kPrefsDeviceTokenRegistered, false));

        long photo = Sharing.upload(ann, "beach.jpg", "image/jpeg", DeviceContent.photo(0x3366cc));
        JSONObject fromAnn = Sharing.createAlbum(ann, new JSONArray().put(photo), bob.getLong("id"));
        Notification album = next();
        // The expected text does not switch to a singular form, hence "1 photos".
        assertEquals("Ann Tester sent you 1 photos", shadowOf(album).getContentText().toString());
        Intent opened = tap(album);
        assertEquals(KSFullViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(fromAnn.getLong("id"), opened.getLongExtra("albumId", 0));
        Waits.until("the timeline told of the new album", () -> main.getAlbums().size() == 1);

        // For the heart, the roles turn: Bob sends an album to Ann and Ann hearts it, so the
        // notification reaches Bob as the sender.
        JSONObject fromBob = Sharing.createAlbum(bob, new JSONArray()
                .put(Sharing.upload(bob, "a.jpg", "image/jpeg", DeviceContent.photo(0xcc3333)))
                .put(Sharing.upload(bob, "b.jpg", "image/jpeg", DeviceContent.photo(0x33cc33))), ann.getLong("id"));
        // Ann has received only this one album, so entry 0 is it. The heart request is addressed
        // by its deliveryId, not by the album id.
        long annDelivery = new JSONArray(Sharing.call("GET", "albums.json", ann.getString("ks_auth_token"), null)).getJSONObject(0).getLong("deliveryId");
        Sharing.call("POST", "deliveries/" + annDelivery + "/heart.json", ann.getString("ks_auth_token"), "hearted=true");
        Notification heart = next();
        assertEquals("Ann Tester hearted your photos", shadowOf(heart).getContentText().toString());
        opened = tap(heart);
        assertEquals(KSAlbumGridActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(fromBob.getLong("id"), opened.getLongExtra("albumId", 0));

        // Ann comments on the photo in her own album, which Bob received, so Bob is the one
        // notified.
        Sharing.call("POST", "albums/" + fromAnn.getLong("id") + "/files/" + photo + "/comments.json", ann.getString("ks_auth_token"), "message=Lovely");
        Notification comment = next();
        assertEquals("Ann Tester: Lovely", shadowOf(comment).getContentText().toString());
        opened = tap(comment);
        assertEquals(KSCommentsActivity.class.getName(), opened.getComponent().getClassName());
        // The comments screen is built from the tapped intent and must list exactly one comment.
        KSCommentsActivity comments = Robolectric.buildActivity(KSCommentsActivity.class, opened).setup().get();
        Waits.until("the comment shown", () -> {
            ListView list = (ListView) comments.findViewById(android.R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });
    }
}
