/*
 * Only the overridden members reach the JVM's connection. Others, such as setUseCaches,
 * setInstanceFollowRedirects or getDoOutput, use this wrapper's own fields, which are never passed
 * on; getDoOutput stays false even after setDoOutput(true). On Android, those calls take effect.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Part of the host's stand-in (Robolectric's JVM in place of a device), installed by
 * StandInServer.start(): the host JVM's https connection as Android's behaves for the Facebook
 * SDK. The SDK asks every Graph connection for chunked streaming, which Android applies only to
 * a request with a body while the JVM then refuses a GET. Graph connections go through this wrapper, which passes
 * chunked streaming on only when the request has a body; every other host gets the JVM's own.
 */
final class AndroidGet extends HttpsURLConnection {
    private static boolean installed;
    private final HttpsURLConnection real;
    private int chunk = -1;

    private AndroidGet(URL url, HttpsURLConnection real) {
        super(url);
        this.real = real;
    }

    static synchronized void install() throws IOException {
        if (installed) {
            return;
        }
        installed = true;
        URL jvm = new URL("https://graph.facebook.com/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return openConnection(u, null);
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                URL url = new URL(jvm, u.toString());
                URLConnection c = proxy == null ? url.openConnection() : url.openConnection(proxy);
                return u.getHost().equals("graph.facebook.com") ? new AndroidGet(u, (HttpsURLConnection) c) : c;
            }
        });
    }

    @Override public void setChunkedStreamingMode(int size) { chunk = size; }
    /**
     * Chunked mode is passed on only if setChunkedStreamingMode came first; a size set after
     * setDoOutput(true) is applied only by a later setDoOutput(true).
     */
    @Override public void setDoOutput(boolean out) {
        if (out && chunk >= 0) {
            real.setChunkedStreamingMode(chunk);
        }
        real.setDoOutput(out);
    }
    @Override public void setRequestMethod(String m) throws java.net.ProtocolException { real.setRequestMethod(m); }
    @Override public String getRequestMethod() { return real.getRequestMethod(); }
    @Override public void setRequestProperty(String k, String v) { real.setRequestProperty(k, v); }
    @Override public String getRequestProperty(String k) { return real.getRequestProperty(k); }
    @Override public void setConnectTimeout(int t) { real.setConnectTimeout(t); }
    @Override public void setReadTimeout(int t) { real.setReadTimeout(t); }
    @Override public OutputStream getOutputStream() throws IOException { return real.getOutputStream(); }
    @Override public InputStream getInputStream() throws IOException { return real.getInputStream(); }
    @Override public InputStream getErrorStream() { return real.getErrorStream(); }
    @Override public int getResponseCode() throws IOException { return real.getResponseCode(); }
    @Override public String getHeaderField(String k) { return real.getHeaderField(k); }
    @Override public Map<String, List<String>> getHeaderFields() { return real.getHeaderFields(); }
    @Override public String getContentType() { return real.getContentType(); }
    @Override public void connect() throws IOException { real.connect(); }
    @Override public void disconnect() { real.disconnect(); }
    @Override public boolean usingProxy() { return real.usingProxy(); }
    @Override public String getCipherSuite() { return real.getCipherSuite(); }
    @Override public Certificate[] getLocalCertificates() { return real.getLocalCertificates(); }
    @Override public Certificate[] getServerCertificates() throws javax.net.ssl.SSLPeerUnverifiedException { return real.getServerCertificates(); }
}
