/*
 * Helpers shared by the source tests: they set up state and act out the user's part of each
 * sign-in without a browser. Every sign-in follows one pattern. The helper takes the intent or
 * dialog the app produced and fetches the sign-in page the app pointed at. It posts the form over
 * HTTP and hands the redirect back the way the platform would: through the web view's client, an
 * activity result or a new intent. Each helper consumes the started intents it reads from the
 * activity's shadow, so callers must invoke it right after the click that starts the sign-in.
 */
package com.welretec.android.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.checkout.AppState2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the photo-source tests share: the main screen as the login leaves it, and the user's part of
 * the three sign-ins (the browser or web view that shows the services' sign-in pages).
 */
final class Sources {
    /**
     * No instances exist; the class holds only static helpers.
     */
    private Sources() {
    }

    /** A fresh start of the app: no Facebook session, no Dropbox sign-in under way, no picked photos. */
    static void freshStart() throws Exception {
        standin.StandInServer.start();
        // granted at install, as for every app that declares it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        if (FacebookSdk.isInitialized()) {
            // SDK statics outlive a single test in the same JVM, so a leftover session is closed
            // here. logOut is called only once the SDK has been initialised.
            LoginManager.getInstance().logOut();
        }
        // Clears any result that a previous Dropbox sign-in left in this static.
        AuthActivity.result = null;
        // The reset sits between two init calls, so it runs on an initialised AppState2 and the
        // test also starts with one.
        AppState2.getInstance().init();
        AppState2.getInstance().reset();
        AppState2.getInstance().init();
    }

    /** The main screen of a logged-in user, as HomeActivity and LoginActivity leave the app. */
    static ActivityController<MainActivity> loggedIn() throws Exception {
        freshStart();
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, unlike apply, so the flag is in place before MainActivity
        // reads it during setup.
        app.getSharedPreferences(app.getString(R.string.pref_name), 0).edit()
                .putBoolean(app.getString(R.string.login_status), true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The sign-in page at url, filled in and sent as a browser does; returns where it redirects. */
    static String signIn(String url, String userField, String user, String password) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // The first request is a plain GET that must return 200 and a form with a password field.
        // A page without one fails here, before anything is posted.
        assertEquals(200, page.getResponseCode());
        assertTrue(read(page.getInputStream()).contains("name=\"password\""));
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 itself and its Location header can be read.
        post.setInstanceFollowRedirects(false);
        // Writing a request body turns the connection into a POST.
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The form is URL-encoded. With userField "email", user "a@b" and password "p q", the
            // body is "email=a%40b&password=p+q".
            out.write((userField + "=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        // The Location value is returned exactly as the server sent it, for the caller to hand
        // back to the app.
        return post.getHeaderField("Location");
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole stream and decodes it as UTF-8.
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    /** Signs in on the web view of the latest dialog; the page's redirect goes to the view's client. */
    static void signInOnDialog(String userField, String user, String password) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Takes the first WebView found depth-first under the dialog's decor view.
        WebView web = find(dialog.getWindow().getDecorView(), WebView.class);
        String location = signIn(shadowOf(web).getLastLoadedUrl(), userField, user, password);
        // The page was fetched over HTTP rather than in the view, so the redirect goes straight to
        // the app's WebViewClient, as it would when the view navigates.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
    }

    /** Facebook's login activity, started by the app's login button, through to its result for the app. */
    static void facebookLogin(Activity main, String email, String password) throws Exception {
        // The login button must already have started FacebookActivity for a result. This call
        // takes that request off the queue.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), request.getComponent().getClassName());
        ActivityController<FacebookActivity> login = Robolectric.buildActivity(FacebookActivity.class, request);
        // The calling activity is set before setup, so the login activity knows where its result
        // belongs from the moment it starts.
        shadowOf(login.get()).setCallingActivity(main.getComponentName());
        login.setup();
        Waits.until("the Facebook login page", () -> ShadowDialog.getLatestDialog() != null);
        // The Facebook form names its user field "email".
        signInOnDialog("email", email, password);
        Waits.until("the Facebook login result", () -> login.get().isFinishing());
        // Delivers the login activity's result code and data to the app, matching the request so
        // that onActivityResult receives them.
        shadowOf(main).receiveResult(request, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
    }

    /** Dropbox's AuthActivity, started by the app, through the browser sign-in back to it. */
    static void dropboxSignIn(Activity main, String email, String password) throws Exception {
        // This is a plain start rather than one for a result: AuthActivity is resumed later with a
        // new intent instead of returning a result.
        Intent auth = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        ActivityController<AuthActivity> authActivity = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        // AuthActivity opens the sign-in page by starting another activity. Peeking waits without
        // consuming it, and the next line takes it along with its URL.
        Waits.until("the browser", () -> shadowOf(authActivity.get()).peekNextStartedActivity() != null);
        Uri page = shadowOf(authActivity.get()).getNextStartedActivity().getData();
        String back = signIn(page.toString(), "email", email, password);
        // The redirect comes back as an ACTION_VIEW intent, as when the browser returns to the
        // app, after which AuthActivity must be finishing.
        authActivity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
        assertTrue(authActivity.get().isFinishing());
    }

    /** Whether the activity has started one of the given class, looking past the sign-in screens it started before. */
    static boolean started(Activity activity, Class<?> type) {
        // Drains the queue until a match is found. Intents read before the match, and the match
        // itself, are gone for later calls, and with no match the queue ends up empty.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first in pre-order: the root itself, then each child subtree in index
        // order. The first match wins, and null means nothing matched.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not in the activity's layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
