/*
 * Checks what KSMainActivity loads and keeps for Bob, who has one album from Ann and has put Ann
 * on his people-you-love list. Each test builds the main screen and polls with Waits.until, since
 * albums, contacts, media, re-authentication and push registration all complete asynchronously.
 * The restart test clears the singletons with Sharing.newProcess between two activity lifetimes.
 * The cache contents it then asserts on must therefore come from what was stored, not from objects
 * held in memory.
 */
package com.welretec.android.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;

import com.welretec.android.DeviceContent;
import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.cache.KSAlbumCache;
import com.welretec.android.cache.KSRecipientCache;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.services.KSXmppService;
import com.welretec.android.utils.KSPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen and the caches. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    private JSONObject ann, bob;

    @Before
    public void setUp() throws Exception {
        standin.StandInServer.start();
        Sharing.newProcess();
        DeviceContent.install();
        app = RuntimeEnvironment.getApplication();
        ann = Sharing.signUp("Ann");
        bob = Sharing.signUp("Bob");
        // One album from Ann to Bob; every test here expects exactly one.
        Sharing.createAlbum(ann, new JSONArray().put(Sharing.upload(ann, "beach.jpg", "image/jpeg", DeviceContent.photo(0x3366cc))), bob.getLong("id"));
        // Bob's people-you-love list is set on the server before he logs in, so the recipient
        // cache should fill with exactly one entry.
        Sharing.call("POST", "people_you_love.json", bob.getString("ks_auth_token"), "{\"user_ids\":[" + ann.getLong("id") + "]}");
        Sharing.logIn(bob);
    }

    @Test
    public void startsWithAlbumsPeopleYouLoveContactsServicesAndFreshAccount() throws Exception {
        // A single device contact, so the contacts list must hold exactly one entry.
        DeviceContent.add(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts._ID, 7L,
                ContactsContract.Contacts.LOOKUP_KEY, "k7", ContactsContract.Contacts.DISPLAY_NAME, "Carl Contact",
                ContactsContract.Contacts.TIMES_CONTACTED, 0, ContactsContract.Contacts.STARRED, 0);
        // another device renames the account: the main screen's re-authentication brings it here
        Sharing.call("PUT", "current_user.json", bob.getString("ks_auth_token"), "first_name=Robert");

        // setup() runs the activity through create, start and resume, which is where the XMPP
        // service start is expected to be requested.
        KSMainActivity main = Robolectric.buildActivity(KSMainActivity.class).setup().get();

        // getNextStartedService returns the earliest recorded start, so the XMPP service must be
        // the first service the main screen starts.
        Intent xmpp = shadowOf(app).getNextStartedService();
        assertEquals(KSXmppService.class.getName(), xmpp.getComponent().getClassName());
        Waits.until("albums", () -> main.hasAlbums() && main.getAlbums().size() == 1);
        // The one album's sender is matched to Ann by user id.
        assertEquals(ann.getLong("id"), main.getAlbums().get(0).getSender().getUserId());
        Waits.until("people you love", () -> KSRecipientCache.getInstance(app).peopleYouLove.size() == 1);
        Waits.until("contacts", () -> main.hasContacts() && main.getContacts().size() == 1);
        Waits.until("media", main::hasMedia);
        // The stored name is read with an empty default, so startsWith never sees null. It only
        // starts with Robert once the main screen re-authenticates and picks up the rename made
        // above.
        Waits.until("re-authentication", () -> KSPrefs.getInstance(app).getStringForKey(R.string.kPrefsUserName, "").startsWith("Robert"));

        // The GCM registration is run by hand. The pref turns true once the push id has been sent
        // to the server.
        Device.runGcmService(app, "com.google.android.c2dm.intent.REGISTRATION");
        Waits.until("push id registered with the server", () -> KSPrefs.getInstance(app).getBoolForKey(R.string.kPrefsDeviceTokenRegistered, false));
    }

    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        KSMainActivity main = Robolectric.buildActivity(KSMainActivity.class).setup().get();
        Waits.until("albums", () -> main.getAlbums().size() == 1);
        KSAlbum album = main.getAlbums().get(0);

        // Each deep link is a new KSMainActivity built with its own extras, and the fragment tag
        // shows which screen it opened.
        Intent forward = new Intent(app, KSMainActivity.class).putExtra("forwardAlbum", true).putExtra("album", album);
        KSMainActivity forwarding = Robolectric.buildActivity(KSMainActivity.class, forward).setup().get();
        assertNotNull(forwarding.getSupportFragmentManager().findFragmentByTag("recipientpicker"));

        Intent print = new Intent(app, KSMainActivity.class).putExtra("printAlbum", true).putExtra("album", album);
        KSMainActivity printing = Robolectric.buildActivity(KSMainActivity.class, print).setup().get();
        // Printing reuses the recipient picker and is told apart from forwarding only by its
        // printMode argument.
        assertTrue(printing.getSupportFragmentManager().findFragmentByTag("recipientpicker").getArguments().getBoolean("printMode"));

        Intent send = new Intent(app, KSMainActivity.class).putExtra("sendPhotos", true);
        KSMainActivity sending = Robolectric.buildActivity(KSMainActivity.class, send).setup().get();
        assertNotNull(sending.getSupportFragmentManager().findFragmentByTag("mediapicker"));
    }

    @Test
    public void cachesSurviveARestart() throws Exception {
        // The controller is kept so the first activity can be taken through pause, stop and
        // destroy before the restart.
        ActivityController<KSMainActivity> first = Robolectric.buildActivity(KSMainActivity.class).setup();
        Waits.until("albums cached", () -> KSAlbumCache.getInstance(app).getAlbums().size() == 1);
        Waits.until("people you love cached", () -> KSRecipientCache.getInstance(app).peopleYouLove.size() == 1);
        first.pause().stop().destroy();

        // After newProcess the cache instance fields are null, so getInstance must build new
        // caches. A count of one then shows the data outlived the old instances.
        Sharing.newProcess();
        assertEquals(1, KSAlbumCache.getInstance(app).getAlbums().size());
        assertEquals(1, KSRecipientCache.getInstance(app).peopleYouLove.size());
        KSMainActivity again = Robolectric.buildActivity(KSMainActivity.class).setup().get();
        // The second activity must show the album from the rebuilt cache.
        Waits.until("albums from the cache", () -> again.hasAlbums() && again.getAlbums().size() == 1);
    }
}
