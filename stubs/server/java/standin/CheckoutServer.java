/*
 * Only the directions handler stands in for a public service, the Google Directions API, and its
 * answer is thinner. It holds only a status and one route with one leg, and that leg has only
 * distance, duration and steps. The real answer also carries fields such as overview_polyline,
 * bounds and each leg's start and end addresses.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the checkout's outside servers: the store finder (storeservice.example, stores
 * from stubs/data/stores.json near the asked point), the directions service
 * (maps.googleapis.com, a route between the two given points along a north-south then east-west
 * street grid), and the order backends that take the orders: the pickup order
 * (orders-backend.example PostWalgreenDetails), the guest's details (rest.example GuestDetails)
 * and the delivery order (api.example/PX/PostDistrictPhotoDetails). Each accepted order is kept
 * in {@link #orders}; answers are the backends' JSON strings "0" (taken) and "-100" (refused).
 * No card is handled.
 */
public final class CheckoutServer {

    /** Stores farther away than this are left out of the answer. */
    private static final double RADIUS_MILES = 50;

    /** The accepted orders and guests, oldest first. */
    public static final List<JSONObject> orders = Collections.synchronizedList(new ArrayList<>());

    private CheckoutServer() {
    }

    public static void install(StandInServer s) {
        s.route("storeservice.example", json(ex -> {
            Map<String, String> p = StandInServer.params(ex);
            double lat = Double.parseDouble(p.get("mLati"));
            double lng = Double.parseDouble(p.get("mLong"));
            JSONArray all = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/stores.json")), StandardCharsets.UTF_8));
            List<JSONObject> near = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                JSONObject store = all.getJSONObject(i);
                JSONObject c = store.getJSONObject("coords");
                double miles = miles(lat, lng, c.getDouble("latitude"), c.getDouble("lonigtude"));
                if (miles <= RADIUS_MILES) {
                    near.add(store.put("distance", Math.round(miles * 100) / 100.0));
                }
            }
            near.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
            JSONArray answer = new JSONArray().put(new JSONObject().put("stores", new JSONArray(near)));
            StandInServer.respond(ex, 200, "application/json", answer.toString());
        }));
        s.route("maps.googleapis.com", "/maps/api/directions/", json(ex -> {
            Map<String, String> p = StandInServer.params(ex);
            // Origin and destination must be "lat,lng" pairs here, while the real service also
            // takes addresses and place ids.
            String[] o = p.get("origin").split(",");
            String[] d = p.get("destination").split(",");
            double oLat = Double.parseDouble(o[0]), oLng = Double.parseDouble(o[1]);
            double dLat = Double.parseDouble(d[0]), dLng = Double.parseDouble(d[1]);
            double[][] turns = {{oLat, oLng}, {dLat, oLng}, {dLat, dLng}};
            JSONArray steps = new JSONArray();
            double miles = 0;
            for (int i = 1; i < turns.length; i++) {
                double m = miles(turns[i - 1][0], turns[i - 1][1], turns[i][0], turns[i][1]);
                miles += m;
                // Each step carries only a distance and a polyline, while real steps also have a
                // duration, start and end locations and HTML instructions.
                steps.put(new JSONObject()
                        .put("distance", new JSONObject().put("value", Math.round(m * 1609.344)))
                        .put("polyline", new JSONObject().put("points", encode(turns[i - 1], turns[i]))));
            }
            // Time comes from a flat 25 mph, not from road data as in the real service: 10 miles
            // gives round(24) = 24 mins, and a very short trip is raised to 1 min.
            long minutes = Math.max(1, Math.round(miles / 25 * 60));
            JSONObject leg = new JSONObject()
                    .put("distance", new JSONObject().put("text", String.format("%.1f mi", miles)).put("value", Math.round(miles * 1609.344)))
                    .put("duration", new JSONObject().put("text", minutes + (minutes == 1 ? " min" : " mins")).put("value", minutes * 60))
                    .put("steps", steps);
            JSONObject answer = new JSONObject().put("status", "OK")
                    .put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))));
            StandInServer.respond(ex, 200, "application/json", answer.toString());
        }));
        s.route("orders-backend.example", "/api/PostWalgreenDetails", json(ex -> {
            JSONObject order = new JSONObject(new String(StandInServer.body(ex), StandardCharsets.UTF_8));
            JSONArray products = order.optJSONArray("ProductDetails");
            boolean ok = products != null && products.length() > 0 && has(order, "StoreNum", "OrderNumber");
            answer(s, ex, ok, "pickup order", order);
        }));
        s.route("rest.example", json(ex -> {
            if (!ex.getRequestURI().getPath().endsWith("/GuestDetails")) {
                StandInServer.respond(ex, 404, "text/plain", "not found");
                return;
            }
            JSONObject guest = new JSONObject(new String(StandInServer.body(ex), StandardCharsets.UTF_8));
            answer(s, ex, has(guest, "orderID", "firstName", "lastName", "email", "phoneNumber"), "guest", guest);
        }));
        s.route("api.example", "/PX/", json(ex -> {
            if (!ex.getRequestURI().getPath().equals("/PX/PostDistrictPhotoDetails")) {
                StandInServer.respond(ex, 404, "text/plain", "not found");
                return;
            }
            JSONObject order = new JSONObject(new String(StandInServer.body(ex), StandardCharsets.UTF_8));
            JSONArray lines = order.optJSONArray("Order_Details");
            boolean ok = lines != null && lines.length() > 0 && has(order, "FirstName", "Address", "Zip", "TotalCost");
            answer(s, ex, ok, "delivery order", order);
        }));
    }

    /** A handler that works with org.json, whose exceptions are checked here. */
    interface JsonHandler {
        void handle(HttpExchange ex) throws IOException, JSONException;
    }

    private static HttpHandler json(JsonHandler handler) {
        return ex -> {
            try {
                handler.handle(ex);
            } catch (JSONException e) {
                StandInServer.respond(ex, 400, "text/plain", String.valueOf(e));
            }
        };
    }

    private static void answer(StandInServer s, HttpExchange ex, boolean ok, String what, JSONObject order)
            throws IOException, JSONException {
        if (ok) {
            orders.add(order.put("kind", what));
            s.record(what + " received: " + order);
        }
        StandInServer.respond(ex, 200, "application/json", ok ? "\"0\"" : "\"-100\"");
    }

    private static boolean has(JSONObject o, String... keys) {
        for (String key : keys) {
            if (o.optString(key).trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Great-circle distance. */
    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The encoded polyline format of the directions answer, for a straight piece. */
    private static String encode(double[] from, double[] to) {
        StringBuilder out = new StringBuilder();
        long[] last = {0, 0};
        for (double[] point : new double[][]{from, to}) {
            for (int c = 0; c < 2; c++) {
                long v = Math.round(point[c] * 1e5);
                long delta = v - last[c];
                last[c] = v;
                long z = delta < 0 ? ~(delta << 1) : delta << 1;
                while (z >= 0x20) {
                    out.append((char) ((0x20 | (z & 0x1f)) + 63));
                    z >>= 5;
                }
                out.append((char) (z + 63));
            }
        }
        return out.toString();
    }
}
