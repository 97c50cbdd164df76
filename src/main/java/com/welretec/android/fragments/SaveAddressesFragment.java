/*
 * Collects a new shipping address through text fields and three cascading spinners, checks it, and
 * stores it in AddressManager. Country choices load when the view is built; picking a country
 * reloads the state list, and picking a state reloads the city list. Focus listeners check each
 * field as the user leaves it and show error dialogs. The save button reruns every check through
 * isFormValid, copies the fields into the shared Shipping_Address via saveAddress, and then opens
 * DailogAddressLabelFragment. Cancel and back both pop the back stack.
 */
package com.welretec.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
import com.welretec.android.fragments.classes.AddressManager;
import com.welretec.android.fragments.classes.Shipping_Address;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.utils.InputValidator;
import com.welretec.android.views.MessageDialog;

import java.util.List;

/**
 * The SaveAddressesFragment is used for entering the address form
 */
public class SaveAddressesFragment extends Fragment {

    /**
     * These view fields are bound in onCreateView. The validators and saveAddress read them, so
     * none of those may run before the view is inflated.
     */
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText houseAddressEdit;
    private EditText streetAddressEdit;
    private EditText streetAddress1Edit;
    private Spinner countrySpinner;
    private Spinner stateSpinner;
    private Spinner citySpinner;
    private EditText postalCodeEdit;
    private EditText phoneEdit;

    /**
     * One instance exists per fragment; each save overwrites its fields and hands the same object
     * to AddressManager again.
     */
    private final Shipping_Address shippingAddress = new Shipping_Address();

    /**
     * Used as the parent for every MessageDialog; it stays null if the attached context is not an
     * Activity.
     */
    private Activity hostActivity;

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

        View rootView = inflater.inflate(R.layout.new_addresses, container, false);


        firstNameEdit = (EditText) rootView.findViewById(R.id.new_address_form_first_name_edit_text);
        lastNameEdit = (EditText) rootView.findViewById(R.id.new_address_form_last_name_edit_text);
        houseAddressEdit = (EditText) rootView.findViewById(R.id.new_address_form_house_street_address_edit_text);
        streetAddressEdit = (EditText) rootView.findViewById(R.id.new_address_form_street_address_edit_text);
        streetAddress1Edit = (EditText) rootView.findViewById(R.id.new_address_form_street_address1_edit_text);
        countrySpinner = (Spinner) rootView.findViewById(R.id.new_address_form_country_spinner);
        stateSpinner = (Spinner) rootView.findViewById(R.id.new_address_form_state_spinner);
        citySpinner = (Spinner) rootView.findViewById(R.id.new_address_form_city_spinner);
        postalCodeEdit = (EditText) rootView.findViewById(R.id.new_address_form_postal_code_edit_text);
        phoneEdit = (EditText) rootView.findViewById(R.id.new_address_form_phone_number_edit_text);
        Button save = (Button) rootView.findViewById(R.id.newAddress_view_save_button);
        Button cancel = (Button) rootView.findViewById(R.id.newAddress_view_cancel_button);
        final ImageView drawerButton = (ImageView) rootView.findViewById(R.id.new_address_drawer_button);
        ImageView backButton = (ImageView) rootView.findViewById(R.id.new_address_back_button);

