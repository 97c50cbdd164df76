/*
 * Drives the app under Robolectric the way a person on this device would, and plays the other
 * users through the web API. newDevice and newProcess clear the static singletons (the XMPP
 * client, prefs, album and recipient caches) and the service-running flag, so each test starts
 * like a fresh process. signUp and call reach the server over HTTP, and logIn stores the result
 * into KSPrefs. addMedia and addContact fill the content providers the app reads. The tap, pick
 * and print helpers walk the main activity's screens and call Waits.until between steps, because
 * the screens fill in asynchronously.
 */
package com.welretec.android.sending;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.ListView;

import com.welretec.android.R;
import com.welretec.android.models.KSRecipient;

import com.welretec.android.DeviceContent;
import com.welretec.android.Waits;
import com.welretec.android.Web;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.cache.KSAlbumCache;
import com.welretec.android.cache.KSRecipientCache;
import com.welretec.android.models.KSUser;
import com.welretec.android.services.KSXMPPClient;
import com.welretec.android.services.KSXmppService;
import com.welretec.android.utils.KSPrefs;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The test's part: other users on their own devices, and what is on this device. */
final class Sending {
    /**
     * Every signUp sends this password and logIn stores it, so any user made here can be logged
     * in.
     */
    static final String PASSWORD = "secret1";
    /**
     * Numbers signUp emails. It is static and newProcess does not reset it, so addresses stay
     * distinct across devices within one run.
     */
    private static int seq;

    private Sending() {
    }

    /** A fresh app process and device: singletons made again, an empty media store and address book. */
    static void newDevice() throws Exception {
        // Process state is cleared before the device content is installed.
        newProcess();
        DeviceContent.install();
        // External storage then reads as mounted for the rest of the test.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    /** The app started again: its singletons are made again from what it stored. */
    static void newProcess() throws Exception {
        // Makes sure the HTTP server is running before anything else is rebuilt. UploadServiceTest
        // also calls start() later to read the server's log.
        standin.StandInServer.start();
        // The client lives in a static field of a nested holder class, so it is reached by its
        // binary name through reflection. Setting it to null drops the client the previous
        // "process" made.
        Field client = Class.forName(KSXMPPClient.class.getName() + "$KSXMPPClientInstance").getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
        // Each class keeps its singleton in a static field named instance. If a field is missing,
        // NoSuchFieldException propagates to the caller.
        for (Class<?> c : new Class<?>[] {KSPrefs.class, KSAlbumCache.class, KSRecipientCache.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Without this reset, the service would look as if it were still running from an earlier
        // test.
        KSXmppService.running = false;
    }

    /** Signs a user up on another device (with a phone number when one is given). */
    static JSONObject signUp(String first, String phone) throws Exception {
        // Example: first "Ann", seq becoming 1 and nanoTime % 100000 = 12345 give "ann1-12345"
        // before the domain.
        String email = first.toLowerCase() + ++seq + "-" + System.nanoTime() % 100000 + "@example.com";
        // The body is form-encoded, but only email and phone are URL-encoded, so first must not
        // contain & or =. The country code is fixed at 1. Callers read id and ks_auth_token from
        // the parsed JSON.
        return new JSONObject(call("POST", "users.json", null, "first_name=" + first + "&last_name=Tester&email="
                + URLEncoder.encode(email, "UTF-8") + "&password=" + PASSWORD
                + (phone == null ? "" : "&mobile_country_code=1&mobile_number=" + URLEncoder.encode(phone, "UTF-8"))));
    }

    /** This device's user, stored as the log-in screen stores it. */
    static KSUser logIn(JSONObject user) throws Exception {
        // Takes the JSON that signUp returned. It is stored with the shared PASSWORD, since the
        // response carries no password.
        KSUser u = new KSUser(user);
        KSPrefs.getInstance(RuntimeEnvironment.getApplication()).setupFromUser(u, PASSWORD);
        return u;
    }

    /** The main screen, started as the launcher or a deep link starts it. */
    static KSMainActivity main(Intent intent) {
        // setup() has already run the activity through create, start, resume and becoming visible.
        return screen(intent).get();
    }

    /**
     * Returns the controller itself, for callers that need to drive the lifecycle further.
     */
    static ActivityController<KSMainActivity> screen(Intent intent) {
        return Robolectric.buildActivity(KSMainActivity.class, intent).setup();
    }

    /** A JPEG photo (or an MP4 stand-in file for a video) in the device gallery. */
    static File addMedia(long id, String name, boolean video, long taken, int rgb) throws Exception {
        // The name is also the file name, so two calls with the same name overwrite the same file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A video is 2048 zero bytes, not real MP4 content. A photo gets DeviceContent.photo bytes
        // for the given colour.
        Files.write(file.toPath(), video ? new byte[2048] : DeviceContent.photo(rgb));
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns._ID, id);
        v.put(MediaStore.MediaColumns.DATA, file.getPath());
        v.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
        // DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds, hence the division: taken =
        // 5000 stores 5.
        v.put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken);
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, taken / 1000);
        v.put(MediaStore.Images.ImageColumns.LATITUDE, 0d);
        v.put(MediaStore.Images.ImageColumns.LONGITUDE, 0d);
        // The flag picks the video or image table, so a query by media type finds the row.
        RuntimeEnvironment.getApplication().getContentResolver().insert(
                video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return file;
    }

    /** An address book contact with its phone numbers and email addresses. */
    static void addContact(long id, String name, String... details) {
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues c = new ContentValues();
        c.put(ContactsContract.Contacts._ID, id);
        // The data rows below reuse this lookup key and CONTACT_ID, so they join to this contact.
        c.put(ContactsContract.Contacts.LOOKUP_KEY, "k" + id);
        c.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        c.put(ContactsContract.Contacts.TIMES_CONTACTED, 0);
        c.put(ContactsContract.Contacts.STARRED, 0);
        cr.insert(ContactsContract.Contacts.CONTENT_URI, c);
        // Each detail becomes one data row. Anything containing "@" goes to the email table and
        // everything else to the phone table. Every row is labelled mobile, emails included.
        for (String d : details) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.CONTACT_ID, id);
            row.put(ContactsContract.Data.LOOKUP_KEY, "k" + id);
            row.put(ContactsContract.Data.DATA1, d);
            row.put(ContactsContract.CommonDataKinds.Phone.LABEL, "mobile");
            cr.insert(d.contains("@") ? ContactsContract.CommonDataKinds.Email.CONTENT_URI
                    : ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
        }
    }

