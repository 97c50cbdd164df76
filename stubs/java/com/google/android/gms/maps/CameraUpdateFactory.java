// Stand-in for play-services-maps' CameraUpdateFactory (only AndroidX builds of play-services are served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    /**
     * Works before maps are initialized, where the real factory throws.
     */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
