/*
 * Runs the phone-confirmation screen: the user types a verification code across three linked input
 * fields, submits it through KSApi, and can resend the code, switch to a different number, or log
 * out. onCreateView builds the API listener before constructing KSApi, reads any pending
 * account-linking state from KSPrefs, and wires the fields so focus moves forward on typing and
 * back on backspace. onActivityCreated then stores the host activity, which the click handlers and
 * dialogs rely on. Each API call shows the shared progress dialog, which the matching listener
 * callback dismisses before it shows an alert or moves the user to the next step.
 */
package com.welretec.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.welretec.android.R;
import com.welretec.android.activities.KSTourActivity;
import com.welretec.android.api.KSApi;
import com.welretec.android.api.KSApiListener;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;
import com.welretec.android.views.KSEditTextBackspace;

/**
 * Acts as the KSButtonClick target for the confirm action and as the backspace callback for field2
 * and field3.
 */
public class KSConfirmPhoneFragment extends KSFragment implements KSButtonClick, KSEditTextBackspace.KSEditTextBackspaceCallback {
	private static final String TAG = "KSConfirmPhoneFragment";

    /**
     * Created in onCreateView around listener, so every result of a call made through it arrives
     * in one of the listener callbacks below.
     */
    private KSApi api;
	/**
	 * Assigned in onActivityCreated, after onCreateView has attached the click handlers that read
	 * it; those handlers only run on user clicks, after both methods have finished.
	 */
	private Activity activity;
	private KSApiListener listener;

    /**
     * Loaded from prefs each time the view is created; when true, validation uses linkableUserId,
     * and a successful validation goes on to linkAccountToCurrentUser.
     */
    private boolean linkableAccountInProgress;
    private String linkableUserId;
    private String linkableUserAuthToken;

	private EditText field1;
	/**
	 * Each of these two fields is paired with the field before it, so a backspace in an empty
	 * field can step back.
	 */
	private KSEditTextBackspace field2, field3;
	private TextView resendCodeTextView;
	private TextView phoneNumberTextView;
	private TextView logoutTextView;
	/**
	 * Shown just before a validate or add-number request and dismissed by the callback; it stays
	 * null until the first request in this fragment.
	 */
	private ProgressDialog progress;
    private ProgressBar confirmProgress;
	private InputMethodManager inputMethodManager;
    private RelativeLayout background;

