// Stands in for Google Play services (the map renderer), plain, for Robolectric.
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Between points on the map and pixels in the map view, for one camera and view size: Web
 * Mercator, the world 256 dp wide at zoom 0 and twice as wide at each zoom step. A snapshot, so
 * it may be read off the main thread.
 */
public final class Projection {

    static final double TILE_SIZE_DP = 256.0;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = TILE_SIZE_DP * density * Math.pow(2.0, camera.zoom);
    }

    /**
     * The box the map view shows; with a view of no size, the camera target alone.
     */
    public VisibleRegion getVisibleRegion() {
        if (width <= 0 || height <= 0) {
            return new VisibleRegion(new LatLngBounds(camera.target, camera.target));
        }
        LatLng southwest = fromScreenLocation(0, height);
        LatLng northeast = fromScreenLocation(width, 0);
        if (width >= worldSize) {
            southwest = new LatLng(southwest.latitude, -180.0);
            northeast = new LatLng(northeast.latitude, 179.999999);
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /**
     * The pixel of the map view that shows the point, taking the nearer copy of the world.
     */
    PointF toScreenLocation(LatLng point) {
        double dx = worldX(point.longitude) - worldX(camera.target.longitude);
        if (dx > 0.5) {
            dx -= 1.0;
        } else if (dx < -0.5) {
            dx += 1.0;
        }
        double dy = worldY(point.latitude) - worldY(camera.target.latitude);
        return new PointF((float) (width / 2.0 + dx * worldSize),
                (float) (height / 2.0 + dy * worldSize));
    }

    LatLng fromScreenLocation(float x, float y) {
        double worldX = worldX(camera.target.longitude) + (x - width / 2.0) / worldSize;
        double worldY = worldY(camera.target.latitude) + (y - height / 2.0) / worldSize;
        worldY = Math.max(0.0, Math.min(1.0, worldY));
        double lat = Math.toDegrees(2.0 * Math.atan(Math.exp(Math.PI * (1.0 - 2.0 * worldY)))
                - Math.PI / 2.0);
        return new LatLng(lat, (worldX - 0.5) * 360.0);
    }

    /**
     * West to east across the world, 0 to 1.
     */
    static double worldX(double longitude) {
        return longitude / 360.0 + 0.5;
    }

    /**
     * North to south across the world, 0 to 1.
     */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }
}
