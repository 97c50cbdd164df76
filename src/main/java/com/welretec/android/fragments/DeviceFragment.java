/*
 * Shows the device media screen with its login button hidden, and hands the view to AppState2's
 * media picker once read-storage access is available. Before Android M, or with the permission
 * already granted, the picker starts at once. Otherwise the user either gets a dialog leading to
 * the settings screen or the system request is made with code 2, and onRequestPermissionsResult
 * starts the picker on grant. rootView is a field because that later callback needs the same view.
 */
package com.welretec.android.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welretec.android.R;
import com.welretec.android.checkout.AppState2;

public class DeviceFragment extends BaseFragment {

	private Button loginButton;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.device_fragment, null);
		loginButton = (Button) rootView.findViewById(R.id.fragment_login_button);
		loginButton.setVisibility(View.GONE);
		// Runs on every view creation, so coming back to this fragment checks the permission
		// again.
		checkStoragePermission();

		return rootView;
	}

	public void checkStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {

				// When the system says a rationale should be shown, the user is offered the
				// application settings screen instead of being asked again. Cancel just closes the
				// dialog and leaves the picker unset.
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
						Manifest.permission.READ_EXTERNAL_STORAGE)) {

					// getActivity is used for the dialog and its message, while the checks above
					// use the inherited activity field.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getActivity().getResources().getString(R.string.permission_message));
					builder.setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
							getActivity().startActivity(intent);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();

				} else {
					// request code 2: storage permission
					requestPermissions(
							new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
							2);
				}
			}else {
				AppState2.getInstance().initMediaPicker(rootView, context, activity);
			}
		}else {
			AppState2.getInstance().initMediaPicker(rootView, context, activity);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2: {

				// An empty result array means the request was interrupted. A denial or an empty
				// result leaves the media picker uninitialised until the next check.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					AppState2.getInstance().initMediaPicker(rootView, context, activity);
				}
				return;
			}
		}
	}
}
