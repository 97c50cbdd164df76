/*
 * Puts two pictures in the emulated external storage, serves them through DeviceMedia under the
 * media store authority, and selects photos on all four tabs of the picker. Two come from the
 * device and one each from Facebook, Instagram and Dropbox. The running count label and
 * AppState2's media keys must both reach five, and continuing must start the print SDK screen and
 * leave five files in the app's folder. Tabs 0 to 3 are device, Facebook, Instagram and Dropbox,
 * and the helpers below assume the picker's child fragments are in that same order.
 */
package com.welretec.android.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.activities.FujiIntegrationActivity;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.fragments.MediaPickerViewFragment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Picking photos from the device and the three linked sources, then handing them to the print SDK. */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerTest {

    /** The device's media store: the pictures in its DCIM folder, newest first. */
    public static class DeviceMedia extends ContentProvider {
        /**
         * Ignores the selection, arguments and sort order, so every call returns all files in
         * DCIM. Each file becomes one row holding its absolute path and its position in the
         * listing. The requested projection must therefore have exactly two columns, since
         * MatrixCursor rejects rows of any other width.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            File[] pictures = new File(Environment.getExternalStorageDirectory(), "DCIM").listFiles();
            for (int i = 0; i < pictures.length; i++) {
                c.addRow(new Object[]{pictures[i].getAbsolutePath(), i});
            }
            return c;
        }

        /**
         * Only query does any work. The provider accepts creation, and every write operation
         * changes nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Returns the grid of one tab's page. Every source page uses the same recycler view id.
     */
    private static RecyclerView grid(MediaPickerViewFragment picker, int tab) {
        return (RecyclerView) page(picker, tab).getView().findViewById(R.id.device_fragment_recycler_view);
    }

    private static void pick(RecyclerView grid, int position) {
        // A RecyclerView creates no item views until it has been measured and laid out, so it is
        // given a fixed 480 by 800 size first. Without this, findViewHolderForAdapterPosition
        // finds no holder.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static Fragment page(MediaPickerViewFragment picker, int tab) {
        // Looks pages up by index, so the child fragment list must be in tab order.
        return picker.getChildFragmentManager().getFragments().get(tab);
    }

    @Test
    public void pickFromEverySourceAndContinue() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        // Copying fails if the target file already exists, so the test expects an empty DCIM
        // folder.
        Files.copy(Paths.get("stubs/data/photos/beach.png"), new File(dcim, "beach.png").toPath());
        Files.copy(Paths.get("stubs/data/photos/hills.png"), new File(dcim, "hills.png").toPath());
        // Registering the provider under MediaStore.AUTHORITY routes the app's media store queries
        // to DeviceMedia.
        Robolectric.buildContentProvider(DeviceMedia.class).create(MediaStore.AUTHORITY);

        ActivityController<MainActivity> controller = Sources.loggedIn();
        MainActivity main = controller.get();
        main.findViewById(R.id.choose_photos_view_continue_button).performClick();
        Waits.until("the media picker tabs", () -> main.findViewById(R.id.tabs) != null
                && ((TabLayout) main.findViewById(R.id.tabs)).getTabCount() == 4);
        MediaPickerViewFragment picker = (MediaPickerViewFragment) main.getSupportFragmentManager().findFragmentByTag("MediaPickerViewFragment");
        TextView quantity = (TextView) main.findViewById(R.id.media_picker_total_quantity_text);

        // Continuing with nothing selected must not proceed. The refusal shows up as a message
        // view added last to the content view.
        main.findViewById(R.id.media_picker_view_continue_button).performClick();
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        assertEquals("You must select atleast one image to proceed",
                ((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString());

        // The device's pictures show once the storage permission is granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Granting through the shadow makes later permission checks pass, and calling
        // onRequestPermissionsResult delivers the answer the prompt would have returned.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        RecyclerView device = grid(picker, 0);
        // The two files copied into DCIM give two grid items, which are picked at positions 0 and
        // 1.
        assertEquals(2, device.getAdapter().getItemCount());
        pick(device, 0);
        pick(device, 1);
        assertEquals("2 photos selected", quantity.getText().toString());

        // Facebook: the tab's own login, then the albums' photos.
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // Each source tab has its own login button, separate from the one on the sources screen.
        page(picker, 1).getView().findViewById(R.id.fragment_login_button).performClick();
        Sources.facebookLogin(main, "ana@mail.example", "ana-secret");
        // The wait is for three Facebook photos, and position 2 is the third of them.
        Waits.until("the Facebook photos", () -> grid(picker, 1).getAdapter() != null && grid(picker, 1).getAdapter().getItemCount() == 3);
        pick(grid(picker, 1), 2);

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        page(picker, 2).getView().findViewById(R.id.fragment_login_button).performClick();
        Sources.signInOnDialog("username", "ana.lima", "ana-insta");
        Waits.until("the Instagram media", () -> grid(picker, 2).getAdapter() != null && grid(picker, 2).getAdapter().getItemCount() == 2);
        pick(grid(picker, 2), 0);

        // Dropbox: image files of the folder and its subfolders; the text file is left out.
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        page(picker, 3).getView().findViewById(R.id.fragment_login_button).performClick();
        Sources.dropboxSignIn(main, "ana@mail.example", "ana-box");
        controller.pause().resume();
        // The wait is for exactly two Dropbox items, then the second one is picked.
        Waits.until("the Dropbox images", () -> grid(picker, 3).getAdapter() != null && grid(picker, 3).getAdapter().getItemCount() == 2);
        pick(grid(picker, 3), 1);
        // Two device picks plus one each from Facebook, Instagram and Dropbox make five.
        assertEquals("5 photos selected", quantity.getText().toString());
        assertEquals(5, AppState2.getInstance().getMediaKeys().size());

        main.findViewById(R.id.media_picker_view_continue_button).performClick();
        // On its way, started drains earlier intents, such as the sign-in screens.
        Waits.until("the print SDK screen", () -> Sources.started(main, FujiIntegrationActivity.class));
        // Picked photos are written to the app's folder on external storage, under their names
        // with a .jpeg extension.
        File folder = new File(Environment.getExternalStorageDirectory(), main.getString(R.string.app_folder_name));
        assertTrue(new File(folder, "beach.jpeg").isFile());
        assertTrue(new File(folder, "sunset.jpeg").isFile());
        // Only one of these two file names is required, so either of the two Dropbox images
        // satisfies the check.
        assertTrue(new File(folder, "forest.jpeg").isFile() || new File(folder, "harbour.jpeg").isFile());
        // The device and Facebook each give a "hills" photo: two files, one for each.
        assertEquals(5, folder.list().length);
    }
}
