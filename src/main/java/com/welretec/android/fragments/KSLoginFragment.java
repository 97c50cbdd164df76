/*
 * Runs the login screen, which signs a user in either with a login value and password sent to
 * KSApi.authenticate, or through Facebook auth whose result is checked by
 * KSApi.validateFacebookToken. Two flags are shared across the code: uiLocked is set before each
 * request and cleared by the API or Facebook callbacks, and fieldsFull is recomputed from the text
 * watchers. Both flags are saved with the instance state and reapplied when the screen is
 * recreated. On success, preference defaults are set up and the user is sent to the onboarding
 * step. Every lifecycle callback that matters is forwarded to the Facebook UiLifecycleHelper so
 * the session survives pauses, results and recreation.
 */
package com.welretec.android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.welretec.android.R;
import com.welretec.android.api.KSApi;
import com.welretec.android.api.KSApiListener;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.interfaces.KSFacebookCallback;
import com.welretec.android.models.KSUser;
import com.welretec.android.utils.KSFacebookHelper;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;
import com.welretec.android.views.Crouton;

public class KSLoginFragment extends SherlockFragment implements KSFacebookCallback,
        KSButtonClick {
    private static final String TAG = "KSLoginFragment";

    private SherlockFragmentActivity activity;
    private MenuItem loginMenuItem;
    private EditText loginField;
    private EditText passwordField;
    private Button fbButton;
    private Button loginButton;
    /**
     * True only while the login field is non-empty and the password has at least six characters;
     * it enables the login button and the action-bar item.
     */
    private boolean fieldsFull;
    /**
     * True while a login request is in flight; the inputs are disabled and the action item is
     * hidden for as long as it holds.
     */
    private boolean uiLocked;

    private ActionBar bar;
    private Context context;
    private KSApi api;
    private KSFacebookHelper facebookHelper;
    private UiLifecycleHelper uiHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        activity = getSherlockActivity();
        // The fragment is passed twice because it implements both KSFacebookCallback and
        // KSButtonClick; the helper's statusCallback then feeds the UiLifecycleHelper, which must
        // receive onCreate here to restore any Facebook session state.
        facebookHelper = new KSFacebookHelper(activity, this, this);
        uiHelper = new UiLifecycleHelper(getActivity(), facebookHelper.statusCallback);
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // These views are null until this method runs, which is why the UI helpers below
        // null-check each one before touching it.
        loginField = (EditText) view.findViewById(R.id.fragment_login_field_login);
        passwordField = (EditText) view.findViewById(R.id.fragment_login_field_password);
        loginButton = (Button) view.findViewById(R.id.fragment_login_button_log_in);
        fbButton = (Button) view.findViewById(R.id.fragment_login_button_facebook);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The application context is only set here, so it stays null in any callback that arrives
        // before onActivityCreated.
        context = activity.getApplicationContext();
        bar = getSherlockActivity().getSupportActionBar();

        bar.show();
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(false);
        bar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.white));

        // The listener built by setupApiListener reads fragment fields such as activity and
        // context, so it must be created after both are set.
        api = new KSApi(setupApiListener(), context, null);

        // On a fresh start both flags begin false; after recreation, the values written in
        // onSaveInstanceState are read back under the same keys.
        if (savedInstanceState == null) {
            uiLocked = false;
            fieldsFull = false;
        } else {
            uiLocked = savedInstanceState.getBoolean("uiLocked", false);
            fieldsFull = savedInstanceState.getBoolean("fieldsFull", false);
        }

        /*
         * Reset the UI to uiLocked or not. This can happen when restoring the
         * saved instance state of the login screen.
         */
        setUiLockAndProgress(uiLocked);
        setFieldsFull(fieldsFull);
        setTextChangedListeners();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onActivityCreated, or a restored screen would
        // come back unlocked and with its buttons disabled.
        outState.putBoolean("uiLocked", uiLocked);
        outState.putBoolean("fieldsFull", fieldsFull);
        // Forwarding lets the Facebook session state be stored with the fragment's own state.
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_login, menu);
        loginMenuItem = menu.findItem(R.id.menu_ab_item_log_in);

        // The menu can be built after onActivityCreated has applied the flags, so the current lock
        // and fields state is applied to the item again here; until then loginMenuItem is null and
        // the setters skip it.
        loginMenuItem.setVisible(!uiLocked);
        loginMenuItem.getActionView().setEnabled(fieldsFull);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding the result lets the Facebook login flow complete its session after returning
        // from its own activity.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    /* ------------------------------------------ */
    /* ActionListener Methods */
    /* ------------------------------------------ */
    @Override
    public void onButtonClick(View v) {
        // The action-layout item and the form button both lead to the same login path; only the
        // action item also writes a debug log.
        switch (v.getId()) {
        case R.id.actionlayout_log_in:
            onLogInClick();
            KSLog.d(TAG, "onButtonClick() for Action Item LOG IN");
            break;
        case R.id.fragment_login_button_log_in:
            onLogInClick();
            break;
        case R.id.fragment_login_button_facebook:
            if (facebookHelper != null) {
                // The UI is locked before auth starts so the buttons can't start a second attempt;
                // it is unlocked again by onFacebookAuthFail, onFacebookAuthCancel or the API
                // listener.
                lockUiAndShowProgress();
                facebookHelper.performFacebookAuth();
            }
            break;
        }
    }

    private void onLogInClick() {
        // Without a network the method shows an alert and returns before locking the UI, so the
        // form stays usable.
        if (!KSUtils.isNetworkAvailable(context)) {
            Crouton.makeText(activity,
                    activity.getString(R.string.need_active_connection_to_continue),
                    Crouton.STYLE_ALERT).show();
            return;
        }

        lockUiAndShowProgress();
        String mPhone = null;
        String mEmail = null;

        String value = loginField.getText().toString();

        if (KSUtils.isValidEmail(value)) {
            mEmail = value;
        } else {
            mPhone = value;
        }

        // The same km_log_in event is also recorded on success, so one successful attempt records
        // it twice.
        KSUtils.recordEvent(R.string.km_log_in, activity.getApplicationContext());
        api.authenticate(mEmail, mPhone,
                passwordField.getText().toString());
    }

    private void setTextChangedListeners() {
        loginField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Each watcher fires only for its own field, so it reads the other field as well;
                // for example login "x" with password "secret" (six characters) gives true, while
                // "12345" gives false.
                if (s.length() > 0 && passwordField.getText().length() > 5) {
                    setFieldsFull(true);
                } else {
                    setFieldsFull(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 5 && loginField.getText().length() > 0) {
                    setFieldsFull(true);
                } else {
                    setFieldsFull(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /* ------------------------------------------ */
    /* API Listener Methods */
    /* ------------------------------------------ */
    private KSApiListener setupApiListener() {
        // Every result callback unlocks the UI through unlockUiAndHideProgress, which applies its
        // changes via runOnUiThread.
        return new KSApiListener() {

            @Override
            public void authenticationRequestSuceeded(KSUser user) {
                unlockUiAndHideProgress();

                KSUtils.recordEvent(R.string.km_log_in, activity.getApplicationContext());

                // Defaults are set up before routing, so the next screen sees them.
                KSPrefs.getInstance(context).setupDefaults();
                KSUtils.routeUserToOnboardingStep(getActivity());
            }

            @Override
            public void authenticationRequestFailed() {
                KSUtils.recordEvent(R.string.km_log_in_failed, activity.getApplicationContext());

                unlockUiAndHideProgress();

                Crouton.makeText(activity, activity.getString(R.string.couldnt_log_in),
                        Crouton.STYLE_ALERT).show();
            }

            @Override
            public void validateFacebookRequestSucceeded() {
                KSUtils.recordEvent(R.string.km_log_in_facebook, activity.getApplicationContext());

                unlockUiAndHideProgress();

                KSPrefs.getInstance(context).setupDefaults();
                KSUtils.routeUserToOnboardingStep(getActivity());
            }

            @Override
            public void validateFacebookRequestFailed() {
                unlockUiAndHideProgress();
                KSUtils.recordEvent(R.string.km_log_in_failed, activity.getApplicationContext());

                Crouton.makeText(activity,
                        activity.getString(R.string.problem_logging_in_facebook),
                        Crouton.STYLE_ALERT).show();
            }

            @Override
            public void getMobileCountryCodeSucceeded(String countryCode) {
                // The country code is dropped if it arrives while context is still null.
                if (context != null) {
                    KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsUserPredeterminedCountryCode,
                            countryCode);
                }
            }
        };
    }

    /* ------------------------------------------ */
    /* UI Management Methods */
    /* ------------------------------------------ */
    private void setFieldsFull(boolean areFull) {
        // The flag is stored even when no views exist yet, so onCreateOptionsMenu and
        // onSaveInstanceState still see the latest value.
        fieldsFull = areFull;
        if (loginButton != null) {
            loginButton.setEnabled(areFull);
        }
        if (loginMenuItem != null) {
            loginMenuItem.getActionView().setEnabled(areFull);
        }
    }

    /**
     * The argument is inverted: setUiLockAndProgress(true) calls toggleUiAndProgress(false), which
     * locks the UI and shows the progress indicator.
     */
    private void setUiLockAndProgress(boolean locked) {
        toggleUiAndProgress(!locked);
    }

    private void toggleUiAndProgress(boolean hideProgress) {
        if (hideProgress) {
            unlockUiAndHideProgress();
        } else {
            lockUiAndShowProgress();
        }
    }

    /**
     * The lock runs on the calling thread and sets uiLocked at once, unlike the unlock, which
     * posts its work.
     */
    private void lockUiAndShowProgress() {
        uiLocked = true;

        if (loginButton != null) {
            loginButton.setEnabled(false);
        }
        if (fbButton != null) {
            fbButton.setEnabled(false);
        }
        if (loginField != null) {
            loginField.setEnabled(false);
        }
        if (passwordField != null) {
            passwordField.setEnabled(false);
        }
        if (loginMenuItem != null) {
            loginMenuItem.setVisible(false);
        }

        if (activity != null) {
            activity.setSupportProgressBarIndeterminateVisibility(true);
        }
    }

    private void unlockUiAndHideProgress() {
        // When there is no activity or the fragment isn't visible, nothing runs, and uiLocked
        // keeps its true value from the lock.
        if (activity != null && isVisible()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared inside the runnable, so it only becomes false once the
                    // UI thread runs this block.
                    uiLocked = false;

                    if (loginButton != null) {
                        loginButton.setEnabled(true);
                    }
                    if (fbButton != null) {
                        fbButton.setEnabled(true);
                    }
                    if (loginField != null) {
                        loginField.setEnabled(true);
                    }
                    if (passwordField != null) {
                        passwordField.setEnabled(true);
                    }
                    if (loginMenuItem != null) {
                        loginMenuItem.setVisible(true);
                    }

                    if (activity != null) {
                        activity.setSupportProgressBarIndeterminateVisibility(false);
                    }
                }
            });
        }
    }

    /* ------------------------------------------ */
    /* Facebook Methods */
    /* ------------------------------------------ */
    @Override
    public void onFacebookAuthFail() {
        KSLog.i(TAG, "onFacebookAuthFailed()");

        // Failure and cancel are handled the same way: a failed-login event, an unlock and the
        // error dialog.
        KSUtils.recordEvent(R.string.km_log_in_failed, activity.getApplicationContext());
        unlockUiAndHideProgress();
        showFacebookLoginError();
    }

    @Override
    public void onFacebookAuthCancel() {
        KSLog.i(TAG, "onFacebookAuthCanceled()");

        KSUtils.recordEvent(R.string.km_log_in_failed, activity.getApplicationContext());
        unlockUiAndHideProgress();
        showFacebookLoginError();
    }

    @Override
    public void onFacebookAuthSuccess(String fbId) {
        // The Facebook id goes to the API together with the active session's access token; if no
        // api exists yet, the UI is unlocked and the error dialog is shown instead.
        if (api != null) {
            KSLog.i(TAG,
                    "onFacebookAuthSuccess() - calling ksApi.validateFacebookToken() with fbId = "
                            + fbId);
            Session fbSession = Session.getActiveSession();
            api.validateFacebookToken(fbId, fbSession.getAccessToken());
        } else {
            unlockUiAndHideProgress();
            showFacebookLoginError();
        }
    }

    /**
     * Called for every Facebook failure path, and shows a plain dialog with a title and message
     * but no buttons.
     */
    public void showFacebookLoginError() {
        AlertDialog.Builder builder;
        AlertDialog alertDialog;

        // Dialogs need an activity context; the application context has no window token.
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.oops);
        builder.setMessage(R.string.problem_logging_in_facebook);

        alertDialog = builder.create();
        alertDialog.show();
    }
}
