// Stands in for Google Play services (the map renderer), plain, for Robolectric.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A marker image: a bitmap, or a drawable resource decoded once the map view's context is known.
 * Made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {

    private final int resourceId;
    private Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /**
     * Decodes a resource once; later calls give the same bitmap.
     */
    synchronized Bitmap toBitmap(Context context) {
        if (bitmap != null) {
            return bitmap;
        }
        Bitmap decoded = BitmapFactory.decodeResource(context.getResources(), resourceId);
        if (decoded == null) {
            throw new IllegalArgumentException(
                    "Failed to decode image. The provided image must be a Bitmap.");
        }
        bitmap = decoded;
        return decoded;
    }
}
