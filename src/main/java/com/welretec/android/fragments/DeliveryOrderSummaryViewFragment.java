/*
 * Builds the home-delivery order summary. It sets the date, then fills the rest only when the
 * static ShippingMethodFragment.selectedCost is 0. Item count, photo cost and address come from
 * the AppState2 singleton, while tax and coupon are fixed amounts. The total is worked out by a
 * PriceCalculator field and stored back into AppState2 along with the shipping cost. onAttach must
 * set the activity before onCreateView runs, because it is used for resources and the drawer.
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
import com.welretec.android.checkout.PriceCalculator;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.views.MessageDialog;

import java.util.Locale;

public class DeliveryOrderSummaryViewFragment extends Fragment {

	private Activity activity;
	/**
	 * Holds the running total across the add, subtract and accumulate calls below. Each fragment
	 * instance gets a new calculator.
	 */
	private final PriceCalculator priceCalculator = new PriceCalculator();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only an Activity context is kept; any other context leaves the field null.
		if (context instanceof Activity) {
			this.activity = (Activity) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.home_delivery_order_summary_view, container, false);

		final TextView orderNumberTextView = (TextView) view.findViewById(R.id.hd_order_summary_value);
		final TextView date = (TextView) view.findViewById(R.id.hd_order_summary_date);
		final TextView sizeCount = (TextView) view.findViewById(R.id.hd_order_summary_size_total);
		final TextView priceTotal = (TextView) view.findViewById(R.id.hd_order_summary_price_total);
		final TextView shippingType = (TextView) view.findViewById(R.id.hd_order_summary_shipping_type);
		final TextView shippingCost = (TextView) view.findViewById(R.id.hd_order_summary_shipping_cost);
		final TextView taxType = (TextView) view.findViewById(R.id.hd_order_summary_tax_title);
		final TextView taxCost = (TextView) view.findViewById(R.id.hd_order_summary_tax_cost);
		final TextView couponCode = (TextView) view.findViewById(R.id.hd_order_summary_coupon_title);
		final TextView couponDiscount = (TextView) view.findViewById(R.id.hd_order_summary_coupon_cost);
		final TextView totalAmount = (TextView) view.findViewById(R.id.hd_order_summary_total_amount);
		final TextView deliveryTime = (TextView) view.findViewById(R.id.hd_order_summary_delivery_time);
		final TextView addressName = (TextView) view.findViewById(R.id.hd_order_address_name);
		final TextView addressLine1 = (TextView) view.findViewById(R.id.hd_order_address_line1);
		final TextView addressLine2 = (TextView) view.findViewById(R.id.hd_order_address_line2);
		final TextView city = (TextView) view.findViewById(R.id.hd_order_address_city);
		final TextView state = (TextView) view.findViewById(R.id.hd_order_address_state);
		final TextView postalCode = (TextView) view.findViewById(R.id.hd_order_address_zip);
		final TextView country = (TextView) view.findViewById(R.id.hd_order_address_country);
		final Button checkOutButton = (Button) view.findViewById(R.id.checkout_button);
		final ImageView drawerButton = (ImageView) view.findViewById(R.id.hd_order_summary_drawer_button);
		final ImageView backButton = (ImageView) view.findViewById(R.id.hd_order_summary_back_button);

		date.setText(CommonUtils.getCurrentDate());

		// Every summary field except the date is filled only in this branch. With a non-zero
		// shipping cost they keep their layout values.
		if (ShippingMethodFragment.selectedCost == 0) {
			orderNumberTextView.setText(String.format(
					activity.getResources().getString(
							R.string.order_num_symbol_title), "KS2345453"));
			// For example, 3 items in AppState2 shows "Prints (3)".
			sizeCount.setText("Prints (" + AppState2.getInstance().getItemCount()
					+ ")");
			priceTotal.setText("$" + CommonUtils.roundTo2Decimals(
					AppState2.getInstance().getPhotoCost()));

			// display shipping cost
			shippingCost.setText("+$" + String.valueOf(CommonUtils.roundTo2Decimals(ShippingMethodFragment.selectedCost)));
			// Tax is shown as a fixed 0.75 and the coupon as a fixed 0.5. The same two amounts are
			// applied to the total below.
			taxCost.setText("+$" + String.valueOf("0.75"));
			couponDiscount.setText("-$" + String.valueOf("0.5"));


			// calculate total
			totalAmount.setText("$" + String.valueOf(priceCalculator.getPrice()));
			// Shipping is added, the 0.5 coupon subtracted, then 0.75 passed to accumulate. Each
			// result overwrites the stored total, so only the last call's value stays in
			// AppState2.
			AppState2.getInstance().setTotalCost(priceCalculator.add(ShippingMethodFragment.selectedCost));
			AppState2.getInstance().setTotalCost(priceCalculator.subtract(0.5));
			AppState2.getInstance().setTotalCost(priceCalculator.accumulate(0.75));

			// Overwrites the getPrice text set just above with the stored total after rounding.
			// For example, 10.256 shows as "$10.26".
			totalAmount.setText("$" + String.valueOf(roundToTwoDecimals(AppState2.getInstance().getTotalCost())));
			AppState2.getInstance().setShippingCost(ShippingMethodFragment.selectedCost);
			// The delivery time shows the current date, the same value as the order date above.
			deliveryTime.setText(CommonUtils.getCurrentDate());

			// Requires AppState2 to hold a shipping address, since every address field is read
			// from it.
			addressName.setText(AppState2.getInstance().getShippingAddress().getFirstName() + " "
					+ AppState2.getInstance().getShippingAddress().getLastName());
			addressLine1.setText(AppState2.getInstance().getShippingAddress().getAddress());
			addressLine2.setText(AppState2.getInstance().getShippingAddress().getAddress1());
			city.setText(AppState2.getInstance().getShippingAddress().getCity());
			state.setText(AppState2.getInstance().getShippingAddress().getState());
			postalCode.setText(AppState2.getInstance().getShippingAddress().getZip());
			country.setText(AppState2.getInstance().getShippingAddress().getCountry());

		}

		checkOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The info dialog appears only for a non-zero selectedCost. With zero cost the
				// click does nothing.
				if (ShippingMethodFragment.selectedCost != 0) {
					MessageDialog.create(
							getContext(),
							activity,
							"Cart is empty",
							MessageDialog.TYPE_INFO).show();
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
				// Pops this screen at once, returning to the fragment beneath it on the back
				// stack.
				getFragmentManager().popBackStackImmediate();
			}
		});

		return view;

	}

	/**
	 * Formats with Locale.US so the decimal separator is always a dot, which Double.valueOf can
	 * parse. For example, 10.256 becomes "10.26", then 10.26.
	 */
	private double roundToTwoDecimals(double total) {
		return Double.valueOf(String.format(Locale.US, "%.2f", total));
	}
}
