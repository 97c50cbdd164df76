/*
 * Shows the history of submitted print orders, read from files in app-private storage. onCreate
 * calls loadOrderList and then loadStoreList, which parse the "storeJson" and "storeJsonData"
 * files. They store the parsed lists in the OrderManager singleton, which onCreate then reads
 * back. Only the StoreJsonFile list feeds OrderHistoryAdapter; each row shows the date, print
 * count, street name and cost. Entries with a store index below 3 show as sent to a named store,
 * and the rest show as processing.
 */
package com.welretec.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welretec.android.R;
import com.welretec.android.fragments.classes.OrderManager;
import com.welretec.android.fragments.classes.StoreJsonFile;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 *  Activity class that displays the list of orders submitted
 */
public class OrderStatusActivity extends AppCompatActivity {


    private ImageView backButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_details);

        // The files must be loaded first, because the lists below are read back from OrderManager.
        loadOrderList();
        loadStoreList();

        backButton = (ImageView) findViewById(R.id.order_history_back_button);

        ListView orderListView = (ListView) findViewById(R.id.orderlistView);
        List<StoreJsonFile> list = OrderManager.getinstance().getStoreJsonFileList();
        List<String> list2 = OrderManager.getinstance().getOrderList();


       // When OrderManager holds no store list, no adapter is set and the list view stays empty.
       if(list!=null) {
            OrderHistoryAdapter orderHistoryAdapter = new OrderHistoryAdapter(this, list);
            assert orderListView != null;
            orderListView.setAdapter(orderHistoryAdapter);
       }



        if (orderListView != null) {
            orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                }
            });
        }



        /*
         * Back Button
         */
        backButton.setClickable(true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow takes the same path as the system back key.
                onBackPressed();
            }
        });
    }


    /**
     * Inflates a fresh row on every getView call and fills it from the StoreJsonFile at that
     * position.
     */
    private class OrderHistoryAdapter extends BaseAdapter {

        List<StoreJsonFile> orders = new ArrayList<>();
        final Context context;
        public OrderHistoryAdapter(Context context, List<StoreJsonFile> newList) {

            this.context = context;
            this.orders = newList;

        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int i) {
            return orders.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.print_order_view, viewGroup, false);
            TextView dateTitle = (TextView) rowView.findViewById(R.id.print_order_date_text_view);
            TextView recipientsTitle = (TextView) rowView.findViewById(R.id.print_order_recipients_title_text_view);
            TextView recipients = (TextView) rowView.findViewById(R.id.print_order_recipients_text_view);
            TextView total = (TextView)rowView.findViewById(R.id.print_order_status_text_view);

            dateTitle.setText(orders.get(i).getDate());
            // For example, a total quantity of 5 gives "5 prints sent to:".
            recipientsTitle.setText(orders.get(i).getTotalQuantity() + " prints sent to:");
            recipients.setText(orders.get(i).getStreetName());
            total.setText("$" + String.valueOf(orders.get(i).getTotalCost()));

            // Store indexes 0, 1 and 2, and any negative index, show the sent layout. An index of
            // 3 or more shows the processing layout.
            if (orders.get(i).getStoreIndex() < 3){
                showProcessedStatus(rowView, orders.get(i).getStoreIndex(), orders.get(i).getStatus());
            } else {
                showProcessingStatus(rowView, orders.get(i).getStoreIndex(), orders.get(i).getStatus());
            }

            return rowView;
        }
    }



    private void showProcessedStatus(View view, int storeIndex, int status){
        /*
         * Prepare order for processing by making "check mark" GUI layout visible
         */
        LinearLayout orderSentWrapper = (LinearLayout)view.findViewById(R.id.print_order_processed_wrapper);
        // Only the matching wrapper is made visible; the other keeps its visibility from the
        // layout.
        orderSentWrapper.setVisibility(View.VISIBLE);


        TextView orderSentText = (TextView)view.findViewById(R.id.print_order_view_processed_success_text);
        orderSentText.setText("Order sent to " + getStoreName(storeIndex));
    }

    private void showProcessingStatus(View view, int storeIndex, int status){
        /*
         * Prepare order for processing by making "processing order" GUI layout visible
         */
        LinearLayout orderProcessingWrapper = (LinearLayout)view.findViewById(R.id.print_order_processing_wrapper);
        orderProcessingWrapper.setVisibility(View.VISIBLE);

    }

    /**
     * Indexes 0 to 2 map to the CVS, WAG and WAL string resources; any other value maps to
     * store_address.
     */
    private String getStoreName(int status){
        String storePayload;

        switch (status){
            case 0:
                storePayload = getResources().getString(R.string.CVS);
                break;
            case 1:
                storePayload = getResources().getString(R.string.WAG);
                break;
            case 2:
                storePayload = getResources().getString(R.string.WAL);
                break;
            default:
                 storePayload = getResources().getString(R.string.store_address);
                break;
        }
        return storePayload;
    }


    private void loadStoreList() {

        Gson gson = new Gson();
        Type listType = new TypeToken<List<StoreJsonFile>>() {}.getType();
        List<StoreJsonFile> sList = new ArrayList<>();
        try {

            // The file is read while available() reports bytes left, and each byte is appended as
            // one char.
            FileInputStream fis = openFileInput("storeJsonData");
            BufferedInputStream bis = new BufferedInputStream(fis);
            StringBuffer b = new StringBuffer();
            while (bis.available() != 0) {
                char c = (char) bis.read();
                b.append(c);
            }

            bis.close();
            fis.close();

            // Parsing into a JSONArray first means content that is not an array throws
            // JSONException, and OrderManager is left unchanged. The array is then serialized
            // again and mapped by Gson into StoreJsonFile objects.
            JSONArray jArray = new JSONArray(b.toString());
            Log.d("PRINTAPP", "StoreShippingAddress: Read file from disk:" + jArray.toString());

            List<StoreJsonFile> StoreJsonFileList = gson.fromJson(jArray.toString(), listType);
            OrderManager.getinstance().setStoreJsonFileList(StoreJsonFileList);

        } catch (IOException e) {
            e.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();

        }
    }



    /**
     * Works like loadStoreList, but reads "storeJson" into a list of strings and stores it with
     * setOrderList.
     */
    private void loadOrderList() {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<String>>() {}.getType();
        List<String> orderList = new ArrayList<>();
        try {

            FileInputStream fis = openFileInput("storeJson");
            BufferedInputStream bis = new BufferedInputStream(fis);
            StringBuffer b  = new StringBuffer();
            while (bis.available() != 0) {
                char c = (char) bis.read();
                b.append(c);
            }

            bis.close();
            fis.close();

            // Content that is not a JSON array throws JSONException here, and the order list in
            // OrderManager stays as it was.
            JSONArray jArray = new JSONArray(b.toString());
            Log.d("PRINTAPP", "StoreShippingAddress: Read file from disk:" + jArray.toString());

            List<String> orders = gson.fromJson(jArray.toString(), listType);
            OrderManager.getinstance().setOrderList(orders);

        } catch (IOException e) {
            e.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

}
