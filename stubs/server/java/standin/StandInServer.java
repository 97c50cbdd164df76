package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside servers that the app calls (none can be reached here). One program,
 * on this machine's ports 80 and 443, routing each request by its Host header to the handler that
 * stands in for that host. stubs/hosts points the app's host names here; stubs/tls holds the
 * self-signed certificate for those names. Each area's handlers live in a class of this package
 * whose static install(StandInServer) calls route(host, handler).
 */
public final class StandInServer {

    private static StandInServer instance;

    private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();
    /** What the stand-ins would send elsewhere (SMS codes, pushes, mails), newest last. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private StandInServer() {
    }

    /** Starts the servers once per JVM and returns them. */
    public static synchronized StandInServer start() {
        if (instance != null) {
            return instance;
        }
        StandInServer server = new StandInServer();
        try {
            SharingApi.install(server);
            Uploads.install(server);
            Push.install(server);
            OrderServer.install(server);
            CheckoutServer.install(server);
            PhotoSources.install(server);
            PrintService.install(server);
            AndroidGet.install();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer s : new HttpServer[]{http, https}) {
                s.createContext("/", server::dispatch);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start", e);
        }
        instance = server;
        return server;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standins.keystore", "stubs/tls/standins.p12"))) {
            ks.load(in, "standins".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standins".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // JSSE sets up its sessions once per JVM; done later, with Robolectric's Conscrypt
        // installed first, that set-up fails on Conscrypt's EC parameters, so do it now.
        ctx.createSSLEngine().getSession();
        return ctx;
    }

    /** Registers the handler that answers one host. */
    public void route(String host, HttpHandler handler) {
        route(host, "/", handler);
    }

    /** Registers the handler that answers the paths under one prefix of a host. */
    public void route(String host, String pathPrefix, HttpHandler handler) {
        hosts.put(host + pathPrefix, handler);
    }

    /** Records what a real server would have sent out of band. */
    public void record(String line) {
        System.out.println("[stand-in] " + line);
        log.add(line);
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        HttpHandler h = null;
        int best = -1;
        for (Map.Entry<String, HttpHandler> e : hosts.entrySet()) {
            String key = e.getKey();
            if ((host + path).startsWith(key) && key.length() > best) {
                h = e.getValue();
                best = key.length();
            }
        }
        try {
            if (h == null) {
                respond(ex, 404, "text/plain", "no stand-in for " + host);
            } else {
                h.handle(ex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            respond(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---- helpers shared by the handlers ----

    public static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    /** Query string parameters merged with an url-encoded form body. */
    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body(ex), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    public static void parse(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    public static void respond(HttpExchange ex, int code, String type, String text) throws IOException {
        respond(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void respond(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
