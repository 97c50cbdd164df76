/*
 * Polls a condition on the test thread, alternating main-looper drains with 20 ms sleeps so that
 * results which worker threads post back get delivered, and fails the test once about 15 seconds
 * have passed without the condition holding.
 */
package com.welretec.android;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Runs the main looper until a condition holds, while background threads (HTTP, AsyncTask) work. */
public final class Waits {
    private Waits() {
    }

    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last drain after the condition holds runs callbacks queued alongside the change, so
        // the caller sees a settled screen.
        ShadowLooper.idleMainLooper();
    }
}
