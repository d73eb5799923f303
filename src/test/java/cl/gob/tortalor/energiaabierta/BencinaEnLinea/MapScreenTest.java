/*
 * Exercises the main map screen, BenzineMainMapActivity, under Robolectric, along with
 * AboutActivity and HelpFragment. launch builds the screen and waits for at least 12 marker views.
 * markerSnippets and marker then find markers by snippet, which holds the station ID. The
 * controller is kept so a test can pause, resume and recreate the same screen. Hosts are switched
 * through system properties and restored in finally blocks, and the last test runs its own local
 * station server in a child process with a generated CSV. Saved state such as the fuel, the camera
 * latitude and the place marker is read back from the app's preferences file.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities.AboutActivity;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities.DetalleActivity;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities.ListadoActivity;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities.PreferenciasActivity;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.fragment.BenzineMainMapActivity;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.fragment.HelpFragment;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.ClearableAutoCompleteTextView;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.Config;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.ModeloAuto;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.junar.searchbenzine.Benzine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class MapScreenTest extends AppTestBase {

    /**
     * Lets cameraIsKeptAcrossRecreation drive pause, resume and recreate on the same screen.
     */
    private ActivityController<BenzineMainMapActivity> controller;
    private BenzineMainMapActivity activity;
    /**
     * The map view under which markerViews looks for marker views.
     */
    private View mapView;

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(BenzineMainMapActivity.class).setup();
        activity = controller.get();
        mapView = activity.findViewById(R.id.map_benzine);
        // Markers are drawn asynchronously, so the test waits until the 12 tests' stations can all
        // be there.
        waitUntil("the station markers", () -> markerViews(mapView).size() >= 12);
    }

    private Set<String> markerSnippets() {
        // A TreeSet, so it compares equal to any other set with the same IDs.
        Set<String> snippets = new TreeSet<>();
        for (View view : markerViews(mapView)) {
            snippets.add(((Marker) view.getTag()).getSnippet());
        }
        return snippets;
    }

    private View marker(String snippet) {
        for (View view : markerViews(mapView)) {
            if (snippet.equals(((Marker) view.getTag()).getSnippet())) {
                return view;
            }
        }
        // Null when no marker has that snippet.
        return null;
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("cl.gob.datos.bencinas", 0);
    }

    @Test
    public void firstLaunchShowsHelpThenEveryStationAsAMarker() throws Exception {
        launch();
        View help = activity.findViewById(R.id.help_wrapper);
        assertEquals(View.VISIBLE, help.getVisibility());
        // The help inside the map screen has 6 pages; a HelpFragment hosted on its own shows 5.
        assertEquals(6, ((ViewPager) activity.findViewById(R.id.home_pager)).getAdapter().getCount());
        activity.findViewById(R.id.help_skip).performClick();
        assertEquals(View.GONE, help.getVisibility());

        assertEquals(12, Benzine.benzines.size());
        Set<String> ids = new HashSet<>();
        for (Benzine b : Benzine.benzines) {
            ids.add(b.ID);
        }
        // The marker snippets equal the set of station IDs, so every loaded station has a marker
        // and there are no extra ones.
        assertEquals(ids, markerSnippets());
        // The marker title is the station's distributor.
        assertEquals("COPEC", ((Marker) marker("rm01").getTag()).getTitle());

        // Later launches go straight to the map.
        BenzineMainMapActivity again = Robolectric.buildActivity(BenzineMainMapActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.help_wrapper).getVisibility());
    }

    @Test
    public void locationOffAsksToOpenTheSettings() throws Exception {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With the network location provider off, the screen asks about location at startup.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity = Robolectric.buildActivity(BenzineMainMapActivity.class).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.map_config_location), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The settings screen is started for a result and may appear only after queued work runs.
        waitUntil("the settings screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void failedLoadOffersToRetry() throws Exception {
        String host = Config.apiHost();
        // Both the station request and the vehicle model request go to a local port with no
        // service, so both fail.
        System.setProperty("bencinas.api.host", "http://127.0.0.1:9");
        try {
            activity = Robolectric.buildActivity(BenzineMainMapActivity.class).setup().get();
            waitUntil("the connection dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            // The host is put back before the retry buttons are clicked below, so the retries
            // reach the normal host; swapping this order would make them fail again.
            System.setProperty("bencinas.api.host", host);
        }
        // Stations and vehicle models each say so.
        List<AlertDialog> failures = new ArrayList<>();
        // Stations and models each show their own dialog with the same message, so the test waits
        // for two.
        waitUntil("both dialogs", () -> {
            failures.clear();
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if ("No se pudo establecer conexión".equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))) {
                    failures.add((AlertDialog) shown);
                }
            }
            return failures.size() == 2;
        });
        for (AlertDialog dialog : failures) {
            assertEquals("Cancelar", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            // The positive button retries the request that failed.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        mapView = activity.findViewById(R.id.map_benzine);
        waitUntil("the markers after retrying", () -> !markerViews(mapView).isEmpty());
        waitUntil("the vehicle models after retrying", () -> !ModeloAuto.modelos.isEmpty());
    }

    @Test
    public void fuelChoiceIsSavedAndDropsStationsWithoutIt() throws Exception {
        launch();
        Button bencinas = (Button) activity.findViewById(R.id.btn_bencinas);
        // Opens the lightbox with the fuel choices.
        bencinas.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_lightbox).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_bencinas_97).getVisibility());

        activity.findViewById(R.id.btn_bencinas_97).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.home_lightbox).getVisibility());
        assertEquals("GAS_97", prefs().getString("tipo-bencina", null));
        // The fuel button's background switches to the 97 drawable.
        assertEquals(R.drawable.btn_bencinas_97l, shadowOf(bencinas.getBackground()).getCreatedFromResId());
        Set<String> with97 = new TreeSet<>();
        for (Benzine b : Benzine.benzines) {
            if (b.getGasolina97() != null) {
                with97.add(b.ID);
            }
        }
        // 8 of the 12 stations have a 97 price.
        assertEquals(8, with97.size());
        // The marker set shrinks to exactly the stations with a 97 price.
        waitUntil("the stations without 97 to drop out", () -> markerSnippets().equals(with97));
    }

    @Test
    public void markerWindowShowsTheStationAndOpensItsRoute() throws Exception {
        launch();
        marker("rm01").performClick();
        waitUntil("the info window", () -> infoWindow(mapView) != null);
        // The tap centres the camera on rm01's latitude.
        LatLng target = activity.getGoogleMap().getCameraPosition().target;
        assertEquals(-33.4446, target.latitude, 1e-6);
        // The camera move that centres the station leaves the markers and the window in place.
        Thread.sleep(300);
        // Together with the sleep, this puts the window lookup below after the camera move.
        waitUntil("the markers to settle", () -> true);
        View window = infoWindow(mapView);
        assertNotNull(window);
        assertEquals("COPEC", ((TextView) window.findViewById(R.id.info_nombre)).getText().toString());
        assertTrue(((TextView) window.findViewById(R.id.info_precios)).getText().toString().contains("93: $1269"));

        window.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetalleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("rm01", ((Benzine) intent.getSerializableExtra("bencina")).ID);
        // With no device location, the route origin is Config.latLngStgo.
        assertEquals(Config.latLngStgo.latitude, intent.getDoubleExtra("lat", 0), 1e-9);
    }

    @Test
    public void searchSuggestsPlacesNearTheCameraAndMarksThePickedOne() throws Exception {
        launch();
        ClearableAutoCompleteTextView search = (ClearableAutoCompleteTextView) activity.findViewById(R.id.home_autocomplete);
        search.requestFocus();
        search.setText("Provi");
        waitUntil("a suggestion", () -> search.getAdapter().getCount() > 0);
        // The first suggestion is compared up to its first comma.
        assertEquals("Avenida Providencia", search.getAdapter().getItem(0).toString().split(",")[0]);

        // Calls the listener directly with position 0, the same as picking the first suggestion.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Default 0, so any saved latitude ends the wait.
        waitUntil("the place marker", () -> prefs().getFloat("marker-lat", 0) != 0);
        LatLng target = activity.getGoogleMap().getCameraPosition().target;
        // The camera moves to the saved place marker.
        assertEquals(prefs().getFloat("marker-lat", 0), target.latitude, 1e-4);
        assertEquals(prefs().getFloat("marker-lng", 0), target.longitude, 1e-4);

        // The clear control at the box's right end removes the marker.
        long now = SystemClock.uptimeMillis();
        // One pixel inside the right padding, where the clear control sits.
        float x = search.getWidth() - search.getPaddingRight() - 1;
        search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals("", search.getText().toString());
        // Default 1, so this passes only when 0 was stored, not when the key is missing.
        assertEquals(0f, prefs().getFloat("marker-lat", 1), 0);
    }

    @Test
    public void myLocationAsksForThePermissionThenCentresOnTheDevice() throws Exception {
        launch();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.4500);
        here.setLongitude(-70.6000);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The last known GPS fix the screen should centre on once allowed.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        activity.findViewById(R.id.btn_location).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Denied: the camera stays.
        activity.onRequestPermissionsResult(5, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(activity.getGoogleMap().getCameraPosition().target.latitude == -33.45);

        // Granted at application level too, so any check the screen makes of the permission also
        // passes.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(5, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        LatLng target = activity.getGoogleMap().getCameraPosition().target;
        assertEquals(-33.45, target.latitude, 1e-6);
        assertEquals(-70.60, target.longitude, 1e-6);
    }

    @Test
    public void menuRowsOpenTheScreensAndTheHelp() throws Exception {
        launch();
        activity.findViewById(R.id.help_skip).performClick();
        // Both row_preferences and menu_settings lead to the preferences screen.
        int[][] rows = {{R.id.row_listado}, {R.id.row_preferences}, {R.id.menu_settings}, {R.id.row_about}};
        Class<?>[] screens = {ListadoActivity.class, PreferenciasActivity.class, PreferenciasActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i][0]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        activity.findViewById(R.id.row_help).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help_wrapper).getVisibility());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.home_pager);
        // Index 4 is the fifth page, so its dot, help_dot_5, is the one shown as on.
        pager.setCurrentItem(4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help_dots).getVisibility());
        assertEquals(activity.getString(R.string.help_dot_on), ((TextView) activity.findViewById(R.id.help_dot_5)).getText().toString());
        // The last page hides the dots and offers help_start, which closes the help.
        pager.setCurrentItem(5);
        assertEquals(View.GONE, activity.findViewById(R.id.help_dots).getVisibility());
        waitUntil("the last page", () -> activity.findViewById(R.id.help_start) != null);
        activity.findViewById(R.id.help_start).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.help_wrapper).getVisibility());

        // The help fragment shows its five pages wherever a screen hosts it, again after another
        // screen took its place.
        FragmentManager fragments = activity.getSupportFragmentManager();
        // commitNow adds the fragment at once. Replacing it and popping the back stack then
        // rebuilds its view, which the checks below read.
        fragments.beginTransaction().add(android.R.id.content, new HelpFragment(), "help").commitNow();
        fragments.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        fragments.executePendingTransactions();
        fragments.popBackStackImmediate();
        View helpView = fragments.findFragmentByTag("help").getView();
        // 5 pages when hosted alone, against 6 in the map screen's own pager.
        assertEquals(5, ((ViewPager) helpView.findViewById(R.id.home_pager)).getAdapter().getCount());
        waitUntil("the first help page", () -> visibleTexts(activity).contains(activity.getString(R.string.help_title_1)));
    }

    @Test
    public void cameraIsKeptAcrossRecreation() throws Exception {
        launch();
        marker("rm02").performClick();
        LatLng before = activity.getGoogleMap().getCameraPosition().target;
        // Pausing saves the camera latitude as a float, so the comparison casts before.latitude to
        // float.
        controller.pause();
        assertEquals((float) before.latitude, prefs().getFloat("lat", 0), 0);
        controller.resume();
        // Counted before recreation. Once the old queue stops and the new one starts, the count
        // returns to this value.
        long volleyThreads = volleyThreads();
        controller.recreate();
        BenzineMainMapActivity recreated = controller.get();
        waitUntil("the recreated map", () -> recreated.getGoogleMap() != null);
        // The recreated map must show exactly the same target.
        assertEquals(before, recreated.getGoogleMap().getCameraPosition().target);
        // The destroyed screen's request queue stops its threads; the new screen starts its own.
        waitUntil("the old queue's threads to stop", () -> volleyThreads() == volleyThreads);
    }

    private static long volleyThreads() {
        // Counts live threads whose class is in Volley's package.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().startsWith("com.android.volley")).count();
    }

    @Test
    public void aboutLinksOpenTheirPagesAndCloseTheScreen() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.link_2_button).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.consumovehicular.cl", intent.getDataString());
        // The link also finishes the About screen, and it is the only screen started.
        assertTrue(about.isFinishing());
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w320dp-h640dp")
    public void markersAreTheFiftyNearestPlusThoseInView() throws Exception {
        // At zoom 15 on this screen a station 0.008 degrees east or west is out of view, one 0.01
        // north or south is in view though farther away.
        StringBuilder csv = new StringBuilder("id;latitud;longitud;distribuidor;direccion_calle;direccion_numero;"
                + "nombre_comuna;horario_atencion;fecha_hora_actualizacion;gasolina 93;gasolina 95;gasolina 97;petroleo diesel\n");
        LatLng c = Config.latLngStgo;
        // Even i lie east and odd i west, each 0.00001° farther than the last. At about -33.45°
        // one degree of longitude is about 92.7 km, so side00 is about 0.74 km away and side59
        // about 0.80 km.
        for (int i = 0; i < 60; i++) {
            csv.append(String.format(Locale.US, "side%02d;%f;%f;Shell;Calle;%d;Santiago;24 horas;hoy;1000;;;\n", i,
                    c.latitude, c.longitude + (i % 2 == 0 ? 1 : -1) * (0.008 + i * 0.00001), i));
        }
        // 0.01° north or south is about 1.1 km, farther than every side station. The extra
        // longitude shift is at most 0.0009°, which keeps them in view.
        for (int i = 0; i < 10; i++) {
            csv.append(String.format(Locale.US, "view%d;%f;%f;Shell;Calle;%d;Santiago;24 horas;hoy;1000;;;\n", i,
                    c.latitude + (i % 2 == 0 ? 1 : -1) * 0.01, c.longitude + i * 0.0001, i));
        }
        // Sits at the centre itself but has no prices; the expected set below leaves it out
        // although it is the nearest.
        csv.append(String.format(Locale.US, "noprices;%f;%f;Shell;Calle;1;Santiago;24 horas;hoy;;;;\n", c.latitude, c.longitude));
        File stations = File.createTempFile("stations", ".csv");
        Files.write(stations.toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
        // Starts a local Node server on port 18081 that serves the generated CSV, with its output
        // thrown away.
        ProcessBuilder server = new ProcessBuilder("node", "stubs/server.js", "18081").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        server.environment().put("STUBS_STATIONS", stations.getPath());
        Process process = server.start();
        String host = Config.apiHost();
        System.setProperty("bencinas.api.host", "http://127.0.0.1:18081");
        try {
            // The screen must not launch before the server answers on the stations path.
            waitUntil("the second server", () -> {
                try (InputStream in = new URL("http://127.0.0.1:18081/v3/combustibles/vehicular/estaciones").openStream()) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
            activity = Robolectric.buildActivity(BenzineMainMapActivity.class).setup().get();
            mapView = activity.findViewById(R.id.map_benzine);
            // 71 = 60 side + 10 view + 1 without prices.
            waitUntil("the stations", () -> Benzine.benzines.size() == 71 && !markerViews(mapView).isEmpty());
        } finally {
            System.setProperty("bencinas.api.host", host);
            // The host is restored and the server stopped whether or not loading finished.
            process.destroy();
        }
        // Reads the items handed to the cluster manager through reflection, rather than the drawn
        // markers, which clustering may merge.
        Field field = BenzineMainMapActivity.class.getDeclaredField("mClusterManager");
        field.setAccessible(true);
        Set<String> items = new TreeSet<>();
        for (Object item : ((ClusterManager<?>) field.get(activity)).getAlgorithm().getItems()) {
            items.add(item.toString());
        }
        Set<String> expected = new TreeSet<>();
        // The 50 nearest priced stations are side00–side49, up to 0.00849° or about 0.79 km, all
        // nearer than any view station. side50–side59 are neither among them nor in view.
        for (int i = 0; i < 50; i++) {
            expected.add(String.format("side%02d", i));
        }
        // The view stations are added because they are in view, although they are farther than the
        // 50 nearest.
        for (int i = 0; i < 10; i++) {
            expected.add("view" + i);
        }
        assertEquals(expected, items);
    }
}
