/*
 * Shows the order-complete screen and offers sharing. The title shows the guest order's ID when
 * AppState2 marks the order as a guest order, and the session key otherwise, in the same format
 * string. Continue clears the shared checkout state and starts HomeActivity. The drawer icon
 * toggles MainActivity's drawer. The Facebook and Twitter buttons open share composers. The
 * Facebook SDK and CallbackManager are set up in onCreateView, and onActivityResult depends on
 * them, so it assumes the view has been created first.
 */
package com.welretec.android.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.welretec.android.R;
import com.welretec.android.activities.HomeActivity;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.views.MessageDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

public class ConfirmOrderFragment extends BaseFragment {

	/**
	 * Created in onCreateView and used by onActivityResult, so a result that arrives before the
	 * view exists would find it unset.
	 */
	private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	private Button facebookShareButton;
	private Button twitterShareButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater
				.inflate(R.layout.confirm_order, container, false);

		// Runs before the ShareDialog is built below, so the share dialog works against an
		// initialised SDK.
		FacebookSdk.sdkInitialize(activity.getApplicationContext());

	    TextView orderNumberTextView = (TextView) view
				.findViewById(R.id.confirm_order_view_title);
		facebookShareButton = (Button) view.findViewById(R.id.facebook_share);
		twitterShareButton = (Button) view.findViewById(R.id.twitter_share);
		ImageView drawerButton = (ImageView) view
				.findViewById(R.id.confirm_order_drawer_button);
		Button continueButton = (Button) view
				.findViewById(R.id.confirm_order_continue_button);

		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);

		Resources resources = getResources();
		// Guest orders carry their own order object, so its ID fills the placeholder. Signed-in
		// orders show the session key in that slot instead.
		if (AppState2.getInstance().isGuestOrder()) {
			orderNumberTextView.setText(String.format(resources
                    .getString(R.string.print_store_complete_title_order_number),
                    AppState2.getInstance().getGuestOrderId().getOrderID()));
		} else {
			orderNumberTextView.setText(String.format(resources
                    .getString(R.string.print_store_complete_title_order_number),
                    AppState2.getInstance().getSessionKey()));
		}

		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is reset before HomeActivity starts, so the next order begins empty.
				// Debug mode is switched off only after the activity is started.
				AppState2.getInstance().reset();
				final Intent intent = new Intent(activity, HomeActivity.class);
				startActivity(intent);
				AppState2.getInstance().setDebugMode(false);
			}
		});

		drawerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity) getActivity()).toggleDrawer();
			}
		});

		// Facebook share
		facebookShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only network reachability is checked before sharing. The link content is rebuilt
				// on every click.
				if (isFacebookConnected()){
					ShareLinkContent content = new ShareLinkContent.Builder()
							.setContentTitle("WELRETEC")
							.setContentDescription("I just got my photos printed via WELRETEC")
							.setContentUrl(Uri.parse("http://www.photo-prints.example"))
							.build();
					shareDialog.show(content);
				} else {
					showConnectionError();
				}
			}
		});

		// Twitter share
		twitterShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new TweetComposer.Builder(context)
                        .text("Welcome to Welretec").show();
			}
		});

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every result on to the callback manager, so the share dialog started from this
		// fragment can report its outcome.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reports only whether CommonUtils sees a network connection. No Facebook login is checked.
	 */
	Boolean isFacebookConnected(){
		return CommonUtils.isNetworkConnected(activity);
	}

	/**
	 * Shows an error dialog with the localized message asking the user to try again.
	 */
	private void showConnectionError(){
		MessageDialog.create(context, activity,
				getResources().getString(R.string.connection_issue_try_again),
				MessageDialog.TYPE_ERROR).show();
	}

}
