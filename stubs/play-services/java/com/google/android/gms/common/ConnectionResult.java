// Stands in for Google Play services (the device service), plain, for Robolectric.
package com.google.android.gms.common;

/**
 * The outcome of asking for Play services. Only the success code is used here.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
