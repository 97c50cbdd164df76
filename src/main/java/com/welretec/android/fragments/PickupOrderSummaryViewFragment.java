/*
 * Shows the order summary for a store pickup and drives checkout. onCreateView binds the text
 * views and fills them through populateSummary only when AppState2 holds items. It also wires the
 * checkout button, which posts JSON from CheckoutJsonBuilder through InstructionLoader and then
 * navigates. For a guest order, the first press opens Guest_Details and sets the static
 * guestDetailsShown flag, so later presses and later instances go to ConfirmOrderFragment. The
 * total is taken from PriceCalculator minus a fixed 0.5 coupon, and the address shown is the store
 * of the first cart item.
 */
package com.welretec.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welretec.android.R;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.checkout.CheckoutJsonBuilder;
import com.welretec.android.checkout.InstructionLoader;
import com.welretec.android.checkout.PriceCalculator;
import com.welretec.android.utils.CommonUtils;

public class PickupOrderSummaryViewFragment extends Fragment {

    TextView orderValueText;
    TextView orderDateText;
    TextView sizeTotalText;
    TextView priceTotalText;
    TextView couponTitleText;
    TextView couponCostText;
    TextView totalAmountText;
    TextView deliveryTimeText;

    TextView addressNameText;
    TextView addressLine1Text;
    TextView addressLine2Text;
    TextView addressCityText;
    TextView addressStateText;
    TextView addressZipText;
    TextView addressCountryText;

    private Activity activity;
    /**
     * Kept from onAttach even when the host is not an Activity. It is used for SharedPreferences
     * and for the InstructionLoader.
     */
    private Context context;
    /**
     * Static, so once set it holds for every later summary in the same process; nothing in this
     * class clears it.
     */
    public static boolean guestDetailsShown = false;
    /**
     * A copy of AppState2's guest-order flag, read once in onCreateView and used by the checkout
     * handler.
     */
    private boolean isPickupOrder;

    /**
     * Each fragment gets its own calculator. populateSummary reads its price and subtracts the
     * coupon from it.
     */
    private final PriceCalculator priceCalculator = new PriceCalculator();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        if (context instanceof Activity) {
            activity = (Activity) context;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pickup_order_summary_view, container, false);

        this.orderValueText = (TextView) view.findViewById(R.id.pickup_order_summary_value);
        this.orderDateText = (TextView) view.findViewById(R.id.pickup_order_summary_date);
        this.sizeTotalText = (TextView) view.findViewById(R.id.pickup_order_summary_size_total);
        this.priceTotalText  = (TextView) view.findViewById(R.id.pickup_order_summary_price_total);
        this.couponTitleText  = (TextView) view.findViewById(R.id.pickup_order_summary_coupon_title);
        this.couponCostText  = (TextView) view.findViewById(R.id.pickup_order_summary_coupon_cost);
        this.totalAmountText  = (TextView) view.findViewById(R.id.pickup_order_summary_total_amount);
        this.deliveryTimeText  = (TextView) view.findViewById(R.id.pickup_order_summary_delivery_time);
        this.addressNameText  = (TextView) view.findViewById(R.id.pickup_order_address_name);
        this.addressLine1Text  = (TextView) view.findViewById(R.id.pickup_order_address_line1);
        this.addressLine2Text  = (TextView) view.findViewById(R.id.pickup_order_address_line2);
        this.addressCityText  = (TextView) view.findViewById(R.id.pickup_order_address_city);
        this.addressStateText  = (TextView) view.findViewById(R.id.pickup_order_address_state);
        this.addressZipText  = (TextView) view.findViewById(R.id.pickup_order_address_zip);
        this.addressCountryText  = (TextView) view.findViewById(R.id.pickup_order_address_country);

        Button checkOutButton = (Button) view.findViewById(R.id.checkout_button);
        ImageView drawerButton = (ImageView) view.findViewById(R.id.pickup_order_summary_drawer_button);
        ImageView backButton = (ImageView) view.findViewById(R.id.pickup_order_summary_back_button);

