/*
 * Dialog that asks for a label and attaches it to the address AddressManager currently holds. It
 * appends that address to the saved list and rewrites the whole list as JSON to the private
 * "address" file, which DisplayAddressesFragment reads back. onCreate must run before the save
 * click, because it captures the activity used as the toast's context.
 */
package com.welretec.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welretec.android.R;
import com.welretec.android.fragments.classes.AddressManager;
import com.welretec.android.fragments.classes.Shipping_Address;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DailogAddressLabelFragment extends DialogFragment {

	protected Activity activity;
	protected Context context;
	private EditText labelEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		context = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View dailogView = inflater.inflate(R.layout.dialog_enter_label, container, false);

		labelEdit = (EditText) dailogView.findViewById(R.id.dialog_enter_label);
		Button saveButton = (Button) dailogView.findViewById(R.id.dialog_save_label);

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAddress();
				dismiss();
			}
		});

		return dailogView;
	}


	private void saveAddress() {

		final Gson gson = new GsonBuilder().create();

		final Shipping_Address shippingAddress = AddressManager.getinstance()
				.getsavedAddress();
		// The label is trimmed, so surrounding spaces are never stored. A blank input still saves,
		// with an empty label.
		shippingAddress.setLabel(labelEdit.getText().toString().trim());

		List<Shipping_Address> shippingAddressess = AddressManager.getinstance().getShippingAddressList();

		// With no list in AddressManager, a new list holds just this address; otherwise it is
		// appended to the list the manager returned. Saving the same address twice therefore adds
		// it twice.
		if(shippingAddressess == null){
			shippingAddressess = new ArrayList<>();
			shippingAddressess.add(shippingAddress);
		} else {
			shippingAddressess.add(shippingAddress);
		}

		String json = gson.toJson(shippingAddressess);
		FileOutputStream addressesInput;

		Log.d("WELRETEC","StoreShippingAddress: Json string:" + json);
		try {
			// MODE_PRIVATE truncates the file, so this JSON replaces the whole earlier list
			// instead of adding to it.
			addressesInput = getActivity().openFileOutput("address", Context.MODE_PRIVATE);
			addressesInput.write(json.getBytes());
			addressesInput.close();

			Toast.makeText(context, "Address successfully saved", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Logged whether or not the write succeeded.
		Log.d("WELRETEC","StoreShippingAddress: File written to disk:" + json);

	}
}
