/*
 * Every request on both hosts goes through handle, which is synchronized so that one request at a
 * time uses the shared maps and the nextId counter. input merges query, form, JSON or multipart
 * fields into one object, the caller is found by its auth_token, and answer picks the endpoint
 * from the path and method. Endpoints throw Refused to give an error status with a JSON error, and
 * any other failure except IOException becomes a 400 carrying the exception text. Users, albums,
 * deliveries and connections all draw ids from that one counter, the first being 101. An album
 * reaches each member through a Delivery, which holds that member's hearted, seen and left flags.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the photo-sharing backend (sharing.example/api/, and service.example/api/ where the
 * app registers its push ids). It does the backend's work in memory: users with hashed passwords,
 * phone codes and confirmation mails (written to the server log instead of being sent), transient
 * users and account linking, Facebook tokens checked against graph.facebook.com, albums built from
 * the upload service's files and delivered to their recipients, hearts, comments, connections,
 * people you love, print stores (stubs/data/sharing-stores.json), coupons and print orders, and
 * pushes posted to push.example.
 */
public final class SharingApi {

    private static StandInServer server;
    private static final SecureRandom random = new SecureRandom();
    private static long nextId = 100;

    static final Map<Long, User> users = new LinkedHashMap<>();
    static final Map<Long, Album> albums = new LinkedHashMap<>();
    static final Map<Long, Delivery> deliveries = new LinkedHashMap<>();
    static final Map<Long, Connection> connections = new LinkedHashMap<>();
    static final List<JSONObject> printOrders = new ArrayList<>();
    private static final Map<String, byte[]> pictures = new HashMap<>();

    static final class User {
        long id = ++nextId;
        String first = "", last = "", email, phone, countryCode, salt, passwordHash, facebookId;
        String token = secret(), inviteKey = secret().substring(0, 8), xmppPassword = secret();
        String mobileCode, emailToken, picture;
        long confirmedAt, mobileConfirmedAt;
        boolean shell, invitedWithSms;
        final Set<Long> peopleYouLove = new LinkedHashSet<>();
        final Set<String> regIds = new LinkedHashSet<>();
        final Map<String, String> settings = new HashMap<>();
    }

    static final class Album {
        long id = ++nextId, senderId, createdAt = System.currentTimeMillis();
        String title;
        final List<JSONObject> files = new ArrayList<>();
        final Map<Long, List<JSONObject>> comments = new HashMap<>();
    }

    static final class Delivery {
        long id = ++nextId, albumId, userId, createdAt = System.currentTimeMillis();
        boolean hearted, seen, left;
    }

    static final class Connection {
        long id = ++nextId, ownerId, userId;
        boolean smsShown;
    }

    private SharingApi() {
    }

    public static void install(StandInServer s) {
        server = s;
        s.route("sharing.example", SharingApi::handle);
        s.route("service.example", SharingApi::handle);
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        try {
            handleJson(ex);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            StandInServer.respond(ex, 400, "text/plain", String.valueOf(e));
        }
    }

    private static void handleJson(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath().replaceFirst("^/api/", "");
        String method = ex.getRequestMethod();
        JSONObject in = input(ex);
        User me = null;
        for (User u : users.values()) {
            if (u.token.equals(in.optString("auth_token"))) {
                me = u;
            }
        }
        Object out;
        try {
            out = answer(method, path, in, me);
        } catch (Refused r) {
            StandInServer.respond(ex, r.code, "application/json", new JSONObject().put("error", r.getMessage()).toString());
            return;
        }
        if (out instanceof byte[]) {
            StandInServer.respond(ex, 200, "image/jpeg", (byte[]) out);
        } else {
            StandInServer.respond(ex, 200, "application/json", String.valueOf(out));
        }
    }

