package cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers;

import com.google.android.gms.maps.model.LatLng;

public class Config {

    /**
     * Plaza de Armas, the map's start when neither a saved camera nor a location is known.
     */
    public static final LatLng latLngStgo = new LatLng(-33.4378, -70.6505);
    /**
     * Corners of a box around Chile, which bounds the geocoder's search.
     */
    public static final LatLng lowerLeft = new LatLng(-56.0, -76.0);
    public static final LatLng upperRight = new LatLng(-17.5, -66.4);

    /**
     * Where the remote services are. A run points them at another host with these system
     * properties, e.g. -Dbencinas.api.host=http://127.0.0.1:18080.
     */
    public static String apiHost() {
        return System.getProperty("bencinas.api.host", "https://api.energy-data.example");
    }

    public static String mapsHost() {
        return System.getProperty("bencinas.maps.host", "https://maps.googleapis.com");
    }

    public static String parseServer() {
        return System.getProperty("bencinas.parse.server", "https://api.parse.com/1/");
    }

    public static final String PARSE_APPLICATION_ID = "bencina-en-linea";
    public static final String PARSE_CLIENT_KEY = "bencina-en-linea-client";
}
