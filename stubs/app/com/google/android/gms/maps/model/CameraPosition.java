package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' CameraPosition (the Maps SDK is not available to this build): where
 * the map looks and how close.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private LatLng mTarget;
        private float mZoom;

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom);
        }
    }
}
