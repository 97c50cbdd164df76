package com.welretec.android.sending;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class DbgTest {
    @Test
    public void dbg() throws Exception {
        standin.StandInServer.start();
        try {
            org.apache.http.client.HttpClient c = new org.apache.http.impl.client.DefaultHttpClient();
            org.apache.http.client.methods.HttpPost p = new org.apache.http.client.methods.HttpPost("https://upload.example/api/current_user/upload_auth.json?auth_token=x");
            java.util.List<org.apache.http.NameValuePair> l = new java.util.ArrayList<>();
            l.add(new org.apache.http.message.BasicNameValuePair("file_name", "a.jpg"));
            p.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(l));
            System.out.println("DBG " + c.execute(p).getStatusLine());
        } catch (Throwable t) {
            System.out.println("DBG ");
            t.printStackTrace(System.out);
        }
    }
}
