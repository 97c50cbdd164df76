/*
 * Runs the app's entry screen, where the user picks sign-up, log-in, Facebook log-in or the tour.
 * Sign-up, log-in and the tour each replace this fragment in the activity's root content view. A
 * Facebook tap locks the three buttons and shows the progress spinner, then KSFacebookHelper
 * reports back through the onFacebookAuth callbacks. On success the Facebook token goes to KSApi,
 * whose listener unlocks the UI and then either routes the user onward or shows an alert. The
 * uiLocked flag is shared by these steps and is saved across rotation. Every lifecycle call is
 * also forwarded to Facebook's UiLifecycleHelper.
 */
package com.welretec.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Session;
import com.facebook.Settings;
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

/**
 * Implements KSFacebookCallback so the helper built in onCreate can report auth results here, and
 * KSButtonClick so clicks reach onButtonClick.
 */
public class KSEntryFragment extends KSFragment implements KSFacebookCallback, KSButtonClick {

    /* Constants */
    private static final String TAG = "KSLoginFragment";

    /* Views */
    private Button signupButton;
    private Button fbButton;
    private Button loginButton;

    /* KSFacebook Auth Helper */
    private KSFacebookHelper facebookHelper;

    /* KSAPI object */
    private KSApi api;

    /* Activity and Context */
    private SherlockFragmentActivity activity;
    /**
     * Application context, set in onActivityCreated; it is still null before then, which
     * getMobileCountryCodeSucceeded checks for.
     */
    private Context context;

    /* Boolean to determine UI and Progress states */
    private boolean uiLocked;

    /* FB UI Lifecycle Helper */
    private UiLifecycleHelper uiHelper;
    
    /* Action Bar object */
    private ActionBar bar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	activity = getSherlockActivity();
	// The helper must be built before the UiLifecycleHelper below, because its statusCallback is
	// handed to that helper.
	facebookHelper = new KSFacebookHelper(activity, this, this);
	// Initialize the UiLifecycleHelper and call onCreate
	uiHelper = new UiLifecycleHelper(getActivity(), facebookHelper.statusCallback);
	// From here on, each lifecycle method of this fragment forwards to uiHelper so the Facebook
	// session follows the fragment's state.
	uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
	super.onResume();
	uiHelper.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View v = inflater.inflate(R.layout.fragment_entry, container, false);
	signupButton = (Button)v.findViewById(R.id.fragment_entry_button_signup);
	fbButton = (Button)v.findViewById(R.id.fragment_entry_button_facebook);
	loginButton = (Button)v.findViewById(R.id.fragment_entry_button_log_in);
	return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	
	bar = getSherlockActivity().getSupportActionBar();
	// The entry screen shows no action bar at all.
	bar.hide();
	bar.setDisplayShowHomeEnabled(false);
	bar.setDisplayShowTitleEnabled(false);
	bar.setDisplayShowCustomEnabled(false);
	
	// Uses the application context, not the activity, for the API client and preferences.
	context = activity.getApplicationContext();

	// The listener from setupApiListener receives the results of calls made through this client,
	// including validateFacebookToken.
	api = new KSApi(setupApiListener(), context, null);

	if (savedInstanceState == null) {
	    // Activity started fresh, set view states accordingly
	    uiLocked = false;
	} else {
	    // Rotation, restore view states accordingly
	    uiLocked = savedInstanceState.getBoolean("uiLocked", false);
	}

	// Sets up the UI so that when the screen first loads, it is clickable
	setUiLockAndProgress(uiLocked);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// Lets a rotation during a Facebook login restore the locked buttons and spinner in
	// onActivityCreated.
	outState.putBoolean("uiLocked", uiLocked);
	uiHelper.onSaveInstanceState(outState);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	uiHelper.onActivityResult(requestCode, resultCode, data);
	// The result is passed both to uiHelper and directly to the active Facebook session.
	Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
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

    @Override
    public void onButtonClick(View v) {
	switch (v.getId()) {

	    case R.id.fragment_entry_button_signup:
		FragmentTransaction ftSignup = activity.getSupportFragmentManager().beginTransaction();
		ftSignup.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		// The four animations are enter, exit, pop-enter and pop-exit; because the transaction is
		// on the back stack, pressing back slides the entry screen back in the reverse direction.
		ftSignup.replace(android.R.id.content, new KSSignupFragment(), "signup");
		ftSignup.addToBackStack(null);
		ftSignup.commit();
		break;
	    
	    case R.id.fragment_entry_button_facebook:
		if (facebookHelper != null) {
		    // Locking first disables the Facebook button, so repeated taps cannot start a second
		    // login. Only a callback below unlocks it again: fail, cancel, or the API validation
		    // result.
		    lockUiAndShowProgress();
		    facebookHelper.performFacebookAuth();
		}
		break;

	    case R.id.fragment_entry_button_log_in:
		FragmentTransaction ftLogin = activity.getSupportFragmentManager().beginTransaction();
		ftLogin.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		ftLogin.replace(android.R.id.content, new KSLoginFragment(), "login");
		ftLogin.addToBackStack(null);
		ftLogin.commit();
		break;
	    
	    case R.id.fragment_entry_tour_button:
		KSTourFragment tour = new KSTourFragment();
		// Opens the tour at its end rather than its first page; the animations slide the opposite
		// way to sign-up and log-in.
		tour.startAtEndOfTour = true;
		FragmentTransaction ftTour = activity.getSupportFragmentManager().beginTransaction();
		ftTour.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
		ftTour.replace(android.R.id.content, tour, "tour");
		// Unlike sign-up and log-in, this transaction is not added to the back stack, so back does
		// not pop it to return here.
		ftTour.commit();
		break;
	}
    }
    
