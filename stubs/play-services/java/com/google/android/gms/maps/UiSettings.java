// Stands in for Google Play services (the map renderer), plain, for Robolectric.
package com.google.android.gms.maps;

/**
 * The map's controls. The stand-in draws none of them; it only keeps the settings.
 */
public final class UiSettings {

    private boolean myLocationButtonEnabled = true;
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
