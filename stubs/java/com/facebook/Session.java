// Stand-in for the Facebook Android SDK 3.x Session (3.x cannot share the class path with the
// real 4.26.0 SDK): a plain sign-in stand-in. openForRead starts Facebook's OAuth dialog
// (https://m.facebook.com/dialog/oauth, response_type=token) for a result; onActivityResult opens
// the session with the access_token of the redirect it gets back (fbconnect://success#access_token=...
// &expires_in=...), or closes it as failed. open(AccessToken, ...) opens it with a stored token.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    private static final String REDIRECT_URI = "fbconnect://success";

    private static Session activeSession;

    private final String applicationId;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private OpenRequest pendingRequest;
    private String accessToken;
    private Date expirationDate;

    public interface StatusCallback {
        public void call(Session session, SessionState state, Exception exception);
    }

    public Session(Context context) {
        String appId = null;
        try {
            appId = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (Exception e) {
            // no app id in the manifest: the dialog is asked without one
        }
        // A manifest without the app id leaves null here, where the SDK 3.x Session constructor
        // throws.
        this.applicationId = appId;
    }

    public static class Builder {
        private final Context context;
    
        public Builder(Context context) {
            this.context = context;
        }

        public Session build() {
            return new Session(context);
        }
    }

    public static class OpenRequest {
        final Activity activity;
        List<String> permissions = new ArrayList<String>();
        int requestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public void openForRead(OpenRequest request) {
        pendingRequest = request;
        Uri dialog = Uri.parse("https://m.facebook.com/dialog/oauth").buildUpon()
                .appendQueryParameter("client_id", applicationId)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("scope", android.text.TextUtils.join(",", request.permissions))
                .build();
        // There is no check that the session is still unopened, unlike SDK 3.x, which throws when
        // an opened session is opened again.
        setState(SessionState.OPENING, null);
        request.activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, dialog), request.requestCode);
    }

    public void open(AccessToken token, StatusCallback callback) {
        addCallback(callback);
        openWithToken(token.getToken(), token.getExpires());
    }

    /**
     * Takes the dialog's result: the redirect Uri in the data holds the access token in its
     * fragment. Returns false for a result that isn't this session's pending request.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (pendingRequest == null || requestCode != pendingRequest.requestCode) {
            return false;
        }
        pendingRequest = null;
        Uri redirect = data != null ? data.getData() : null;
        String token = null;
        String expiresIn = null;
        if (resultCode == Activity.RESULT_OK && redirect != null && redirect.getFragment() != null) {
            Uri params = Uri.parse("?" + redirect.getFragment());
            token = params.getQueryParameter("access_token");
            expiresIn = params.getQueryParameter("expires_in");
        }
        if (token == null) {
            setState(SessionState.CLOSED_LOGIN_FAILED, resultCode == Activity.RESULT_CANCELED
                    ? new FacebookOperationCanceledException("Log in canceled")
                    : new FacebookAuthorizationException("No access token in the result"));
        } else {
            openWithToken(token, expiresIn != null
                    ? new Date(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000) : null);
        }
        return true;
    }

    private void openWithToken(String token, Date expires) {
        accessToken = token;
        expirationDate = expires != null ? expires : new Date(Long.MAX_VALUE);
        setState(SessionState.OPENED, null);
    }

    /**
     * Drops only the token held in memory, where SDK 3.x also clears its token cache and Facebook
     * cookies.
     */
    public void closeAndClearTokenInformation() {
        accessToken = null;
        expirationDate = null;
        setState(SessionState.CLOSED, null);
    }

    private void setState(SessionState newState, Exception exception) {
        state = newState;
        // Callbacks run at once on the calling thread in this stub, even inside openForRead and
        // open, where SDK 3.x posts them through a Handler.
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, newState, exception);
        }
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }
}
