/*
 * Shows a titled list of two choices and forwards the tapped index to a
 * KSTwoItemListDialogCallback. Index 0 calls onItem1Click and index 1 calls onItem2Click. The
 * title and item string resource ids travel in the arguments, but the callback is only a field.
 * After recreation the callback is therefore null, and taps just close the dialog.
 */
package com.welretec.android.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.welretec.android.interfaces.KSTwoItemListDialogCallback;

public class KSTwoItemListDialog extends DialogFragment {
	
	private KSTwoItemListDialogCallback callback;
	
	public static KSTwoItemListDialog newInstance(KSTwoItemListDialogCallback callback, int title, int item1, int item2) {
		KSTwoItemListDialog frag = new KSTwoItemListDialog();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("item1", item1);
		args.putInt("item2", item2);
		frag.setArguments(args);
		// The callback is not in the Bundle and does not survive recreation of the fragment.
		frag.callback = callback;
		
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		
		int titleRes = getArguments().getInt("title");
		int item1Res = getArguments().getInt("item1");
		int item2Res = getArguments().getInt("item2");
		
		// Item order fixes the mapping: the first entry is index 0 and reaches onItem1Click.
		CharSequence[] items = { activity.getString(item1Res), activity.getString(item2Res) };
		
		return new AlertDialog.Builder(getActivity()).setTitle(titleRes).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				
				if(item == 0) {
					if(callback != null) {
						callback.onItem1Click();
					}
				}else if (item == 1) {
					if(callback != null) {
						callback.onItem2Click();
					}
				}
			}
		}).create();
	}
}
