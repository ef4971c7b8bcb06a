package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker (the Maps SDK is not available to this build): a marker
 * placed on the map, as its options described it.
 */
public final class Marker {
    private final MarkerOptions mOptions;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }
}
