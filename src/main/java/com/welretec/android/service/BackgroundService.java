/*
 * Processes intents one at a time on a worker thread to deliver order messages to a remote
 * endpoint. An intent that carries a data string is saved to the order buffer through the content
 * provider and then posted. An intent without one resends every buffered row and then deletes the
 * app's photo folder from external storage. A buffered row is deleted only when its POST succeeds,
 * so a failed send stays in the buffer until the next intent without data.
 */
package com.welretec.android.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welretec.android.R;
import com.welretec.android.utils.CursorUtils;
import com.welretec.android.utils.VolleyManager;
import com.welretec.android.provider.ProviderContract.Order;

import java.io.File;
import java.net.URLEncoder;

public class BackgroundService extends IntentService {

    private static final String logTag = BackgroundService.class.getSimpleName();
    Context context;

    public BackgroundService() {
        super(logTag);
        context = this;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null)
        {
            // The data string is the whole order message, so its presence alone chooses between
            // storing one order and flushing the buffer.
            final String msg = intent.getDataString();
            Log.e(logTag, "Message received:-" + msg);
            if (msg != null) {
                storeOrderMessage(msg);
            }
            else
            {
                sendBufferedOrders();
                // The folder is removed right after the resend requests are queued. Volley sends
                // them asynchronously, so the deletion does not wait for those responses.
                String photoDirectory = Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.app_folder_name);
                deleteRecursive(new File(photoDirectory));
            }
        }
    }

    private void storeOrderMessage(String msg)
    {
        String orderId = "";

        if (msg != null) {
            // Splitting "Order Complete: 12345" gives ["", "12345"], so orderId becomes "12345".
            // Without the marker the array has one element, and orderId keeps its initial value.
            String[] orderString = msg.split("Order Complete: ");
            if (orderString.length > 1) {
                orderId = orderString[1];
            }

            ContentValues values = new ContentValues();
            values.put("orderid", orderId);
            values.put("ordermessage", msg);
            ContentResolver contentResolver = context.getContentResolver();
            // The order is written to the buffer before the network call, so it survives a failed
            // or interrupted send.
            contentResolver.insert(Order.orderContentUri, values);

            sendOrderToServer(orderId, msg);
        }
    }

    private void sendOrderToServer(final String orderId, final String message)
    {
        // Both values are URL-encoded and sent as query parameters, even though the request is a
        // POST.
        String url = "http://api.example/KS//KSQA/PostFujiOrderID?orderID=" + URLEncoder.encode(orderId) + "&message=" + URLEncoder.encode(message);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onOrderSent(response);
            }

            public void onOrderSent(String response) {
                Log.e(logTag, "onSuccess: FujiOrderCall" + response);
                String[] param = new String[]{message};
                ContentResolver contentResolver = context.getContentResolver();
                // Removes the buffered row by its message text, which is unique in the table, so
                // at most one row is deleted.
                contentResolver.delete(Order.orderContentUri, "ordermessage = ?", param);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "onFailure: " + error.getMessage());
            }
        });

        VolleyManager.getInstance().addToRequestQueue(context, request);
    }

    private void sendBufferedOrders()
    {
        ContentResolver contentResolver = context.getContentResolver();
        // With a null selection this returns every buffered order. dumpCursor logs them all before
        // any are sent.
        Cursor orderCursor = contentResolver.query(Order.orderContentUri, null, null, null, null);
        DatabaseUtils.dumpCursor(orderCursor);
        if (orderCursor != null) {
            if (orderCursor.getCount() > 0) {
                orderCursor.moveToFirst();
                do
                {
                    String orderId = CursorUtils.getColumnString(orderCursor, "orderid");
                    String message = CursorUtils.getColumnString(orderCursor, "ordermessage");
                    sendOrderToServer(orderId, message);
                }while(orderCursor.moveToNext());
            }
            // Closing the cursor here is fine because each row's strings were already copied into
            // the queued requests.
            orderCursor.close();
        }
    }
    /**
     * Deletes depth-first and stops at the first entry it cannot delete, leaving the remaining
     * entries and the folder in place. It returns false for a null or missing path, or when list()
     * returns null.
     */
    public boolean deleteRecursive(File path)
    {
        if (path != null && path.isDirectory())
        {
            String sList[] = path.list();
            if (sList == null)
                return false;
            for(int i=0; i < sList.length; i++)
            {
                if(!deleteRecursive(new File(path, sList[i])))
                    return false;
            }
            return path.delete();
        }
        else if(path != null && path.isFile())
            return path.delete();
        else
            return false;
    }
}
