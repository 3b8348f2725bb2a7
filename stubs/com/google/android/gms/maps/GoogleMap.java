// Stand-in for the Play Services map: draws nothing, keeps added markers and circles and the
// camera position in memory, and reports each camera move to the listener right away.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private final List<CircleOptions> circles = new ArrayList<CircleOptions>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition;
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap() {
    }

    /**
     * Keeps the options and returns nothing, whereas Play Services draws and returns a Marker
     * (addCircle likewise a Circle).
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    public void clear() {
        markers.clear();
        circles.clear();
    }

    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<MarkerOptions>(markers));
    }

    public List<CircleOptions> getCircles() {
        return Collections.unmodifiableList(new ArrayList<CircleOptions>(circles));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
