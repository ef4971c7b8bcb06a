package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for Google Maps' CameraUpdate (the Maps SDK is not available to this build): a camera
 * move, here always to a given position.
 */
public final class CameraUpdate {
    final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
    }
}
