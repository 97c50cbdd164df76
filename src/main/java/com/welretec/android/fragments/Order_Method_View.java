/*
 * Lets the user choose between shipping and store pickup. Shipping opens
 * ShippingAddressFormFragment directly. Pickup first checks location permission and requests it
 * when neither fine nor coarse location is granted. Once permission is available, it reads the
 * position through GPSTracker and then opens StoresListFragment. The choice is recorded only in
 * this fragment's orderType, and the back button notifies AppState2 before popping the back stack.
 */
package com.welretec.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welretec.android.R;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.fragments.classes.GPSTracker;

public class Order_Method_View extends Fragment {

    private Activity activity;
    // keeps track of the order method the user selected:
    // shipping or pickup at a store
    public enum OrderType {
        Shipping, Store,
        /**
         * Not a real order method: onCreateView assigns it as the starting "nothing chosen yet"
         * value.
         */
        MAX_Count,
    }
    private OrderType orderType; // this is to keep track the user

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {

            activity = (Activity) context;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_method_view, container, false);
        // Reset on every view creation, so returning to this screen forgets an earlier choice.
        this.orderType = OrderType.MAX_Count;

        RelativeLayout shipping_Button = (RelativeLayout) view.findViewById(R.id.order_type_delivery_button);
        RelativeLayout getting_Button = (RelativeLayout) view.findViewById(R.id.order_type_pickup_button);
        ImageView drawerButton = (ImageView) view.findViewById(R.id.order_method_drawer_button);
        ImageView backButton = (ImageView) view.findViewById(R.id.order_method_back_button);

        shipping_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderType = OrderType.Shipping;
                Fragment shippingAddressForm = new ShippingAddressFormFragment();
                getFragmentManager().beginTransaction().
                        replace(R.id.setting_drawer_content_frame, shippingAddressForm).addToBackStack("").commit();
            }
        });

        getting_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation for pickup happens in openStoresByLocation, called either right away
                // or from the permission callback.
                checkLocationPermission();


            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the shared AppState2, the upload is started, the action handler notified and
                // the dialog dismissed, in that order, before the back stack is popped
                // synchronously.
                AppState2.getInstance().startUpload();
                AppState2.getInstance().notifyActionHandler();
                AppState2.getInstance().dismissDialog();
                getFragmentManager().popBackStackImmediate();
            }
        });


        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).toggleDrawer();
            }

        });
        return view;
    }

    /**
     * A coarse-only grant counts as enough and goes straight to the store search.
     */
    private void checkLocationPermission() {
        //REQUEST THE PERMISSION IF DOES NOT HAVE YET
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Fragment.requestPermissions sends the answer to this fragment's
            // onRequestPermissionsResult. Code 2 is the value that method matches, and only fine
            // location is asked for.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);

        } else {
            openStoresByLocation();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Toast.makeText(getActivity(), String.valueOf(requestCode), Toast.LENGTH_LONG).show();

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 2 is handled; any other code does nothing here.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, do the location-related task
                    if (ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED ||
                            (ActivityCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.ACCESS_COARSE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED)) {

                        // Re-checks that fine or coarse location is granted before opening. A
                        // denied or cancelled request ends with no navigation and no message.
                        openStoresByLocation();

                    }
                }
                return;
            }
        }
    }


    private void openStoresByLocation() {
        // The tracker is built on the activity captured in onAttach. With no location fix, the
        // whole block is skipped and the user stays on this screen silently.
        GPSTracker gt = new GPSTracker(activity);
        if(gt.getLocation()!= null){

            double latitude = gt.getLatitude();
            double longitude = gt.getLongitude();

            Log.d("GPS", "CheckForPermission: Your Location is - \nLat: " + gt.getLatitude() + "\nLong: " + gt.getLongitude());
            // Store is recorded only after a location was actually obtained.
            orderType = OrderType.Store;
            Fragment storeLocationList = new StoresListFragment();
            getFragmentManager().beginTransaction().replace(R.id.setting_drawer_content_frame, storeLocationList).addToBackStack("").commit();
        }
    }

}
