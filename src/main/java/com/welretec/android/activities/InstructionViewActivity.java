/*
 * Shows the instructions before MainActivity. Got it opens MainActivity and finishes this screen.
 * If the checkbox is ticked, it first stores true under the instruct_status key in the
 * instruct_pref preferences, which HomeActivity reads to skip this screen next time. The header
 * greets the user by the stored facebook_name when it is not empty. Back goes to the declared
 * parent with its stack rebuilt.
 */
package com.welretec.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.welretec.android.R;
import com.welretec.android.utils.AppPreferences;
import com.welretec.android.views.PSTextView;

public class InstructionViewActivity extends BaseActivity {

    CheckBox dontShowCheckBox;
    boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instruction_view);
        finished = false;
        Button gotItButton = (Button)findViewById(R.id.instruction_view_got_it_button);
        RelativeLayout dontShowButton = (RelativeLayout)findViewById(R.id.instruction_view_dont_show_button);
        dontShowCheckBox = (CheckBox)findViewById(R.id.instruction_view_dont_show_imageview);
        PSTextView textViewInstructionHeader =(PSTextView)findViewById(R.id.textview_intruction_header);

        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both branches finish after starting MainActivity, so Back from MainActivity does
                // not return here.
                if (!dontShowCheckBox.isChecked())
                {
                    InstructionViewActivity.this.startActivity(new Intent(InstructionViewActivity.this, MainActivity.class));
                    InstructionViewActivity.this.finish();
                }
                else
                {
                    // Save the preferences to not show the instruction screen for the next launch.
                    SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.instruct_pref), MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(getResources().getString(R.string.instruct_status), true);
                    // apply() writes to disk in the background, but the new value is visible to
                    // readers of these preferences at once.
                    editor.apply();

                    InstructionViewActivity.this.startActivity(new Intent(InstructionViewActivity.this, MainActivity.class));
                    InstructionViewActivity.this.finish();
                }
            }
        });

        dontShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        String name = AppPreferences.getInstance(context).getString("facebook_name");
        // A null or empty name keeps the header text from the layout.
        if(name != null && name.length() > 0 )
        {
            textViewInstructionHeader.setText("Welcome "+ name);
        }

    }

    @Override
    public void onBackPressed() {

        // Back goes to the manifest-declared parent, whose back stack TaskStackBuilder rebuilds,
        // rather than simply closing this screen.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
    }
}
