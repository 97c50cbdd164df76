/*
 * Shows a card payment form with name, email, card number, expiry and CVC fields, checks each
 * field when it loses focus, and posts order details when the pay button is tapped. Each focus
 * listener warns about an empty field and then calls updatePayButton, which re-runs all five
 * is...Valid checks, so the button state reflects every field, not just the one that was left. The
 * pay handler sends JSON from CheckoutJsonBuilder through InstructionLoader and then resets the
 * shared AppState2 instance.
 */
package com.welretec.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welretec.android.R;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.checkout.CheckoutJsonBuilder;
import com.welretec.android.checkout.InstructionLoader;
import com.welretec.android.fragments.classes.Stripe_Details;
import com.welretec.android.utils.InputValidator;
import com.welretec.android.views.MessageDialog;

public class PaymentFormActivity extends BaseActivity {
	private Button payButton;
	private EditText fullNameEdit;
	private EditText cardNumberEdit;
	private EditText cvcEdit;
	private EditText emailEdit;
	private EditText expiryMonthEdit;
	/**
	 * Static, so one instance is shared by all objects of this class; each onCreate replaces it
	 * with a new one.
	 */
	private static Stripe_Details stripeDetails;
	/**
	 * Holds this activity for the MessageDialog calls, because inside the anonymous listeners
	 * below "this" refers to the listener, not the activity.
	 */
	private Activity activity2;
	float scaleFactor = 1.0f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_credit_card);
		activity2 = PaymentFormActivity.this;
		stripeDetails = new Stripe_Details();
		payButton = (Button) findViewById(R.id.dialog_credit_card_payment_button);
		fullNameEdit = (EditText) findViewById(R.id.dialog_credit_card_full_name_edit_text);
		cardNumberEdit = (EditText) findViewById(R.id.dialog_credit_card_number_edit_text);
		expiryMonthEdit = (EditText) findViewById(R.id.dialog_credit_card_expiry_month_edit_text);
		emailEdit = (EditText) findViewById(R.id.dialog_credit_card_email_edit_text);
		cvcEdit = (EditText) findViewById(R.id.dialog_credit_card_cvc_edit_text);

		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// submitPaymentDetails builds the order JSON before returning, so the data is read
				// from AppState2 before the reset on the next line clears it.
				submitPaymentDetails();
				AppState2.getInstance().reset();
			}
		});
		setupFocusListeners();
	}

	private void setupFocusListeners() {
		fullNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The equals check ties the event to this field; a zero-length value shows the
				// dialog, but the button update runs in either case.
				if (!hasFocus && fullNameEdit.equals(v)) {
					if (fullNameEdit.getText().toString().length() == 0) {
						MessageDialog.create(context, activity2,
								"Field cannot be empty",
								MessageDialog.defaultStyle).show();
					}
					updatePayButton();
				}
			}
		});
		emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Unlike the other listeners, this one does not compare v with the field, and it
				// checks both emptiness and email format before updating the button.
				if (!hasFocus) {
					if (!InputValidator.isNotEmpty(emailEdit.getText()
							.toString())) {
						MessageDialog.create(context, activity2,
								"Field cannot be empty",
								MessageDialog.defaultStyle).show();
					}
					if (!InputValidator.isValidEmail(emailEdit.getText()
							.toString())) {
						MessageDialog.create(context, activity2,
								"Invalid email", MessageDialog.defaultStyle)
								.show();
					}
					updatePayButton();
				}
			}
		});
		cardNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && cardNumberEdit.equals(v)) {
					if (cardNumberEdit.getText().toString().length() == 0) {
						MessageDialog.create(context, activity2,
								"Field cannot be empty",
								MessageDialog.defaultStyle).show();
					}
					updatePayButton();
				}
			}
		});
		expiryMonthEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus && expiryMonthEdit.equals(v)) {
							if (expiryMonthEdit.getText().toString().length() == 0) {
								MessageDialog.create(context, activity2,
										"Field cannot be empty",
										MessageDialog.defaultStyle).show();
							}
							updatePayButton();
						}
					}
				});
		cvcEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus && cvcEdit.equals(v)) {
							if (cvcEdit.getText().toString().length() == 0) {
								MessageDialog.create(context, activity2,
										"Field cannot be empty",
										MessageDialog.defaultStyle).show();
							}
							updatePayButton();
						}
					}
				});


		// Returning false leaves the editor action unconsumed, so the keyboard's default action
		// still runs.
		cvcEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				return false;
			}
		});
	}

	/**
	 * Only the name uses InputValidator.isValidName; the other four checks below use isFilled.
	 */
	private boolean isNameValid() {
		String userName = fullNameEdit.getText().toString();
		return InputValidator.isValidName(userName);
	}

	private boolean isEmailValid() {
		String email = emailEdit.getText().toString();
		return InputValidator.isFilled(email);
	}

	private boolean isCardNumberValid() {
		String cardNumber = cardNumberEdit.getText().toString();
		return InputValidator.isFilled(cardNumber);

	}

	private boolean isExpiryValid() {
		String expiry = expiryMonthEdit.getText().toString();
		return InputValidator.isFilled(expiry);

	}
	private boolean isCvcValid() {
		String cvc = cvcEdit.getText().toString();
		return InputValidator.isFilled(cvc);

	}


	/**
	 * && stops at the first false result, e.g. if isEmailValid returns false, the card, expiry and
	 * CVC fields are not read at all.
	 */
	private void updatePayButton() {
		payButton.setEnabled(isNameValid() && isEmailValid() && isCardNumberValid()
				&& isExpiryValid() && isCvcValid());
	}
	/**
	 * Reads none of the form fields; the posted body comes entirely from CheckoutJsonBuilder.
	 */
	private void submitPaymentDetails() {
		JsonObject orderDetailsJson = new CheckoutJsonBuilder().getOrderDetailsJson();
		InstructionLoader    instructionLoader = new InstructionLoader(context,this);
		instructionLoader.post("https://api.example/PX/PostDistrictPhotoDetails",orderDetailsJson);
	}

}
