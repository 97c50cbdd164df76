package standin;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Stand-in side of the chat service's account creation: the sharing API stand-in calls create()
 * for each user it signs up, as the real backend would provision the user's XMPP account. The
 * chat service is Debian's prosody with stubs/xmpp/prosody.cfg.lua, started here when it isn't
 * running yet (it stops with the JVM that started it).
 */
public final class XmppAccounts {
    private static final String HOST = "xmpp.chatservice.example";
    private static final String CONFIG = new File("stubs/xmpp/prosody.cfg.lua").getAbsolutePath();

    private XmppAccounts() {
    }

    /** Starts the chat service on 127.0.0.1:5222 unless it already listens there. */
    public static synchronized void start() {
        if (listening()) {
            return;
        }
        try {
            new File("/tmp/prosody-standin").mkdirs();
            final Process prosody = new ProcessBuilder("prosody", "-F", "--config", CONFIG)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(prosody::destroy));
            for (int i = 0; i < 100 && !listening(); i++) {
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("prosody failed to start", e);
        }
    }

    public static void create(String username, String password) {
        start();
        try {
            Process p = new ProcessBuilder("prosodyctl", "--config", CONFIG, "register", username, HOST, password)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("prosodyctl register " + username + " failed");
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", 5222)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
