/*
 * Holds a signed-up user on a screen asking them to confirm their email before continuing. The
 * stored email from KSPrefs is shown, and the user can resend the confirmation mail, log out, or
 * press the confirm action, which authenticates again with the stored email and password. The
 * listener built in setupAPIListener then reads the stored confirmed-email flag to either route
 * the user to onboarding or show an alert. After a resend the resend link is disabled and hidden,
 * and TimedFadeInTask brings it back 10 seconds later if the fragment is still attached.
 */
package com.welretec.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.welretec.android.R;
import com.welretec.android.activities.KSTourActivity;
import com.welretec.android.api.KSApi;
import com.welretec.android.api.KSApiListener;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.models.KSUser;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;

public class KSConfirmEmailFragment extends KSFragment implements KSButtonClick {

    private static final String TAG = "KSConfirmEmailFragment";

    private TextView logoutTextView;
    private RelativeLayout background;

    private ProgressBar confirmProgress;
    private TextView emailTextView;
    private TextView resendTextView;

    /**
     * Built by setupAPIListener; it must exist before the KSApi below is created, because the api
     * keeps the listener it is given.
     */
    private KSApiListener listener;
    private KSApi api;

    private Activity activity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // We have actionbar menu
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_confirm_email, container, false);

        Context context = getActivity().getApplicationContext();

        this.setupAPIListener();

        api = new KSApi(listener, context, null);

        emailTextView = (TextView) v.findViewById(R.id.fragment_confirm_email);
        emailTextView.setText(KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserEmail, ""));

        background = (RelativeLayout) v.findViewById(R.id.fragment_confirm_bg);
        // Registering a click listener makes the background clickable, so taps on it are consumed
        // here instead of reaching views underneath.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Do nothing
            }
        });

        resendTextView = (TextView) v.findViewById(R.id.fragment_confirm_resend);
        resendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KSUtils.recordEvent(R.string.km_confirm_email_resend, getActivity().getApplicationContext());
                Context context = getActivity().getApplicationContext();
                // The email is read from preferences with a null default, so the request goes out
                // even when no email is stored.
                api.resendConfirmationEmail(KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserEmail, null));

                // Disabling and hiding the link blocks repeated resends until TimedFadeInTask
                // enables and shows it again.
                view.setEnabled(false);

                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                view.setAnimation(anim);
                anim.start();

                new TimedFadeInTask().execute();

                view.setVisibility(View.INVISIBLE);
            }
        });

        logoutTextView = (TextView) v.findViewById(R.id.fragment_confirm_logout);
        logoutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KSUtils.logout(getActivity(), getActivity().getApplicationContext());
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();

        ActionBar bar = this.getSherlockActivity().getSupportActionBar();
        bar.show();
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(false);

        // If the resend link is not currently shown, for instance after a resend, a new delayed
        // fade-in is started so the link comes back.
        if (resendTextView != null) {
            if (!resendTextView.isShown()) {
                new TimedFadeInTask().execute();
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        // Use fragment_confirm_phone menu
        menu.clear();
        inflater.inflate(R.menu.fragment_confirm_phone, menu);
    }

    /**
     * Only the confirm action is handled; it authenticates with the stored email and password and
     * a null second argument, and the result arrives in the listener.
     */
    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.actionlayout_confirm:
                Context context = getActivity().getApplicationContext();
                KSUtils.recordEvent(R.string.km_confirm_email_check, context);
                api.authenticate(KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserEmail, null), null,
                                 KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserPassword, null));

                break;
        }
    }


    public void setupAPIListener() {

        // The context and activity are captured when the listener is built, so callbacks keep
        // using them even if the fragment later detaches; only the onboarding route re-checks
        // getActivity().
        final Context context = getActivity().getApplicationContext();
        final Activity activity = getActivity();

        listener = new KSApiListener() {

            @Override
            public void authenticationRequestSuceeded(KSUser user) {
                // Authentication succeeding is not enough: routing onward depends on the stored
                // confirmed-email flag being true at the moment this callback runs, and false
                // leads to the unconfirmed alert.
                if (KSPrefs.getInstance(context).getBoolForKey(R.string.kPrefsUserConfirmedEmail, false)) {
                    KSUtils.recordEvent(R.string.km_confirm_email_succeeded, activity.getApplicationContext());
                    if (KSConfirmEmailFragment.this.getActivity() != null)
                        KSUtils.routeUserToOnboardingStep(KSConfirmEmailFragment.this.getActivity());

                } else {
                    KSUtils.recordEvent(R.string.km_confirm_email_failed, activity.getApplicationContext());
                    showUnconfirmedAlert();
                }
            }

            @Override
            public void authenticationRequestFailed() {
                KSUtils.recordEvent(R.string.km_confirm_email_failed, activity.getApplicationContext());
                showUnconfirmedAlert();
            }

            @Override
            public void resendConfirmationRequestSucceeded() {
                Toast.makeText(activity, context.getString(R.string.sent_confirmation_email), Toast.LENGTH_LONG).show();
            }

            @Override
            public void resendConfirmationRequestFailed() {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(R.string.problem_sending);
                alert.setMessage(R.string.confirm_email_problem);

                AlertDialog a = alert.create();
                a.show();
            }

        };
    }

    /**
     * Broadcasts the launcher's install-shortcut intent for an icon named "Welretec" that opens
     * KSTourActivity, with the "duplicate" extra set to false.
     */
    public void createShortcut() {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT" );
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Welretec");

        Parcelable icon = Intent.ShortcutIconResource.fromContext(
                getActivity().getApplicationContext(), R.drawable.ic_launcher);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        Intent targetIntent = new Intent(getActivity().getApplicationContext(), KSTourActivity.class);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent);

        getActivity().sendBroadcast(shortcut);
    }

    public void showUnconfirmedAlert() {
        // Alerts need a live activity window, so the call is skipped when the fragment has left
        // its activity.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.email_unconfirmed);
        alert.setMessage(R.string.confirm_email);

        AlertDialog a = alert.create();
        a.show();
    }

    /**
     * Sleeps 10000 ms, 10 seconds, on a background thread, then restores the resend link on the UI
     * thread; an interrupted sleep is logged and the link is still restored early.
     */
    private class TimedFadeInTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(10000);

            } catch (InterruptedException e) {
                KSLog.e(TAG, "Sleep interrupted!", e);
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            // The ten-second wait can outlive the fragment, so the views are touched only while it
            // is still added to an activity.
            if (getActivity() != null && isAdded()) {
                resendTextView.setEnabled(true);

                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                resendTextView.setAnimation(anim);
                resendTextView.setVisibility(View.VISIBLE);
                anim.start();
            }
        }

    }

    /**
     * Shows the progress bar and hides the resend link for 8000 ms, 8 seconds, then hides the bar
     * and shows the link again; each view is null-checked so a missing view is just skipped.
     */
    @SuppressWarnings("unchecked")
    private class ShowProgressSpinnerTask extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {

            if (confirmProgress != null) {
                confirmProgress.setVisibility(View.VISIBLE);
            }
            if (resendTextView != null) {
                resendTextView.setVisibility(View.GONE);
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(8000);

            } catch (InterruptedException e) {
                KSLog.e("KSConfirmPhoneActivity", "InterruptedException during Thread.sleep() in ShowProgressSpinnerTask", e);
            }

            return null;
        }

        protected void onPostExecute(Void result) {

            if (confirmProgress != null) {
                confirmProgress.setVisibility(View.GONE);
            }

            if (resendTextView != null) {
                resendTextView.setVisibility(View.VISIBLE);
            }
        }

    }
}
