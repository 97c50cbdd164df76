/*
 * Keeps users in a static map keyed by the trimmed, lower-cased email, so every install shares the
 * same users and the same order counter. Sign-up adds a user and logs a confirmation link carrying
 * the user's random key. The ConfirmEmail action marks that user confirmed. LoginValidation and
 * PostResetPassword then answer from the stored password and flags. OrderID and GuestOrderID draw
 * numbers from one counter, the first being 1001.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the print-ordering backend: orders.example/KS/ (LoginValidation, OrderID,
 * GetUserData, GuestOrderID, PostResetPassword, and ConfirmEmail, the link of the confirmation
 * mail) and rest-backend.example/api/PostUserDetails (sign-up). Users are kept in memory by
 * email; the mails a real backend would send (address confirmation, password reset) are recorded
 * in the server log. Answers are JSON strings such as "0", as the app reads them.
 */
public final class OrderServer {

    private static final class User {
        JSONObject details;
        String key = UUID.randomUUID().toString();
        boolean confirmed;
        boolean resetSent;
    }

    private static final Map<String, User> users = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger(1000);

    private OrderServer() {
    }

    public static void install(StandInServer s) {
        s.route("orders.example", "/KS/", ex -> {
            try {
                orders(s, ex);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        s.route("rest-backend.example", "/api/PostUserDetails", ex -> {
            try {
                signUp(s, ex);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    private static void signUp(StandInServer s, HttpExchange ex) throws IOException, JSONException {
        JSONObject details = new JSONObject(new String(StandInServer.body(ex), StandardCharsets.UTF_8));
        String email = details.getString("Email").trim().toLowerCase();
        User user = new User();
        user.details = details;
        if (email.isEmpty() || users.putIfAbsent(email, user) != null) {
            answer(ex, "1");
            return;
        }
        s.record("mail to " + email + ": confirm your address at http://orders.example/KS/ConfirmEmail?key=" + user.key);
        answer(ex, "0");
    }

    private static void orders(StandInServer s, HttpExchange ex) throws IOException, JSONException {
        Map<String, String> p = StandInServer.params(ex);
        String action = ex.getRequestURI().getPath().substring("/KS/".length());
        String email = p.containsKey("Email") ? p.get("Email") : p.get("emailAddress");
        User user = email == null ? null : users.get(email.trim().toLowerCase());
        switch (action) {
            case "LoginValidation":
                answer(ex, user == null ? "3"
                        : !user.details.getString("Password").equals(p.get("password")) ? "2"
                        : !user.confirmed ? "1" : "0");
                break;
            case "ConfirmEmail":
                for (User u : users.values()) {
                    if (u.key.equals(p.get("key"))) {
                        u.confirmed = true;
                        StandInServer.respond(ex, 200, "text/plain", "Your email address is confirmed.");
                        return;
                    }
                }
                StandInServer.respond(ex, 404, "text/plain", "Unknown confirmation link.");
                break;
            case "PostResetPassword":
                if (user == null) {
                    answer(ex, "1");
                } else if (!user.confirmed || user.resetSent) {
                    answer(ex, "2");
                } else {
                    user.resetSent = true;
                    s.record("mail to " + email + ": a password reset link");
                    answer(ex, "0");
                }
                break;
            case "OrderID":
                if (user == null) {
                    StandInServer.respond(ex, 404, "text/plain", "Unknown user");
                } else {
                    answer(ex, "KS" + nextId.incrementAndGet());
                }
                break;
            case "GetUserData":
                if (user == null) {
                    StandInServer.respond(ex, 404, "text/plain", "Unknown user");
                } else {
                    JSONObject data = new JSONObject(user.details.toString());
                    data.remove("Password");
                    data.put("Key", user.key);
                    for (String field : new String[]{"Facebook", "Instagram", "Flickr", "Pinterest", "Twitter", "Dropbox"}) {
                        data.put(field + "Activated", data.optInt(field + "Activated") != 0);
                    }
                    StandInServer.respond(ex, 200, "application/json", data.toString());
                }
                break;
            case "GuestOrderID":
                int guestId = nextId.incrementAndGet();
                JSONObject guest = new JSONObject();
                guest.put("orderID", "KS" + guestId);
                guest.put("guestID", guestId);
                guest.put("key", UUID.randomUUID().toString());
                StandInServer.respond(ex, 200, "application/json", guest.toString());
                break;
            default:
                StandInServer.respond(ex, 404, "text/plain", "Unknown action " + action);
        }
    }

    private static void answer(HttpExchange ex, String value) throws IOException {
        StandInServer.respond(ex, 200, "application/json", JSONObject.quote(value));
    }
}
