/*
 * Writes the two private files that the order history reads: one JSON array of order details and
 * one array of order ids in the same order. It then opens OrderStatusActivity, which reads them
 * and fills OrderManager and the list. The test checks the id list, then a row whose order was
 * paid and has status 2 against a row that has neither field. It ends with the back button.
 */
package com.welretec.android.handoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.activities.OrderStatusActivity;
import com.welretec.android.fragments.classes.OrderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;

/** The order history lists the orders of the files it reads. */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates or overwrites the file in the app's private files directory with the UTF-8 bytes of
     * the JSON.
     */
    private void write(String file, String json) throws Exception {
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheStoredOrders() throws Exception {
        // The first order has PaymentSuccessful and Status 2, and shows as sent. The second has
        // neither and shows as processing.
        write("storeJsonData", "[{\"JsonFileIndex\":0,\"PaymentSuccessful\":true,\"StoreIndex\":1,\"Status\":2,\"TotalCost\":12.5,"
                + "\"TotalQuantity\":5,\"date\":\"12/01/2026\",\"streetName\":\"12 Main St\"},"
                + "{\"JsonFileIndex\":1,\"StoreIndex\":3,\"TotalCost\":3.0,\"TotalQuantity\":2,\"date\":\"12/03/2026\",\"streetName\":\"4 Elm St\"}]");
        // Ids are listed in the same order as the entries in storeJsonData.
        write("storeJson", "[\"KS1001\",\"KS1002\"]");
        OrderStatusActivity history = Robolectric.buildActivity(OrderStatusActivity.class).setup().get();
        assertEquals(Arrays.asList("KS1001", "KS1002"), OrderManager.getinstance().getOrderList());

        ListView list = (ListView) history.findViewById(R.id.orderlistView);
        assertEquals(2, list.getAdapter().getCount());
        View sent = list.getAdapter().getView(0, null, list);
        assertEquals("12/01/2026", text(sent, R.id.print_order_date_text_view));
        // TotalQuantity 5 gives "5 prints sent to:".
        assertEquals("5 prints sent to:", text(sent, R.id.print_order_recipients_title_text_view));
        assertEquals("12 Main St", text(sent, R.id.print_order_recipients_text_view));
        // TotalCost 12.5 is shown as "$12.5", not padded to two decimals.
        assertEquals("$12.5", text(sent, R.id.print_order_status_text_view));
        assertEquals("Order sent to " + app.getString(R.string.WAG), text(sent, R.id.print_order_view_processed_success_text));
        View processing = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, processing.findViewById(R.id.print_order_processing_wrapper).getVisibility());
        // For an order still processing, the processing wrapper is shown and the processed one is
        // gone from the layout.
        assertEquals(View.GONE, processing.findViewById(R.id.print_order_processed_wrapper).getVisibility());

        history.findViewById(R.id.order_history_back_button).performClick();
        assertTrue(history.isFinishing());
    }
}
