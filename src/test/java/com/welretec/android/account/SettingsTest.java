/*
 * Runs one onboarded user's settings screen through a chain of saves, each checked in the device's
 * preferences and in the server's copy of the user. The first save changes the name, picks a
 * picture through a gallery content URI and clears one notification. A one-word name then empties
 * the last name. A new mobile number sends the user back to the tour, unconfirmed and with a new
 * SMS code. Logging out from a fresh main screen finishes that screen and returns to the tour.
 */
package com.welretec.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.welretec.android.R;
import com.welretec.android.Web;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.activities.KSTourActivity;
import com.welretec.android.fragments.KSSettingsFragment;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Settings: edits (name, picture, a notification) saved on the server, a phone change, log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void savesEditsChangesThePhoneAndLogsOut() throws Exception {
        Context app = Account.newProcess(true);
        JSONObject sam = Account.onboarded("Sam");
        // the device plays the timeline's refresh sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/"
                + R.raw.pull_to_refresh)), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The shadow media player needs media info for a data source before the app sets it, so
        // the sound is registered before the main screen is built.
        KSMainActivity main = Robolectric.buildActivity(KSMainActivity.class).setup().get();
        openSettings(main);

        // a picture from a gallery app: its file, as the gallery's provider lists it
        File picture = new File(app.getCacheDir(), "me.jpg");
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picture));
        Uri picked = Uri.parse("content://gallery.example/images/7");
        // The cursor answers only what a path lookup needs: moveToFirst succeeds, only the DATA
        // column is known (index 0, anything else -1), and every string read returns the path of
        // the 8x8 JPEG written above.
        shadowOf(app.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1;
            }

            @Override
            public String getString(int column) {
                return picture.getPath();
            }
        });
        Account.tap(main, R.id.fragment_settings_change_picture);
        // The tap starts an activity for a result, and that request is answered with RESULT_OK and
        // the picked URI, as a gallery app would answer it.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));

        Account.type(main, R.id.fragment_settings_full_name, "Samuel Saver");
        ((CheckBox) main.findViewById(R.id.fragment_settings_notif_hearts_email)).setChecked(false);
        Account.tap(main, R.id.actionlayout_save_settings);
        // Saving runs asynchronously, so the test waits for the new name in preferences before
        // checking the rest.
        Waits.until("the new name stored", () -> "Samuel Saver".equals(KSPrefs.getInstance(app).getStringForKey(R.string.kPrefsUserName, null)));
        assertFalse(KSPrefs.getInstance(app).getBoolForKey(R.string.kPrefsNotifsHeartsEmail, true));
        // Authenticating again over HTTP reads the server's own record of the user, separate from
        // what the app stored.
        JSONObject onServer = new JSONObject(Web.http("POST", "http://sharing.example/api/authenticate.json",
                "email=" + sam.getString("email") + "&password=" + Account.PASSWORD));
        assertEquals("Samuel", onServer.getString("first_name"));
        // The large picture URL must serve content, and the app must have stored that same URL.
        assertFalse(Web.http("GET", onServer.getString("profile_pic_large"), null).isEmpty());
        assertEquals(onServer.getString("profile_pic_large"), KSPrefs.getInstance(app).getStringForKey(R.string.kPrefsUserProfilePicture, null));

        // A one-word name is all first name.
        openSettings(main);
        Account.type(main, R.id.fragment_settings_full_name, "Samuel");
        Account.tap(main, R.id.actionlayout_save_settings);
        // The wait checks only that the two-word name was replaced, without assuming the exact
        // stored form.
        Waits.until("the one-word name stored", () -> !"Samuel Saver".equals(KSPrefs.getInstance(app).getStringForKey(R.string.kPrefsUserName, null)));
        onServer = new JSONObject(Web.http("POST", "http://sharing.example/api/authenticate.json",
                "email=" + sam.getString("email") + "&password=" + Account.PASSWORD));
        assertEquals("Samuel", onServer.getString("first_name"));
        assertEquals("", onServer.getString("last_name"));

        String phone = Account.phone();
        openSettings(main);
        // The number is typed in a different format from the digits from index 8 on. The assertion
        // below expects exactly the value Account.phone returned, so the app must normalize this
        // input back to it.
        Account.type(main, R.id.fragment_settings_mobile_number, "(650) 253-" + phone.substring(8));
        Account.tap(main, R.id.actionlayout_save_settings);
        // Each getNextStartedActivity call consumes one started intent, so the lambda drains them
        // until the tour appears.
        Waits.until("the tour started for the new number", () -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(KSTourActivity.class.getName());
        });
        assertEquals(phone, KSPrefs.getInstance(app).getStringForKey(R.string.kPrefsUserPhone, null));
        assertFalse(KSPrefs.getInstance(app).isMobileConfirmed());
        assertNotNull(Account.smsCode(phone));

        // Logging out uses a new main screen, whose own finishing and next started activity are
        // then checked.
        KSMainActivity again = Robolectric.buildActivity(KSMainActivity.class).setup().get();
        openSettings(again);
        Account.tap(again, R.id.fragment_settings_logout);
        Waits.until("logged out to the tour", () -> again.isFinishing());
        assertFalse(KSUtils.isUserLoggedIn(app));
        assertEquals(KSTourActivity.class.getName(), Account.nextStarted(again).getComponent().getClassName());
    }

    /** Settings from the main screen's spinner. */
    private static void openSettings(KSMainActivity main) {
        // The action bar's custom view is the spinner, and position 1 is the settings entry.
        Spinner spinner = (Spinner) main.getSupportActionBar().getCustomView();
        spinner.setSelection(1);
        // The listener is also invoked directly, with position and id both 1, so the selection
        // takes effect at once.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        Account.waitFor(main, KSSettingsFragment.class);
    }
}
