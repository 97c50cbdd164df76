/*
 * install builds one instance, routes each host to a handler and then writes the certificate file.
 * The instance's fixtures are read once from stubs/data, and a missing or malformed file ends
 * construction with IllegalStateException. Its maps hold the Instagram codes and the Instagram and
 * Dropbox tokens issued during a run, along with the Dropbox shared and temporary links. A login
 * handler must issue a token before the API handlers can find an account by it. An Instagram code
 * is removed on its first exchange, so it works only once.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the photo sources of the print-ordering app, answered from stubs/data:
 * Facebook's Graph API (graph.facebook.com: /me, albums, photos, images, likes) and its login
 * dialog (m./www.facebook.com .../dialog/oauth); Instagram's OAuth page, token exchange and
 * recent media (api.instagram.com, images on scontent.instagram.example); Dropbox's sign-in
 * (www.dropbox.com/1/connect), API (api.dropboxapi.com: list_folder, shared links, temporary
 * links) and temporary-link content (dl.dropboxusercontent.com) from the folder stubs/data/dropbox.
 * The Dropbox SDK trusts only the roots it finds in the class path resource /trusted-certs.raw;
 * install writes the stand-in's certificate there, in that format.
 */
public final class PhotoSources {

    private static final File DATA = new File("stubs/data");
    private static final String PHOTOS = "https://graph.facebook.com/images/";

    private final JSONObject facebook = read("facebook.json");
    private final JSONObject instagram = read("instagram.json");
    private final JSONObject dropbox = read("dropbox.json");
    private final Map<String, JSONObject> instaCodes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> instaTokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> dropboxTokens = new ConcurrentHashMap<>();
    private final Map<String, String> sharedLinks = new ConcurrentHashMap<>();
    private final Map<String, File> temporaryLinks = new ConcurrentHashMap<>();

    private PhotoSources() {
    }

    private interface Handler {
        void handle(HttpExchange ex) throws IOException, JSONException;
    }

    public static void install(StandInServer s) throws Exception {
        PhotoSources p = new PhotoSources();
        route(s, "graph.facebook.com", p::graph);
        route(s, "m.facebook.com", p::facebookLogin);
        route(s, "www.facebook.com", p::facebookLogin);
        route(s, "api.instagram.com", p::instagram);
        route(s, "scontent.instagram.example", ex -> image(ex, new File(DATA, "photos" + ex.getRequestURI().getPath())));
        route(s, "www.dropbox.com", p::dropboxLogin);
        route(s, "api.dropboxapi.com", p::dropboxApi);
        route(s, "dl.dropboxusercontent.com", ex -> image(ex, p.temporaryLinks.get(ex.getRequestURI().getPath().split("/")[3])));
        trustForDropbox();
    }

