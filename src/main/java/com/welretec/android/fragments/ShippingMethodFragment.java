/*
 * Lets the user choose one of three shipping options at fixed costs of 2.0, 4.0 and 6.0. A click
 * stores the option's label and cost in static fields, then replaces the content frame with
 * DeliveryOrderSummaryViewFragment on the back stack. The back button pops the stack, and the
 * drawer button toggles the host's drawer.
 */
package com.welretec.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.welretec.android.R;
import com.welretec.android.activities.MainActivity;

public class ShippingMethodFragment extends Fragment {

    /**
     * Public and static, so the last chosen label is shared process-wide and outlives this
     * fragment. It stays "" until an option is clicked.
     */
    public static String selectedMethod = "";
    /**
     * Static cost of the last chosen option, in the same units as the button labels; 0.0 until a
     * click.
     */
    static double selectedCost = 0.0;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public ShippingMethodFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_shipping_method, container, false);
        Button standardButton = (Button) rootView.findViewById(R.id.shipping_method_standard);
        Button U1Button = (Button) rootView.findViewById(R.id.shipping_method_U1);
        Button U2Button = (Button) rootView.findViewById(R.id.shipping_method_U2);
        ImageView drawerButton = (ImageView) rootView.findViewById(R.id.shipping_method_drawer_button);
        ImageView backButton = (ImageView) rootView.findViewById(R.id.shipping_method_back_button);
        // The amount in each label is the same fixed value stored in selectedCost on click.
        standardButton.setText(getResources().getString(R.string.standard_shipping)+"$2.0");
        U1Button.setText(getResources().getString(R.string.u1_shipping)+"$4.0");
        U2Button.setText(getResources().getString(R.string.u2_shipping)+"$6.0");
        standardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Both the cost and the label are set before navigation, so they hold the standard
               // option by the time the summary screen is created.
               selectedCost = 2.0;
                selectedMethod = getResources().getString(R.string.standard_shipping);
                openOrderSummary();
            }
        });
        U1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedCost = 4.0;
                selectedMethod = getResources().getString(R.string.u1_shipping);
                openOrderSummary();
            }
        });
        U2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedCost = 6.0;
                selectedMethod = getResources().getString(R.string.u2_shipping);
                openOrderSummary();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns synchronously to the previous back-stack entry; the static choice fields
                // are left unchanged.
                getFragmentManager().popBackStackImmediate();
            }
        });
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).toggleDrawer();
            }
        });


        return rootView;
    }

    /**
     * A new summary fragment is created on each click, and adding it to the back stack lets Back
     * return to this list.
     */
    private void openOrderSummary(){
        DeliveryOrderSummaryViewFragment deliveryFragment = new DeliveryOrderSummaryViewFragment();
        getFragmentManager().beginTransaction().replace(R.id.setting_drawer_content_frame,deliveryFragment).addToBackStack("").commit();

    }
}
