/*
 * Closes a send or print flow: it shows the sent count and one prompt button, whose purpose comes
 * from three stored flags in a fixed order (Facebook like, app rating, tweet, then calendar
 * reminder). onCreateView reads the flags through ObscuredSharedPreferences and stores the chosen
 * step in action. onButtonClick reads action to pick which outside app to open, and writes the
 * matching flag through KSPrefs under the same key name. onActivityCreated uses the fragment
 * arguments "count", "recipients" and "printing" to fill the counts and, for prints, the header
 * and subtitle. The exit button and the back key both restart KSMainActivity in a cleared task.
 */
package com.welretec.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welretec.android.R;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.models.KSRecipient;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;
import com.welretec.android.utils.ObscuredSharedPreferences;
import com.welretec.android.views.KSBoldTextView;
import com.welretec.android.views.KSButton;
import com.welretec.android.views.KSTextView;

import java.util.ArrayList;
import java.util.Calendar;

public class KSProgressCompleteFragment extends KSFragment implements KSButtonClick {
	
	// ================================================================================
	// Constants
	// ================================================================================

    protected static final String TAG = "KSProgressCompleteFragment";
	
	// ================================================================================
	// UI Elements
	// ================================================================================

	private KSTextView sentTextView;
	private KSTextView messageTextView;
	private KSButton reminderButton;
    private KSBoldTextView successHeader;
    private KSTextView successSubtitle;
    private KSButton exitButton;

    /**
     * Step codes stored in action; the inner switch in onButtonClick matches on exactly these four
     * values.
     */
    private final int REMINDER_ACTION_REMINDER = 1;
    private final int REMINDER_ACTION_FB_LIKE = 2;
    private final int REMINDER_ACTION_RATE_APP = 3;
    private final int REMINDER_ACTION_TWEET = 4;

    /**
     * Set once in onCreateView and read only when the prompt button is clicked.
     */
    private int action;
	
	// ================================================================================
	// Lifecycle
	// ================================================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_progress_complete, null);
		
		sentTextView = (KSTextView) view.findViewById(R.id.progress_complete_sent_count_textview);
		messageTextView = (KSTextView) view.findViewById(R.id.progress_complete_care_textview);
		reminderButton = (KSButton) view.findViewById(R.id.progress_complete_reminder_button);
        successHeader = (KSBoldTextView) view.findViewById(R.id.progress_complete_greatjob_textview);
        // This looks up the same id as messageTextView, so both fields refer to one view; for
        // prints, the subtitle set in onActivityCreated replaces the text chosen in onCreateView.
        successSubtitle = (KSTextView) view.findViewById(R.id.progress_complete_care_textview);
        exitButton = (KSButton) view.findViewById(R.id.progress_complete_view_album_button);

        // Wraps the private preferences file named by kPrefsStorage, so every boolean read below
        // goes through ObscuredSharedPreferences.
        SharedPreferences preferences = new ObscuredSharedPreferences(this.getActivity(),
                this.getActivity().getSharedPreferences(
                        (this.getActivity().getString(R.string.kPrefsStorage)), Context.MODE_PRIVATE)
        );

        // Missing keys read as false, so a fresh install starts at the Facebook step.
        boolean fbLiked = preferences.getBoolean(getActivity().getString(R.string.kPrefsFacebookLiked), false);
        boolean rated = preferences.getBoolean(getActivity().getString(R.string.kPrefsHasRatedApp), false);
        boolean tweeted = preferences.getBoolean(getActivity().getString(R.string.kPrefsHasTweeted), false);

		messageTextView.setText(R.string.completion_send_us_love);
        // Five spaces are put in front of the like and tweet labels, whose buttons also get image
        // backgrounds; the rate step keeps the layout's background.
        String like = "     ";

        // Show actions, step by step
        if (!fbLiked) {
            // Only the first unset flag wins, e.g. fbLiked true and rated false picks
            // REMINDER_ACTION_RATE_APP even if tweeted is false.
            action = REMINDER_ACTION_FB_LIKE;
            reminderButton.setBackgroundResource(R.drawable.like);
            reminderButton.setText(like + getString(R.string.completion_facebook_button));
        } else if (!rated) {
            action = REMINDER_ACTION_RATE_APP;
            reminderButton.setText(R.string.completion_rateus_button);
        } else if (!tweeted) {
            action = REMINDER_ACTION_TWEET;
            reminderButton.setBackgroundResource(R.drawable.tweet);
            reminderButton.setText(like + getString(R.string.completion_tweet_button));
        } else {
            // With all three flags true, only the message text changes; the button keeps whatever
            // label the layout gives it.
            action = REMINDER_ACTION_REMINDER;
            messageTextView.setText(R.string.completion_reminder);
        }

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Display the sent count from the progress
		int totalCount = this.getArguments().getInt("count");
		// The same value fills both format slots, so a count of 5 shows as 5 of 5.
		sentTextView.setText(this.getActivity().getString(R.string.sent_n_of_n, totalCount, totalCount));

        // May be null; the loop below guards against that.
        ArrayList<KSRecipient> recipients = this.getArguments().getParcelableArrayList("recipients");
        // Reads false when the argument is absent, which leaves the header, subtitle and exit
        // label as the layout sets them.
        boolean printing = this.getArguments().getBoolean("printing");

