package standin;

/**
 * Stand-in side of the chat service's account creation: the sharing API stand-in calls create()
 * for each user it signs up, as the real backend would provision the user's XMPP account.
 */
public final class XmppAccounts {
    private XmppAccounts() {
    }

    public static void create(String username, String password) {
        // filled by the XMPP work (issue 4)
    }
}
