/*
 * Drives the full-screen album viewer and the video player under Robolectric, using an album that
 * Ann sends to Bob. setUp resets the app's singletons through Sharing.newProcess and signs both
 * users up. Ann then sends Bob a photo followed by a video, Bob is logged in on the device, and
 * the album is fetched again with Bob's token. The pager test and the player test both use the
 * video file of that shared album, while the single-photo test builds its own one-file album.
 */
package com.welretec.android.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.welretec.android.DeviceContent;
import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSFullViewActivity;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.activities.KSVideoActivity;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.models.KSFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/** The full view and the video. */
@RunWith(RobolectricTestRunner.class)
public class FullViewTest {
    private Application app;
    private KSAlbum album;
    private JSONObject ann, bob;

    @Before
    public void setUp() throws Exception {
        // Started first, because the sign-ups, uploads and album fetch below all go through
        // Sharing's HTTP calls.
        standin.StandInServer.start();
        Sharing.newProcess();
        DeviceContent.install();
        app = RuntimeEnvironment.getApplication();
        ann = Sharing.signUp("Ann");
        bob = Sharing.signUp("Bob");
        // The photo is listed before the video, and the tests below expect the video at index 1
        // (position 1 and getAlbumFiles().get(1)).
        JSONObject sent = Sharing.createAlbum(ann, new JSONArray()
                .put(Sharing.upload(ann, "red.jpg", "image/jpeg", DeviceContent.photo(0xcc3333)))
                .put(Sharing.upload(ann, "party.mp4", "video/mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'})), bob.getLong("id"));
        Sharing.logIn(bob);
        // Re-fetching with Bob's token builds the KSAlbum from the JSON the recipient sees, rather
        // than from the create response.
        album = new KSAlbum(new JSONObject(Sharing.call("GET", "albums/" + sent.getLong("id") + ".json", bob.getString("ks_auth_token"), null)));
    }

    @Test
    public void pagesThroughFilesToTheCallToAction() throws Exception {
        // Position 1 opens on the video, so the title reads "2 of 2". The adapter counts one page
        // more than the two files; the third page is the call to action.
        Intent intent = new Intent(app, KSFullViewActivity.class).putExtra("album", album).putExtra("position", 1);
        KSFullViewActivity full = Robolectric.buildActivity(KSFullViewActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) full.findViewById(R.id.fullview_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("2 of 2", ((TextView) full.getSupportActionBar().getCustomView()).getText().toString());

        // the photo's page has no video button, the video's page has one
        View video = null;
        // Both file pages inflate the button, so two are found. The visible one is the video's,
        // and the ternary keeps it in video even if a page looked at later has a hidden button.
        int buttons = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.fullview_pager_item_video_button);
            if (button != null) {
                buttons++;
                video = button.getVisibility() == View.VISIBLE ? button : video;
            }
        }
        assertEquals(2, buttons);
        video.performClick();
        // The click is not carried out as a real start; Robolectric records the request, and its
        // file extra must be the video.
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(KSVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("party.mp4", ((KSFile) play.getParcelableExtra("file")).getFileName());

        // The third page is the call to action. Its title is polled with Waits.until rather than
        // asserted at once, so the test passes whenever the page and its text appear within the
        // wait.
        pager.setCurrentItem(2);
        Waits.until("the call to action", () -> {
            View page = pager.findViewById(R.id.ctr_title);
            return page != null && ((TextView) page).getText().toString().equals("Print these photos");
        });
    }

    @Test
    public void printsASinglePhotoFromTheTitle() throws Exception {
        JSONObject sent = Sharing.createAlbum(ann, new JSONArray()
                .put(Sharing.upload(ann, "red.jpg", "image/jpeg", DeviceContent.photo(0xcc3333))), bob.getLong("id"));
        KSAlbum single = new KSAlbum(new JSONObject(Sharing.call("GET", "albums/" + sent.getLong("id") + ".json", bob.getString("ks_auth_token"), null)));
        KSFullViewActivity full = Robolectric.buildActivity(KSFullViewActivity.class,
                new Intent(app, KSFullViewActivity.class).putExtra("album", single)).setup().get();
        // The single-file album's action bar carries the print icon, and tapping it must start
        // KSMainActivity.
        full.getSupportActionBar().getCustomView().findViewById(R.id.ab_custom_title_fullview_single_icon).performClick();
        assertEquals(KSMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playsTheVideoAndHandsOffWhenItCannot() throws Exception {
        // Index 1 is the video uploaded in setUp.
        KSFile file = album.getAlbumFiles().get(1).getFile();
        Intent intent = new Intent(app, KSVideoActivity.class).putExtra("file", file);
        KSVideoActivity player = Robolectric.buildActivity(KSVideoActivity.class, intent).setup().get();
        VideoView view = (VideoView) player.findViewById(R.id.video_view);
        ShadowVideoView video = shadowOf(view);
        // The player must point at the file's mobile watch URI and be in the started state right
        // after setup().
        assertEquals(file.getVideoWatchMobile(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Calling the error listener by hand simulates a playback failure. The player must then
        // hand the file to another app with ACTION_VIEW and finish.
        video.getOnErrorListener().onError(null, 1, 0);
        Intent external = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertTrue(player.isFinishing());
    }
}
