/*
 * Posts a JSON array with one remote-image entry and reports the server's reply. Calls run in
 * order: the constructor, any addHeader calls, sendUrlData, then finish. The static answer method
 * reads the status and body for both upload classes and calls the handler on the calling thread.
 * IOExceptions from the connection reach the caller, not the handler.
 */
package com.elsadex.libs.spa.utils;

import com.elsadex.libs.spa.handlers.FujifilmFileUploadHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the SPA "urls" endpoint a remote image URL with the authorization header that fetches
 * it, so that the service copies the image itself.
 */
public class FujifilmFileUrlUpload {
    private static final int TIMEOUT_MS = 60000;

    private final HttpURLConnection connection;

    public FujifilmFileUrlUpload(String requestUrl) throws IOException {
        connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
    }

    public void addHeader(String name, String value) {
        connection.setRequestProperty(name, value);
    }

    public void sendUrlData(String url, String authorizationHeader) throws IOException, JSONException {
        // The body reads [{"Url":"…","AuthorizationHeader":"…"}]. A null authorization header
        // removes that key, because JSONObject.put with null removes the name.
        JSONArray body = new JSONArray().put(new JSONObject().put("Url", url).put("AuthorizationHeader", authorizationHeader));
        // Getting the stream connects, so headers must be added before this call.
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
    }

    public void finish(FujifilmFileUploadHandler handler) throws IOException {
        answer(connection, handler);
    }

    /**
     * A 2xx status goes to onSuccess and any other status goes to onFailure, each with the body
     * text. For example, a 404 with an error page gives onFailure(page, 404).
     */
    static void answer(HttpURLConnection connection, FujifilmFileUploadHandler handler) throws IOException {
        int code = connection.getResponseCode();
        boolean ok = code >= 200 && code < 300;
        // A failed status may come with no error stream, which leaves the body as an empty string.
        InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        // The connection is released after the body is read and before the handler runs, so the
        // handler never holds it open.
        connection.disconnect();
        if (ok) {
            handler.onSuccess(body.toString("UTF-8"), code);
        } else {
            handler.onFailure(body.toString("UTF-8"), code);
        }
    }
}
