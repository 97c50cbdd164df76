package com.welretec.android.handoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.ContentObserver;
import android.webkit.WebView;

import com.elsadex.libs.spa.FujifilmSPASDKActivity;
import com.elsadex.libs.spa.R;
import com.welretec.android.AppConfig;
import com.welretec.android.Waits;
import com.welretec.android.activities.FujiIntegrationActivity;
import com.welretec.android.activities.HomeActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.provider.ProviderContract;
import com.welretec.android.service.BackgroundService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.awt.Color;
import java.util.concurrent.atomic.AtomicInteger;

import standin.PrintService;

/** Two photos from the cart through the print SDK to a placed order. */
@RunWith(RobolectricTestRunner.class)
public class FujiCheckoutTest {

    /**
     * The URL the SDK's WebView must load last; the setup waits on it and reports it as the
     * finished page.
     */
    private static final String SITE = "https://webservices.photo-services.example/spa/sdk/v4";

    private final Application app = RuntimeEnvironment.getApplication();
    private org.robolectric.android.controller.ActivityController<FujiIntegrationActivity> fujiScreen;
    private FujiIntegrationActivity fuji;
    /**
     * Kept so the SDK's result can be delivered back against the same intent that started it.
     */
    private ShadowActivity.IntentForResult sdkStart;
    private FujifilmSPASDKActivity sdk;
    private ShadowWebView web;
    /**
     * The bridge object the SDK registers under the name "Android", through which the test calls
     * what the page's script would.
     */
    private FujifilmSPASDKActivity.WebAppInterface page;

    @BeforeClass
    public static void server() {
        standin.StandInServer.start();
    }

    /** The media picker's cart of two photos; FujiIntegrationActivity checks out; the page loads. */
    @Before
    public void openTheShop() throws Exception {
        // Done first, so the order rows written by the service land in this test application's
        // database.
        Handoff.freshOrderDatabase(app);
        AppState2.getInstance().init();
        // AppState2 is a shared singleton, so it is reset here before this test's photos at
        // indexes 0 and 1 and the product are added.
        AppState2.getInstance().reset();
        AppState2.getInstance().init();
        AppState2.getInstance().addMediaImage(0, Handoff.photo(app, "one.jpg", Color.RED));
        AppState2.getInstance().addMediaImage(1, Handoff.photo(app, "two.jpg", Color.BLUE));
        AppState2.getInstance().addProduct("DP", null);

        fujiScreen = Robolectric.buildActivity(FujiIntegrationActivity.class).setup();
        fuji = fujiScreen.get();
        // By the end of setup the activity has already asked to start the SDK for a result;
        // Robolectric records the request instead of launching it.
        sdkStart = shadowOf(fuji).getNextStartedActivityForResult();
        assertEquals(FujifilmSPASDKActivity.class.getName(), sdkStart.intent.getComponent().getClassName());
        // Robolectric does not start activities on its own, so the SDK activity is built from the
        // captured intent.
        sdk = Robolectric.buildActivity(FujifilmSPASDKActivity.class, sdkStart.intent).setup().get();
        WebView webView = (WebView) sdk.findViewById(R.id.webView);
        web = shadowOf(webView);
        // The site answers its ping page, then the SDK loads it.
        Waits.until("site loaded", () -> SITE.equals(web.getLastLoadedUrl()));
        // The shadow WebView renders nothing, so the page-finished callback is invoked by hand
        // once the site URL has been loaded.
        web.getWebViewClient().onPageFinished(webView, SITE);
        page = (FujifilmSPASDKActivity.WebAppInterface) web.getJavascriptInterface("Android");
    }

    private void returnToTheApp() {
        // The SDK must have finished itself before its result code and data are delivered to
        // FujiIntegrationActivity, as the system would do on return.
        assertTrue(sdk.isFinishing());
        shadowOf(fuji).receiveResult(sdkStart.intent, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
    }

    @Test
    public void orderIsPlacedPostedAndTheAppGoesHome() throws Exception {
        // The page's script: init, then check out both photos once they are uploaded.
        assertTrue(web.getLastEvaluatedJavascript().startsWith("fromAppGetUserImages('[{"));
        page.init();
        // Uploads happen asynchronously; the callback for index 1, the second photo, is the sign
        // that both are done.
        Waits.until("both photos uploaded", () -> web.getLastEvaluatedJavascript().startsWith("fromAppGetUploadedImage(1,"));
        page.checkOutWithImagesInCart("0,1");
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("fromAppGetImagesInCart('"));
        // Cutting the prefix and the two trailing characters, the closing quote and parenthesis,
        // leaves the JSON array.
        JSONArray cart = new JSONArray(js.substring("fromAppGetImagesInCart('".length(), js.length() - 2));
        assertEquals(2, cart.length());

        JSONArray prints = new JSONArray();
        for (int i = 0; i < cart.length(); i++) {
            // Each cart entry becomes one print of Quantity 1 at its resourceLocation.
            prints.put(new JSONObject().put("ResourceLocation", cart.getJSONObject(i).getString("resourceLocation")).put("Quantity", 1));
        }
        String answer = Handoff.post("https://webservices.photo-services.example/spa/v2/Orders", AppConfig.apiKey,
                new JSONObject().put("Images", prints).toString());
        assertTrue(answer, answer.startsWith("200 "));
        // post returns the status code, a space, then the body, so the JSON starts at index 4.
        String orderId = new JSONObject(answer.substring(4)).getString("OrderId");
        page.orderComplete(orderId);
        page.close();

        AtomicInteger changes = new AtomicInteger();
        // Registered before returning to the app, so every change to the order URI after the
        // hand-off is counted; false means child URIs are not observed.
        app.getContentResolver().registerContentObserver(ProviderContract.Order.orderContentUri, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes.incrementAndGet();
            }
        });
        returnToTheApp();
        // On a completed order the activity starts a service whose data string is the order
        // message.
        Intent service = shadowOf(fuji).getNextStartedService();
        assertEquals("Order Complete: " + orderId, service.getDataString());
        assertEquals(HomeActivity.class.getName(), shadowOf(fuji).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fuji.isFinishing());

        // The service stores the order, posts it, and deletes the row once the server took it.
        Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1);
        Waits.until("order id posted", () -> PrintService.appOrderIds.contains(orderId));
        // Two changes are expected: storing the row and deleting it once the server has the order
        // id.
        Waits.until("row deleted", () -> changes.get() == 2 && Handoff.orderRows(app) == 0);
    }

    @Test
    public void cancelLeavesWithStatus4() {
        page.showCancelDialog();
        com.afollestad.materialdialogs.MaterialDialog dialog =
                (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        // Confirming cancel sets STATUS_CODE 4 in the SDK's result; -1 is only the missing-extra
        // default.
        assertEquals(4, shadowOf(sdk).getResultIntent().getIntExtra("STATUS_CODE", -1));

        // The result is delivered between pause and resume, as on a real return to a paused
        // activity.
        fujiScreen.pause();
        returnToTheApp();
        fujiScreen.resume();
        assertTrue(fuji.isFinishing());
        // A cancel finishes FujiIntegrationActivity without starting any service.
        assertNull(shadowOf(fuji).getNextStartedService());
    }
}
