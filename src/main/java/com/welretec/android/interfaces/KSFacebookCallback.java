/*
 * Reports the Facebook sign-in outcome; only success delivers an access token.
 */
package com.welretec.android.interfaces;

public interface KSFacebookCallback {

	void onFacebookAuthSuccess(String accessToken);
	void onFacebookAuthCancel();
	void onFacebookAuthFail();
}
