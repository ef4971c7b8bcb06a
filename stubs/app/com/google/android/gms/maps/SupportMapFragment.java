package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps' SupportMapFragment as the older SDK offered it (getMap() on the
 * support library's Fragment); the Maps SDK and its renderer are not available to this build.
 * Its view draws no tiles: it is a plain surface whose taps become map positions through the
 * camera (Web Mercator, 256 px world at zoom 0) and go to the map's click listener.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    public SupportMapFragment() {
    }

    /**
     * @return this fragment's map, never null
     */
    public GoogleMap getMap() {
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View surface = new View(inflater.getContext());
        surface.setBackgroundColor(Color.rgb(229, 227, 223));
        surface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    mMap.click(toLatLng(event.getX() - view.getWidth() / 2f, event.getY() - view.getHeight() / 2f));
                }
                return true;
            }
        });
        return surface;
    }

    /**
     * The position dx, dy pixels away from the centre of the camera.
     */
    private LatLng toLatLng(float dx, float dy) {
        CameraPosition camera = mMap.getCameraPosition();
        double worldSize = 256 * Math.pow(2, camera.zoom);
        double sinLat = Math.sin(Math.toRadians(camera.target.latitude));
        double centreX = (camera.target.longitude + 180) / 360 * worldSize;
        double centreY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
        double x = (centreX + dx) / worldSize;
        double y = (centreY + dy) / worldSize;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }
}
