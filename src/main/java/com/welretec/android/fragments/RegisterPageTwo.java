/*
 * Second sign-up page: it holds cascading country, state and city spinners plus postal code and
 * phone fields. Choosing a country loads its states into the state spinner, and choosing a state
 * loads its cities into the city spinner. Each choice is written into the shared SignupModel and
 * stored back into AppState2. Postal code and phone are checked when they lose focus, and those
 * dialogs, like the country one, appear only while the activity reports page 1. The keyboard's
 * Next action on the postal code moves the activity to page 2.
 */
package com.welretec.android.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.welretec.android.R;
import com.welretec.android.activities.SignUpViewActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.model.SignupModel;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.utils.InputValidator;
import com.welretec.android.views.MessageDialog;

import java.util.List;

public class RegisterPageTwo extends KeyboardListenerFragment {
	private Spinner countrySpinner;
	private Spinner stateSpinner;
	private Spinner citySpinner;
	private EditText postalCodeEditText;
	private EditText phoneEditText;
	/**
	 * Shared sign-up state from AppState2. The selection listeners write into it only when it is
	 * not null.
	 */
	private SignupModel signupModel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.register_page_2, container,
				false);

		signupModel = AppState2.getInstance().getSignupModel();
		citySpinner = (Spinner) view
				.findViewById(R.id.dialog_sign_up_city_spinner);

		stateSpinner = (Spinner) view
				.findViewById(R.id.dialog_sign_up_state_spinner);

		countrySpinner = (Spinner) view
				.findViewById(R.id.dialog_sign_up_country_spinner);
		
        // Country names come from CommonUtils. Every spinner uses the same row layout, with
        // R.id.txtId as the text view.
        List<String> countries = CommonUtils.getCountries(context);
		ArrayAdapter<String> countryDataAdapter = new ArrayAdapter<>(context, R.layout.spinner_dropdown_item, R.id.txtId, countries);
		
		//  attaching data adapter to spinner
		countrySpinner.setAdapter(countryDataAdapter);

		postalCodeEditText = (EditText) view
				.findViewById(R.id.dialog_sign_up_postal_code_edit_text);
		phoneEditText = (EditText) view
				.findViewById(R.id.dialog_sign_up_phone_edit_text);
		// Registers the listeners after all views exist and the country adapter is set.
		setupListeners();
		return view;
	}

	private void setupListeners() {
		// Only the emptiness of the selected city is checked. Unlike the country check, there is
		// no page condition.
		citySpinner.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (!InputValidator.isNotEmpty(citySpinner
							.getSelectedItem().toString())) {
						//  City Field cannot be empty
						MessageDialog.create(context, activity,
								"City Field cannot be empty",
								MessageDialog.style).show();
					}
				}
			}

		});
		citySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Stores the selected city label in the model and saves it.
				String country = citySpinner.getSelectedItem().toString();
				if(signupModel!=null)
				{
					signupModel.setCity(country);
					saveSignupModel(signupModel);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		stateSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The state label drives the city list. Replacing the city adapter resets the city
				// spinner to the new list, so the model's city follows whatever the city spinner
				// then reports.
				String country = stateSpinner.getSelectedItem().toString();
				// Cities
                List<String> cities = CommonUtils.getCityList(context, country);
				ArrayAdapter<String> cityDataAdapter = new ArrayAdapter<>(
						context, R.layout.spinner_dropdown_item, R.id.txtId, cities);
				citySpinner.setAdapter(cityDataAdapter);
				if(signupModel!=null)
				{
					// Saves the state after the city list has been rebuilt.
					signupModel.setState(country);
					saveSignupModel(signupModel);
			
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		stateSpinner.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Same emptiness rule as the city, again with no page condition.
					if (!InputValidator.isNotEmpty(stateSpinner
							.getSelectedItem().toString())) {
						//  State Field cannot be empty
						MessageDialog.create(context, activity,
								"State Field cannot be empty",
								MessageDialog.style).show();
					}
				}
			}

		});

		countrySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The selected country label is logged along with each state returned for it.
				String country = countrySpinner.getSelectedItem().toString();
                Log.d("PIXSEND", "Country:" + country);
				//  States
                List<String> states = CommonUtils.getStateList(context, country);
                for (String s:states)
                {    Log.d("PIXSEND","States:" + s);
                }
				ArrayAdapter<String> stateDataAdapter = new ArrayAdapter<String>(context, R.layout.spinner_dropdown_item, R.id.txtId, states);
				// A new state adapter replaces the old list. The state selection and the city list
				// that depends on it are rebuilt through the state listener above.
				stateSpinner.setAdapter(stateDataAdapter);
				if(signupModel!=null)
				{
					// Page three submits only when this stored value equals "USA" exactly.
					signupModel.setCountry(country);
			
					saveSignupModel(signupModel);
			
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		countrySpinner.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// The dialog shows only when the country is empty and page 1 is showing.
					if (!InputValidator.isNotEmpty(countrySpinner
							.getSelectedItem().toString())) {
						//  Country Field cannot be empty
						if (1 == ((SignUpViewActivity) activity)
								.getCurrentPage()) {
							MessageDialog.create(context, activity,
									"Country Field cannot be empty",
									MessageDialog.style).show();
						}
					}
				}
			}

		});

		postalCodeEditText
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							if (InputValidator
									.isNotEmpty(postalCodeEditText.getText()
											.toString())) {
								// As on page one, the page check sits inside the invalid
								// condition. Off page 1 an invalid postal code falls through and
								// is stored.
								if (!isPostalCodeValid()
										&& 1 == ((SignUpViewActivity) activity)
												.getCurrentPage()) {
									//  Postal Code is not valid
									MessageDialog.create(context, activity,
											"Postal Code is not valid",
											MessageDialog.style).show();
								} else {
									// Stores the untrimmed text. Page three checks it again with
									// isValidZipcode.
									signupModel.setZipcode(postalCodeEditText
											.getText().toString());
									saveSignupModel(signupModel);
									
								}
							} else {
								// An empty postal code stores nothing, so the model keeps its
								// earlier value.
								if (1 == ((SignUpViewActivity) activity)
										.getCurrentPage()) {
									// Fields cannot be empty
									MessageDialog
											.create(context,
													activity,
													"Postal Code Field cannot be empty",
													MessageDialog.style).show();
								}
							}
						} else {
							postalCodeEditText
									.setTextColor(getResources()
											.getColor(
													R.color.text_light_background_primary));
						}
					}
				});

		phoneEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Validation here uses the untrimmed text, while the value stored below is
					// trimmed.
					if (!InputValidator.isValidPhone(phoneEditText.getText()
							.toString())
							&& 1 == ((SignUpViewActivity) activity)
									.getCurrentPage()) {
						MessageDialog.create(context, activity,
								"Invalid mobile number", MessageDialog.style)
								.show();
					} else {
						// Both branches store the same trimmed text. So outside the dialog case
						// the number is saved whatever the country; for example, an invalid number
						// entered while page 2 is showing is still stored.
						if (InputValidator.isValidPhone(phoneEditText.getText()
								.toString().trim())
								&& countrySpinner.getSelectedItem().toString()
										.equals("USA")) {
							signupModel.setPhone(phoneEditText.getText()
									.toString().trim());
							saveSignupModel(signupModel);
							
						} else {
							signupModel.setPhone(phoneEditText.getText()
									.toString().trim());
							saveSignupModel(signupModel);
							
						}
					}
				} else {
					// Regaining focus restores the primary text colour.
					phoneEditText
							.setTextColor(getResources()
									.getColor(
											R.color.text_light_background_primary));
				}
			}
		});

		// IME_ACTION_NEXT hides the keyboard, moves to page 2 and is consumed by returning true.
		// Other actions return false and keep their default handling.
		postalCodeEditText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					CommonUtils.hideKeyboard(context);
					((SignUpViewActivity)activity).setCurrentPage(2);
					handled = true;
				}
				return handled;
			}
		});

	}

	/**
	 * Checks the live field text; page three checks the stored copy with the same validator.
	 */
	private boolean isPostalCodeValid() {
		return InputValidator.isValidZipcode(postalCodeEditText.getText()
				.toString());
	}

	/**
	 * The keyboard callbacks take no action on this page.
	 */
	@Override
	public void onKeyboardShown() {

	}

	@Override
	public void onKeyboardHidden() {

	}
	/**
	 * Same null guard as on page one, so a null model never replaces AppState2's copy.
	 */
	private void saveSignupModel(SignupModel model) {
		if (model != null) {
			AppState2.getInstance().setSignupModel(model);
		}
	}
}
