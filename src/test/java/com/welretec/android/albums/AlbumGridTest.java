/*
 * Tests the album grid as seen by the recipient. In setUp, Ann uploads two photos into an album
 * shared with Bob, Bob logs in, and the grid is opened from an intent that carries only the album
 * id. setUp then waits until both files are listed. The helpers read Bob's membership from the
 * server as Ann, pick an entry in the action bar's album spinner and confirm the latest dialog.
 * The tests cover the menu and spinner actions, saving one file and then the whole album to the
 * public Pictures folder with progress notifications, and leaving the album.
 */
package com.welretec.android.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.Spinner;

import com.welretec.android.DeviceContent;
import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSAlbumGridActivity;
import com.welretec.android.activities.KSCommentsActivity;
import com.welretec.android.activities.KSMainActivity;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The album grid, with saving to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class AlbumGridTest {
    private Application app;
    private JSONObject ann, bob, album;
    private KSAlbumGridActivity grid;

    @Before
    public void setUp() throws Exception {
        standin.StandInServer.start();
        Sharing.newProcess();
        DeviceContent.install();
        app = RuntimeEnvironment.getApplication();
        ann = Sharing.signUp("Ann");
        bob = Sharing.signUp("Bob");
        album = Sharing.createAlbum(ann, new JSONArray()
                .put(Sharing.upload(ann, "red.jpg", "image/jpeg", DeviceContent.photo(0xcc3333)))
                .put(Sharing.upload(ann, "green.jpg", "image/jpeg", DeviceContent.photo(0x33cc33))), bob.getLong("id"));
        Sharing.logIn(bob);
        // opened from a push, with the album's id only
        Intent intent = new Intent(app, KSAlbumGridActivity.class).putExtra("albumId", album.getLong("id"));
        grid = Robolectric.buildActivity(KSAlbumGridActivity.class, intent).setup().get();
        Waits.until("the grid", () -> grid.findViewById(R.id.album_gridview) != null
                && ((GridView) grid.findViewById(R.id.album_gridview)).getCount() == 2);
    }

    /**
     * Returns Bob's member record from Ann's GET of the album, or null once he is no longer
     * listed.
     */
    private JSONObject mine() throws Exception {
        JSONArray members = new JSONObject(Sharing.call("GET", "albums/" + album.getLong("id") + ".json", ann.getString("ks_auth_token"), null)).getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getJSONObject("user").getLong("id") == bob.getLong("id")) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    private boolean server(String flag) {
        try {
            JSONObject me = mine();
            // A null flag asks whether Bob has left the album. Otherwise a missing record counts
            // as false, and an existing one must have the flag set to true.
            return flag == null ? me == null : me != null && me.getBoolean(flag);
        } catch (Exception e) {
            // Rethrown unchecked so the check can run inside a Waits.until lambda.
            throw new IllegalStateException(e);
        }
    }

    private void choose(int position) {
        Spinner spinner = (Spinner) grid.getSupportActionBar().getCustomView().findViewById(R.id.ab_custom_title_album_spinner);
        spinner.setSelection(position);
        // Calls the listener directly, with the position also used as the id, so the entry's
        // action runs at once.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    /**
     * In these dialogs the confirming button is the negative one.
     */
    private void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void seenHeartCommentsCallForwardPrint() throws Exception {
        // Opening the grid is enough to mark the album seen for Bob on the server.
        Waits.until("seen on the server", () -> server("seen"));
        shadowOf(grid).clickMenuItem(R.id.menu_ab_item_heart);
        Waits.until("hearted on the server", () -> server("hearted"));

        shadowOf(grid).clickMenuItem(R.id.menu_ab_item_comment);
        assertEquals(KSCommentsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With this number in the contacts provider, the call menu item starts ACTION_CALL with a
        // tel URI for it.
        DeviceContent.add(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER, "+15551230000");
        shadowOf(grid).clickMenuItem(R.id.menu_ab_item_call);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15551230000", call.getDataString());

        // Spinner positions 3 and 4 forward and print the album, and each starts an activity with
        // its own boolean extra.
        choose(3);
        Intent forward = shadowOf(app).getNextStartedActivity();
        assertEquals(KSMainActivity.class.getName(), forward.getComponent().getClassName());
        assertTrue(forward.getBooleanExtra("forwardAlbum", false));
        choose(4);
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("printAlbum", false));
    }

    @Test
    public void savesAFileAndTheAlbumToTheGallery() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        GridView view = (GridView) grid.findViewById(R.id.album_gridview);
        // A long press on position 1, which is green.jpg, asks to save that one file.
        view.getOnItemLongClickListener().onItemLongClick(view, null, 1, 1);
        yes();
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Welretec");
        Waits.until("green.jpg saved", () -> new File(pictures, "green.jpg").length() > 0);
        // After the single-file save, exactly one row is listed under the external images URI.
        Waits.until("green.jpg in the media store", () -> DeviceContent.rows.getOrDefault(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), List.of()).size() == 1);
        Waits.until("its notification gone", () -> shadowOf(notifications).getAllNotifications().isEmpty());

        choose(2);
        yes();
        // Runs main-looper tasks one at a time until the first notification appears, so its first
        // progress text is read before later tasks replace it.
        while (shadowOf(notifications).getAllNotifications().isEmpty()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("Saving 1 of 2", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
        Waits.until("red.jpg saved", () -> new File(pictures, "red.jpg").length() > 0);
        Waits.until("done", () -> shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void leavesTheAlbum() throws Exception {
        // Position 5 leaves the album: after confirming, Bob disappears from the members and the
        // grid finishes.
        choose(5);
        yes();
        Waits.until("left on the server", () -> server(null));
        Waits.until("the album closed", grid::isFinishing);
    }
}
