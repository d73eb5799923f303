/*
 * Shows the fuel stations in the shared static Benzine.benzines list, filtered by the selected
 * fuel type and ordered by a chosen criterion. onCreate stores on each station its distance from
 * the last known location, or from the Config.latLngStgo point when there is none. It then
 * restores the saved fuel type and calls updateUI. updateUI keeps the nearest 300 matching
 * stations and re-sorts them with currentComparator, and each onClick branch changes the
 * comparator or the fuel type and calls updateUI again. Fuel buttons also set the static
 * Benzine.TIPO and persist the choice through Utils, and tapping a row opens DetalleActivity only
 * while a network connection is active.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.R;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.controller.AppController;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.Config;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.ListadoAdapter;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.Utils;

import com.junar.searchbenzine.Benzine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListadoActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    protected ListView listView;

    private Button buttonOptimo;
    private Button buttonPrecio;
    private Button buttonDistancia;

    private Button button93;
    private Button button95;
    private Button button97;
    private Button buttonDiesel;

    /**
     * Ordering applied after the nearest-300 cut in updateUI; onCreate starts it as
     * comparatorConsumo, the same one the optimo button selects.
     */
    private Comparator<Benzine> currentComparator;

    /**
     * Maps fuel button view ids to the tag strings handed to Utils.setCurrentTipoBencina; filled
     * in onCreate before any click can read it.
     */
    private Map<Integer, String> mapBtnToTag = new HashMap<Integer, String>();
    /**
     * Tag tested with Benzine.hasTipoBencina to filter stations; onCreate replaces this initial
     * value with the saved tag.
     */
    private String currentTipoBenzina =  "GAS_93";

    /**
     * Rows currently shown. The same list object is passed to each new ListadoAdapter, and
     * onItemClick indexes it by the clicked position, so it must keep the adapter's order.
     */
    private ArrayList<Benzine> benzines = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado);

        TextView header_description =  (TextView) findViewById(R.id.header_description);
        header_description.setText("Listado por");

        ImageButton header_next = (ImageButton) findViewById(R.id.header_next);
        header_next.setBackgroundResource(R.drawable.icono_filtro);

        buttonOptimo = (Button) findViewById(R.id.listado_btn_optimo);
        buttonPrecio = (Button) findViewById(R.id.listado_btn_precio);
        buttonDistancia = (Button) findViewById(R.id.listado_btn_distancia);

        button93 = (Button) findViewById(R.id.listado_btn_93);
        button95 = (Button) findViewById(R.id.listado_btn_95);
        button97 = (Button) findViewById(R.id.listado_btn_97);
        buttonDiesel = (Button) findViewById(R.id.listado_btn_diesel);

        mapBtnToTag.put(R.id.listado_btn_93, "GAS_93");
        mapBtnToTag.put(R.id.listado_btn_95, "GAS_95");
        mapBtnToTag.put(R.id.listado_btn_97, "GAS_97");
        mapBtnToTag.put(R.id.listado_btn_diesel, "DIESEL");

        listView = (ListView) findViewById(R.id.listado_listview);
        listView.setOnItemClickListener(this);

        Location ubicacion = AppController.getLastLocation();

        // Writes each station's straight-line distance onto the shared station object;
        // Location.distanceBetween puts meters into results[0], so a station 2.5 km away gets
        // distancia 2500.0.
        for(int j=0; j< Benzine.benzines.size(); j++) {
            Benzine b = Benzine.benzines.get(j);
            float[] results = new float[1];
            // Without a last known location, distances are measured from the Config.latLngStgo
            // coordinates, so the list still has an order.
            if(ubicacion == null){
                Location.distanceBetween(Config.latLngStgo.latitude, Config.latLngStgo.longitude,
                        b.getLatitude(), b.getLongitude(), results);
            }
            else {
                Location.distanceBetween(ubicacion.getLatitude(), ubicacion.getLongitude(),
                        b.getLatitude(), b.getLongitude(), results);
            }
            b.distancia = new Double(results[0]);
        }

        // Set before updateUI so the static context is already assigned when Benzine members are
        // used there.
        Benzine.context = getApplicationContext();

        String tipoDefault = Utils.getCurrentTipoBencina(this);
        // All four fuel buttons are reset to inactive first, then only the one matching the saved
        // tag is activated; an unrecognised tag leaves every button inactive and Benzine.TIPO
        // unchanged, while currentTipoBenzina still holds that tag.
        setupButton(button93, false);
        setupButton(button95, false);
        setupButton(button97, false);
        setupButton(buttonDiesel, false);

        this.currentTipoBenzina = tipoDefault;

        // Each tag maps to a shorter Benzine.TIPO code: GAS_93 to "93", GAS_95 to "95", GAS_97 to
        // "97", DIESEL to "D".
        if(tipoDefault.equals("GAS_93")){
            Benzine.TIPO = "93";
            setupButton(button93, true);
        }
        else if(tipoDefault.equals("GAS_95")){
            Benzine.TIPO = "95";
            setupButton(button95, true);
        }
        else if(tipoDefault.equals("GAS_97")){
            Benzine.TIPO = "97";
            setupButton(button97, true);
        }
        else if(tipoDefault.equals("DIESEL")){
            Benzine.TIPO = "D";
            setupButton(buttonDiesel, true);
        }

        this.currentComparator = Benzine.comparatorConsumo;
        updateUI();
    }

    /**
     * Rebuilds the shown list in four steps: keep stations selling currentTipoBenzina, sort them
     * by distance, take up to the 300 nearest, then reorder those with currentComparator and
     * install a new adapter. With 450 matching stations sorted by price, a cheap station ranked
     * 301st by distance never appears.
     */
    private void updateUI() {
        this.benzines.clear();

        List<Benzine> ordenadasPorDistancia = new ArrayList<>();
        for(Benzine b: Benzine.benzines){
             if(!b.hasTipoBencina(this.currentTipoBenzina)) continue;
             ordenadasPorDistancia.add(b);
        }
        Collections.sort(ordenadasPorDistancia, Benzine.comparatorDistance);

        // An empty list means no loaded station sells this fuel. In that case the dialog is shown
        // and an empty adapter replaces any earlier rows.
        if(!ordenadasPorDistancia.isEmpty()) {
            // Keep at most the 300 nearest stations
            for (int i=0; i<300 && i<ordenadasPorDistancia.size(); i++) {
                Benzine b = ordenadasPorDistancia.get(i);
                benzines.add(b);
            }

            // This sort only reorders stations already chosen by distance; it does not widen the
            // set.
            Collections.sort(benzines, this.currentComparator);

            listView.setAdapter(new ListadoAdapter(this, benzines));
            // Registers the same listener again after each adapter swap; onItemClick reads
            // benzines, not the adapter.
            listView.setOnItemClickListener(this);

        } else {
            // Both dialog buttons have null listeners, so either one only dismisses the dialog.
            listView.setAdapter(new ListadoAdapter(this, benzines));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No se pudo establecer conexión");
            builder.setMessage("Puede que su dispositivo no este conectado a Internet, o que el servicio de información de bencinas no este disponible en este momento. Conéctese a una red y reinicie la aplicación.");
            builder.setPositiveButton("Ok", null);
            builder.setNegativeButton("Cancel", null);

            builder.show();
        }
    }

    /**
     * One handler for every clickable view in the layout, dispatched on the view id.
     */
    public void onClick(View view) {

        if (view.getId() == R.id.header_back) {
            finish();
            overridePendingTransition(R.anim.enter_push, R.anim.exit_push);
        }
        else if (view.getId() == R.id.header_next) {

            android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.app_name));
            alert.setMessage("¿Cuántos litros de combustible desea llenar?");

            SharedPreferences sharedPreferences = getSharedPreferences("cl.gob.datos.bencinas", Context.MODE_PRIVATE);
            // Falls back to 40 liters when no load has been saved yet; the value only pre-fills
            // the dialog's input.
            final int totalCarga = sharedPreferences.getInt("total-carga", 40);

            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            ));
            input.setText(String.format("%d", totalCarga));
            input.setInputType(InputType.TYPE_CLASS_NUMBER);

            alert.setView(input);

            // Empty or out-of-range text makes Integer.parseInt throw NumberFormatException, which
            // is caught, so the stored load stays as it was. commit() writes synchronously before
            // updateUI runs.
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        // DATA PREFS
                        SharedPreferences sharedPreferences = getSharedPreferences("cl.gob.datos.bencinas", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("total-carga", Integer.parseInt(input.getText().toString()));
                        editor.commit();

                    } catch (NumberFormatException e) {
                        e.getMessage();
                    }

                    // The list is rebuilt after OK whether or not the new value was saved.
                    updateUI();
                }
            });

            alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            alert.show();
        }

        else if (view.getId() == R.id.listado_btn_optimo) {
            // Sort buttons only switch text color, white for the chosen one; fuel buttons use
            // setupButton, which also changes the background.
            buttonOptimo.setTextColor(getResources().getColor(R.color.white));
            buttonPrecio.setTextColor(getResources().getColor(R.color.azul_claro_detalle));
            buttonDistancia.setTextColor(getResources().getColor(R.color.azul_claro_detalle));
            this.currentComparator = Benzine.comparatorConsumo;
            updateUI();
        }
        else if (view.getId() == R.id.listado_btn_distancia) {
            buttonOptimo.setTextColor(getResources().getColor(R.color.azul_claro_detalle));
            buttonPrecio.setTextColor(getResources().getColor(R.color.azul_claro_detalle));
            buttonDistancia.setTextColor(getResources().getColor(R.color.white));
            this.currentComparator = Benzine.comparatorDistance;
            updateUI();
        }
        else if (view.getId() == R.id.listado_btn_precio) {
            buttonOptimo.setTextColor(getResources().getColor(R.color.azul_claro_detalle));
            buttonPrecio.setTextColor(getResources().getColor(R.color.white));
            buttonDistancia.setTextColor(getResources().getColor(R.color.azul_claro_detalle));
            this.currentComparator = Benzine.comparatorPrice;
            updateUI();
        }
        else if (view.getId() == R.id.listado_btn_93) {
            // Benzine.TIPO and currentTipoBenzina change before updateUI, so both already hold the
            // new fuel while the list is rebuilt; the choice is persisted afterwards under the tag
            // that mapBtnToTag gives for this view id.
            setupButton(button93, true);
            setupButton(button95, false);
            setupButton(button97, false);
            setupButton(buttonDiesel, false);

            Benzine.TIPO = "93";
            this.currentTipoBenzina =  "GAS_93";
            updateUI();
            Utils.setCurrentTipoBencina(this, mapBtnToTag.get(view.getId()));
        }
        else if (view.getId() == R.id.listado_btn_95) {
            setupButton(button93, false);
            setupButton(button95, true);
            setupButton(button97, false);
            setupButton(buttonDiesel, false);

            Benzine.TIPO = "95";
            this.currentTipoBenzina =  "GAS_95";
            updateUI();
            Utils.setCurrentTipoBencina(this, mapBtnToTag.get(view.getId()));
        }
        else if (view.getId() == R.id.listado_btn_97) {
            setupButton(button93, false);
            setupButton(button95, false);
            setupButton(button97, true);
            setupButton(buttonDiesel, false);

            Benzine.TIPO = "97";
            this.currentTipoBenzina =  "GAS_97";
            updateUI();
            Utils.setCurrentTipoBencina(this, mapBtnToTag.get(view.getId()));
        }
        else if (view.getId() == R.id.listado_btn_diesel) {
            setupButton(button93, false);
            setupButton(button95, false);
            setupButton(button97, false);
            setupButton(buttonDiesel, true);

            Benzine.TIPO = "D";
            this.currentTipoBenzina =  "DIESEL";
            updateUI();
            Utils.setCurrentTipoBencina(this, mapBtnToTag.get(view.getId()));
        }
    }

    /**
     * Active buttons get a light blue background with white text, inactive ones the reverse, so
     * only one fuel button at a time looks selected.
     */
    public void setupButton(Button button, boolean active) {
        if(active){
            button.setBackgroundColor(getResources().getColor(R.color.azul_claro_detalle));
            button.setTextColor(getResources().getColor(R.color.white));
        }
        else {
            button.setBackgroundColor(getResources().getColor(R.color.white));
            button.setTextColor(getResources().getColor(R.color.azul_claro_detalle));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position indexes benzines directly, which matches the rows because the adapter was built
        // from this same list.
        Benzine bencina = benzines.get(position);

        Intent intent = new Intent(this, DetalleActivity.class);
        // putExtra takes the station object itself, which needs Benzine to be Serializable or
        // Parcelable for this overload to compile.
        intent.putExtra("bencina", bencina);

        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, hence the null check
            // before isConnected.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnected()) {
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Información");
                builder.setMessage("Esta funcionalidad está disponible solo conectado a una red. Conéctese a una red e inténtelo nuevamente.");
                builder.setPositiveButton("Ok", null);
                builder.setNegativeButton("Cancel", null);

                builder.show();
            }

        } catch (Exception e) {
            // Any exception while checking the network or starting the activity is swallowed, so
            // the tap simply does nothing.
            e.getMessage();
        }
    }

}
