/*
 * Callback for a two-choice list dialog, one method per item.
 */
package com.welretec.android.interfaces;

public interface KSTwoItemListDialogCallback {

	void onItem1Click();
	void onItem2Click();
}
