/*
 * Lets the signed-in user edit their profile, password, photo and notification choices, and log
 * out. Fields are filled from the user preferences in onActivityCreated, and saveSettings collects
 * the checkboxes into notifMap and sends one updateUser request. The listener built by
 * setupApiListener then stores notifMap, and on a phone may chain a linkability check and a
 * transient-user or add-number request before opening the tour. A single ProgressDialog in
 * progress is shared by these steps, and each callback that ends a request dismisses it.
 */
package com.welretec.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gcm.GCMRegistrar;
import com.welretec.android.R;
import com.welretec.android.activities.KSTourActivity;
import com.welretec.android.api.KSApi;
import com.welretec.android.api.KSApiListener;
import com.welretec.android.cache.KSAlbumCache;
import com.welretec.android.cache.KSRecipientCache;
import com.welretec.android.gcm.ServerUtilities;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.models.KSUser;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;
import com.welretec.android.utils.ObscuredSharedPreferences;
import com.welretec.android.views.Crouton;
import com.welretec.android.views.KSBoldTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class KSSettingsFragment extends KSFragment implements KSButtonClick {

    private final String TAG = "KSSettingsFragment";

    private EditText nameField, emailField, numberField, passwordField;

    private CheckBox photosEmailCheck, photosPushCheck, heartsEmailCheck, heartsPushCheck, commentsEmailCheck, commentsPushCheck, announcementsEmailCheck, announcementsPushCheck;

    private TextView pictureButton;

    private ImageView pictureView;

    /**
     * Maps a preference key resource id to a checkbox state; it is created in
     * populateFromPreferences, filled by saveSettings and written into the preferences only after
     * the update succeeds, so it must exist before any save.
     */
    private HashMap<Integer, Boolean> notifMap;

    private SharedPreferences prefs;
    /**
     * Reassigned by each step that starts a request, so it always refers to the dialog of the
     * latest step; callbacks dismiss whatever it holds at that time.
     */
    private ProgressDialog progress;
    private KSApi api;
    private Context context;

    /**
     * Stays null until the options menu is built, which is why the password watcher tests it
     * before use.
     */
    private MenuItem saveMenuItem;

    /**
     * Must match the case in onActivityResult, or picked images are ignored.
     */
    private final int REQUEST_CODE_PICK_IMAGE = 1;
    /**
     * Stays null until an image is picked; updateUser is then given this file, or null for no new
     * picture.
     */
    private File newProfilePic;

    private Button logoutButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without this the host never calls onCreateOptionsMenu, so the save item and saveMenuItem
        // would not exist.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        //UI
        nameField = (EditText) view.findViewById(R.id.fragment_settings_full_name);
        emailField = (EditText) view.findViewById(R.id.fragment_settings_email);
        numberField = (EditText) view.findViewById(R.id.fragment_settings_mobile_number);
        passwordField = (EditText) view.findViewById(R.id.fragment_settings_change_password);

        pictureButton = (TextView) view.findViewById(R.id.fragment_settings_change_picture);
        pictureView = (ImageView) view.findViewById(R.id.fragment_settings_change_picture_imageview);

        photosPushCheck = (CheckBox) view.findViewById(R.id.fragment_settings_notif_photos_push);
        photosEmailCheck = (CheckBox) view.findViewById(R.id.fragment_settings_notif_photos_email);
        heartsPushCheck = (CheckBox) view.findViewById(R.id.fragment_settings_notif_hearts_push);
        heartsEmailCheck = (CheckBox) view.findViewById(R.id.fragment_settings_notif_hearts_email);
        commentsPushCheck = (CheckBox) view.findViewById(R.id.fragment_settings_notif_comments_push);
        commentsEmailCheck = (CheckBox) view.findViewById(R.id.fragment_settings_notif_comments_email);
        announcementsPushCheck = (CheckBox) view.findViewById(R.id.fragment_settings_notif_announcements_push);
        announcementsEmailCheck = (CheckBox) view.findViewById(R.id.fragment_settings_notif_announcements_email);

        logoutButton = (Button) view.findViewById(R.id.fragment_settings_logout);

        //UI -- Set the upper-case password header
        KSBoldTextView changePasswordHeader = (KSBoldTextView) view.findViewById(R.id.change_password_header);
        // The header text is the localised string in upper case with a colon added, so no separate
        // upper-case resource is needed.
        changePasswordHeader.setText(getActivity().getString(R.string.change_password).toUpperCase() + ":");

        //UI -- Add listeners
        passwordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The text can change before the menu exists, for example when onActivityCreated
                // fills in the stored password, so a null item is skipped.
                if (saveMenuItem != null) {
                    // The save item is enabled only for six or more characters: "abcde" (5)
                    // disables it and "abcdef" (6) enables it, the same threshold saveSettings
                    // uses to accept a new password.
                    saveMenuItem.setEnabled(s.length() > 5);
                }

            }
        });

        //Hide the mobile number if not on a mobile device
        if (!KSUtils.isPhone(getActivity().getApplicationContext())) {
            // On a non-phone device both the wrapper and the field are hidden, and the fill,
            // validation and linking steps below also test isPhone, so the number is never read
            // there.
            LinearLayout numWrapper = (LinearLayout) view.findViewById(R.id.mobile_number_wrapper);
            numWrapper.setVisibility(View.GONE);
            numberField.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Must be set before populateFromPreferences and before the API is built, because both use
        // this field.
        context = getActivity();

        ActionBar ab = getSherlockActivity().getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        ab.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.white));
        ab.setCustomView(R.layout.view_ab_custom_title);
        ab.setIcon(R.drawable.ic_launcher);

        TextView title = (TextView) ab.getCustomView().findViewById(R.id.view_ab_title);
        title.setText(R.string.settings);

        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

        prefs = new ObscuredSharedPreferences(getActivity(), getActivity().getSharedPreferences(context.getString(R.string.kPrefsStorage), Context.MODE_PRIVATE));
        populateFromPreferences(prefs);

        // Every result of a request made through api arrives in the listener built below.
        api = new KSApi(setupApiListener(), context, null);

        KSUtils.recordEvent(R.string.km_settings, getActivity().getApplicationContext());

    }

    /**
     * Builds the callbacks for update, linkability, transient-user and add-number requests; each
     * ending callback dismisses progress before continuing.
     */
    private KSApiListener setupApiListener() {

        return new KSApiListener() {

            @Override
            public void signupRequestFailed() {

                progress.dismiss();

                super.signupRequestFailed();
            }

            @Override
            public void signupRequestFailedWithMessage(String message) {

                progress.dismiss();

                super.signupRequestFailedWithMessage(message);

            }

            @Override
            public void signupRequestSucceeded(KSUser ksUser) {

                progress.dismiss();

                KSPrefs prefs = KSPrefs.getInstance(getActivity().getApplicationContext());
                KSUtils.recordEvent(R.string.km_settings_saved, getActivity().getApplicationContext());

                //Update notification preferences
                Iterator<Map.Entry<Integer, Boolean>> it = notifMap.entrySet().iterator();
                // Copies each collected checkbox state into the preferences only now, so a failed
                // update leaves the stored choices unchanged.
                while (it.hasNext()) {
                    Map.Entry<Integer, Boolean> pairs = it.next();
                    prefs.setBoolForKey(pairs.getKey(), pairs.getValue());
                }

                super.signupRequestSucceeded(ksUser);

                Context context = getActivity().getApplicationContext();
                // On a phone the typed number is compared with the stored one to decide whether
                // the number has to be linked or added.
                if (KSUtils.isPhone(context)) {
                    String phoneNumber = numberField.getText().toString();
                    String phoneNumberE164 = KSUtils.formatE164(phoneNumber);

                    // A null stored number makes the test below false, so the flow goes straight
                    // to the timeline.
                    String oldNumber = KSPrefs.getInstance(getActivity().getApplicationContext()).getStringForKey(R.string.kPrefsUserPhone, null);

                    // The comparison is on the E.164 form, so "+1 555 0100" and "+15550100" count
                    // as the same number if formatE164 maps both to one string.
                    if (oldNumber != null && !oldNumber.equalsIgnoreCase(phoneNumberE164)) {

                        // A fresh dialog is shown because the save dialog was dismissed above;
                        // accountLinkableSucceeded or accountLinkableFailed dismisses it.
                        progress = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait), true);

                        api.isAccountLinkable(phoneNumber, null);

                    } else {

                        // The number is unchanged, so the settings screen is replaced by the
                        // timeline and put on the back stack so that Back returns here.
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.none, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_left);
                        ft.replace(android.R.id.content, new KSTimelineFragment());

                        ft.addToBackStack(null);
                        ft.commit();
                    }

                } else {
                    // Send to tour...
                    if (!KSUtils.isPhone(context)
                            && (!KSPrefs.getInstance(context).isEmailConfirmed() && !KSPrefs.getInstance(context).isMobileConfirmed())) {

                        // On a non-phone device the tour opens only when neither the email nor the
                        // mobile number is confirmed; otherwise the screen stays as it is.
                        Intent intent = new Intent(context, KSTourActivity.class);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        getActivity().overridePendingTransition(0, 0);
                    }
                }
            }

            @Override
            public void accountLinkableSucceeded(boolean linkable) {

                //Link the account or add the phone number
                String phoneNumber = numberField.getText().toString();
                // The number is read again from the field, so editing the field while the request
                // is running changes what is linked or added.
                String phoneNumberE164 = KSUtils.formatE164(phoneNumber);
                String countryCode = KSUtils.getCountryCode(phoneNumberE164);

                // A linkable number leads to createTransientUser with the raw number, and an
                // unlinkable one leads to addMobileNumber with the country code.
                if (linkable) {
                    KSLog.d(TAG, "accountLinkableSucceeded - LINKABLE");
                    api.createTransientUser(null, phoneNumber);
                } else {
                    KSLog.d(TAG, "accountLinkableSucceeded - NOT LINKABLE");
                    api.addMobileNumber(countryCode, phoneNumber);
                }
            }

            @Override
            public void accountLinkableFailed() {
                KSLog.d(TAG, "accountLinkableFailed");
                progress.dismiss();
                showProblemUpdatingAccount();
            }

            @Override
            public void createTransientUserSucceeded(KSUser ksUser) {

                // A result without an auth token counts as a failure and shows the same dialog as
                // a failed request.
                if (ksUser.authToken != null) {

                    String phoneNumber = numberField.getText().toString();
                    String phoneNumberE164 = KSUtils.formatE164(phoneNumber);
                    String countryCode = KSUtils.getCountryCode(phoneNumberE164);

                    KSLog.d(TAG, "Transient user succeeded");
                    KSUtils.recordEvent(R.string.km_add_phone_number_link_succeeded, getActivity().getApplicationContext());
                    progress.dismiss();

                    // Records that linking is in progress, together with the transient user's id
                    // and token as strings, for later steps to read.
                    KSPrefs.getInstance(context).setBoolForKey(R.string.kPrefsAccountLinkingInProgress, true);
                    KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsAccountLinkingUserId, String.valueOf(ksUser.userId));
                    KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsAccountLinkingUserAuthToken, String.valueOf(ksUser.authToken));

                    // The new number is stored as unconfirmed, so the tour starts with an
                    // unconfirmed mobile number.
                    KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsUserPhone, phoneNumberE164);
                    KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsUserCountryCode, countryCode);
                    KSPrefs.getInstance(context).setBoolForKey(R.string.kPrefsUserConfirmedMobile, false);

                    // Send to tour...
                    Intent intent = new Intent(context, KSTourActivity.class);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);

                } else {
                    progress.dismiss();
                    showProblemUpdatingAccount();
                }
            }

            @Override
            public void createTransientUserFailed() {

                KSUtils.recordEvent(R.string.km_add_phone_number_link_failed, getActivity().getApplicationContext());
                KSLog.d(TAG, "createTransientUserFailed");
                progress.dismiss();
                showProblemUpdatingAccount();
            }

            @Override
            public void addMobileNumberSucceeded() {

                KSLog.d(TAG, "addMobileNumberSucceeded");
                KSUtils.recordEvent(R.string.km_add_phone_number_succeeded, getActivity().getApplicationContext());
                progress.dismiss();

                //Success!  Save the values
                String phoneNumber = numberField.getText().toString();
                String phoneNumberE164 = KSUtils.formatE164(phoneNumber);
                String countryCode = KSUtils.getCountryCode(phoneNumberE164);

                KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsUserPhone, phoneNumberE164);
                KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsUserCountryCode, countryCode);
                KSPrefs.getInstance(context).setBoolForKey(R.string.kPrefsUserConfirmedMobile, false);

                // Runs after the phone values are stored, before the task is cleared and the tour
                // opens.
                KSPrefs.getInstance(context).setupDefaults();

                // Send to tour...
                Intent intent = new Intent(context, KSTourActivity.class);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            }

            @Override
            public void addMobileNumberFailed() {
                KSUtils.recordEvent(R.string.km_add_phone_number_failed, getActivity().getApplicationContext());
                KSLog.d(TAG, "addMobileNumberFailed");
                progress.dismiss();
                showProblemUpdatingAccount();
            }

        };
    }

    /**
     * Shared by every failing step of the link and add-number chain: it records the failure event
     * and shows a dialog with no buttons.
     */
    private void showProblemUpdatingAccount() {

        KSUtils.recordEvent(R.string.km_sign_up_failed, getActivity().getApplicationContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.oops);
        builder.setMessage(R.string.problem_updating_account);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void populateFromPreferences(SharedPreferences prefs) {

        // Reads from KSPrefs for the context field, so context must already be set; missing keys
        // give empty text.
        nameField.setText(KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserName, ""));
        emailField.setText(KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserEmail, ""));
        passwordField.setText(KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserPassword, ""));

        // The number is filled only where the number field is visible.
        if (KSUtils.isPhone(getActivity().getApplicationContext())) {
            numberField.setText(KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserPhone, ""));
        }

        ImageLoader imgLoader = ImageLoader.getInstance();
        imgLoader.displayImage(KSPrefs.getInstance(context).getUser().profilePicLarge, pictureView);

        // A fresh map on each fill, so earlier collected states are dropped.
        notifMap = new HashMap<Integer, Boolean>();

        // Each notification defaults to checked when its key was never stored.
        photosPushCheck.setChecked(KSPrefs.getInstance(getActivity().getApplicationContext()).getBoolForKey(R.string.kPrefsNotifsAlbumsPush, true));
        photosEmailCheck.setChecked(KSPrefs.getInstance(getActivity().getApplicationContext()).getBoolForKey(R.string.kPrefsNotifsAlbumsEmail, true));

        heartsPushCheck.setChecked(KSPrefs.getInstance(getActivity().getApplicationContext()).getBoolForKey(R.string.kPrefsNotifsHeartsPush, true));
        heartsEmailCheck.setChecked(KSPrefs.getInstance(getActivity().getApplicationContext()).getBoolForKey(R.string.kPrefsNotifsHeartsEmail, true));

        commentsPushCheck.setChecked(KSPrefs.getInstance(getActivity().getApplicationContext()).getBoolForKey(R.string.kPrefsNotifsCommentsPush, true));
        commentsEmailCheck.setChecked(KSPrefs.getInstance(getActivity().getApplicationContext()).getBoolForKey(R.string.kPrefsNotifsCommentsEmail, true));

        announcementsPushCheck.setChecked(KSPrefs.getInstance(getActivity().getApplicationContext()).getBoolForKey(R.string.kPrefsNotifsAnnouncementsPush, true));
        announcementsEmailCheck.setChecked(KSPrefs.getInstance(getActivity().getApplicationContext()).getBoolForKey(R.string.kPrefsNotifsAnnouncementsEmail, true));

    }

    private void saveSettings() {

        // The typed email is read again for validation and the request, so this local copy is not
        // used.
        String phoneNumber = numberField.getText().toString();

        @SuppressWarnings("unused")
        String email = emailField.getText().toString();

        // Hides the keyboard for the email, name and number fields before any message or dialog
        // appears.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(numberField.getWindowToken(), 0);

        // The states are collected before validation, so a failed check still leaves them in
        // notifMap, though nothing stores them until an update succeeds.
        notifMap.put(R.string.kPrefsNotifsAlbumsPush, photosPushCheck.isChecked());
        notifMap.put(R.string.kPrefsNotifsAlbumsEmail, photosEmailCheck.isChecked());

        notifMap.put(R.string.kPrefsNotifsHeartsPush, heartsPushCheck.isChecked());
        notifMap.put(R.string.kPrefsNotifsHeartsEmail, heartsEmailCheck.isChecked());

        notifMap.put(R.string.kPrefsNotifsCommentsPush, commentsPushCheck.isChecked());
        notifMap.put(R.string.kPrefsNotifsCommentsEmail, commentsEmailCheck.isChecked());

        notifMap.put(R.string.kPrefsNotifsAnnouncementsPush, announcementsPushCheck.isChecked());
        notifMap.put(R.string.kPrefsNotifsAnnouncementsEmail, announcementsEmailCheck.isChecked());

        //Validate phone and country code
        if (KSUtils.isPhone(getActivity().getApplicationContext())) {

            // An empty or invalid number shows an alert and stops the save before any request.
            if (phoneNumber == null || phoneNumber.length() == 0 || !KSUtils.isValidPhone(phoneNumber)) {
                Crouton.makeText(getActivity(), context.getString(R.string.your_country_code_and_number_must_be_valid), Crouton.STYLE_ALERT).show();
                return;
            }

            // A second check: formatE164 or getCountryCode returning null also stops the save with
            // the same alert.
            String phoneNumberE164 = KSUtils.formatE164(phoneNumber);
            String countryCodeNumber = KSUtils.getCountryCode(phoneNumber);

            // The country code here comes from the raw number, while the callbacks take it from
            // the E.164 form.
            if (phoneNumberE164 == null || countryCodeNumber == null) {
                Crouton.makeText(getActivity(), context.getString(R.string.your_country_code_and_number_must_be_valid), Crouton.STYLE_ALERT).show();
                return;
            }
        }

        //Check values
        if (nameField.getText().toString().length() != 0 && KSUtils.isValidEmail(emailField.getText().toString())) {

            // An empty name or an invalid email ends the method with no message, no dialog and no
            // request.
            String[] split = nameField.getText().toString().split(" ");
            String firstName = null, lastName = null;

            // With two or more words the first is the first name and the second the last name:
            // "Ann Lee Smith" sends "Ann" and "Lee", and "Smith" is not sent.
            if (split.length > 1) {
                firstName = split[0];
                lastName = split[1];
            } else if (split.length == 1 && "zh".equals(Locale.getDefault().getLanguage())) {
                // For a one-word name in a Chinese locale the first character is the last name and
                // the rest the first name: "王小明" gives "王" and "小明"; a single character gives an
                // empty first name.
                lastName = split[0].substring(0, 1);
                firstName = split[0].substring(1);
            } else if (split.length == 1) {
                // Otherwise a single word is the first name with an empty last name; a name of
                // only spaces splits to an empty array and leaves both null.
                lastName = "";
                firstName = split[0];
            }

            // The stored password is sent unless the field holds more than five characters,
            // matching the save item threshold.
            String password = KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserPassword, "");
            if (passwordField.getText().length() > 5) {
                password = passwordField.getText().toString();
            }

            // The stored email confirmation state is sent along, defaulting to false.
            boolean isEmailPreverified = KSPrefs.getInstance(context).getBoolForKey(R.string.kPrefsUserConfirmedEmail, false);

            // Dismissed by whichever signup callback runs next.
            progress = ProgressDialog.show(getActivity(), "", getString(R.string.saving), true);

            //Clear the image cache
            ImageLoader.getInstance().clearDiscCache();
            // Both image caches are emptied before the update, so images shown afterwards, such as
            // a new profile picture, are loaded again.
            ImageLoader.getInstance().clearMemoryCache();

            //Do update request
            api.updateUser(firstName, lastName, emailField.getText().toString(), null, null, password, isEmailPreverified, newProfilePic, notifMap);
        }

    }

    @Override
    public void onButtonClick(View v) {

        // Dispatches on the clicked view id; ids not listed here do nothing.
        switch (v.getId()) {

            case R.id.actionlayout_save_settings:
                saveSettings();
                break;

            case R.id.fragment_settings_change_picture:
                try {
                    //Pick an image
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    // Any image type may be picked; the result returns to onActivityResult with
                    // REQUEST_CODE_PICK_IMAGE.
                    photoPickerIntent.setType("image/*");

                    startActivityForResult(photoPickerIntent, REQUEST_CODE_PICK_IMAGE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.fragment_settings_logout:

                // Stays up through logout and is dismissed in GCMUnregisterTask.onPostExecute.
                progress = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait), true);

                // Both caches are cleared in the background and nothing here waits for them to
                // finish before logging out.
                new ClearTimelineCacheTask().execute();
                new ClearRecipientsCacheTask().execute();

                //Unregister Facebook
                if (KSPrefs.getInstance(getActivity()).getBoolForKey(R.string.kPrefsUserFacebookLoggedIn, false)) {

                    // For a Facebook login, the GCM unregister and logout run only once the
                    // session callback reports it closed.
                    Session session = Session.getActiveSession();
                    session.addCallback(new Session.StatusCallback() {

                        @Override
                        public void call(Session session, SessionState state, Exception exception) {

                            // The callback may fire for other state changes, so only a closed
                            // session moves on.
                            if (session.isClosed()) {
                                unregisterFromGCMThenLogout();
                            }
                        }

                    });

                    // Close Facebook session
                    session.closeAndClearTokenInformation();

                } else {
                    // Without a Facebook login, unregistering and logout start at once.
                    unregisterFromGCMThenLogout();
                }

                break;
        }
    }

    /**
     * Unregistering runs off the main thread, and its task finishes the logout.
     */
    public void unregisterFromGCMThenLogout() {
        new GCMUnregisterTask().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case REQUEST_CODE_PICK_IMAGE:

                //If a file was selected
                if (data != null) {

                    // A cancelled picker returns null data and is only logged.
                    Uri selectedImage = data.getData();

                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // The query has no projection, and the file path is then read from the media
                    // DATA column of the first row.
                    Cursor cursor = getActivity().getContentResolver().query(data.getData(), null, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                    // Images from this gallery provider are refused with a toast, and no file or
                    // preview is set.
                    if (selectedImage.toString().startsWith("content://com.google.android.gallery3d")) {

                        Toast.makeText(getActivity(), getString(R.string.picasa_not_supported), Toast.LENGTH_SHORT).show();

                    } else {

                        // The path from the DATA column is decoded for the preview and kept as the
                        // file to upload.
                        String fileSrc = cursor.getString(columnIndex);

                        KSLog.d(TAG, "Picture path:" + fileSrc);

                        Bitmap bitmapPreview = BitmapFactory.decodeFile(fileSrc);
                        pictureView.setImageBitmap(bitmapPreview);

                        // Kept until the next save, where updateUser sends it as the new profile
                        // picture.
                        newProfilePic = new File(fileSrc);

                        Log.d(TAG, "New profilePic exists? " + newProfilePic.exists() + ", size:" + newProfilePic.length() + ", path:" + newProfilePic.getAbsolutePath());
                    }

                } else {
                    Log.d(TAG, "Photopicker canceled");
                }

                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_save_settings, menu);
        // Stored so the password watcher can enable or disable the save item.
        saveMenuItem = menu.findItem(R.id.menu_ab_item_save_settings);
        saveMenuItem.setVisible(true);
        // This enables the item's action view, while the watcher enables or disables the menu item
        // itself.
        saveMenuItem.getActionView().setEnabled(true);
    }

    private class GCMUnregisterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // The fragment may be detached before the background work runs, so nothing is done
            // without an activity.
            if (getActivity() != null) {

                final String regId = GCMRegistrar.getRegistrationId(getActivity());
                ServerUtilities.unregister(getActivity().getApplicationContext(), regId);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Dismisses the dialog shown when logout began.
            progress.dismiss();

            // The context field holds the host activity set in onActivityCreated, so the cast
            // gives that activity.
            KSUtils.logout((Activity) context, context.getApplicationContext());

            if (getActivity() != null)
                getActivity().finish();

        }

    }

    private class ClearTimelineCacheTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // The fragment may already be detached, so the album cache is cleared only while an
            // activity exists.
            if (getActivity() != null) {

                KSAlbumCache.getInstance(getActivity().getApplicationContext()).clear();
            }

            return null;
        }
    }

    private class ClearRecipientsCacheTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Clears the recipient cache only while the fragment still has an activity.
            if (getActivity() != null) {
                KSRecipientCache.getInstance(getActivity().getApplicationContext()).clear();
            }

            return null;
        }
    }

}
