/*
 * Callback handed a clicked view, whose tag may carry result data.
 */
package com.welretec.android.interfaces;

import android.view.View;

public interface KSButtonClick {

	void onButtonClick(View v);
}
