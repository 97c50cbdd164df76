/*
 * Collects a guest's first name, last name, email and phone, checks them with InputValidator, and
 * posts them to the server. Focus listeners warn about each field as the user leaves it. The
 * submit button either sends the details or marks the invalid and empty fields by clearing their
 * text and turning their hint red. On a valid submit, submitGuestDetails copies the guest id, key
 * and order id from the GuestOrderID already in AppState2 into a new model with the entered
 * values. It then stores that model back, sets the PickupOrderSummaryViewFragment flag and posts
 * JSON built from that state.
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
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.welretec.android.R;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.checkout.CheckoutJsonBuilder;
import com.welretec.android.checkout.InstructionLoader;
import com.welretec.android.model.GuestOrderID;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.utils.InputValidator;
import com.welretec.android.views.MessageDialog;

public class Guest_Details extends Fragment {

    private EditText firstNameEdit, lastNameEdit, emailEdit, phoneEdit;
    private Button submitButton;
    private ImageView backButton;
    private ImageView drawerButton;
    /**
     * Set only when the attaching context is an Activity, and null otherwise; it is passed to
     * MessageDialog and InstructionLoader.
     */
    private Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_guestuser_details, container, false);

        firstNameEdit = (EditText) rootView.findViewById(R.id.add_guestuser_details_first_name_edit_text);
        lastNameEdit = (EditText) rootView.findViewById(R.id.add_guestuser_details_second_name_edit_text);
        emailEdit = (EditText) rootView.findViewById(R.id.add_guestuser_details_email_wrapper);
        phoneEdit = (EditText) rootView.findViewById(R.id.add_guestuser_details_phone_edit_text);

        backButton = (ImageView) rootView.findViewById(R.id.add_guestuser_details_back_button);
        drawerButton = (ImageView) rootView.findViewById(R.id.add_guestuser_details_drawer_button);
        submitButton = (Button) rootView.findViewById(R.id.add_guestuser_details_button);

        setupFocusListeners();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the soft keyboard before validation, whichever branch follows.
                CommonUtils.hideKeyboard(getContext());
                if (isFormValid()) {
                    submitGuestDetails();
                } else {
                    // One dialog is shown for the whole form, before the fields are marked one by
                    // one below.
                    MessageDialog.make(getContext(), activity, "All the compulsory fields are not valid", MessageDialog.TYPE_ERROR).show();
                    // A field that has text but fails its check is cleared so that its red hint
                    // becomes visible. An empty field only gets the red hint. Valid fields keep
                    // their text and hint color.
                    if (InputValidator.isNotEmpty(firstNameEdit.getText().toString())) {
                        if (!isFirstNameValid()) {
                            firstNameEdit.getText().clear();
                            firstNameEdit.setHintTextColor(getResources().getColor(R.color.error_red));
                        }
                    } else {
                        firstNameEdit.setHintTextColor(getResources().getColor(R.color.error_red));
                    }
                    if (InputValidator.isNotEmpty(lastNameEdit.getText().toString())) {
                        if (!isLastNameValid()) {
                            lastNameEdit.getText().clear();
                            lastNameEdit.setHintTextColor(getResources().getColor(R.color.error_red));
                        }
                    } else {
                        lastNameEdit.setHintTextColor(getResources().getColor(R.color.error_red));
                    }
                    if (InputValidator.isNotEmpty(emailEdit.getText().toString())) {
                        if (!isEmailValid()) {
                            emailEdit.getText().clear();
                            emailEdit.setHintTextColor(getResources().getColor(R.color.error_red));
                        }
                    } else {
                        emailEdit.setHintTextColor(getResources().getColor(R.color.error_red));
                    }
                    if (InputValidator.isNotEmpty(phoneEdit.getText().toString())) {
                        if (!isPhoneValid()) {
                            phoneEdit.getText().clear();
                            phoneEdit.setHintTextColor(getResources().getColor(R.color.error_red));
                        }
                    } else {
                        phoneEdit.setHintTextColor(getResources().getColor(R.color.error_red));
                    }
                }

            }
        });

        // The cast requires the hosting activity to be a MainActivity.
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).toggleDrawer();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the form by popping the top back-stack entry at once; nothing entered is
                // kept.
                getFragmentManager().popBackStackImmediate();
            }
        });

        return rootView;
    }

    /**
     * Each listener shows a MessageDialog describing the problem when its field loses focus, and
     * resets the text color to the primary color when the field gains focus. The name and email
     * checks report an empty field separately from an invalid one.
     */
    private void setupFocusListeners() {
        firstNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (InputValidator.isNotEmpty(firstNameEdit.getText().toString())) {
                        if (!isFirstNameValid()) {
                            MessageDialog.make(getContext(), activity, "Invalid First name! Enter Alphabets only", MessageDialog.TYPE_ERROR).show();
                        }
                    } else {
                        MessageDialog.make(getContext(), activity, "First name Field cannot be empty", MessageDialog.TYPE_ERROR).show();
                    }
                    isFormValid();
                } else {
                    firstNameEdit.setTextColor(getResources().getColor(R.color.text_light_background_primary));
                }
            }
        });
        lastNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (InputValidator.isNotEmpty(lastNameEdit.getText().toString())) {
                        if (!isLastNameValid()) {
                            MessageDialog.make(getContext(), activity, "Invalid Last name! Enter Alphabets only", MessageDialog.TYPE_ERROR).show();
                        }
                    } else {
                        MessageDialog.make(getContext(), activity, "Last name Field cannot be empty", MessageDialog.TYPE_ERROR).show();
                    }
                    isFormValid();
                } else {
                    lastNameEdit.setTextColor(getResources().getColor(R.color.text_light_background_primary));
                }
            }
        });
        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (InputValidator.isNotEmpty(emailEdit.getText().toString())) {
                        if (!InputValidator.isValidEmail(emailEdit.getText().toString())) {
                            MessageDialog.make(getContext(), activity, "Invalid Email", MessageDialog.TYPE_ERROR).show();
                        }
                    } else {
                        MessageDialog.make(getContext(), activity, "Email Field cannot be empty", MessageDialog.TYPE_ERROR).show();
                    }
                    isFormValid();
                } else {
                    emailEdit.setTextColor(getResources().getColor(R.color.text_light_background_primary));
                }
            }
        });
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Unlike the other fields, an empty phone number gets the same invalid-number
                    // message as a malformed one.
                    if (!InputValidator.isValidPhone(phoneEdit.getText().toString())) {
                        MessageDialog.make(getContext(), activity, "Invalid mobile number", MessageDialog.TYPE_ERROR).show();
                    }
                    isFormValid();
                } else {
                    phoneEdit.setTextColor(getResources().getColor(R.color.text_light_background_primary));
                }
            }
        });
    }

    /**
     * A name counts as valid only when InputValidator finds it both alphabetic and non-empty.
     */
    private boolean isFirstNameValid() {
        return InputValidator.isAlphabetic(firstNameEdit.getText().toString()) && InputValidator.isNotEmpty(firstNameEdit.getText().toString());
    }

    private boolean isLastNameValid() {
        return InputValidator.isAlphabetic(lastNameEdit.getText().toString()) && InputValidator.isNotEmpty(lastNameEdit.getText().toString());
    }

    private boolean isEmailValid() {
        return InputValidator.isValidEmail(emailEdit.getText().toString());
    }

    private boolean isPhoneValid() {
        return InputValidator.isValidPhone(phoneEdit.getText().toString());
    }

    /**
     * Stops at the first field that fails, in field order, so the later validators are not called.
     */
    private boolean isFormValid() {
        return isFirstNameValid() && isLastNameValid() && isEmailValid() && isPhoneValid();
    }

    // Stores the entered guest details and sends them to the server
    private void submitGuestDetails() {

        // A fresh model is built rather than editing the stored one. The guest id, key and order
        // id are carried over, and every social-account id is set to an empty string.
        GuestOrderID model = new GuestOrderID();
        // Requires AppState2 to already hold a GuestOrderID, which is read three times here.
        model.setGuestID(AppState2.getInstance().getGuestOrderId().getGuestID());
        model.setKey(AppState2.getInstance().getGuestOrderId().getKey());
        model.setFacebookID("");
        model.setInstagramID("");
        model.setDropboxID("");
        model.setFlickrID("");
        model.setPinterestID("");
        model.setTwitterID("");
        model.setOrderID(AppState2.getInstance().getGuestOrderId().getOrderID());
        model.setFirstName(firstNameEdit.getText().toString().trim());
        model.setLastName(lastNameEdit.getText().toString().trim());
        model.setEmail(emailEdit.getText().toString().trim());
        model.setPhoneNumber(phoneEdit.getText().toString().trim());
        // The static flag is raised here, before the JSON is built and posted.
        PickupOrderSummaryViewFragment.guestDetailsShown = true;
        // The new model replaces the stored one before getGuestOrderJson runs. That builder
        // receives no arguments, so the entered values reach it only through shared state.
        AppState2.getInstance().setGuestOrderId(model);
        JsonObject json = new CheckoutJsonBuilder().getGuestOrderJson();
        InstructionLoader loader = new InstructionLoader(getContext(), activity);
        // Posts to the guest details endpoint through an InstructionLoader given this fragment's
        // context and activity.
        loader.postJson("https://rest.example/KS//KSQA/GuestDetails", json);
    }

}
