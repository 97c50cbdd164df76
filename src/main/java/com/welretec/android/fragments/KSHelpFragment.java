/*
 * Shows help content in a web view, taking its url from the constructor and handing it to the
 * SherlockWebViewFragment parent. Once the activity exists, it styles the action bar with a white
 * background, the launcher icon and a custom "help" title, keeps the web view and records a help
 * event. The options menu adds back and forward items, whose clicks reach onButtonClick.
 */
package com.welretec.android.fragments;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welretec.android.R;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSUtils;

public class KSHelpFragment extends SherlockWebViewFragment implements KSButtonClick {
    
    
    private static final String TAG = "KSHelpFragment";

    /* UI Elements */
    private TextView abTitle;
    
    private MenuItem backMenuItem;
    private MenuItem forwardMenuItem;
    
    /* Activity */
    private SherlockFragmentActivity activity;
    
    /* UI Control Variables */
    private WebView webView;
    
    /* Action Bar Object */
    private ActionBar bar;

    /**
     * Creates a basic help fragment without a url.
     */
    public KSHelpFragment() {
	super();
    }

    /**
     * Creates a basic helpfragment with a loaded url.
     * @param url The url you want the webview to load when it's initialized
     */
    public KSHelpFragment(String url) {
	super(url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

	// The activity is only available from onActivityCreated on, so the action bar is set up here
	// rather than in onCreate.
	activity = getSherlockActivity();
	
	bar = activity.getSupportActionBar();
	bar.setDisplayShowHomeEnabled(true);
	bar.setDisplayShowTitleEnabled(false);
	bar.setDisplayShowCustomEnabled(true);
	bar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.white));
	bar.setCustomView(R.layout.view_ab_custom_title);
	bar.setIcon(R.drawable.ic_launcher);
	
	// The custom view set just above must be in place before its title view can be looked up.
	abTitle = (TextView)bar.getCustomView().findViewById(R.id.view_ab_title);
	abTitle.setText(R.string.help);

	// Taken after the parent's onActivityCreated has run.
	webView = getWebView();

	KSUtils.recordEvent(R.string.km_help, activity.getApplicationContext());
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	inflater.inflate(R.menu.fragment_help, menu);
	// Kept as fields so the back and forward items can be referred to after the menu is built.
	backMenuItem = menu.findItem(R.id.menu_ab_item_back);
	forwardMenuItem = menu.findItem(R.id.menu_ab_item_forward);
    }

    @Override
    public void onButtonClick(View v) {
	switch (v.getId()) {
	
	    // Both action items only log a debug message; neither changes the web view's history.
	    case R.id.actionlayout_back:
		KSLog.d(TAG, "onButtonClick() for Action Item BACK");
		break;
		
	    case R.id.actionlayout_forward:
		KSLog.d(TAG, "onButtonClick() for Action Item FORWARD");
		break;
	}
    }
}
