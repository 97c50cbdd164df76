/*
 * Empty KSFragment subclass that adds no fields or behavior.
 */
package com.welretec.android.fragments;

public class KSProgressFragment extends KSFragment {
	
}
