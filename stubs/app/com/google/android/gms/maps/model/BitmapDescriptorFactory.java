package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptorFactory (the Maps SDK is not available to this
 * build).
 */
public final class BitmapDescriptorFactory {
    public static final float HUE_GREEN = 120.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }
}
