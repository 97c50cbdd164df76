package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's upload service and its storage: upload.example (upload_auth.json signs an
 * S3 POST policy for one file; files.json records a stored upload as a file; files/{id}.json
 * answers a file's record), the S3 bucket host s3.example (a multipart POST whose policy and
 * signature are checked before the bytes are stored) and files.example (the stored files and
 * their thumbnails).
 */
public final class Uploads {

    static final String BUCKET = "ks-uploads", ACCESS_KEY_ID = "STANDINACCESSKEY";
    private static final byte[] SECRET = new byte[20];
    private static final long MAX_BYTES = 50L * 1024 * 1024;
    private static long nextId = 5000;

    /** S3 objects by key, and who asked for each key's policy. */
    static final Map<String, byte[]> objects = new LinkedHashMap<>();
    private static final Map<String, String> keyOwners = new LinkedHashMap<>();
    /** Recorded files by id. */
    static final Map<Long, JSONObject> files = new LinkedHashMap<>();

    static {
        new SecureRandom().nextBytes(SECRET);
    }

    private Uploads() {
    }

    public static void install(StandInServer s) {
        s.route("upload.example", ex -> json(() -> upload(ex)));
        s.route("s3.example", ex -> json(() -> s3(ex)));
        s.route("files.example", "/files/", ex -> json(() -> download(ex)));
        s.route("files.example", "/thumbs/", ex -> json(() -> download(ex)));
    }

    private interface Work {
        void run() throws Exception;
    }

