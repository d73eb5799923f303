/*
 * Backs the map's search box with two network steps. Typing runs the filter on a worker thread,
 * which reads place predictions for the typed text within the radius of the target the map sets,
 * and publishes them as the dropdown's items. A tap then asks for that prediction's details
 * through a Volley queue, writes the coordinates onto the picked place and calls the activity back
 * with it, or with a failure. The target and lastSearch fields are set from the screen and read by
 * the filter thread; setLastSearch keeps the picked text from being searched again when the box
 * shows it.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.R;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.fragment.BenzineMainMapActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions of the places service for the search box, near the map's camera. A picked
 * suggestion's details are handed back to the map screen.
 */
public class AutoCompleteAdapter extends ArrayAdapter<AutoCompletePlace> implements AdapterView.OnItemClickListener {

    /**
     * Search radius sent with each autocomplete query, in meters: 50000 is 50 km around the
     * target.
     */
    private static final int RADIUS_METERS = 50000;

    private final BenzineMainMapActivity activity;
    private final String apiKey;
    /**
     * Made on the first tap in onItemClick and reused for later detail requests.
     */
    private RequestQueue requestQueue;
    /**
     * Center of the suggestions' bias; central Santiago until setTarget is called.
     */
    private LatLng target = Config.latLngStgo;
    /**
     * Null until setLastSearch is called; compared with the whole typed text in performFiltering.
     */
    private String lastSearch;

    public AutoCompleteAdapter(BenzineMainMapActivity activity) {
        super(activity, android.R.layout.simple_dropdown_item_1line, new ArrayList<AutoCompletePlace>());
        this.activity = activity;
        this.apiKey = activity.getString(R.string.google_maps_key);
    }

    /**
     * Only later filter runs see a new target; suggestions already shown keep the bias they were
     * fetched with.
     */
    public void setTarget(LatLng target) {
        this.target = target;
    }

    /**
     * The text the box shows after a pick; it is not searched again.
     */
    public void setLastSearch(String lastSearch) {
        this.lastSearch = lastSearch;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint or the text of the last pick returns results whose values stay
                // null, which publishResults ignores, so the dropdown keeps what it had.
                if (constraint == null || constraint.toString().equals(lastSearch)) {
                    return results;
                }
                List<AutoCompletePlace> places = new ArrayList<>();
                try {
                    // Filters run on a worker thread, so the request can wait for its answer here.
                    String url = Config.mapsHost() + "/maps/api/place/autocomplete/json?input="
                            + URLEncoder.encode(constraint.toString(), "UTF-8")
                            + "&location=" + target.latitude + "," + target.longitude
                            + "&radius=" + RADIUS_METERS + "&key=" + apiKey;
                    InputStream in = new URL(url).openStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // Copies the body in 4096-byte chunks until read returns -1 at the end of the
                    // stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    // Each description becomes the dropdown text, since AutoCompletePlace.toString
                    // returns it, and each place_id is kept for the details request.
                    JSONArray predictions = new JSONObject(body.toString("UTF-8")).getJSONArray("predictions");
                    for (int i = 0; i < predictions.length(); i++) {
                        JSONObject prediction = predictions.getJSONObject(i);
                        places.add(new AutoCompletePlace(prediction.getString("description"), prediction.getString("place_id")));
                    }
                } catch (Exception e) {
                    // Any network or JSON failure still publishes the places read so far, possibly
                    // none; an empty list clears the dropdown.
                    e.printStackTrace();
                }
                results.values = places;
                results.count = places.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Null only after the early return in performFiltering, so the suggestions on
                // screen stay.
                if (results.values == null) {
                    return;
                }
                // Notification is held off during clear and addAll so the list redraws once, in
                // notifyDataSetChanged, and not after each change.
                setNotifyOnChange(false);
                clear();
                addAll((List<AutoCompletePlace>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the items last published by the filter.
        final AutoCompletePlace place = getItem(position);
        String url = Config.mapsHost() + "/maps/api/place/details/json?placeid=" + place.placeId + "&key=" + apiKey;
        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, "",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Reads result.geometry.location; a missing key throws JSONException,
                            // caught below so the activity hears a failure instead.
                            JSONObject location = response.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
                            // The coordinates go onto the same object the adapter holds, before
                            // the activity receives it.
                            place.setLocation(location.getDouble("lat"), location.getDouble("lng"));
                            activity.onAutocompletePlaceDetailsResult(place);
                        } catch (Exception e) {
                            activity.onAutocompletePlaceDetailsResultFail();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors end in the same failure callback as a malformed
                        // answer.
                        activity.onAutocompletePlaceDetailsResultFail();
                    }
                });
        // Created lazily, so an adapter whose suggestions are never tapped builds no queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(activity);
        }
        requestQueue.add(request);
    }
}
