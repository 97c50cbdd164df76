package com.welretec.android.handoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.welretec.android.R;
import com.welretec.android.Waits;
import com.welretec.android.provider.ProviderContract;
import com.welretec.android.service.BackgroundService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.PrintService;

/** The order buffer behind DbContentProvider, and BackgroundService resending it. */
@RunWith(RobolectricTestRunner.class)
public class OrderBufferTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Uri orders = ProviderContract.Order.orderContentUri;

    @BeforeClass
    public static void server() {
        standin.StandInServer.start();
    }

    @Before
    public void database() throws Exception {
        // Each test gets a database tied to its own application, so row ids and counts start from
        // empty.
        Handoff.freshOrderDatabase(app);
    }

    /**
     * One buffered row in the shape the app stores: the id plus the message "Order Complete:
     * <id>".
     */
    private static ContentValues order(String id) {
        ContentValues values = new ContentValues();
        values.put("orderid", id);
        values.put("ordermessage", "Order Complete: " + id);
        return values;
    }

    @Test
    public void insertQueryUpdateDelete() {
        // The first row inserted into an empty buffer comes back as orderbuffer/1.
        assertEquals("orderbuffer/1", resolver.insert(orders, order("70001")).toString());
        resolver.insert(orders, order("70002"));
        // The same order again updates its row instead of adding one.
        assertEquals("orderbuffer/0", resolver.insert(orders, order("70001")).toString());
        assertEquals(2, Handoff.orderRows(app));

        ContentValues corrected = new ContentValues();
        corrected.put("orderid", "70003");
        // Only orderid changes; the message keeps the old id, as the query below shows.
        assertEquals(1, resolver.update(orders, corrected, "orderid = ?", new String[]{"70002"}));
        Cursor c = resolver.query(orders, new String[]{"ordermessage"}, "orderid = ?", new String[]{"70003"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Order Complete: 70002", c.getString(0));
        c.close();

        // Deleting by message removes order 70001, leaving the renamed 70003 as the one row.
        assertEquals(1, resolver.delete(orders, "ordermessage = ?", new String[]{"Order Complete: 70001"}));
        assertEquals(1, Handoff.orderRows(app));
    }

    @Test
    public void withoutDataBufferedOrdersAreResentAndThePhotosRemoved() throws Exception {
        resolver.insert(orders, order("70011"));
        resolver.insert(orders, order("70012"));
        File photos = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_folder_name));
        // mkdirs succeeds only when the folder did not exist yet, so a true result means a clean
        // start.
        assertTrue(photos.mkdirs());
        assertTrue(new File(photos, "0.jpeg").createNewFile());

        // The intent carries no order message, so the service only resends what is already
        // buffered.
        Robolectric.buildService(BackgroundService.class, new Intent(app, BackgroundService.class)).create().startCommand(0, 1);
        Waits.until("buffered orders sent and deleted", () -> PrintService.appOrderIds.contains("70011")
                && PrintService.appOrderIds.contains("70012") && Handoff.orderRows(app) == 0);
        assertFalse(photos.exists());
    }
}
