/*
 * Contract for selection state: set, query or flip an item's selected flag.
 */
package com.welretec.android.interfaces;

public interface KSSelectable {

	void setSelected(boolean selected);
	boolean isSelected();
	void toggle();
}
