// Stands in for Google Play services (the map renderer), plain, for Robolectric.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move, made by CameraUpdateFactory: a point with a zoom (NaN keeps the zoom), or a box
 * to fit with a padding in pixels.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this move, for a map view of the given size in pixels. A box is centred
     * and given the largest zoom at which it fits inside the view less the padding on each side.
     */
    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target, Float.isNaN(zoom) ? current.zoom : zoom);
        }
        LatLng centre = bounds.getCenter();
        double spanX = Projection.worldX(bounds.northeast.longitude)
                - Projection.worldX(bounds.southwest.longitude);
        if (spanX < 0) {
            spanX += 1.0;
        }
        double centreY = Projection.worldY(centre.latitude);
        double spanY = 2.0 * Math.max(Projection.worldY(bounds.southwest.latitude) - centreY,
                centreY - Projection.worldY(bounds.northeast.latitude));
        double availableWidth = Math.max(1, width - 2 * padding);
        double availableHeight = Math.max(1, height - 2 * padding);
        double tile = Projection.TILE_SIZE_DP * density;
        double fit = GoogleMap.MAX_ZOOM;
        if (spanX > 0) {
            fit = Math.min(fit, log2(availableWidth / (tile * spanX)));
        }
        if (spanY > 0) {
            fit = Math.min(fit, log2(availableHeight / (tile * spanY)));
        }
        float result = (float) fit;
        if (result > fit) {
            result = Math.nextDown(result);
        }
        return CameraPosition.fromLatLngZoom(centre, result);
    }

    /**
     * A box can only be fitted once the map view has a size.
     */
    boolean needsViewSize() {
        return bounds != null;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
