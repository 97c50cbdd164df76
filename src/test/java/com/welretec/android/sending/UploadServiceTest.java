/*
 * Tests KSMediaUploadService end to end. setUp signs up Ann and Bob on the server and adds Bob to
 * Ann's people you love. It then logs Ann in on a fresh device with two photos and a GPS location,
 * and opens the main screen until its recipients load. Each test picks photos through the UI and
 * taps Send or Print, then takes the service intent the app asked for and runs the service by
 * hand. Results are checked by querying Bob's albums on the server or reading the server's log.
 * Failures are made by deleting a photo file, and the last test runs one upload runnable on its
 * own thread.
 */
package com.welretec.android.sending;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.models.KSMediaItem;
import com.welretec.android.queue.KSMediaItemUploadRunnable;
import com.welretec.android.services.KSMediaUploadService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The upload service uploads the picked photos, retrying a failed one, then creates the album or the print order; a cancel stops it. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    private Application app;
    private JSONObject bob;
    private File beach, dog;
    private KSMainActivity main;

    @Before
    public void setUp() throws Exception {
        // Prints Robolectric's log output to stdout, so it shows in the test output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Sending.newDevice();
        app = RuntimeEnvironment.getApplication();
        JSONObject ann = Sending.signUp("Ann", null);
        bob = Sending.signUp("Bob", null);
        // The JSON body carries Bob's id, and the request is made with Ann's token.
        Sending.call("POST", "people_you_love.json", ann.getString("ks_auth_token"), "{\"user_ids\":[" + bob.getLong("id") + "]}");
        Sending.logIn(ann);
        // beach is taken one second after dog, so the two photos have different DATE_TAKEN values.
        beach = Sending.addMedia(1, "beach.jpg", false, System.currentTimeMillis(), 0x3366cc);
        dog = Sending.addMedia(2, "dog.jpg", false, System.currentTimeMillis() - 1000, 0xcc6633);
        Sending.locatedAt(41.8840, -87.6300);
        main = Sending.main(new Intent(app, KSMainActivity.class));
        Waits.until("people you love", main::hasRecipients);
    }

    @Test
    public void uploadsTwoPhotosAndCreatesTheAlbumItsRecipientSees() throws Exception {
        Sending.tapRow(Sending.pickPhotosFor(main, R.id.actionlayout_next, 2), 1, "Bob Tester", false);
        Sending.tap(main, R.id.actionlayout_send);
        // The service is created and then given the intent with startId 1.
        ServiceController<KSMediaUploadService> service = run(Sending.startedService(app, KSMediaUploadService.class));

        JSONArray[] albums = new JSONArray[1];
        // The one-element array lets the lambda keep the last fetched albums, since a captured
        // local must stay effectively final.
        Waits.until("the album on Bob's timeline", () -> (albums[0] = albumsOf(bob)).length() == 1);
        JSONArray files = albums[0].getJSONObject(0).getJSONArray("album_files");
        assertEquals(2, files.length());
        byte[] first;
        // Comparing the first file with beach assumes the server lists files in pick order, beach
        // first.
        try (InputStream in = new URL(files.getJSONObject(0).getJSONObject("file").getString("mobile_dl_url")).openStream()) {
            first = in.readAllBytes();
        }
        assertArrayEquals(Files.readAllBytes(beach.toPath()), first);
        // The service must stop itself once its work is done.
        Waits.until("service done", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void retriesAPhotoWhoseFirstUploadFailed() throws Exception {
        Sending.tapRow(Sending.pickPhotosFor(main, R.id.actionlayout_next, 2), 1, "Bob Tester", false);
        Sending.tap(main, R.id.actionlayout_send);
        Intent intent = Sending.startedService(app, KSMediaUploadService.class);
        KSMediaItem dogItem = null;
        // Finds the dog item among the items the app put in the intent.
        for (KSMediaItem item : intent.<KSMediaItem>getParcelableArrayListExtra("mediaItems")) {
            dogItem = item.getFile().equals(dog) ? item : dogItem;
        }
        byte[] dogBytes = Files.readAllBytes(dog.toPath());
        // The bytes are kept so the file can be written back after the first attempt fails.
        Files.delete(dog.toPath());
        run(intent);
        // the main looper stays still, so the failure is not yet delivered when the file is back
        for (long end = System.currentTimeMillis() + 15000; dogItem.getStatus() != 66 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(66, dogItem.getStatus());
        // With the file restored, the retry can read it.
        Files.write(dog.toPath(), dogBytes);

        JSONArray[] albums = new JSONArray[1];
        Waits.until("the album on Bob's timeline", () -> (albums[0] = albumsOf(bob)).length() == 1);
        assertEquals(2, albums[0].getJSONObject(0).getJSONArray("album_files").length());
    }

    @Test
    public void sendsTheOtherPhotoWhenOneKeepsFailing() throws Exception {
        Sending.tapRow(Sending.pickPhotosFor(main, R.id.actionlayout_next, 2), 1, "Bob Tester", false);
        Sending.tap(main, R.id.actionlayout_send);
        // The file is never restored, so only beach reaches the album.
        Files.delete(dog.toPath());
        ServiceController<KSMediaUploadService> service = run(Sending.startedService(app, KSMediaUploadService.class));

        JSONArray[] albums = new JSONArray[1];
        Waits.until("the album on Bob's timeline", () -> (albums[0] = albumsOf(bob)).length() == 1);
        assertEquals(1, albums[0].getJSONObject(0).getJSONArray("album_files").length());
        Waits.until("service done", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void uploadsThePrintsAndStoresThePrintOrder() throws Exception {
        Sending.printForYourself(main);
        Sending.chooseStore(main, "Walgreens");
        Sending.tap(main, R.id.actionlayout_print);
        // The log size is taken before the run, so the match below only sees lines added by this
        // upload.
        int before = standin.StandInServer.start().log.size();
        run(Sending.startedService(app, KSMediaUploadService.class));
        // Two prints, matching the two photos that printForYourself picks.
        Waits.until("print order stored", () -> standin.StandInServer.start().log.stream().skip(before)
                .anyMatch(l -> l.matches("print order \\d+: 2 x 4x6 at Walgreens #1041, total 0.58")));
    }

    @Test
    public void cancelOnTheProgressScreenStopsTheUpload() throws Exception {
        Sending.tapRow(Sending.pickPhotosFor(main, R.id.actionlayout_next, 2), 1, "Bob Tester", false);
        Sending.tap(main, R.id.actionlayout_send);
        // The service is created but gets no command until after the cancel is answered.
        ServiceController<KSMediaUploadService> service = Robolectric.buildService(KSMediaUploadService.class,
                Sending.startedService(app, KSMediaUploadService.class)).create();
        // The pager opens on the page of the first photo, the one that uploads first.
        ViewPager pager = (ViewPager) main.findViewById(R.id.fragment_progress_viewpager);
        Waits.until("the photo pages", () -> pager.getAdapter() != null);
        assertEquals(0, pager.getCurrentItem());
        main.findViewById(R.id.sending_cancel_imagebutton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        service.startCommand(0, 1);
        Waits.until("service stopped", () -> shadowOf(service.get()).isStoppedBySelf());
        // Gives any upload still running time to reach the server before checking that Bob has no
        // album.
        Thread.sleep(1500);
        Waits.until("idle", () -> true);
        assertEquals(0, albumsOf(bob).length());
        // The cancel must have started KSMainActivity.
        assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName().endsWith("KSMainActivity"));
    }

    @Test
    public void cancelEndsAnUploadWhoseRequestIsUnderWay() throws Exception {
        // The item is built directly and uploaded by the runnable alone, without the service.
        KSMediaItem item = new KSMediaItem(KSMediaItem.PHOTO, 1, Uri.fromFile(beach), beach, beach.length(), 0, 0, 0, 0, "image/jpeg", null, 0);
        KSMediaItemUploadRunnable upload = new KSMediaItemUploadRunnable(app, item);
        Thread queue = new Thread(upload);
        // The upload server answers nothing while the test holds it.
        synchronized (standin.Uploads.class) {
            queue.start();
            // Gives the upload's request time to get under way before the cancel.
            Thread.sleep(300);
            upload.cancelUpload();
            // The join is bounded at 3 s, and the thread must have ended by then.
            queue.join(3000);
            assertFalse(queue.isAlive());
        }
        Thread.sleep(1500);
        // After more waiting, no file id has been set, so no late answer completed the upload.
        assertEquals(0, item.getKsFileId());
    }

    private static ServiceController<KSMediaUploadService> run(Intent intent) {
        // Flags 0 and startId 1, the same values the other tests use.
        return Robolectric.buildService(KSMediaUploadService.class, intent).create().startCommand(0, 1);
    }

    private static JSONArray albumsOf(JSONObject user) {
        try {
            // Checked exceptions become AssertionError, so this can run inside the Waits.until
            // lambdas.
            return new JSONArray(Sending.call("GET", "albums.json", user.getString("ks_auth_token"), null));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
