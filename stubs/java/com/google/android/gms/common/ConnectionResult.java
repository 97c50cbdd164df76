// Stand-in for play-services-base's ConnectionResult (only AndroidX builds of play-services are served here).
package com.google.android.gms.common;

/**
 * Empty here, while the real class carries an error code, a message and a resolution.
 */
public class ConnectionResult {
}
