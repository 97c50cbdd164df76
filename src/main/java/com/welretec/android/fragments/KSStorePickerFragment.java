/*
 * Lists nearby print stores and hands the chosen one, with the fragment's media, recipient and
 * album arguments, to a print review fragment. The search point comes from one of four sources: a
 * saved zipcode, a recent last-known device fix, a fresh location update, or a zipcode typed into
 * a dialog and geocoded. Each successful path ends in api.getPrintStores, whose listener replaces
 * the store list and refreshes the adapter. The adapter, the location listener and the click
 * handler share the stores list, currentLocation and locationManager, so onActivityCreated must
 * create the api, adapter and location manager before any of them run. Location updates stop after
 * the first fix or when the view is destroyed.
 */
package com.welretec.android.fragments;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.welretec.android.R;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.api.KSApi;
import com.welretec.android.api.KSApiListener;
import com.welretec.android.fragments.dialogs.KSZipcodeDialog;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.models.KSStore;
import com.welretec.android.models.KSStoreProduct;
import com.welretec.android.utils.KSUtils;
import com.welretec.android.views.KSBoldTextView;
import com.welretec.android.views.KSMediumTextView;
import com.welretec.android.views.KSTextView;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Receives zipcode dialog button clicks through KSButtonClick and store row taps through
 * OnItemClickListener.
 */
public class KSStorePickerFragment extends KSListFragment implements KSButtonClick, AdapterView.OnItemClickListener {
    private static final String TAG = "KSStorePickerFragment";
    private static final int ACCURACY = Criteria.ACCURACY_FINE;
    /**
     * Twenty minutes in milliseconds: 1000 * 60 * 20 = 1,200,000. A last-known fix older than this
     * is ignored and a fresh location update is requested instead.
     */
    private final long STALE_TIME = 1000 * 60 * 20;

    private KSApi                  api;
    private KSMainActivity         activity;

    /**
     * Starts empty, so the list shows no rows until the api answers; each successful response
     * replaces it rather than appending to it.
     */
    private ArrayList<KSStore>  stores        = new ArrayList<KSStore>();
    private StoreListAdapter adapter;
    /**
     * Origin for the distance shown on each row. It is set from a fresh last-known fix, from the
     * first listener update, or lazily by the adapter; a geocoded zipcode does not set it.
     */
    private Location         currentLocation;
    LocationManager             locationManager;
    /**
     * Last zipcode entered in the dialog, kept across recreation under the "zip" key so the
     * fragment searches by it instead of sensing location again.
     */
    String                      zipcode;
    private StoreLocationListener locationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The key is only present when a zipcode had been entered before the fragment was
        // recreated.
        if (savedInstanceState!=null) {
            zipcode = savedInstanceState.getString("zip");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle onSavedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_storepicker, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (KSMainActivity)getSherlockActivity();
        // The api is built with the listener from setupApiListener, so every getPrintStores call
        // below reports back through getStoresSucceeded or getStoresFailed.
        api = new KSApi(setupApiListener(), activity.getApplicationContext(), null);
        adapter = new StoreListAdapter();
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);

