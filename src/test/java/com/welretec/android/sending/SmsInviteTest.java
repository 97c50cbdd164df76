/*
 * Checks inviting an address-book contact who has only a phone number. setUp makes ann and bob on
 * the server, logs ann in, adds one photo and that contact, starts the main screen and waits until
 * the SMS invite text is stored in KSPrefs. The test picks a photo, adds the contact from the
 * addrecipients dialog, sends the SMS from the dialog tagged sms, and matches the key in the sent
 * text against the one the server logged. It ends by confirming the add and checking the picker's
 * silentUserIds and its recent rows.
 */
package com.welretec.android.sending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.widget.ListView;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.fragments.KSRecipientPickerFragment;
import com.welretec.android.utils.KSPrefs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** Someone not yet on the service is added from the address book and invited by SMS with their invite key. */
@RunWith(RobolectricTestRunner.class)
public class SmsInviteTest {
    private Application app;
    private KSMainActivity main;

    @Before
    public void setUp() throws Exception {
        Sending.newDevice();
        app = RuntimeEnvironment.getApplication();
        org.json.JSONObject ann = Sending.signUp("Ann", null), bob = Sending.signUp("Bob", null);
        // bob becomes one of ann's people you love, so the picker has people-you-love rows.
        Sending.call("POST", "people_you_love.json", ann.getString("ks_auth_token"), "{\"user_ids\":[" + bob.getLong("id") + "]}");
        Sending.logIn(ann);
        Sending.addMedia(1, "beach.jpg", false, System.currentTimeMillis(), 0x3366cc);
        // A contact with a single phone detail and no email address.
        Sending.addContact(20, "Fay Phone", "+1 415-555-2671");
        main = Sending.main(new Intent(app, KSMainActivity.class));
        // Waits until the invite text is stored under kPrefsSMSInviteText, along with the
        // recipients and contacts.
        Waits.until("contacts and the invite text", () -> main.hasRecipients() && main.hasContacts() && !main.getContacts().isEmpty()
                && KSPrefs.getInstance(app).getStringForKey(R.string.kPrefsSMSInviteText, null) != null);
    }

    @Test
    public void addsSomeoneElseAndInvitesThemBySms() {
        ListView list = Sending.pickPhotoFor(main, R.id.actionlayout_next);
        // The type 7 row opens the addrecipients dialog that the next line waits for.
        Sending.tapRow(list, 7, null, false);
        // Tapping the phone-only contact leads to the dialog tagged sms.
        Sending.tapRow(Sending.dialogList(main, "addrecipients", R.id.dialog_add_recipients_listview), 3, "Fay Phone", false);

        Waits.until("SMS invite", () -> main.getSupportFragmentManager().findFragmentByTag("sms") != null);
        DialogFragment sms = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("sms");
        sms.getDialog().findViewById(R.id.fragment_sms_send_button).performClick();
        // ShadowSmsManager records the last multipart send; the number is expected in normalized
        // form, without spaces or dashes.
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+14155552671", sent.getDestinationAddress());
        // Polls the StandInServer log for a line starting with invite: written after the SMS was
        // sent.
        Waits.until("invite recorded by the server", () -> standin.StandInServer.start().log.stream().anyMatch(l -> l.startsWith("invite: ")));
        // The reduce keeps the last matching line, the latest invite.
        String recorded = standin.StandInServer.start().log.stream().filter(l -> l.startsWith("invite: ")).reduce((a, b) -> b).get();
        // Captures the key as the word characters after with key.
        Matcher key = Pattern.compile("invited \\+14155552671 by SMS with key (\\w+)").matcher(recorded);
        assertTrue(recorded, key.find());
        // The parts are joined before the search, so a link split across SMS parts still matches.
        assertTrue(String.join("", sent.getParts()).contains("/i/" + key.group(1)));

        // The addrecipients dialog is confirmed only after the SMS went out.
        DialogFragment add = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("addrecipients");
        ((AlertDialog) add.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KSRecipientPickerFragment picker = (KSRecipientPickerFragment) main.getSupportFragmentManager().findFragmentByTag("recipientpicker");
        // she got the invite, so the album's own notice to her stays silent
        Waits.until("silent for the album notice", () -> picker.silentUserIds.size() == 1);
        // The invited contact must then appear as a type 2 row with a user named as in the address
        // book.
        Waits.until("Fay among the recent", () -> {
            ListView l = (ListView) main.findViewById(R.id.fragment_recipientpicker_listview);
            for (int i = 0; i < l.getAdapter().getCount(); i++) {
                com.welretec.android.models.KSRecipient r = (com.welretec.android.models.KSRecipient) l.getAdapter().getItem(i);
                if (r.getType() == 2 && r.getUser() != null && "Fay Phone".equals(r.getUser().getFullName())) {
                    return true;
                }
            }
            return false;
        });
    }
}
