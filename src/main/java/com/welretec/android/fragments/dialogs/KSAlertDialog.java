/*
 * Builds an OK/Cancel alert from the arguments stored by newInstance, so title, message and tag
 * survive the fragment being recreated. Each button casts the target fragment to Callback and
 * passes back the same tag, which lets one fragment tell several alerts apart.
 */
package com.welretec.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.welretec.android.R;

/**
 * Yes/no alert; the answer goes to the target fragment's Callback with the tag it was given.
 */
public class KSAlertDialog extends DialogFragment {

	public interface Callback {
		void onPositiveClick(Parcelable tag);
		void onNegativeClick(Parcelable tag);
	}

	public static KSAlertDialog newInstance(Fragment target, Parcelable tag, String title, String message) {
		KSAlertDialog frag = new KSAlertDialog();
		Bundle args = new Bundle();
		args.putParcelable("tag", tag);
		args.putString("title", title);
		args.putString("message", message);
		frag.setArguments(args);
		// The target fragment must implement Callback, otherwise the cast in either button
		// listener throws ClassCastException when tapped.
		frag.setTargetFragment(target, 0);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Final so the anonymous button listeners can capture it.
		final Parcelable tag = getArguments().getParcelable("tag");
		String title = getArguments().getString("title");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(getArguments().getString("message"));
		// A null or empty title is skipped, and the dialog shows only the message.
		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		return builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((Callback) getTargetFragment()).onPositiveClick(tag);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((Callback) getTargetFragment()).onNegativeClick(tag);
			}
		}).create();
	}
}
