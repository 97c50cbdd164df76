/*
 * Drives the recipient picker end to end under Robolectric. setUp resets the device through
 * Sending, signs up three users, makes bob one of ann's people you love on the server, logs ann
 * in, puts one photo and one contact with two email addresses on the device, starts the main
 * screen and seeds the recent-recipient cache with dee. The test then picks the photo, adds the
 * contact through two dialogs, removes bob after a confirmation, selects the contact and dee, taps
 * Send, and inspects the intent that starts KSMediaUploadService. Both the server, through
 * Sending.call, and the on-screen list are checked, and each step waits on one of them before the
 * next.
 */
package com.welretec.android.sending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.cache.KSRecipientCache;
import com.welretec.android.models.KSRecipient;
import com.welretec.android.models.KSUser;
import com.welretec.android.services.KSMediaUploadService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** People you love, recent and device contacts are picked, added and removed, then the photos are sent. */
@RunWith(RobolectricTestRunner.class)
public class RecipientPickerTest {
    private Application app;
    /**
     * Server replies for the three signed-up users; their ks_auth_token, id and email are read
     * later.
     */
    private JSONObject ann, bob, dee;
    private KSMainActivity main;

    @Before
    public void setUp() throws Exception {
        // Must come first: it starts the server and clears the singletons and device content that
        // the calls below fill.
        Sending.newDevice();
        app = RuntimeEnvironment.getApplication();
        ann = Sending.signUp("Ann", null);
        bob = Sending.signUp("Bob", null);
        dee = Sending.signUp("Dee", null);
        // Posts a JSON list of user ids, making bob one of ann's people you love before the app
        // starts, so his type 1 row is there to remove later.
        Sending.call("POST", "people_you_love.json", ann.getString("ks_auth_token"), "{\"user_ids\":[" + bob.getLong("id") + "]}");
        Sending.logIn(ann);
        Sending.addMedia(1, "beach.jpg", false, System.currentTimeMillis(), 0x3366cc);
        Sending.addContact(10, "Carl Contact", "carl@home.example", "carl@work.example");
        main = Sending.main(new Intent(app, KSMainActivity.class));
        // Waits for both the recipient list and a non-empty contact list, so the contact row
        // tapped in the test exists.
        Waits.until("people you love and contacts", () -> main.hasRecipients() && main.hasContacts() && !main.getContacts().isEmpty());
        // Dee got photos from this device before
        ArrayList<KSRecipient> recent = new ArrayList<>();
        // Added after the activity is up, through the same KSRecipientCache singleton the app
        // reads; type 2 is the row type the test later taps dee under.
        recent.add(new KSRecipient(new KSUser(dee), 2));
        KSRecipientCache.getInstance(app).addMostRecentUsers(recent);
    }

    @Test
    public void addsAContactRemovesALovedOneAndSendsToLovedAndRecent() throws Exception {
        // One photo is picked and Next tapped; list is the recipient picker's ListView.
        ListView list = Sending.pickPhotoFor(main, R.id.actionlayout_next);
        // add someone you love from the address book: Carl has two addresses, one is chosen
        Sending.tapRow(list, 6, null, false);
        // Taps the type 3 row showing the contact in the addrecipients dialog, which opens a
        // second dialog, tagged dialog, listing the contact's addresses.
        Sending.tapRow(Sending.dialogList(main, "addrecipients", R.id.dialog_add_recipients_listview), 3, "Carl Contact", false);
        // Position 1 is the second detail given to addContact; the server check below expects that
        // address, not the first.
        Sending.dialogList(main, "dialog", R.id.dialog_listview).performItemClick(null, 1, 1);
        // The contact is added only once the addrecipients dialog is confirmed with its positive
        // button.
        DialogFragment add = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("addrecipients");
        ((AlertDialog) add.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // names looks the picker's list up again by id on each poll; type 1 holds the people you
        // love.
        Waits.until("Carl among the people you love", () -> names(list, 1).contains("Carl Contact"));
        // The server must now hold the second of the contact's two addresses.
        assertTrue(Sending.call("GET", "people_you_love.json", ann.getString("ks_auth_token"), null).contains("carl@work.example"));

        // Bob is removed after the confirmation
        ListView current = (ListView) main.findViewById(R.id.fragment_recipientpicker_listview);
        // A long press on bob's type 1 row asks for confirmation in a dialog tagged dialog.
        Sending.tapRow(current, 1, "Bob Tester", true);
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the server until bob's email is gone; checked exceptions inside the lambda are
        // rethrown as AssertionError.
        Waits.until("Bob removed on the server", () -> {
            try {
                return !Sending.call("GET", "people_you_love.json", ann.getString("ks_auth_token"), null).contains(bob.getString("email"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // Looked up again after the removal rather than reusing the earlier reference.
        current = (ListView) main.findViewById(R.id.fragment_recipientpicker_listview);
        Sending.tapRow(current, 1, "Carl Contact", false);
        // Selects the added contact and the recent dee as the two recipients.
        Sending.tapRow(current, 2, "Dee Tester", false);
        Sending.tap(main, R.id.actionlayout_send);
        // Services started earlier are skipped until the upload service's intent is reached, or
        // null when none was started.
        Intent upload = shadowOf(app).getNextStartedService();
        while (upload != null && !upload.getComponent().getClassName().equals(KSMediaUploadService.class.getName())) {
            upload = shadowOf(app).getNextStartedService();
        }
        assertNotNull(upload);
        ArrayList<KSRecipient> to = upload.getParcelableArrayListExtra("recipients");
        // Only the two selected recipients are sent to; bob, removed, is absent.
        assertEquals(List.of("Carl Contact", "Dee Tester"), fullNames(to));
        // One photo was picked, so one media item.
        assertEquals(1, upload.getParcelableArrayListExtra("mediaItems").size());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("uploadprogress"));
        // The send path leaves printing false; getBooleanExtra also returns false when the extra
        // is absent.
        assertFalse(upload.getBooleanExtra("printing", false));
    }

    /**
     * Collects the full names of rows of the given type that carry a user. The list argument only
     * supplies the activity; the ListView is found again by id, and the result is empty while it
     * has no adapter.
     */
    private static List<String> names(ListView list, int type) {
        List<String> names = new ArrayList<>();
        ListView l = (ListView) ((android.app.Activity) list.getContext()).findViewById(R.id.fragment_recipientpicker_listview);
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
            KSRecipient r = (KSRecipient) l.getAdapter().getItem(i);
            if (r.getType() == type && r.getUser() != null) {
                names.add(r.getUser().getFullName());
            }
        }
        return names;
    }

    /**
     * Every recipient must have a user, or getFullName throws a NullPointerException.
     */
    private static List<String> fullNames(List<KSRecipient> recipients) {
        List<String> names = new ArrayList<>();
        for (KSRecipient r : recipients) {
            names.add(r.getUser().getFullName());
        }
        return names;
    }
}
