/*
 * Helpers that act on the sharing service from outside the app under test: signing users up,
 * uploading files, sending albums and making raw API calls. They also reset the app's singletons
 * to mimic a new process. Test setUps call newProcess first, then signUp for each user, then
 * upload and createAlbum to build content, and logIn last, so only the device user is written to
 * KSPrefs. Every request goes through Web.http; call adds the API base and the auth token to the
 * path.
 */
package com.welretec.android.albums;

import static com.welretec.android.Web.http;

import com.welretec.android.cache.KSAlbumCache;
import com.welretec.android.cache.KSRecipientCache;
import com.welretec.android.models.KSUser;
import com.welretec.android.services.KSXMPPClient;
import com.welretec.android.services.KSXmppService;
import com.welretec.android.utils.KSPrefs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What other users' devices and the test's own device setup do against the sharing service. */
final class Sharing {
    static final String PASSWORD = "secret1";
    /**
     * A counter that runs across all tests. Together with the clock digits it makes each sign-up's
     * email unique.
     */
    private static int seq;

    private Sharing() {
    }

    /** The app as a new process sees it: its singletons are made again from what is stored. */
    static void newProcess() throws Exception {
        // The nested KSXMPPClientInstance holds the client in a static field. It is read by
        // reflection so a live connection can be disconnected before the field is cleared.
        KSXMPPClient client = (KSXMPPClient) field(Class.forName(KSXMPPClient.class.getName() + "$KSXMPPClientInstance"), "client").get(null);
        if (client != null && client.xmppConnection != null) {
            client.xmppConnection.disconnect();
        }
        field(Class.forName(KSXMPPClient.class.getName() + "$KSXMPPClientInstance"), "client").set(null, null);
        // With these static instance fields cleared, the next getInstance call builds a new
        // object, as it would in a fresh process.
        field(KSPrefs.class, "instance").set(null, null);
        field(KSAlbumCache.class, "instance").set(null, null);
        field(KSRecipientCache.class, "instance").set(null, null);
        // Marks the service as not running, so the next main screen is expected to start it again.
        KSXmppService.running = false;
    }

    /**
     * Looks the field up on exactly that class, not on its superclasses, and opens it to
     * reflection even when it is private.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Signs a new user up, as the sign-up screen of another device would. */
    static JSONObject signUp(String first) throws Exception {
        // seq plus the last five digits of nanoTime keeps emails distinct across tests and across
        // repeated runs. For example, Ann's third sign-up starts with ann3- followed by those
        // digits.
        int n = ++seq;
        String email = first.toLowerCase() + n + "-" + System.nanoTime() % 100000 + "@example.com";
        return new JSONObject(call("POST", "users.json", null, "first_name=" + first + "&last_name=Tester&email="
                + URLEncoder.encode(email, "UTF-8") + "&password=" + PASSWORD));
    }

    /** Stores the user on this device as the log-in screen does. */
    static KSUser logIn(JSONObject user) throws Exception {
        KSUser u = new KSUser(user);
        KSPrefs.getInstance(RuntimeEnvironment.getApplication()).setupFromUser(u, PASSWORD);
        return u;
    }

    /** Uploads a file as the upload service's client does: policy, S3 POST, then the file's record. */
    static long upload(JSONObject user, String name, String type, byte[] data) throws Exception {
        String token = user.getString("ks_auth_token");
        // The upload_auth answer supplies the S3 form fields, the bucket and the unique_key used
        // below.
        JSONObject auth = new JSONObject(http("GET", "https://upload.example/api/current_user/upload_auth.json?auth_token="
                + token + "&file_name=" + name, null));
        // The nanoTime suffix makes it unlikely that the boundary also appears inside the file
        // bytes.
        String boundary = "----h3" + System.nanoTime();
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        String[][] fields = {{"key", auth.getString("key")}, {"AWSAccessKeyId", auth.getString("accesskeyid")},
                {"acl", auth.getString("acl")}, {"policy", auth.getString("policy")}, {"signature", auth.getString("signature")}};
        // The policy fields are written before the file part, because S3 POST uploads expect the
        // file to be the last field.
        for (String[] f : fields) {
            form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        form.write(data);
        // The closing delimiter is a CRLF, then the boundary followed by two dashes.
        form.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL("https://s3.example/" + auth.getString("bucket") + "/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toByteArray());
        }
        // Any status outside 200-299 fails the test at once. For example, 403 gives 403/100 = 4,
        // which is not 2.
        if (c.getResponseCode() / 100 != 2) {
            throw new AssertionError("S3 upload -> " + c.getResponseCode());
        }
        // The file record takes the upload auth's unique_key as md5_hash and data.length as the
        // size. The returned id is what createAlbum expects in fileIds.
        return new JSONObject(http("POST", "https://upload.example/api/files.json?auth_token=" + token, new JSONObject()
                .put("file_file_name", name).put("md5_hash", auth.getString("unique_key")).put("file_file_size", data.length)
                .put("file_content_type", type).toString())).getLong("id");
    }

    /** An album of the given files that the sender sends to the recipients through the sharing API. */
    static JSONObject createAlbum(JSONObject sender, JSONArray fileIds, long... recipientIds) throws Exception {
        // The recipient ids become a JSON array; passing none sends an empty array.
        JSONArray to = new JSONArray();
        for (long id : recipientIds) {
            to.put(id);
        }
        return new JSONObject(call("POST", "albums.json", sender.getString("ks_auth_token"),
                new JSONObject().put("file_ids", fileIds).put("recipient_ids", to).toString()));
    }

    /** A request to the sharing API (a JSON body when it starts with '{', else a form). */
    static String call(String method, String path, String token, String body) throws Exception {
        // The token is added with "?" or "&" depending on whether the path already has a query,
        // e.g. "albums.json" gets "?auth_token=". A null token sends no auth at all, which signUp
        // relies on.
        String url = "http://sharing.example/api/" + path + (token == null ? "" : (path.contains("?") ? "&" : "?") + "auth_token=" + token);
        return http(method, url, body);
    }
}