    /** Taps an action bar button (or any button that calls onButtonClick) of the activity. */
    static void tap(Activity activity, int id) {
        // Searching the decor view also finds views in the action bar, outside the content view.
        View v = activity.getWindow().getDecorView().findViewById(id);
        // If no view has the id, a bare Button carrying it goes straight to onButtonClick. The
        // cast throws ClassCastException for any activity other than KSMainActivity.
        if (v == null) {
            v = new Button(activity);
            v.setId(id);
            ((KSMainActivity) activity).onButtonClick(v);
        } else if (!v.isEnabled()) {
            // A disabled button fails the test instead of doing nothing silently.
            throw new AssertionError("button is disabled");
        } else {
            v.performClick();
        }
        Waits.until("tap handled", () -> true);
    }

    /** From the timeline: Send, pick the gallery's newest photos, then Next (or Print); returns the recipient list. */
    static ListView pickPhotoFor(KSMainActivity main, int action) {
        return pickPhotosFor(main, action, 1);
    }

    /**
     * Only the first grid row is used: the first click hits column 1 and every later click column
     * 2. So count 2 picks both photos of that row.
     */
    static ListView pickPhotosFor(KSMainActivity main, int action, int count) {
        // Waits for the media first, because the Send action works on the loaded media list.
        Waits.until("media loaded", () -> main.hasMedia() && !main.getMedia().isEmpty());
        tap(main, R.id.actionlayout_timeline_send);
        ListView grid = (ListView) main.findViewById(R.id.fragment_mediapicker_gridview);
        Waits.until("media grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // A null convertView makes the adapter build a fresh row view, whose column views carry
        // the click listeners.
        View row = grid.getAdapter().getView(0, null, grid);
        for (int i = 0; i < count; i++) {
            row.findViewById(i == 0 ? R.id.mediapicker_row_column1 : R.id.mediapicker_row_column2).performClick();
        }
        tap(main, action);
        ListView list = (ListView) main.findViewById(R.id.fragment_recipientpicker_listview);
        // Returns once the recipient list has at least one row.
        Waits.until("recipients", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** From the print-mode recipient picker: the print intro is closed, prints for yourself chosen, then Print. */
    static void printForYourself(KSMainActivity main) {
        Waits.until("media loaded", () -> main.hasMedia() && !main.getMedia().isEmpty());
        tap(main, R.id.actionlayout_timeline_send);
        ListView grid = (ListView) main.findViewById(R.id.fragment_mediapicker_gridview);
        Waits.until("media grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        View row = grid.getAdapter().getView(0, null, grid);
        row.findViewById(R.id.mediapicker_row_column1).performClick();
        row.findViewById(R.id.mediapicker_row_column2).performClick();
        tap(main, R.id.actionlayout_print);
        // Checks both the fragment tag and its button, since the fragment can be added before its
        // view exists.
        Waits.until("print intro", () -> main.getSupportFragmentManager().findFragmentByTag("printintro") != null
                && main.findViewById(R.id.fragment_print_intro_button) != null);
        tap(main, R.id.fragment_print_intro_button);
        Waits.until("recipients", () -> main.findViewById(R.id.fragment_recipientpicker_listview) != null);
        ListView list = (ListView) main.findViewById(R.id.fragment_recipientpicker_listview);
        // A null name matches the first row of type 5, whatever it shows.
        tapRow(list, 5, null, false);
        tap(main, R.id.actionlayout_print);
        // The flow ends with the store picker fragment shown.
        Waits.until("store picker", () -> main.getSupportFragmentManager().findFragmentByTag("store_picker") != null);
    }

    /** The device knows its location, fresh, from GPS. */
    static void locatedAt(double lat, double lng) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Grants both location permissions, so the app's location requests are not refused.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        org.robolectric.Shadows.shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // Stamped with the current time so the fix counts as fresh.
        here.setTime(System.currentTimeMillis());
        org.robolectric.Shadows.shadowOf(lm).simulateLocation(here);
    }

    /** Taps the first store of that company in the store picker; returns the print review. */
    static android.support.v4.app.Fragment chooseStore(KSMainActivity main, String company) {
        // The store picker's list uses the framework id android.R.id.list.
        ListView stores = (ListView) main.findViewById(android.R.id.list);
        Waits.until("stores", () -> stores.getAdapter() != null && stores.getAdapter().getCount() > 0);
        for (int i = 0; i < stores.getAdapter().getCount(); i++) {
            // Each adapter item must be a KSStore. Only an exact company match counts.
            if (((com.welretec.android.models.KSStore) stores.getAdapter().getItem(i)).getCompany().equals(company)) {
                // The first match is clicked, with a null view and both position and id set to i.
                stores.performItemClick(null, i, i);
                Waits.until("print review", () -> main.getSupportFragmentManager().findFragmentByTag("print_review") != null
                        && main.findViewById(R.id.print_review_cost) != null);
                return main.getSupportFragmentManager().findFragmentByTag("print_review");
            }
        }
        throw new AssertionError("no " + company + " store");
    }

    /** The last start of this service that the app asked for. */
    static Intent startedService(android.app.Application app, Class<?> service) {
        Intent found = null;
        // getNextStartedService removes each intent it returns, so this loop drains the whole
        // queue and keeps the last match. Example: for [A, upload, B, upload] it returns the
        // second upload and leaves the queue empty, so a later call only sees services started
        // afterwards.
        for (Intent i; (i = org.robolectric.Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            // Implicit intents have no component and are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
                found = i;
            }
        }
        if (found == null) {
            throw new AssertionError(service.getSimpleName() + " not started");
        }
        return found;
    }

    /** Whether a view of the activity shows this text. */
    static boolean shows(Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // findViewsWithText matches case-insensitively on contained text, so "ann" also finds "Ann
        // Tester".
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** The list of the dialog shown under the tag. */
    static ListView dialogList(KSMainActivity main, String tag, int listId) {
        Waits.until(tag + " dialog", () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // Throws ClassCastException unless the tagged fragment is a DialogFragment. The list is
        // looked up in the dialog's window, which is not part of the activity's decor view.
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        return (ListView) f.getDialog().findViewById(listId);
    }

    /** Taps the row that shows the recipient of this type and name. */
    static void tapRow(ListView list, int type, String name, boolean longPress) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            KSRecipient r = (KSRecipient) list.getAdapter().getItem(i);
            // The row's text is the user's full name, else the device contact's display name, else
            // null.
            String shown = r.getUser() != null ? r.getUser().getFullName() : r.getDeviceContact() != null ? r.getDeviceContact().getDisplayName() : null;
            if (r.getType() == type && (name == null || name.equals(shown))) {
                if (longPress) {
                    // The long-press listener is called directly, so a list without one throws
                    // NullPointerException.
                    list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
                } else {
                    list.performItemClick(null, i, i);
                }
                // Runs the work the click posted to the main looper before returning.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + type + " " + name);
    }

    static String call(String method, String path, String token, String body) throws Exception {
        // Adds the token as a query parameter, unencoded: "albums.json" with token t gets
        // "?auth_token=t", while "a.json?x=1" gets "&auth_token=t".
        return Web.http(method, "http://sharing.example/api/" + path + (token == null ? "" : (path.contains("?") ? "&" : "?") + "auth_token=" + token), body);
    }
}
