// Stands in for Google Play services (the map renderer), plain, for Robolectric.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A marker on the map, made by GoogleMap.addMarker. The map shows it as a child view of the map
 * view whose tag is this marker.
 */
public final class Marker {

    /**
     * Stand-in plumbing, not part of the maps API: what the map does when a marker changes.
     * GoogleMap implements it.
     */
    public interface Owner {
        void onMarkerChanged(Marker marker);

        void onMarkerRemoved(Marker marker);

        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final String id;
    private final Owner owner;
    private final String title;
    private final String snippet;
    private volatile LatLng position;
    private volatile BitmapDescriptor icon;
    private volatile boolean visible = true;

    /**
     * Stand-in plumbing: GoogleMap.addMarker makes markers with this.
     */
    public Marker(MarkerOptions options, Owner owner) {
        if (options.position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.id = "m" + NEXT_ID.getAndIncrement();
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    /**
     * Stand-in plumbing: the icon as a bitmap (a resource is decoded with the given context), or
     * null for the default marker shape.
     */
    public Bitmap getIconBitmap(Context context) {
        BitmapDescriptor descriptor = icon;
        return descriptor == null ? null : descriptor.toBitmap(context);
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
        owner.onMarkerChanged(this);
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        owner.onMarkerChanged(this);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            owner.hideInfoWindow(this);
        }
        owner.onMarkerChanged(this);
    }

    public void remove() {
        owner.onMarkerRemoved(this);
    }

    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        owner.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return owner.isInfoWindowShown(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Marker && id.equals(((Marker) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
