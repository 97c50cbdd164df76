/*
 * Web view fragment whose back handler always returns true.
 */
package com.welretec.android.fragments;

public class KSWebViewFragment extends SherlockWebViewFragment {

	public KSWebViewFragment() {
		super();
	}
	
	public KSWebViewFragment(String url) {
		super(url);
	}
	
	public boolean onBackPressed() {
		return true;
    }

	
}
