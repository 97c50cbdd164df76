/*
 * Shows a coupon-code input with a Done button, and forces the soft keyboard open. On Done, the
 * entered text is attached to the button view as its tag. The view is then passed to a
 * KSButtonClick listener: either the one given to the constructor or, failing that, the activity
 * if it implements the interface. The dialog then closes.
 */
package com.welretec.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.welretec.android.R;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.views.KSButton;
import com.welretec.android.views.KSEditText;

/**
 * 
 * Dialog for Coupon
 *
 */
public class KSCouponDialog extends DialogFragment implements View.OnClickListener {
	private static final String TAG = "KSCouponDialog";
	
	private KSEditText couponEditText;
	private KSButton doneButton;
	private KSButtonClick ksButtonClickListener;
	
	public KSCouponDialog() {
	}
	
	/**
	 * The listener lives only in this field, so it is lost if the framework recreates the fragment
	 * through the empty constructor. onClick then falls back to the activity.
	 */
	public KSCouponDialog(KSButtonClick ksButtonClick) {
		this.ksButtonClickListener = ksButtonClick;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.fragment_print_couponcode, null);
		
		couponEditText = (KSEditText)view.findViewById(R.id.fragment_print_couponcode_edittext);
		doneButton = (KSButton)view.findViewById(R.id.fragment_print_couponcode_button_done);
		doneButton.setOnClickListener(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		Dialog dialog = builder.create();
		
		// Keeps the keyboard visible as soon as the dialog appears, so the code can be typed right
		// away.
		dialog.getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		return dialog;
	}
	
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.fragment_print_couponcode_button_done:
			String couponcode = couponEditText.getText().toString();
			// The receiver reads the code from the view's tag, since onButtonClick gets only the
			// view.
			view.setTag(couponcode);
			
			// The activity is checked only while no listener is set, and the first match is kept
			// for later clicks.
			if (ksButtonClickListener == null && getActivity() instanceof KSButtonClick) {
				ksButtonClickListener = (KSButtonClick) getActivity();
			}
			if (ksButtonClickListener != null) {
				ksButtonClickListener.onButtonClick(view);
			}
			dismiss();
			break;
		}
	}
}