        // Only the country spinner is filled here. The state and city spinners get their adapters
        // later from the selection listeners bound in bindFocusListeners.
        List<String> countryList = CommonUtils.getCountries(getContext());
        ArrayAdapter<String> countries = new ArrayAdapter<String>(getContext(), R.layout.spinner_dropdown_item,R.id.txtId,countryList);
        countrySpinner.setAdapter(countries);
        // Attaches checks and cascading listeners to every input except streetAddress1Edit, which
        // is never validated and is saved as typed.
        bindFocusListeners();
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving proceeds only when all nine checks pass. saveAddress runs before the
                // label dialog is shown, so the address is already in AddressManager when the
                // dialog appears.
                if (isFormValid()) {
                    saveAddress();
                    DailogAddressLabelFragment dialog = new DailogAddressLabelFragment();
                    dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                    dialog.show(getFragmentManager(),"Add_Label");

                } else {
                    // On failure every failing field shows its own dialog, so several can stack
                    // up. The name dialogs appear only when InputValidator.isAlphabetic rejects
                    // the text, and country, state and city get no message here.
                    if (!isFirstNameValid()) {
                        if (!InputValidator.isAlphabetic(firstNameEdit.getText().toString())) {
                            MessageDialog.make(getContext(), hostActivity, "Invalid First name! Enter Alphabets only", MessageDialog.ERROR).show();
                        }
                    }
                    if (!isLastNameValid()) {
                        if (!InputValidator.isAlphabetic(lastNameEdit.getText().toString())) {
                            MessageDialog.make(getContext(), hostActivity, "Invalid Last name! Enter Alphabets only", MessageDialog.ERROR).show();
                        }
                    }
                    if (!isHouseAddressValid()) {
                        MessageDialog.make(getContext(), hostActivity, "Address Field cannot be empty", MessageDialog.ERROR).show();
                    }
                    if (!isStreetAddressValid()) {
                        MessageDialog.make(getContext(), hostActivity, "Street Address Field cannot be empty", MessageDialog.ERROR).show();
                    }
                    if (!isPostalCodeValid()) {
                        MessageDialog.make(getContext(), hostActivity, "Postal Code is not valid", MessageDialog.ERROR).show();
                    }
                    // isPhoneValid also fails when the selected country is not exactly "USA", so a
                    // well-formed number with another country still shows this message.
                    if (!isPhoneValid()) {

                        MessageDialog.make(getContext(), hostActivity, "Invalid mobile number", MessageDialog.ERROR).show();
                    }
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without saving; anything typed is dropped with this fragment's view.
                getFragmentManager().popBackStackImmediate();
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
                ((MainActivity)getActivity()).toggleDrawer();
            }
        });
        return rootView;
    }

    private void bindFocusListeners() {
        // Checks run when focus leaves (hasFocus false). Regaining focus resets the text color,
        // undoing the error red set below.
        firstNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (InputValidator.isAlphabetic(firstNameEdit.getText().toString())) {
                        if (!isFirstNameValid()) {
                            MessageDialog.make(getContext(), hostActivity, "Invalid First name! Enter Alphabets only", MessageDialog.ERROR).show();
                            firstNameEdit.setTextColor(getResources().getColor(R.color.error_red));
                        }

                    } else {
                        // Reached whenever isAlphabetic rejects the text, so this message covers
                        // both empty and non-alphabetic input.
                        MessageDialog.make(getContext(), hostActivity, "First name Field cannot be empty", MessageDialog.ERROR).show();
                    }
                    isFormValid();
                } else {
                    firstNameEdit.setTextColor(getResources().getColor(R.color.text_light_background_primary));
                }
            }
        });
        lastNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (InputValidator.isAlphabetic(lastNameEdit.getText().toString())) {
                        // This dialog needs text that is alphabetic yet fails isLastNameValid,
                        // which can only mean isNotBlank rejected it.
                        if (!isLastNameValid()) {
                            MessageDialog.make(getContext(), hostActivity, "Invalid Last name! Enter Alphabets only", MessageDialog.ERROR).show();
                            lastNameEdit.setTextColor(getResources().getColor(R.color.error_red));
                        }
                    } else {
                        MessageDialog.make(getContext(), hostActivity, "Last name Field cannot be empty", MessageDialog.ERROR).show();
                    }
                    isFormValid();
                } else {
                    lastNameEdit.setTextColor(getResources().getColor(R.color.text_light_background_primary));
                }
            }
        });
        houseAddressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Unlike the name fields, the address fields never turn red; a non-blank value
                    // only resets the color.
                    if (!InputValidator.isNotBlank(houseAddressEdit.getText().toString())) {

                        MessageDialog.make(getContext(), hostActivity, "Address Field cannot be empty", MessageDialog.ERROR).show();

                    } else {
                        houseAddressEdit.setTextColor(getResources().getColor(R.color.text_light_background_primary));
                    }
                    isFormValid();
                }
            }
        });
        streetAddressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (!InputValidator.isNotBlank(streetAddressEdit.getText().toString())) {
                        MessageDialog.make(getContext(), hostActivity, "Street Address Field cannot be empty", MessageDialog.ERROR).show();
                    } else {
                        streetAddressEdit.setTextColor(getResources().getColor(R.color.text_light_background_primary));

                    }
                }
                // This call sits outside the hasFocus check, so it runs on both focus gain and
                // loss.
                isFormValid();
            }
        });
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each country change rebuilds the state list from CommonUtils for the selected
                // text. The city list is rebuilt separately by the state spinner's listener.
                String selectedCountry = countrySpinner.getSelectedItem().toString();
                Log.d("PIXSEND","Country:"+selectedCountry);
                List<String> statesList = CommonUtils.getStateList(getContext(), selectedCountry);
                for(String item : statesList){
                    Log.d("PIXSEND","States:"+item);
                }
                ArrayAdapter<String> states = new ArrayAdapter<String>(getContext(), R.layout.spinner_dropdown_item,R.id.txtId,statesList);
                stateSpinner.setAdapter(states);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        countrySpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // A country passes only when isAlphabetic accepts the selected text, the same
                    // test isCountryValid applies at save time.
                    if (!InputValidator.isAlphabetic(countrySpinner.getSelectedItem().toString())) {
                        MessageDialog.make(getContext(), hostActivity, "Country Field cannot be empty", MessageDialog.ERROR).show();

                    }
                    isFormValid();
                }
            }
        });
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String selectedState = stateSpinner.getSelectedItem().toString();
                // Cities are looked up by the selected state's text alone, not by country.
                List<String> citiesList = CommonUtils.getCityList(getContext(), selectedState);
                ArrayAdapter<String> cities = new ArrayAdapter<String>(getContext(), R.layout.spinner_dropdown_item,R.id.txtId,citiesList);
                citySpinner.setAdapter(cities);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        stateSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (!InputValidator.isAlphabetic(stateSpinner.getSelectedItem().toString())) {
                        MessageDialog.make(getContext(), hostActivity, "State Field cannot be empty", MessageDialog.ERROR).show();

                    }
                    isFormValid();
                }
            }
        });

        citySpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (!InputValidator.isAlphabetic(citySpinner.getSelectedItem().toString())) {
                        MessageDialog.make(getContext(), hostActivity, "City Field cannot be empty", MessageDialog.ERROR).show();
                    }
                    isFormValid();
                }

            }
        });
        postalCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Both checks run one after the other, so a blank code can show the empty
                    // message and then the invalid message.
                    if (!InputValidator.isNotBlank(postalCodeEdit.getText().toString())) {

                        MessageDialog.make(getContext(), hostActivity, "Postal Code Field cannot be empty", MessageDialog.ERROR).show();
                    } else {
                        postalCodeEdit.setTextColor(getResources().getColor(R.color.text_light_background_primary));

                    }
                    if (!isPostalCodeValid()) {

                        MessageDialog.make(getContext(), hostActivity, "Postal Code is not valid", MessageDialog.ERROR).show();
                    }
                }
                isFormValid();
            }
        });


        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Shows the message whenever the number fails validation; otherwise the text
                    // color is reset.
                    if (!InputValidator.isValidPhoneNumber(phoneEdit.getText().toString())) {
                        MessageDialog.make(getContext(), hostActivity, "Invalid mobile number", MessageDialog.ERROR).show();
                    } else {
                        phoneEdit.setTextColor(getResources().getColor(R.color.text_light_background_primary));

                    }
                }
                // As with the street field, this runs on focus gain as well as loss.
                isFormValid();
            }
        });
    }

    /**
     * Both name checks require text that is non-blank and alphabetic. They test the untrimmed
     * text, while saveAddress stores it trimmed.
     */
    private boolean isFirstNameValid() {
        return InputValidator.isNotBlank(firstNameEdit.getText().toString()) && InputValidator.isAlphabetic(firstNameEdit.getText().toString());
    }

    private boolean isLastNameValid() {
        return InputValidator.isNotBlank(lastNameEdit.getText().toString()) && InputValidator.isAlphabetic(lastNameEdit.getText().toString());
    }

    private boolean isHouseAddressValid() {
        return InputValidator.isNotBlank(houseAddressEdit.getText().toString());
    }

    private boolean isStreetAddressValid() {
        return InputValidator.isNotBlank(streetAddressEdit.getText().toString());
    }

    /**
     * The three spinner checks call toString on getSelectedItem, so they need the spinner to have
     * an adapter with a selected item.
     */
    private boolean isStateValid() {
        return InputValidator.isAlphabetic(stateSpinner.getSelectedItem().toString());
    }

    private boolean isCountryValid() {
        return InputValidator.isAlphabetic(countrySpinner.getSelectedItem().toString());
    }

    private boolean isCityValid() {
        return InputValidator.isAlphabetic(citySpinner.getSelectedItem().toString());
    }

    private boolean isPostalCodeValid() {
        return InputValidator.isValidPostalCode(postalCodeEdit.getText().toString());
    }

    private boolean isPhoneValid() {
        // Besides the number format, the selected country text must equal "USA" exactly and
        // case-sensitively; any other country makes the whole form fail.
        return InputValidator.isValidPhoneNumber(phoneEdit.getText().toString()) && countrySpinner.getSelectedItem().toString().equals("USA");
    }


    /**
     * Short-circuits in field order, so the first failing check skips the rest. The save handler
     * therefore re-runs the checks one by one to report each failure.
     */
    private boolean isFormValid() {
        return isFirstNameValid() &&
                isLastNameValid() &&
                isHouseAddressValid() &&
                isStreetAddressValid() &&
                isCountryValid() &&
                isStateValid() &&
                isCityValid() &&
                isPostalCodeValid() &&
                isPhoneValid();
    }


    private void saveAddress() {
        // Names, country, state, city and postal code are trimmed; the house and both street lines
        // are stored as typed.
        shippingAddress.setFirstName(firstNameEdit.getText().toString().trim());
        shippingAddress.setLastName(lastNameEdit.getText().toString().trim());
        shippingAddress.setHome(houseAddressEdit.getText().toString());
        shippingAddress.setAddress(streetAddressEdit.getText().toString());
        shippingAddress.setAddress1(streetAddress1Edit.getText().toString());
        // The trimmed number gets a +1 prefix, so 5551234567 is stored as +15551234567. If the
        // check fails, shippingAddress keeps whatever phone value it already held.
        if (InputValidator.isValidPhoneNumber(phoneEdit.getText().toString().trim())) {
            shippingAddress.setPhoneNumber("+1" + phoneEdit.getText().toString().trim());
        }
        shippingAddress.setCountry(countrySpinner.getSelectedItem().toString().trim());
        shippingAddress.setState(stateSpinner.getSelectedItem().toString().trim());
        shippingAddress.setCity(citySpinner.getSelectedItem().toString().trim());
        shippingAddress.setZip(postalCodeEdit.getText().toString().trim());

        // Publishes the filled address through the AddressManager singleton for other screens to
        // read.
        AddressManager.getinstance().setsavedAddress(shippingAddress);
    }
}
