/*
 * Displays a fixed terms text in a TextView and leaves the screen when the header back image is
 * tapped.
 */
package com.welretec.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welretec.android.R;

/**
 * Built like the privacy policy screen on AppCompatActivity, but with the terms layout and view
 * ids.
 */
public class TermsConditonsActivity extends AppCompatActivity {
	private ImageView backButton;
	private TextView termsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_and_conditions);
		backButton = (ImageView) findViewById(R.id.terms_conditions_back_button);
		termsView = (TextView) findViewById(R.id.terms_conditions_view);
		// The text lives in code, so changing it means editing this call; paragraphs are split by
		// blank lines and each begins with a tab.
		termsView.setText("\t Vivamus semper magna vel finibus mattis. Class aptent taciti sociosqu ad litora torquent per conubia nostra, per inceptos himenaeos. Phasellus euismod turpis purus. Cras posuere ipsum aliquet purus posuere, sed pharetra felis fermentum. Maecenas ac turpis vel nisl lobortis finibus quis ut ante. Donec ut commodo nibh, in volutpat risus. Nullam pretium pretium nisl in rutrum. Pellentesque et ex sit amet ligula tincidunt pharetra. Nunc elementum facilisis lectus id eleifend. Nam non enim quis augue pharetra dignissim et id turpis. In sodales, arcu a mollis placerat, turpis nibh euismod est, id molestie velit lacus sed enim. Cras tincidunt ante eget sem mattis tincidunt. Donec nisi est, faucibus sit amet dolor nec, sagittis ultrices dolor. Donec ultricies, lacus sed pretium efficitur, purus erat ornare justo, ac luctus sem mauris eget ex. Proin non velit felis. Aliquam erat volutpat. \n\n\t  Nulla facilisi. Etiam malesuada ex non dolor porttitor, nec porta tellus interdum. Quisque posuere hendrerit nisl, nec interdum elit accumsan non. Proin eu dignissim lorem. Sed sed ex pellentesque, auctor nunc in, placerat metus. Sed vel augue ante. Phasellus sit amet orci massa. Pellentesque id ante libero. Etiam ut lorem iaculis, lacinia eros vel, pellentesque risus.\n\n\t Lorem ipsum dolor sit amet, consectetur adipiscing elit. Nulla nibh justo, aliquam vitae rutrum a, elementum a dolor. Sed sagittis urna eget luctus rhoncus. Pellentesque habitant morbi tristique senectus et netus et malesuada fames ac turpis egestas. Fusce at lectus eros. Fusce ut lorem facilisis, rhoncus tellus nec, tristique dui. Suspendisse potenti. Aliquam pharetra orci nec magna maximus semper. Duis magna eros, ornare quis consequat et, fringilla pretium justo. Ut et faucibus ligula, sit amet dignissim odio. Nunc in erat eu risus eleifend cursus facilisis ut mi.");
		// Makes the back image accept taps, since an ImageView is not clickable by default.
		backButton.setClickable(true);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This class keeps AppCompatActivity's default back handling, which finishes the
				// activity and returns to the previous screen in the task.
				onBackPressed();
			}
		});
	}
}