        if (printing) {
            boolean isSelf = false;
            boolean isOthers = false;

            successHeader.setText(this.getActivity().getString(R.string.print_completion_others_header));
            exitButton.setText(this.getActivity().getString(R.string.completion_back_to_timeline));  // change button message

            // A null or empty list leaves both flags false, which falls through to the others
            // subtitle.
            if (recipients != null && recipients.size() > 0) {
                long currentUserId = KSUtils.getCurrentUserId(getActivity().getApplicationContext());
                for (KSRecipient recipient : recipients) {
                    // Recipient is the current user
                    if (recipient.getUser() != null && recipient.getUser().userId == currentUserId) {
                        isSelf = true;
                    } else {
                        isOthers = true;
                    }
                }
            }

            // Example: recipients [current user, friend] set both flags, giving the
            // self-and-others subtitle; [current user] alone gives the self subtitle.
            if (isSelf && !isOthers) {
                successSubtitle.setText(this.getActivity().getString(R.string.print_completion_self_subtitle));
            } else if (isSelf && isOthers) {
                successSubtitle.setText(this.getActivity().getString(R.string.print_completion_self_and_others_subtitle));
            } else {
                successSubtitle.setText(this.getActivity().getString(R.string.print_completion_others_subtitle));
            }
        }
	}

    @Override
    public boolean onBackPressed() {
        // Starts the timeline before returning false to the caller in KSFragment.
        this.showTimeline();
        return false;
    }
	
	// ================================================================================
	// Navigation Handling
	// ================================================================================
	
	public void showTimeline() {
		Intent mainActivity = new Intent(this.getActivity().getApplicationContext(), KSMainActivity.class);
		mainActivity.addCategory(Intent.CATEGORY_HOME);
		// CLEAR_TASK only takes effect together with NEW_TASK; it finishes the activities already
		// in the task, leaving KSMainActivity at its root.
		mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		this.getActivity().startActivity(mainActivity);
	}
	
	// ================================================================================
	// Click Handling
	// ================================================================================
	
	@Override
	public void onButtonClick(View view) {
        // Application context used for KSPrefs lookups in every step.
        Context context = getActivity().getApplicationContext();

		switch (view.getId()) {
		case R.id.progress_complete_reminder_button:
            switch (action) {

                case REMINDER_ACTION_REMINDER:
                    // The flag is saved before the calendar editor opens, so it stays set even if
                    // the user cancels there.
                    KSPrefs.getInstance(context).setBoolForKey(R.string.kPrefsReminderSet, true);
                    KSUtils.recordEvent(R.string.km_set_reminder, this.getActivity().getApplicationContext());

                    //add reminder to calendar app
                    Calendar calendar = Calendar.getInstance();

                    Intent calendarEvent = new Intent(Intent.ACTION_EDIT);
                    calendarEvent.setType("vnd.android.cursor.item/event");
                    // The event starts now and ends 60 * 1000 * 5 = 300000 ms, five minutes,
                    // later, repeating weekly through the rrule extra.
                    calendarEvent.putExtra("beginTime", calendar.getTimeInMillis());
                    calendarEvent.putExtra("allDay", false);
                    calendarEvent.putExtra("rrule", "FREQ=WEEKLY");
                    calendarEvent.putExtra("endTime", calendar.getTimeInMillis() + 60 * 1000 * 5);
                    calendarEvent.putExtra("title", this.getActivity().getString(R.string.reminder_message));

                    startActivity(calendarEvent);
                    break;

                case REMINDER_ACTION_FB_LIKE:
                    // The like step is marked done as soon as the link opens, whether or not the
                    // user goes on to like.
                    KSPrefs.getInstance(context).setBoolForKey(R.string.kPrefsFacebookLiked, true);
                    String userAccessToken = KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserFacebookAccessToken, null);
                    KSUtils.recordEvent(R.string.km_liked_on_facebook, this.getActivity().getApplicationContext());

                    // A stored access token picks fb_like_app_url; with no token the plain
                    // fb_like_url is opened.
                    boolean isAutenticated = userAccessToken != null;
                    String facebookLikeUrl = getActivity().getString(R.string.fb_like_url);
                    if (isAutenticated) {
                        facebookLikeUrl = getActivity().getString(R.string.fb_like_app_url);
                    }

                    Intent faceBookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookLikeUrl));
                    getActivity().startActivity(faceBookIntent);
                    break;

                case REMINDER_ACTION_RATE_APP:
                    KSPrefs.getInstance(context).setBoolForKey(R.string.kPrefsHasRatedApp, true);
                    KSUtils.recordEvent(R.string.km_rated_app, this.getActivity().getApplicationContext());

                    // Builds a market link from this app's own package name.
                    Uri marketUri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    getActivity().startActivity(marketIntent);
                    break;

                case REMINDER_ACTION_TWEET:
                    KSPrefs.getInstance(context).setBoolForKey(R.string.kPrefsHasTweeted, true);
                    KSUtils.recordEvent(R.string.km_tweeted_about_us, this.getActivity().getApplicationContext());

                    Intent twitterIntent = new Intent(android.content.Intent.ACTION_SEND);
                    twitterIntent.setType("text/plain");
                    twitterIntent.putExtra(android.content.Intent.EXTRA_TEXT, getActivity().getString(R.string.completion_tweet_text));
                    // The chooser lists every app that accepts text/plain, not just Twitter.
                    getActivity().startActivity(Intent.createChooser(twitterIntent, "Share via"));
                    break;
            }
			break;
		case R.id.progress_complete_view_album_button:
            Log.d(TAG, "Take to the album details");
			
			// Remove All Prior Activities
            Intent mainActivity = new Intent(this.getActivity().getApplicationContext(), KSMainActivity.class);
            // Same restart as showTimeline: a fresh KSMainActivity in a cleared task.
            mainActivity.addCategory(Intent.CATEGORY_HOME);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.getActivity().startActivity(mainActivity);
			break;	
		default:
			break;
		}
	}
}
