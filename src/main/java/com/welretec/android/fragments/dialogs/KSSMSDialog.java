/*
 * Shows an editable SMS invite, prefilled with a recipient label and message text, that can only
 * be closed by its own buttons. Send splits the message and sends it to the phone number argument
 * through SmsManager, then reports true to the fragment tagged "addrecipients". Cancel reports
 * false. The flow in KSAddRecipientsDialog waits for one of these results before it clears its
 * pending recipient.
 */
package com.welretec.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;

import com.welretec.android.R;
import com.welretec.android.models.KSRecipient;
import com.welretec.android.views.KSButton;
import com.welretec.android.views.KSEditText;

public class KSSMSDialog extends DialogFragment implements View.OnClickListener{
	private static final String TAG = "KSSMSDialog";
	
	private String recipientName;
	private String phoneNumber;
	private String message;
	private KSRecipient recipient;
	
	private KSEditText recipientEditText;
	private KSEditText messageEditText;
	
	private KSButton cancelButton;
	private KSButton sendButton;
	
	public static KSSMSDialog newInstance(KSRecipient recipient, String recipientName, String phoneNumber, String message) {
		KSSMSDialog dialog = new KSSMSDialog();
		Bundle args = new Bundle();
		args.putParcelable("recipient", recipient);
		args.putString("recipientName", recipientName);
		args.putString("phoneNumber", phoneNumber);
		args.putString("message", message);
		dialog.setArguments(args);
		
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		recipient = (KSRecipient) getArguments().getParcelable("recipient");
		recipientName = getArguments().getString("recipientName");
		phoneNumber = getArguments().getString("phoneNumber");
		message = getArguments().getString("message");
		
		// Back presses and outside taps cannot close the dialog, so closing always goes through a
		// button that reports the outcome.
		setCancelable(false);
		
		setStyle(STYLE_NORMAL, R.style.Theme_Sherlock_Light_Dialog);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.fragment_sms_send, null);
		
		cancelButton = (KSButton)view.findViewById(R.id.fragment_sms_cancel_button);
		sendButton = (KSButton)view.findViewById(R.id.fragment_sms_send_button);
		sendButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		recipientEditText = (KSEditText)view.findViewById(R.id.fragment_sms_send_recipient);
		messageEditText = (KSEditText)view.findViewById(R.id.fragment_sms_send_message);
		
		// The recipient field is for display only; sendSMS uses the phoneNumber argument, not this
		// field's text.
		recipientEditText.setText(recipientName);
		messageEditText.setText(message);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		Dialog dialog = builder.create();
		
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.fragment_sms_cancel_button:
			KSAddRecipientsDialog addRecipientsDialog = (KSAddRecipientsDialog) getActivity().getSupportFragmentManager().findFragmentByTag("addrecipients");
			if(addRecipientsDialog != null && addRecipientsDialog.isAdded()) {
				addRecipientsDialog.smsActionResult(false, recipient);
			}
			getDialog().dismiss();
			break;
		case R.id.fragment_sms_send_button:
			sendSMS();
			break;
		}
	}
	
	public void sendSMS() {
		String message = messageEditText.getText().toString();
		// Despite its name, this local holds the phone number.
		String recipientName = phoneNumber;
		
		// With an empty message or number, the method returns without reporting or dismissing, so
		// the dialog stays open.
		if(message != null && recipientName != null && message.length() > 0 && recipientName.length() > 0) {
			SmsManager sms = SmsManager.getDefault();
			// divideMessage splits long text into SMS-sized parts. No sent or delivery intents are
			// passed, so the code treats the send as done once this call returns.
			sms.sendMultipartTextMessage(recipientName, null, sms.divideMessage(message), null, null);
		}else {
			return;
		}
		
		KSAddRecipientsDialog addRecipientsDialog = (KSAddRecipientsDialog) getActivity().getSupportFragmentManager().findFragmentByTag("addrecipients");
		if(addRecipientsDialog != null && addRecipientsDialog.isAdded()) {
			addRecipientsDialog.smsActionResult(true, recipient);
		}
		
		getDialog().dismiss();
	}
	
}
