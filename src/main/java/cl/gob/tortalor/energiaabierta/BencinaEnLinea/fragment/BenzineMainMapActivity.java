/*
 * Shows fuel stations on a clustered map and lets the user filter them by fuel type, search for a
 * place and open a station's detail. onCreate wires the views, then starts two Volley requests on
 * one shared queue: station JSON is parsed into Benzine items, and vehicle rows are parsed into
 * ModeloAuto entries. Stations can be drawn only once both the data and the map with its
 * ClusterManager exist. So loadMoreEstaciones is reached from the station response and from every
 * camera change, and it returns early until the map side is ready. Each redraw sorts stations by
 * distance from the visible center and refills the ClusterManager. Camera position, the last
 * opened station and the search marker are carried through saved instance state and
 * SharedPreferences.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.R;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities.AboutActivity;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities.DetalleActivity;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities.EstacionBencinaRenderer;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities.ListadoActivity;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities.PreferenciasActivity;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.controller.AppController;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.AutoCompleteAdapter;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.AutoCompletePlace;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.ClearableAutoCompleteTextView;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.Config;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.HelpLastPageFragment;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.HelpPagerAdapter;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.HelpSlidePageFragment;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.ModeloAuto;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.MyInfoWindowAdapter;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.Utils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.junar.searchbenzine.Benzine;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Registers itself as the listener for cluster clicks, map callbacks, the drawer, the search
 * field's editor action and Play services connection callbacks, so most behaviour is entered
 * through the overrides below rather than through separate listener objects.
 */
public class BenzineMainMapActivity extends FragmentActivity implements ClusterManager.OnClusterClickListener<Benzine>, ClusterManager.OnClusterInfoWindowClickListener<Benzine>, ClusterManager.OnClusterItemClickListener<Benzine>, ClusterManager.OnClusterItemInfoWindowClickListener<Benzine>, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, TextView.OnEditorActionListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMapClickListener, DrawerLayout.DrawerListener, OnMapReadyCallback {

    private static final int MENU_ITEM_CONFIGURATION = 1;
    private static final int MENU_ITEM_REFRESH = 2;
    private static final String RECEIVER_ACTION = "cl.gob.datos.bencinas.ALARM_CONFIGURATION";

    /**
     * Request code for the system location settings screen; onActivityResult matches it to rebuild
     * the map once the user returns.
     */
    private static final int LOCATION_SETTINGS = 1234;

    private LatLng currentLocation;
    private GoogleMap googleMap;
    private GoogleApiClient googleApiClient;

    /**
     * Set true by restoreMarkers; while it is true, each camera change hides the load-more button.
     */
    private boolean mapFirstCameraChange;

    /**
     * Created once in restoreMarkers after the map is ready; it stays null if Play services is
     * unavailable, which keeps loadMoreEstaciones and updateMarkersForSelectedBenzine from
     * drawing.
     */
    private ClusterManager<Benzine> mClusterManager;

    /**
     * Keyed by each Benzine's toString and handed to MyInfoWindowAdapter, so the info window
     * adapter receives every loaded station.
     */
    private HashMap<String, Benzine> benzineList = new HashMap<>();
    /**
     * Keyed by fuel button view id, this map holds the tag stored as the current fuel type. The
     * two maps below hold each button's selected and unselected background drawables under the
     * same ids.
     */
    private Map<Integer, String> mapBtnToTag = new HashMap<>();
    private Map<Integer, Integer> mapBtnOn = new HashMap<>();
    private Map<Integer, Integer> mapBtnOff = new HashMap<>();
    /**
     * Stations in the order they are drawn; loadMoreEstaciones re-sorts this list in place by
     * distance on every redraw.
     */
    private List<Benzine> benzines = new ArrayList<>();

    private boolean loadedEstacionData = false;
    private boolean userLocation = false;
    private long lastUserLocation = 0;

    private Context context;
    private LinearLayout rowHome;
    private LinearLayout rowListado;
    private LinearLayout rowPreferences;
    private LinearLayout rowAbout;

    private Button btnLoadMore;

    private Button buttonToggle;
    private Button buttonBencinas;
    private Button button93;
    private Button button95;
    private Button button97;
    private Button buttonDiesel;

    private RelativeLayout drawerPane;
    private DrawerLayout drawerLayout;

    private Button buttonUserLocation;

    private View viewLightbox;
    private TextView textViewMarca;
    private TextView textViewModelo;
    private ImageView imageViewLogo;

    private Geocoder geocoder;
    private ClearableAutoCompleteTextView autoCompleteTextView;
    private AutoCompleteAdapter autoCompleteAdapter;
    private Marker autoCompleteMarker;

    private static final String SERVICE_STATIONS_REQUEST_TAG = "Tags:SERVICE_STATIONS_REQUEST";
    private static final String VEHICLE_MODELS_REQUEST_TAG = "Tags:VEHICLE_MODELS_REQUEST";

    private View helpWrapper;
    private View helpDotsWrapper;
    private ViewPager viewPager;
    private List<TextView> helpDots = new ArrayList<>();

    /**
     * Focusable view that takes focus away from the search field after it is cleared.
     */
    private View viewFocusThief;

    /**
     * Zoom used by every centering move in this activity: device location, search results and
     * restoreMap's fallbacks.
     */
    private static final int DEFAULT_MAP_ZOOM = 15;
    /**
     * A zero in any of the three camera fields means no saved camera; see hasSavedMapLocation.
     */
    private double savedMapLat = 0;
    private double savedMapLng = 0;
    private double savedMapZoom = 0;
    /**
     * Id of the station whose detail was last opened. It is passed to every new
     * EstacionBencinaRenderer, saved with instance state, and cleared by the load-more button.
     */
    private String savedMapServiceId = null;

    /**
     * One-shot suppression flag: when false, the next camera change skips the redraw and sets the
     * flag back to true.
     */
    private boolean allowLoadMoreStations = true;
    /**
     * Created lazily by startRequestQueue and shared by both fetch requests, so
     * cancelAllQueuedRequests covers both.
     */
    private RequestQueue requestQueue = null;

    SupportMapFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // NOTE: Required setup order:
        this.verifyLocationStatus();
        // loadState must run before initializeMap so restoreMap sees the saved camera. loadViews
        // must precede bindEvents, setupMenu, setupCurrentBencina and onboarding, because they use
        // the view fields it fills. The search adapter is built before the map so onMapReady can
        // point it at the camera target.
        this.setContentView(R.layout.fragment_benzine_closest);
        this.context = this.getApplicationContext();
        this.loadState(savedInstanceState);
        this.loadViews();
        this.bindEvents();
        this.setupMenu();
        this.setupCurrentBencina();
        this.fetchServiceStations();
        this.fetchVehicleModels();
        this.initializeSearchAutocomplete();
        this.initializeOnboarding();
        this.initializeMap();
    }

    /**
     * On a fresh start the fields keep their zero and null defaults, which hasSavedMapLocation
     * reads as no saved camera.
     */
    private void loadState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.savedMapLat = savedInstanceState.getDouble("MAP_LAT");
            this.savedMapLng = savedInstanceState.getDouble("MAP_LNG");
            this.savedMapZoom = savedInstanceState.getDouble("MAP_ZOOM");
            this.savedMapServiceId = savedInstanceState.getString("MAP_SERVICE_ID");
        }
    }

    /**
     * Builds six help pages but only five dots exist. Selecting pages 0 to 4 lights the matching
     * dot, and page 5, the last page, hides the dot row. Example: position 2 sets the third dot on
     * and the other four off.
     */
    private void initializeOnboarding() {
        HelpPagerAdapter mAdapter = new HelpPagerAdapter(this.getSupportFragmentManager());
        mAdapter.addFragment(HelpSlidePageFragment.newInstance(R.drawable.help_page_1, getString(R.string.help_title_1), getString(R.string.help_description_1)));
        mAdapter.addFragment(HelpSlidePageFragment.newInstance(R.drawable.help_page_2, getString(R.string.help_title_2), getString(R.string.help_description_2)));
        mAdapter.addFragment(HelpSlidePageFragment.newInstance(R.drawable.help_page_3, getString(R.string.help_title_3), getString(R.string.help_description_3)));
        mAdapter.addFragment(HelpSlidePageFragment.newInstance(R.drawable.help_page_4, getString(R.string.help_title_4), getString(R.string.help_description_4)));
        mAdapter.addFragment(HelpSlidePageFragment.newInstance(R.drawable.help_page_45, getString(R.string.help_title_45), getString(R.string.help_description_45)));
        mAdapter.addFragment(new HelpLastPageFragment());
        this.viewPager.setAdapter(mAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                if (position < helpDots.size()) {
                    helpDotsWrapper.setVisibility(View.VISIBLE);
                    for (int i = 0; i < helpDots.size(); i++) {
                        TextView tvhelpDot = helpDots.get(i);
                        if (i == position) {
                            tvhelpDot.setText(getString(R.string.help_dot_on));
                        } else {
                            tvhelpDot.setText(getString(R.string.help_dot_off));
                        }
                    }
                } else {
                    helpDotsWrapper.setVisibility(View.GONE);
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // The "tutorial" value is 0 only before it is first written here as 1, so the help overlay
        // opens automatically once and afterwards only from the help row in the drawer.
        SharedPreferences settings = getSharedPreferences("cl.gob.datos.bencinas", 0);
        int appUses = settings.getInt("tutorial", 0);
        if (appUses == 0) {
            this.helpWrapper.setVisibility(View.VISIBLE);
            SharedPreferences.Editor editor = getSharedPreferences("cl.gob.datos.bencinas", 0).edit();
            editor.putInt("tutorial", 1);
            editor.apply();
        }
    }

    /**
     * Uses the search field's window token, so the keyboard is hidden for the whole window
     * whichever view holds focus.
     */
    private void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.autoCompleteTextView.getWindowToken(), 0);
    }

    /**
     * Wires the clearable search field. Clearing empties the text and drop-down, moves focus away
     * after a 200 ms delay and removes any search marker. Editor actions go to onEditorAction, and
     * suggestion taps go to the adapter.
     */
    private void initializeSearchAutocomplete() {
        this.autoCompleteAdapter = new AutoCompleteAdapter(this);
        this.autoCompleteTextView = (ClearableAutoCompleteTextView) this.findViewById(R.id.home_autocomplete);
        autoCompleteTextView.setOnClearListener(new ClearableAutoCompleteTextView.OnClearListener() {
            @Override
            public void onClear() {
                autoCompleteTextView.setText("");
                autoCompleteTextView.dismissDropDown();

                // focus hack: to prevent text to appears on screen on search reset
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewFocusThief.requestFocus();
                        hideKeyboard();
                    }
                }, 200);

                // The marker is cleared both from the map and from preferences, where a zero pair
                // of coordinates is written in place of the removed position.
                if (autoCompleteMarker != null) {
                    autoCompleteMarker.remove();
                    autoCompleteMarker = null;

                    SharedPreferences.Editor editor = getSharedPreferences("cl.gob.datos.bencinas", 0).edit();
                    editor.putFloat("marker-lat", 0);
                    editor.putFloat("marker-lng", 0);
                    editor.commit();
                }
            }
        });
        autoCompleteTextView.setOnEditorActionListener(this);
        autoCompleteTextView.setAdapter(autoCompleteAdapter);
        autoCompleteTextView.setOnItemClickListener(autoCompleteAdapter);
        this.geocoder = new Geocoder(this);
    }

    /**
     * Caches every view used later and fills the three id-keyed maps for the fuel buttons; the
     * four fuel buttons start invisible and appear only while the lightbox is shown.
     */
    private void loadViews() {
        this.imageViewLogo = (ImageView) this.findViewById(R.id.menu_logo);
        this.textViewMarca = (TextView) this.findViewById(R.id.menu_marca);
        this.textViewModelo = (TextView) this.findViewById(R.id.menu_modelo);

        // Controlador del panel lateral
        this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawerLayout);
        this.drawerPane = (RelativeLayout) this.findViewById(R.id.drawerPane);
        this.buttonToggle = (Button) this.findViewById(R.id.btn_menu);
        this.viewLightbox = this.findViewById(R.id.home_lightbox);
        this.buttonUserLocation = (Button) this.findViewById(R.id.btn_location);

        // Home botones
        this.buttonBencinas = (Button) this.findViewById(R.id.btn_bencinas);
        this.button93 = (Button) this.findViewById(R.id.btn_bencinas_93);
        this.button95 = (Button) this.findViewById(R.id.btn_bencinas_95);
        this.button97 = (Button) this.findViewById(R.id.btn_bencinas_97);
        this.buttonDiesel = (Button) this.findViewById(R.id.btn_bencinas_diesel);
        this.btnLoadMore = (Button) this.findViewById(R.id.home_load_more);

        this.button93.setVisibility(View.INVISIBLE);
        this.button95.setVisibility(View.INVISIBLE);
        this.button97.setVisibility(View.INVISIBLE);
        this.buttonDiesel.setVisibility(View.INVISIBLE);

        this.mapBtnToTag.put(R.id.btn_bencinas_93, "GAS_93");
        this.mapBtnToTag.put(R.id.btn_bencinas_95, "GAS_95");
        this.mapBtnToTag.put(R.id.btn_bencinas_97, "GAS_97");
        this.mapBtnToTag.put(R.id.btn_bencinas_diesel, "DIESEL");

        this.mapBtnOff.put(R.id.btn_bencinas_93, R.drawable.btn_93_off);
        this.mapBtnOff.put(R.id.btn_bencinas_95, R.drawable.btn_95_off);
        this.mapBtnOff.put(R.id.btn_bencinas_97, R.drawable.btn_97_off);
        this.mapBtnOff.put(R.id.btn_bencinas_diesel, R.drawable.btn_diesel_off);

        this.mapBtnOn.put(R.id.btn_bencinas_93, R.drawable.btn_93_on);
        this.mapBtnOn.put(R.id.btn_bencinas_95, R.drawable.btn_95_on);
        this.mapBtnOn.put(R.id.btn_bencinas_97, R.drawable.btn_97_on);
        this.mapBtnOn.put(R.id.btn_bencinas_diesel, R.drawable.btn_diesel_on);

        this.viewFocusThief = this.findViewById(R.id.focus_thief);

        this.rowHome = (LinearLayout) this.findViewById(R.id.row_home);
        this.rowListado = (LinearLayout) this.findViewById(R.id.row_listado);
        this.rowPreferences = (LinearLayout) this.findViewById(R.id.row_preferences);
        this.rowAbout = (LinearLayout) this.findViewById(R.id.row_about);

        this.helpWrapper = this.findViewById(R.id.help_wrapper);

        this.helpDotsWrapper = this.findViewById(R.id.help_dots);
        // The order of helpDots matches pager positions, which onPageSelected relies on by index.
        this.helpDots.add((TextView) this.findViewById(R.id.help_dot_1));
        this.helpDots.add((TextView) this.findViewById(R.id.help_dot_2));
        this.helpDots.add((TextView) this.findViewById(R.id.help_dot_3));
        this.helpDots.add((TextView) this.findViewById(R.id.help_dot_4));
        this.helpDots.add((TextView) this.findViewById(R.id.help_dot_5));

        this.viewPager = (ViewPager) this.findViewById(R.id.home_pager);
    }

    /**
     * Only the drawer listener and the menu toggle are bound here; the other buttons are handled
     * by onClick, which dispatches by view id.
     */
    private void bindEvents() {
        this.drawerLayout.setDrawerListener(this);
        this.buttonToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(drawerPane);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag means Volley delivers no response or error callbacks to this finished
        // activity, so no retry dialog is shown on it. The queue's threads are stopped too.
        this.cancelAllQueuedRequests();
    }

    /**
     * Cancelling both tags covers the two request kinds this activity adds; the null check skips
     * the case where no fetch ever created the queue.
     */
    private void cancelAllQueuedRequests() {
        if (this.requestQueue != null) {
            this.requestQueue.cancelAll(SERVICE_STATIONS_REQUEST_TAG);
            this.requestQueue.cancelAll(VEHICLE_MODELS_REQUEST_TAG);
            this.requestQueue.stop();
        }
    }

    /**
     * Creates the queue at most once, with a 5 MiB disk cache under the app cache dir and a
     * HurlStack network. It is started so its dispatcher threads process requests as they are
     * added.
     */
    private void startRequestQueue() {
        if (this.requestQueue == null) {
            // Single request queue for all:
            DiskBasedCache cache = new DiskBasedCache(this.getCacheDir(), 5 * 1024 * 1024);
            BasicNetwork network = new BasicNetwork(new HurlStack());
            this.requestQueue = new RequestQueue(cache, network);
            this.requestQueue.start();
        }
	}

    /**
     * getMapAsync calls onMapReady later on the main thread; if the fragment is not in the layout,
     * the map is never set up.
     */
    private void initializeMap() {
        this.fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_benzine);
        if (this.fragment != null) {
            this.fragment.getMapAsync(this);
        }
    }

    /**
     * Example: a saved camera at lat -33.4, lng -70.6 and zoom 14 returns true. A fresh start,
     * with all three at 0, returns false, so restoreMap falls back to the device location or
     * Config.latLngStgo.
     */
    private boolean hasSavedMapLocation() {
        return (this.savedMapLat != 0 && this.savedMapLng != 0 && this.savedMapZoom != 0);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Picks the drawer logo from the stored brand name, lower-cased with spaces removed and looked
     * up as a drawable name, so "Alfa Romeo" would look for "alfaromeo". getIdentifier returns 0
     * when no such drawable exists, and the generic logo is used instead.
     */
    public void setupMenu() {

        SharedPreferences settings = getSharedPreferences("cl.gob.datos.bencinas", 0);
        settings.getString("marca", "");
        String marca = settings.getString("marca", "").toLowerCase().replace(" ", "");

        int resourceId = this.getResources().getIdentifier(marca, "drawable", this.getPackageName());

        if(resourceId > 0){
            this.imageViewLogo.setImageDrawable(getResources().getDrawable(resourceId));
        } else {
            this.imageViewLogo.setImageResource(R.drawable.generica);
        }
        // Brand and model show the literal default text when nothing has been stored under those
        // keys.
        this.textViewMarca.setText(settings.getString("marca", "Sin definir"));
        this.textViewModelo.setText(settings.getString("modelo", "Sin definir"));

        Log.d("TAG", settings.getString("marca", "Sin definir"));
    }

    //
    // LOAD DATA FROM CNE API
    private void loadVehicleModels(JSONArray array) throws JSONException
    {   // Load models
        // Rows are positional arrays: column 0 brand, 1 model, 2 version, 5 fuel, 7 body, 13
        // litres and 16 emissions. Non-numeric text in the two numeric columns becomes 0, so a row
        // with "-" in column 13 yields litros 0 instead of an exception. A missing column still
        // throws, which ends the loop and skips the remaining rows. Each call appends to the
        // static ModeloAuto.modelos list.
        Log.d("REQUEST_STATIONS", "VEHICLES: RESPONSE DATA: ");

        // Start row 1 to skip headers
        for (int i = 1; i < array.length(); i++)
        {
            JSONArray fila = array.getJSONArray(i);
            String marca = fila.getString(0);
            String modelo = fila.getString(1);
            String combustible = fila.getString(5);
            String carroceria = fila.getString(7);
            String version = fila.getString(2);

            String stringLitros = fila.getString(13);
            // NumberUtils.isNumber checks the format first, so parseFloat is reached only for text
            // it can parse.
            float litros = NumberUtils.isNumber(stringLitros)? Float.parseFloat(stringLitros) : 0;
            String stringEmisionesCo = fila.getString(16);
            float emisionesCo = NumberUtils.isNumber(stringEmisionesCo)? Float.parseFloat(stringEmisionesCo) : 0;

            ModeloAuto modeloAuto = new ModeloAuto(marca, modelo, combustible, carroceria, version, litros, emisionesCo);
            ModeloAuto.modelos.add(modeloAuto);
        }
    }

    private void loadServiceStations(JSONArray array) throws JSONException
    {   // Load markers
        // Each element becomes one Benzine added to three places: the local draw list, the static
        // Benzine.benzines list and the info-window map keyed by toString. The per-element
        // try/catch means a station missing a required field such as "ubicacion", "precios" or
        // "distribuidor" is logged and skipped while the rest load.
        Log.d("REQUEST_STATIONS", "REQUEST RESPONSE LENGTH: " + array.length());

        for (int i = 0; i < array.length(); i++)
        {
            try
            {
                // Benzine station
                JSONObject objeto = array.getJSONObject(i);

                String ID = objeto.getString("id");

                // Location
                JSONObject ubicacion = objeto.getJSONObject("ubicacion");
                double lat = ubicacion.getDouble("latitud");
                double lng = ubicacion.getDouble("longitud");

                // Prices (may not be included on all objects, so check first)
                JSONObject precios = objeto.getJSONObject("precios");
                // A fuel absent from "precios" yields a null price, not 0.
                Double price93 = precios.has("gasolina 93") ? precios.getDouble("gasolina 93"): null;
                Double price95 = precios.has("gasolina 95") ? precios.getDouble("gasolina 95"): null;
                Double price97 = precios.has("gasolina 97") ? precios.getDouble("gasolina 97"): null;
                Double priceDiesel = precios.has("petroleo diesel") ? precios.getDouble("petroleo diesel"): null;

                String fechaHoraActualizacion = objeto.getString("fecha_hora_actualizacion");

                String direccion = objeto.getString("direccion_calle") + " " + objeto.getString("direccion_numero");
                String distribuidorNombre = objeto.getJSONObject("distribuidor").getString("nombre");
                String direccionCalle = objeto.getString("direccion_calle");
                String direccionNumero = objeto.getString("direccion_numero");
                String nombreComuna = objeto.getString("nombre_comuna");
                String horarioAtencion = objeto.getString("horario_atencion");


                Benzine benzine = new Benzine(
                        ID,
                        fechaHoraActualizacion,
                        distribuidorNombre,
                        direccionCalle,
                        direccionNumero,
                        nombreComuna,
                        Double.valueOf(lat), Double.valueOf(lng),
                        price93, price95, price97, priceDiesel,
                        direccion,horarioAtencion,0.0
                        );

                this.benzines.add(benzine);
                Benzine.benzines.add(benzine);
                this.benzineList.put(benzine.toString(), benzine);
            }
            catch(Exception e){
                Log.d("REQUEST_STATIONS", "ERROR CREATING BENZINE FROM JSON: " + e.getMessage());
            }
        }

        // The flag is set even when every element failed; drawing then depends on the map being
        // ready (see loadMoreEstaciones).
        this.loadedEstacionData = true;
        // Con las estaciones que ya tenemos en el mapa cargamos 50 mas.
        this.loadMoreEstaciones();
    }

    /**
     * Fetches the emissions table; its "data" array is parsed by loadVehicleModels, and a JSON
     * error stops parsing and is only printed.
     */
    private void fetchVehicleModels()
    {
        Log.d("REQUEST_MODELS", "REQUEST STARTED");
        this.startRequestQueue();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, Config.apiHost() + "/bencina-en-linea/v1/emisiones.json/?auth_key=YOUR_AUTH_KEY", "",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject getResponse)
                    {
                        try {
                            Log.d("REQUEST_MODELS", "VEHICLES: JSON RESPONSE: " + getResponse.toString());

                            JSONArray json = getResponse.getJSONArray("data");
                            loadVehicleModels(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.d("REQUEST_MODELS", "VEHICLES: JSON RESPONSE: " + error.getMessage());

                        NetworkResponse response = error.networkResponse;
                        if(error instanceof ServerError && response!=null){
                            try {
                                String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                JSONObject obj = new JSONObject(res);
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                        }
                        error.printStackTrace();

                        // On any failure the user gets a retry dialog. "Reintentar" calls
                        // fetchVehicleModels again, which cancels any pending request with the
                        // same tag before queueing a new one.
                        AlertDialog.Builder builder = new AlertDialog.Builder(BenzineMainMapActivity.this);
                        builder.setTitle(getString(R.string.app_name));
                        builder.setMessage("No se pudo establecer conexión");
                        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fetchVehicleModels();
                            }
                        });
                        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });

            // Cancelling by tag before adding keeps at most one vehicle-model request pending, so
            // repeated retries do not stack requests.
            requestQueue.cancelAll(VEHICLE_MODELS_REQUEST_TAG);
            jsObjRequest.setTag(VEHICLE_MODELS_REQUEST_TAG);

            // for a 50s timeout, with one retry:
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0f));
            requestQueue.add(jsObjRequest);
    }

    /**
     * Requests the station list; onResponse parses the "data" array and draws it, while a failure
     * shows the same kind of retry dialog used for vehicle models.
     */
    private void fetchServiceStations() {
        Log.d("REQUEST_STATIONS", "REQUEST STARTED");
        this.startRequestQueue();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, Config.apiHost() + "/v3/combustibles/vehicular/estaciones?token=YOUR_API_TOKEN", "", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject getResponse) // Runs on UI thread
            {
                JSONArray json;
                try {
                    json = getResponse.getJSONArray("data");
                    Log.d("REQUEST_STATIONS", "REQUEST PARSED");
                    loadServiceStations(json);
                } catch (JSONException e) {
                    Log.d("REQUEST_STATIONS", "REQUEST EXCEPTION: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.d("REQUEST_STATIONS", "REQUEST FAILED");
                AlertDialog.Builder builder = new AlertDialog.Builder(BenzineMainMapActivity.this);
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage("No se pudo establecer conexión");
                builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fetchServiceStations();
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        // Uses the same single-pending-request rule and the same 50 s, one-retry policy as the
        // vehicle model request.
        requestQueue.cancelAll(SERVICE_STATIONS_REQUEST_TAG);
        jsObjRequest.setTag(SERVICE_STATIONS_REQUEST_TAG);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0f));
        try {
            this.requestQueue.add(jsObjRequest);
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Dispatches taps by view id. Fuel buttons store their tag as the current fuel type, close the
     * lightbox and redraw, and the main fuel button toggles the lightbox. Drawer rows highlight
     * themselves in gris1, reset the others to white, and open their screen with the enter and
     * exit animations.
     */
    public void onClick(View v) {
        // mapBtnToTag holds only the four fuel button ids, so this branch handles just those taps.
        if (this.mapBtnToTag.keySet().contains(v.getId())) {

            Utils.setCurrentTipoBencina(this, this.mapBtnToTag.get(v.getId()));
            hideLightbox();
            updateMarkersForSelectedBenzine();

        } else if (v.getId() == R.id.btn_bencinas) {

            if (viewLightbox.getVisibility() == View.INVISIBLE) {
                showLightbox();
            } else {
                hideLightbox();
            }

        } else if (v.getId() == R.id.btn_location) {

            this.requestLocationPermission();

        } else if (v.getId() == R.id.row_home) {

            this.rowHome.setBackgroundColor(this.getResources().getColor(R.color.gris1));
            this.rowListado.setBackgroundColor(this.getResources().getColor(R.color.white));
            this.rowPreferences.setBackgroundColor(this.getResources().getColor(R.color.white));
            this.rowAbout.setBackgroundColor(this.getResources().getColor(R.color.white));
            this.drawerLayout.closeDrawer(this.drawerPane);

        } else if (v.getId() == R.id.row_listado) {

            this.rowHome.setBackgroundColor(this.getResources().getColor(R.color.white));
            this.rowListado.setBackgroundColor(this.getResources().getColor(R.color.gris1));
            this.rowPreferences.setBackgroundColor(this.getResources().getColor(R.color.white));
            this.rowAbout.setBackgroundColor(this.getResources().getColor(R.color.white));
            Intent listado = new Intent(this.context, ListadoActivity.class);

            startActivity(listado);
            overridePendingTransition(R.anim.enter, R.anim.exit);

        } else if (v.getId() == R.id.row_preferences || v.getId() == R.id.menu_settings) {

            this.rowHome.setBackgroundColor(this.getResources().getColor(R.color.white));
            this.rowListado.setBackgroundColor(this.getResources().getColor(R.color.white));
            this.rowPreferences.setBackgroundColor(this.getResources().getColor(R.color.gris1));
            this.rowAbout.setBackgroundColor(this.getResources().getColor(R.color.white));
            Intent preferences = new Intent(this.context, PreferenciasActivity.class);

            startActivity(preferences);
            overridePendingTransition(R.anim.enter, R.anim.exit);

        } else if (v.getId() == R.id.row_about) {

            this.rowHome.setBackgroundColor(this.getResources().getColor(R.color.white));
            this.rowListado.setBackgroundColor(this.getResources().getColor(R.color.white));
            this.rowPreferences.setBackgroundColor(this.getResources().getColor(R.color.white));
            this.rowAbout.setBackgroundColor(this.getResources().getColor(R.color.gris1));

            Intent about = new Intent(this.context, AboutActivity.class);
            startActivity(about);
            overridePendingTransition(R.anim.enter, R.anim.exit);

        } else if (v.getId() == R.id.row_help) {

            this.drawerLayout.closeDrawer(this.drawerPane);
            this.helpWrapper.setVisibility(View.VISIBLE);

        } else if (v.getId() == R.id.help_skip || v.getId() == R.id.help_start) {
            this.helpWrapper.setVisibility(View.GONE);
        } else if (v.getId() == R.id.home_load_more) {
            // Clearing the remembered station before redrawing means the next renderer is built
            // without it.
            this.savedMapServiceId = null;
            this.loadMoreEstaciones();
        }
    }

    /**
     * Reads permission state from the AppController application object; requestLocationPermission,
     * restoreMap and the detail origin all use this check.
     */
    private boolean canRequestLocation() {
        return ((AppController) this.getApplication()).canRequestLocation();
    }

    /**
     * With permission already granted, the map centers at once; otherwise the system dialog is
     * shown, and onRequestPermissionsResult centers only if the user grants it.
     */
    private void requestLocationPermission() {
        if (canRequestLocation()) {
            this.centerMapOnLocation();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    AppController.PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Closing the drawer always re-highlights the home row, undoing the highlight set when
        // another row was tapped.
        this.rowHome.setBackgroundColor(this.getResources().getColor(R.color.gris1));
        this.rowListado.setBackgroundColor(this.getResources().getColor(R.color.white));
        this.rowPreferences.setBackgroundColor(this.getResources().getColor(R.color.white));
        this.rowAbout.setBackgroundColor(this.getResources().getColor(R.color.white));
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {

    }

    public void onClusterInfoWindowClick(Cluster<Benzine> cluster) { }

    /**
     * Turns on the my-location layer when the map exists. When both a last location and the map
     * exist, it then animates over 100 ms to that location at zoom 15 and switches the location
     * button to its on image. Any search marker is removed and its stored coordinates zeroed.
     */
    private void centerMapOnLocation() {
        Location location = AppController.getLastLocation();
        if (this.googleMap != null && this.googleMap.isMyLocationEnabled() == false) {
            this.googleMap.setMyLocationEnabled(true);
        }
        if (location != null && this.googleMap != null) {
            try {
                LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
                CameraUpdate u = CameraUpdateFactory.newLatLngZoom(ll, DEFAULT_MAP_ZOOM);
                this.googleMap.animateCamera(u, 100, null);
                this.buttonUserLocation.setBackgroundResource(R.drawable.btn_location_on);
            } catch (OutOfMemoryError ex) {
                ex.getMessage();
            }
        }
        if (this.autoCompleteMarker != null) {
            this.autoCompleteMarker.remove();
            this.autoCompleteMarker = null;
            SharedPreferences.Editor editor = getSharedPreferences("cl.gob.datos.bencinas", 0).edit();
            editor.putFloat("marker-lat", 0);
            editor.putFloat("marker-lng", 0);
            editor.commit();
        }
    }

    /**
     * Zooms two levels into the tapped cluster, for example from 12 to 14 centered on it;
     * returning true marks the click as handled by this method.
     */
    public boolean onClusterClick(Cluster<Benzine> cluster) {

        this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), this.googleMap.getCameraPosition().zoom + 2.0f));

        return true;
    }

    /**
     * Recomputes each station's distance in metres, via Location.distanceBetween, from the center
     * of the visible region, sorts nearest first and redraws.
     */
    private void loadMoreEstaciones() {
        Log.d("REQUEST_STATIONS", "RENDER STATIONS ON MAP: " + this.benzines.size());
        this.btnLoadMore.setVisibility(View.GONE);
        // Stations may arrive before the map is ready; the first camera change renders them
        if (this.googleMap == null || this.mClusterManager == null) {
            return;
        }
        LatLng centerLatLng = this.googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
        // Sort by distance from center
        for (Benzine b : this.benzines) {
            float[] result = new float[1];
            Location.distanceBetween(centerLatLng.latitude, centerLatLng.longitude, b.getLatitude(), b.getLongitude(), result);
            b.distancia = new Double(result[0]);
        }
        // Sorting first is what makes the first 50 added in reloadCurrentViewMarkers the ones
        // nearest the center.
        Collections.sort(this.benzines, Benzine.comparatorDistance);
        reloadCurrentViewMarkers();
    }

    /**
     * Adds each station of the current fuel type while fewer than 50 have been added, and after
     * that only stations inside the visible bounds. Example: with 120 matching stations sorted by
     * distance, the 50 nearest are added, then only those of the other 70 that lie on screen. An
     * empty list returns before anything is cleared, leaving the existing markers.
     */
    private void reloadCurrentViewMarkers() {
        if (this.benzines.size() <= 0) { return; }
        // NOTE: ClusterManager.clearItems doesn't remove the RenderedCLusterItems. Creating and adding the renderer again solves it:
        this.mClusterManager.clearItems();
        this.mClusterManager.setRenderer(new EstacionBencinaRenderer(this, this.googleMap, this.mClusterManager, this.savedMapServiceId));
        // Cargamos las estaciones y si hay mas de 50 solo agregamos las que se ven en el mapa.

        LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        int count = 0;
        for (Benzine b : this.benzines) {
            if (b.hasCurrentBenzineType(this.context)) {
                if (count < 50 || latLngBounds.contains(b.latLng)) {
                    this.mClusterManager.addItem(b);
                    count++;
                }
            }
        }
        // cluster() recomputes and renders the clusters after the item set changes.
        this.mClusterManager.cluster();
    }

    /**
     * Sets all four fuel buttons to their off image, then sets the one whose tag matches the
     * stored fuel type to its on image.
     */
    private void setupLightbox() {
        String bencina = Utils.getCurrentTipoBencina(this);
        int selectedTipoBencina = -1;
        for (Integer id : this.mapBtnToTag.keySet()) {
            Button button = (Button) this.findViewById(id);
            button.setBackgroundResource(this.mapBtnOff.get(id));
            if (this.mapBtnToTag.get(id).equals(bencina)) {
                selectedTipoBencina = id;
            }
        }
        Button selectedButton = (Button) this.findViewById(selectedTipoBencina);
        selectedButton.setBackgroundResource(this.mapBtnOn.get(selectedTipoBencina));
    }

    /**
     * Opens the fuel picker: it shows the lightbox and the four buttons, swaps the main fuel
     * button to its cancel image and marks the current choice.
     */
    private void showLightbox() {
        viewLightbox.setVisibility(View.VISIBLE);
        buttonBencinas.setBackgroundResource(R.drawable.btn_bencinas_cancel);
        button93.setVisibility(View.VISIBLE);
        button95.setVisibility(View.VISIBLE);
        button97.setVisibility(View.VISIBLE);
        buttonDiesel.setVisibility(View.VISIBLE);
        this.setupLightbox();
    }

    private void updateMarkersForSelectedBenzine() {
        if (this.googleMap != null) {
            // Re-filters the loaded stations for the chosen fuel and redraws them without
            // refetching, so stations without it drop out. This only runs after the map is ready.
            this.reloadCurrentViewMarkers();
        }
    }

    /**
     * setupCurrentBencina replaces the cancel image set by showLightbox with the image for the
     * stored fuel type.
     */
    private void hideLightbox() {
        viewLightbox.setVisibility(View.INVISIBLE);
        this.setupCurrentBencina();
        button93.setVisibility(View.INVISIBLE);
        button95.setVisibility(View.INVISIBLE);
        button97.setVisibility(View.INVISIBLE);
        buttonDiesel.setVisibility(View.INVISIBLE);
    }

    /**
     * Maps each of the four fuel tags to its button image; any other stored value leaves the
     * button unchanged.
     */
    private void setupCurrentBencina() {
        String bencina = Utils.getCurrentTipoBencina(this);
        if (bencina.equals("GAS_93")) {
            buttonBencinas.setBackgroundResource(R.drawable.btn_bencinas_93l);
        } else if (bencina.equals("GAS_95")) {
            buttonBencinas.setBackgroundResource(R.drawable.btn_bencinas_95l);
        } else if (bencina.equals("GAS_97")) {
            buttonBencinas.setBackgroundResource(R.drawable.btn_bencinas_97l);
        } else if (bencina.equals("DIESEL")) {
            buttonBencinas.setBackgroundResource(R.drawable.btn_bencinas_dl);
        }
    }

    /**
     * Only the "network" provider is checked; when it is off, a non-cancelable dialog offers to
     * open the system location settings.
     */
    public void verifyLocationStatus() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled("network")) {
            createLocationDisabledAlert();
        }
    }

    private void createLocationDisabledAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.map_config_location_title));
        builder.setMessage(getString(R.string.map_config_location)).setCancelable(false).setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showLocationOptions();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The result comes back to onActivityResult under LOCATION_SETTINGS, which re-runs restoreMap.
     */
    private void showLocationOptions() {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SETTINGS);
    }

    /**
     * Configures the map UI and picks the starting camera by priority: the saved instance camera,
     * then the device position when permission is granted, then Config.latLngStgo, the last two at
     * zoom 15. It returns early while the map is not ready, for example when settings return
     * before onMapReady.
     */
    private void restoreMap() {
        if (googleMap == null) {
            return;
        }
        googleMap.setOnMapLoadedCallback(this);
        googleMap.setOnMapClickListener(this);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        if (canRequestLocation()) {
            this.googleMap.setMyLocationEnabled(true);
        }
        if (hasSavedMapLocation()) {
            LatLng savedMapLatLng = new LatLng(this.savedMapLat, this.savedMapLng);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(savedMapLatLng, (float) this.savedMapZoom));
        } else if (canRequestLocation()) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(AppController.getActualLatLng(), DEFAULT_MAP_ZOOM));
        } else {
        	googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Config.latLngStgo, DEFAULT_MAP_ZOOM));
        }
    }
    
    /**
     * Clears everything drawn on the map and, when no ClusterManager exists yet, creates one with
     * its renderer and this activity's four cluster listeners. Marker and info-window clicks on
     * the map are routed to the ClusterManager, which calls back into the cluster methods here.
     */
    protected void restoreMarkers() {
        MyInfoWindowAdapter adapter = new MyInfoWindowAdapter(this, this.benzineList);

        googleMap.setInfoWindowAdapter(adapter);
        googleMap.clear();
        if (this.mClusterManager == null) {
            this.mClusterManager = new ClusterManager<Benzine>(this.context, this.googleMap);
            this.mClusterManager.setRenderer(new EstacionBencinaRenderer(BenzineMainMapActivity.this, this.googleMap, this.mClusterManager, this.savedMapServiceId));
            this.mClusterManager.clearItems();
            this.mClusterManager.setOnClusterClickListener(BenzineMainMapActivity.this);
            this.mClusterManager.setOnClusterInfoWindowClickListener(BenzineMainMapActivity.this);
            this.mClusterManager.setOnClusterItemClickListener(BenzineMainMapActivity.this);
            this.mClusterManager.setOnClusterItemInfoWindowClickListener(BenzineMainMapActivity.this);
        }
        this.googleMap.setOnCameraChangeListener(this);
        this.googleMap.setOnMarkerClickListener(this.mClusterManager);
        this.googleMap.setOnInfoWindowClickListener(this.mClusterManager);
        // While this is set, onCameraChange hides the load-more button.
        this.mapFirstCameraChange = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String perms[],
                                           @NonNull int[] grantResults) {
        // Only a grant of the location request centers the map; a denial leaves the map where it
        // is.
        if (requestCode == AppController.PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                centerMapOnLocation();
            }
        }
    }

    /**
     * Opens the detail screen with an origin point chosen by rising priority: Config.latLngStgo,
     * then the device position if permission is granted, then the search marker if one exists. The
     * station's ID is kept so later renderers and saved state carry it.
     */
    @Override
    public void onClusterItemInfoWindowClick(Benzine benzine) {
        if (benzine != null) {
            Intent intent = new Intent(this.context, DetalleActivity.class);
            double currentLat = Config.latLngStgo.latitude;
            double currentLng = Config.latLngStgo.longitude;
            if (this.canRequestLocation()) {
                currentLat = AppController.getActualLatLng().latitude;
                currentLng = AppController.getActualLatLng().longitude;
            }
            if (this.autoCompleteMarker != null) {
                currentLat = this.autoCompleteMarker.getPosition().latitude;
                currentLng = this.autoCompleteMarker.getPosition().longitude;
            }
            intent.putExtra("lat", currentLat);
            intent.putExtra("lng", currentLng);
            intent.putExtra("bencina", benzine);
            this.savedMapServiceId = benzine.ID;
            startActivity(intent);
            overridePendingTransition(R.anim.enter, R.anim.exit);
        }
    }

    @Override
    public boolean onClusterItemClick(Benzine clusterItem) {
        // Returning false leaves the click to the map's default marker handling.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOCATION_SETTINGS) {
            this.restoreMap();
        }
    }

    /**
     * Stores the camera target in preferences as floats each time the activity is paused, so it is
     * kept outside the instance bundle.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (googleMap != null) {
            SharedPreferences.Editor editor = getSharedPreferences("cl.gob.datos.bencinas", 0).edit();
            editor.putFloat("lat", (float) googleMap.getCameraPosition().target.latitude);
            editor.putFloat("lng", (float) googleMap.getCameraPosition().target.longitude);
            editor.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before the map exists, so recreation during loading starts with the
        // restoreMap fallbacks.
        if (this.googleMap != null) {
            this.savedMapLat = this.googleMap.getCameraPosition().target.latitude;
            this.savedMapLng = this.googleMap.getCameraPosition().target.longitude;
            this.savedMapZoom = this.googleMap.getCameraPosition().zoom;

            outState.putDouble("MAP_LAT"        , this.savedMapLat);
            outState.putDouble("MAP_LNG"        , this.savedMapLng);
            outState.putDouble("MAP_ZOOM"       , this.savedMapZoom);
            outState.putString("MAP_SERVICE_ID" , this.savedMapServiceId);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        // loadState only overwrites the fields when the bundle is non-null.
        this.loadState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the stored brand, model and fuel type on every resume, then redraws the
        // markers for that fuel if the map is ready.
        this.setupMenu();
        this.setupCurrentBencina();
        this.updateMarkersForSelectedBenzine();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The client is connected in onStart and disconnected in onStop, each time only when it
        // exists.
        if (this.googleApiClient != null) {
            this.googleApiClient.connect();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        if (this.googleApiClient != null && this.googleApiClient.isConnected()) {
            this.googleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Only the keyboard Done action is handled: the typed text is geocoded to at most one address
     * inside the box from Config.lowerLeft to Config.upperRight. A match moves the camera,
     * replaces the search marker, stores its coordinates and redraws. An I/O error or no match
     * leaves the map unchanged, and the action is still reported as handled.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        if(actionId == EditorInfo.IME_ACTION_DONE) {

            // Try to get custom marker position
            List<Address> addresses = null;
            try {
                addresses = this.geocoder.getFromLocationName(this.autoCompleteTextView.getText().toString(), 1, Config.lowerLeft.latitude, Config.lowerLeft.longitude, Config.upperRight.latitude, Config.upperRight.longitude);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addresses != null && addresses.size() >= 1) {
                Address address = addresses.get(0);
                LatLng target = new LatLng(address.getLatitude(), address.getLongitude());

                CameraUpdate u = CameraUpdateFactory.newLatLngZoom(target, DEFAULT_MAP_ZOOM);
                this.googleMap.animateCamera(u, 100, null);

                if (this.autoCompleteMarker != null) {
                    this.autoCompleteMarker.remove();
                }
                // Only one search marker exists at a time, because the old one is removed before
                // this one is added.
                this.autoCompleteMarker = this.googleMap.addMarker(new MarkerOptions().position(target));

                SharedPreferences.Editor editor = getSharedPreferences("cl.gob.datos.bencinas", 0).edit();
                editor.putFloat("marker-lat", (float) target.latitude);
                editor.putFloat("marker-lng", (float) target.longitude);
                editor.commit();

                this.hideKeyboard();
                reloadCurrentViewMarkers();
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Performs the same camera move and marker replacement as the Done action, for a place picked
     * from the suggestions; apply writes the coordinates asynchronously instead of blocking like
     * commit.
     */
    private void setAutocompleteMarker(@NonNull AutoCompletePlace place) {
        LatLng target = new LatLng(place.getLat(), place.getLng());
        CameraUpdate u = CameraUpdateFactory.newLatLngZoom(target, DEFAULT_MAP_ZOOM);
        this.googleMap.animateCamera(u);

        if (this.autoCompleteMarker != null) {
            this.autoCompleteMarker.remove();
        }
        this.autoCompleteMarker = this.googleMap.addMarker(new MarkerOptions().position(target));

        SharedPreferences.Editor editor = getSharedPreferences("cl.gob.datos.bencinas", 0).edit();
        editor.putFloat("marker-lat", (float) place.getLat());
        editor.putFloat("marker-lng", (float) place.getLng());
        editor.apply();

    }

    /**
     * Sets the field's text and empties the adapter's suggestions.
     */
    public void clearAutocomplete(String message) {
        this.autoCompleteTextView.setText(message);
        this.autoCompleteAdapter.clear();
    }

    public void onAutocompletePlaceDetailsResultFail() {
    	clearAutocomplete("");
        Log.e("AUTO_COMPLETE", " - DETAILS - FAILED CALL");
    }

    /**
     * A found place moves the map and marker, records its description as the last search and puts
     * that description back in the field; a null place just empties the field. Stations are
     * redrawn in both cases.
     */
    public void onAutocompletePlaceDetailsResult(AutoCompletePlace place) {
        if (place != null) {
        	setAutocompleteMarker(place);
            this.autoCompleteAdapter.setLastSearch(place.description);
            clearAutocomplete(place.description);
            hideKeyboard();
        } else {
        	clearAutocomplete("");
        }
        this.reloadCurrentViewMarkers();
    }

    /**
     * Passes each new camera target to the suggestion adapter and redraws the stations nearest the
     * new center, unless setAllowLoadMoreStations(false) suppressed this one change.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        Log.d("GOOGLE_MAP", " - CAMERA CHANGE: [Lat:" + cameraPosition.target.latitude + ", Lng: " + cameraPosition.target.longitude + "]");

        if (this.mapFirstCameraChange) {
            this.btnLoadMore.setVisibility(View.GONE);
        }
        if (this.autoCompleteAdapter != null) {
            this.autoCompleteAdapter.setTarget(cameraPosition.target);
        }
        if (this.allowLoadMoreStations) {
            loadMoreEstaciones();
        } else {
            this.allowLoadMoreStations = true;
        }
    }

    @Override
    public void onMapLoaded() {
        Log.d("GOOGLE_MAP", "onMapLoaded");
    }

    /**
     * Stores the map and gives the search adapter its initial target. Map UI and the
     * ClusterManager are set up only when Play services reports SUCCESS; otherwise mClusterManager
     * stays null and no stations are drawn.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // Receives a not null GoogleMap that's ready to be used
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        this.currentLocation = null;
        this.googleMap = googleMap;
        if (this.autoCompleteAdapter != null) {
            this.autoCompleteAdapter.setTarget(this.googleMap.getCameraPosition().target);
        }

        // Showing Map Only When Google Play Services Exists
        if(status == ConnectionResult.SUCCESS){
            this.restoreMap();
            this.restoreMarkers();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A map tap only hides the keyboard; marker taps go through the ClusterManager instead.
        hideKeyboard();
    }

    /**
     * Null until onMapReady has run.
     */
    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    /**
     * Passing false suppresses only the next camera change's redraw, because onCameraChange resets
     * the flag to true.
     */
    public void setAllowLoadMoreStations(boolean allowLoadMoreStations) {
        this.allowLoadMoreStations = allowLoadMoreStations;
    }

}
