package com.welretec.android.account;

import static com.welretec.android.Web.http;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSTourActivity;
import com.welretec.android.models.KSUser;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.ObscuredSharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/** The device and the other side of the account screens: the server's log, its users, the screens. */
final class Account {
    static final String PASSWORD = "secret1";
    private static int seq;

    private Account() {
    }

    /** A fresh app process (KSPrefs keeps its first context) on a phone or a tablet. */
    static Context newProcess(boolean phone) throws Exception {
        standin.StandInServer.start();
        // a new process's AsyncTasks don't wait behind the earlier tests' sleeping ones
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        for (String[] singleton : new String[][]{{KSPrefs.class.getName(), "instance"}, {"com.welretec.android.views.CroutonManager", "mInstance"}}) {
            Field f = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(phone ? TelephonyManager.PHONE_TYPE_GSM : TelephonyManager.PHONE_TYPE_NONE);
        return app;
    }

    static String email(String name) {
        return name.toLowerCase() + (++seq) + "-" + System.nanoTime() % 1000000 + "@example.com";
    }

    /** A phone number no test used before, valid for libphonenumber. */
    static String phone() {
        return "+1650253" + String.format("%04d", ++seq * 37 % 10000);
    }

    /** Another device's sign-up, straight to the server. */
    static JSONObject signUp(String first, String email, String phone) throws Exception {
        String form = "first_name=" + first + "&last_name=Tester&password=" + PASSWORD + "&email=" + URLEncoder.encode(email, "UTF-8")
                + (phone == null ? "" : "&mobile_number=" + URLEncoder.encode(phone, "UTF-8"));
        return new JSONObject(http("POST", "http://sharing.example/api/users.json", form));
    }


    /** The newest line of the server's log that matches, its first group. */
    static String fromLog(String regex) {
        List<String> log = standin.StandInServer.start().log;
        Pattern p = Pattern.compile(regex);
        synchronized (log) {
            for (int i = log.size() - 1; i >= 0; i--) {
                Matcher m = p.matcher(log.get(i));
                if (m.find()) {
                    return m.group(1);
                }
            }
        }
        return null;
    }

    static String smsCode(String phone) {
        return fromLog("SMS to " + Pattern.quote(phone) + ": Your confirmation code is (\\d+)");
    }

    /** A user signed up elsewhere and now logged in on this device, as the log-in screen stores it. */
    static JSONObject loggedIn(String first, String phone) throws Exception {
        JSONObject user = signUp(first, email(first), phone);
        KSPrefs.getInstance(RuntimeEnvironment.getApplication()).setupFromUser(new KSUser(user), PASSWORD);
        return user;
    }

    /** A logged-in user whose phone the server confirmed: onboarded. */
    static JSONObject onboarded(String first) throws Exception {
        String phone = phone();
        JSONObject user = loggedIn(first, phone);
        http("POST", "http://sharing.example/api/users/" + user.getLong("id") + "/confirm_mobile.json", "code=" + smsCode(phone));
        KSPrefs.getInstance(RuntimeEnvironment.getApplication()).setMobileConfirmed(true);
        return user;
    }

    /** The message of the alert dialog shown last. */
    static String alert() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The tour activity as the launcher's splash starts it, with the tour already seen. */
    static KSTourActivity tour() {
        return tourScreen().get();
    }

    static ActivityController<KSTourActivity> tourScreen() {
        Context app = RuntimeEnvironment.getApplication();
        new ObscuredSharedPreferences(app, app.getSharedPreferences(app.getString(R.string.kPrefsStorage), Context.MODE_PRIVATE))
                .edit().putBoolean(app.getString(R.string.kPrefsTourCompleted), true).commit();
        return Robolectric.buildActivity(KSTourActivity.class).setup();
    }

    static Fragment content(FragmentActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static <T extends Fragment> T waitFor(FragmentActivity activity, Class<T> type) {
        Waits.until(type.getSimpleName() + " on screen", () -> type.isInstance(content(activity)) && content(activity).isResumed());
        return type.cast(content(activity));
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps a view of the screen or of its action bar. */
    static void tap(Activity activity, int id) {
        View v = activity.getWindow().getDecorView().findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " on screen");
        }
        v.performClick();
    }

    /** Whether a text (a Crouton, a label) shows on the activity's window. */
    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The activity that the app started last (the launcher's part is to create it). */
    static Intent nextStarted(Activity from) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i != null ? i : shadowOf(from).getNextStartedActivity();
    }
}
