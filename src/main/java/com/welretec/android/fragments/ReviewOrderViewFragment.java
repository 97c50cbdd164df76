/*
 * Shows the order review screen by reading the guest flag, selected store, photo cost and item
 * count from the AppState2 singleton into the inflated layout. It then hands the view to
 * ReviewPhotosController to show the chosen photos and wires three buttons. The place-order button
 * pushes a DeliveryOrderSummaryViewFragment onto the back stack, the back button pops it, and the
 * drawer button asks MainActivity to toggle the drawer.
 */
package com.welretec.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.checkout.ReviewPhotosController;

import java.util.Locale;

/**
 * The ReviewOrderViewFragment is used for display the selected images
 */
public class ReviewOrderViewFragment extends Fragment {


    /**
     * Set in onAttach only when the context is an Activity; otherwise it stays null and is passed
     * to ReviewPhotosController as is.
     */
    private Activity hostActivity;
    /**
     * Current continueMode that is guest
     */
    private boolean continueMode;

    /**
     * @param activity parent activity for this fragment
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof Activity) {
            hostActivity = (Activity) activity;
        }
    }


    /**
     * @param inflater           to inflate this fragment
     * @param container          view to host current fragment
     * @param savedInstanceState if any instance from any previous life cycle
     * @return the view for the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.review_photos_view, container, false);
        TextView address = (TextView) rootView.findViewById(R.id.review_photos_address);
        TextView street = (TextView) rootView.findViewById(R.id.review_photos_display_vendor_name);
        TextView priceLabel = (TextView) rootView.findViewById(R.id.review_photos_price_total);
        TextView reviewOrderTitle = (TextView) rootView.findViewById(R.id.review_photos_container_title);
        ImageView drawerButton = (ImageView) rootView.findViewById(R.id.review_photos_drawer_button);
        Button reviewNext = (Button) rootView.findViewById(R.id.review_photos_place_order_button);
        ImageView backButton = (ImageView) rootView.findViewById(R.id.review_photos_back_button);
        // In guest mode only the button label changes to the continue text; the click listener
        // below is the same in both modes.
        continueMode = AppState2.getInstance().isGuestOrder();
        if(continueMode) {
            reviewNext.setText(getResources().getString(R.string.continue_button));
        }
        street.setText(AppState2.getInstance().getSelectedStore().getStoreType());
        address.setText(AppState2.getInstance().getSelectedStore().getStreetName());
        // The cost is rounded and then concatenated. For example, 3.14159 shows as "$3.14", while
        // 4.5 shows as "$4.5" because String.valueOf of a double drops trailing zeros.
        priceLabel.setText("$" + String.valueOf(roundToTwoDecimals(AppState2.getInstance().getPhotoCost())));
        // The n_selected string resource acts as a format pattern filled with the item count, so
        // it must contain a matching placeholder.
        reviewOrderTitle.setText(String.format(getResources().getString(R.string.n_selected), AppState2.getInstance().getItemCount()));
        new ReviewPhotosController().showReview(rootView, getContext(), hostActivity);
        reviewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new DeliveryOrderSummaryViewFragment();
                // Replacing the drawer content frame and adding the transaction to the back stack
                // lets the next screen return here with a back-stack pop.
                getFragmentManager().beginTransaction()
                        .replace(R.id.setting_drawer_content_frame, fragment)
                        .addToBackStack(DeliveryOrderSummaryViewFragment.class.getSimpleName())
                        .commit();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops synchronously, returning to whatever transaction added this screen.
                getFragmentManager().popBackStackImmediate();
            }
        });

        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).toggleDrawer();
            }
        });
        return rootView;
    }
    /**
     * Rounds by formatting to two decimals and parsing the text back. Locale.US keeps a dot as the
     * separator so Double.valueOf can parse it; a comma from another locale would make parsing
     * throw.
     */
    private double roundToTwoDecimals(double number) {
        return Double.valueOf(String.format(Locale.US,"%.2f", number));
    }
}
