/*
 * Shows one fuel station's route detail: a map with the station marker, an origin marker, the
 * driving route and cost, fuel and emission estimates. onCreate resolves the start point, centres
 * the map, places the station through a ClusterManager and starts a DirectionsHelper request.
 * setupUI binds the value TextViews that setRouteInformation later fills. The reply arrives in
 * onDirectionResponse, which fits the camera to the route bounds, adds the origin marker, draws
 * the polyline and writes the figures. Any missing JSON key sends the reply to
 * onDirectionErrorResponse instead.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.R;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.controller.AppController;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.fragment.WorkaroundMapFragment;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.CertificateHelper;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.DirectionsHelper;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.ModeloAuto;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.Utils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.junar.searchbenzine.Benzine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetalleActivity extends BaseFragmentActivity implements GoogleMap.OnMarkerClickListener,
        DirectionsHelper.DirectionResponseListener {

    private ScrollView scrollView;
    /**
     * Stays at (0, 0) when neither the intent extras nor AppController supply a position.
     */
    private LatLng start = new LatLng(0, 0);
    private Benzine benzine;
    /**
     * Station position; also the last vertex of the drawn route.
     */
    private LatLng finish;
    private TextView textViewTiempo;
    private TextView textViewDistancia;
    private TextView textViewTotalCarga;
    private TextView textViewCostoTotal;
    private TextView textViewConsumo;
    private TextView textViewCosto;
    private TextView textViewEmisiones;
    private TextView textViewGastoEstimado;
    private TextView textViewGasto;
    private GoogleMap googleMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle);

        scrollView = (ScrollView) findViewById(R.id.detalle_scrollview);
        TextView textDescripcion = (TextView) findViewById(R.id.header_description);
        textDescripcion.setText("Ruta óptima");

        ImageButton reportarButton = (ImageButton) findViewById(R.id.header_next);
        reportarButton.setBackgroundResource(R.drawable.icono_reportar);

        // The same fragment is looked up twice: once for its map and once to attach the touch
        // listener.
        googleMap = ((WorkaroundMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.detalle_mapa)).getMap();

        ((WorkaroundMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.detalle_mapa)).setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                // Stops the enclosing ScrollView from taking the gesture, so dragging on the map
                // pans the map instead of scrolling the page.
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });

        googleMap.setOnMarkerClickListener(this);

        // The intent must carry extras with a serialized Benzine under "bencina"; the code below
        // reads it without a null check.
        Bundle bundle = this.getIntent().getExtras();

        benzine = (Benzine) bundle.getSerializable("bencina");

        // Both "lat" and "lng" extras are needed to use the caller's position; if either is absent
        // the current location held by AppController is used.
        if (getIntent().hasExtra("lat") && getIntent().hasExtra("lng")) {
            double actual_lat = bundle.getDouble("lat");
            double actual_lng = bundle.getDouble("lng");
            start = new LatLng(actual_lat, actual_lng);
        } else {
            // Any exception from the AppController lookup is swallowed, leaving start at (0, 0).
            try {
                start = new LatLng(AppController.getActualLatLng().latitude, AppController.getActualLatLng().longitude);
            } catch (Exception error) {
                error.getMessage();
            }
        }

        // This first zoom-15 view on the start point lasts only until a route reply moves the
        // camera to the route bounds.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15));

        TextView marca = (TextView) findViewById(R.id.detalle_marca);
        marca.setText(benzine.getName());

        TextView direccion = (TextView) findViewById(R.id.detalle_direccion);
        direccion.setText(String.format("%s, %s", benzine.getAddress(), benzine.comuna));

        // The station goes through a ClusterManager with a single item so its marker gets the
        // custom price and brand icon from EstacionBencinaRenderer.
        ClusterManager<Benzine> mClusterManager = new ClusterManager<>(this, googleMap);
        // A null activeId means no marker snippet matches it, so no info window opens by itself.
        EstacionBencinaRenderer estacionBencinaRenderer = new EstacionBencinaRenderer(this, googleMap,
                mClusterManager, null);

        mClusterManager.setRenderer(estacionBencinaRenderer);
        mClusterManager.addItem(benzine);
        mClusterManager.cluster();

        finish = new LatLng(benzine.getLatitude(), benzine.getLongitude());

        String packageName = getPackageName();
        // The package name, signing-certificate fingerprint and API key go to DirectionsHelper
        // with the request.
        String signature = CertificateHelper.getCleanCertificateSHA1Fingerprint(this);
        String directionsApiKey = getResources().getString(R.string.google_maps_key);

        DirectionsHelper directionsHelper  = new DirectionsHelper(this, directionsApiKey, packageName, signature);
        // The reply is delivered to this activity through onDirectionResponse or
        // onDirectionErrorResponse.
        directionsHelper.execute(this, start, finish);

        // setupUI assigns the TextView fields that setRouteInformation writes, so it must have run
        // before a direction reply is handled.
        setupUI();
    }

    /**
     * Each detail row is an included layout with the same inner ids (title, value, icon), so each
     * row is first found by its own id and its children are looked up inside it.
     */
    public void setupUI() {

        View detalleView = findViewById(R.id.detalle_total_carga);
        TextView tituloDetalle = (TextView) detalleView.findViewById(R.id.detalle_cell_titulo);
        tituloDetalle.setLines(1);
        tituloDetalle.setText("Total de tu carga");
        textViewTotalCarga = (TextView) detalleView.findViewById(R.id.detalle_cell_valor);
        ((ImageView) detalleView.findViewById(R.id.detalle_cell_icon)).setImageResource(R.drawable.icon_consumo);

        View costoTotal = findViewById(R.id.detalle_costo_total_carga);
        TextView tituloCostoTotal = (TextView) costoTotal.findViewById(R.id.detalle_cell_titulo);
        tituloCostoTotal.setLines(1);
        tituloCostoTotal.setText("Costo total de tu carga");
        textViewCostoTotal = (TextView) costoTotal.findViewById(R.id.detalle_cell_valor);
        costoTotal.findViewById(R.id.detalle_cell_icon).setVisibility(View.GONE);

        View tiempoEstacion = findViewById(R.id.detalle_tiempo);
        TextView tituloTiempo = (TextView) tiempoEstacion.findViewById(R.id.detalle_cell_titulo);
        tituloTiempo.setText("Tiempo estimado a la estación de servicio");
        textViewTiempo = (TextView) tiempoEstacion.findViewById(R.id.detalle_cell_valor);
        // Time and distance show "N/A" until a route reply replaces them.
        textViewTiempo.setText("N/A");

        View distanciaEstacion = findViewById(R.id.detalle_distancia);
        TextView tituloDistancia = (TextView) distanciaEstacion.findViewById(R.id.detalle_cell_titulo);
        tituloDistancia.setText("Distancia a la estación de servicio");
        ((ImageView) distanciaEstacion.findViewById(R.id.detalle_cell_icon))
                .setImageResource(R.drawable.icon_distancia);
        textViewDistancia = (TextView) distanciaEstacion.findViewById(R.id.detalle_cell_valor);
        textViewDistancia.setText("N/A");

        View consumo = findViewById(R.id.detalle_consumo);
        ((ImageView) consumo.findViewById(R.id.detalle_cell_icon)).setImageResource(R.drawable.icon_consumo);
        TextView tituloConsumo = (TextView) consumo.findViewById(R.id.detalle_cell_titulo);
        tituloConsumo.setLines(1);
        tituloConsumo.setText("Consumo estimado*");
        this.textViewConsumo = (TextView) consumo.findViewById(R.id.detalle_cell_valor);

        View costo = findViewById(R.id.detalle_costo);
        TextView tituloCosto = (TextView) costo.findViewById(R.id.detalle_cell_titulo);
        tituloCosto.setLines(1);
        tituloCosto.setText("Costo estimado*");
        costo.findViewById(R.id.detalle_cell_icon).setVisibility(View.GONE);
        textViewCosto = (TextView) costo.findViewById(R.id.detalle_cell_valor);

        View emisiones = findViewById(R.id.detalle_emisiones);
        TextView tituloEmisiones = (TextView) emisiones.findViewById(R.id.detalle_cell_titulo);
        tituloEmisiones.setLines(1);
        tituloEmisiones.setText("Emisiones de CO2 estimadas*");
        emisiones.findViewById(R.id.detalle_cell_icon).setVisibility(View.GONE);
        textViewEmisiones = (TextView) emisiones.findViewById(R.id.detalle_cell_valor);

        textViewGastoEstimado = (TextView) findViewById(R.id.detalle_gasto_estimado);
        textViewGasto = (TextView) findViewById(R.id.detalle_gasto);
    }

    /**
     * Handles header and detail clicks by view id: back closes the screen, forward opens
     * ReportarActivity with the same station, and the last two open external pages.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.header_back) {
            finish();
            overridePendingTransition(R.anim.enter_push, R.anim.exit_push);
        } else if (v.getId() == R.id.header_next) {
            Intent i = new Intent(DetalleActivity.this, ReportarActivity.class);
            i.putExtra("bencina", benzine);
            startActivity(i);
        } else if (v.getId() == R.id.detalle_revisar) {
            Utils.openInBrowser(this, "http://www.consumovehicular.cl/");
        } else if (v.getId() == R.id.detalle_nav) {
            // Builds a maps directions URL from the start point to the station in driving mode, to
            // be opened by whatever app handles it.
            Uri gmmIntentUri =
                    Uri.parse("https://www.google.com/maps/dir/?api=1&origin=" + start.latitude + "," + start.longitude +
                            "&destination=" + benzine.getLatitude() + "," + benzine.getLongitude()
                            + "&travelmode=driving");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            startActivity(mapIntent);
        }
    }

    /**
     * Builds camera bounds from the route's "northeast" and "southwest" corners, each with "lat"
     * and "lng".
     */
    private void setMapBounds(JSONObject bounds) throws JSONException {
        JSONObject northeastBound = bounds.getJSONObject("northeast");
        JSONObject southwestBound = bounds.getJSONObject("southwest");

        LatLngBounds latLngBounds = new LatLngBounds.Builder()
                .include(new LatLng(northeastBound.getDouble("lat"), northeastBound.getDouble("lng")))
                .include(new LatLng(southwestBound.getDouble("lat"), southwestBound.getDouble("lng")))
                .build();

        // The 120-pixel padding keeps the route ends clear of the map edges.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 120));
    }

    private void setOriginMarker(LatLng location) {
        MarkerOptions marker = new MarkerOptions()
                .position(location)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_location));
        googleMap.addMarker(marker);
    }

    /**
     * Joins each step's start_location into a red, 10-pixel-wide line.
     */
    private void drawPolyline(JSONArray steps) throws JSONException {
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(Color.RED);
        polylineOptions.width(10);

        for(int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            JSONObject location = step.getJSONObject("start_location");
            double latitude = location.getDouble("lat");
            double longitude = location.getDouble("lng");
            polylineOptions.add(new LatLng(latitude, longitude));
        }

        // Step start points leave out where the last step ends, so the station is appended; three
        // steps give four vertices.
        polylineOptions.add(finish);
        googleMap.addPolyline(polylineOptions);
    }

    /**
     * Reads distance and duration from the first leg, combines them with the saved car settings
     * and the station price, and writes all value fields.
     */
    private void setRouteInformation(JSONObject leg) throws JSONException {
        // Mode 0 opens the preferences file private to the app.
        SharedPreferences sharedPreferences = getSharedPreferences("cl.gob.datos.bencinas", 0);

        JSONObject distance = leg.getJSONObject("distance");
        JSONObject duration = leg.getJSONObject("duration");
        String distanceText = distance.getString("text");
        int distanceVal = distance.getInt("value");
        String durationText = duration.getString("text");

        // Defaults used when no car is saved: "sedan", 10 km per litre, a 40-litre tank and 300 g
        // of CO2 per km.
        String carroceria = sharedPreferences.getString("carroceria", "sedan");
        float modeloSeleccionadoRendimiento = sharedPreferences.getFloat("rendimiento", 10);
        int tamanoEstanque = sharedPreferences.getInt("total-carga", 40);
        // The station's price for the selected fuel is truncated to whole pesos, e.g. 812.9
        // becomes 812.
        int precioGasolina = benzine.getSelectedBenzinePrice(this).intValue();

        // Cost of filling the whole tank: 40 L at 800 gives 32000.
        int costoTotalCarga = tamanoEstanque * precioGasolina;
        // The leg distance arrives in metres; 12500 m becomes 12.5 km.
        float distanciaKM = distanceVal * 0.001f;
        float consumoEstimado = distanciaKM / modeloSeleccionadoRendimiento;
        // Litres for the trip times price: 12.5 km at 10 km/L is 1.25 L, and at 800 that costs
        // 1000.
        int costoEstimado = (int)(precioGasolina * consumoEstimado);
        // The emission rate in grams per km times the distance in km: 300 × 12.5 = 3750 g.
        float emision = sharedPreferences.getFloat("emision", 300) * distanceVal * 0.001f;
        // Starts at 10 so the comparison figure is never below 10 km/L, even with no matching
        // models.
        float mejorConsumo = 10;

        // Keeps the highest rendimiento among the models whose body type matches the saved one,
        // ignoring case.
        for (ModeloAuto modelo : ModeloAuto.modelos) {
            if (modelo.carroceria.toLowerCase().equals(carroceria.toLowerCase())) {
                if (mejorConsumo < modelo.rendimiento)
                    mejorConsumo = modelo.rendimiento;
            }
        }

        textViewTotalCarga.setText(String.format("%d Lts", tamanoEstanque));
        // Where the default locale groups digits with commas, they are swapped for dots: 32000
        // shows as "$ 32.000".
        textViewCostoTotal.setText(String.format("$ %,d", costoTotalCarga).replace(",","."));
        textViewTiempo.setText(durationText);
        textViewDistancia.setText(distanceText);
        textViewConsumo.setText(String.format("%.1f Lts", consumoEstimado));
        textViewCosto.setText(String.format("$ %,d", costoEstimado).replace(",","."));
        textViewEmisiones.setText(String.format("%.1f gr", emision));
        textViewGastoEstimado.setText(String.format("Gasto estimado en %s + eficiente", carroceria));
        // Trip cost with the most efficient matching model: 12.5 km at 15 km/L and 800 per litre
        // is 666.67, truncated to 666.
        textViewGasto.setText(String.format("$%d pesos", (int)(precioGasolina * (distanciaKM / mejorConsumo))));
    }

    @Override
    public void onDirectionResponse(JSONObject directionResponse) {
        try {
            // Only the first route and its first leg are used; alternatives are ignored.
            JSONObject route = directionResponse.getJSONArray("routes").getJSONObject(0);
            JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
            JSONArray steps = leg.getJSONArray("steps");

            setMapBounds(route.getJSONObject("bounds"));
            setOriginMarker(start);
            drawPolyline(steps);
            // The steps run in order, so if a later one throws, the camera move, marker or line
            // already added stay on the map while the error toast shows.
            setRouteInformation(leg);

            Log.d("DIRECTIONS_RESPONSE", " - FIRST ROUTE: "+route.toString());
        } catch (JSONException je) {
            onDirectionErrorResponse(je.getMessage());
        }
    }

    @Override
    public void onDirectionErrorResponse(String error) {
        Toast.makeText(this,
                "Ha ocurrido un error al obtener la información de la ruta.",
                Toast.LENGTH_LONG).show();
        Log.e("DIRECTIONS_RESPONSE", " - ERROR:"+error);
    }

    /**
     * Returning true consumes the click, so the map does not open an info window or move the
     * camera when a marker is tapped.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return true;
    }
}
