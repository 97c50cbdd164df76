/*
 * Shows a searchable list of recipients in a dialog and collects the ones the user picks. The user
 * ticks a recipient by tapping it, which goes through selectContact. Recipients whose chosen
 * detail is a valid phone number are first sent to the server through KSApi, and the listener from
 * setupApiListener may then open a KSSMSDialog. That dialog reports back through smsActionResult.
 * Pending work is tracked in currentSelectedRecipient and the two user-id lists. The Choose button
 * hands selectedContacts and the SMS-delivered ids to the fragment tagged "recipientpicker".
 */
package com.welretec.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welretec.android.R;
import com.welretec.android.api.KSApi;
import com.welretec.android.api.KSApiListener;
import com.welretec.android.cache.KSRecipientCache;
import com.welretec.android.data.KSRecipientStickyListAdapter;
import com.welretec.android.fragments.KSRecipientPickerFragment;
import com.welretec.android.models.KSContactDetail;
import com.welretec.android.models.KSDeviceContact;
import com.welretec.android.models.KSRecipient;
import com.welretec.android.models.KSUser;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;

import java.util.ArrayList;
import java.util.List;

public class KSAddRecipientsDialog extends DialogFragment implements AdapterView.OnItemClickListener{
	
	private static final String TAG = "KSAddRecipientsDialog";
	/**
	 * Values for type. Only RECENT changes behaviour here: it makes a server response add its
	 * recipients to the recent-users cache.
	 */
	public static final int PYL = 1;
	public static final int RECENT = 2;
	
	private KSRecipientPickerFragment recipientPicker;
	private ArrayList<KSRecipient> contacts;
	private ArrayList<KSRecipient> selectedContacts;
	/**
	 * Users already shown the SMS invite while this dialog lives, so the prompt appears at most
	 * once per user. An id is removed only when the SMS is actually sent.
	 */
	private ArrayList<Long> smsPromptedUserIds;
	/**
	 * Users who were sent an invite SMS. On Choose, these ids are copied as strings into the
	 * picker's silentUserIds.
	 */
	private ArrayList<Long> smsDeliveredUserIds;
	private KSRecipientStickyListAdapter adapter;
	private KSApi api;
	/**
	 * The recipient waiting for the addConnections result. Only one is tracked at a time; it is
	 * cleared on failure and after the SMS dialog reports back.
	 */
	private KSRecipient currentSelectedRecipient;
	private ProgressDialog progressDialog;
	private int type;
	private EditText editText;
	private TextWatcher textWatcher;
	private ListView listView;
	
	public KSAddRecipientsDialog() {
	}
	
