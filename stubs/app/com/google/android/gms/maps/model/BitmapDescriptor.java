package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptor (the Maps SDK is not available to this build): the
 * look of a marker, here the hue of a default marker.
 */
public final class BitmapDescriptor {
    private final float mHue;

    BitmapDescriptor(float hue) {
        mHue = hue;
    }

    public float getHue() {
        return mHue;
    }
}
