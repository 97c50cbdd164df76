// Stand-in for play-services-location's LocationServices (only AndroidX builds of play-services are
// served here): the fused provider answers the platform LocationManager's last known fix.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
