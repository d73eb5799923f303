/*
 * Builds the inside of a station marker's info window by looking up the marker's snippet in the
 * station map passed in, and tells the map activity to stop loading more stations while the window
 * is built. The price line lists only the fuels the station sells, in the order 93, 95, 97,
 * Diesel.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.R;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.fragment.BenzineMainMapActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.junar.searchbenzine.Benzine;

import java.util.HashMap;

/**
 * The window of a station marker, found by the marker's snippet: name, address, prices and the
 * time of the last price update.
 */
public class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final Activity activity;
    /**
     * Keyed by station ID, the text each station marker carries as its snippet.
     */
    private final HashMap<String, Benzine> benzines;

    public MyInfoWindowAdapter(Activity activity, HashMap<String, Benzine> benzines) {
        this.activity = activity;
        this.benzines = benzines;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Null keeps the map's default window frame, with getInfoContents supplying what goes
        // inside it.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        Benzine benzine = benzines.get(marker.getSnippet());
        // A snippet that matches no station gives null, and the map then draws its default
        // contents.
        if (benzine == null) {
            return null;
        }
        // The map moves to the tapped marker; re-rendering the markers for that move would close
        // this window.
        if (activity instanceof BenzineMainMapActivity) {
            ((BenzineMainMapActivity) activity).setAllowLoadMoreStations(false);
        }
        // Inflated with no parent because the map renders the returned view itself.
        View view = activity.getLayoutInflater().inflate(R.layout.info_window, null);
        ((ImageView) view.findViewById(R.id.info_logo)).setImageResource(Benzine.Marca.findIdByName(benzine.getName()));
        ((TextView) view.findViewById(R.id.info_nombre)).setText(benzine.getName());
        ((TextView) view.findViewById(R.id.info_direccion)).setText(String.format("%s, %s", benzine.getAddress(), benzine.comuna));
        // Each entry ends in two spaces and the trim below drops the last pair, giving e.g. "93:
        // $829  95: $859".
        StringBuilder precios = new StringBuilder();
        appendPrecio(precios, "93", benzine.getGasolina93());
        appendPrecio(precios, "95", benzine.getGasolina95());
        appendPrecio(precios, "97", benzine.getGasolina97());
        appendPrecio(precios, "Diesel", benzine.getDiesel());
        ((TextView) view.findViewById(R.id.info_precios)).setText(precios.toString().trim());
        ((TextView) view.findViewById(R.id.info_fecha)).setText("Actualizado: " + benzine.fecha);
        return view;
    }

    private void appendPrecio(StringBuilder precios, String tipo, Double precio) {
        // A null price means the station lacks that fuel, which is then left out; prices shown are
        // cut to whole pesos.
        if (precio != null) {
            precios.append(String.format("%s: $%d  ", tipo, precio.intValue()));
        }
    }
}
