/*
 * Keeps an in-memory message queue per registration id: /send appends the listed parameters, and
 * /receive returns the queue and empties it.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the push service (GCM) at push.example. Devices register for a registration id;
 * a backend posts messages to /send for an id; the device's push connection (the GCM client
 * stand-in) collects the messages waiting for its id from /receive.
 */
public final class Push {

    private static final Map<String, List<JSONObject>> queues = new ConcurrentHashMap<>();

    private Push() {
    }

    public static void install(StandInServer s) {
        s.route("push.example", ex -> {
            Map<String, String> p = StandInServer.params(ex);
            String path = ex.getRequestURI().getPath();
            String regId = p.get("regId");
            if (path.equals("/register")) {
                String id = p.get("app") + ":" + UUID.randomUUID();
                queues.put(id, new ArrayList<>());
                StandInServer.respond(ex, 200, "text/plain", id);
            } else if (path.equals("/unregister")) {
                queues.remove(regId);
                StandInServer.respond(ex, 200, "text/plain", "ok");
            } else if (path.equals("/send")) {
                List<JSONObject> queue = regId == null ? null : queues.get(regId);
                if (queue == null) {
                    StandInServer.respond(ex, 200, "text/plain", "Error=NotRegistered");
                    return;
                }
                JSONObject m = new JSONObject();
                for (String key : new String[]{"type", "alert", "a_id", "f_id", "f_count"}) {
                    if (p.containsKey(key)) {
                        try {
                            m.put(key, p.get(key));
                        } catch (org.json.JSONException e) {
                            throw new java.io.IOException(e);
                        }
                    }
                }
                synchronized (queue) {
                    queue.add(m);
                }
                s.record("push to " + regId + ": " + m);
                StandInServer.respond(ex, 200, "text/plain", "id=" + UUID.randomUUID());
            } else if (path.equals("/receive") && regId != null && queues.containsKey(regId)) {
                List<JSONObject> queue = queues.get(regId);
                JSONArray out;
                synchronized (queue) {
                    out = new JSONArray(queue);
                    queue.clear();
                }
                StandInServer.respond(ex, 200, "application/json", out.toString());
            } else {
                StandInServer.respond(ex, 404, "text/plain", "unknown registration");
            }
        });
    }
}
