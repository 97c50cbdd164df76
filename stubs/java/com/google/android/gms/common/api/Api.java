// Stand-in for play-services-base's Api token (only AndroidX builds of play-services are served here).
package com.google.android.gms.common.api;

/**
 * Empty and not generic, while the real Api is typed by its options.
 */
public final class Api {
}