    /**
     * Digits of all three fields joined in order, for example "1", "2", "3" gives "123"; starts as
     * "" in onCreate.
     */
    private String confirmCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call, onCreateOptionsMenu would not be invoked for this fragment.
		setHasOptionsMenu(true);
        confirmCode = "";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_confirm_phone, container, false);

		// The application context is used for prefs and the API, so neither holds the activity.
		final Context context = getActivity().getApplicationContext();
		// Must run first, because listener is passed into the KSApi constructor on the next line.
		setupAPIListener();
		api = new KSApi(listener, context, null);

		linkableAccountInProgress = KSPrefs.getInstance(context).getBoolForKey(
				R.string.kPrefsAccountLinkingInProgress,
				false);
		linkableUserId = KSPrefs.getInstance(context).getStringForKey(
				R.string.kPrefsAccountLinkingUserId,
				null);
		linkableUserAuthToken = KSPrefs.getInstance(context).getStringForKey(
				R.string.kPrefsAccountLinkingUserAuthToken,
				null);

        phoneNumberTextView = (TextView) view.findViewById(R.id.fragment_confirm_number);
        // Falls back to "" when no phone number is stored.
        phoneNumberTextView.setText(KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserPhone, ""));

        background = (RelativeLayout) view.findViewById(R.id.fragment_confirm_bg);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Intentionally empty: consumes clicks on the background
            }
        });

		resendCodeTextView = (TextView) view.findViewById(R.id.fragment_confirm_resend);
		resendCodeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
                // The current number is only a hint, so the field starts empty, and leaving it
                // empty means "resend to the stored number".
                final EditText resendPhoneEditText = new EditText(activity);
                resendPhoneEditText.setHint(phoneNumberTextView.getText());

                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(R.string.check_your_phone_number)
                        .setMessage(R.string.your_country_code_and_number_must_be_valid)
                        .setView(resendPhoneEditText)
                        .setPositiveButton(R.string.resend, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                String numberFromEditText = resendPhoneEditText.getText().toString();

                                // With an empty entry the code is resent to the number in prefs,
                                // and the spinner task hides the resend link for 8 seconds.
                                if (numberFromEditText == null || numberFromEditText.equals("")) {
                                    KSUtils.recordEvent(R.string.km_confirm_number_resend, activity.getApplicationContext());

                                    // The lookup defaults to null when no phone number is stored.
                                    String mobileNumber = KSPrefs.getInstance(getActivity().getApplicationContext()).getStringForKey(R.string.kPrefsUserPhone, null);
                                    api.resendPhoneVerification(mobileNumber);
                                    new ShowProgressSpinnerTask().execute();
                                } else {
                                    // A non-empty entry is checked first; a valid one is split
                                    // into a country code and an E.164 number and registered as
                                    // the user's new number.
                                    if (KSUtils.isValidPhone(numberFromEditText)) {
                                        // country code
                                        String countryCode = KSUtils.getCountryCode(numberFromEditText);

                                        // formatted number
                                        String numberString = KSUtils.formatE164(numberFromEditText);

                                        // If either derived value is null, no request is sent and
                                        // no progress dialog appears; the dialog simply closes.
                                        if (countryCode != null && numberString != null) {
                                            api.addMobileNumberForUnconfirmedUser(countryCode, numberString);
                                            progress = ProgressDialog.show(activity, "", getString(R.string.please_wait), true);
                                        }
                                    } else {
                                        showInvalidNumberAlert();
                                    }
                                    dialog.dismiss();
                                }
                                KSLog.d("KSConfirmPhoneActivity", "Resend button pressed!");
                            }
                        }
                    )
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();
                        }
                    });
                AlertDialog alert = builder.create();
                alert.show();

                // Disables and fades out the resend link right away; TimedFadeInTask enables it
                // and fades it back in after 10 seconds, which throttles repeated resends.
                view.setEnabled(false);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                view.setAnimation(anim);
                anim.start();

                new TimedFadeInTask().execute();

                // INVISIBLE keeps the link's space in the layout, so the other views do not shift
                // while it is hidden.
                view.setVisibility(View.INVISIBLE);
			}
		});

		logoutTextView = (TextView) view.findViewById(R.id.fragment_confirm_logout);
		logoutTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				KSUtils.logout(getActivity(), getActivity().getApplicationContext());
			}
		});

		field1 = (EditText) view.findViewById(R.id.fragment_confirm_field_1);
		field2 = (KSEditTextBackspace) view.findViewById(R.id.fragment_confirm_field_2);
		field3 = (KSEditTextBackspace) view.findViewById(R.id.fragment_confirm_field_3);

		// setEditTexts receives (current, previous), which links field2 back to field1 and field3
		// back to field2; field1 has no predecessor.
		field2.setCallback(this);
		field2.setEditTexts(field2, field1);
		field3.setCallback(this);
		field3.setEditTexts(field3, field2);

		field1.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
                // Rebuilt from all three fields on every edit, so confirmCode always matches what
                // is on screen.
                confirmCode = field1.getText().toString() + field2.getText().toString() + field3.getText().toString();

                // Moves focus ahead as soon as this field holds a character, so the user can type
                // the code without tapping each field.
                if (field1.getText().length() > 0) {
                    field2.requestFocus();
                }
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
		
		field2.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			    confirmCode = field1.getText().toString() + field2.getText().toString() + field3.getText().toString();
				
				if (field2.getText().length() > 0) {
					field3.requestFocus();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
		
		field3.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
                confirmCode = field1.getText().toString() + field2.getText().toString() + field3.getText().toString();
                // The result of this call is not used.
                field3.getText().length();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
		
		field3.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// When field3 is empty, a DEL moves focus to field2 and selects its text, so the
				// next typed digit replaces it.
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					// field3 is already empty, move focus back to field2
					if (field3.getText().length() == 0) {
						field2.requestFocus();
                        field2.selectAll();
                    }
				}
				// Returning false leaves the key event unconsumed, so the field's normal key
				// handling still runs.
				return false;
			}
		});
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = getActivity();

        // Action bar
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        // Shows the action bar with only its menu items, hiding the home icon, the title and any
        // custom view.
        actionBar.show();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);

		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks the soft keyboard to open for the first code field.
		inputMethodManager.showSoftInput(field1, 1);

        // If the resend link is not on screen when the activity is (re)created, a new 10-second
        // timer brings it back.
        if (resendCodeTextView != null && !resendCodeTextView.isShown()) {
            new TimedFadeInTask().execute();
        }
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any existing items first, so the menu holds only this fragment's entries.
        menu.clear();
        inflater.inflate(R.menu.fragment_confirm_phone, menu);
    }
	
	@Override
	public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.actionlayout_confirm:
            {
                KSUtils.recordEvent(R.string.km_confirm_number_check, activity.getApplicationContext());

                // Read again from the fields at submit time rather than trusting the value kept by
                // the watchers.
                confirmCode = field1.getText().toString() + field2.getText().toString() + field3.getText().toString();

                // During account linking the code is checked against the linked user's id;
                // otherwise it uses the stored kPrefsUserId, which defaults to null.
                if (linkableAccountInProgress) {
                    api.validateMobileCode(
                            linkableUserId,
                            confirmCode
                    );
                    progress = ProgressDialog.show(activity, "", getString(R.string.please_wait), true);
                } else {
                    api.validateMobileCode(
                            KSPrefs.getInstance(getActivity().getApplicationContext()).getStringForKey(R.string.kPrefsUserId, null),
                            confirmCode
                    );
                    progress = ProgressDialog.show(activity, "", getString(R.string.please_wait), true);
                }
                break;
            }
        }
	}
	
	@Override
	public void onBackspace(EditText current, EditText previous) {
		KSLog.d(TAG, "onBackspace with current text: " + current.getText().toString());
		if (current.getText().length() == 0) {
			previous.requestFocus();
            previous.setText("");
		}
	}
	
	/**
	 * Captures the context and activity at the time it is built; the callbacks use these local
	 * copies rather than the activity field.
	 */
	public void setupAPIListener() {
		final Context context = getActivity().getApplicationContext();
		final Activity activity = getActivity();
		
		listener = new KSApiListener() {
			@Override
			public void addMobileNumberForUnconfirmedUserSucceeded() {
				KSLog.d("KSSignUpPhoneNumberActivity", "addMobileNumberForUnconfirmedUserSucceeded");
				KSUtils.recordEvent(R.string.km_add_phone_number_succeeded, activity.getApplicationContext());
				
				// progress is still null if no dialog has been shown from this fragment.
				if (progress != null) {
					progress.dismiss();
				}

				// Hides the resend link for 8 seconds after the new number is accepted, then
				// rereads the stored phone so the label shows the number now saved in prefs.
				new ShowProgressSpinnerTask().execute();

				// update to reflect new number
				phoneNumberTextView.setText(KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserPhone, ""));
			}

			@Override
			public void addMobileNumberForUnconfirmedUserFailed() {
				KSUtils.recordEvent(R.string.km_add_phone_number_failed, activity.getApplicationContext());
				KSLog.d("KSSignUpPhoneNumberActivity", "addMobileNumberForUnconfirmedUserFailed");
				if (progress != null) {
					progress.dismiss();
				}
				showInvalidNumberAlert();
			}
			
			@Override
			public void validateMobileCodeSucceeded() {
				if (progress != null) {
					progress.dismiss();
				}
				// A success callback still depends on the stored confirmation flag; if the flag is
				// not set, the user sees the same alert as after a failed validation.
				if (KSPrefs.getInstance(context).isMobileConfirmed()) {
					// The shortcut is requested before either routing path, so both linking and
					// normal confirmation install it.
					createShortcut();
					
					if (linkableAccountInProgress) {
						// Routing for the linking path waits for
						// linkAccountToCurrentUserSucceeded, which first clears the linking prefs.
						api.linkAccountToCurrentUser(linkableUserId, linkableUserAuthToken);
					} else {
						KSUtils.routeUserToOnboardingStep(getActivity());
					}
				} else {
					showUnconfirmedAlert();
				}

			}
			
			@Override
			public void validateMobileCodeFailed() {
				if (progress != null) {
					progress.dismiss();
				}
				KSUtils.recordEvent(R.string.km_confirm_number_failed, activity.getApplicationContext());
				showUnconfirmedAlert();
			}
			
			@Override
			public void linkAccountToCurrentUserSucceeded() {
				KSUtils.recordEvent(R.string.km_confirm_number_linking_finished, activity.getApplicationContext());
				KSLog.d("KSConfirmPhoneActivity", "linkAccountToCurrentUserSucceeded");
				// Clearing the three linking keys means the next time this screen is built it
				// validates against the user's own id.
				KSPrefs.getInstance(context).setBoolForKey(R.string.kPrefsAccountLinkingInProgress, false);
				KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsAccountLinkingUserId, null);
				KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsAccountLinkingUserAuthToken, null);
				KSUtils.routeUserToOnboardingStep(getActivity());
			}
			
			@Override
			public void linkAccountToCurrentUserFailed() {
				KSUtils.recordEvent(R.string.km_confirm_number_linking_failed, activity.getApplicationContext());
				KSLog.d("KSConfirmPhoneActivity", "linkAccountToCurrentUserFailed");
				// The linking prefs are left set, so the flow is still marked as linking; the
				// dialog has no buttons and closes through back or an outside tap.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.problem_signing_up);
				builder.setMessage(R.string.problem_creating_account);
				AlertDialog alert = builder.create();
				alert.show();
			}

			@Override
            public void resendPhoneVerificationSucceeded() {
                // Uses "" in the message when no number is stored.
                String phone = KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserPhone, "");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.verification_message_sent);
				builder.setMessage(getString(R.string.sent_verification_message_to) + " " + phone);
				AlertDialog alert = builder.create();
				alert.show();
            }

            @Override
            public void resendPhoneVerificationFailed() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.problem_sending);
				builder.setMessage(R.string.problem_sending_verification_message);
				AlertDialog alert = builder.create();
				alert.show();
            }
		};
	}

	public void createShortcut() {
        // Broadcasts the launcher's install-shortcut action; "duplicate" false asks the launcher
        // not to add a second copy, and tapping the shortcut opens KSTourActivity.
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra("duplicate", false);

		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Welretec");
        Parcelable icon = Intent.ShortcutIconResource.fromContext(getActivity().getApplicationContext(), R.drawable.ic_launcher);

        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(getActivity().getApplicationContext(), KSTourActivity.class));

        getActivity().sendBroadcast(shortcutIntent);
    }

	/**
	 * A dialog with only a title and message and no buttons, shown for rejected or failed numbers.
	 */
	public void showInvalidNumberAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.invalid_number);
		builder.setMessage(R.string.not_a_valid_number);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shown both when validation fails and when it succeeds but the mobile number is still not
	 * marked confirmed.
	 */
	public void showUnconfirmedAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.incorrect_phone_code_title);
		builder.setMessage(R.string.incorrect_phone_code_description);
		AlertDialog alert = builder.create();
		alert.show();
	}

    /**
     * Swaps the resend link for the spinner for a fixed 8 seconds; onPreExecute and onPostExecute
     * run on the UI thread, and only the sleep runs in the background. Either view is skipped when
     * it is null.
     */
    private class ShowProgressSpinnerTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            if (confirmProgress != null) {
                confirmProgress.setVisibility(View.VISIBLE);
            }
            if (resendCodeTextView != null) {
                resendCodeTextView.setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // 8 * 1000 ms is 8 seconds; an interruption only logs and ends the wait early.
                Thread.sleep(8 * 1000);
            } catch (InterruptedException e) {
                KSLog.e("KSConfirmPhoneActivity", "InterruptedException during Thread.sleep() in ShowProgressSpinnerTask", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void view) {
            if (confirmProgress != null) {
                confirmProgress.setVisibility(View.GONE);
            }
            if (resendCodeTextView != null) {
                resendCodeTextView.setVisibility(View.VISIBLE);
            }          
        }
    }

    // Task that just sleeps for a period of time then fades in the resend text
    private class TimedFadeInTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // 10 * 1000 ms is 10 seconds, the minimum gap between a tap on the resend link and
                // its return.
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
                KSLog.e(TAG, "Sleep interrupted!", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void view) {
            // After 10 seconds the fragment may have been detached, and getActivity() would then
            // be null when the fade animation is loaded.
            if (getActivity() != null && isAdded()) { // Verify that we're still attached
                resendCodeTextView.setEnabled(true);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                resendCodeTextView.setAnimation(anim);
                resendCodeTextView.setVisibility(View.VISIBLE);
                anim.start();
            }
        }
    }
}
