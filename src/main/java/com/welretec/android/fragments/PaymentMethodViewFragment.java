/*
 * Shows the payment-method screen. The credit card button starts PaymentFormActivity from the
 * attached activity. The back button pops this fragment, and the drawer button toggles the drawer
 * of the host, which must be a MainActivity. Both the card and drawer handlers use the activity
 * field set in onAttach, so they need the fragment attached to an Activity.
 */
package com.welretec.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.welretec.android.R;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.activities.PaymentFormActivity;

public class PaymentMethodViewFragment extends Fragment {

    private Activity activity;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {

            activity = (Activity) context;

        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_method_view, container, false);

        Button creditCardPayButton = (Button)view.findViewById(R.id.payment_method_view_credit_card);
        ImageView drawerButton = (ImageView) view.findViewById(R.id.payment_method_drawer_button);
        ImageView backButton = (ImageView) view.findViewById(R.id.payment_method_back_button);

        creditCardPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent creditCardInputFormIntent = new Intent(activity, PaymentFormActivity.class);
                // The form opens as its own activity instead of replacing the drawer content, so
                // this screen stays beneath it.
                activity.startActivity(creditCardInputFormIntent);
            }
        });


        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) activity).toggleDrawer();
            }

        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStackImmediate();
            }
        });
        return view;
    }

}
