// Stand-in for play-services-maps' BitmapDescriptor (only AndroidX builds of play-services are served here).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
