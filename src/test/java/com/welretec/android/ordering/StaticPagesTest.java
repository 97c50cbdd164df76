/*
 * Checks the three static text screens and the web page screen. showsTextAndGoesBack opens a
 * screen type, checks its text view contains the placeholder text, clicks its back arrow and
 * expects the screen to finish. WebViewActivity is then opened with "url" and "name" extras, and
 * the test checks that the name is shown in the header and the URL is loaded in the WebView.
 */
package com.welretec.android.ordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.activities.PrivacyPolicyActivity;
import com.welretec.android.activities.TermsConditonsActivity;
import com.welretec.android.activities.TermsServiceActivity;
import com.welretec.android.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The static pages and the web page screen; each back arrow closes its screen. */
@RunWith(RobolectricTestRunner.class)
public class StaticPagesTest {

    /**
     * text and back are view ids inside the given activity's layout. The text view must exist and
     * contain "Lorem ipsum".
     */
    private static void showsTextAndGoesBack(Class<? extends Activity> type, int text, int back) {
        Activity page = Robolectric.buildActivity(type).setup().get();
        assertTrue(((TextView) page.findViewById(text)).getText().toString().contains("Lorem ipsum"));
        page.findViewById(back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void staticPages() {
        showsTextAndGoesBack(TermsConditonsActivity.class, R.id.terms_conditions_view, R.id.terms_conditions_back_button);
        showsTextAndGoesBack(TermsServiceActivity.class, R.id.terms_service_view, R.id.terms_service_back_button);
        showsTextAndGoesBack(PrivacyPolicyActivity.class, R.id.privacy_policy_view, R.id.privacy_policy_back_button);

        // The screen reads both extras from its starting intent, so they must be set before it is
        // built.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "http://www.app-vendor.example/privacy-policy/").putExtra("name", "Privacy Policy");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Privacy Policy", ((TextView) web.findViewById(R.id.textview_header)).getText().toString());
        assertEquals("http://www.app-vendor.example/privacy-policy/",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        // The web page screen's back arrow uses the id terms_conditions_back_button.
        web.findViewById(R.id.terms_conditions_back_button).performClick();
        assertTrue(web.isFinishing());
    }
}
