/*
 * Every /spa/ request on the three hosts goes through spa. For GETs it serves the ping and SDK
 * pages and stored files, with no key needed. For any other method it first requires an
 * Authorization header of the form apikey=<key> naming an issued key, then uploads, copies or
 * orders. Uploaded and copied data both pass through store, which keeps only bytes that ImageIO
 * can decode, numbers them from one shared counter and answers with a ResourceLocation on the
 * request's own host. placeOrder accepts only such locations on that host, uploaded under the same
 * key, each with a Quantity of at least 1. Order ids start at 50001.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the print SDK's web service, on the hosts of its three environments
 * (webservices., stage.webservices. and preview.webservices.photo-services.example): the site's
 * ping page, the SDK page (stubs/data/spa/sdk.html), the Files endpoint that stores the images a
 * partner uploads with its API key, its /urls endpoint that copies a remote image, and the
 * Orders endpoint that places a print order from uploaded images and gives its order id. Also
 * the app's own backend path api.example/KS/ (PostFujiOrderID), which records the order ids that
 * the app reports. All in memory; no card handling.
 */
public final class PrintService {

    /** The partner API keys that the service has issued: the app's placeholder key. */
    private static final Set<String> KEYS = Set.of("spa-placeholder-api-key");
    private static final Pattern API_KEY = Pattern.compile("(?i)^apikey=(.+)$");
    private static final String[] HOSTS = {"webservices.photo-services.example",
            "stage.webservices.photo-services.example", "preview.webservices.photo-services.example"};

    private static final class StoredFile {
        String key;
        byte[] data;
        int width;
        int height;
    }

    private static final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    /** Placed orders (OrderId, ApiKey, Images), oldest first. */
    public static final List<JSONObject> orders = Collections.synchronizedList(new ArrayList<>());
    /** Order ids that the app's backend received, oldest first. */
    public static final List<String> appOrderIds = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicInteger nextFile = new AtomicInteger(1);
    private static final AtomicInteger nextOrder = new AtomicInteger(50001);

    private PrintService() {
    }

