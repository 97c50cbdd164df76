// Stand-in for the Facebook Android SDK 3.x Request (3.x cannot share the class path with the
// real 4.26.0 SDK): executeMeRequestAsync fetches https://graph.facebook.com/me?access_token=...
// in the background and hands the user (or null on an error answer) to the callback on the main
// thread.
package com.facebook;

import android.net.Uri;
import android.os.AsyncTask;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Request {
    public interface GraphUserCallback {
        public void onCompleted(GraphUser user, Response response);
    }

    /**
     * Returns nothing in this stub, where the SDK 3.x method returns the RequestAsyncTask it
     * started.
     */
    public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... params) {
                int code = -1;
                String body;
                GraphUser user = null;
                try {
                    URL url = new URL(Uri.parse("https://graph.facebook.com/me").buildUpon()
                            .appendQueryParameter("access_token", session.getAccessToken()).build().toString());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    body = out.toString("UTF-8");
                    if (code == HttpURLConnection.HTTP_OK) {
                        final JSONObject json = new JSONObject(body);
                        user = new GraphUser() {
                            public String getId() {
                                return json.optString("id", null);
                            }

                            public String getName() {
                                return json.optString("name", null);
                            }
                        };
                    }
                } catch (Exception e) {
                    // When no answer arrives, the code stays -1 and the body holds the exception
                    // text, where the SDK reports the failure through the response's error.
                    body = e.toString();
                }
                return new Object[] {user, new Response(code, body)};
            }

            @Override
            protected void onPostExecute(Object[] result) {
                callback.onCompleted((GraphUser) result[0], (Response) result[1]);
            }
        }.execute();
    }
}
