package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptor (the Maps SDK is not available to this build): the
 * look of a marker, which a map that is not drawn does not need.
 */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
