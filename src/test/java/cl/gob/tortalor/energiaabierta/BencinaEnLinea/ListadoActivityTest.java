/*
 * Tests the station list screen, ListadoActivity, with stations put straight into the shared
 * Benzine.benzines list before launch; the first test instead reaches the list from the map
 * screen's menu. launch keeps the activity and its ListView. items, rows and clickRow then read
 * and click through the adapter, and rows turns the shown order into a string of IDs such as
 * "BAC". Stations are placed a known number of kilometres south of the default origin, with one
 * price per fuel and null for a fuel a station lacks. The fuel choice and litres are read back
 * from the app's preferences file.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities.DetalleActivity;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities.ListadoActivity;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.fragment.BenzineMainMapActivity;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.Config;

import com.junar.searchbenzine.Benzine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListadoActivityTest extends AppTestBase {

    private ListadoActivity activity;
    private ListView list;

    /**
     * Tests pass null when no caller data is needed, or pass the intent the map screen started.
     */
    private void launch(Intent intent) {
        activity = Robolectric.buildActivity(ListadoActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.listado_listview);
    }

    /** A station km kilometres south of Config.latLngStgo, the origin when no location is known. */
    private static Benzine station(String id, double km, Double p93, Double p95, Double p97, Double diesel) {
        // One degree of latitude is about 111 km, so 20 km becomes about 0.18 degrees south of the
        // origin, at the same longitude.
        return new Benzine(id, "2024-05-14 08:00:00", "COPEC", "Calle", "1", "Santiago",
                Config.latLngStgo.latitude - km / 111, Config.latLngStgo.longitude,
                p93, p95, p97, diesel, "Calle 1", "24 horas", 0.0);
    }

    /**
     * Stop cost at 40 l and 10 km/l: B 54600 < A 56140 < C 69000; at 100 l: B 132600 < C 138000 < A 140140.
     */
    private void launchABC() {
        // Each figure in the comment above is price × (40 l plus km ÷ 10 l of travel). For
        // example, A: 1400 × 40.1 = 56140 and C: 1150 × 60 = 69000.
        Collections.addAll(Benzine.benzines, station("C", 200, 1150., 1500., 1400., 1100.),
                station("A", 1, 1400., 1450., 1500., null), station("B", 20, 1300., 1350., null, 1000.));
        launch(null);
    }

    private List<Benzine> items() {
        List<Benzine> items = new ArrayList<>();
        // The adapter order is the order shown on screen, so comparing lists checks the sort.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((Benzine) list.getAdapter().getItem(i));
        }
        return items;
    }

    private String rows() {
        StringBuilder ids = new StringBuilder();
        for (Benzine b : items()) {
            ids.append(b.ID);
        }
        return ids.toString();
    }

    private void clickRow(int position) {
        // Passes the row view the adapter builds, as a tap on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("cl.gob.datos.bencinas", 0);
    }

    @Test
    public void menuOpensTheListInOptimalOrderAndARowOpensItsRoute() throws Exception {
        BenzineMainMapActivity map = Robolectric.buildActivity(BenzineMainMapActivity.class).setup().get();
        // The map screen fills the same Benzine.benzines list the list screen reads.
        waitUntil("the stations", () -> Benzine.benzines.size() == 12);
        map.findViewById(R.id.row_listado).performClick();
        launch(shadowOf(map).getNextStartedActivity());

        assertTrue(visibleTexts(activity).contains("Listado por"));
        List<Benzine> expected = new ArrayList<>(Benzine.benzines);
        // The expected optimal order comes from the app's own comparator, so it doesn't depend on
        // the 12 stations' figures.
        expected.sort(Benzine.comparatorConsumo);
        assertEquals(expected, items());

        // Row 5, not the first row, shows that a row maps to its own station.
        clickRow(5);
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetalleActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(expected.get(5).ID, ((Benzine) route.getSerializableExtra("bencina")).ID);
    }

    @Test
    public void sortButtonsOrderByStopCostPriceAndDistance() {
        launchABC();
        // At launch the list is in stop-cost order. Then 93 price gives C 1150 < B 1300 < A 1400,
        // distance gives A 1 km < B 20 < C 200, and optimal returns to BAC.
        assertEquals("BAC", rows());
        int[] buttons = {R.id.listado_btn_precio, R.id.listado_btn_distancia, R.id.listado_btn_optimo};
        String[] orders = {"CBA", "ABC", "BAC"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(orders[i], rows());
        }
    }

    @Test
    public void fuelButtonsRefilterReorderByThatPriceAndSaveTheChoice() {
        launchABC();
        // Sorting by price first makes each order below follow the chosen fuel's price.
        click(R.id.listado_btn_precio);
        int[] buttons = {R.id.listado_btn_95, R.id.listado_btn_97, R.id.listado_btn_diesel, R.id.listado_btn_93};
        // 95: B 1350 < A 1450 < C 1500. 97: B has none, so C 1400 < A 1500. Diesel: A has none, so
        // B 1000 < C 1100. 93: back to CBA. The third value is the first row's price.
        String[][] expected = {{"GAS_95", "BAC", "$1350"}, {"GAS_97", "CA", "$1400"},
                {"DIESEL", "BC", "$1000"}, {"GAS_93", "CBA", "$1150"}};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(expected[i][0], prefs().getString("tipo-bencina", null));
            assertEquals(expected[i][1], rows());
            assertEquals(expected[i][2], ((TextView) list.getAdapter().getView(0, null, list)
                    .findViewById(R.id.listado_row_precio)).getText().toString());
        }
        click(R.id.listado_btn_97);
        // After relaunch, 97 is still chosen but the list is in optimal order again: A 1500 × 40.1
        // = 60150 < C 1400 × 60 = 84000, whereas price order would give CA.
        launch(null);
        assertEquals("AC", rows());
    }

    @Test
    public void keepsThe300NearestStationsSellingTheFuelEvenWhenFartherOnesAreCheaper() {
        for (int i = 0; i < 5; i++) {
            // These are the cheapest at 1000 against 1300, so in price order they would lead the
            // list if kept.
            Benzine.benzines.add(station("far" + i, 500 + i, 1000., null, null, null));
        }
        for (int i = 0; i < 2; i++) {
            // These are nearer than every n station but have no 93 price.
            Benzine.benzines.add(station("no93-" + i, 0.5, null, 1000., null, null));
        }
        for (int i = 0; i < 300; i++) {
            Benzine.benzines.add(station("n" + i, 1 + i, 1300., null, null, null));
        }
        launch(null);
        click(R.id.listado_btn_precio);
        // 307 stations exist, yet the list holds 300.
        assertEquals(300, list.getAdapter().getCount());
        assertFalse(rows().contains("far"));
    }

    @Test
    public void litresDialogKeepsTheAmountOnBadInputAndANewOneReordersTheOptimum() {
        launchABC();
        for (String typed : new String[] {"", "100"}) {
            click(R.id.header_next);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog's custom view holds the litres input as its first child.
            EditText input = (EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
            // The input shows the current amount. It still shows 40 on the second pass, so the
            // empty entry changed nothing.
            assertEquals("40", input.getText().toString());
            input.setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the main-looper work the button queued before the order is read.
            shadowOf(Looper.getMainLooper()).idle();
            // At 100 l: B 1300 × 102 = 132600 < C 1150 × 120 = 138000 < A 1400 × 100.1 = 140140.
            assertEquals(typed.isEmpty() ? "BAC" : "BCA", rows());
        }
        assertEquals(100, prefs().getInt("total-carga", 0));
    }

    @Test
    public void noStationForTheFuelOrNoNetworkShowsANoticeInstead() {
        // The only station, and it sells only diesel.
        Benzine.benzines.add(station("D", 1, null, null, null, 1000.));
        launch(null);
        // The list starts empty for the fuel in use at launch, and this alert is shown instead.
        assertEquals(0, list.getCount());
        assertEquals("No se pudo establecer conexión", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // A fuel that no station sells takes the earlier fuel's rows away.
        click(R.id.listado_btn_diesel);
        assertEquals(1, list.getCount());
        click(R.id.listado_btn_97);
        assertEquals(0, list.getCount());

        click(R.id.listado_btn_diesel);
        // With no active network, tapping a row shows the information alert and starts no route
        // screen.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        clickRow(0);
        assertEquals("Información", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
