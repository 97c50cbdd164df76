// Stand-in for play-services-maps' OnMapReadyCallback (only AndroidX builds of play-services are served here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