	/**
	 * Arguments go into the Bundle so onCreate can read them back, including when the framework
	 * recreates the fragment.
	 */
	public static KSAddRecipientsDialog newInstance(ArrayList<KSRecipient> contacts, int type) {
		KSAddRecipientsDialog f = new KSAddRecipientsDialog();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putParcelableArrayList("contacts", contacts);
		f.setArguments(args);
		
	    return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		type = getArguments().getInt("type");
		contacts = getArguments().getParcelableArrayList("contacts");
		
		setStyle(STYLE_NO_TITLE, R.style.Theme_Sherlock_Light_Dialog);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The selection starts empty each time the dialog is built.
		selectedContacts = new ArrayList<KSRecipient>();
		// The picker may be null; Choose then only dismisses.
		recipientPicker = ((KSRecipientPickerFragment) getActivity().getSupportFragmentManager().findFragmentByTag("recipientpicker"));
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout customView = (LinearLayout)inflater.inflate(R.layout.dialog_add_recipient, null);
		
		editText = (EditText)customView.findViewById(R.id.dialog_add_recipients_search);
		textWatcher = new KSRecipientTextWatcher();
		editText.addTextChangedListener(textWatcher);
		
		listView = (ListView)customView.findViewById(R.id.dialog_add_recipients_listview);
		listView.setOnItemClickListener(this);
		
		smsPromptedUserIds = new ArrayList<Long>();
		smsDeliveredUserIds = new ArrayList<Long>();
		
		// The adapter gets its own list instance, separate from the contacts field, but the
		// recipient objects are shared with it.
		ArrayList<KSRecipient> filterableContacts = new ArrayList<KSRecipient>(contacts);
		
		KSLog.i(TAG, "filterableContacts size = " + filterableContacts.size());
		
		adapter = new KSRecipientStickyListAdapter(getActivity(), R.layout.recipientpicker_item, filterableContacts);
		
		listView.setAdapter(adapter);
		
		// The listener's callbacks continue the SMS flow that startSMSFlow begins.
		api = new KSApi(setupApiListener(), getActivity().getApplicationContext(), null);
		
		return new AlertDialog.Builder(getActivity())
								.setView(customView)
								.setPositiveButton(R.string.choose, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// If nothing is selected or no picker is found, Choose
										// just closes the dialog.
										if(!selectedContacts.isEmpty() && recipientPicker != null) {
											
											// Delivered ids are added before addSelectedContacts,
											// so the picker already has them when it handles the
											// new selection.
											for(Long userId : smsDeliveredUserIds) {
												recipientPicker.silentUserIds.add(String.valueOf(userId));
											}
											
											recipientPicker.addSelectedContacts(type, selectedContacts);
										}
										
										dismiss();
									}
								})
								.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										dismiss();
									}
								}).create();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// editText is still null if onCreateDialog never ran.
		if(editText != null) {
			editText.removeTextChangedListener(textWatcher);
		}
		
		super.onDismiss(dialog);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(adapter != null) {
			KSRecipient recipient = adapter.getItem(position);
			
			// only device contacts can be picked here
			if (recipient.getType() == 3) {
				// A tap toggles the recipient. Selecting may finish later (detail dialog or server
				// call), while deselecting takes effect at once.
				if(!recipient.isSelected()) {
					selectContact(recipient);
				}else {
					recipient.setSelected(false);
					
					if(selectedContacts.contains(recipient)) {
						selectedContacts.remove(recipient);
					}
					
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The number of contact details picks the path. With two or more, a detail dialog opens and
	 * later calls addSelectedContactAsConnection on the fragment tagged "addrecipients". With
	 * exactly one, it is chosen automatically. With none, the tap does nothing.
	 */
	private void selectContact(KSRecipient recipient) {
		if (recipient.getType() == 3) {
			KSDeviceContact contact = (KSDeviceContact) recipient.getDeviceContact();
			ArrayList<KSContactDetail> details = contact.getContactDetails();
			
			if (details.size() > 1) {
				DialogFragment dialogFragment = KSContactDetailsDialogFragment.newInstance(recipient,KSContactDetailsDialogFragment.PARENT_ADD_RECIPIENT);
				dialogFragment.show(getActivity().getSupportFragmentManager(),"dialog");
			} else if (details.size() == 1) {
				contact.setSelectedDetail(details.get(0));

				addSelectedContactAsConnection(recipient);
			} 
		}
	}
	
	/**
	 * Only a selected detail that passes isValidPhone goes through the server and SMS flow. Any
	 * other detail, or no detail at all, is selected directly.
	 */
	public void addSelectedContactAsConnection(final KSRecipient recipient) {
		KSDeviceContact contact = (KSDeviceContact) recipient.getDeviceContact();
		if (contact.getSelectedDetail() != null) {
			KSContactDetail detail = (KSContactDetail) contact.getSelectedDetail();
			
			if (KSUtils.isValidPhone(detail.getData())) {
				startSMSFlow(recipient);
			} else {
				addContact(recipient);
			}
		} else {
			addContact(recipient);
		}
	}

	/**
	 * Sends a single contact. The progress dialog stays up until a listener callback dismisses it.
	 */
	public void startSMSFlow(KSRecipient recipient) {
		ArrayList<KSDeviceContact> list = new ArrayList<KSDeviceContact>();
		list.add(((KSDeviceContact) recipient.getDeviceContact()));

		currentSelectedRecipient = recipient;

		api.addConnections(list);
		progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.loading));
	}
	
	
	/**
	 * The selection flags are set at once. The list change and redraw run through runOnUiThread
	 * because this is also reached from API listener callbacks. The contains check stops a
	 * recipient being added twice.
	 */
	public void addContact(final KSRecipient recipient) {
		recipient.setSelected(true);
		recipient.getDeviceContact().setSelected(true);
		
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (!selectedContacts.contains(recipient)) {
					selectedContacts.add(recipient);
				}

				adapter.notifyDataSetChanged();
			}
		});
	}
	
	private KSApiListener setupApiListener() {
		return new KSApiListener() {
			
			@Override
			public void addConnectionsSucceeded(
					List<KSDeviceContact> deviceContacts,
					ArrayList<KSRecipient> recipients) {
				
				progressDialog.dismiss();
				
				// The recipient is updated only for a one-to-one response. For example, 2
				// recipients returned means nothing is selected and only the progress dialog
				// closes.
				if(currentSelectedRecipient != null && recipients.size() == 1 && deviceContacts.size() == 1) {
					KSUser user = ((KSRecipient) recipients.get(0)).getUser();
					currentSelectedRecipient.setUser(user);
					
					KSContactDetail selectedDetail = (KSContactDetail) currentSelectedRecipient.getDeviceContact().getSelectedDetail();
					if(KSUtils.isValidPhone(selectedDetail.getData())) {
						// The invite is offered only if the user's flag asks for it and this user
						// has not been prompted yet. Otherwise the recipient is selected directly.
						if(user.shouldShowSMSAlbumInvite() && !smsPromptedUserIds.contains(user.getUserId())) {
							smsPromptedUserIds.add(Long.valueOf(user.getUserId()));
							
							// The stored invite text has its "TAG" placeholder replaced by the
							// user's invite key. If no text is stored, the recipient is selected
							// without an SMS.
							String smsText = KSPrefs.getInstance(getActivity().getApplicationContext()).getStringForKey(R.string.kPrefsSMSInviteText, null);
							
							if(smsText != null) {
								smsText = smsText.replace("TAG", user.getUniqueInviteKey());
								
								// A connection id of 0 skips the server call but still shows the
								// SMS dialog.
								if(user.getConnectionId() != 0) {
									api.setSMSShownForConnection(user.getConnectionId());
								}
								
								KSDeviceContact contact = (KSDeviceContact) currentSelectedRecipient.getDeviceContact();
								String number = selectedDetail.getData();
								String recipientText = contact.getDisplayName() + " (" + number + ")";
								
								// The recipient is not selected here; KSSMSDialog calls
								// smsActionResult, which adds the recipient only if the SMS went
								// out.
								DialogFragment dialogFragment = KSSMSDialog.newInstance(currentSelectedRecipient, recipientText, number, smsText);
								dialogFragment.show(getActivity().getSupportFragmentManager(),"sms");
							}else {
								addContact(currentSelectedRecipient);
							}
						}else {
							addContact(currentSelectedRecipient);
						}
					}else {
						addContact(currentSelectedRecipient);
					}
				}
				
				// This runs for RECENT whatever the size of the response, even when the recipient
				// was not updated above.
				if (type == RECENT) {
					KSRecipientCache.getInstance(getActivity().getApplicationContext()).addMostRecentUsers(recipients);
				}
			}
			
			@Override
			public void addConnectionsFailed() {
				// The recipient is still selected on failure, just without the server-side user.
				addContact(currentSelectedRecipient);
				
				progressDialog.dismiss();
				
				currentSelectedRecipient = null;
			}
			
		};
	}
	
	/**
	 * On send, the user id moves from the prompted list to the delivered list, the invite is
	 * reported and the recipient is selected. On cancel, the recipient stays unselected but
	 * remains in smsPromptedUserIds, so the next tap on it skips the SMS dialog and selects it
	 * directly.
	 */
	public void smsActionResult(boolean smsSent, KSRecipient recipient) {
		if(smsSent) {
			if(recipient.getUser() != null) {
				if(smsPromptedUserIds.contains(recipient.getUser().getUserId())) {
					smsPromptedUserIds.remove(Long.valueOf(recipient.getUser().getUserId()));
				}
				
				if(!smsDeliveredUserIds.contains(recipient.getUser().getUserId())) {
					smsDeliveredUserIds.add(Long.valueOf(recipient.getUser().getUserId()));
				}
				
				api.invitedUserWithSMS(recipient.getUser().getUserId());
			}
			
			addContact(recipient);
		}else {
			KSLog.d(TAG, "SMS canceled");
		}
		
		// The pending recipient is cleared on both outcomes.
		currentSelectedRecipient = null;
	}
	
	
	/**
	 * Each text change re-filters the adapter with the full current search text.
	 */
	private class KSRecipientTextWatcher implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if(adapter != null) {
				adapter.getFilter().filter(s);
			}
		}
		
	}
}
