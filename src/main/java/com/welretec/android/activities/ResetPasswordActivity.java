/*
 * Lets a user request a password reset link by email. The address is checked when the field loses
 * focus and again on tap, then posted to the PostResetPassword path built by ApiUrlBuilder. The
 * server's reply is a quoted code; each known code shows a banner, and code 0 also clears the
 * field and moves to the login screen after a delay. The canSubmit flag and the button's enabled
 * state together stop a tap from being handled while another is being processed.
 */
package com.welretec.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.welretec.android.R;
import com.welretec.android.network.ApiUrlBuilder;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.utils.InputValidator;
import com.welretec.android.views.MessageDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class ResetPasswordActivity extends BaseActivity {
	/**
	 * Used only for the success banner; every failure message uses MessageDialog.defaultStyle.
	 */
	public static final MessageDialog.AlertStyle confirmBannerStyle = new MessageDialog.AlertStyle(
			2000, R.color.confirm);
	private Button resetButton;
	private EditText emailEdit;
	private ApiUrlBuilder apiUrlBuilder;
	/**
	 * Set false at the start of a tap and back to true on the branches that end by showing a
	 * message.
	 */
	private boolean canSubmit = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password_view);
		resetButton = (Button) findViewById(R.id.reset_password_dialog_reset_button);
		emailEdit = (EditText) findViewById(R.id.reset_password_dialog_email_wrapper);
		ImageView backButton = (ImageView) findViewById(R.id.resetPassword_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts LoginActivity directly, whereas the system back key goes through
				// onBackPressed and the parent stack.
				startActivity(new Intent(ResetPasswordActivity.this,LoginActivity.class));
			}
		});

		emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Filled and valid enables the button. Filled but invalid clears the text and
					// turns the hint red, which shows because the field is now empty. Empty turns
					// the hint red and warns.
					if (InputValidator.isFilled(emailEdit.getText().toString())) {
						if (InputValidator.isValidEmail(emailEdit.getText().toString())) {
							setResetButtonEnabled(true);
						} else {
							MessageDialog.create(context, ResetPasswordActivity.this,
									"Invalid Email", MessageDialog.defaultStyle).show();
							emailEdit.getText().clear();
							emailEdit.setHintTextColor(getResources().
									getColor(R.color.error_red));
							}
						} else {
							emailEdit.setHintTextColor(getResources().
									getColor(R.color.error_red));
							MessageDialog.create(context, ResetPasswordActivity.this,
									"Email Field cannot be empty", MessageDialog.defaultStyle).show();
						}
				} else {
					// On regaining focus the typed text goes back to the primary text colour.
					emailEdit.setTextColor(getResources().getColor(R.color.text_light_background_primary));
				}
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled first so a second tap cannot arrive while this one runs,
				// and canSubmit ignores any tap that still gets through.
				resetButton.setEnabled(false);
				if (canSubmit) {
					canSubmit = false;
					if (InputValidator.isFilled(emailEdit.getText().toString())) {
						// validateEmail sets canSubmit to true and re-enables the button whatever
						// it returns, so the request below goes out with the guard already lifted.
						if (validateEmail()) {
							if (CommonUtils.isNetworkConnected(context)) {
								apiUrlBuilder = new ApiUrlBuilder();
								// The address is appended to the relative path, and buildUrl then
								// turns the path into the full request URL.
								String url = "PostResetPassword?emailAddress=" + emailEdit.getText().toString();
								url = ApiUrlBuilder.buildUrl(url);
								Log.d("Reset Password", "onClick: URL = " + url);
								AsyncHttpClient client = new AsyncHttpClient();
								client.post(ResetPasswordActivity.this, url, null, new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
										String response = new String(responseBody);
										// The body is compared as text including its quote marks,
										// e.g. a body of "1" with quotes selects the
										// not-registered case; any other body matches no case and
										// is only logged.
										switch (response) {
											case "\"0\"":
												MessageDialog.create(context, ResetPasswordActivity.this,
														"Reset link successful sent to your email",
														confirmBannerStyle).show();
												emailEdit.getText().clear();
												Log.d("Reset Password", "onClick: abc = ");
												resetButton.setEnabled(true);
												canSubmit = true;
												navigateToLogin();
												break;
											case "\"1\"":
												MessageDialog.create(context, ResetPasswordActivity.this,
														"Email not registered", MessageDialog.defaultStyle).show();
												canSubmit = true;
												resetButton.setEnabled(true);
												break;
											case "\"2\"":
												MessageDialog.create(context, ResetPasswordActivity.this,
														"Reset Email has already been sent or you have still not confirmed your email", MessageDialog.defaultStyle).show();
												canSubmit = true;
												resetButton.setEnabled(true);
												break;
										}
										Log.d("WELRETEC", "onSuccess: " + response);
									}

									@Override
									public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
										// Only logs; no message is shown to the user.
										Log.d("WELRETEC", "onFailure: ");
									}
								});
							} else {
								MessageDialog.create(context, ResetPasswordActivity.this,
										"You need an active internet connection in order to continue.",
										MessageDialog.defaultStyle).show();
								canSubmit = true;
								resetButton.setEnabled(true);
							}
						}
					} else {
						MessageDialog.create(context, ResetPasswordActivity.this,
								"Email Field cannot be empty", MessageDialog.defaultStyle).show();
						canSubmit = true;
						resetButton.setEnabled(true);
					}
				}
			}
		});
	}

	private void setResetButtonEnabled(boolean enable) {
		resetButton.setEnabled(enable);
	}

	/**
	 * When the format check fails, this clears the field, reddens the hint and returns false. In
	 * both outcomes it sets canSubmit to true and enables the button, so callers do not restore
	 * them.
	 */
	private boolean validateEmail() {
		boolean result = true;
		if (!InputValidator.isValidEmail(emailEdit.getText().toString())) {
			emailEdit.getText().clear();
			emailEdit.setHintTextColor(getResources().getColor(R.color.error_red));
			MessageDialog.create(context, ResetPasswordActivity.this, "Invalid Email", MessageDialog.defaultStyle)
					.show();
			result = false;
		}
		canSubmit = true;
		resetButton.setEnabled(true);
		return result;
	}

	private void navigateToLogin() {
		// postDelayed takes milliseconds, so LoginActivity starts 2000 ms after the success banner
		// is shown.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(ResetPasswordActivity.this, LoginActivity.class));
			}
		}, 2000);
	}

	@Override
	public void onBackPressed() {
		// Starts the parent activity declared in the manifest, together with its own parent stack,
		// instead of the default finish.
		Intent upIntent = NavUtils.getParentActivityIntent(this);
		TaskStackBuilder.create(this)
				.addNextIntentWithParentStack(upIntent)
				.startActivities();
	}
}
