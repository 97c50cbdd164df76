/*
 * Last sign-up page: it takes two address lines, shows a tappable privacy notice, and runs the
 * final check and submission. The Sign up handler rechecks the values earlier pages stored in the
 * shared SignupModel, reading only the first address line from this page's view. Each failed check
 * shows its own dialog, so several can stack on one tap. When every check passes, the button is
 * disabled and submitSignup fills the remaining model fields and stores the model in AppState2. It
 * then builds JSON with CheckoutJsonBuilder and posts it through InstructionLoader. Cancel just
 * finishes the host activity.
 */
package com.welretec.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.google.gson.JsonObject;
import com.welretec.android.R;
import com.welretec.android.activities.SignUpViewActivity;
import com.welretec.android.activities.WebViewActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.checkout.CheckoutJsonBuilder;
import com.welretec.android.checkout.InstructionLoader;
import com.welretec.android.model.SignupModel;
import com.welretec.android.utils.InputValidator;
import com.welretec.android.views.MessageDialog;

public class RegisterPageThree extends com.welretec.android.fragments.KeyboardListenerFragment {

    private Button signupButton;
    private Button cancelButton;
    private EditText addressEditText;
    private EditText address2EditText;
    private TextView privacyTextView;

    /**
     * Same shared instance the first two pages write into. The validation below reads their values
     * from here.
     */
    private SignupModel signupModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_page_3, container,
                false);
        // Fetched once when the view is created; later edits on other pages reach it only through
        // the shared object.
        signupModel = AppState2.getInstance().getSignupModel();
        addressEditText = (EditText) view
                .findViewById(R.id.dialog_sign_up_address_edit_text);
        address2EditText = (EditText) view
                .findViewById(R.id.dialog_sign_up_address1_edit_text);
        signupButton = (Button) view.findViewById(R.id.signup_view_signup_button);
        cancelButton = (Button) view.findViewById(R.id.signup_view_cancel_button);
        privacyTextView = (TextView) view
                .findViewById(R.id.dialog_privacy_and_terms);

        // LinkMovementMethod is what routes taps on the text to its ClickableSpan. Without it the
        // span below would never receive onClick.
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Resetting the text with BufferType.SPANNABLE makes getText return a Spannable, which
        // makes the cast on the next line valid.
        privacyTextView.setText(privacyTextView.getText(),
                BufferType.SPANNABLE);
        Spannable mySpannable = (Spannable)privacyTextView.getText();
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens WebViewActivity, passing the page address and the localized privacy-policy
                // title as the "url" and "name" extras.
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("url", "http://www.app-vendor.example/privacy-policy/");
                intent.putExtra("name", context.getResources().getString(R.string.privacy_policy));
                startActivity(intent);
            }
        };
        // The span runs from 0 to the full text length, so a tap anywhere on the notice opens the
        // policy page.
        mySpannable.setSpan(clickableSpan, 0, privacyTextView.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the whole host activity, leaving the sign-up flow.
                activity.finish();
            }
        });

        signupButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The country must equal "USA" exactly. Otherwise a dialog is shown, but the
                // checks below still run. The final gate also requires "USA", so for example
                // "Canada" shows this dialog and never submits.
                if (!signupModel.getCountry().equals("USA"))
                    MessageDialog.create(context, activity, "Fill all the compulsory fields", MessageDialog.style)
                            .show();

                // Each check follows one pattern. An empty value shows "cannot be empty", and a
                // non-empty value that fails its validator shows "has invalid values".
                if (InputValidator.isNotEmpty(signupModel.getFirstName())) {
                    if (!isFirstNameValid())
                        MessageDialog.create(context, activity, "First name field has invalid values",
                                MessageDialog.style).show();
                } else
                    MessageDialog.create(context, activity, "First name field cannot be empty",
                            MessageDialog.style).show();

                if (InputValidator.isNotEmpty(signupModel.getLastName())) {
                    if (!isLastNameValid())
                        MessageDialog.create(context, activity, "Last name Field has invalid values",
                                MessageDialog.style).show();
                } else
                    MessageDialog.create(context, activity, "Last name field cannot be empty",
                            MessageDialog.style).show();

                if (InputValidator.isNotEmpty(signupModel.getEmail())) {
                    if (!isEmailValid())
                        MessageDialog.create(context, activity, "Email field has invalid values",
                                MessageDialog.style).show();
                } else
                    MessageDialog.create(context, activity, "Email field cannot be empty",
                            MessageDialog.style).show();

                // The first address line is read from this page's view, not the model. It gets no
                // dialog; its hint just turns red.
                if (!isAddressValid())
                    addressEditText.setHintTextColor(getResources().getColor(
                            R.color.error_red));

                if (InputValidator.isNotEmpty(signupModel.getZipcode())) {
                    if (!isZipcodeValid())
                        MessageDialog.create(context, activity, "Postal Code field has invalid values",
                                MessageDialog.style).show();
                } else
                    MessageDialog.create(context, activity, "Postal Code field cannot be empty",
                            MessageDialog.style).show();

                // The phone value comes from the model, where page two stores it trimmed.
                if (InputValidator.isNotEmpty(signupModel.getPhone())) {
                    if (!InputValidator.isValidPhone(signupModel.getPhone()))
                        MessageDialog.create(context, activity, "Incorrect mobile number entered",
                                MessageDialog.style).show();
                } else
                    MessageDialog.create(context, activity, "Mobile field cannot be empty",
                            MessageDialog.style).show();

                // The password checked here is the one page one stored after both entries matched.
                // This is where its length is enforced before submitting.
                if (InputValidator.isNotEmpty(signupModel.getPassword())) {
                    if (!isPasswordValid())
                        MessageDialog.create(context, activity, "Password field has invalid values",
                                MessageDialog.style).show();
                } else
                    MessageDialog.create(context, activity, "Password field cannot be empty",
                            MessageDialog.style).show();

                // Repeats every validator in one condition. The name validators include
                // isNotEmpty, so an empty name fails here even though its dialog was already shown
                // above.
                if (signupModel.getCountry().equals("USA")
                        && isFirstNameValid()
                        && isLastNameValid()
                        && isEmailValid()
                        && isAddressValid()
                        && isZipcodeValid()
                        && InputValidator.isValidPhone(signupModel.getPhone())
                        && isPasswordValid()) {
                    // The button starts enabled and only this path toggles it, so it becomes
                    // disabled here and blocks repeat taps while the post is sent.
                    toggleSubmitButton();

                    submitSignup();
                }

            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The notice is hidden when the activity reports the keyboard as visible on resume.
        if(((SignUpViewActivity)activity).isKeyboardVisible()){
            privacyTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Marks all six linked social accounts as not activated (0) with empty IDs before sending.
     */
    private void submitSignup() {
        signupModel.setFacebookActivated(0);
        signupModel.setInstagramActivated(0);
        signupModel.setFlickrActivated(0);
        signupModel.setPinterestActivated(0);
        signupModel.setTwitterActivated(0);
        signupModel.setDropboxActivated(0);
        signupModel.setFacebookID("");
        signupModel.setInstagramID("");
        signupModel.setFlickrID("");
        signupModel.setPinterestID("");
        signupModel.setTwitterID("");
        signupModel.setDropboxID("");
        // The address lines have no focus listeners, so this is where they reach the model. The
        // second line is stored as typed and is never validated.
        signupModel.setAddress1(addressEditText.getText().toString());
        signupModel.setAddress2(address2EditText.getText().toString());

        // The model is stored before the builder, which is given no arguments, is asked for the
        // signup JSON.
        AppState2.getInstance().setSignupModel(signupModel);
        JsonObject object = new CheckoutJsonBuilder().getSignupJson();
        // The request and its response are handled entirely inside InstructionLoader.
        new InstructionLoader(context, activity).post(
                "https://rest-backend.example/api/PostUserDetails",
                object);

    }

    /**
     * Reads the model, not a view. The value is valid only if it is alphabetic and non-empty.
     */
    private boolean isFirstNameValid() {
        if (InputValidator.isAlphabetic(signupModel.getFirstName())
                && InputValidator.isNotEmpty(signupModel.getFirstName()))
            return true;
        else
            return false;
    }

    private boolean isLastNameValid() {
        if (InputValidator.isAlphabetic(signupModel.getLastName())
                && InputValidator.isNotEmpty(signupModel.getLastName()))
            return true;
        else
            return false;
    }

    /**
     * Like the other checks except the address, this validates the stored model value.
     */
    private boolean isEmailValid() {
        return InputValidator.isValidEmail(signupModel.getEmail());
    }

    /**
     * The only check that reads a view instead of the model.
     */
    private boolean isAddressValid() {
        return InputValidator.isNotEmpty(addressEditText.getText().toString());
    }

    private boolean isZipcodeValid() {
        return InputValidator.isValidZipcode(signupModel.getZipcode());
    }

    private boolean isPasswordValid() {
        return InputValidator.isPasswordLengthValid(signupModel.getPassword());
    }

    /**
     * Flips the enabled state, so a second call would re-enable the button.
     */
    private void toggleSubmitButton() {
        if (signupButton.isEnabled()) {
            signupButton.setEnabled(false);
        } else {
            signupButton.setEnabled(true);
        }
    }

    @Override
    public void onKeyboardShown() {

    }

    @Override
    public void onKeyboardHidden() {

    }
}
