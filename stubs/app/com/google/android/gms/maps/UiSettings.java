package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings (the Maps SDK is not available to this build): the map's
 * on-screen controls.
 */
public final class UiSettings {
    private boolean mMyLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButtonEnabled;
    }
}
