/*
 * Builds one driving-directions GET from two points and the key, sends it on a new Volley queue
 * and passes the JSON answer, or the error's text, to the listener given to execute. The package
 * name and certificate fingerprint from the constructor go as headers on each request. Calls are
 * independent; nothing is kept between them.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the directions service for the driving route between two points. The app's package and
 * signing certificate go with the key, as the service checks them for Android keys.
 */
public class DirectionsHelper {

    public interface DirectionResponseListener {
        void onDirectionResponse(JSONObject directionResponse);

        void onDirectionErrorResponse(String error);
    }

    /**
     * Used only to create the Volley queue in execute.
     */
    private final Context context;
    private final String apiKey;
    private final String packageName;
    /**
     * Expected in the form CertificateHelper returns: upper-case hex without colons.
     */
    private final String signature;

    public DirectionsHelper(Context context, String apiKey, String packageName, String signature) {
        this.context = context;
        this.apiKey = apiKey;
        this.packageName = packageName;
        this.signature = signature;
    }

    public void execute(final DirectionResponseListener listener, LatLng start, LatLng finish) {
        // Coordinates are written as Java prints doubles, e.g. origin=-33.4378,-70.6505.
        String url = Config.mapsHost() + "/maps/api/directions/json?origin=" + start.latitude + "," + start.longitude
                + "&destination=" + finish.latitude + "," + finish.longitude + "&mode=driving&key=" + apiKey;
        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, "",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onDirectionResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // String.valueOf gives the error's toString, or "null" for a null error.
                        listener.onDirectionErrorResponse(String.valueOf(error));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Android-Package", packageName);
                headers.put("X-Android-Cert", signature);
                return headers;
            }
        };
        // A new queue for each call; Volley delivers the listener's callbacks on the main thread.
        Volley.newRequestQueue(context).add(request);
    }
}
