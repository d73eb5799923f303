package cl.gob.tortalor.energiaabierta.BencinaEnLinea.controller;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.Config;

import com.google.android.gms.maps.model.LatLng;
import com.parse.Parse;
import com.parse.ParseUser;

/**
 * The application: it connects the app to the Parse backend and answers for the device location.
 */
public class AppController extends Application {

    public static final int GALLERY_REQUEST_CODE = 1;
    public static final int IMAGE_CAPTURE_REQUEST_CODE = 2;
    public static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 3;
    public static final int PERMISSION_REQUEST_CAMERA = 4;
    public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 5;

    private static AppController instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(Config.PARSE_APPLICATION_ID)
                .clientKey(Config.PARSE_CLIENT_KEY)
                .server(Config.parseServer())
                .build());
        // Reports carry the current user, so one is made on the device until somebody signs in.
        ParseUser.enableAutomaticUser();
    }

    public boolean canRequestLocation() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The newest last known location of the enabled providers; null without the permission or a
     * fix.
     */
    public static Location getLastLocation() {
        if (!instance.canRequestLocation()) {
            return null;
        }
        LocationManager locationManager = (LocationManager) instance.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    /**
     * The last location as a LatLng, or central Santiago while none is known.
     */
    public static LatLng getActualLatLng() {
        Location location = getLastLocation();
        if (location == null) {
            return Config.latLngStgo;
        }
        return new LatLng(location.getLatitude(), location.getLongitude());
    }
}
