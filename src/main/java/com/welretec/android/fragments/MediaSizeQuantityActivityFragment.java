/*
 * Shows the size-and-quantity step of checkout. It inflates the layout, fills the store name and
 * street from the shared AppState2 singleton, and hands the view to SizeQuantityController to
 * build the size and quantity controls. The title and total are refreshed through updatePrice,
 * which is public so callers can pass a selected count and price. Place order opens the review
 * screen only when AppState2 reports a nonzero photo cost. The back button asks for confirmation
 * before it clears the cart and pops the back stack.
 */
package com.welretec.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.welretec.android.checkout.SizeQuantityController;
import com.welretec.android.views.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaSizeQuantityActivityFragment extends Fragment {
    private List<Uri> selectedUris = new ArrayList<>();
    private List<Bitmap> selectedBitmaps = new ArrayList<>();
    private List<String> selectedNames = new ArrayList<>();
    private Map<String, Double> priceByKey = new HashMap<>();

    /**
     * Static and package-visible, so these values outlive this fragment. The place-order handler
     * writes them only when ShippingAddressFormFragment.addressSaved is true.
     */
    static double mediaPerimeter;
    static double mediaBleedWidth;
    static double mediaBleedHeight;


    private TextView priceTotal;
    private TextView containerTitle;

    /**
     * Set in onAttach only when the host is an Activity. It is used as the owner of the dialogs
     * and of the SizeQuantityController.
     */
    private Activity activity;

    private TextView vendorName;
    private TextView address;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.media_size_quantity, container, false);

        vendorName = (TextView) view.findViewById(R.id.media_size_quantity_display_vendor_name);
        address = (TextView) view.findViewById(R.id.media_size_quantity_address);

        priceTotal = (TextView) view.findViewById(R.id.media_size_quantity_price_total);
        containerTitle = (TextView) view.findViewById(R.id.media_size_quantity_container_title);
        Button placeOrderButton = (Button) view.findViewById(R.id.media_size_quantity_place_order_button);
        ImageView backButton = (ImageView) view.findViewById(R.id.size_quantity_back_button);
        ImageView drawerButton = (ImageView) view.findViewById(R.id.size_quantity_drawer_button);

        // This call must follow the lookups above, because updatePrice writes to priceTotal and
        // containerTitle. A count of 0 selects the no-selection title, and a photo cost of 0 hides
        // the total.
        updatePrice(0, AppState2.getInstance().getPhotoCost());
        // Assumes a store was already selected in AppState2 before this screen opens, since its
        // fields are read without a check.
        vendorName.setText(AppState2.getInstance().getSelectedStore().getStoreType());
        address.setText(AppState2.getInstance().getSelectedStore().getStreetName());

        if (ShippingAddressFormFragment.addressSaved) {
        }

        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A photo cost of exactly 0 counts as no quantity chosen, so an error dialog is
                // shown instead of navigating.
                if (AppState2.getInstance().getPhotoCost() != 0) {

                    if(ShippingAddressFormFragment.addressSaved)
                    {
                        // The perimeter is twice width plus height from the cart status. For a 4
                        // by 6 size that is 2 * (4 + 6) = 20. The bleed values are fixed at 4 and
                        // 6 whatever the size.
                        mediaPerimeter = 2 * (AppState2.getInstance().getCartStatus().getWidth() + AppState2.getInstance().getCartStatus().getHeight());
                        mediaBleedWidth = 4;
                        mediaBleedHeight = 6;
                    }

                    ReviewOrderViewFragment reviewOrderView = new ReviewOrderViewFragment();
                    // Adding to the back stack lets the review screen return here with back.
                    getFragmentManager().beginTransaction().
                            replace(R.id.setting_drawer_content_frame, reviewOrderView).addToBackStack("").commit();
                    // The back-confirmation handler sets this flag back to false.
                    AppState2.getInstance().setDebugMode(true);
                }
                else {
                    MessageDialog.show(getContext(), activity, "Quantity cannot be zero", MessageDialog.errorType).display();
                }
            }
        });


        // The controller builds the quantity controls inside the inflated view, using the activity
        // captured in onAttach.
        SizeQuantityController sqc = new SizeQuantityController(getContext(), activity);
        sqc.showSizeQuantity(view);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //creating object of a dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                //confirmation message
                builder.setMessage("Are you sure? Going back will erase your quantities.");

                //giving the options of yes or no to user
                //for yes option
                builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cart is emptied before the pop, which matches the warning that going
                        // back erases the quantities.
                        AppState2.getInstance().clearCart();
                        AppState2.getInstance().setDebugMode(false);
                        getFragmentManager().popBackStackImmediate();
                    }
                });
                //for no option
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    // Choosing No only closes the dialog and leaves the cart untouched.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                //show the dialog on screen

                builder.create().show();

            }
        });

        // The host must be a MainActivity, or this cast fails.
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).toggleDrawer();
            }

        });
        return view;
    }

    /**
     * Rounds by formatting to two decimals and parsing the result back. The US locale keeps a dot
     * separator that Double.valueOf can parse, so 3.456 becomes 3.46.
     */
    private double roundToCents(double value) {
        return Double.valueOf(String.format(Locale.US, "%.2f", value));
    }

    public void updatePrice(int count, double price) {
        // The rounded value is turned back into text with String.valueOf, so trailing zeros are
        // dropped: 2.50 is shown as $2.5.
        String priceString = String.valueOf(roundToCents(price));
        updateTitle(count);
        // Zero or negative prices use INVISIBLE, which hides the total but keeps its layout space.
        if (price > 0) {
            priceTotal.setVisibility(View.VISIBLE);
            priceTotal.setText("$" + priceString);
        } else {
            priceTotal.setVisibility(View.INVISIBLE);
        }
    }

    private void updateTitle(int count) {
        // Count 0, count 1 and any other count, including negatives, each pick a separate string
        // resource. The latter two are format strings that receive the count.
        switch (count) {
            case 0:
                containerTitle.setText(getResources().getString(R.string.no_selected_mediapicker));
                break;
            case 1:
                String msg1 = String.format(getResources().getString(R.string.one_selected_mediapicker), count);
                containerTitle.setText(msg1);
                break;
            default:
                String msg = String.format(getResources().getString(R.string.n_selected_mediapicker), count);
                containerTitle.setText(msg);
                break;
        }
    }
} // end class
