// Stands in for Google Play services (the map renderer), plain, for Robolectric.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The map: camera, markers, polylines, the open info window and the listeners. SupportMapFragment
 * makes it and gives it its view (MapFrame), which shows the markers as child views and draws
 * the polylines. Camera moves take effect at once, also for animateCamera. Use it on the main
 * thread, except getProjection's result.
 */
public final class GoogleMap {

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final UiSettings uiSettings = new UiSettings();
    private final Collection<Marker> markers = new LinkedHashSet<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final Marker.Owner markerOwner = new MarkerOwner();
    private volatile CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private MapFrame view;
    private Marker infoWindowMarker;
    private boolean myLocationEnabled;
    private boolean loaded;
    /**
     * A box to fit that came before the map view had a size; it is fitted once the view is laid
     * out.
     */
    private CameraUpdate pendingFit;

    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap() {
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * A snapshot for the current camera and map view size.
     */
    public Projection getProjection() {
        if (view == null) {
            return new Projection(camera, 0, 0, 1.0f);
        }
        return new Projection(camera, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /**
     * Moves at once; the callback's onFinish follows the camera-change listener.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        applyCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    private void applyCamera(CameraUpdate update) {
        if (update.needsViewSize() && (view == null || view.getWidth() == 0 || view.getHeight() == 0)) {
            pendingFit = update;
            return;
        }
        CameraPosition next = update.apply(camera, view == null ? 0 : view.getWidth(),
                view == null ? 0 : view.getHeight(),
                view == null ? 1.0f : view.getResources().getDisplayMetrics().density);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        camera = CameraPosition.fromLatLngZoom(next.target, zoom);
        if (view != null) {
            view.placeChildren();
        }
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markerOwner);
        if (view != null) {
            view.addMarkerView(marker);
        }
        markers.add(marker);
        return marker;
    }

    /**
     * Keeps a copy of the line and draws it; the stand-in returns no Polyline.
     */
    public void addPolyline(PolylineOptions options) {
        PolylineOptions copy = new PolylineOptions()
                .color(options.getColor())
                .width(options.getWidth());
        for (LatLng point : options.getPoints()) {
            copy.add(point);
        }
        polylines.add(copy);
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * Removes every marker, polyline and the info window.
     */
    public void clear() {
        closeInfoWindow();
        for (Marker marker : markers) {
            if (view != null) {
                view.removeMarkerView(marker);
            }
        }
        markers.clear();
        polylines.clear();
        if (view != null) {
            view.invalidate();
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /**
     * Called once the map view has been laid out; at once if that has already happened.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (loaded && callback != null) {
            mapLoadedCallback = null;
            callback.onMapLoaded();
        } else {
            mapLoadedCallback = callback;
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // What the map view reports.

    void attachView(MapFrame frame) {
        view = frame;
        if (frame == null) {
            return;
        }
        for (Marker marker : markers) {
            frame.addMarkerView(marker);
        }
        if (infoWindowMarker != null) {
            Marker marker = infoWindowMarker;
            infoWindowMarker = null;
            openInfoWindow(marker);
        }
    }

    List<PolylineOptions> getPolylines() {
        return polylines;
    }

    /**
     * The first time the map view has a size, like a device map when it has drawn: the camera
     * is reported to the camera-change listener, then the loaded callback runs.
     */
    void onViewLaidOut() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (pendingFit != null) {
            applyCamera(pendingFit);
            pendingFit = null;
        }
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
        if (mapLoadedCallback != null) {
            OnMapLoadedCallback callback = mapLoadedCallback;
            mapLoadedCallback = null;
            callback.onMapLoaded();
        }
    }

    /**
     * A tap on a marker: its listener, and unless that consumed the tap, first the info window
     * and then the camera moving to the marker.
     */
    void onMarkerTapped(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        openInfoWindow(marker);
        animateCamera(new CameraUpdate(marker.getPosition(), Float.NaN, null, 0));
    }

    void onInfoWindowTapped(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /**
     * A tap on the map away from markers closes the info window.
     */
    void onMapTapped(LatLng point) {
        closeInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /**
     * The adapter's whole window, else its contents in a plain frame, else the title and
     * snippet in a plain frame. A marker with neither title nor snippet and no adapter view
     * gets no window.
     */
    private void openInfoWindow(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) {
            return;
        }
        closeInfoWindow();
        infoWindowMarker = marker;
        if (view == null) {
            return;
        }
        View window = null;
        boolean framed = true;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window != null) {
                framed = false;
            } else {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) {
            if (marker.getTitle() == null && marker.getSnippet() == null) {
                infoWindowMarker = null;
                return;
            }
            window = view.defaultInfoContents(marker);
        }
        view.showInfoWindow(marker, window, framed);
    }

    private void closeInfoWindow() {
        if (infoWindowMarker == null) {
            return;
        }
        infoWindowMarker = null;
        if (view != null) {
            view.hideInfoWindow();
        }
    }

    private final class MarkerOwner implements Marker.Owner {

        @Override
        public void onMarkerChanged(Marker marker) {
            if (view != null && markers.contains(marker)) {
                view.updateMarkerView(marker);
            }
        }

        @Override
        public void onMarkerRemoved(Marker marker) {
            if (!markers.remove(marker)) {
                return;
            }
            if (marker.equals(infoWindowMarker)) {
                closeInfoWindow();
            }
            if (view != null) {
                view.removeMarkerView(marker);
            }
        }

        @Override
        public void showInfoWindow(Marker marker) {
            openInfoWindow(marker);
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (marker.equals(infoWindowMarker)) {
                closeInfoWindow();
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker.equals(infoWindowMarker);
        }
    }
}
