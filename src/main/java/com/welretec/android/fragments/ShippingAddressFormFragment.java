/*
 * Shows a shipping address form with text fields and chained country, state and city spinners, and
 * checks each field when it loses focus. Each focus check ends in updateApplyButton, which enables
 * the apply button only while every check passes, including the rule that the phone is valid only
 * for the country "USA". Choosing a country reloads the state list, and choosing a state reloads
 * the city list. When the form is applied, it adds a "DP" product to AppState2, builds a
 * ShippingAddressModel from the fields and stores it there, sets the static addressSaved flag,
 * then moves to MediaSizeQuantityActivityFragment. On each resume, the fields are refilled from
 * AddressManager's current shipping address when one exists.
 */
package com.welretec.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.welretec.android.R;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.fragments.classes.AddressManager;
import com.welretec.android.fragments.classes.Shipping_Address;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.utils.InputValidator;
import com.welretec.android.model.ShippingAddressModel;
import com.welretec.android.views.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class ShippingAddressFormFragment extends Fragment{

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText houseAddressField;
    private EditText streetAddressField;
    private EditText streetAddress1Field;
    private Spinner countrySpinner;
    private Spinner stateSpinner;
    private Spinner citySpinner;
    private EditText postalCodeField;
    private EditText phoneField;
    private Button applyButton;
    /**
     * Set in onAttach only when the context is an Activity, and passed to every
     * MessageDialog.create call; it stays null otherwise.
     */
    private Activity activity;
    /**
     * Singleton read on resume; its current address is only read here, never written by this
     * fragment.
     */
    private final AddressManager addressManager = AddressManager.getinstance();
    /**
     * Static, so the flag is shared by all instances and outlives a single fragment; it is set to
     * true only after a successful apply.
     */
    static boolean addressSaved=false;
    static Shipping_Address ShippingAddress= new Shipping_Address();
    List<Shipping_Address> addresses = new ArrayList<>();


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
                this.activity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.shipping_address_form, container, false);
        firstNameField = (EditText) rootView.findViewById(R.id.shipping_address_form_first_name_edit_text);
        lastNameField = (EditText) rootView.findViewById(R.id.shipping_address_form_last_name_edit_text);
        houseAddressField = (EditText) rootView.findViewById(R.id.shipping_address_form_house_street_address_edit_text);
        streetAddressField = (EditText) rootView.findViewById(R.id.shipping_address_form_street_address_edit_text);
        streetAddress1Field = (EditText) rootView.findViewById(R.id.shipping_address_form_street_address1_edit_text);
        countrySpinner = (Spinner) rootView.findViewById(R.id.shipping_address_form_country_spinner);
        stateSpinner = (Spinner) rootView.findViewById(R.id.shipping_address_form_state_spinner);
        citySpinner = (Spinner) rootView.findViewById(R.id.shipping_address_form_city_spinner);
        postalCodeField = (EditText) rootView.findViewById(R.id.shipping_address_form_postal_code_edit_text);
        phoneField = (EditText) rootView.findViewById(R.id.shipping_address_form_phone_number_edit_text);
        ImageView drawerButton = (ImageView) rootView.findViewById(R.id.shipping_address_drawer_button);
        ImageView backButton = (ImageView) rootView.findViewById(R.id.shipping_address_back_button);
        Button saveButton = (Button) rootView.findViewById(R.id.shipping_address_form_save_button);
        applyButton = (Button) rootView.findViewById(R.id.shipping_apply_address);
        // Navigates without calling saveAddress; the transaction is added to the back stack so
        // Back returns to this form.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DisplayAddressesFragment displayAddressesFragment = new DisplayAddressesFragment();
                getFragmentManager().beginTransaction().replace(R.id.setting_drawer_content_frame,displayAddressesFragment).addToBackStack("").commit();
            }
        });
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // updateApplyButton re-runs every check, sets the button's enabled state and
                // returns it; order matters: the product is added, then the address is stored,
                // then the flag is set, and only then does navigation happen.
                if(updateApplyButton()){
                    AppState2.getInstance().addProduct("DP", null);
                    saveAddress();
                    addressSaved=true;
                    MediaSizeQuantityActivityFragment mediaSizeQuantityActivityFragment = new MediaSizeQuantityActivityFragment();
                    getFragmentManager().beginTransaction().replace(R.id.setting_drawer_content_frame,mediaSizeQuantityActivityFragment).addToBackStack("").commit();

                }else{
                    // Reached when the button was still enabled but a check fails now, e.g. before
                    // any focus listener has disabled it. This test reduces to "field is empty",
                    // because a non-empty field makes the second half false; non-alphabetic text
                    // is reported by the focus listener instead.
                    if(!isFirstNameValid() && !InputValidator.isNotEmpty(firstNameField.getText().toString())){
                        MessageDialog.create(getContext(), activity,
                                "Invalid First name! Enter Alphabets only", MessageDialog.ERROR_TYPE).show();
                    }
                    if(!isLastNameValid() && !InputValidator.isNotEmpty(lastNameField.getText().toString())){
                        MessageDialog.create(getContext(), activity,
                                "Invalid Last name! Enter Alphabets only", MessageDialog.ERROR_TYPE).show();
                    }
                    if(!isHouseAddressValid()){
                        MessageDialog.create(getContext(), activity,
                                "Address Field cannot be empty", MessageDialog.ERROR_TYPE).show();
                    }
                    if(!isStreetAddressValid()){
                        MessageDialog.create(getContext(), activity,
                                "Street Address Field cannot be empty", MessageDialog.ERROR_TYPE).show();
                    }
                    // Unlike the name checks, postal code and phone show their dialog for any
                    // failing value, and several dialogs can be created in one click.
                    if(!isPostalCodeValid()) {
                        MessageDialog.create(getContext(), activity,
                                "Postal Code is not valid", MessageDialog.ERROR_TYPE).show();
                    }
                    if(!isPhoneValid()){
                        MessageDialog.create(getContext(), activity,
                                "Invalid mobile number", MessageDialog.ERROR_TYPE).show();
                    }


                }
            }
        });

        // The adapter is set before setupFocusListeners registers the selection listener; the
        // spinner reports its initial selection after layout, which fills the state list.
        final List<String> countryNames = CommonUtils.getCountries(getContext());


        // No separate drop-down resource is set, so ArrayAdapter uses spinner_dropdown_item (text
        // in txtId) for both the closed spinner and its list rows.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getContext(), R.layout.spinner_dropdown_item, R.id.txtId, countryNames);
        countrySpinner.setAdapter(adapter);
        setupFocusListeners(inflater);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses any message dialog, then pops synchronously so the previous fragment
                // is restored before the click returns.
                MessageDialog.dismiss();
                getFragmentManager().popBackStackImmediate();
            }
        });

        // Casts the host to MainActivity; hosting this fragment in any other activity makes this
        // click throw ClassCastException.
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).toggleDrawer();
            }
        });
        return rootView;
    }


    /**
     * Copies the stored address into the form. setPrompt only changes the title of the spinner's
     * selection dialog, so the stored country, state and city are not selected; the spinners keep
     * whatever their adapters selected.
     */
    private void loadAddress(){
        Shipping_Address shipping_address = addressManager.getCurrentShippingAddress();
        firstNameField.setText(shipping_address.getFirstName());
        lastNameField.setText(shipping_address.getLastName());
        houseAddressField.setText(shipping_address.getHome());
        streetAddressField.setText(shipping_address.getAddress());
        streetAddress1Field.setText(shipping_address.getAddress1());
        countrySpinner.setPrompt(shipping_address.getCountry());
        stateSpinner.setPrompt(shipping_address.getState());
        citySpinner.setPrompt(shipping_address.getCity());
        postalCodeField.setText(shipping_address.getZip());
        String mobilenum = null;
        // getCountry must not be null here. For "USA", a stored "+15551234567" becomes
        // "5551234567"; for any other country mobilenum stays null and setText(null) shows an
        // empty field.
        if (shipping_address.getCountry().equals("USA")) {
            mobilenum = shipping_address.getPhoneNumber();
            // drop the "+1" country prefix added when the address was saved
            mobilenum = mobilenum.substring(2);
        }
        phoneField.setText(mobilenum);



    }
    /**
     * Runs on every resume, including a return from the back stack, so any edits made before
     * leaving are replaced by the stored address.
     */
    @Override
    public void onResume() {
        super.onResume();
        // With no current address the form keeps its present contents.
        if(addressManager.getCurrentShippingAddress() != null) {
            loadAddress();
        }

    }

    /**
     * Each listener follows the same pattern: on losing focus it checks its field, shows a dialog
     * or resets the text colour, then calls updateApplyButton. The street, postal code and phone
     * listeners call updateApplyButton on both gaining and losing focus; the others call it only
     * on loss.
     */
    private void setupFocusListeners(final LayoutInflater inflater) {
        firstNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // b is the new focus state, so this branch runs when the field loses focus;
                // regaining focus resets the text colour to the normal primary colour.
                if (!b) {
                    if (InputValidator.isNotEmpty(firstNameField.getText().toString())) {

                        if(!isFirstNameValid()) {
                            MessageDialog.create(getContext(), activity,
                                    "Invalid First name! Enter Alphabets only", MessageDialog.ERROR_TYPE).show();
                            // Red is set only for non-empty, non-alphabetic text; the else branch
                            // of the outer test clears it on the next focus gain.
                            firstNameField.setTextColor(getResources().getColor(R.color.error_red));
                        }
                    }else{
                        MessageDialog.create(getContext(), activity,
                                "First name Field cannot be empty", MessageDialog.ERROR_TYPE).show();
                    }
                    updateApplyButton();
                }else{
                    firstNameField.setTextColor(getResources().getColor(R.color.text_light_background_primary));
                }
            }
        });

        lastNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (InputValidator.isNotEmpty(lastNameField.getText().toString())) {
                        if(!isLastNameValid()) {
                            MessageDialog.create(getContext(), activity,
                                    "Invalid Last name! Enter Alphabets only", MessageDialog.ERROR_TYPE).show();
                            lastNameField.setTextColor(getResources().getColor(R.color.error_red));
                        }
                    }else{
                        MessageDialog.create(getContext(), activity,
                                "Last name Field cannot be empty", MessageDialog.ERROR_TYPE).show();
                    }
                    updateApplyButton();
                }else{
                    lastNameField.setTextColor(getResources().getColor(R.color.text_light_background_primary));
                }
            }
        });
        houseAddressField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (!InputValidator.isNotEmpty(houseAddressField.getText().toString())) {
                        MessageDialog.create(getContext(), activity,
                                "Address Field cannot be empty", MessageDialog.ERROR_TYPE).show();
                    }else{
                        // Only the normal colour is applied here; an empty field just gets the
                        // dialog.
                        houseAddressField.setTextColor(getResources().getColor(R.color.text_light_background_primary));
                    }
                    updateApplyButton();
                }
            }
        });
        streetAddressField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (!InputValidator.isNotEmpty(streetAddressField.getText().toString())) {
                        MessageDialog.create(getContext(), activity,
                                "Street Address Field cannot be empty", MessageDialog.ERROR_TYPE).show();
                    }else{
                        streetAddressField.setTextColor(getResources().getColor(R.color.text_light_background_primary));
                    }
                }
                // Outside the focus test, so the button state is recomputed on focus gain as well
                // as loss.
                updateApplyButton();
            }
        });

        // Replacing the state adapter resets the state selection, which fires the state listener
        // below and reloads cities. So one country change cascades through both dependent
        // spinners.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selection = countrySpinner.getSelectedItem().toString();
                Log.d("PIXSEND", "Country:" + selection);

                // Each state name is logged under the tag "PIXSEND" before the adapter is built.
                List<String> stateNames = CommonUtils.getStateList(getContext(), selection);
                for (String item : stateNames) {
                    Log.d("PIXSEND", "States:" + item);
                }

                ArrayAdapter<String> stateAdapter =
                        new ArrayAdapter<String>(getContext(), R.layout.spinner_dropdown_item, R.id.txtId, stateNames);
                stateSpinner.setAdapter(stateAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        countrySpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    // getSelectedItem is read directly, so the selected country's text is what
                    // gets checked.
                    if (!InputValidator.isNotEmpty(countrySpinner.getSelectedItem().toString())) {
                        MessageDialog.create(getContext(), activity,
                                "Country Field cannot be empty", MessageDialog.ERROR_TYPE).show();
                    }
                    updateApplyButton();
                }
            }
        });

        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                String selection = stateSpinner.getSelectedItem().toString();

                // The selected state's text is the only key passed for the city lookup; the
                // country is not passed.
                List<String> cityNames = CommonUtils.getCityList(getContext(), selection);

                ArrayAdapter<String> cityAdapter =
                        new ArrayAdapter<String>(getContext(), R.layout.spinner_dropdown_item, R.id.txtId, cityNames);
                citySpinner.setAdapter(cityAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        stateSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (!InputValidator.isNotEmpty(stateSpinner.getSelectedItem().toString())) {
                        MessageDialog.create(getContext(), activity,
                                "State Field cannot be empty", MessageDialog.ERROR_TYPE).show();
                    }
                    updateApplyButton();
                }
            }
        });

        citySpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (!InputValidator.isNotEmpty(citySpinner.getSelectedItem().toString())) {
                        MessageDialog.create(getContext(), activity,
                                "City Field cannot be empty", MessageDialog.ERROR_TYPE).show();
                    }
                    updateApplyButton();
                }
            }
        });

        postalCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    // The empty test and the validity test below are independent, so an empty
                    // field gets two dialogs if isValidPostalCode also rejects an empty string.
                    if (!InputValidator.isNotEmpty(postalCodeField.getText().toString())) {
                            MessageDialog.create(getContext(), activity,
                                    "Postal Code Field cannot be empty", MessageDialog.ERROR_TYPE).show();
                    }else{
                        postalCodeField.setTextColor(getResources().getColor(R.color.text_light_background_primary));
                    }
                    if(!isPostalCodeValid()){
                        MessageDialog.create(getContext(), activity,
                                "Postal Code is not valid", MessageDialog.ERROR_TYPE).show();
                    }
                }
                updateApplyButton();
            }
        });

        phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    // A dialog is shown whenever isValidPhone rejects the number; otherwise the
                    // text colour is reset.
                    if (!InputValidator.isValidPhone(phoneField.getText().toString())) {
                        MessageDialog.create(getContext(), activity,
                                "Invalid mobile number", MessageDialog.ERROR_TYPE).show();
                    }else{
                        phoneField.setTextColor(getResources().getColor(R.color.text_light_background_primary));
                    }

                }
                updateApplyButton();
            }
        });
    }

    /**
     * Both tests must pass: alphabetic text and non-empty text.
     */
    private boolean isFirstNameValid() {
        return InputValidator.isAlphabetic(firstNameField.getText().toString()) &&
                InputValidator.isNotEmpty(firstNameField.getText().toString());
    };

    private boolean isLastNameValid() {
        return InputValidator.isAlphabetic(lastNameField.getText().toString()) &&
                InputValidator.isNotEmpty(lastNameField.getText().toString());
    }

    private boolean isHouseAddressValid() {
        return InputValidator.isNotEmpty(houseAddressField.getText().toString());
    }

    private boolean isStreetAddressValid() {
        return InputValidator.isNotEmpty(streetAddressField.getText().toString());
    }

    /**
     * The three spinner checks pass when the selected item's text is non-empty; they are not
     * compared against the adapter lists.
     */
    private boolean isCountryValid() {
        return InputValidator.isNotEmpty(countrySpinner.getSelectedItem().toString());
    }

    private boolean isStateValid() {
        return InputValidator.isNotEmpty(stateSpinner.getSelectedItem().toString());
    }

    private boolean isCityValid() {
        return InputValidator.isNotEmpty(citySpinner.getSelectedItem().toString());
    }

    private boolean isPostalCodeValid() {
        return InputValidator.isValidPostalCode(postalCodeField.getText().toString());
    }

    /**
     * Requires a valid number and a country exactly equal to "USA" (case-sensitive). A valid
     * "5551234567" with "Canada" selected fails, which keeps the apply button disabled.
     */
    private boolean isPhoneValid() {
        return InputValidator.isValidPhone(phoneField.getText().toString()) &&
                countrySpinner.getSelectedItem().toString().equals("USA");
    }

    /**
     * Checks short-circuit left to right, so the first failing check decides the result. For
     * example, a valid first name with an empty last name stops at isLastNameValid and disables
     * the button.
     */
    private boolean updateApplyButton() {
        final boolean enabled = isFirstNameValid() && isLastNameValid()
                && isPhoneValid()
                && isHouseAddressValid() && isStreetAddressValid() && isCountryValid()
                && isStateValid() && isCityValid() && isPostalCodeValid() && isPhoneValid();
        applyButton.setEnabled(enabled);
        return enabled;
    };



    /**
     * Phone text is trimmed and prefixed with "+1" only when isValidPhone accepts it, e.g. "
     * 5551234567 " becomes "+15551234567". Otherwise null is passed as the phone. loadAddress
     * strips these two characters again for "USA".
     */
    private void saveAddress() {
        String phoneNumber = null;
        if (InputValidator.isValidPhone(phoneField.getText().toString().trim()))
            phoneNumber = "+1" + phoneField.getText().toString().trim();

        // Builder arguments are positional: label, first name, last name, phone, house, street,
        // street 2, country, city, state, postal code. City comes before state. Names and spinner
        // values are trimmed; the three address lines are not.
        ShippingAddressModel address = new ShippingAddressModel.ShippingAddressBuilder(getResources().getString(R.string.address_label), firstNameField.getText().toString().trim() ,
                lastNameField.getText().toString().trim() , phoneNumber ,
                houseAddressField.getText().toString() ,
                streetAddressField.getText().toString() , streetAddress1Field.getText().toString() ,
                countrySpinner.getSelectedItem().toString().trim() , citySpinner.getSelectedItem().toString().trim() ,
                stateSpinner.getSelectedItem().toString().trim() , postalCodeField.getText().toString().trim()).build();

        // AppState2 is the only place this address is written; AddressManager is not updated here.
        AppState2.getInstance().setShippingAddress(address);

    }




}