        // Get store info from the api
        locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);

        // The spinner started here is stopped by the api listener or by geocodeFailed; while the
        // zipcode dialog is open it keeps running.
        activity.setSupportProgressBarIndeterminateVisibility(true);
        // Try to get the current location, ask for the zipcode if not found
        if (zipcode!=null) {
            // A restored zipcode takes priority over location sensing, so a recreated screen
            // repeats the same search.
            getStoresFromZipcode();
        } else if (!isLocationSensingAvailable()) {
            showZipCodeDialog();
        } else {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(ACCURACY);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setSpeedRequired(false);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // enabledOnly is true, so only an enabled provider can be returned; null means none
            // fits, and the user is asked for a zipcode.
            String locationProvider = locationManager.getBestProvider(criteria, true);
            
            if (locationProvider != null) {
                Location location = locationManager.getLastKnownLocation(locationProvider);
                // Example: a fix taken 25 minutes ago gives diff 1,500,000 ms, which is above
                // STALE_TIME, so the else branch requests a fresh update.
                if (location != null && !isLocationStale(location)) {
                   currentLocation = location;
                   api.getPrintStores(location);
                } else {
                   // With minTime and minDistance of zero the first available fix is delivered.
                   // The dialog is shown at the same time, so whichever arrives first, the fix or
                   // a zipcode, starts a store search.
                   locationListener = new StoreLocationListener();
                   locationManager.requestLocationUpdates(locationProvider, 0l, 0.0f, locationListener);
                   showZipCodeDialog();
                }
            } else {
                showZipCodeDialog();
            }
        }
        KSUtils.recordEvent(R.string.km_print_stores, getActivity().getApplicationContext());
    }

    /**
     * Compares the fix's timestamp with the wall clock. A fix whose time lies in the future gives
     * a negative difference and counts as fresh.
     */
    private boolean isLocationStale(Location l){
        long now = System.currentTimeMillis();
        long locTime = l.getTime();
        long diff = now - locTime;
        boolean result = diff > STALE_TIME; //location is stale if older than 20 minutes 
        return result;
    }

    /**
     * @return true if location sensors are available, false otherwise
     */
    public boolean isLocationSensingAvailable() {
        // Only the passive, GPS and network providers are checked, and each match overwrites the
        // flag. The result is therefore the enabled state of whichever of them comes last in the
        // list, and an empty list returns false.
        boolean isAvailable = false;
        List<String> prov = locationManager.getProviders(true);
        Iterator<String> iter = prov.iterator();
        while (iter.hasNext()) {
            String curItem = iter.next();
            
            if (curItem.equals(LocationManager.PASSIVE_PROVIDER)) {
                isAvailable = locationManager.isProviderEnabled(curItem);
            }
            if ((curItem.equals(LocationManager.GPS_PROVIDER))) {
                isAvailable = locationManager.isProviderEnabled(curItem);
            }
            if ((curItem.equals(LocationManager.NETWORK_PROVIDER))) {
                isAvailable = locationManager.isProviderEnabled(curItem);
            }
        }
        return isAvailable;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when no zipcode was entered, so onCreate then finds no "zip" and
        // location sensing runs again.
        if (zipcode != null){
            outState.putString("zip", zipcode);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Covers a fragment that leaves before any fix arrives. After a fix the listener has
        // already unregistered itself, and this call repeats the removal.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
    }

    private KSApiListener setupApiListener() {
        KSApiListener listener = new KSApiListener() {

            @Override
            public void getStoresSucceeded(ArrayList<KSStore> s) {
                // The adapter reads the stores field on every call, so swapping the reference and
                // notifying is enough to redraw the rows.
                stores = s;
                adapter.notifyDataSetChanged();
                activity.setSupportProgressBarIndeterminateVisibility(false);
            }

            @Override
            public void getStoresFailed() {
                Log.d(TAG, "Getting stores failed");
                activity.setSupportProgressBarIndeterminateVisibility(false);
                // A failed store lookup falls back to asking for a zipcode, even when the search
                // started from a device location.
                showZipCodeDialog();
            }
        };
        return listener;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_storepicker, menu);
    }

    /*
     * Event Handlers
     */

    @Override
    public void onButtonClick(View v) {
        switch (v.getId()) {
            // The change-location action reopens the zipcode dialog without clearing the list
            // already shown.
            case R.id.actionlayout_change_location:
                showZipCodeDialog();
                break;
            case R.id.fragment_print_zipcode_button_done:
                // The done button's tag carries the entered zipcode as a String; storing it in the
                // field lets onSaveInstanceState keep it.
                zipcode = (String)v.getTag();
                activity.setSupportProgressBarIndeterminateVisibility(true);
                getStoresFromZipcode();
                break;
            default: break;
        }
    }


    // Stops the spinner and asks for the zipcode again when geocoding gives no location
    private void geocodeFailed() {
        Log.d(TAG, "Geocoding zipcode failed");
        activity.setSupportProgressBarIndeterminateVisibility(false);
        showZipCodeDialog();
    }

    // Shows the dialog to get the location zipcode
    public void showZipCodeDialog() {
        DialogFragment zipCodeDialog = new KSZipcodeDialog(this);
        zipCodeDialog.show(activity.getSupportFragmentManager(), "dialog");
    }

    // Get store information based on zipcode
    private void getStoresFromZipcode() {
        // The Handler is bound to the calling thread's looper, so the geocoding runs on that same
        // thread after the current callback returns, not in the background.
        Handler h = new Handler();
        h.post(new Runnable() {

            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(getActivity());
                try {
                    // Only the first match is used. A null or empty result, or an IOException,
                    // stops the spinner and asks for the zipcode again.
                    List<Address> addrList = geocoder.getFromLocationName(zipcode, 1);
                    if (addrList != null && !addrList.isEmpty()) {
                        Address addr = addrList.get(0);
                        // The provider string only labels this Location; the coordinates come from
                        // the first geocoded address.
                        Location location = new Location("gps");
                        location.setLatitude(Double.valueOf(addr.getLatitude()));
                        location.setLongitude(Double.valueOf(addr.getLongitude()));
                        api.getPrintStores(location);
                    } else {
                        geocodeFailed();
                    }
                } catch (IOException e) {
                    geocodeFailed();
                }
            }
        });        
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
        KSUtils.recordEvent(R.string.km_print_store_chosen, getActivity().getApplicationContext());
        Bundle bundle = new Bundle();
        // The incoming "mediaItems" list is passed on under the key "selectedMediaItems", while
        // recipients and silent user ids keep their own keys.
        bundle.putParcelableArrayList("selectedMediaItems", getArguments().getParcelableArrayList("mediaItems"));
        bundle.putParcelableArrayList("recipients", getArguments().getParcelableArrayList("recipients"));
        bundle.putStringArrayList("silentUserIds", getArguments().getStringArrayList("silentUserIds"));
        // position indexes the current stores list, which is the same list the adapter draws from.
        bundle.putParcelable("store", stores.get(position));
        // The album is copied only when the arguments contain one.
        if (getArguments().getParcelable("album")!=null){
            bundle.putParcelable("album", getArguments().getParcelable("album"));
        }

        Fragment printReviewFragment = new KSPrintReviewFragment(); // get ready to add PrintReviewFragment to the screen
        FragmentTransaction printFT = activity.getSupportFragmentManager().beginTransaction(); // prepare a transaction
        printReviewFragment.setArguments(bundle);

        // The order is enter, exit, pop-enter, pop-exit, so going back slides the picker in from
        // the left.
        printFT.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,R.anim.slide_out_right);
        printFT.replace(android.R.id.content, printReviewFragment, "print_review");
        // Adding to the back stack lets Back return to this picker with its list still loaded.
        printFT.addToBackStack(null);
        printFT.commit();
    }

    private class StoreListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return stores.size();
        }

        @Override
        public Object getItem(int position) {
            return stores.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the stores' own ids rather than list positions.
            return stores.get(position).getStoreId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            StoreViewHolder holder = null;
            KSStore store;

            // Get the dataset item from the array for this view
            store = stores.get(position);

            // Recycled rows reuse the holder stored in their tag, so the findViewById lookups and
            // typeface setup happen once per inflated row.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.storepicker_item, null);

                holder = new StoreViewHolder();
                holder.parentLayout = (RelativeLayout) convertView.findViewById(R.id.storepicker_item_container);
                holder.logoImageView = (ImageView) convertView.findViewById(R.id.storepicker_store_picture);
                holder.distanceTextView = (KSMediumTextView) convertView.findViewById(R.id.storepicker_store_distance);
                holder.address1TextView = (KSBoldTextView) convertView.findViewById(R.id.storepicker_store_address1);
                holder.address2TextView = (KSMediumTextView) convertView.findViewById(R.id.storepicker_store_address2);
                holder.productsLinearLayout = (LinearLayout) convertView.findViewById(R.id.storepicker_store_products);
                
                holder.distanceTextView.setCustomTypeface(convertView.getContext());
                holder.address1TextView.setCustomTypeface(convertView.getContext());
                holder.address2TextView.setCustomTypeface(convertView.getContext());
                
                convertView.setTag(holder);
            } else {
                holder = (StoreViewHolder) convertView.getTag();
            }

            Log.d(TAG, "Store name:" + store.getName() + ", city:" + store.getCity());
            // Brand matching ignores case. The CVS name may appear anywhere in the company name,
            // while the Target, Walgreens and Walmart names must start it.
            if (store.getCompany().toLowerCase().contains(KSStore.KSStoreBrand.KSStoreBrandCVS.storeName.toLowerCase())) {
                holder.logoImageView.setImageResource(R.drawable.print_store_cvs);
            } else if (store.getCompany().toLowerCase().startsWith(KSStore.KSStoreBrand.KSStoreBrandTarget.storeName.toLowerCase())) {
                holder.logoImageView.setImageResource(R.drawable.print_store_target);
            } else if (store.getCompany().toLowerCase().startsWith(KSStore.KSStoreBrand.KSStoreBrandWalgreens.storeName.toLowerCase())) {
                holder.logoImageView.setImageResource(R.drawable.print_store_walgreens);
            } else if (store.getCompany().toLowerCase().startsWith(KSStore.KSStoreBrand.KSStoreBrandWalmart.storeName.toLowerCase())) {
                holder.logoImageView.setImageResource(R.drawable.print_store_walmart);
            }
            
            holder.address1TextView.setText(store.getAddress1() == null ? "" : store.getAddress1());
            String address2 = store.getAddress2();
            // The literal text "null" also counts as missing. The city is shown in its place, or
            // an empty string if the city is null as well.
            if (address2 == null || address2.equalsIgnoreCase("null")) {
            	address2 = store.getCity();
            }
            
            address2 = (address2 != null ? address2 : "");
            holder.address2TextView.setText(address2);

            // Figure out the distance to the calculated location
            // TODO: Calc distance to the specified zipcode instead of current location
            Criteria criteria = new Criteria();
            criteria.setAccuracy(ACCURACY);
            // Here enabledOnly is false, so a disabled provider may be chosen. Its last-known fix
            // is read only when no location was set earlier.
            String locationProvider = locationManager.getBestProvider(criteria, false);
            if (currentLocation == null){
            	currentLocation = locationManager.getLastKnownLocation(locationProvider);
            }
            
            if (currentLocation != null) {
                Location storeLocation = new Location(locationProvider);
                storeLocation.setLatitude(Double.valueOf(store.getLat()));
                storeLocation.setLongitude(Double.valueOf(store.getLng()));
                // distanceTo returns meters, and multiplying by 0.000621371 gives miles. Example:
                // 2,500 m gives about 1.55, which the zero-digit format rounds to "2 mi".
                double dist = currentLocation.distanceTo(storeLocation) * 0.000621371;

                NumberFormat format = NumberFormat.getNumberInstance();
                format.setMinimumFractionDigits(0);
                format.setMaximumFractionDigits(0);

                holder.distanceTextView.setText(new StringBuilder(String.valueOf(format.format(dist))).append(" mi").toString());
            }

            // Add the KSStoreProduct items after clearing the existing items
            KSTextView productTextView;
            // Recycled rows still hold the previous store's product labels, so they are cleared
            // before this store's labels are added.
            holder.productsLinearLayout.removeAllViews();
            KSStoreProduct storeProduct;
            for (int productItem = 0; productItem < store.getProducts().size(); productItem++) {
                storeProduct = store.getProducts().get(productItem);
                productTextView = new KSTextView(getActivity());
                // The view is added before its layout params are read because a new view has none.
                // Adding it to the LinearLayout supplies LinearLayout.LayoutParams, which the cast
                // below needs.
                holder.productsLinearLayout.addView(productTextView);
                productTextView.setBackgroundResource(R.drawable.print_store_roundedrect);
                productTextView.setText(storeProduct.size);
                productTextView.setTextColor(getActivity().getResources().getColor(R.color.white));
                productTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) productTextView.getLayoutParams();
                // Margins are in pixels, 2 on each side.
                lp.setMargins(2, 2, 2, 2);
                productTextView.setLayoutParams(lp);
            }
            
            return convertView;
        }
    }

    /**
     * Caches one row's child views and is kept in the row's tag.
     */
    private class StoreViewHolder {
        RelativeLayout parentLayout;
        ImageView         logoImageView;
        KSMediumTextView  distanceTextView;
        KSBoldTextView    address1TextView;
        KSMediumTextView  address2TextView;
        TextView          nameTextView;
        LinearLayout      productsLinearLayout;
    }

    /**
     * Only onLocationChanged acts; the status and provider callbacks just log.
     */
    private class StoreLocationListener implements LocationListener {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "status changed for provider: " + provider + " status: " + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "provider enabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "provider disabled");
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Log.d(TAG, "onLocationChanged: " + location.getLatitude() + "," + location.getLongitude());
                currentLocation = location;
                
                // Unregistering after the first fix gives one store search per request. The outer
                // locationListener field stays set, so onDestroyView removes it a second time.
                locationManager.removeUpdates(this);
                api.getPrintStores(location);
            }
        }
    }
}
