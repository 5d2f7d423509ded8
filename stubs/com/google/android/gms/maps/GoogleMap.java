// Stand-in for Google Play services' GoogleMap (play-services-maps): keeps its markers, camera,
// UI settings and click listener; nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition;
    private OnMapClickListener onMapClickListener;

    GoogleMap(CameraPosition camera) {
        cameraPosition = camera != null ? camera : new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.change.apply(cameraPosition);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The listener is only stored and no taps reach it here, unlike the real map, which calls it
     * on each tap.
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }
}
