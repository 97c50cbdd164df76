/*
 * Takes a phone number, checks and normalises it, then asks the server whether it belongs to an
 * account that can be linked. The flow runs through API callbacks. accountLinkableSucceeded starts
 * either createTransientUser (linkable) or addMobileNumber (not linkable). Success stores the
 * phone and country code in KSPrefs, plus the linking credentials in the transient case, and moves
 * on to the next onboarding step. Each failure closes the progress dialog and shows a sign-up
 * problem alert. The one progress dialog opened on Next stays up across both requests.
 */
package com.welretec.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.welretec.android.R;
import com.welretec.android.api.KSApi;
import com.welretec.android.api.KSApiListener;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.models.KSUser;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;

public class KSAddPhoneFragment extends KSFragment implements KSButtonClick {

    private final static String TAG = "KSAddPhoneFragment";

    private Activity activity;
    private EditText phoneField;
    private TextView logoutTextView;
    /**
     * Created on Next and closed only by a final callback; accountLinkableSucceeded leaves it
     * showing during the follow-up request.
     */
    private ProgressDialog progress;

    private KSApi api;
    private KSApiListener listener;

    /**
     * Set on Next and read later by the callbacks, so they store the number the running requests
     * were sent for.
     */
    private String countryCode;
    private String phoneNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // notify the FragmentManager that we have menu items
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_phone, container, false);

        // get a reference to our views
        phoneField = (EditText) view.findViewById(R.id.fragment_add_phone_field);
        logoutTextView = (TextView) view.findViewById(R.id.fragment_add_phone_log_out);
        // The logout link works without any API call from this screen.
        logoutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KSUtils.logout(getActivity(), getActivity().getApplicationContext());
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();

        ActionBar bar = getSherlockActivity().getSupportActionBar();
        // The bar is shown, but without home, title or custom view.
        bar.show();
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(false);

        Context context = activity.getApplicationContext();
        // The listener must exist before KSApi is built, because its constructor takes the field;
        // in the reverse order it would receive null.
        setupAPIListener();
        api = new KSApi(listener, context, null);

    }

    @Override
    public void onButtonClick(View view) {

        switch (view.getId()) {
            case R.id.actionlayout_next:
                String phone = phoneField.getText().toString();
                // Three checks must pass: isValidPhone on the raw text, then non-null results from
                // the E.164 formatting and from the country-code lookup; otherwise the
                // invalid-number alert appears.
                if (KSUtils.isValidPhone(phone)) {
                    phoneNumber = KSUtils.formatE164(phone);
                    countryCode = KSUtils.getCountryCode(phoneNumber);
                    if (phoneNumber != null && countryCode != null) {
                        // An indeterminate dialog with an empty title; it blocks the screen until
                        // a callback closes it.
                        progress = ProgressDialog.show(activity, "", getString(R.string.please_wait), true);
                        api.isAccountLinkable(phoneNumber, null);
                    }
                    else {
                        showInvalidPhoneNumberAlert();
                    }
                }
                else {
                    showInvalidPhoneNumberAlert();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only this fragment's items show.
        menu.clear();
        inflater.inflate(R.menu.fragment_add_phone, menu);
    }

    private void showInvalidPhoneNumberAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.check_your_phone_number);
        builder.setMessage(R.string.your_country_code_and_number_must_be_valid);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void setupAPIListener() {
        // Requires the fragment to be attached. The application context is captured once for the
        // prefs and events used in the callbacks.
        final Context context = getActivity().getApplicationContext();
        listener = new KSApiListener() {

            @Override
            public void createTransientUserSucceeded(KSUser ksUser) {
                // A response without an auth token counts as failure.
                if (ksUser.authToken != null) {
                    KSLog.d(TAG, "Transient user succeeded");
                    KSUtils.recordEvent(R.string.km_add_phone_number_link_succeeded, context);
                    progress.dismiss();
                    // The linking flag, user id and token are stored so that later steps can
                    // continue the linking.
                    KSPrefs.getInstance(context).setBoolForKey(R.string.kPrefsAccountLinkingInProgress, true);
                    KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsAccountLinkingUserId, String.valueOf(ksUser.userId));
                    KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsAccountLinkingUserAuthToken, String.valueOf(ksUser.authToken));
                    KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsUserPhone, phoneNumber);
                    KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsUserCountryCode, countryCode);
                    // Called after the phone and country code are written.
                    KSPrefs.getInstance(context).setupDefaults();
                    KSUtils.routeUserToOnboardingStep(getActivity());
                }
                else {
                    progress.dismiss();
                    showProblemSigningUpAlert();
                }
            }

            @Override
            public void createTransientUserFailed() {
                KSUtils.recordEvent(R.string.km_add_phone_number_link_failed, context);
                KSLog.d(TAG, "createTransientUserFailed");
                progress.dismiss();
                showProblemSigningUpAlert();
            }

            @Override
            public void accountLinkableSucceeded(boolean linkable) {
                KSUtils.recordEvent(R.string.km_add_phone_number_linkable, context);
                // Linkable creates a transient user for the number; not linkable adds the number
                // to the current account instead.
                if (linkable) {
                    KSLog.d(TAG, "accountLinkableSucceeded - LINKABLE");
                    api.createTransientUser(null, phoneNumber);
                }
                else {
                    KSLog.d(TAG, "accountLinkableSucceeded - NOT LINKABLE");
                    api.addMobileNumber(countryCode, phoneNumber);
                }
            }

            @Override
            public void accountLinkableFailed() {
                KSLog.d(TAG, "accountLinkableFailed");
                progress.dismiss();
                showProblemSigningUpAlert();
            }

            @Override
            public void addMobileNumberSucceeded() {
                KSLog.d(TAG, "addMobileNumberSucceeded");
                KSUtils.recordEvent(R.string.km_add_phone_number_succeeded, context);
                progress.dismiss();
                // Unlike the transient path, no linking keys are written here.
                KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsUserPhone, phoneNumber);
                KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsUserCountryCode, countryCode);
                KSPrefs.getInstance(context).setupDefaults();
                KSUtils.routeUserToOnboardingStep(getActivity());
            }

            @Override
            public void addMobileNumberFailed() {
                KSUtils.recordEvent(R.string.km_add_phone_number_failed, context);
                KSLog.d(TAG, "addMobileNumberFailed");
                progress.dismiss();
                showProblemSigningUpAlert();
            }

        };
    }

    private void showProblemSigningUpAlert() {
        // This adds a sign-up failure event to any event the caller recorded. Example:
        // createTransientUserFailed records the link-failed event and then this one, while
        // accountLinkableFailed records only this one.
        KSUtils.recordEvent(R.string.km_sign_up_failed, activity.getApplicationContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.problem_signing_up);
        builder.setMessage(R.string.problem_creating_account);
        AlertDialog alert = builder.create();
        alert.show();
    }

}
