/*
 * Streams one file as a multipart POST body and hands the server's reply to a handler. Calls must
 * come in order: the constructor, any addHeader calls, addFilePart, then finish. finish writes to
 * the stream that addFilePart opened, so it needs addFilePart to have run. Reading the reply is
 * shared with FujifilmFileUrlUpload.answer.
 */
package com.elsadex.libs.spa.utils;

import com.elsadex.libs.spa.handlers.FujifilmFileUploadHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A multipart/form-data POST of one file to the SPA Files endpoint.
 */
public class FujifilmFileUpload {
    private static final String LINE_END = "\r\n";
    private static final int TIMEOUT_MS = 60000;

    /**
     * The boundary separates parts and must not occur in the file bytes. It is fixed once per
     * upload and named in the Content-Type header set below.
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final HttpURLConnection connection;
    private OutputStream output;

    public FujifilmFileUpload(String requestUrl) throws IOException {
        connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Without doOutput the connection refuses to give an output stream for the body.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public void addHeader(String name, String value) {
        connection.setRequestProperty(name, value);
    }

    public void addFilePart(String fieldName, File file) throws IOException {
        // Opening the output stream starts the request, so request properties set after this
        // point, including through addHeader, throw instead of being sent.
        output = connection.getOutputStream();
        // A name with no known extension, such as "scan", is labelled image/jpeg.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        write("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                + "Content-Type: " + (type == null ? "image/jpeg" : type) + LINE_END + LINE_END);
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks, so the whole file is never held in memory.
            while ((n = in.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // This CRLF ends the file data before the next boundary line.
        write(LINE_END);
    }

    /**
     * Ends the request and reports the server's answer: onSuccess for a 2xx code, else onFailure.
     */
    public void finish(FujifilmFileUploadHandler handler) throws IOException {
        // The closing boundary carries two extra dashes, which tells the server no parts follow.
        write("--" + boundary + "--" + LINE_END);
        output.close();
        FujifilmFileUrlUpload.answer(connection, handler);
    }

    private void write(String text) throws IOException {
        // UTF-8 keeps non-ASCII field names and file names intact in the part headers.
        output.write(text.getBytes("UTF-8"));
    }
}
