package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (the Maps SDK and its map renderer are not available to
 * this build). It keeps the markers, the camera and the click listener the app sets, so the screen
 * runs and its markers can be read back; map type and my-location layer are taken and not kept;
 * camera moves end at once. Members beyond the real API are marked "stand-in only".
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    /**
     * Told when a tap on the map was turned into a position.
     */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /**
     * Told when a camera animation ends or is cancelled; the app passes none.
     */
    public interface CancelableCallback {
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private OnMapClickListener mOnMapClickListener;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMapType(int type) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * Removes every marker.
     */
    public void clear() {
        mMarkers.clear();
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        mCameraPosition = update.mPosition;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /**
     * Stand-in only: the markers on the map, oldest first.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(mMarkers));
    }

    /**
     * Stand-in only: a tap on the map at the given position, as the map view reports it.
     */
    public void click(LatLng point) {
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(point);
        }
    }
}
