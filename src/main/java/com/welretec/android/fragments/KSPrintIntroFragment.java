/*
 * Hides the action bar once the activity is available and shows it again when the view is torn
 * down, so the two calls bracket the time this screen is visible. It also records a tutorial view
 * event through KSUtils. The one handled button pops the back stack to leave the screen.
 */
package com.welretec.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welretec.android.R;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.utils.KSUtils;

/**
 * Full-screen intro to printing, shown over the recipient picker without the action bar.
 */
public class KSPrintIntroFragment extends KSFragment implements KSButtonClick {

	private static final String TAG = "KSPrintIntroFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_print_intro, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Hide action bar
		this.getSherlockActivity().getSupportActionBar().hide();

		//Log Print Tutorial Screen View
		KSUtils.recordEvent(R.string.km_print_tutorial, this.getActivity().getApplicationContext());
	}

	@Override
	public void onDestroyView() {
		// Restores the bar hidden in onActivityCreated, so leaving by any route, not only the
		// button, brings it back.
		this.getSherlockActivity().getSupportActionBar().show();
		super.onDestroyView();
	}

	@Override
	public void onButtonClick(View view) {
		switch (view.getId()) {
		case R.id.fragment_print_intro_button:
			// Popping the back stack removes this fragment when it was added through a back-stack
			// transaction, which then runs onDestroyView and shows the bar again.
			this.getActivity().getSupportFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}
}
