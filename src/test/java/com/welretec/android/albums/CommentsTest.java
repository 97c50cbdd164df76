/*
 * Tests the comments screen and the app's XMPP service against the chat server. setUp has Ann
 * share a one-photo album with Bob and comment on the photo, logs Bob in and loads the album as he
 * sees it. It then starts the XMPP service and waits until its client is authenticated, and
 * tearDown destroys that service. One test adds a comment through the screen and finds it both in
 * the server's comment list and on the album's node. The other checks the service's login
 * identity, its answer to a capabilities query and a heart published to the node.
 */
package com.welretec.android.albums;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.welretec.android.DeviceContent;
import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSCommentsActivity;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.models.KSUser;
import com.welretec.android.services.KSXMPPClient;
import com.welretec.android.services.KSXmppService;
import com.welretec.android.views.KSEditText;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Comments and the chat service (XMPP). */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    private Application app;
    private JSONObject ann, bob;
    private KSAlbum album;
    /**
     * Kept so tearDown can destroy the service, and with it the connection, after each test.
     */
    private ServiceController<KSXmppService> xmpp;

    @Before
    public void setUp() throws Exception {
        standin.StandInServer.start();
        Sharing.newProcess();
        DeviceContent.install();
        app = RuntimeEnvironment.getApplication();
        ann = Sharing.signUp("Ann");
        bob = Sharing.signUp("Bob");
        long photo = Sharing.upload(ann, "beach.jpg", "image/jpeg", DeviceContent.photo(0x3366cc));
        JSONObject sent = Sharing.createAlbum(ann, new JSONArray().put(photo), bob.getLong("id"));
        // Ann's comment is posted before the screen opens, so the list starts with exactly one
        // entry.
        Sharing.call("POST", "albums/" + sent.getLong("id") + "/files/" + photo + "/comments.json", ann.getString("ks_auth_token"), "message=Lovely");
        Sharing.logIn(bob);
        album = new KSAlbum(new JSONObject(Sharing.call("GET", "albums/" + sent.getLong("id") + ".json", bob.getString("ks_auth_token"), null)));
        // the system runs the chat service that the main screen starts
        xmpp = Robolectric.buildService(KSXmppService.class).create().startCommand(0, 1);
        Waits.until("logged in to the chat service", () -> xmpp.get().xmppClient != null
                && xmpp.get().xmppClient.xmppConnection != null && xmpp.get().xmppClient.xmppConnection.isAuthenticated());
    }

    @After
    public void tearDown() {
        xmpp.destroy();
    }

    @Test
    public void loadsAndAddsCommentsAndTellsTheAlbumsNode() throws Exception {
        Intent intent = new Intent(app, KSCommentsActivity.class).putExtra("album", album).putExtra("albumFile", album.getAlbumFiles().get(0));
        KSCommentsActivity screen = Robolectric.buildActivity(KSCommentsActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        Waits.until("Ann's comment", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        KSEditText edit = (KSEditText) screen.findViewById(R.id.comment_edit_text);
        edit.setText("Thanks!");
        // The Done editor action submits the typed comment.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Waits.until("both comments", () -> list.getAdapter().getCount() == 2);
        String path = "albums/" + album.getAlbumId() + "/files/" + album.getAlbumFiles().get(0).getFile().getId() + "/comments.json";
        // Index 1 holds Bob's comment, which comes after Ann's in the server's list.
        assertEquals("Thanks!", new JSONArray(Sharing.call("GET", path, ann.getString("ks_auth_token"), null)).getJSONObject(1).getString("message"));
        // Chat.items logs in as Ann on each call and returns an empty list on failure, so this
        // polls until an item carries the comment's type and text attributes.
        Waits.until("the comment action on the album's node", () -> Chat.items(ann, album.getXmppNode()).stream()
                .anyMatch(x -> x.contains("type='comment'") && x.contains("text='Thanks!'")));
    }

    @Test
    public void logsInWithTheStoredUserAndAnswersForItsCapabilities() throws Exception {
        KSXMPPClient client = xmpp.get().xmppClient;
        // The expected full JID is Bob's XMPP user name at the chat domain, with the client's
        // unique service id as the resource.
        String jid = bob.getString("xmpp_username") + "@xmpp.chatservice.example/" + client.getUniqueServiceId();
        assertEquals(jid, client.xmppConnection.getUser());

        XMPPConnection other = Chat.logIn(ann);
        try {
            ServiceDiscoveryManager discovery = ServiceDiscoveryManager.getInstanceFor(other);
            Waits.until("the capabilities answered", () -> {
                try {
                    // An XMPPException means the app has not answered the disco#info query yet, so
                    // the wait retries.
                    return discovery.discoverInfo(jid, "http://psi-im.org/caps").containsFeature("jabber:x:event");
                } catch (XMPPException notYet) {
                    return false;
                }
            });
        } finally {
            other.disconnect();
        }
        // Publishes a heart through the same static call the app uses for actions, then looks for
        // Bob's user id on the node.
        KSXMPPClient.deliverStanzaForAction(app, album, KSXMPPClient.heartAlbumAction(app, album));
        Waits.until("the heart action on the album's node", () -> Chat.items(ann, album.getXmppNode()).stream()
                .anyMatch(x -> x.contains("type='heart'") && x.contains("user_id='" + new KSUser(bob).getUserId())));
    }
}
