/*
 * Connects to the chat service as a given user over XMPP, under a resource different from the
 * app's own. It reads the items published to an album's node as XML strings and disconnects
 * afterwards.
 */
package com.welretec.android.albums;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.json.JSONObject;

/** Another member's chat client: logs in to the chat service and reads an album's node. */
final class Chat {
    private Chat() {
    }

    static XMPPConnection logIn(JSONObject user) throws Exception {
        XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("xmpp.chatservice.example", 5222));
        c.connect();
        // The third argument is the XMPP resource, so this session runs alongside the app's
        // connection for the same user.
        c.login(user.getString("xmpp_username"), user.getString("xmpp_password"), "other-device");
        return c;
    }

    /** The items published to the node, as XML. */
    static List<String> items(JSONObject user, String node) {
        try {
            XMPPConnection c = logIn(user);
            try {
                List<String> out = new ArrayList<>();
                for (Item i : ((LeafNode) new PubSubManager(c, "pubsub.xmpp.chatservice.example").getNode(node)).getItems()) {
                    out.add(i.toXML());
                }
                return out;
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            // Any failure, such as a node that has no items yet, yields an empty list, so callers
            // can poll it with Waits.until.
            return new ArrayList<>();
        }
    }
}
