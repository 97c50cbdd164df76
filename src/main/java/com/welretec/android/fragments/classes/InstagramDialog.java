/*
 * Shows a login page inside a WebView dialog and turns the redirect that follows it into a
 * callback. onCreate loads the given URL and clears cookies, and the nested WebViewClient watches
 * each navigation. When a URL starts with InstagramImageLoader.redirectUri, the client passes the
 * text between the first and second '=' to onComplete, or the whole URL to onError, and then
 * dismisses the dialog. A non-cancelable spinner covers every page load. onStop re-enables the
 * Instagram button on ChoosePhotosViewFragment.
 */
package com.welretec.android.fragments.classes;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.checkout.InstagramImageLoader;
import com.welretec.android.fragments.ChoosePhotosViewFragment;

public class InstagramDialog extends Dialog {

	private static final String TAG = "Instagram-WebView";
	/**
	 * Gets exactly one call per intercepted redirect, either onComplete or onError.
	 */
	private OAuthDialogListener mListener;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private TextView mTitle;
	private String mUrl;
    /**
     * Cast to FragmentActivity in onStop, so the context passed in must be one.
     */
    private Context mContext;

	public interface OAuthDialogListener {
		public abstract void onComplete(String accessToken);
		public abstract void onError(String error);
	}
	
	private static final float[] DIMENSIONS_LANDSCAPE = {460, 260};
	private static final float[] DIMENSIONS_PORTRAIT = {420, 420};
    private static final RelativeLayout.LayoutParams FILL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	private static final int MARGIN = 4;
	private static final int PADDING = 2;
	
	public InstagramDialog(Context context, Activity activity, String url, OAuthDialogListener listener) {
		super(context);

		mContext = context;
		mUrl = url;
		mListener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.insta_webview);
		// Stretches the window to full width while the height follows the content.
		this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mWebView = (WebView)this.findViewById(R.id.insta_login);
		// Shown and dismissed by OAuthWebViewClient around each page load; setCancelable(false)
		// stops the user from closing it with back.
		mSpinner = new ProgressDialog(getContext());
		
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");
		mSpinner.setCancelable(false);
		
		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);

		setUpWebView();

        // CookieManager is process-wide, so this clears cookies for every WebView in the app, not
        // only this dialog's.
        CookieManager.getInstance().removeAllCookie();
	}
	
	private void setUpTitle() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	private void setUpWebView() {
		mWebView.setWebViewClient(new OAuthWebViewClient());
		mWebView.setClipChildren(false);
		mWebView.loadUrl(mUrl);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The fragment is looked up by tag and the call is skipped when no fragment with that tag
		// is attached.
		ChoosePhotosViewFragment choosePhotosViewFragment = (ChoosePhotosViewFragment)((FragmentActivity)mContext).getSupportFragmentManager().findFragmentByTag("ChoosePhotosViewFragment");
		if (choosePhotosViewFragment != null) {
			choosePhotosViewFragment.enableInstaButton();
		}
	}

	private class OAuthWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Log.d(TAG, "Redirecting URL " + url);
			
			if (url.startsWith(InstagramImageLoader.redirectUri)) {
				// For a redirect such as <redirectUri>#access_token=abc, split gives
				// ["<redirectUri>#access_token", "abc"] and onComplete receives "abc"; a URL
				// containing "error=" or with no '=' goes to onError.
				String urls[] = url.split("=");
				if (urls.length > 1 && !url.contains("error=")) {
					mListener.onComplete(urls[1]);
				} else {
					mListener.onError(url);
				}
				InstagramDialog.this.dismiss();
				// Returning true keeps the WebView from loading the redirect itself; any other URL
				// returns false and loads normally.
				return true;
			}
			return false;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "Loading URL: " + url);
			super.onPageStarted(view, url, favicon);
			// Runs for every page, including pages that follow a link after the first load.
			mSpinner.show();
		}
		
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.d(TAG, "onPageFinished URL: " + url);
			// Dismisses the spinner that onPageStarted showed for this load.
			mSpinner.dismiss();
		}

	}
}
