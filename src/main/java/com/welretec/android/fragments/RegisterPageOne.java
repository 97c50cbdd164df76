/*
 * First of three sign-up pages: it collects first name, last name, email and password, and checks
 * each field when it loses focus. Accepted values are written into the SignupModel shared through
 * AppState2 and stored back with saveSignupModel, so the later pages read the same object. Error
 * dialogs appear only while the hosting SignUpViewActivity reports page 0, so focus changes that
 * happen after paging away raise no alerts for this page. The password is stored only once the
 * re-entered copy matches it. The keyboard's Next action on the email field moves the activity to
 * page 1.
 */
package com.welretec.android.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.welretec.android.R;
import com.welretec.android.activities.SignUpViewActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.model.SignupModel;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.utils.InputValidator;
import com.welretec.android.views.MessageDialog;

public class RegisterPageOne extends KeyboardListenerFragment {

	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private EditText emailEditText;
	private EditText passwordEditText;
	private EditText reenterPasswordEditText;
	/**
	 * Shared sign-up state taken from AppState2. The focus listeners below write into it directly.
	 */
	private SignupModel signupModel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.register_page_1, container,
				false);

		// Fetched before setupListeners runs, because every listener writes into this instance.
		signupModel = AppState2.getInstance().getSignupModel();

		firstNameEditText = (EditText) view
				.findViewById(R.id.dialog_sign_up_first_name_edit_text);
		lastNameEditText = (EditText) view
				.findViewById(R.id.dialog_sign_up_second_name_edit_text);
		emailEditText = (EditText) view
				.findViewById(R.id.dialog_sign_up_email_wrapper);
		passwordEditText = (EditText) view
				.findViewById(R.id.dialog_sign_up_password_edit_text);
		reenterPasswordEditText = (EditText) view
				.findViewById(R.id.dialog_sign_up_reenter_password_edit_text);

		// Must run after all five views are looked up, since the listeners read and update those
		// fields.
		setupListeners();

		return view;
	}

	private void setupListeners() {
		firstNameEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On losing focus the text is validated. On gaining focus the branch below only
				// restores the primary text colour.
				if (!hasFocus) {
					if (InputValidator.isNotEmpty(firstNameEditText.getText()
							.toString())) {
						// The page check sits inside the invalid-name condition. So off page 0 an
						// invalid name falls through to the else branch and is still stored. For
						// example, "Ann3" while page 1 is showing is saved without a dialog.
						if (!isFirstNameValid()
								&& 0 == ((SignUpViewActivity) activity)
										.getCurrentPage()) {
							// Firstname isn't valid
							MessageDialog.create(
									context,
									activity,
									"Invalid First name! Enter Alphabets only",
									MessageDialog.style).show();
						} else {
							// Stores the raw text exactly as typed, without trimming.
							signupModel.setFirstName(firstNameEditText
									.getText().toString());
							saveSignupModel(signupModel);
						}
					} else {
						// An empty field stores nothing, so the model keeps whatever first name it
						// held before. The dialog appears only on page 0.
						if (0 == ((SignUpViewActivity) activity)
								.getCurrentPage()) {
							//  FirstName field cannot be empty.
							MessageDialog.create(context, activity,
									"First name Field cannot be empty",
									MessageDialog.style).show();
						}
					}
				} else {
					// Regaining focus resets the text to the primary colour for a light
					// background.
					firstNameEditText
							.setTextColor(getResources()
									.getColor(
											R.color.text_light_background_primary));
				}
			}
		});

		// Same rules as the first-name listener, applied to the last name with isLastNameValid.
		lastNameEditText
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							if (InputValidator.isNotEmpty(lastNameEditText
									.getText().toString())) {
								if (!isLastNameValid()
										&& 0 == ((SignUpViewActivity) activity)
												.getCurrentPage()) {
									// Lastname isn't valid
									MessageDialog
											.create(context,
													activity,
													"Invalid Last name! Enter Alphabets only",
													MessageDialog.style).show();
								} else {
									signupModel.setLastName(lastNameEditText
											.getText().toString());
									saveSignupModel(signupModel);
								}
							} else {
								if (0 == ((SignUpViewActivity) activity)
										.getCurrentPage()) {
									//  LastName field cannot be empty.
									MessageDialog.create(context, activity,
											"Last name Field cannot be empty",
											MessageDialog.style).show();
								}

							}
						} else {
							lastNameEditText
									.setTextColor(getResources()
											.getColor(
													R.color.text_light_background_primary));
						}

					}
				});

		emailEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (InputValidator.isNotEmpty(emailEditText.getText()
							.toString())) {
						// Same pattern as the names, but uses isValidEmail. Off page 0 an invalid
						// address is still stored.
						if (!InputValidator.isValidEmail(emailEditText
								.getText().toString())
								&& 0 == ((SignUpViewActivity) activity)
										.getCurrentPage()) {
							//  Email Address is not valid.
							MessageDialog.create(context, activity,
									"Invalid Email", MessageDialog.style)
									.show();
						} else {
							signupModel.setEmail(emailEditText.getText()
									.toString());
							saveSignupModel(signupModel);
						}
					} else {
						if (0 == ((SignUpViewActivity) activity)
								.getCurrentPage()) {
							//  Email text field cannot be empty.
							MessageDialog.create(context, activity,
									"Email Field cannot be empty",
									MessageDialog.style).show();
						}

					}
				} else {
					emailEditText
							.setTextColor(getResources()
									.getColor(
											R.color.text_light_background_primary));

				}

			}
		});
		passwordEditText
				.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Validation runs only when this view is losing focus and page 0 is
						// showing. Every other case, including losing focus on another page, goes
						// to the colour reset below.
						if (!hasFocus
								&& passwordEditText.equals(v)
								&& 0 == ((SignUpViewActivity) activity)
										.getCurrentPage()) {
							// Checks emptiness first and then length through isPasswordValid.
							// Neither branch stores the password. That happens only in the
							// re-entry listener once the two fields match.
							if (!InputValidator.isNotEmpty(passwordEditText
									.getText().toString())) {
								//  Password cannot be empty.
								MessageDialog.create(context, activity,
										"Password Field cannot be empty",
										MessageDialog.style).show();
							} else if (!isPasswordValid()
									&& 0 == ((SignUpViewActivity) activity)
											.getCurrentPage()) {
								//  Password length must be atleast 8 chars.
								MessageDialog.create(context, activity,
										"Password must be of atleast 8 characters",
										MessageDialog.style).show();
							}
						} else {
							// Also resets the re-entry field's hint colour, so leaving the
							// password field on another page touches both fields.
							reenterPasswordEditText
									.setHintTextColor(getResources()
											.getColor(
													R.color.text_light_background_primary));
							passwordEditText
									.setTextColor(getResources()
											.getColor(
													R.color.text_light_background_primary));
						}
					}
				});

		reenterPasswordEditText
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							reenterPasswordEditText
									.setTextColor(getResources()
											.getColor(
													R.color.text_light_background_primary));
							if (!InputValidator
									.isValidPassword(reenterPasswordEditText
											.getText().toString())
									&& !doPasswordsMatch()) {
								// Passwords doesn't match
							}
						}
						// Leaving the re-entry field compares it with the password field. There is
						// no page check here, so a mismatch shows the dialog whatever page is
						// showing.
						if (!hasFocus) {

							if (!doPasswordsMatch()) {
								//  Please re-confirm your password
								MessageDialog.create(context, activity,
										"Please Re-Confirm Your Password",
										MessageDialog.style).show();
							} else {
								// Stores the re-entered text as the password on a match. For
								// example, "abcdefgh" in both fields saves "abcdefgh". Length is
								// not checked here; page three checks it again before submitting.
								signupModel.setPassword(reenterPasswordEditText
										.getText().toString());
								saveSignupModel(signupModel);
							}

						}
					}
				});

		// Only IME_ACTION_NEXT is handled. Returning true consumes it, so the keyboard's default
		// move to the next field does not happen. Other actions return false and keep their
		// default handling.
		emailEditText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					CommonUtils.hideKeyboard(context);
					((SignUpViewActivity) activity).setCurrentPage(1);
					handled = true;
				}
				return handled;
			}
		});

	}

	/**
	 * True only when the field text is both alphabetic and non-empty, as judged by InputValidator.
	 */
	private boolean isFirstNameValid() {
		if (InputValidator.isAlphabetic(firstNameEditText.getText().toString())
				&& InputValidator.isNotEmpty(firstNameEditText.getText()
						.toString()))
			return true;
		else
			return false;
	}

	/**
	 * Same rule as isFirstNameValid, applied to the last-name field.
	 */
	private boolean isLastNameValid() {
		if (InputValidator.isAlphabetic(lastNameEditText.getText().toString())
				&& InputValidator.isNotEmpty(lastNameEditText.getText()
						.toString()))
			return true;
		else
			return false;
	}

	/**
	 * The length rule itself lives in InputValidator.isPasswordLengthValid. The dialog text names
	 * at least 8 characters.
	 */
	private boolean isPasswordValid() {
		return InputValidator.isPasswordLengthValid(passwordEditText.getText()
				.toString());
	}

	/**
	 * Compares the live text of both password fields. It does not use the stored model value.
	 */
	private boolean doPasswordsMatch() {
		return InputValidator.passwordsMatch(passwordEditText.getText()
				.toString(), reenterPasswordEditText.getText().toString());
	}

	/**
	 * The keyboard callbacks from KeyboardListenerFragment take no action on this page.
	 */
	@Override
	public void onKeyboardShown() {

	}

	@Override
	public void onKeyboardHidden() {

	}
	/**
	 * Skips the store when the model is null, so AppState2 never has its model replaced by null
	 * from here.
	 */
	private void saveSignupModel(SignupModel model) {
		if (model != null) {
			AppState2.getInstance().setSignupModel(model);
		}
	}
}
