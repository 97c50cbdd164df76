/*
 * Handles tasks a ThreadPoolExecutor refuses by logging the runnable and returning without
 * throwing, so the refused task is dropped.
 */
package com.welretec.android.queue;

import com.welretec.android.utils.KSLog;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class KSRejectedExecutionHandler implements RejectedExecutionHandler {
	private final static String TAG = "KSRejectedExecutionHandler";

	@Override
	public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
		KSLog.i(TAG, runnable.toString() + " : I've been rejected ! ");
	}
}
