package com.welretec.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * A fragment whose view is a WebView, loading the url it was created with. The url is kept in the
 * arguments, so a fragment the system re-creates loads it too.
 */
public class SherlockWebViewFragment extends SherlockFragment {

    private WebView webView;

    public SherlockWebViewFragment() {
    }

    public SherlockWebViewFragment(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient());
        String url = getArguments() == null ? null : getArguments().getString("url");
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    @Override
    public void onDestroyView() {
        webView = null;
        super.onDestroyView();
    }

    public WebView getWebView() {
        return webView;
    }
}
