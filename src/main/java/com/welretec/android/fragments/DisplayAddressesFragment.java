/*
 * Lists the saved shipping addresses, lets one be chosen and handed to AddressManager, and deletes
 * entries after confirmation. loadAddresses parses the JSON array in the private "address" file
 * into AddressManager. updateAdapter then takes the list back from AddressManager into the
 * addresses field and the ListView. After a delete, saveAddresses writes the field back to the
 * same file, which DailogAddressLabelFragment also writes. selectedPosition is the shared
 * selection state: row clicks set it, deletes shift it, and the continue button needs it to be at
 * least 0. The new-address button opens SaveAddressesFragment unless five entries already exist.
 */
package com.welretec.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welretec.android.R;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.fragments.classes.AddressManager;
import com.welretec.android.fragments.classes.Shipping_Address;
import com.welretec.android.views.MessageDialog;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DisplayAddressesFragment extends Fragment {

    /**
     * Saved in onCreateView so the adapter can inflate rows later, outside that method.
     */
    private LayoutInflater inflater = null;
    /**
     * Created once per view and reused by confirmDelete, which sets its title, message and both
     * buttons again on each call.
     */
    private AlertDialog.Builder dialogBuilder;

    private ListView addressList;
    /**
     * Reassigned in loadAddresses and updateAdapter, and becomes null when AddressManager returns
     * no list. The add button handles that null case separately.
     */
    private List<Shipping_Address> addresses = new ArrayList<>();
    /**
     * -1 means nothing is chosen; any other value is an index into addresses.
     */
    private int selectedPosition = -1;
    private final Activity hostActivity = getActivity();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_shipping_addresses,
                container, false);

        this.inflater = inflater;

        addressList = (ListView) rootView.findViewById(R.id.address_list);
        final RelativeLayout newAddressButton = (RelativeLayout) rootView.findViewById(R.id.saved_address_new_address_button);
        ImageView drawerButton = (ImageView) rootView
                .findViewById(R.id.fragment_shipping_address_drawer_button);
        final ImageView backButton = (ImageView) rootView
                .findViewById(R.id.fragment_shipping_address_back_button);
        final Button saveButton = (Button) rootView
                .findViewById(R.id.fragment_shipping_continue_button);

        // Must run before updateAdapter, which takes the list from AddressManager rather than from
        // the file.
        loadAddresses();
        dialogBuilder = new AlertDialog.Builder(getContext());

        updateAdapter();

        if (addressList != null) {
            addressList
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, final int position,
                                                long id) {
                            // check this row, then un check the one chosen before
                            ImageView checkBox = (ImageView) view
                                    .findViewById(R.id.address_radioButton);
                            checkBox.setImageDrawable(ContextCompat.getDrawable(
                                    getContext(), R.drawable.select_white));

                            // Only a different, earlier selection has its mark cleared, so tapping
                            // the chosen row again leaves it marked.
                            if (selectedPosition != position
                                    && selectedPosition >= 0) {
                                View checked = addressList.getChildAt(selectedPosition);
                                ImageView prevCheckBox = (ImageView) checked
                                        .findViewById(R.id.address_radioButton);
                                prevCheckBox.setImageDrawable(ContextCompat.getDrawable(
                                        getContext(), R.drawable.md_transparent));
                            }
                            // For example, choosing row 2 and then row 0 marks row 0, clears row
                            // 2's mark and leaves selectedPosition at 0.
                            selectedPosition = position;

                        }
                    });
        }

        newAddressButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A null list means nothing was loaded, so the add screen opens without the size
                // check. With 5 or more entries the error is shown; with 4 the add screen opens.
                if (addresses != null) {
                    if (addresses.size() >= 5) {
                        MessageDialog.create(getContext(), getActivity(), "Cannot add more than 5 address",
                                MessageDialog.TYPE_ERROR).show();
                    } else {
                        final SaveAddressesFragment saveAddressFragment = new SaveAddressesFragment();
                        // Added to the back stack, so popping the new screen returns to this list.
                        getFragmentManager()
                                .beginTransaction()
                                .replace(
                                        R.id.setting_drawer_content_frame,
                                        saveAddressFragment).addToBackStack("")
                                .commit();
                    }
                } else {
                    final SaveAddressesFragment saveAddressFragment = new SaveAddressesFragment();
                    getFragmentManager()
                            .beginTransaction()
                            .replace(
                                    R.id.setting_drawer_content_frame,
                                    saveAddressFragment).addToBackStack("")
                            .commit();
                }
                }
            });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStackImmediate();
            }
        });

        drawerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).toggleDrawer();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // For example, with row 1 chosen, addresses.get(1) becomes the current shipping
                // address and the screen closes. With -1, an error is shown and the screen stays.
                if (selectedPosition >= 0) {
                    AddressManager.getinstance().setCurrentShippingAddress(
                            addresses.get(selectedPosition));

                    getFragmentManager().popBackStackImmediate();
                } else {
                    MessageDialog.create(
                            getContext(),
                            getActivity(),
                            "You must select atleast one address to continue",
                            MessageDialog.TYPE_ERROR).show();
                }
            }
        });

        return rootView;
    }

    /**
     * Reads the list from AddressManager instead of the field, so it picks up whatever
     * loadAddresses or confirmDelete stored there. A null list leaves any earlier adapter in
     * place.
     */
    private void updateAdapter() {
        addresses = AddressManager.getinstance().getShippingAddressList();

        if (addresses != null) {
            final AddressAdapter adapter = new AddressAdapter(hostActivity,
                    addresses);
            addressList.setAdapter(adapter);
        }
    }

    /**
     * Reads the whole file into a string and parses it as a JSON array, then lets Gson map it to
     * Shipping_Address objects. A missing file or bad JSON is only printed, leaving
     * AddressManager's list as it was.
     */
    private void loadAddresses() {
        FileInputStream addressesOutput;
        final Gson gson = new Gson();
        JSONArray fi = null;

        // The anonymous TypeToken subclass keeps the List<Shipping_Address> element type at
        // runtime, which Gson needs to build Shipping_Address objects instead of plain maps.
        final Type collectionType = new TypeToken<List<Shipping_Address>>() {
        }.getType();

        try {
            addressesOutput = getContext().openFileInput("address");

            final BufferedInputStream bfs = new BufferedInputStream(addressesOutput);

            final StringBuffer contentBuffer = new StringBuffer();
            final InputStreamReader reader = new InputStreamReader(bfs, "UTF-8");
            // Decodes the file as UTF-8, one char at a time, until the end of the stream.
            int c;
            while ((c = reader.read()) != -1) {
                contentBuffer.append((char) c);
            }

            bfs.close();
            addressesOutput.close();

            // Content that is not a JSON array, such as a single object, throws JSONException
            // here, so nothing reaches AddressManager.
            fi = new JSONArray(contentBuffer.toString());

            Log.d("WELRETEC", "StoreShippingAddress: Read file from disk:" + fi.toString());

            addresses = gson.fromJson(fi.toString(), collectionType);
            AddressManager.getinstance().setShippingAddressList(addresses);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a yes/no dialog for the row at position. The entry is removed only when Yes is
     * pressed.
     */
    private void confirmDelete(final int position) {

        dialogBuilder.setTitle("Delete entry");
        dialogBuilder.setMessage("Are you sure you want to delete this entry?");
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        addresses.remove(position);

                        // Keeps the selection on the same address after removal. For example, with
                        // selection 3 and row 1 deleted, it becomes 2; deleting the selected row
                        // resets it to -1; a selection above the deleted row is unchanged.
                        if (selectedPosition == position)
                            selectedPosition = -1;
                        else if (selectedPosition > position)
                            selectedPosition = selectedPosition - 1;
                        // The manager and the file both get the shortened list before
                        // updateAdapter rebuilds the view from the manager.
                        AddressManager.getinstance().setShippingAddressList(
                                addresses);

                        saveAddresses();

                        updateAdapter();
                    }
                });

        dialogBuilder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = dialogBuilder.create();
        alert11.show();

    }

    /**
     * Writes addresses as JSON to the private "address" file, replacing its content, in the format
     * loadAddresses reads. A write failure is only printed.
     */
    private void saveAddresses() {
        final Gson gson = new GsonBuilder().create();
        String json = gson.toJson(addresses);
        FileOutputStream addressesInput;

        Log.d("WELRETEC", "StoreShippingAddress: Json string:" + json);
        try {
            addressesInput = getContext().openFileOutput("address", Context.MODE_PRIVATE);
            addressesInput.write(json.getBytes());
            addressesInput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d("WELRETEC", "StoreShippingAddress: File written to disk:" + json);
    }


    /**
     * Inflates a fresh row on every call without reusing convertView. Each row's delete icon is
     * wired to confirmDelete with that row's position.
     */
    private class AddressAdapter extends BaseAdapter {

        final Context context;

        /**
         * Overwritten by the constructor, so the adapter reads the fragment's own list object and
         * sees removals made in confirmDelete.
         */
        List<Shipping_Address> items = new ArrayList<Shipping_Address>();

        public AddressAdapter(Context context, List<Shipping_Address> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Every row reports id 0. Click handling here goes by position, not id.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            final View view = inflater.inflate(
                    R.layout.address_list_item, parent, false);
            final ImageView deleteButton = (ImageView) view
                    .findViewById(R.id.delete_address);

            Shipping_Address item = new Shipping_Address();
            item = items.get(position);

            TextView addressTitleView;
            TextView addressView;

            // A null entry keeps the row's layout text, but its delete icon still works.
            if (item != null) {

                addressTitleView = (TextView) view
                        .findViewById(R.id.address_title);
                addressView = (TextView) view
                        .findViewById(R.id.address_line_1);
                addressTitleView.setText(item.getLabel());
                // Shows home, address, address1 and city, one per line.
                addressView.setText(item.getHome() + "\n"
                        + item.getAddress() + "\n" + item.getAddress1() + "\n"
                        + item.getCity());
            }

            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    confirmDelete(position);
                }
            });
            return view;
        }
    }
}