    public static void install(StandInServer s) {
        for (String host : HOSTS) {
            s.route(host, "/spa/", ex -> {
                try {
                    spa(s, host, ex);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            });
        }
        s.route("api.example", "/KS/", ex -> {
            Map<String, String> p = StandInServer.params(ex);
            String orderId = p.get("orderID");
            if (!ex.getRequestURI().getPath().endsWith("/PostFujiOrderID") || orderId == null || orderId.isEmpty()) {
                StandInServer.respond(ex, 400, "text/plain", "\"1\"");
                return;
            }
            appOrderIds.add(orderId);
            s.record("PostFujiOrderID " + orderId + " (" + p.get("message") + ")");
            StandInServer.respond(ex, 200, "text/plain", "\"0\"");
        });
    }

    private static void spa(StandInServer s, String host, HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        boolean get = ex.getRequestMethod().equals("GET");
        String filesPath = "/spa/v2/Files";
        String site = path.replaceFirst("/ping.html$", "");
        boolean sdkPage = site.equals("/spa/sdk/v4") || site.equals("/spa/SDK");
        if (get && sdkPage && path.endsWith("/ping.html")) {
            StandInServer.respond(ex, 200, "text/html", "<html><body>OK</body></html>");
        } else if (get && sdkPage) {
            StandInServer.respond(ex, 200, "text/html", Files.readAllBytes(Paths.get("stubs/data/spa/sdk.html")));
        } else if (get && path.startsWith(filesPath + "/")) {
            StoredFile file = files.get(path.substring(filesPath.length() + 1));
            if (file == null) {
                StandInServer.respond(ex, 404, "application/json", message("No such file"));
            } else {
                StandInServer.respond(ex, 200, "image/jpeg", file.data);
            }
        } else if (get) {
            StandInServer.respond(ex, 404, "text/html", "<html><body>Not found</body></html>");
        } else {
            String key = apiKey(ex);
            if (key == null) {
                StandInServer.respond(ex, 401, "application/json", message("Invalid API key"));
            } else if (path.equals(filesPath)) {
                upload(host, key, ex);
            } else if (path.equals(filesPath + "/urls")) {
                copyUrls(host, key, ex);
            } else if (path.equals("/spa/v2/Orders")) {
                placeOrder(s, host, key, ex);
            } else {
                StandInServer.respond(ex, 404, "application/json", message("Not found"));
            }
        }
    }

    private static String apiKey(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = API_KEY.matcher(header == null ? "" : header.trim());
        return m.matches() && KEYS.contains(m.group(1)) ? m.group(1) : null;
    }

    /** A multipart/form-data POST with the image in its "file" part. */
    private static void upload(String host, String key, HttpExchange ex) throws IOException, JSONException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        byte[] body = StandInServer.body(ex);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + (b < 0 ? "" : type.substring(b + 9));
        int part = b < 0 ? -1 : text.indexOf(boundary);
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start);
        if (end < 0 || !text.substring(part, start).contains("name=\"file\"")) {
            StandInServer.respond(ex, 400, "application/json", message("Expected a multipart form with a file part"));
            return;
        }
        JSONObject stored = store(host, key, Arrays.copyOfRange(body, start + 4, end));
        if (stored == null) {
            StandInServer.respond(ex, 415, "application/json", message("The file is not an image"));
        } else {
            StandInServer.respond(ex, 201, "application/json", stored.toString());
        }
    }

    /** A JSON array of {Url, AuthorizationHeader}: each image is fetched with its header and stored. */
    private static void copyUrls(String host, String key, HttpExchange ex) throws IOException, JSONException {
        JSONArray urls = new JSONArray(new String(StandInServer.body(ex), StandardCharsets.UTF_8));
        JSONArray answer = new JSONArray();
        for (int i = 0; i < urls.length(); i++) {
            JSONObject item = urls.getJSONObject(i);
            HttpURLConnection c = (HttpURLConnection) new URL(item.getString("Url")).openConnection();
            if (!item.isNull("AuthorizationHeader")) {
                c.setRequestProperty("Authorization", item.getString("AuthorizationHeader"));
            }
            JSONObject stored = null;
            if (c.getResponseCode() == 200) {
                try (InputStream in = c.getInputStream()) {
                    stored = store(host, key, in.readAllBytes());
                }
            }
            if (stored == null) {
                StandInServer.respond(ex, 400, "application/json", message("Could not fetch an image from " + item.getString("Url")));
                return;
            }
            answer.put(stored);
        }
        StandInServer.respond(ex, 200, "application/json", answer.toString());
    }

    private static JSONObject store(String host, String key, byte[] data) throws IOException, JSONException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) {
            return null;
        }
        StoredFile file = new StoredFile();
        file.key = key;
        file.data = data;
        file.width = image.getWidth();
        file.height = image.getHeight();
        String id = String.valueOf(nextFile.getAndIncrement());
        files.put(id, file);
        return new JSONObject().put("ResourceLocation", "https://" + host + "/spa/v2/Files/" + id)
                .put("ImageWidth", file.width).put("ImageHeight", file.height);
    }

    /** {Images: [{ResourceLocation, Quantity}]}: prints of images that this key uploaded. */
    private static void placeOrder(StandInServer s, String host, String key, HttpExchange ex) throws IOException, JSONException {
        JSONArray images = new JSONObject(new String(StandInServer.body(ex), StandardCharsets.UTF_8)).optJSONArray("Images");
        String prefix = "https://" + host + "/spa/v2/Files/";
        int prints = 0;
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject item = images.getJSONObject(i);
            String location = item.getString("ResourceLocation");
            StoredFile file = location.startsWith(prefix) ? files.get(location.substring(prefix.length())) : null;
            if (file == null || !file.key.equals(key) || item.optInt("Quantity") < 1) {
                StandInServer.respond(ex, 400, "application/json", message("Not an uploaded image: " + location));
                return;
            }
            prints += item.getInt("Quantity");
        }
        if (prints == 0) {
            StandInServer.respond(ex, 400, "application/json", message("The cart is empty"));
            return;
        }
        String orderId = String.valueOf(nextOrder.getAndIncrement());
        orders.add(new JSONObject().put("OrderId", orderId).put("ApiKey", key).put("Images", images));
        s.record("print order " + orderId + ": " + prints + " prints");
        StandInServer.respond(ex, 200, "application/json", new JSONObject().put("OrderId", orderId).toString());
    }

    private static String message(String text) throws JSONException {
        return new JSONObject().put("Message", text).toString();
    }
}