    private KSApiListener setupApiListener() {
	return new KSApiListener() {

	    @Override
	    public void authenticationRequestSuceeded(KSUser user) {
		// Unlocks before routing away, so the buttons are usable again if the user comes back to
		// this screen.
		unlockUiAndHideProgress();
		KSUtils.recordEvent(R.string.km_log_in, activity.getApplicationContext());
		// Call Setup Defaults here so that prefs are set correctly before the home screen loads
		KSPrefs.getInstance(context).setupDefaults();
		KSUtils.routeUserToOnboardingStep(activity);
	    }

	    @Override
	    public void authenticationRequestFailed() {
		KSUtils.recordEvent(R.string.km_log_in_failed, activity.getApplicationContext());
		unlockUiAndHideProgress();
		Crouton.makeText(activity, activity.getString(R.string.couldnt_log_in), Crouton.STYLE_ALERT).show();
	    }

	    @Override
	    public void validateFacebookRequestSucceeded() {
		KSUtils.recordEvent(R.string.km_log_in_facebook, activity.getApplicationContext());
		unlockUiAndHideProgress();
		
		// Reports the app install to Facebook, using the app id from resources.
		Settings.publishInstallAsync(context, context.getString(R.string.facebookAppId));
		
		// Call Setup Defaults here so that prefs are set correctly before the home screen loads
		KSPrefs.getInstance(context).setupDefaults();
		
		KSUtils.routeUserToOnboardingStep(activity);
	    }

	    @Override
	    public void validateFacebookRequestFailed() {
		unlockUiAndHideProgress();
		KSUtils.recordEvent(R.string.km_log_in_failed, activity.getApplicationContext());
		Crouton.makeText(activity, activity.getString(R.string.problem_logging_in_facebook), Crouton.STYLE_ALERT).show();
	    }

	    @Override
	    public void getMobileCountryCodeSucceeded(String countryCode) {
		// The guard skips saving the country code if the callback arrives before onActivityCreated
		// has set context.
		if (context != null) {
		    KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsUserPredeterminedCountryCode, countryCode);
		}
	    }
	};
    }
    
    /**
     * Inverts its argument: a restored uiLocked of true calls toggleUiAndProgress(false), which
     * takes the lock path, and false takes the unlock path.
     */
    private void setUiLockAndProgress(boolean toggleAction) {
	// Determine whether the UI and Progress state should be set to locked or not.
	toggleUiAndProgress(!toggleAction);
    }

    private void toggleUiAndProgress(boolean action) {
	// True unlocks the UI and Hides the Progress, False does the opposite
	if (action) {
	    unlockUiAndHideProgress();
	} else {
	    lockUiAndShowProgress();
	}
    }

    /**
     * Runs on the caller's thread; each button is null-checked because this can run before
     * onCreateView has assigned it.
     */
    private void lockUiAndShowProgress() {
	uiLocked = true;
	if (signupButton != null) {
	    signupButton.setEnabled(false);
	}
	if (fbButton != null) {
	    fbButton.setEnabled(false);
	}
	if (loginButton != null) {
	    loginButton.setEnabled(false);
	}
	if (activity != null) {
	    activity.setSupportProgressBarIndeterminateVisibility(true);
	}
    }

    private void unlockUiAndHideProgress() {
	// Does nothing when the fragment is not visible, so in that case uiLocked and the spinner keep
	// their locked state. runOnUiThread lets API callbacks from any thread call this; it runs at
	// once if already on the UI thread.
	if (activity != null && isVisible()) {
	    activity.runOnUiThread(new Runnable() {
		
		@Override
		public void run() {
		    uiLocked = false;
		    if (signupButton != null) {
			signupButton.setEnabled(true);
		    }
		    if (fbButton != null) {
			fbButton.setEnabled(true);
		    }
		    if (loginButton != null) {
			loginButton.setEnabled(true);
		    }
		    if (activity != null) { 
			activity.setSupportProgressBarIndeterminateVisibility(false);
		    }
		}
	    });
	}
    }

    @Override
    public void onFacebookAuthFail() {
	KSLog.i(TAG, "onFacebookAuthFailed()");
	unlockUiAndHideProgress();
	KSUtils.recordEvent(R.string.km_log_in_failed, activity.getApplicationContext());
	Crouton.makeText(activity, activity.getString(R.string.problem_logging_in_facebook), Crouton.STYLE_ALERT).show();
    }

    @Override
    public void onFacebookAuthCancel() {
	KSLog.i(TAG, "onFacebookAuthCanceled()");
	unlockUiAndHideProgress();
	KSUtils.recordEvent(R.string.km_log_in_failed, activity.getApplicationContext());
	Crouton.makeText(activity, activity.getString(R.string.problem_logging_in_facebook), Crouton.STYLE_ALERT).show();
    }

    @Override
    public void onFacebookAuthSuccess(String fbUserId) {
	if (api != null) {
	    KSLog.i(TAG, "onFacebookAuthSuccess() - calling ksApi.validateFacebookToken() with fbId = " + fbUserId);
	    Session session = Session.getActiveSession();
	    // Sends the Facebook user id and the active session's access token for server validation.
	    // The UI stays locked until validateFacebookRequestSucceeded or
	    // validateFacebookRequestFailed responds.
	    api.validateFacebookToken(fbUserId, session.getAccessToken());
	} else {
	    // Without an API client, the login cannot be validated, so it is treated as a failed
	    // Facebook login.
	    unlockUiAndHideProgress();
	    KSUtils.recordEvent(R.string.km_log_in_failed, activity.getApplicationContext());
	    Crouton.makeText(activity, activity.getString(R.string.problem_logging_in_facebook), Crouton.STYLE_ALERT).show();
	}
    }
}
