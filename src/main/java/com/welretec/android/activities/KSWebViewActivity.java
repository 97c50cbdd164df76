/*
 * Shows a web page in a full-screen WebView, titled by a custom action bar view. The "title" and
 * "url" intent extras set the title text and the page; without a url the view stays blank. The
 * back key steps back through the WebView history before it leaves the activity.
 */
package com.welretec.android.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.welretec.android.R;

public class KSWebViewActivity extends SherlockActivity {

    private final String TAG = "KSWebViewActivity";
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.white));
        actionBar.setCustomView(R.layout.view_ab_custom_title);
        actionBar.setIcon(R.drawable.ic_launcher);
        TextView abTitle = (TextView)actionBar.getCustomView().findViewById(R.id.view_ab_title);
        String titleString = getIntent().getStringExtra("title");
        // A missing title extra gives null, which leaves the title text empty.
        abTitle.setText(titleString);

        webView = new WebView(this);
        // A plain WebViewClient keeps clicked links loading inside this WebView instead of handing
        // them to an external browser.
        webView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }

        setContentView(webView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // Reached when the history is empty or another key was pressed; the default back handling
        // then finishes the activity.
        return super.onKeyDown(keyCode, event);
    }
}
