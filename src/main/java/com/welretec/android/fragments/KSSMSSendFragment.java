/*
 * Screen with recipient and message fields and a send button. onActivityCreated hides the action
 * bar and records an analytics event. A send button click only pops the back stack. sendSMS reads
 * both fields, sends the message as multipart SMS when both are filled, then pops the back stack.
 */
package com.welretec.android.fragments;

import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welretec.android.R;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.utils.KSUtils;
import com.welretec.android.views.KSButton;
import com.welretec.android.views.KSEditText;

public class KSSMSSendFragment extends KSFragment implements KSButtonClick {
	
	// ================================================================================
	// Constants
	// ================================================================================

	private static final String TAG = "KSPrintIntroFragment";
	
	// ================================================================================
	// UI Elements
	// ================================================================================

	private KSButton sendButton;
    private KSEditText recipientEditText;
    private KSEditText messageEditText;
	
	// ================================================================================
	// Lifecycle
	// ================================================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with no parent; the three views are looked up from it below.
		View view = inflater.inflate(R.layout.fragment_sms_send, null);
		
		sendButton = (KSButton) view.findViewById(R.id.fragment_sms_send_button);
        recipientEditText = (KSEditText) view.findViewById(R.id.fragment_sms_send_recipient);
        messageEditText = (KSEditText) view.findViewById(R.id.fragment_sms_send_message);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The action bar lookup below goes through getSherlockActivity.
		super.onActivityCreated(savedInstanceState);

		// Hide action bar
		this.getSherlockActivity().getSupportActionBar().hide();

		//Log Print Tutorial Screen View
		KSUtils.recordEvent(R.string.km_print_tutorial, this.getActivity().getApplicationContext());
	}

	// ================================================================================
	// Click Handling
	// ================================================================================

	@Override
	public void onButtonClick(View view) {
		switch (view.getId()) {
		// Pops back to the previous fragment without sending anything.
		case R.id.fragment_sms_send_button:
			// Pop back stack
			this.getActivity().getSupportFragmentManager().popBackStack();
			break;
        default:
            break;
		}
	}

    // ================================================================================
	// SMS Sending
	// ================================================================================

    public void sendSMS() {
        // Reads the current field text at call time; nothing is cached between calls.
        String messageText = messageEditText.getText().toString();
        String recipientText = recipientEditText.getText().toString();

        // If either field is empty, nothing is sent and the fragment stays on screen.
        if (messageText != null && recipientText != null && messageText.length() > 0 && recipientText.length() > 0) {
            SmsManager smsMgr= SmsManager.getDefault();
            // divideMessage splits text longer than one SMS into parts sent together; the null
            // intents mean no sent or delivery callbacks arrive.
            smsMgr.sendMultipartTextMessage(recipientText, null, smsMgr.divideMessage(messageText), null, null);

            //pull back
            this.getActivity().getSupportFragmentManager().popBackStack();
        }

    }
}
