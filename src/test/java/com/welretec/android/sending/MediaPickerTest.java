/*
 * Tests the media picker opened from the timeline's send action, on a logged-in device seeded with
 * two photos and one video. The grid groups items by day, so three items fill two rows. The tests
 * pick from those rows and check what the send and print actions pass to the recipient picker in
 * its arguments. They also check that a pick survives recreation and that printing refuses a
 * selection with no photo.
 */
package com.welretec.android.sending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.fragments.KSMediaPickerFragment;
import com.welretec.android.models.KSMediaItem;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The media picker shows the device's photos and videos by day; picked items go on to send or print. */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerTest {
    /**
     * Kept so that a test can recreate the activity.
     */
    private ActivityController<KSMainActivity> screen;
    private KSMainActivity main;

    @Before
    public void setUp() throws Exception {
        Sending.newDevice();
        // Logged in as a user signed up without a phone number.
        Sending.logIn(Sending.signUp("Ann", null));
        // One day is 24 × 3600 × 1000 = 86,400,000 ms; the long literal makes the final
        // multiplication long.
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        Sending.addMedia(1, "beach.jpg", false, now, 0x3366cc);
        Sending.addMedia(2, "dog.jpg", false, now - 60000, 0xcc6633);
        // Two days back, so the video falls on an earlier day than the photos, which are one
        // minute apart.
        Sending.addMedia(3, "party.mp4", true, now - 2 * day, 0);
        screen = Sending.screen(new Intent(RuntimeEnvironment.getApplication(), KSMainActivity.class));
        main = screen.get();
        // Media loads in the background; a count of three means every seeded item has arrived.
        Waits.until("media loaded", () -> main.hasMedia() && main.getMedia().size() == 3);
        // The send action opens the media picker.
        Sending.tap(main, R.id.actionlayout_timeline_send);
    }

    @Test
    public void picksSeveralPreviewsThenSendsOrPrintsPhotos() {
        ListView grid = (ListView) main.findViewById(R.id.fragment_mediapicker_gridview);
        Waits.until("media grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        ListAdapter rows = grid.getAdapter();
        // today's two photos share a row under one date header, the video sits in the next day's row
        View today = rows.getView(0, null, grid), earlier = rows.getView(1, null, grid);
        // Picks both photos and the video, three items in all.
        today.findViewById(R.id.mediapicker_row_column1).performClick();
        today.findViewById(R.id.mediapicker_row_column2).performClick();
        earlier.findViewById(R.id.mediapicker_row_column1).performClick();
        // The video overlay marks the video item, and the selected overlay shows that the second
        // photo is picked.
        assertEquals(View.VISIBLE, earlier.findViewById(R.id.mediapicker_item_overlay_video1).getVisibility());
        assertEquals(View.VISIBLE, today.findViewById(R.id.mediapicker_item_overlay_selected2).getVisibility());

        // A long click opens a preview instead of picking, and the preview is dismissed before
        // going on.
        today.findViewById(R.id.mediapicker_row_column1).performLongClick();
        Waits.until("preview", () -> main.getSupportFragmentManager().findFragmentByTag("preview") != null);
        ((android.support.v4.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("preview")).dismiss();

        Sending.tap(main, R.id.actionlayout_next);
        Fragment picker = main.getSupportFragmentManager().findFragmentByTag("recipientpicker");
        assertNotNull(picker);
        ArrayList<KSMediaItem> sent = picker.getArguments().getParcelableArrayList("mediaItems");
        // Send passes on all three picked items.
        assertEquals(3, sent.size());

        // Popping the back stack returns to the picker with its picks kept.
        main.getSupportFragmentManager().popBackStackImmediate();
        Sending.tap(main, R.id.actionlayout_print);
        Bundle print = main.getSupportFragmentManager().findFragmentByTag("recipientpicker").getArguments();
        assertTrue(print.getBoolean("printMode"));
        ArrayList<KSMediaItem> printed = print.getParcelableArrayList("mediaItems");
        // Print sets printMode and drops the video, so only the two photos pass, each of type
        // PHOTO.
        assertEquals(2, printed.size());
        for (KSMediaItem item : printed) {
            assertEquals(KSMediaItem.PHOTO, item.getType());
        }
    }

    @Test
    public void aRotationKeepsThePickedPhoto() {
        ListView grid = (ListView) main.findViewById(R.id.fragment_mediapicker_gridview);
        Waits.until("media grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.mediapicker_row_column1).performClick();
        // Recreation rebuilds the fragments; the picker found again by its tag still holds its one
        // pick.
        main = screen.recreate().get();
        KSMediaPickerFragment picker = (KSMediaPickerFragment) main.getSupportFragmentManager().findFragmentByTag("mediapicker");
        assertEquals(1, picker.getSelectedMediaItems().size());
    }

    @Test
    public void printingOnlyAVideoIsRefused() {
        ListView grid = (ListView) main.findViewById(R.id.fragment_mediapicker_gridview);
        Waits.until("media grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // Row 1 holds only the video.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.mediapicker_row_column1).performClick();
        Sending.tap(main, R.id.actionlayout_print);
        // No recipient picker is added, and an alert with print_only_photos reports the refusal.
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("recipientpicker"));
        assertEquals(main.getString(R.string.print_only_photos),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
