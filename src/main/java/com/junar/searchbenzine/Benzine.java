package com.junar.searchbenzine;

import android.content.Context;
import android.content.SharedPreferences;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.R;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.Utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One service station with its prices. It is a cluster item on the map and travels between
 * screens as a Serializable intent extra.
 */
public class Benzine implements Serializable, ClusterItem {

    /**
     * Every station loaded from the stations API, shared by the map and the list.
     */
    public static List<Benzine> benzines = new ArrayList<>();
    /**
     * Fuel code of the list's price orderings: "93", "95", "97" or "D".
     */
    public static String TIPO = "93";
    /**
     * Set by ListadoActivity; comparatorConsumo reads the saved vehicle and fill through it.
     */
    public static Context context;

    public String ID;
    public String fecha;
    public String comuna;
    public Double distancia;
    public transient LatLng latLng;

    private String nombre;
    private double latitude;
    private double longitude;
    private Double gasolina93;
    private Double gasolina95;
    private Double gasolina97;
    private Double diesel;
    private String direccion;

    /**
     * Street, number and opening hours come with the API's record; the address already joins the
     * first two.
     */
    public Benzine(String ID, String fecha, String nombre, String calle, String numero, String comuna,
                   Double latitude, Double longitude, Double gasolina93, Double gasolina95,
                   Double gasolina97, Double diesel, String direccion, String horario, Double distancia) {
        this.ID = ID;
        this.fecha = fecha;
        this.nombre = nombre;
        this.comuna = comuna;
        this.latitude = latitude;
        this.longitude = longitude;
        this.gasolina93 = gasolina93;
        this.gasolina95 = gasolina95;
        this.gasolina97 = gasolina97;
        this.diesel = diesel;
        this.direccion = direccion;
        this.distancia = distancia;
        this.latLng = new LatLng(latitude, longitude);
    }

    public String getName() { return nombre; }

    public String getAddress() { return direccion; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public Double getGasolina93() { return gasolina93; }

    public Double getGasolina95() { return gasolina95; }

    public Double getGasolina97() { return gasolina97; }

    public Double getDiesel() { return diesel; }

    @Override
    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    /**
     * The price of a fuel tag as Utils saves it: "GAS_93", "GAS_95", "GAS_97" or "DIESEL".
     */
    private Double getPrice(String tag) {
        if (tag.equals("GAS_93")) return gasolina93;
        if (tag.equals("GAS_95")) return gasolina95;
        if (tag.equals("GAS_97")) return gasolina97;
        if (tag.equals("DIESEL")) return diesel;
        return null;
    }

    public Double getSelectedBenzinePrice(Context context) {
        return getPrice(Utils.getCurrentTipoBencina(context));
    }

    public boolean hasTipoBencina(String tag) {
        return getPrice(tag) != null;
    }

    public boolean hasCurrentBenzineType(Context context) {
        return hasTipoBencina(Utils.getCurrentTipoBencina(context));
    }

    /**
     * The price of the fuel that TIPO names; stations without it sort last.
     */
    private double getTipoPrice() {
        Double price = getPrice(TIPO.equals("D") ? "DIESEL" : "GAS_" + TIPO);
        return price == null ? Double.MAX_VALUE : price;
    }

    /**
     * The snippet of the station's marker and the key of the info-window map.
     */
    @Override
    public String toString() {
        return ID;
    }

    public static Comparator<Benzine> comparatorDistance = new Comparator<Benzine>() {
        @Override
        public int compare(Benzine a, Benzine b) {
            return Double.compare(a.distancia, b.distancia);
        }
    };

    public static Comparator<Benzine> comparatorPrice = new Comparator<Benzine>() {
        @Override
        public int compare(Benzine a, Benzine b) {
            return Double.compare(a.getTipoPrice(), b.getTipoPrice());
        }
    };

    /**
     * Cheaper first by what the whole stop costs: the litres to fill plus the fuel spent driving
     * there at the saved vehicle's km/l.
     */
    public static Comparator<Benzine> comparatorConsumo = new Comparator<Benzine>() {
        @Override
        public int compare(Benzine a, Benzine b) {
            SharedPreferences prefs = context.getSharedPreferences("cl.gob.datos.bencinas", 0);
            int totalCarga = prefs.getInt("total-carga", 40);
            float rendimiento = prefs.getFloat("rendimiento", 10);
            double costA = a.getTipoPrice() * (totalCarga + a.distancia / 1000 / rendimiento);
            double costB = b.getTipoPrice() * (totalCarga + b.distancia / 1000 / rendimiento);
            return Double.compare(costA, costB);
        }
    };

    /**
     * Station brands with a logo; any other distributor shows the generic one.
     */
    public enum Marca {
        COPEC(R.drawable.copec),
        SHELL(R.drawable.shell),
        PETROBRAS(R.drawable.petrobras),
        TERPEL(R.drawable.terpel),
        ABASTIBLE(R.drawable.abastible);

        private final int drawable;

        Marca(int drawable) {
            this.drawable = drawable;
        }

        public static int findIdByName(String name) {
            for (Marca marca : values()) {
                if (marca.name().equalsIgnoreCase(name)) {
                    return marca.drawable;
                }
            }
            return R.drawable.generica;
        }
    }
}
