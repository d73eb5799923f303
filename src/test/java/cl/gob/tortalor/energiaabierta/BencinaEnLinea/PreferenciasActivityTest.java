/*
 * Drives the vehicle preferences screen through Robolectric the way a user would. open() starts
 * the map activity once per test, waits for the vehicle table, and launches the preferences
 * activity from the intent that the map's preferences row starts. shown() reads the read-only
 * view's texts in SHOWN order, and edit() switches to the editor. choose() and pick() then walk
 * the dependent spinners from brand down to version, waiting after each choice for the next list
 * to fill. Saved values are checked on screen and in the preferences file, and a second open()
 * builds a fresh preferences activity that must restore them.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities.PreferenciasActivity;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.fragment.BenzineMainMapActivity;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.ModeloAuto;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreferenciasActivityTest extends AppTestBase {

    /**
     * These are the read-only text views in the order shown() returns them: brand, model, fuel,
     * body, version, performance, emission and total load. The expected lists in the tests follow
     * this order.
     */
    private static final int[] SHOWN = {R.id.preferencias_marca, R.id.preferencias_modelo, R.id.preferencias_combustible,
            R.id.preferencias_carroceria, R.id.preferencias_version, R.id.preferencias_rendimiento,
            R.id.preferencias_emision, R.id.preferencias_total_carga};
    private static final int GAS = R.id.preferencias_editar_combustible_gasolina,
            DIESEL = R.id.preferencias_editar_combustible_diesel, ELEC = R.id.preferencias_editar_combustible_electrico,
            MARCA = R.id.preferencias_editar_marca, MODELO = R.id.preferencias_editar_modelo,
            BODY = R.id.preferencias_editar_carroceria, VERSION = R.id.preferencias_editar_version;

    /**
     * The map is kept for the whole test, so a second open() reuses it and only rebuilds the
     * preferences activity, which must then read back what was saved.
     */
    private BenzineMainMapActivity map;
    private PreferenciasActivity prefs;

    private void open() throws Exception {
        if (map == null) {
            map = Robolectric.buildActivity(BenzineMainMapActivity.class).setup().get();
            // The brand and model spinners are filled from ModeloAuto.modelos, so the screen is
            // only opened once that table has rows.
            waitUntil("the vehicle table", () -> !ModeloAuto.modelos.isEmpty());
        }
        map.findViewById(R.id.row_preferences).performClick();
        // The preferences screen is built from the very intent the map started, so whatever the
        // map puts on it reaches the activity as it would on a device.
        prefs = Robolectric.buildActivity(PreferenciasActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
    }

    private SharedPreferences saved() {
        // Mode 0 is Context.MODE_PRIVATE. The file name must match the one the activity writes, or
        // every key reads as absent.
        return prefs.getSharedPreferences("cl.gob.datos.bencinas", 0);
    }

    private List<String> shown() throws Exception {
        // The read-only fragment is recognised by the brand spinner being gone and the performance
        // text being filled. This holds both for a fresh screen showing "10.0 km/lt" and for a
        // saved electric vehicle showing "0.0 km/lt".
        waitUntil("the read-only fragment", () -> prefs.findViewById(MARCA) == null
                && prefs.findViewById(R.id.preferencias_rendimiento) != null
                && ((TextView) prefs.findViewById(R.id.preferencias_rendimiento)).length() > 0);
        assertEquals(View.VISIBLE, prefs.findViewById(R.id.preferencias_editar).getVisibility());
        List<String> texts = new ArrayList<>();
        for (int id : SHOWN) {
            texts.add(((TextView) prefs.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private void edit() throws Exception {
        prefs.findViewById(R.id.preferencias_editar).performClick();
        // The editor has no single view to wait for while it restores its spinners, so the wait is
        // on 600 ms of uptime after the click.
        long restored = SystemClock.uptimeMillis() + 600;
        waitUntil("the editor", () -> SystemClock.uptimeMillis() > restored);
    }

    private Spinner spinner(int id) {
        return (Spinner) prefs.findViewById(id);
    }

    private RadioButton radio(int id) {
        return (RadioButton) prefs.findViewById(id);
    }

    private List<String> items(int id) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner(id).getCount(); i++) {
            items.add((String) spinner(id).getItemAtPosition(i));
        }
        return items;
    }

    /**
     * Each spinner's items depend on the choice above it, and the bodies only appear once a fuel
     * radio is checked. Every step therefore waits for the next list to contain the wanted item
     * before selecting it.
     */
    private void choose(String brand, String model, int fuel, String body, String version) throws Exception {
        pick(MARCA, brand, MODELO, model);
        pick(MODELO, model, 0, null);
        radio(fuel).performClick();
        waitUntil("the bodies", () -> items(BODY).contains(body));
        pick(BODY, body, VERSION, version);
        pick(VERSION, version, 0, null);
    }

    private void pick(int id, String item, int next, String nextItem) throws Exception {
        // An item missing from the list gives index -1, so the item is not selected and the
        // condition below stays false.
        spinner(id).setSelection(items(id).indexOf(item));
        // When nextItem is null, the next id is never read, which is why callers pass 0 for it.
        waitUntil(item, () -> item.equals(spinner(id).getSelectedItem())
                && (nextItem == null || items(next).contains(nextItem)));
    }

    private void assertFuels(boolean gas, boolean diesel, boolean elec) {
        assertEquals(Arrays.asList(gas, diesel, elec),
                Arrays.asList(radio(GAS).isEnabled(), radio(DIESEL).isEnabled(), radio(ELEC).isEnabled()));
    }

    @Test
    public void chosenVehicleIsSavedShownAndRestoredOnTheNextEdit() throws Exception {
        open();
        // Before anything is saved, the text fields are empty and the figures show their defaults.
        assertEquals(Arrays.asList("", "", "", "", "", "10.0 km/lt", "300.0 g/km CO2", "40 litros"), shown());

        edit();
        choose("Toyota", "Yaris", GAS, "sedan", "1.5 GLi MT");
        ((EditText) prefs.findViewById(R.id.preferencias_editar_total_carga)).setText("55");
        prefs.findViewById(R.id.preferencias_guardar).performClick();
        assertEquals(Arrays.asList("Toyota", "Yaris", "Gasolina", "sedan", "1.5 GLi MT", "17.6 km/lt", "132.0 g/km CO2", "55 litros"), shown());
        // Performance and emission are stored as floats and total load as an int under
        // "total-carga". A change of type in the activity fails here even if the screen text still
        // matches.
        assertEquals(Arrays.asList("Yaris", "1.5 GLi MT", 17.6f, 132f, 55), Arrays.asList(saved().getString("modelo", null),
                saved().getString("version", null), saved().getFloat("rendimiento", 0), saved().getFloat("emision", 0), saved().getInt("total-carga", 0)));

        open();
        assertEquals("Toyota", shown().get(0));
        edit();
        // The version spinner is filled last, after brand, model, fuel and body, so its restored
        // value is waited for before the others are checked.
        waitUntil("the saved version", () -> "1.5 GLi MT".equals(spinner(VERSION).getSelectedItem()));
        assertEquals(Arrays.asList("Toyota", "Yaris", "sedan"), Arrays.asList(spinner(MARCA).getSelectedItem(),
                spinner(MODELO).getSelectedItem(), spinner(BODY).getSelectedItem()));
        assertTrue(radio(GAS).isChecked());
        assertEquals("55", ((EditText) prefs.findViewById(R.id.preferencias_editar_total_carga)).getText().toString());
    }

    @Test
    public void guardarNeedsAVersionCancelarKeepsTheSavedChoiceTableRulesHold() throws Exception {
        open();
        shown();
        edit();
        // The brands come in this fixed order, not sorted by name, and the first one is selected
        // with its logo as the editor's background.
        assertEquals(Arrays.asList("Alfa Romeo", "Toyota", "Chevrolet", "Hyundai", "Nissan", "Suzuki", "Ford"), items(MARCA));
        assertEquals(R.drawable.alfaromeo,
                shadowOf(prefs.findViewById(R.id.preferencias_logo_editar).getBackground()).getCreatedFromResId());
        assertEquals("Giulia", spinner(MODELO).getSelectedItem());
        assertFuels(true, true, false);
        // With only the defaults chosen there is no version, so saving shows an alert and writes
        // nothing; the missing "marca" key proves it.
        prefs.findViewById(R.id.preferencias_guardar).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Debe seleccionar un modelo", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(saved().contains("marca"));

        pick(MARCA, "Nissan", MODELO, "Leaf");
        // The fuel radios follow the selected model, so after the brand change only electric
        // becomes enabled.
        waitUntil("the Leaf's fuels", () -> radio(ELEC).isEnabled());
        assertFuels(false, false, true);
        choose("Nissan", "Leaf", ELEC, "hatchback", "e+ 62 kWh");
        prefs.findViewById(R.id.preferencias_guardar).performClick();
        // An electric vehicle saves 0.0 performance and emission. The total load, untouched in the
        // editor, stays at its 40 litre default.
        List<String> leaf = Arrays.asList("Nissan", "Leaf", "Eléctrico/Híbrido", "hatchback", "e+ 62 kWh", "0.0 km/lt", "0.0 g/km CO2", "40 litros");
        assertEquals(leaf, shown());

        edit();
        choose("Toyota", "Corolla", ELEC, "sedan", "1.8 Hybrid CVT");
        // A model without that fuel leaves no version to save.
        pick(MARCA, "Alfa Romeo", MODELO, "Giulia");
        waitUntil("the Giulia's fuels", () -> !radio(ELEC).isEnabled());
        prefs.findViewById(R.id.preferencias_guardar).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Cancelar leaves the editor without saving, so both the read-only view and the file still
        // hold the earlier electric vehicle.
        prefs.findViewById(R.id.preferencias_cancelar).performClick();
        assertEquals(leaf, shown());
        assertEquals("Nissan", saved().getString("marca", null));
        // The default of -1 lets a stored 0 be told apart from an absent key.
        assertEquals(0f, saved().getFloat("rendimiento", -1), 0);
    }
}
