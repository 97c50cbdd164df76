package com.welretec.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.activities.KSTourActivity;
import com.welretec.android.fragments.KSSettingsFragment;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** S25 settings: edits saved on the server, a phone change, log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void savesEditsChangesThePhoneAndLogsOut() throws Exception {
        Context app = Account.newProcess(true);
        JSONObject sam = Account.onboarded("Sam");
        // the device plays the timeline's refresh sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/"
                + R.raw.pull_to_refresh)), new ShadowMediaPlayer.MediaInfo(500, 0));
        KSMainActivity main = settings();

        Account.type(main, R.id.fragment_settings_full_name, "Samuel Saver");
        ((CheckBox) main.findViewById(R.id.fragment_settings_notif_hearts_email)).setChecked(false);
        Account.tap(main, R.id.actionlayout_save_settings);
        Waits.until("the new name stored", () -> "Samuel Saver".equals(KSPrefs.getInstance(app).getStringForKey(R.string.kPrefsUserName, null)));
        assertFalse(KSPrefs.getInstance(app).getBoolForKey(R.string.kPrefsNotifsHeartsEmail, true));
        JSONObject onServer = new JSONObject(Account.http("POST", "http://sharing.example/api/authenticate.json",
                "email=" + sam.getString("email") + "&password=" + Account.PASSWORD));
        assertEquals("Samuel", onServer.getString("first_name"));

        String phone = Account.phone();
        Account.type(main, R.id.fragment_settings_mobile_number, phone);
        Account.tap(main, R.id.actionlayout_save_settings);
        Waits.until("the tour started for the new number", () -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(KSTourActivity.class.getName());
        });
        assertEquals(phone, KSPrefs.getInstance(app).getStringForKey(R.string.kPrefsUserPhone, null));
        assertFalse(KSPrefs.getInstance(app).isMobileConfirmed());
        Account.smsCode(phone).length();

        KSMainActivity again = settings();
        Account.tap(again, R.id.fragment_settings_logout);
        Waits.until("logged out to the tour", () -> again.isFinishing());
        assertFalse(KSUtils.isUserLoggedIn(app));
        assertEquals(KSTourActivity.class.getName(), Account.nextStarted(again).getComponent().getClassName());
    }

    /** The main screen, then settings from its spinner. */
    private static KSMainActivity settings() {
        KSMainActivity main = Robolectric.buildActivity(KSMainActivity.class).setup().get();
        Spinner spinner = (Spinner) main.getSupportActionBar().getCustomView();
        spinner.setSelection(1);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        Account.waitFor(main, KSSettingsFragment.class);
        return main;
    }
}
