/*
 * Follows one album from sending to the done screen, which offers a different action on each
 * completed send: like, rate, tweet, then a weekly reminder. setUp makes Ann and Bob, adds Bob to
 * Ann's people you love, logs Ann in and adds two photos. The test sends both photos to Bob and
 * runs the upload service by hand. forwardAgain then opens the sent album and forwards it to Bob
 * again for each later step. done waits for the completion fragment, and tapReminder checks the
 * button's label before tapping it.
 */
package com.welretec.android.sending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.services.KSMediaUploadService;
import com.welretec.android.utils.KSPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The progress screen follows the upload; the done screen offers like, rate, tweet, then a weekly reminder. */
@RunWith(RobolectricTestRunner.class)
public class DoneScreenTest {
    /**
     * Ann's sign-up answer, kept so later calls can use her ks_auth_token.
     */
    private Application app;
    private JSONObject ann;

    @Before
    public void setUp() throws Exception {
        Sending.newDevice();
        app = RuntimeEnvironment.getApplication();
        ann = Sending.signUp("Ann", null);
        JSONObject bob = Sending.signUp("Bob", null);
        // Bob is added to Ann's people you love with her token, so he appears as a recipient on
        // the picker.
        Sending.call("POST", "people_you_love.json", ann.getString("ks_auth_token"), "{\"user_ids\":[" + bob.getLong("id") + "]}");
        Sending.logIn(ann);
        Sending.addMedia(1, "beach.jpg", false, System.currentTimeMillis(), 0x3366cc);
        Sending.addMedia(2, "dog.jpg", false, System.currentTimeMillis() - 1000, 0xcc6633);
    }

    @Test
    public void doneScreenStepsThroughLikeRateTweetAndReminder() throws Exception {
        KSMainActivity main = Sending.main(new Intent(app, KSMainActivity.class));
        // The recipient list is loaded separately from the activity, so the test waits for it
        // before picking.
        Waits.until("people you love", main::hasRecipients);
        Sending.tapRow(Sending.pickPhotosFor(main, R.id.actionlayout_next, 2), 1, "Bob Tester", false);
        Sending.tap(main, R.id.actionlayout_send);
        TextView count = (TextView) main.findViewById(R.id.sending_count_textview);
        // The counter reads "Sending 1 of 2" before the upload service has run at all.
        assertEquals("Sending 1 of 2", count.getText().toString());
        // The service is built from the intent the activity started and given one start command,
        // with flags 0 and start id 1.
        Robolectric.buildService(KSMediaUploadService.class, Sending.startedService(app, KSMediaUploadService.class)).create().startCommand(0, 1);
        done(main);
        assertEquals("Sent 2 of 2", ((TextView) main.findViewById(R.id.progress_complete_sent_count_textview)).getText().toString());

        // The first send offers Facebook. Each later forwardAgain moves the button on to the next
        // offer, so the order of these calls matters.
        assertEquals(Intent.ACTION_VIEW, tapReminder(main, "Like us on Facebook").getAction());
        Sending.tap(main, R.id.progress_complete_view_album_button);
        assertEquals(KSMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The rate offer opens the app's store page through a market URI.
        assertEquals("market://details?id=com.welretec.android", tapReminder(forwardAgain(), "Rate the app").getDataString());
        // The tweet offer wraps the share intent in EXTRA_INTENT, and its text is the
        // completion_tweet_text string.
        Intent tweet = tapReminder(forwardAgain(), "Tweet about us").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.completion_tweet_text), tweet.getStringExtra(Intent.EXTRA_TEXT));
        Intent reminder = tapReminder(forwardAgain(), app.getString(R.string.completion_reminder_button));
        // The reminder intent repeats weekly and also sets kPrefsReminderSet.
        assertEquals("FREQ=WEEKLY", reminder.getStringExtra("rrule"));
        assertTrue(KSPrefs.getInstance(app).getBoolForKey(R.string.kPrefsReminderSet, false));
    }

    /** Another day: the app forwards the album to Bob again; its progress screen goes straight to done. */
    private KSMainActivity forwardAgain() throws Exception {
        // A body longer than two characters means the album list is not the empty "[]". The
        // checked exception is rethrown as AssertionError because the lambda cannot throw it.
        Waits.until("the album created", () -> {
            try {
                return Sending.call("GET", "albums.json", ann.getString("ks_auth_token"), null).length() > 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Timeline shows exactly the one album sent earlier, which is then passed back with
        // forwardAlbum to send it again.
        Sending.newProcess();
        KSMainActivity timeline = Sending.main(new Intent(app, KSMainActivity.class));
        Waits.until("the sent album", () -> timeline.getAlbums().size() == 1);
        KSAlbum album = timeline.getAlbums().get(0);
        KSMainActivity main = Sending.main(new Intent(app, KSMainActivity.class).putExtra("forwardAlbum", true).putExtra("album", album));
        // Both the recipients and the list adapter must exist before a row can be tapped.
        Waits.until("recipients", () -> main.hasRecipients() && main.findViewById(R.id.fragment_recipientpicker_listview) != null
                && ((android.widget.ListView) main.findViewById(R.id.fragment_recipientpicker_listview)).getAdapter() != null);
        android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.fragment_recipientpicker_listview);
        Sending.tapRow(list, 1, "Bob Tester", false);
        if (!((com.welretec.android.models.KSRecipient) list.getAdapter().getItem(0)).isSelected()) {
            // the refreshed people you love come up checked without being picked: the first tap cleared the mark
            Sending.tapRow(list, 1, "Bob Tester", false);
        }
        Sending.tap(main, R.id.actionlayout_send);
        done(main);
        return main;
    }

    /**
     * The completion fragment and its reminder button must both exist before the button is read.
     */
    private static void done(KSMainActivity main) {
        Waits.until("done screen", () -> main.getSupportFragmentManager().findFragmentByTag("uploadprogress_complete") != null
                && main.findViewById(R.id.progress_complete_reminder_button) != null);
    }

    /**
     * getNextStartedActivity consumes the started intent, so each tap's intent is read exactly
     * once.
     */
    private static Intent tapReminder(KSMainActivity main, String label) {
        TextView button = (TextView) main.findViewById(R.id.progress_complete_reminder_button);
        assertEquals(label, button.getText().toString().trim());
        Sending.tap(main, R.id.progress_complete_reminder_button);
        return shadowOf(main).getNextStartedActivity();
    }
}
