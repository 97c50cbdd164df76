// Stand-in for play-services-maps' UiSettings (only AndroidX builds of play-services are served here).
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Does nothing here, while the real setting shows or hides the zoom buttons.
     */
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
