/*
 * Drives the SDK's web checkout screen under Robolectric against a local server. Each test starts
 * checkout from a plain host activity, builds the SDK activity from the intent that checkout
 * started, then plays the web page's side by calling the JavaScript interface directly and reading
 * the last script the activity evaluated. The shared fields are filled in a fixed order: photos
 * before each test, sdk and web by open, and page only by loadPage, so a test that uses the bridge
 * must call open and then loadPage. Error paths end either in a dialog read through dialog() or in
 * the activity's result intent.
 */
package com.elsadex.libs.spa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welretec.android.Waits;
import com.welretec.android.handoff.Handoff;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The SDK screen (ping, page, the page's bridge calls) and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class SdkScreenTest {

    /**
     * The Robolectric application; the photo files, the notes file and the string resources all
     * come from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private FujifilmSPASDKActivity sdk;
    private ShadowWebView web;
    /**
     * Set only by loadPage, so it is null until then and bridge calls made before it would throw.
     */
    private FujifilmSPASDKActivity.WebAppInterface page;
    /**
     * Rebuilt before every test; a test may replace it before open, because checkout reads it at
     * that point.
     */
    private ArrayList<FFImage> photos;

    /**
     * Started once for the whole class, before any checkout sends its ping.
     */
    @BeforeClass
    public static void server() {
        standin.StandInServer.start();
    }

    @Before
    public void photos() throws Exception {
        // Two real image files, so the list has two entries; the tray count and the thumbnail
        // index checks rely on that size and on the second entry being last.
        photos = new ArrayList<>(Arrays.asList(new FFImage(Handoff.photo(app, "a.jpg", Color.RED)),
                new FFImage(Handoff.photo(app, "b.jpg", Color.BLUE))));
    }

    /** An app's checkout starts the screen; the site answers its ping and is loaded. */
    private void open(String apiKey, FujifilmSPA.SdkEnvironment environment) {
        // A bare host activity whose only role is to start the SDK activity for result.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Checkout must run first: it starts the SDK activity for result, and the next line reads
        // that intent back, which would be null without this call.
        FujifilmSPA.getInstance().checkout(host, 7, apiKey, environment, "user_1", true, photos, "", null, null);
        // Building from that same intent hands the SDK activity what checkout packed; setup()
        // takes it through create, start and resume, so the ping begins here.
        sdk = Robolectric.buildActivity(FujifilmSPASDKActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        web = shadowOf((WebView) sdk.findViewById(R.id.webView));
    }

    private void loadPage(String site) {
        // The site is loaded only after its ping is answered off the main thread, so the wait
        // watches the URL the WebView was last told to load.
        Waits.until("site loaded", () -> site.equals(web.getLastLoadedUrl()));
        // Robolectric's WebView records URLs without loading them, so the page-finished callback
        // is fired by hand; the photo list reaches the page through it.
        web.getWebViewClient().onPageFinished((WebView) sdk.findViewById(R.id.webView), site);
        // The activity registers its bridge under the name Android, the object the page's script
        // would call.
        page = (FujifilmSPASDKActivity.WebAppInterface) web.getJavascriptInterface("Android");
    }

    /**
     * Null while no dialog has been shown; a latest dialog that is not a MaterialDialog would fail
     * the cast.
     */
    private MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void pageBridge() throws Exception {
        open("spa-placeholder-api-key", FujifilmSPA.SdkEnvironment.Preview);
        loadPage("https://preview.webservices.photo-services.example/spa/sdk/v4");
        // The last script run after the page loaded carries the second photo's path as a
        // uniqueIdentifier, showing that the whole list reached the page.
        assertTrue(web.getLastEvaluatedJavascript().contains("\"uniqueIdentifier\":\"" + photos.get(1).path + "\""));

        page.saveData("FujifilmSPAShippingInfo", "{\"zip\":\"10001\"}");
        page.getData("FujifilmSPAShippingInfo");
        // getData answers through fromAppGetData with the key and the value saveData stored, so
        // the two calls round-trip the same JSON.
        assertEquals("fromAppGetData('FujifilmSPAShippingInfo','{\"zip\":\"10001\"}')", web.getLastEvaluatedJavascript());

        page.shouldShowImageTray(true, 80, 80);
        RecyclerView tray = (RecyclerView) sdk.findViewById(R.id.imageTray);
        assertEquals(View.VISIBLE, tray.getVisibility());
        // Two items, one for each photo passed to checkout.
        assertEquals(2, tray.getAdapter().getItemCount());

        page.imagesAddedToCart(photos.get(0).path, "home");
        assertEquals("fromAppImagesAddedToCart('home')", web.getLastEvaluatedJavascript());

        // The address picker asks for the contacts first, then offers the owner's profile.
        page.openAddressPicker("shipping");
        // The picker first asks for READ_CONTACTS, and Robolectric records the request instead of
        // prompting.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(sdk).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric does not deliver the answer itself, so the handler is called directly with
        // request code 100 and a granted result.
        sdk.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        MaterialDialog picker = dialog();
        assertEquals("Use my profile", picker.getItems().get(0).toString());
        RecyclerView options = picker.getRecyclerView();
        // The dialog's list has no child rows until it is measured and laid out; without this,
        // getChildAt(0) would be null.
        options.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        options.layout(0, 0, 480, 800);
        // Registered just before the tap, under the contacts authority, so the profile query made
        // by the first option lands in OwnerProfile.
        Robolectric.setupContentProvider(OwnerProfile.class, ContactsContract.AUTHORITY);
        options.getChildAt(0).performClick();
        // The JSON is built from OwnerProfile's rows: email and phone from DATA1, the names from
        // DATA2 and DATA3, and the postal parts from DATA4 and DATA7 to DATA9; the second argument
        // repeats the type given to openAddressPicker.
        assertEquals("fromAppGetContactInfo('{\"email\":\"ann@mail.example\",\"street\":\"12 Main St\",\"city\":\"Springfield\","
                + "\"region\":\"IL\",\"postalCode\":\"62701\",\"phone\":\"+12175550100\",\"firstName\":\"Ann\",\"lastName\":\"Lee\"}', 'shipping')",
                web.getLastEvaluatedJavascript());

        page.showAlert("{\"Message\":\"Remove this photo?\",\"Buttons\":[{\"Name\":\"Remove\",\"Javascript\":\"removePhoto(0)\"},"
                + "{\"Name\":\"Keep\",\"Javascript\":\"keepPhoto(0)\"}]}");
        assertEquals("Remove this photo?", dialog().getContentView().getText().toString());
        // The negative action runs the script of the first entry in Buttons, so the first button
        // is bound to NEGATIVE.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals("removePhoto(0)", web.getLastEvaluatedJavascript());

        // A preserved cart's local file that is no photo is reported gone, not uploaded.
        File notes = new File(app.getFilesDir(), "notes.txt");
        Files.write(notes.toPath(), "not a photo".getBytes());
        // The file exists but holds text, so it cannot be read as an image; the screen answers
        // with the no-longer-available call for that path.
        page.getHiResForUniqueIdentifiers("[{\"uniqueIdentifier\":\"" + notes + "\",\"isCustomIdentifier\":false,\"imageType\":\"local\"}]");
        assertEquals("fromAppImageNoLongerAvailableForUniqueIdentifier('" + notes + "')", web.getLastEvaluatedJavascript());
    }

    /** The device owner's profile in the contacts (a device part Robolectric lacks). */
    public static class OwnerProfile extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The columns follow ContactsContract.Data: each row is one data item marked by its
            // MIMETYPE, with DATA2 and DATA3 as given and family name, and DATA4, DATA7, DATA8 and
            // DATA9 as street, city, region and postcode in the postal row.
            MatrixCursor rows = new MatrixCursor(new String[]{Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4,
                    Data.DATA7, Data.DATA8, Data.DATA9});
            rows.addRow(new Object[]{StructuredName.CONTENT_ITEM_TYPE, "Ann Lee", "Ann", "Lee", null, null, null, null});
            rows.addRow(new Object[]{Email.CONTENT_ITEM_TYPE, "ann@mail.example", null, null, null, null, null, null});
            rows.addRow(new Object[]{Phone.CONTENT_ITEM_TYPE, "+12175550100", null, null, null, null, null, null});
            rows.addRow(new Object[]{StructuredPostal.CONTENT_ITEM_TYPE, null, null, null, "12 Main St", "Springfield", "IL", "62701"});
            // Only URIs under /profile/ get rows; any other contacts query gets null.
            return uri.getPath().startsWith("/profile/") ? rows : null;
        }

        @Override
        public boolean onCreate() {
            // Returning true tells the framework that the provider started.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes have no effect: insert returns no URI, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void thumbnailsThenUploadsRefusedForAnUnissuedKey() {
        // Production environment with a key the server never issued; the page still loads, and the
        // refusal comes later.
        open("unissued-key", FujifilmSPA.SdkEnvironment.Production);
        loadPage("https://webservices.photo-services.example/spa/sdk/v4");
        // init starts thumbnail work for the checkout photos.
        page.init();
        // The awaited thumbnail call carries index 1, the second photo, as base64 JPEG data.
        Waits.until("thumbnails made", () -> web.getLastEvaluatedJavascript().matches("fromAppGetThumbnail\\('data:image/jpeg;base64,[^']+',1\\)"));
        // The refused upload ends in the fatal-error dialog; the check waits because the upload
        // runs in the background.
        Waits.until("fatal error", () -> dialog().isShowing() && dialog().getContentView().getText().toString().equals(app.getString(R.string.handle_fatal_error)));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // -1 is the default when the extra is missing, so a match proves that the activity set the
        // status.
        assertEquals(FFSDKStatusCode.FATAL_ERROR.getValue(), shadowOf(sdk).getResultIntent().getIntExtra(FujifilmSPA.EXTRA_STATUS_CODE, -1));
    }

    @Test
    public void siteThatDoesNotAnswerItsPing() {
        // The custom URL points the Stage environment at a site that does not answer the ping.
        FujifilmSPA.getInstance().setCustomDevUrl("https://stage.webservices.photo-services.example/spa/retired");
        open("spa-placeholder-api-key", FujifilmSPA.SdkEnvironment.Stage);
        // The singleton outlives this test, so the URL is cleared right after open to keep it from
        // reaching later Stage checkouts.
        FujifilmSPA.getInstance().setCustomDevUrl(null);
        // dialog() is null until some dialog has been shown, hence the null check before it is
        // read.
        Waits.until("server unavailable", () -> dialog() != null && dialog().isShowing()
                && dialog().getContentView().getText().toString().equals(app.getString(R.string.server_failed)));
    }

    @Test
    public void noValidImagesEndsAtOnce() throws Exception {
        // A zero-byte .jpg becomes the only photo, so checkout has no valid image.
        File empty = new File(app.getFilesDir(), "empty.jpg");
        empty.createNewFile();
        photos = new ArrayList<>(Arrays.asList(new FFImage(empty.getPath())));
        open("spa-placeholder-api-key", FujifilmSPA.SdkEnvironment.Production);
        // The activity finishes during setup, before any page load.
        assertTrue(sdk.isFinishing());
        Intent result = shadowOf(sdk).getResultIntent();
        // A status of 0 with the message No valid images is the result for this case.
        assertEquals(0, result.getIntExtra(FujifilmSPA.EXTRA_STATUS_CODE, -1));
        assertEquals("No valid images", result.getStringExtra(FujifilmSPA.EXTRA_STATUS_MESSAGE));
    }
}
