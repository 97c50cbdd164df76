/*
 * Routes the relayed broadcasts, checking in order for a message, a registration id, an
 * unregistration, then an error.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's GCMBaseIntentService: turns the push service's
 * broadcasts into the onRegistered / onUnregistered / onMessage / onError callbacks.
 */
public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + senderIds[0]);
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (GCMRegistrar.INTENT_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
            return;
        }
        String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
        if (regId != null) {
            GCMRegistrar.setRegistrationId(context, regId);
            onRegistered(context, regId);
        } else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
            String old = GCMRegistrar.getRegistrationId(context);
            GCMRegistrar.setRegistrationId(context, "");
            onUnregistered(context, old);
        } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
            // The result of onRecoverableError is ignored, so no retry with backoff is scheduled,
            // unlike the GCM library.
            onRecoverableError(context, error);
        } else {
            onError(context, error);
        }
    }
}
