/*
 * Drives the station detail screen, DetalleActivity, under Robolectric with one fixed station and
 * a fixed origin, then checks what it shows and which screens it starts. Every test goes through
 * launch, which hands over the station and the origin coordinates as intent extras, and cell reads
 * the value text inside one detail row. The route test writes the saved vehicle, the fuel choice
 * and the model list before launching, so they are in place when the screen works out the trip. It
 * then fetches the same directions response from the maps host itself and compares the screen
 * against it. The maps host is switched through a system property and put back in a finally block.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities.DetalleActivity;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities.ReportarActivity;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.Config;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.ModeloAuto;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.Utils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.junar.searchbenzine.Benzine;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class DetalleActivityTest extends AppTestBase {

    /**
     * The route test takes 1299 from this station as its GAS_95 price. Its ID rm02 is also the
     * station marker's snippet and the station passed on to the report screen.
     */
    private static final Benzine STATION = new Benzine("rm02", "2024-05-14 09:10:00", "Shell", "Av. Providencia",
            "2124", "Providencia", -33.4255, -70.6110, 1275.0, 1299.0, 1359.0, 1055.0, "Av. Providencia 2124",
            "24 horas", 0.0);

    private DetalleActivity launch() {
        // This origin reappears in the directions query and the navigation link. The origin marker
        // is recognised by its latitude.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetalleActivity.class)
                .putExtra("bencina", STATION).putExtra("lat", -33.4378).putExtra("lng", -70.6505);
        // setup runs create, start and resume, so the views and the map fragment exist once this
        // returns.
        return Robolectric.buildActivity(DetalleActivity.class, intent).setup().get();
    }

    private static String cell(DetalleActivity activity, int id) {
        // Each detail row is its own cell layout, so the row is found by id first and then its
        // value view inside it.
        return ((TextView) activity.findViewById(id).findViewById(R.id.detalle_cell_valor)).getText().toString();
    }

    @Test
    public void drawsTheRouteAndTheTripCostOfTheSavedVehicle() throws Exception {
        // Commit writes these synchronously, before the screen reads them at launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("cl.gob.datos.bencinas", 0).edit()
                .putString("carroceria", "suv").putFloat("rendimiento", 12.5f).putFloat("emision", 150f)
                .putInt("total-carga", 30).commit();
        Utils.setCurrentTipoBencina(RuntimeEnvironment.getApplication(), "GAS_95");
        // Only the two Tucsons have a body matching the saved suv, one of them in upper case; the
        // sedan must be left out.
        ModeloAuto.modelos.add(new ModeloAuto("Hyundai", "Tucson", "Gasolina", "SUV", "GL", 11f, 170f));
        ModeloAuto.modelos.add(new ModeloAuto("Hyundai", "Tucson", "Diesel", "suv", "CRDi", 15f, 160f));
        ModeloAuto.modelos.add(new ModeloAuto("Toyota", "Yaris", "Gasolina", "sedan", "GLi", 21f, 110f));

        DetalleActivity activity = launch();
        assertEquals("Shell", ((TextView) activity.findViewById(R.id.detalle_marca)).getText().toString());
        // The route arrives asynchronously, and "N/A" stays in the time row until it does.
        waitUntil("the route", () -> !cell(activity, R.id.detalle_tiempo).equals("N/A"));

        JSONObject leg;
        // Because the expected texts come from the same host's answer, the test doesn't depend on
        // fixed route figures. -70.611 is -70.6110 as Java prints the double.
        try (InputStream in = new URL(Config.mapsHost() + "/maps/api/directions/json?origin=-33.4378,-70.6505"
                + "&destination=-33.4255,-70.611&mode=driving&key=k").openStream()) {
            JSONObject route = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                    .getJSONArray("routes").getJSONObject(0);
            leg = route.getJSONArray("legs").getJSONObject(0);
        }
        // The distance arrives in metres. For example, 5000 m gives 5.0 km, which is 0.4 l at 12.5
        // km/l, $519 at 1299 and 750.0 gr at 150 g/km.
        float km = leg.getJSONObject("distance").getInt("value") * 0.001f;
        assertEquals(leg.getJSONObject("duration").getString("text"), cell(activity, R.id.detalle_tiempo));
        assertEquals(leg.getJSONObject("distance").getString("text"), cell(activity, R.id.detalle_distancia));
        assertEquals("30 Lts", cell(activity, R.id.detalle_total_carga));
        // 30 l × 1299 = 38970, shown with a dot as the thousands separator.
        assertEquals("$ 38.970", cell(activity, R.id.detalle_costo_total_carga));
        assertEquals(String.format("%.1f Lts", km / 12.5f), cell(activity, R.id.detalle_consumo));
        // The cast drops the decimals, and the commas from %,d grouping become dots to match the
        // screen.
        assertEquals(String.format("$ %,d", (int) (1299 * (km / 12.5f))).replace(",", "."), cell(activity, R.id.detalle_costo));
        assertEquals(String.format("%.1f gr", 150 * km), cell(activity, R.id.detalle_emisiones));
        // The comparison uses 15 km/l from the diesel Tucson, not 11 from the other Tucson or 21
        // from the sedan. At 5 km that is (int) (1299 × 5 ÷ 15) = 433.
        assertEquals("Gasto estimado en suv + eficiente", ((TextView) activity.findViewById(R.id.detalle_gasto_estimado)).getText().toString());
        // The most efficient model of the same body, whatever the case of its body's name.
        assertEquals(String.format("$%d pesos", (int) (1299 * (km / 15f))), ((TextView) activity.findViewById(R.id.detalle_gasto)).getText().toString());

        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.detalle_mapa);
        GoogleMap map = fragment.getMap();
        // The camera must frame the station when the screen opens.
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(visible.contains(STATION.getPosition()));
        // Markers are drawn asynchronously. The origin marker is matched by latitude and the
        // station marker by its snippet, which holds the station ID.
        waitUntil("the origin and station markers", () -> {
            boolean origin = false;
            boolean station = false;
            for (View view : markerViews(fragment.getView())) {
                Marker marker = (Marker) view.getTag();
                origin |= marker.getPosition().latitude == -33.4378;
                station |= "rm02".equals(marker.getSnippet());
            }
            return origin && station;
        });
    }

    @Test
    public void failedRouteSaysSo() throws Exception {
        String host = Config.mapsHost();
        // Points the directions request at a local port with no maps service on it, so the request
        // fails.
        System.setProperty("bencinas.maps.host", "http://127.0.0.1:9");
        try {
            launch();
            waitUntil("the error toast", () -> ShadowToast.getLatestToast() != null);
        } finally {
            // Restored even if the wait times out, so later tests reach the normal maps host.
            System.setProperty("bencinas.maps.host", host);
        }
        assertEquals("Ha ocurrido un error al obtener la información de la ruta.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOpenNavigationTheVehicleSiteAndTheReport() {
        DetalleActivity activity = launch();
        activity.findViewById(R.id.detalle_nav).performClick();
        // Navigation opens a driving route from the origin extras to the station's coordinates.
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=-33.4378,-70.6505&destination=-33.4255,-70.611&travelmode=driving",
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.detalle_revisar).performClick();
        assertEquals("http://www.consumovehicular.cl/", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.header_next).performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportarActivity.class.getName(), report.getComponent().getClassName());
        // The report screen gets the same station under the same "bencina" key the detail screen
        // was given.
        assertEquals("rm02", ((Benzine) report.getSerializableExtra("bencina")).ID);
        activity.findViewById(R.id.header_back).performClick();
        // Back closes the screen instead of starting another one.
        assertTrue(activity.isFinishing());
    }
}
