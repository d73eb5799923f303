/*
 * Fills list rows from the stations passed to the constructor, reusing a recycled row when the
 * list offers one and inflating row_listado otherwise. The price shown follows the fuel saved
 * through Utils, read again for each row.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.R;

import com.junar.searchbenzine.Benzine;

import java.util.ArrayList;

/**
 * Rows of the station list: brand logo, name, address, distance and the chosen fuel's price.
 */
public class ListadoAdapter extends ArrayAdapter<Benzine> {

    public ListadoAdapter(Context context, ArrayList<Benzine> benzines) {
        super(context, R.layout.row_listado, benzines);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row keeps its old texts and logo until each field below overwrites them.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.row_listado, parent, false);
        }
        // distancia is in meters, so 1260.0 shows as "1.3 km"; the chosen fuel's price is cut to
        // whole pesos, 829.9 showing as "$829".
        Benzine benzine = getItem(position);
        ((ImageView) row.findViewById(R.id.listado_row_logo)).setImageResource(Benzine.Marca.findIdByName(benzine.getName()));
        ((TextView) row.findViewById(R.id.listado_row_nombre)).setText(benzine.getName());
        ((TextView) row.findViewById(R.id.listado_row_direccion)).setText(String.format("%s, %s", benzine.getAddress(), benzine.comuna));
        ((TextView) row.findViewById(R.id.listado_row_distancia)).setText(String.format("%.1f km", benzine.distancia / 1000));
        ((TextView) row.findViewById(R.id.listado_row_precio)).setText(String.format("$%d", benzine.getSelectedBenzinePrice(getContext()).intValue()));
        return row;
    }
}
