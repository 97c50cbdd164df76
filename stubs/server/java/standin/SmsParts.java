package standin;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Part of the host's stand-in, not a server. Robolectric's SmsManager has no SMS service behind it,
 * so divideMessage, which asks that service for the subscription, throws where a phone splits the
 * text. This splits it as a phone does for plain text: one part of up to 160 characters, or else
 * parts of 153. The rest is Robolectric's own SmsManager shadow; robolectric.properties installs it.
 */
@Implements(SmsManager.class)
public class SmsParts extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        // Text outside the GSM alphabet is split at 160, then 153, here too, where Android's
        // divideMessage uses 70, then 67.
        int size = text.length() <= 160 ? 160 : 153;
        for (int start = 0; start < text.length(); start += size) {
            parts.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return parts;
    }
}