    private static void json(Work w) throws IOException {
        try {
            w.run();
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void upload(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = StandInServer.params(ex);
        String token = p.get("auth_token");
        Matcher m = Pattern.compile("/api/files/(\\d+)\\.json").matcher(path);
        if (m.matches() && ex.getRequestMethod().equals("GET")) {
            JSONObject f = files.get(Long.parseLong(m.group(1)));
            StandInServer.respond(ex, f == null ? 404 : 200, "application/json", f == null ? "{\"error\":\"Not found\"}" : f.toString());
        } else if (token == null || token.isEmpty()) {
            StandInServer.respond(ex, 401, "application/json", "{\"error\":\"Sign in first\"}");
        } else if (path.equals("/api/current_user/upload_auth.json")) {
            String name = p.get("file_name");
            if (name == null || name.isEmpty() || name.contains("/")) {
                StandInServer.respond(ex, 422, "application/json", "{\"error\":\"file_name needed\"}");
                return;
            }
            String unique = Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
            String key = "uploads/" + unique + "/" + name;
            String policy = Base64.getEncoder().encodeToString(new JSONObject()
                    .put("expiration", System.currentTimeMillis() + 3600_000L)
                    .put("conditions", new JSONArray().put(new JSONObject().put("bucket", BUCKET))
                            .put(new JSONObject().put("key", key)).put(new JSONObject().put("acl", "private"))
                            .put(new JSONArray().put("content-length-range").put(0).put(MAX_BYTES)))
                    .toString().getBytes(StandardCharsets.UTF_8));
            keyOwners.put(key, token);
            StandInServer.respond(ex, 200, "application/json", new JSONObject().put("bucket", BUCKET).put("key", key)
                    .put("unique_key", unique).put("accesskeyid", ACCESS_KEY_ID).put("acl", "private")
                    .put("policy", policy).put("signature", sign(policy)).toString());
        } else if (path.equals("/api/files.json") && ex.getRequestMethod().equals("POST")) {
            JSONObject in = new JSONObject(new String(StandInServer.body(ex), StandardCharsets.UTF_8));
            String name = in.optString("file_file_name");
            String key = "uploads/" + in.optString("md5_hash") + "/" + name;
            byte[] data = objects.get(key);
            if (data == null || !token.equals(keyOwners.get(key))) {
                StandInServer.respond(ex, 422, "application/json", "{\"error\":\"No such upload\"}");
            } else if (data.length != in.optLong("file_file_size")) {
                StandInServer.respond(ex, 422, "application/json", "{\"error\":\"Size does not match the upload\"}");
            } else {
                long id = ++nextId;
                String type = in.optString("file_content_type", "application/octet-stream");
                String url = "http://files.example/files/" + id + "/" + name;
                JSONObject f = new JSONObject().put("id", id).put("file_file_size", data.length).put("file_file_name", name)
                        .put("file_content_type", type).put("key", key).put("thumbnail_url_base", "/thumbs/" + id + "/")
                        .put("mobile_dl_url", url).put("video_watch_mobile", type.startsWith("video/") ? url : "null")
                        .put("location_name", "null");
                files.put(id, f);
                StandInServer.respond(ex, 201, "application/json", f.toString());
            }
        } else {
            StandInServer.respond(ex, 404, "application/json", "{\"error\":\"No such resource\"}");
        }
    }

    /** An S3 browser POST: the policy must be ours, unexpired, and allow this bucket, key and size. */
    private static synchronized void s3(HttpExchange ex) throws Exception {
        // Only a path-style bucket is read here; real S3 also takes the bucket from a
        // virtual-hosted name such as bucket.s3 host.
        String bucket = ex.getRequestURI().getPath().replaceAll("/", "");
        Map<String, Object> form = multipart(ex);
        String policy = String.valueOf(form.get("policy"));
        String refused = null;
        if (!ex.getRequestMethod().equals("POST") || !(form.get("file") instanceof byte[])) {
            refused = "InvalidArgument: POST requires a file";
        } else if (!ACCESS_KEY_ID.equals(form.get("AWSAccessKeyId"))) {
            refused = "InvalidAccessKeyId";
        } else if (!sign(policy).equals(form.get("signature"))) {
            refused = "SignatureDoesNotMatch";
        } else {
            JSONObject pol = new JSONObject(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8));
            JSONArray conditions = pol.getJSONArray("conditions");
            if (pol.getLong("expiration") < System.currentTimeMillis()) {
                refused = "AccessDenied: Invalid according to Policy: Policy expired";
            }
            // Only the listed conditions are checked; real S3 also refuses a form field that no
            // condition covers, which this loop does not do.
            for (int i = 0; i < conditions.length() && refused == null; i++) {
                Object c = conditions.get(i);
                // Every array condition is treated as content-length-range; real S3 also accepts
                // eq and starts-with arrays, which this loop does not tell apart.
                if (c instanceof JSONArray) {
                    long size = ((byte[]) form.get("file")).length;
                    if (size < ((JSONArray) c).getLong(1) || size > ((JSONArray) c).getLong(2)) {
                        // Real S3 answers a file below the minimum with EntityTooSmall; here both
                        // bounds give EntityTooLarge.
                        refused = "EntityTooLarge";
                    }
                } else {
                    String field = ((JSONObject) c).keys().next();
                    Object given = field.equals("bucket") ? bucket : form.get(field);
                    if (!((JSONObject) c).getString(field).equals(given)) {
                        refused = "AccessDenied: Invalid according to Policy: Policy Condition failed: " + field;
                    }
                }
            }
        }
        if (refused != null) {
            // A real S3 error body also carries Message, RequestId and HostId elements; here the
            // whole text, message included, goes into Code.
            StandInServer.respond(ex, 403, "application/xml", "<Error><Code>" + refused + "</Code></Error>");
            return;
        }
        objects.put((String) form.get("key"), (byte[]) form.get("file"));
        // Real S3 also answers 204 by default, but it honours a success_action_status or
        // success_action_redirect form field, which this ignores.
        StandInServer.respond(ex, 204, "text/plain", "");
    }

    /** files.example/files/{id}/{name}: the stored bytes; /thumbs/{id}/{size}/{mode}/: a JPEG thumbnail. */
    private static synchronized void download(HttpExchange ex) throws Exception {
        Matcher m = Pattern.compile("/(files|thumbs)/(\\d+)/(\\d+/(crop|full)/?)?.*").matcher(ex.getRequestURI().getPath());
        JSONObject f = m.matches() ? files.get(Long.parseLong(m.group(2))) : null;
        if (f == null) {
            StandInServer.respond(ex, 404, "text/plain", "not found");
            return;
        }
        byte[] data = objects.get(f.getString("key"));
        if (m.group(1).equals("files")) {
            StandInServer.respond(ex, 200, f.getString("file_content_type"), data);
            return;
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null || m.group(3) == null) {
            StandInServer.respond(ex, 404, "text/plain", "no thumbnail");
            return;
        }
        int size = Integer.parseInt(m.group(3).replaceFirst("/.*", ""));
        int w = image.getWidth(), h = image.getHeight();
        boolean crop = m.group(4).equals("crop");
        int side = Math.min(w, h);
        double scale = (double) size / (crop ? side : Math.max(w, h));
        int tw = crop ? size : Math.max(1, (int) (w * scale)), th = crop ? size : Math.max(1, (int) (h * scale));
        BufferedImage thumb = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        if (crop) {
            g.drawImage(image, 0, 0, size, size, (w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2, null);
        } else {
            g.drawImage(image, 0, 0, tw, th, null);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        StandInServer.respond(ex, 200, "image/jpeg", out.toByteArray());
    }

    private static String sign(String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Form fields as strings and file parts as bytes. */
    private static Map<String, Object> multipart(HttpExchange ex) throws IOException {
        Map<String, Object> form = new LinkedHashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/form-data")) {
            return form;
        }
        String boundary = "--" + type.replaceFirst(".*boundary=", "").replaceFirst(";.*", "").replace("\"", "");
        String all = new String(StandInServer.body(ex), StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find()) {
                continue;
            }
            byte[] bytes = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            form.put(name.group(1), part.substring(0, split).contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
        }
        return form;
    }
}
