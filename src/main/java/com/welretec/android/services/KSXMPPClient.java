/*
 * Keeps one shared Smack XMPP connection for the app and uses it to publish album events.
 * getSharedClient hands out a single lazily created client, and xmppConnection() creates and
 * connects the connection on demand. initConnection logs in with credentials from KSPrefs, answers
 * service discovery for a caps node and sends an available presence, while every incoming packet
 * goes to parsePacket, which only logs it. Album events travel as pubsub IQ set stanzas: a static
 * *Action method builds the action element, createAlbumStanza wraps it in publish, item and album
 * elements, and deliverStanzaForAction sends it. The context field must be set, which
 * getSharedClient does, before any method that reads prefs or the Android ID.
 */
package com.welretec.android.services;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.welretec.android.R;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.models.KSComment;
import com.welretec.android.models.KSFile;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.NodeInformationProvider;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

public class KSXMPPClient {
    public Context context = null;
    public Handler handler = null;
    public XMPPConnection xmppConnection = null;
    public final String SERVICE_NAME = "welretec_android3_"; //append w/ android id
    public static final String SERVICE_HOST = "xmpp.chatservice.example";
    public final int SERVICE_PORT = 5222;
    public static final String CONTEXT_FILE_RECEIVED_ACTION = "com.welretec.android.xmpp.FILE_RECEIVED";

    /**
     * Builds the XMPP resource from SERVICE_NAME plus the device's Android ID, so each device logs
     * in under its own resource; initConnection uses the same value for login and in the from
     * address of the disco info and presence.
     */
    public String getUniqueServiceId () {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return SERVICE_NAME + androidId;
    }

    /**
     * Returns the one process-wide client; the context and handler only matter on the first call.
     */
    public static KSXMPPClient getSharedClient(Context context, Handler handler) {
        return KSXMPPClientInstance.getClient(context, handler);
    }

    private static class KSXMPPClientInstance {
        public static KSXMPPClient client = null;

        public static KSXMPPClient getClient(Context context, Handler handler) {
            // Only the first caller's context and handler are stored; for example, the new Handler
            // that deliverStanzaForAction passes on each call is dropped once the client exists.
            if (client == null) {
                client = new KSXMPPClient();
                client.context = context;
                client.handler = handler;

            }
            return client;

        }
    }

