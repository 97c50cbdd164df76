/*
 * Loads a page given by the "url" intent extra into a WebView and shows the "name" extra as the
 * header title. ChromeClient drives a progress bar from the WebView's load progress, and WebClient
 * keeps link navigation inside the view and logs load events. The back icon closes the screen like
 * the system Back key.
 */
package com.welretec.android.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welretec.android.R;

public class WebViewActivity extends BaseActivity {
    WebView webView;
    ProgressBar progressBar;
    static String TAG = WebViewActivity.class.getSimpleName();
    String url;
    String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // With no extras, url and title stay null and are passed on as null.
        if (bundle != null) {
            url = bundle.getString("url");
            title = bundle.getString("name");
        }
        // Extras are read first, but the layout must still be set before any findViewById lookups.
        setContentView(R.layout.layout_webview);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        TextView header_title = (TextView) findViewById(R.id.textview_header);
        ImageView backButton = (ImageView) findViewById(R.id.terms_conditions_back_button);
        // WebChromeClient reports progress as 0 to 100, so this maximum lets the value be shown
        // directly.
        progressBar.setMax(100);
        loadUrl(webView, url);
        header_title.setText(title);

        backButton.setClickable(true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void loadUrl(WebView webView, String url) {
        webView.getSettings().setJavaScriptEnabled(true);
        // Both clients are attached before loadUrl so that callbacks from the very first load
        // reach them.
        webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient(new ChromeClient());

        webView.loadUrl(url);

    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // A value below 100 shows the bar and updates it, so 40 shows 40 of 100. At exactly
            // 100 the bar is hidden until the next load reports progress again.
            if (newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            } else if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }

        }
    }

    private class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the clicked link itself instead of handing it
            // to another app.
            return false;
        }

        @Override
        public void onReceivedError(WebView view,
                                    int errorCode, String description, String failingUrl) {
            // No parameter here is named url, so this writes the failing address into the
            // activity's url field.
            url = failingUrl;
            Log.e(TAG, "Page Load error");
        }

        @Override
        public void onPageStarted(WebView view, String url,
                                  Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.e(TAG, "Page Load finished");
            super.onPageFinished(view, url);
        }
    }
}
