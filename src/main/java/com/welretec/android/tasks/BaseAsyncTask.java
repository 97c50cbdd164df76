package com.welretec.android.tasks;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks.
 */
public abstract class BaseAsyncTask<P, Q, R> extends AsyncTask<P, Q, R> {
}