    private static void route(StandInServer s, String host, Handler h) {
        s.route(host, ex -> {
            try {
                h.handle(ex);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    // ---- Facebook ----

    private void graph(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> p = StandInServer.params(ex);
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/v\\d+\\.\\d+", "");
        if (path.startsWith("/images/")) {
            image(ex, new File(DATA, "photos/" + path.substring(8)));
            return;
        }
        JSONObject user = find(facebook.getJSONArray("users"), "access_token", p.get("access_token"));
        if (user == null) {
            json(ex, 400, new JSONObject().put("error", new JSONObject().put("message", "Invalid OAuth access token.")
                    .put("type", "OAuthException").put("code", 190)));
            return;
        }
        String[] parts = path.substring(1).split("/");
        String id = parts[0].equals("me") ? user.getString("id") : parts[0];
        String edge = parts.length > 1 ? parts[1] : "";
        JSONObject answer = null;
        if (id.equals(user.getString("id"))) {
            answer = edge.equals("albums") ? new JSONObject().put("data", albums(user)) : edge.isEmpty() ? me(user, p.get("fields")) : null;
        }
        JSONArray albums = user.getJSONArray("albums");
        for (int i = 0; i < albums.length(); i++) {
            JSONObject album = albums.getJSONObject(i);
            if (album.getString("id").equals(id) && edge.equals("photos")) {
                JSONArray data = new JSONArray();
                JSONArray photos = album.getJSONArray("photos");
                for (int j = 0; j < photos.length(); j++) {
                    data.put(new JSONObject().put("id", photos.getJSONObject(j).getString("id")));
                }
                answer = new JSONObject().put("data", data);
            }
            JSONObject photo = find(album.getJSONArray("photos"), "id", id);
            if (photo != null && edge.isEmpty()) {
                // Every image is reported as 16 by 16 whatever the file holds, unlike the Graph
                // API, which gives each image's real width and height.
                answer = new JSONObject().put("id", id).put("images", new JSONArray().put(new JSONObject()
                        .put("source", PHOTOS + photo.getString("image")).put("width", 16).put("height", 16)));
            } else if (photo != null && edge.equals("likes")) {
                JSONArray data = new JSONArray();
                JSONArray likes = photo.getJSONArray("likes");
                for (int j = 0; j < likes.length(); j++) {
                    JSONObject u = find(facebook.getJSONArray("users"), "id", likes.getString(j));
                    data.put(new JSONObject().put("id", u.getString("id")).put("name", u.getString("name")));
                }
                answer = new JSONObject().put("data", data);
            }
        }
        if (answer == null) {
            json(ex, 400, new JSONObject().put("error", new JSONObject().put("message", "Unsupported get request.")
                    .put("type", "GraphMethodException").put("code", 100)));
        } else {
            json(ex, 200, answer);
        }
    }

    private static JSONObject me(JSONObject user, String fields) throws JSONException {
        JSONObject me = new JSONObject();
        for (String f : (fields == null ? "id,name,first_name,last_name,email" : fields).split(",")) {
            if (f.equals("albums")) {
                me.put(f, new JSONObject().put("data", albums(user)));
            } else if (f.equals("picture")) {
                String first = user.getJSONArray("albums").getJSONObject(0).getJSONArray("photos").getJSONObject(0).getString("image");
                me.put(f, new JSONObject().put("data", new JSONObject().put("url", PHOTOS + first).put("is_silhouette", false)));
            } else if (f.equals("link")) {
                me.put(f, "https://www.facebook.com/app_scoped_user_id/" + user.getString("id") + "/");
            } else if (user.has(f)) {
                me.put(f, user.get(f));
            }
        }
        return me;
    }

    private static JSONArray albums(JSONObject user) throws JSONException {
        JSONArray data = new JSONArray();
        JSONArray albums = user.getJSONArray("albums");
        for (int i = 0; i < albums.length(); i++) {
            JSONObject album = albums.getJSONObject(i);
            data.put(new JSONObject().put("id", album.getString("id")).put("name", album.getString("name")));
        }
        return data;
    }

    /** The OAuth dialog: a sign-in form; a right email and password redirect with the user's token. */
    private void facebookLogin(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> p = StandInServer.params(ex);
        JSONObject user = find(facebook.getJSONArray("users"), "email", p.get("email"));
        // No client_id or redirect_uri is checked here, so any app and any redirect are accepted,
        // unlike Facebook's OAuth dialog, which refuses an unknown app id or an unregistered
        // redirect.
        if (!ex.getRequestMethod().equals("POST") || user == null || !user.getString("password").equals(p.get("password"))) {
            form(ex, "Log in to Facebook", "email", ex.getRequestMethod().equals("POST"));
            return;
        }
        // The first segment is only an encoded header, not an HMAC signature, unlike Facebook's
        // signed_request, whose first segment is the HMAC-SHA256 signature of the payload.
        String signed = Base64.getEncoder().encodeToString("{\"algorithm\":\"HMAC-SHA256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + Base64.getEncoder().encodeToString(("{\"user_id\":\"" + user.getString("id") + "\"}").getBytes(StandardCharsets.UTF_8));
        String scope = p.containsKey("scope") ? p.get("scope") : "public_profile";
        redirect(ex, p.get("redirect_uri") + "#access_token=" + enc(user.getString("access_token")) + "&expires_in=5183999"
                + "&signed_request=" + enc(signed) + "&granted_scopes=" + enc(scope) + "&denied_scopes="
                + (p.containsKey("state") ? "&state=" + enc(p.get("state")) : ""));
    }

    // ---- Instagram ----

    private void instagram(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> p = StandInServer.params(ex);
        String path = ex.getRequestURI().getPath();
        JSONObject client = find(instagram.getJSONArray("clients"), "client_id", p.get("client_id"));
        if (path.startsWith("/oauth/authorize")) {
            JSONObject user = find(instagram.getJSONArray("users"), "username", p.get("username"));
            if (client == null || !client.getString("redirect_uri").equals(p.get("redirect_uri"))) {
                json(ex, 400, instaError("OAuthException", "Invalid client or redirect_uri"));
            } else if (!ex.getRequestMethod().equals("POST") || user == null || !user.getString("password").equals(p.get("password"))) {
                form(ex, "Log in to Instagram", "username", ex.getRequestMethod().equals("POST"));
            } else {
                String code = UUID.randomUUID().toString().replace("-", "");
                instaCodes.put(code, new JSONObject().put("user", user).put("client_id", p.get("client_id")).put("redirect_uri", p.get("redirect_uri")));
                redirect(ex, p.get("redirect_uri") + "?code=" + code);
            }
        } else if (path.equals("/oauth/access_token")) {
            JSONObject grant = p.containsKey("code") ? instaCodes.remove(p.get("code")) : null;
            if (client == null || !client.getString("client_secret").equals(p.get("client_secret")) || grant == null
                    || !grant.getString("client_id").equals(p.get("client_id")) || !grant.getString("redirect_uri").equals(p.get("redirect_uri"))) {
                json(ex, 400, instaError("OAuthException", "Matching code was not found or was already used."));
                return;
            }
            JSONObject user = grant.getJSONObject("user");
            String token = user.getString("id") + "." + UUID.randomUUID().toString().replace("-", "");
            instaTokens.put(token, user);
            json(ex, 200, new JSONObject().put("access_token", token).put("user", new JSONObject().put("id", user.getString("id"))
                    .put("username", user.getString("username")).put("full_name", user.getString("full_name"))
                    .put("profile_picture", "https://scontent.instagram.example/" + user.getJSONArray("media").getJSONObject(0).getString("image"))));
        } else if (path.matches("/v1/users/[^/]+/media/recent/?")) {
            JSONObject user = p.containsKey("access_token") ? instaTokens.get(p.get("access_token")) : null;
            String id = path.split("/")[3];
            if (user == null || !(id.equals("self") || id.equals(user.getString("id")))) {
                json(ex, 400, new JSONObject().put("meta", instaError("OAuthAccessTokenException", "The access_token provided is invalid.")));
                return;
            }
            JSONArray data = new JSONArray();
            JSONArray all = user.getJSONArray("media");
            for (int i = 0; i < all.length(); i++) {
                JSONObject media = all.getJSONObject(i);
                data.put(new JSONObject().put("type", "image")
                        .put("images", new JSONObject().put("standard_resolution", new JSONObject()
                                .put("url", "https://scontent.instagram.example/" + media.getString("image")).put("width", 16).put("height", 16)))
                        .put("likes", new JSONObject().put("count", media.getInt("likes"))));
            }
            json(ex, 200, new JSONObject().put("data", data).put("meta", new JSONObject().put("code", 200)));
        } else {
            StandInServer.respond(ex, 404, "text/plain", "not found");
        }
    }

    private static JSONObject instaError(String type, String message) throws JSONException {
        return new JSONObject().put("error_type", type).put("code", 400).put("error_message", message);
    }

    // ---- Dropbox ----

    /** www.dropbox.com/1/connect: a sign-in form that sends the token back to the app's db-KEY scheme. */
    private void dropboxLogin(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> p = StandInServer.params(ex);
        JSONObject account = find(dropbox.getJSONArray("accounts"), "email", p.get("email"));
        if (!ex.getRequestURI().getPath().equals("/1/connect") || !dropbox.getString("app_key").equals(p.get("k"))) {
            StandInServer.respond(ex, 400, "text/plain", "Invalid app key");
        } else if (!ex.getRequestMethod().equals("POST") || account == null || !account.getString("password").equals(p.get("password"))) {
            form(ex, "Sign in to Dropbox", "email", ex.getRequestMethod().equals("POST"));
        } else {
            String token = UUID.randomUUID().toString().replace("-", "");
            dropboxTokens.put(token, account);
            redirect(ex, "db-" + p.get("k") + "://1/connect?oauth_token=oauth2:&oauth_token_secret=" + token
                    + "&uid=" + account.getString("uid") + "&state=" + enc(p.get("state")));
        }
    }

    private void dropboxApi(HttpExchange ex) throws IOException, JSONException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        JSONObject account = dropboxTokens.get(auth.replaceFirst("^Bearer ", ""));
        if (account == null) {
            json(ex, 401, dbxError("invalid_access_token", null));
            return;
        }
        File root = new File(DATA, account.getString("folder"));
        String path = new JSONObject(new String(StandInServer.body(ex), StandardCharsets.UTF_8)).getString("path");
        File file = new File(root, path);
        if (!file.exists() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            json(ex, 409, dbxError("path", new JSONObject().put(".tag", "not_found")));
            return;
        }
        switch (ex.getRequestURI().getPath()) {
            case "/2/files/list_folder":
                JSONArray entries = new JSONArray();
                File[] children = file.listFiles();
                Arrays.sort(children);
                for (File child : children) {
                    entries.put(metadata(child, path + "/" + child.getName()));
                }
                // The whole folder always comes back in one answer with has_more false, so the
                // app's continue path is never used, unlike Dropbox, which may split a long
                // listing over several pages.
                json(ex, 200, new JSONObject().put("entries", entries).put("cursor", "c-" + path).put("has_more", false));
                break;
            case "/2/sharing/create_shared_link_with_settings":
                if (sharedLinks.containsKey(path.toLowerCase())) {
                    json(ex, 409, dbxError("shared_link_already_exists", null));
                } else {
                    String url = "https://www.dropbox.com/s/" + UUID.randomUUID().toString().substring(0, 15) + "/" + file.getName() + "?dl=0";
                    sharedLinks.put(path.toLowerCase(), url);
                    json(ex, 200, metadata(file, path).put("url", url)
                            .put("link_permissions", new JSONObject().put("can_revoke", true)));
                }
                break;
            case "/2/sharing/get_shared_links":
                JSONArray links = new JSONArray();
                if (sharedLinks.containsKey(path.toLowerCase())) {
                    links.put(new JSONObject().put(".tag", "path").put("url", sharedLinks.get(path.toLowerCase()))
                            .put("visibility", new JSONObject().put(".tag", "public")).put("path", path));
                }
                json(ex, 200, new JSONObject().put("links", links));
                break;
            case "/2/files/get_temporary_link":
                String id = UUID.randomUUID().toString().replace("-", "");
                // Temporary links stay valid for as long as the server runs and may be fetched any
                // number of times, unlike Dropbox's temporary links, which expire after a few
                // hours.
                temporaryLinks.put(id, file);
                json(ex, 200, new JSONObject().put("metadata", metadata(file, path))
                        .put("link", "https://dl.dropboxusercontent.com/apitl/1/" + id + "/" + file.getName()));
                break;
            default:
                StandInServer.respond(ex, 404, "text/plain", "Unknown API function");
        }
    }

    private static JSONObject metadata(File f, String path) throws JSONException {
        JSONObject m = new JSONObject().put(".tag", f.isDirectory() ? "folder" : "file").put("name", f.getName())
                .put("id", "id:" + Integer.toHexString(path.toLowerCase().hashCode())).put("path_lower", path.toLowerCase()).put("path_display", path);
        if (f.isFile()) {
            // Every file gets the same fixed modification times, and its rev comes from its
            // length, so two files of equal size share a rev. Dropbox instead gives each revision
            // of a file its own rev.
            m.put("client_modified", "2020-05-01T10:00:00Z").put("server_modified", "2020-05-01T10:00:00Z")
                    .put("rev", String.format("%012x", f.length())).put("size", f.length());
        }
        return m;
    }

    private static JSONObject dbxError(String tag, JSONObject detail) throws JSONException {
        JSONObject error = new JSONObject().put(".tag", tag);
        if (detail != null) {
            error.put(tag, detail);
        }
        return new JSONObject().put("error_summary", tag + "/").put("error", error);
    }

    /** Writes the stand-in certificate as the Dropbox SDK's root list: u16 length + DER, ending with 0. */
    private static void trustForDropbox() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/tls/truststore.p12"))) {
            ks.load(in, "standins".toCharArray());
        }
        byte[] der = ks.getCertificate("standins").getEncoded();
        File classes = new File(PhotoSources.class.getResource("PhotoSources.class").toURI()).getParentFile().getParentFile();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(classes, "trusted-certs.raw")))) {
            out.writeShort(der.length);
            out.write(der);
            out.writeShort(0);
        }
    }

    // ---- shared ----

    private static JSONObject read(String name) {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** A sign-in page whose form posts back to the same address with the same query. */
    private static void form(HttpExchange ex, String title, String user, boolean failed) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        StandInServer.respond(ex, 200, "text/html", "<html><body><h1>" + title + "</h1>"
                + (failed ? "<p>Wrong " + user + " or password.</p>" : "")
                + "<form method=\"post\" action=\"?" + (query == null ? "" : query.replace("&", "&amp;")) + "\">"
                + "<input name=\"" + user + "\"><input name=\"password\" type=\"password\"><button>Log in</button></form></body></html>");
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        StandInServer.respond(ex, 302, "text/plain", "");
    }

    private static void image(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            StandInServer.respond(ex, 404, "text/plain", "not found");
        } else {
            // Every file is sent as image/png whatever its format, unlike the real image hosts,
            // which send each file's actual content type.
            StandInServer.respond(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
        }
    }

    private static void json(HttpExchange ex, int code, JSONObject body) throws IOException, JSONException {
        StandInServer.respond(ex, code, "application/json", body.toString());
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
