/*
 * Builds an alert dialog whose title resource id and message text come from the fragment arguments
 * under the keys titleId and message, with one okay button that dismisses it.
 */
package com.welretec.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.welretec.android.R;

public class ErrorDialogFragment extends DialogFragment {

    /**
     * The caller must set arguments before the dialog is created, because with none getArguments
     * returns null and the reads below throw.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        int titleId = getArguments().getInt("titleId");
        String message = getArguments().getString("message");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
