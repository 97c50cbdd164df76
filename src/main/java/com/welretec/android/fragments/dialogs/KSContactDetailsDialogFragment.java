/*
 * Lists the detail entries of a recipient's device contact so the user can pick one. A tap stores
 * that detail as the contact's selected detail and marks the contact selected. It then passes the
 * recipient to the fragment chosen by the parentFragment code, found through its fragment tag, and
 * closes the dialog. If that fragment is missing or not added, only the selection is stored.
 */
package com.welretec.android.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.welretec.android.R;
import com.welretec.android.data.KSContactDetailsAdapter;
import com.welretec.android.fragments.KSAddPeopleYouLoveFragment;
import com.welretec.android.fragments.KSRecipientPickerFragment;
import com.welretec.android.models.KSContactDetail;
import com.welretec.android.models.KSRecipient;
import com.welretec.android.utils.KSLog;

public class KSContactDetailsDialogFragment extends SherlockDialogFragment {
	private static final String TAG = "KSContactDetailsDialogFragment";
	
	/**
	 * Codes telling the click handler whom to call back. Each one maps to a fragment tag and
	 * method in the switch below.
	 */
	public static final int PARENT_RECIPIENT_PICKER_LONGPRESS = 11;
	public static final int PARENT_RECIPIENT_PICKER = 22;
	public static final int PARENT_ADD_PYL = 33;
	public static final int PARENT_ADD_RECIPIENT = 44;
	
	private int parentFragment;
	private KSRecipient recipient;
	
	/**
	 * Create a new instance of KSContactDetailsDialogFragment.
	 */
	public static KSContactDetailsDialogFragment newInstance(KSRecipient recipient, int parentFragment) {
		KSContactDetailsDialogFragment f = new KSContactDetailsDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("recipient", recipient);
		args.putInt("parentFragment", parentFragment);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		recipient = (KSRecipient) getArguments().getParcelable("recipient");
		parentFragment = getArguments().getInt("parentFragment");

		setStyle(STYLE_NORMAL, R.style.Theme_Sherlock_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_list, container);
		getDialog().setTitle(R.string.select_one);

		// Populate list with the contact's details.
		ListView listView = (ListView) view.findViewById(R.id.dialog_listview);
		listView.setAdapter(new KSContactDetailsAdapter(R.layout.dialog_list_item, inflater, recipient.getDeviceContact().getContactDetails()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
				// Position indexes the same list given to the adapter, so the list must not change
				// while the dialog is open.
				KSContactDetail item = recipient.getDeviceContact().getContactDetails().get(position);
				
				KSLog.i(TAG, "Clicked! Data = " + item.getData());
				
				recipient.getDeviceContact().setSelectedDetail(item);
				recipient.getDeviceContact().setSelected(true);
				
				// An unrecognised code only stores the detail and closes the dialog.
				switch(parentFragment) {
				case PARENT_RECIPIENT_PICKER_LONGPRESS:
					KSRecipientPickerFragment recipientPickerLongpress = (KSRecipientPickerFragment) getActivity().getSupportFragmentManager().findFragmentByTag("recipientpicker");
					if(recipientPickerLongpress != null && recipientPickerLongpress.isAdded()) {
						recipientPickerLongpress.promptAddDeviceContactToPyl(recipient);
					}
					break;
				case PARENT_RECIPIENT_PICKER:
					KSRecipientPickerFragment recipientPicker = (KSRecipientPickerFragment) getActivity().getSupportFragmentManager().findFragmentByTag("recipientpicker");
					if(recipientPicker != null && recipientPicker.isAdded()) {
						recipientPicker.addSelectedRecipient(recipient);
					}
					break;
				case PARENT_ADD_PYL:
					KSAddPeopleYouLoveFragment addPyl = (KSAddPeopleYouLoveFragment) getActivity().getSupportFragmentManager().findFragmentByTag("addpyl");
					if(addPyl != null && addPyl.isAdded()) {
						addPyl.addSelectedContactAsConnection(recipient);
					}
					break;
				case PARENT_ADD_RECIPIENT:
					KSAddRecipientsDialog addRecipientsDialog = (KSAddRecipientsDialog) getActivity().getSupportFragmentManager().findFragmentByTag("addrecipients");
					if(addRecipientsDialog != null && addRecipientsDialog.isAdded()) {
						addRecipientsDialog.addSelectedContactAsConnection(recipient);
					}
					break;
				}
				
				// The dialog closes whether or not a target fragment was found.
				getDialog().dismiss();
			}
		});
		
		return view;
	}
	
}