        isPickupOrder = AppState2.getInstance().isGuestOrder();
        // The label changes to continue only on the guest path that still has to show guest
        // details.
        if(isPickupOrder && !guestDetailsShown)
        {
            checkOutButton.setText(getResources().getString(R.string.continue_button));
        }
        // With no items the summary labels stay unfilled, and the cart lookups in populateSummary,
        // which read the first item, are skipped.
        if (AppState2.getInstance().getItemCount() > 0) {
            populateSummary();
        }

        checkOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get the walgreen json
                JsonObject jsonObject = new CheckoutJsonBuilder().getWalgreenJson();
                InstructionLoader instructionLoader = new InstructionLoader(context, activity);
                String url = "https://orders-backend.example/api/PostWalgreenDetails";
                // The JSON is posted on every press, on both the guest-details path and the
                // confirmation path, before any transaction.
                instructionLoader.postJson(url, jsonObject);
                if(isPickupOrder && !guestDetailsShown) {
                    Guest_Details getting_Details = new Guest_Details();
                    getFragmentManager().beginTransaction().
                            replace(R.id.setting_drawer_content_frame, getting_Details).addToBackStack("").commit();
                    // Set after the transaction is queued, so the next press, in this or a new
                    // instance, takes the confirmation branch.
                    guestDetailsShown = true;
                }
                else {
                    ConfirmOrderFragment orderConfirmation = new ConfirmOrderFragment();
                    getFragmentManager().beginTransaction().
                            replace(R.id.setting_drawer_content_frame, orderConfirmation).addToBackStack("").commit();
                }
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

    /**
     * Requires a selected store and a non-empty first cart group, because it reads the promise
     * time and the address from them.
     */
    private void populateSummary() {
        // grabs the order id from the local preferences
        final SharedPreferences sharedPrefs = context.getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        String orderId = sharedPrefs.getString(getResources().getString(R.string.print_order_id), null);
        // Guest orders show the id from AppState2's guest order. Other orders use the id saved
        // under the print_order_id key in the preferences file named by pref_name.
        if( AppState2.getInstance().isGuestOrder()){
            String gist_order = String.format(activity.getResources().getString(R.string.order_num_symbol_title),
                   AppState2.getInstance().getGuestOrderId().getOrderID());
            orderValueText.setText(gist_order);
        }
        else {
            String msg = String.format(activity.getResources().getString(R.string.order_num_symbol_title), orderId);
            orderValueText.setText(msg);
        }

        orderDateText.setText(CommonUtils.getCurrentDate());

        // The item count goes in parentheses, for example 3 items gives Prints (3).
        sizeTotalText.setText("Prints" + " ("+AppState2.getInstance().getItemCount() +")" );
        priceTotalText.setText("$" + CommonUtils.roundTo2Decimals(AppState2.getInstance().getPhotoCost()));
        couponCostText.setText("-$0.5");
        totalAmountText.setText(String.valueOf(priceCalculator.getPrice()));
        // The total stored in AppState2 is the value returned by priceCalculator.subtract(0.5),
        // which matches the fixed coupon text above. The label then shows that stored value
        // rounded by CommonUtils.
        AppState2.getInstance().setTotalCost(priceCalculator.subtract(0.5));
        totalAmountText.setText("$"+String.valueOf(CommonUtils.roundTo2Decimals(AppState2.getInstance().getTotalCost())));
        deliveryTimeText.setText(AppState2.getInstance().getSelectedStore().getPromiseTime());

        Log.d("PHOTOPRINT", "promise time" + AppState2.getInstance().getSelectedStore().getPromiseTime());

        // Every address line comes from the first item of the first cart group, so only that
        // item's store is shown. The country line below is always fixed to USA.
        addressNameText.setText(AppState2.getInstance().getCart().get(0).get(0).getStoreName());
        addressLine1Text.setText(AppState2.getInstance().getCart().get(0).get(0).getStoreNumber());
        addressLine2Text.setText(AppState2.getInstance().getCart().get(0).get(0).getStoreStreetName());
        addressCityText.setText(AppState2.getInstance().getCart().get(0).get(0).getStoreCity());
        addressStateText.setText(AppState2.getInstance().getCart().get(0).get(0).getStoreState());
        addressZipText.setText(AppState2.getInstance().getCart().get(0).get(0).getStoreZip());
        addressCountryText.setText("USA");


    }

}
