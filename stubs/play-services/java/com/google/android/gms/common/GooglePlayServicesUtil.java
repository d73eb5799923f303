// Stands in for Google Play services (the device service), plain, for Robolectric.
package com.google.android.gms.common;

import android.content.Context;

/**
 * The stand-in is always there, so Play services are always available.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
