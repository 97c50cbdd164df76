package com.welretec.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.welretec.android.R;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.views.Crouton;
import com.welretec.android.views.KSButton;
import com.welretec.android.views.KSEditText;

/**
 * Asks for a postal code and hands it back through the listener given to the constructor, or, when
 * the fragment was recreated without one, through the host activity if it implements the listener.
 */
public class KSZipcodeDialog extends DialogFragment implements View.OnClickListener {

    //MARK: Properties
    private static final String TAG = "KSZipcodeDialog";
    private KSEditText zipcodeEditText;
    private KSButton doneButton;
    private KSButtonClick ksButtonClickListener;
    
    //MARK: Initializer
    public KSZipcodeDialog() {
    }

    public KSZipcodeDialog(KSButtonClick c) {

        ksButtonClickListener = c;
    }
    
    // MARK: Dialog Overrides
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Inflate the popup view
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_print_zipcode, null);
        
        // Set up UI
        zipcodeEditText = (KSEditText)view.findViewById(R.id.fragment_print_zipcode_edittext);
        doneButton = (KSButton)view.findViewById(R.id.fragment_print_zipcode_button_done);
        // The fragment handles the done button itself; onClick tells clicks apart by view id.
        doneButton.setOnClickListener(this);
        
        // Create the alert
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        Dialog dialog = builder.create();
        
        // Show the keyboard immediately
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        
        return dialog;
    }

    // MARK: Click Listener
    @Override
    public void onClick(View v) {
        
        // Only the done button is wired to this listener, so no other id is expected here.
        switch (v.getId()) {
        
            // Done
            case R.id.fragment_print_zipcode_button_done:
                // A code is accepted at five characters or more, e.g. "9410" is refused and
                // "94107" passes. On refusal the dialog stays open and shows an alert. On success
                // the code rides on the button's tag, and the listener runs before dismiss().
                Log.d(TAG, "Zipcode done...check validity");
                
                // Get text
                String zipcode = zipcodeEditText.getText().toString();
                
                // Require 5 characters at least
                if (zipcode != null && zipcode.length() >= 5) {
                    
                    // Set tag of button, which can be probed for postal code
                    v.setTag(zipcode);
                    
                    // Tell the parent that this fragment was dismissed
                    if (ksButtonClickListener == null && getActivity() instanceof KSButtonClick)
                        ksButtonClickListener = (KSButtonClick) getActivity();
                    if (ksButtonClickListener != null)
                        ksButtonClickListener.onButtonClick(v);

                    // Dismiss this dialog
                    dismiss();

                }
                else
                    Crouton.makeText(getActivity(), getString(R.string.print_postal_code_invalid), Crouton.STYLE_ALERT).show(); 
                
                break;
        }
    }
}
