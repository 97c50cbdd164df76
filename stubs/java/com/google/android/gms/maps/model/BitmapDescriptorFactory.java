// Stand-in for play-services-maps' BitmapDescriptorFactory (only AndroidX builds of play-services are served here).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    /**
     * Works before maps are initialized, where the real factory throws.
     */
    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor();
    }
}
