/*
 * Lists stores and opens StoreDetailsFragment for the one tapped. On creation it reuses the stores
 * already held in AppState2 and calls the store service only when that list is empty. fetchStores
 * sends an asynchronous GET, parses the JSON into Store_Detail groups, appends every group's
 * stores to allStores and gives that list to AppState2 and a Store_List_Adapter. A tapped row's
 * position is used directly as an index into AppState2's store list, so the adapter must show that
 * same list in the same order. The back button runs three AppState2 calls before popping the back
 * stack.
 */
package com.welretec.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welretec.android.R;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.checkout.StoreSelection;
import com.welretec.android.fragments.classes.Store_Detail;
import com.welretec.android.fragments.classes.Store_List_Adapter;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.views.MessageDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class StoresListFragment extends BaseFragment {
    private ListView storeListView;

   private Store_List_Adapter storeAdapter;
    private ProgressDialog progressDialog;
    /**
     * Set in onAttach; used as the context for the progress dialog, adapter, HTTP request and
     * connectivity check.
     */
    private Activity activity3;
    /**
     * Grows across addStores calls, which return this same instance each time, so each setStores
     * call is given the same, longer list.
     */
    private final List<Store_Detail.StoresBean> allStores = new ArrayList<>();
    String storesUrl = "http://storeservice.example/api/StoreDetails?mLong=-87.618419&mLati=41.891264";
    /**
     * Replaced in onCreateView by the list AppState2 returns.
     */
    List<Store_Detail.StoresBean> cachedStores = new ArrayList<>();
    static Store_Detail.StoresBean placeholderStore = new Store_Detail.StoresBean();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity3 = (Activity) context;
        }
    }

    private List<Store_Detail> storeDetailsList = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_storepicker, container, false);
        // A new dialog is created for each view and shown only while fetchStores waits for a
        // response.
        progressDialog = new ProgressDialog(activity3);
        progressDialog.setMessage("Please wait, fetching stores...");
        ImageView backButton = (ImageView) view.findViewById(R.id.storepicker_back_button);

        ImageView drawerButton = (ImageView) view.findViewById(R.id.storepicker_drawer_button);

        storeListView = (ListView) view.findViewById(R.id.display_store_list);
        new StoreSelection();
        storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The position indexes AppState2's store list directly, so tapping the third row
                // (position 2) selects getStores().get(2).
                AppState2.getInstance().setSelectedStore(AppState2.getInstance().getStores().get(position));
                StoreDetailsFragment storeDetailsFragment = new StoreDetailsFragment();
                // Adding to the back stack lets StoreDetailsFragment's back button pop back to
                // this list.
                getFragmentManager().beginTransaction().replace(R.id.setting_drawer_content_frame, storeDetailsFragment).addToBackStack("").commit();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               AppState2.getInstance().startUpload();
               AppState2.getInstance().notifyActionHandler();
               AppState2.getInstance().dismissDialog();
               getFragmentManager().popBackStackImmediate();
            }
        });

        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               MainActivity mainActivity = (MainActivity) getActivity();
               mainActivity.toggleDrawer();
            }
        });

        cachedStores = AppState2.getInstance().getStores();
        // A non-empty cache means no request is sent, so the list shows whatever AppState2 already
        // held.
        if (cachedStores.size() == 0) {
            fetchStores();
        } else {
            storeAdapter = new Store_List_Adapter(activity3, cachedStores);
            storeListView.setAdapter(storeAdapter);
        }
        return view;
    }

    void fetchStores() {
       // When offline no request is made and the progress dialog is never shown; only the error
       // dialog appears.
       if(isNetworkAvailable()) {
          progressDialog.show();
          AsyncHttpClient fetchStores = new AsyncHttpClient();
          String url = "http://storeservice.example/api/StoreDetails?mLati=41.883060&mLong=-87.624722&isAndroid=true";
          // AsyncHttpResponseHandler delivers callbacks on the thread that created it, here the UI
          // thread, so the callbacks below can update views directly.
          fetchStores.get(activity3, url, new AsyncHttpResponseHandler() {
             @Override
             public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseArray = new String(responseBody);
                Log.d("PRINTAPP", "onSuccess: " + responseArray);
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type List<Store_Detail>,
                // which Gson needs because generic types are erased at runtime.
                Type listType = new TypeToken<List<Store_Detail>>() {
                }.getType();
                storeDetailsList = gson.fromJson(responseArray, listType);
                // Each group's stores are appended in order and setStores is called after every
                // group; groups of 3 and 2 stores leave 5 entries.
                for (int i = 0; i < storeDetailsList.size(); i++) {
                   AppState2.getInstance().setStores(addStores(storeDetailsList.get(i).getStores()));
                }
                storeAdapter = new Store_List_Adapter(activity3, AppState2.getInstance().getStores());
                storeListView.setAdapter(storeAdapter);
                // Dismissed only after the adapter is set, so the dialog covers the whole parse
                // and bind.
                progressDialog.dismiss();
             }

             @Override
             public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("PRINTAPP", "onFailure: " + error.getMessage());
                progressDialog.dismiss();
             }
          });
       }else{
          showNoConnectionMessage();
       }
    }

    /**
     * Appends in the order received and does not check for duplicates, so a store returned twice
     * appears twice.
     */
    private List<Store_Detail.StoresBean> addStores(List<Store_Detail.StoresBean> incomingStores) {
        for (int i = 0; i < incomingStores.size(); i++) {
            allStores.add(incomingStores.get(i));
        }
        return allStores;
    }

    /**
     *
     * @return true if internet connection is available
     */
    Boolean isNetworkAvailable(){
       // Delegates to CommonUtils.isNetworkConnected using the attached activity.
       return CommonUtils.isNetworkConnected(activity3);
    }

    /**
     * Shows error message when there is no internet connection available
     */
    private void showNoConnectionMessage(){
       // Shows an error-type MessageDialog; fetchStores calls it instead of sending the request.
       MessageDialog.create(context, activity3, "You need an active internet connection for this app", MessageDialog.TYPE_ERROR).show();
    }

}
