/*
 * Shared helpers for the ordering tests. banner reads the topmost view added over an activity's
 * content. http sends a plain request with HttpURLConnection and returns the response body.
 * account builds the sign-up JSON, posts it through http and, if asked, finds the confirmation
 * mail line in StandInServer's log and requests the link in it.
 */
package com.welretec.android.ordering;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;

/** What the ordering tests share: the message banner on screen, and accounts made through the order server. */
final class Ordering {
    private Ordering() {
    }

    /** The text of the MessageDialog banner showing over the activity, or null. */
    static String banner(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // With fewer than two children only the activity's own layout is present, so the result is
        // null. Otherwise the last child added is cast to TextView and its text returned.
        return content.getChildCount() < 2 ? null
                : ((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString();
    }

    /**
     * A null json sends no body. For status 400 and above the error stream is read, so refusals
     * still return their body, decoded as UTF-8.
     */
    static String http(String method, String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The body must be written before getResponseCode, because reading the response sends
            // the request.
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(body);
        }
        return body.toString("UTF-8");
    }

    /** Signs a user up as the sign-up screen does and, if asked, follows the link of the confirmation mail. */
    static void account(String email, String password, boolean confirmed) throws Exception {
        StandInServer server = StandInServer.start();
        // The JSON is built by concatenation, so the email and password must not contain quotes or
        // backslashes.
        http("POST", "http://rest-backend.example/api/PostUserDetails", "{\"FirstName\":\"Ann\",\"LastName\":\"Lee\",\"Email\":\""
                + email + "\",\"Password\":\"" + password + "\",\"Phone\":\"5125550100\",\"Country\":\"USA\"}");
        if (confirmed) {
            for (String line : server.log) {
                if (line.startsWith("mail to " + email + ": confirm")) {
                    http("GET", line.substring(line.indexOf("http://")), null);
                }
            }
        }
    }
}
