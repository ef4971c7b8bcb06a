package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' MarkerOptions (the Maps SDK is not available to this build): it keeps
 * the position; title, snippet, icon and dragging are taken for a map that is not drawn.
 */
public final class MarkerOptions {
    private LatLng mPosition;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