    static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static Object answer(String method, String path, JSONObject in, User me) throws Exception {
        Matcher m;
        // -- push registration (service.example) and public pages
        if (path.equals("register")) {
            needUser(me).regIds.add(in.getString("regId"));
            return "{}";
        } else if (path.equals("unregister")) {
            for (User u : users.values()) {
                u.regIds.remove(in.optString("regId"));
            }
            return "{}";
        } else if ((m = match("pictures/(\\w+)\\.jpg", path)) != null && pictures.containsKey(m.group(1))) {
            return pictures.get(m.group(1));
        } else if (path.equals("users/confirm_email.json")) {
            for (User u : users.values()) {
                if (in.optString("token").equals(u.emailToken)) {
                    u.confirmedAt = System.currentTimeMillis();
                    u.emailToken = null;
                    return json(u, true);
                }
            }
            throw new Refused(404, "Unknown confirmation link");
        }
        // -- account
        if (path.equals("authenticate.json")) {
            User u = in.has("email") ? byEmail(in.getString("email")) : byPhone(in.optString("mobile_number"));
            if (u == null || u.shell || u.passwordHash == null || !u.passwordHash.equals(hash(u.salt, in.optString("password")))) {
                throw new Refused(401, "Invalid login or password");
            }
            return json(u, true);
        } else if (path.equals("users.json") && method.equals("POST")) {
            User u = new User();
            update(u, in, true);
            if (u.email == null && u.phone == null) {
                throw new Refused(422, "An email address or a phone number is needed");
            }
            users.put(u.id, u);
            XmppAccounts.create("u" + u.id, u.xmppPassword);
            return json(u, true);
        } else if (path.equals("current_user.json") && method.equals("PUT")) {
            update(needUser(me), in, false);
            return json(me, true);
        } else if (path.equals("facebook_authenticate.json")) {
            JSONObject fb = facebookMe(in.optString("access_token"));
            if (fb == null || !fb.optString("id").equals(in.optString("facebook_id"))) {
                throw new Refused(401, "Invalid Facebook token");
            }
            User u = null;
            for (User each : users.values()) {
                if (fb.getString("id").equals(each.facebookId)) {
                    u = each;
                }
            }
            if (u == null) {
                u = fb.has("email") ? byEmail(fb.getString("email")) : null;
            }
            if (u == null) {
                u = new User();
                u.first = fb.optString("first_name");
                u.last = fb.optString("last_name");
                u.email = fb.optString("email", null);
                users.put(u.id, u);
                XmppAccounts.create("u" + u.id, u.xmppPassword);
            }
            u.facebookId = fb.getString("id");
            u.shell = false;
            if (u.email != null && u.confirmedAt == 0) {
                u.confirmedAt = System.currentTimeMillis();
            }
            return json(u, true);
        } else if (path.equals("users/transient.json")) {
            String phone = in.optString("mobile_number", null);
            User u = phone == null ? null : byPhone(phone);
            if (u != null && !u.shell) {
                throw new Refused(422, "Number already belongs to an account");
            }
            if (u == null) {
                u = new User();
                u.shell = true;
                u.phone = phone == null ? null : e164(phone, null);
                u.email = in.optString("email", null);
                users.put(u.id, u);
            }
            sendMobileCode(u);
            return json(u, true);
        } else if (path.equals("users/linkable.json")) {
            User u = byPhone(in.optString("mobile_number"));
            return new JSONObject().put("linkable", u != null && u.shell && u != me);
        } else if (path.equals("current_user/link.json")) {
            User other = users.get(in.optLong("user_id"));
            needUser(me);
            if (other == null || other == me || !other.token.equals(in.optString("user_auth_token")) || other.mobileConfirmedAt == 0) {
                throw new Refused(422, "Account can't be linked");
            }
            for (Delivery d : deliveries.values()) {
                if (d.userId == other.id) {
                    d.userId = me.id;
                }
            }
            for (Connection c : connections.values()) {
                if (c.userId == other.id) {
                    c.userId = me.id;
                }
            }
            for (User u : users.values()) {
                if (u.peopleYouLove.remove(other.id)) {
                    u.peopleYouLove.add(me.id);
                }
            }
            me.phone = other.phone;
            me.countryCode = other.countryCode;
            me.mobileConfirmedAt = other.mobileConfirmedAt;
            users.remove(other.id);
            return json(me, true);
        } else if (path.equals("current_user/mobile_number.json")) {
            needUser(me).countryCode = in.optString("mobile_country_code", null);
            setPhone(me, in.optString("mobile_number"));
            return json(me, true);
        } else if (path.equals("users/resend_mobile_code.json")) {
            User u = me != null && in.optString("mobile_number").equals(me.phone) ? me : byPhone(in.optString("mobile_number"));
            if (u == null || u.mobileConfirmedAt != 0) {
                throw new Refused(404, "No number to confirm");
            }
            sendMobileCode(u);
            return "{}";
        } else if ((m = match("users/(\\d+)/confirm_mobile.json", path)) != null) {
            User u = users.get(Long.parseLong(m.group(1)));
            if (u == null || u.mobileCode == null || !u.mobileCode.equals(in.optString("code"))) {
                throw new Refused(422, "Wrong code");
            }
            u.mobileConfirmedAt = System.currentTimeMillis();
            u.mobileCode = null;
            return json(u, false);
        } else if (path.equals("users/resend_confirmation.json")) {
            User u = byEmail(in.optString("email"));
            if (u == null || u.confirmedAt != 0) {
                throw new Refused(404, "No address to confirm");
            }
            sendConfirmationMail(u);
            return "{}";
        } else if (path.equals("sms_invite_copy.json")) {
            return new JSONObject().put("text", "I shared photos with you. See them at http://sharing.example/i/TAG");
        }
        // -- everything below acts for the signed-in user
        needUser(me);
        if ((m = match("users/(\\d+)/invited_with_sms.json", path)) != null) {
            User u = need(users.get(Long.parseLong(m.group(1))));
            u.invitedWithSms = true;
            server.record("invite: " + name(me) + " invited " + u.phone + " by SMS with key " + u.inviteKey);
            return "{}";
        } else if (path.equals("connections.json")) {
            JSONArray out = new JSONArray();
            JSONArray contacts = in.getJSONArray("contacts");
            for (int i = 0; i < contacts.length(); i++) {
                User u = contactUser(contacts.getJSONObject(i));
                Connection c = connection(me, u);
                out.put(json(u, false).put("connection_id", c.id)
                        .put("show_sms_album_invite", u.shell && u.phone != null && !c.smsShown && !u.invitedWithSms));
            }
            return out;
        } else if ((m = match("connections/(\\d+)/sms_shown.json", path)) != null) {
            need(connections.get(Long.parseLong(m.group(1)))).smsShown = true;
            return "{}";
        } else if (path.equals("people_you_love.json")) {
            JSONArray out = new JSONArray();
            if (method.equals("GET")) {
                for (long id : me.peopleYouLove) {
                    out.put(json(users.get(id), false));
                }
                return out;
            }
            JSONArray ids = in.optJSONArray("user_ids");
            JSONArray contacts = in.optJSONArray("contacts");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                me.peopleYouLove.add(need(users.get(ids.getLong(i))).id);
                out.put(json(users.get(ids.getLong(i)), false));
            }
            for (int i = 0; contacts != null && i < contacts.length(); i++) {
                User u = contactUser(contacts.getJSONObject(i));
                connection(me, u);
                me.peopleYouLove.add(u.id);
                out.put(json(u, false));
            }
            return out;
        } else if ((m = match("people_you_love/(\\d+).json", path)) != null) {
            User u = need(users.get(Long.parseLong(m.group(1))));
            if (method.equals("DELETE")) {
                me.peopleYouLove.remove(u.id);
            } else {
                me.peopleYouLove.add(u.id);
            }
            return json(u, false);
        }
        // -- albums
        if (path.equals("albums.json") && method.equals("POST")) {
            return createAlbum(me, in);
        } else if (path.equals("albums.json")) {
            List<Delivery> mine = new ArrayList<>();
            for (Delivery d : deliveries.values()) {
                if (d.userId == me.id && !d.left && d.createdAt / 1000 >= in.optLong("since", 0)) {
                    mine.add(0, d);
                }
            }
            int per = in.optInt("per_page", 20), from = (Math.max(in.optInt("page", 1), 1) - 1) * per;
            JSONArray out = new JSONArray();
            for (Delivery d : mine.subList(Math.min(from, mine.size()), Math.min(from + per, mine.size()))) {
                out.put(albumJson(albums.get(d.albumId), d));
            }
            return out;
        } else if ((m = match("albums/(\\d+).json", path)) != null) {
            Album a = need(albums.get(Long.parseLong(m.group(1))));
            return albumJson(a, need(deliveryOf(a, me)));
        } else if ((m = match("deliveries/(\\d+)(/album|/seen|/heart|)\\.json", path)) != null) {
            Delivery d = need(deliveries.get(Long.parseLong(m.group(1))));
            if (d.userId != me.id) {
                throw new Refused(403, "Not your delivery");
            }
            Album a = albums.get(d.albumId);
            if (m.group(2).equals("/seen")) {
                d.seen = true;
            } else if (m.group(2).equals("/heart")) {
                d.hearted = in.optBoolean("hearted");
                if (d.hearted && a.senderId != me.id) {
                    push(users.get(a.senderId), "heart_received", name(me) + " hearted your photos", a, null);
                }
            } else if (method.equals("DELETE")) {
                d.left = true;
                return "{}";
            }
            return albumJson(a, d);
        } else if ((m = match("albums/(\\d+)/cta.json", path)) != null) {
            Album a = need(albums.get(Long.parseLong(m.group(1))));
            return new JSONObject().put("test", in.optString("test")).put("action", "print")
                    .put("copy", new JSONObject().put("title", "Print these photos")
                            .put("description", a.files.size() + " photos from " + name(users.get(a.senderId)) + ", ready at a store near you")
                            .put("button", "Print"));
        } else if ((m = match("albums/(\\d+)/files/(\\d+)/comments.json", path)) != null) {
            Album a = need(albums.get(Long.parseLong(m.group(1))));
            need(deliveryOf(a, me));
            long fileId = Long.parseLong(m.group(2));
            List<JSONObject> list = a.comments.computeIfAbsent(fileId, k -> new ArrayList<>());
            if (method.equals("POST")) {
                JSONObject c = new JSONObject().put("id", ++nextId).put("message", in.getString("message"))
                        .put("sender", json(me, false)).put("created_at", date(System.currentTimeMillis()));
                list.add(c);
                for (Delivery d : deliveries.values()) {
                    if (d.albumId == a.id && d.userId != me.id && !d.left) {
                        push(users.get(d.userId), "message_received", name(me) + ": " + c.getString("message"), a, fileId);
                    }
                }
                return c;
            }
            return new JSONArray(list);
        }
        // -- printing
        if (path.equals("stores.json")) {
            double lat = in.getDouble("lat"), lng = in.getDouble("lng");
            List<JSONObject> near = new ArrayList<>();
            JSONArray stores = data().getJSONArray("stores");
            for (int i = 0; i < stores.length(); i++) {
                JSONObject st = stores.getJSONObject(i);
                double km = distanceKm(lat, lng, st.getDouble("lat"), st.getDouble("lng"));
                if (km <= 80) {
                    near.add(new JSONObject(st.toString()).put("distance_km", km));
                }
            }
            near.sort((a, b) -> Double.compare(a.optDouble("distance_km"), b.optDouble("distance_km")));
            return new JSONArray(near);
        } else if (path.equals("coupons/validate.json")) {
            return coupon(in.optString("code"), in.optString("company"), in.optLong("product_id"), in.optInt("count"));
        } else if (path.equals("print_orders.json")) {
            JSONObject store = null, product = null;
            JSONArray stores = data().getJSONArray("stores");
            for (int i = 0; i < stores.length(); i++) {
                if (stores.getJSONObject(i).getString("id").equals(in.optString("store_id"))) {
                    store = stores.getJSONObject(i);
                }
            }
            JSONArray products = need(store).getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                if (products.getJSONObject(i).getString("id").equals(in.optString("product_id"))) {
                    product = products.getJSONObject(i);
                }
            }
            need(product);
            JSONArray fileIds = in.getJSONArray("file_ids");
            JSONArray files = new JSONArray();
            for (int i = 0; i < fileIds.length(); i++) {
                files.put(uploadedFile(fileIds.getLong(i)));
            }
            int discount = 0;
            if (!in.optString("coupon_code").isEmpty()) {
                discount = coupon(in.getString("coupon_code"), store.getString("company"), product.getLong("id"), files.length())
                        .getInt("percentage_discount");
            }
            double total = Math.round(product.getDouble("price") * files.length() * (100 - discount)) / 100.0;
            JSONObject order = new JSONObject().put("id", ++nextId).put("user_id", me.id).put("store_id", store.get("id"))
                    .put("product_id", product.get("id")).put("size", product.get("size")).put("files", files)
                    .put("album_id", in.opt("album_id")).put("coupon_code", in.opt("coupon_code")).put("total", total);
            printOrders.add(order);
            server.record("print order " + order.get("id") + ": " + files.length() + " x " + product.get("size")
                    + " at " + store.get("name") + ", total " + total);
            return order;
        }
        throw new Refused(404, "No such resource: " + method + " " + path);
    }

    // ---- users

    private static void update(User u, JSONObject in, boolean signup) throws Exception {
        if (in.has("first_name")) {
            u.first = in.getString("first_name");
        }
        if (in.has("last_name")) {
            u.last = in.getString("last_name");
        }
        String email = in.optString("email", null);
        if (email != null && !email.isEmpty() && !email.equalsIgnoreCase(u.email)) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Refused(422, "Email is invalid");
            }
            User other = byEmail(email);
            if (other != null && !other.shell) {
                throw new Refused(422, "Email has already been taken");
            }
            u.email = email;
            u.confirmedAt = 0;
            if (in.optBoolean("email_preverified")) {
                u.confirmedAt = System.currentTimeMillis();
            } else {
                sendConfirmationMail(u);
            }
        }
        if (in.has("password") || signup) {
            String password = in.optString("password");
            if (password.length() < 6) {
                throw new Refused(422, "Password is too short (minimum is 6 characters)");
            }
            u.salt = secret();
            u.passwordHash = hash(u.salt, password);
        }
        if (in.has("mobile_country_code")) {
            u.countryCode = in.getString("mobile_country_code");
        }
        String phone = in.optString("mobile_number", null);
        if (phone != null && !phone.isEmpty() && !phone.equals(u.phone)) {
            User owner = byPhone(phone);
            if (owner != null && !owner.shell) {
                throw new Refused(422, "Phone number has already been taken");
            }
            setPhone(u, phone);
        }
        if (in.has("profile_pic")) {
            pictures.put(String.valueOf(u.id), (byte[]) in.get("profile_pic"));
            u.picture = "http://sharing.example/api/pictures/" + u.id + ".jpg";
        }
        for (java.util.Iterator<String> keys = in.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith("kPrefs")) {
                u.settings.put(key, in.getString(key));
            }
        }
    }

    private static void setPhone(User u, String phone) throws Exception {
        phone = e164(phone, u.countryCode);
        if (!phone.matches("\\+\\d{8,15}")) {
            throw new Refused(422, "Phone number is invalid");
        }
        u.phone = phone;
        u.mobileConfirmedAt = 0;
        sendMobileCode(u);
    }

    /** A number as the app sends it, typed or in E.164, in E.164: a local one gets the country code when given, else a ten-digit one is North American. */
    private static String e164(String phone, String countryCode) {
        String digits = phone.replaceAll("[^\\d]", "");
        if (!phone.trim().startsWith("+") && countryCode != null && !countryCode.isEmpty()) {
            digits = countryCode.replaceAll("[^\\d]", "") + digits;
        }
        return "+" + (digits.length() == 10 ? "1" + digits : digits);
    }

    private static void sendMobileCode(User u) {
        u.mobileCode = String.valueOf(100 + random.nextInt(900));
        server.record("SMS to " + u.phone + ": Your confirmation code is " + u.mobileCode);
    }

    private static void sendConfirmationMail(User u) {
        u.emailToken = secret();
        server.record("mail to " + u.email + ": Confirm your address at http://sharing.example/api/users/confirm_email.json?token=" + u.emailToken);
    }

    private static User byEmail(String email) {
        for (User u : users.values()) {
            if (email != null && email.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    private static User byPhone(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("[^\\d]", "");
        for (User u : users.values()) {
            if (!digits.isEmpty() && u.phone != null && u.phone.replaceAll("[^\\d]", "").endsWith(digits)) {
                return u;
            }
        }
        return null;
    }

    /** The user that a device contact's email or phone belongs to; a shell user if none yet. */
    private static User contactUser(JSONObject contact) throws Exception {
        String detail = contact.optString("detail");
        boolean email = detail.contains("@");
        User u = email ? byEmail(detail) : byPhone(detail);
        if (u == null) {
            u = new User();
            u.shell = true;
            String[] names = contact.optString("name").split(" ", 2);
            u.first = names[0];
            u.last = names.length > 1 ? names[1] : "";
            if (email) {
                u.email = detail;
            } else {
                u.phone = e164(detail, null);
            }
            users.put(u.id, u);
        }
        return u;
    }

    private static Connection connection(User owner, User u) {
        for (Connection c : connections.values()) {
            if (c.ownerId == owner.id && c.userId == u.id) {
                return c;
            }
        }
        Connection c = new Connection();
        c.ownerId = owner.id;
        c.userId = u.id;
        connections.put(c.id, c);
        return c;
    }

    static JSONObject json(User u, boolean withSecrets) throws Exception {
        JSONObject j = new JSONObject().put("id", u.id).put("first_name", u.first).put("last_name", u.last).put("name", name(u))
                .put("email", u.email == null ? "null" : u.email).put("mobile_number", u.phone == null ? "null" : u.phone)
                .put("mobile_country_code", u.countryCode).put("channel", u.phone != null && u.email == null ? "mobile" : "email")
                .put("confirmed_at", u.confirmedAt == 0 ? "null" : date(u.confirmedAt))
                .put("mobile_confirmed_at", u.mobileConfirmedAt == 0 ? "null" : date(u.mobileConfirmedAt))
                .put("profile_pic_large", u.picture == null ? "null" : u.picture)
                .put("profile_pic_medium", u.picture == null ? "null" : u.picture)
                .put("profile_pic_small", u.picture == null ? "null" : u.picture)
                .put("shell", u.shell).put("unique", "u" + u.id).put("unique_invite_key", u.inviteKey);
        if (withSecrets) {
            j.put("ks_auth_token", u.token).put("thumb_token", u.token.substring(0, 12))
                    .put("xmpp_username", "u" + u.id).put("xmpp_password", u.xmppPassword);
        }
        return j;
    }

    private static String name(User u) {
        return (u.first + " " + u.last).trim();
    }

    private static User needUser(User me) {
        if (me == null) {
            throw new Refused(401, "Sign in first");
        }
        return me;
    }

    private static <T> T need(T found) {
        if (found == null) {
            throw new Refused(404, "Not found");
        }
        return found;
    }

    // ---- albums

    private static JSONObject createAlbum(User me, JSONObject in) throws Exception {
        Album a = new Album();
        a.senderId = me.id;
        a.title = in.optString("title", null);
        JSONArray fileIds = in.getJSONArray("file_ids");
        for (int i = 0; i < fileIds.length(); i++) {
            a.files.add(uploadedFile(fileIds.getLong(i)));
        }
        if (a.files.isEmpty()) {
            throw new Refused(422, "An album needs files");
        }
        albums.put(a.id, a);
        Delivery own = deliver(a, me);
        Set<String> silent = new LinkedHashSet<>();
        JSONArray silentIds = in.optJSONArray("silent_user_ids");
        for (int i = 0; silentIds != null && i < silentIds.length(); i++) {
            silent.add(silentIds.getString(i));
        }
        JSONArray recipients = in.getJSONArray("recipient_ids");
        for (int i = 0; i < recipients.length(); i++) {
            User r = need(users.get(recipients.getLong(i)));
            if (r == me || deliveryOf(a, r) != null) {
                continue;
            }
            deliver(a, r);
            if (r.shell && r.phone != null) {
                server.record("SMS to " + r.phone + ": " + name(me) + " sent you " + a.files.size()
                        + " photos: http://sharing.example/i/" + r.inviteKey);
            } else if (!silent.contains(String.valueOf(r.id)) && in.optBoolean("notify", true)) {
                push(r, "album_received", name(me) + " sent you " + a.files.size() + " photos", a, null);
            }
        }
        return albumJson(a, own);
    }

    private static Delivery deliver(Album a, User u) {
        Delivery d = new Delivery();
        d.albumId = a.id;
        d.userId = u.id;
        deliveries.put(d.id, d);
        return d;
    }

    private static Delivery deliveryOf(Album a, User u) {
        for (Delivery d : deliveries.values()) {
            if (d.albumId == a.id && d.userId == u.id && !d.left) {
                return d;
            }
        }
        return null;
    }

    static JSONObject albumJson(Album a, Delivery mine) throws Exception {
        JSONArray files = new JSONArray(), members = new JSONArray();
        int count = 0;
        for (JSONObject f : a.files) {
            int n = a.comments.getOrDefault(f.getLong("id"), new ArrayList<>()).size();
            count += n;
            files.put(new JSONObject().put("message_count", n).put("file", f));
        }
        long updated = a.createdAt;
        for (Delivery d : deliveries.values()) {
            if (d.albumId == a.id && !d.left) {
                JSONObject member = new JSONObject().put("id", d.id).put("user", json(users.get(d.userId), false))
                        .put("hearted", d.hearted).put("seen", d.seen);
                if (d.userId == a.senderId) {
                    JSONArray withSender = new JSONArray().put(member);
                    for (int i = 0; i < members.length(); i++) {
                        withSender.put(members.get(i));
                    }
                    members = withSender;
                } else {
                    members.put(member);
                }
            }
        }
        return new JSONObject().put("id", a.id).put("title", a.title == null ? "null" : a.title)
                .put("created_at_long", a.createdAt).put("updated_at_long", updated)
                .put("delivery_created_at_long", mine.createdAt).put("deliveryId", mine.id)
                .put("message_count", count).put("album_files", files).put("members", members)
                .put("sender", json(users.get(a.senderId), false)).put("xmpp_node", "album_" + a.id);
    }

    /** The file's record from the upload service, as a backend asks its file service. */
    private static JSONObject uploadedFile(long id) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://upload.example/api/files/" + id + ".json").openConnection();
        if (c.getResponseCode() != 200) {
            throw new Refused(422, "Unknown file " + id);
        }
        try (InputStream s = c.getInputStream()) {
            return new JSONObject(new String(s.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void push(User to, String type, String alert, Album a, Long fileId) throws Exception {
        String setting = type.equals("heart_received") ? "kPrefsNotifsHeartsPush"
                : type.equals("album_received") ? "kPrefsNotifsAlbumsPush" : "kPrefsNotifsCommentsPush";
        if ("false".equals(to.settings.get(setting))) {
            return;
        }
        for (String regId : to.regIds) {
            StringBuilder form = new StringBuilder("regId=" + enc(regId) + "&type=" + type + "&alert=" + enc(alert)
                    + "&a_id=" + a.id + "&f_count=" + a.files.size());
            if (fileId != null) {
                form.append("&f_id=").append(fileId);
            }
            HttpURLConnection c = (HttpURLConnection) new URL("https://push.example/send").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) {
                o.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            c.getResponseCode();
            c.disconnect();
        }
    }

    // ---- printing

    private static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/sharing-stores.json")), StandardCharsets.UTF_8));
    }

    private static JSONObject coupon(String code, String company, long productId, int count) throws Exception {
        JSONArray coupons = data().getJSONArray("coupons");
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject c = coupons.getJSONObject(i);
            if (c.getString("code").equalsIgnoreCase(code) && c.getString("company").equalsIgnoreCase(company)
                    && c.getJSONArray("product_ids").toString().matches(".*\\b" + productId + "\\b.*")
                    && count >= c.getInt("min_count") && count <= c.getInt("max_count")) {
                return new JSONObject().put("code", c.getString("code")).put("percentage_discount", c.getInt("percentage_discount"));
            }
        }
        throw new Refused(422, "Coupon not valid");
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    // ---- outside calls and helpers

    /** Graph /me for a token, as the backend checks it with Facebook; null if Facebook refuses. */
    private static JSONObject facebookMe(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://graph.facebook.com/me?access_token=" + enc(token)).openConnection();
        if (c.getResponseCode() != 200) {
            return null;
        }
        try (InputStream s = c.getInputStream()) {
            return new JSONObject(new String(s.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Query, then a JSON, form or multipart body, as one object (file parts as bytes). */
    private static JSONObject input(HttpExchange ex) throws Exception {
        JSONObject in = new JSONObject();
        Map<String, String> query = new LinkedHashMap<>();
        StandInServer.parse(ex.getRequestURI().getRawQuery(), query);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = StandInServer.body(ex);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            StandInServer.parse(new String(body, StandardCharsets.UTF_8), query);
        }
        for (Map.Entry<String, String> e : query.entrySet()) {
            in.put(e.getKey(), e.getValue());
        }
        if (type.startsWith("application/json") && body.length > 0) {
            JSONObject j = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (java.util.Iterator<String> keys = j.keys(); keys.hasNext(); ) {
                String k = keys.next();
                in.put(k, j.get(k));
            }
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.replaceFirst(".*boundary=", "").replaceFirst(";.*", "").replace("\"", "");
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (split < 0 || !name.find()) {
                    continue;
                }
                String value = part.substring(split + 4, part.length() - 2);
                byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                if (part.substring(0, split).contains("filename=")) {
                    in.put(name.group(1), bytes);
                } else {
                    in.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }
        return in;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String secret() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(millis);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