    /**
     * A fresh configuration is built on every call but only used when the connection is first
     * created. If the connection is not connected, a connect is attempted; failures are only
     * printed, and the possibly unconnected connection is still returned, so callers check
     * isConnected themselves, as initConnection does.
     */
    public XMPPConnection xmppConnection () {
        ConnectionConfiguration config = new ConnectionConfiguration(SERVICE_HOST, SERVICE_PORT);
        // Lets Smack reconnect on its own after the connection drops.
        config.setReconnectionAllowed(true);
        if (xmppConnection == null)
            xmppConnection = new XMPPConnection(config);
        if (!xmppConnection.isConnected()) {
            try {
                xmppConnection.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return xmppConnection;
    }

    /**
     * Listeners are attached before login so that the login and presence packets are logged too.
     * The connection is then checked, and login runs only when both credentials are stored and the
     * connection is not yet authenticated. With no stored credentials the method returns connected
     * but not logged in, and sends no presence.
     */
    public void initConnection () throws XMPPException {
        final String username = KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserXMPPUsername, null),
                password = KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserXMPPPassword, null);

        // log each newly created connection
        XMPPConnection.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(Connection conn) {
                Log.d(this.getClass().getName(), "Connected to " + SERVICE_HOST);
            }
        });

        // A null filter means every outgoing packet is logged as XML.
        xmppConnection().addPacketSendingListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Log.d(this.getClass().getName(), "SEND: " + packet.toXML());
            }
        }, null);
        // Every incoming packet, with no filter, goes to parsePacket.
        xmppConnection().addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                parsePacket(packet);
            }
        }, null);

        // Reached when xmppConnection() swallowed a connect failure; the exception lets
        // KSXmppService clear its running flag.
        if (!xmppConnection().isConnected())
            throw new XMPPException("Not connected to " + SERVICE_HOST);

        if (username != null && password != null) {
            if (!xmppConnection().isAuthenticated()) {
                try {
                    xmppConnection().login(username, password, getUniqueServiceId());

                    // Smack made this connection's manager when the connection was created; a second
                    // one would answer discovery requests too, without the caps node.
                    ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(xmppConnection());
                    // The caps node's features are the four fixed ones here plus those the manager
                    // already reports.
                    DiscoverInfo info = new DiscoverInfo();
                    info.addFeature("http://jabber.org/protocol/amp?action=notify");
                    info.addFeature("http://jabber.org/protocol/pubsub#presence-notifications");
                    info.addFeature("http://jabber.org/protocol/xhtml-im");
                    info.addFeature("jabber:x:event");
                    info.setFrom(username + "@" + SERVICE_HOST + "/" + getUniqueServiceId());
                    info.setNode("http://psi-im.org/caps");
                    // Smack 3.2.1 has no addDiscoverInfoTo / EntityCapsManager: the manager's own
                    // features join the info, which then answers disco#info for the caps node.
                    for (Iterator<String> f = sdm.getFeatures(); f.hasNext(); )
                        info.addFeature(f.next());
                    // Copies the feature names into a fixed list, so features registered with the
                    // manager later are not added to this node's answer.
                    final List<String> capsFeatures = new ArrayList<String>();
                    for (Iterator<DiscoverInfo.Feature> f = info.getFeatures(); f.hasNext(); )
                        capsFeatures.add(f.next().getVar());
                    // Items and identities are null, so this node is answered with features only.
                    sdm.setNodeInformationProvider("http://psi-im.org/caps", new NodeInformationProvider() {
                        public List<DiscoverItems.Item> getNodeItems() { return null; }
                        public List<String> getNodeFeatures() { return capsFeatures; }
                        public List<DiscoverInfo.Identity> getNodeIdentities() { return null; }
                    });

                    // The namespace is a static setting, so it applies to packets created from
                    // here on, not only to this presence.
                    Presence.setDefaultXmlns("http://jabber.org/protocol/caps");
                    Presence xmppPresence = new Presence(Presence.Type.available);
                    xmppPresence.setFrom(username + "@" + SERVICE_HOST + "/" + getUniqueServiceId());
                    xmppPresence.setPriority(5);

                    xmppConnection().sendPacket(xmppPresence);
                } catch (IllegalStateException ise) {
                    KSLog.d(this.getClass().getSimpleName(), "Already logged in to server");
                    ise.printStackTrace();
                }
            }
        }
    }

    /**
     * Logs every incoming packet. Packets whose XML contains from_user_id are also URL-decoded and
     * logged a second time; nothing else is done with them, and decode errors are caught and
     * printed.
     */
    public void parsePacket(Packet packet) {
        KSLog.d(this.getClass().getName(), "RECV: " + packet.toXML());
        try {
            if (packet.toXML().contains("from_user_id")) {
                String dXml = URLDecoder.decode(packet.toXML());
                KSLog.d("KSXMPPClient", "XML PACKET DUMP: " + dXml);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getChildElementXML rebuilds the XML each time it is called, so a new random item id is drawn
     * on every call. The action string is inserted as is, so it must already be a well-formed
     * element such as the *Action methods return.
     */
    public IQ createAlbumStanza(final KSAlbum album, final String action) {
        final KSPrefs prefs = KSPrefs.getInstance(context);
        final Random rn = new Random();
        IQ stanza = new IQ() {
            @Override
            public String getChildElementXML() {
                String pub = "<publish node='" + album.getXmppNode() + "'>",
                        item = "<item id='" + Math.abs(rn.nextInt()) + "'>",
                        alb = "<album id='" + album.getAlbumId() + "' sender_id='" + album.getSender().getUserId() + "'>";
                return "<pubsub xmlns='http://jabber.org/protocol/pubsub'>" + pub + item + alb + action + "</album></item></publish></pubsub>";
            }
        };
        stanza.setType(IQ.Type.SET);
        // The sender is the bare JID of the stored username, with no resource, unlike the presence
        // in initConnection.
        stanza.setFrom(prefs.getStringForKey(R.string.kPrefsUserXMPPUsername, null) + "@" + SERVICE_HOST);
        // The stanza is addressed to the pubsub component under SERVICE_HOST.
        stanza.setTo("pubsub." + SERVICE_HOST);
        return stanza;
    }

    /**
     * A received action carries only a timestamp, with no user id.
     */
    public static String newAlbumAction(Context context, KSAlbum album) {
        return "<action type='received' created_at='" + KSUtils.getTimestampFromDate(new Date()) + "'/>";
    }

    /**
     * Seen, heart and comment actions all carry the stored user id, or an empty string if none is
     * stored, plus the current timestamp.
     */
    public static String seenAlbumAction(Context context, KSAlbum album) {
        KSPrefs prefs = KSPrefs.getInstance(context);
        return "<action type='seen' user_id='" + prefs.getStringForKey(R.string.kPrefsUserId, "") + "' created_at='" + KSUtils.getTimestampFromDate(new Date()) + "'/>";
    }

    public static String heartAlbumAction(Context context, KSAlbum album) {
        KSPrefs prefs = KSPrefs.getInstance(context);
        return "<action type='heart' user_id='" + prefs.getStringForKey(R.string.kPrefsUserId, "") + "' created_at='" + KSUtils.getTimestampFromDate(new Date()) + "'/>";
    }

    /**
     * The comment message is free user text inside a single-quoted attribute, so it goes through
     * escapeAttribute.
     */
    public static String commentAction(Context context, KSComment comment, KSFile file) {
        KSPrefs prefs = KSPrefs.getInstance(context);
        return "<action type='comment' user_id='" + prefs.getStringForKey(R.string.kPrefsUserId, "") + "' file_id='" + file.getId() + "' text='" + escapeAttribute(comment.getMessage()) + "' created_at='" + KSUtils.getTimestampFromDate(new Date()) + "'/>";

    }

    // escapes user text for use inside a single-quoted XML attribute
    private static String escapeAttribute(String value) {
        // String.valueOf turns a null message into the text "null" instead of throwing.
        String text = String.valueOf(value);
        // The ampersand must be replaced first, or the entities added later would be escaped
        // twice. Example: "a<b" becomes "a&lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    /**
     * Sends without checking whether the connection is up or logged in. If the service has not
     * logged in yet, xmppConnection() only connects, and send errors are printed, never retried.
     */
    public static void deliverStanzaForAction(final Context context, final KSAlbum album, final String action) {
        KSXMPPClient client = KSXMPPClient.getSharedClient(context, new Handler());
        XMPPConnection conn = client.xmppConnection();
        IQ stanza = client.createAlbumStanza(album, action);
        try {
            conn.sendPacket(stanza);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
