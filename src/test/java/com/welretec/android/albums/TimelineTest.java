/*
 * Exercises Bob's timeline in KSMainActivity: paging, pull-to-refresh, hearts and the taps that
 * open other screens. setUp signs Ann and Bob up and uploads one photo of Ann's that every album
 * reuses. Each test sends albums, builds the main screen and calls open, which polls until the
 * list shows the expected number of album rows. open goes through timeline(), which refreshes the
 * timeline and list fields that row() and the tests read, so open must run before them.
 */
package com.welretec.android.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welretec.android.DeviceContent;
import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSAlbumGridActivity;
import com.welretec.android.activities.KSFullViewActivity;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.activities.KSWebViewActivity;
import com.welretec.android.fragments.KSTimelineFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The timeline. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    private Application app;
    private JSONObject ann, bob;
    private long photo;
    private KSMainActivity main;
    private KSTimelineFragment timeline;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        standin.StandInServer.start();
        Sharing.newProcess();
        DeviceContent.install();
        Device.sounds();
        app = RuntimeEnvironment.getApplication();
        ann = Sharing.signUp("Ann");
        bob = Sharing.signUp("Bob");
        photo = Sharing.upload(ann, "beach.jpg", "image/jpeg", DeviceContent.photo(0x3366cc));
        Sharing.logIn(bob);
    }

    private void open(int albums) {
        // Album rows are counted without the list's header and footer views. For example, 22
        // adapter items with one header and one footer give 20 albums.
        Waits.until("the timeline", () -> timeline() != null && list.getAdapter() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == albums);
    }

    private KSTimelineFragment timeline() {
        // The timeline is the fragment in the activity's content frame. Until its view exists,
        // list keeps its old value, and timeline() returns null while list is still null.
        timeline = (KSTimelineFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (timeline != null && timeline.getView() != null) {
            // The pull-to-refresh wrapper holds the real ListView, whose adapter and header count
            // the other helpers use.
            list = ((PullToRefreshListView) timeline.getView().findViewById(R.id.fragment_timeline_listview)).getRefreshableView();
        }
        return list == null ? null : timeline;
    }

    private View row(int position) {
        // Builds a fresh row from the adapter instead of looking up an attached child. The
        // position is shifted past the header views, so position 0 is the first album.
        View row = list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
        return row;
    }

    @Test
    public void pagesRefreshesAndHearts() throws Exception {
        // Twenty-one albums: the oldest first, then twenty more. A first page of twenty therefore
        // leaves the oldest for the next page, at index 20.
        JSONObject oldest = Sharing.createAlbum(ann, new JSONArray().put(photo), bob.getLong("id"));
        for (int i = 0; i < 20; i++) {
            Sharing.createAlbum(ann, new JSONArray().put(photo), bob.getLong("id"));
        }
        main = Robolectric.buildActivity(KSMainActivity.class).setup().get();
        open(20);

        // scrolling to the end of a full page loads the next one
        timeline.onScroll(list, 0, list.getCount(), list.getCount());
        open(21);
        assertEquals(oldest.getLong("id"), main.getAlbums().get(20).getAlbumId());

        // pull to refresh brings a new album to the top
        JSONObject newest = Sharing.createAlbum(ann, new JSONArray().put(photo).put(photo), bob.getLong("id"));
        // onRefresh is called directly with the list's wrapper, as a pull would. The newer
        // two-photo album must then come back at index 0.
        timeline.onRefresh((PullToRefreshListView) timeline.getView().findViewById(R.id.fragment_timeline_listview));
        open(22);
        assertEquals(newest.getLong("id"), main.getAlbums().get(0).getAlbumId());

        // the heart of a row goes to the server
        CheckBox heart = (CheckBox) row(0).findViewById(R.id.timeline_item_heart);
        // The click only starts the request, so the server is polled through hearted() until Bob's
        // heart shows up.
        heart.performClick();
        long id = newest.getLong("id");
        Waits.until("the heart on the server", () -> hearted(id));
    }

    @Test
    public void rowsAndSpinnerOpenTheirScreens() throws Exception {
        Sharing.createAlbum(ann, new JSONArray().put(photo), bob.getLong("id"));
        Sharing.createAlbum(ann, new JSONArray().put(photo).put(photo), bob.getLong("id"));
        main = Robolectric.buildActivity(KSMainActivity.class).setup().get();
        open(2);

        // The first row's header opens the album grid, and the second row's big thumbnail opens
        // the full view.
        row(0).findViewById(R.id.timeline_item_header).performClick();
        Intent grid = shadowOf(app).getNextStartedActivity();
        assertEquals(KSAlbumGridActivity.class.getName(), grid.getComponent().getClassName());
        row(1).findViewById(R.id.timeline_item_big_thumbnail).performClick();
        Intent full = shadowOf(app).getNextStartedActivity();
        assertEquals(KSFullViewActivity.class.getName(), full.getComponent().getClassName());

        main.getWindow().getDecorView().findViewById(R.id.actionlayout_timeline_send).performClick();
        // Fragment commits run later, so pending transactions are executed before the tag lookup.
        // Popping afterwards returns to the timeline for the spinner steps.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("mediapicker") != null);
        main.getSupportFragmentManager().popBackStackImmediate();

        // The action bar's custom view is the spinner. onItemSelected is called by hand after each
        // setSelection so the listener runs at once.
        Spinner spinner = (Spinner) main.getSupportActionBar().getCustomView();
        spinner.setSelection(2);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 2, 2);
        // Item 2 opens help in KSWebViewActivity, whose WebView must load the same url. Item 1
        // then puts the settings fragment in place.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(KSWebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("http://help.example/", help.getStringExtra("url"));
        KSWebViewActivity page = Robolectric.buildActivity(KSWebViewActivity.class, help).setup().get();
        // The web view is expected as the first child of the content frame.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://help.example/", shadowOf(web).getLastLoadedUrl());
        spinner.setSelection(1);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("settings") != null);
    }

    /** Whether Bob's heart on the album is recorded on the server. */
    private boolean hearted(long albumId) {
        try {
            // The album is read as Ann, the sender, and Bob's member entry is looked up by user
            // id. If there is no entry, the method returns false.
            JSONArray members = new JSONObject(Sharing.call("GET", "albums/" + albumId + ".json", ann.getString("ks_auth_token"), null)).getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                if (members.getJSONObject(i).getJSONObject("user").getLong("id") == bob.getLong("id")) {
                    return members.getJSONObject(i).getBoolean("hearted");
                }
            }
            return false;
        } catch (Exception e) {
            // Failures are rethrown unchecked, so the polled condition fails loudly instead of
            // reading as not hearted.
            throw new IllegalStateException(e);
        }
    }
}
