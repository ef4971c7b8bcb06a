package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings (the Maps SDK is not available to this build): the map's
 * on-screen controls, which a JVM run does not draw.
 */
public final class UiSettings {
    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
