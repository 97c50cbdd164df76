/*
 * Sends one HTTP request with HttpURLConnection and returns the response body as UTF-8 text. Any
 * status outside 200–299 becomes an AssertionError naming the method, URL and code, so a test
 * fails at the request rather than on a later parse of an error body. The content type is picked
 * from the body's first character.
 */
package com.welretec.android;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Another device's or the browser's request to a stand-in server: a JSON body when it starts with '{', else a form. */
public final class Web {
    private Web() {
    }

    public static String http(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // With a null body nothing is written and no content type is set; this is how GET requests
        // are made.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Integer division buckets the status: 200 or 204 give 2 and pass, while 302 or 404 give 3
        // or 4 and fail.
        if (c.getResponseCode() / 100 != 2) {
            throw new AssertionError(method + " " + url + " -> " + c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
