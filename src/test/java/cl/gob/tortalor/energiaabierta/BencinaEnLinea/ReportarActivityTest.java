/*
 * Exercises the price report screen against a live Parse backend. launch() starts the activity
 * with one station, and editPrice() changes a row's price. pickSource() and pickFromTheGallery()
 * attach a picture through the chooser dialog, the permission request and the picture app's
 * result. sendAndFetch() sends the report, then reads back the stored MainReport and Report
 * objects through Parse's REST interface. One test points the app at an address that fails every
 * Parse call, and another checks the messages shown before anything is sent.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities.ReportarActivity;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.Config;

import com.junar.searchbenzine.Benzine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Scanner;

/**
 * Native graphics make Bitmap.compress write real image bytes, so the files made by picture() are
 * genuine JPEGs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportarActivityTest extends AppTestBase {

    /**
     * The controller is kept so the camera test can recreate the activity in the middle of the
     * flow.
     */
    private ActivityController<ReportarActivity> controller;
    private ReportarActivity activity;

    private void launch(String id) {
        // The second argument comes back unchanged as the MainReport's priceLastUpdate. The tests
        // read 1269 in the 93 row, 1299 in the 95 row and $1349 in the 97 row.
        Benzine station = new Benzine(id, "2024-05-14 08:30:00", "COPEC", "Av. Libertador Bernardo O'Higgins", "1302",
                "Santiago", -33.4446, -70.6530, 1269.0, 1299.0, 1349.0, 1049.0,
                "Av. Libertador Bernardo O'Higgins 1302", "24 horas", 0.0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportarActivity.class).putExtra("bencina", station);
        controller = Robolectric.buildActivity(ReportarActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Every price row has the same child ids, so child lookups go through the row view rather than
     * the activity.
     */
    private View row(int id) {
        return activity.findViewById(id);
    }

    private void editPrice(int rowId, String price) {
        // Clicking edit first puts the row into its editing state; after this, the camera test
        // sees the row's update part become visible.
        row(rowId).findViewById(R.id.reportar_editar).performClick();
        ((EditText) row(rowId).findViewById(R.id.reportar_edit_text)).setText(price);
    }

    private String send() {
        activity.findViewById(R.id.reportar_enviar).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has ever been shown. If the click shows no new alert, this
        // returns the message of an earlier one.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Picks "Escoger desde documentos" or "Tomar desde cámara", grants what is asked, which must be
     * the permission that source needs, and returns the picture app's request.
     */
    private ShadowActivity.IntentForResult pickSource(int item, int requestCode, String permission) {
        activity.findViewById(R.id.reportar_camara).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
        // The last permission request must name exactly the one permission the chosen source
        // needs, so asking for none or for extra ones fails here.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(permission), Arrays.asList(asked));
        shadowOf(activity.getApplication()).grantPermissions(asked);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every asked
        // permission is reported as granted.
        int[] granted = new int[asked.length];
        // The result is delivered by calling the activity's callback directly with the code passed
        // in: 3 for the gallery and 4 for the camera in these tests.
        activity.onRequestPermissionsResult(requestCode, asked, granted);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void pickFromTheGallery() throws Exception {
        ShadowActivity.IntentForResult pick = pickSource(0, 3, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A gallery answers with a content Uri and no extras.
        Uri picked = Uri.parse("content://media/external/images/media/42");
        // The content resolver serves the picked Uri from a real JPEG file, so reading the picture
        // yields image bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new FileInputStream(picture("picked.jpg")));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private File picture(String name) throws Exception {
        // Files go to the app's own external Pictures directory, the same directory the camera
        // test lists to find the capture file.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Builds a Parse REST query: a GET on classes/<className> with the where clause as URL-encoded
     * JSON and the application id and client key headers. It returns the "results" array.
     */
    private static JSONArray query(String className, JSONObject where) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Config.parseServer() + "classes/" + className
                + "?where=" + URLEncoder.encode(where.toString(), "UTF-8")).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", Config.PARSE_APPLICATION_ID);
        connection.setRequestProperty("X-Parse-Client-Key", Config.PARSE_CLIENT_KEY);
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes next() return the whole body as one token. An empty body
            // makes next() throw NoSuchElementException.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("results");
        }
    }

    /**
     * Sends, waits for the confirmation and returns the stored MainReport and its Reports.
     */
    private JSONArray[] sendAndFetch(String id, int reports) throws Exception {
        activity.findViewById(R.id.reportar_enviar).performClick();
        // The confirmation toast only appears once sending has finished, so the MainReport is
        // looked up after it.
        waitUntil("the confirmation", () -> "Tu reporte ha sido enviado.".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray main = query("MainReport", new JSONObject().put("stationId", id));
        // Reports refer to their MainReport through a Parse Pointer holding its objectId, taken
        // from the first match. If no MainReport is found, getJSONObject(0) throws.
        JSONObject pointer = new JSONObject().put("__type", "Pointer").put("className", "MainReport")
                .put("objectId", main.getJSONObject(0).getString("objectId"));
        // The array lets the lambda below keep the last query's result, since a lambda can only
        // use effectively final locals.
        JSONArray[] stored = {main, null};
        // Reports may be stored after the toast, so the query repeats until at least the asked
        // number has arrived.
        waitUntil("the reports", () -> (stored[1] = query("Report", new JSONObject().put("mainReport", pointer))).length() >= reports);
        return stored;
    }

    @Test
    public void sendsTheChangedPriceWithACameraPhoto() throws Exception {
        // nanoTime makes the station id unique, so MainReports from earlier runs do not match the
        // stationId query.
        String id = "cam-" + System.nanoTime();
        launch(id);
        assertEquals("COPEC", ((TextView) activity.findViewById(R.id.reportar_nombre)).getText().toString());
        assertEquals("$1349", ((TextView) row(R.id.reportar_gasolina_97).findViewById(R.id.reportar_precio)).getText().toString());

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        // Registering an app for ACTION_IMAGE_CAPTURE lets the package manager resolve the capture
        // intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowActivity.IntentForResult capture = pickSource(1, 4, Manifest.permission.CAMERA);
        // The capture intent names where the camera must write: a content Uri under the app's
        // FileProvider authority.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("cl.gob.tortalor.energiaabierta.BencinaEnLinea.fileprovider", output.getAuthority());
        // By now the activity has made the output file. The first file in the directory is taken
        // as that file and filled with a real JPEG, as a camera app would.
        File[] taken = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        picture(taken[0].getName());
        // The system may recreate the screen while the camera app is open.
        activity = controller.recreate().get();
        // A camera writing to EXTRA_OUTPUT returns no data Intent, so this only works if the
        // recreated activity kept the output location.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals("1269", ((EditText) row(R.id.reportar_gasolina_93).findViewById(R.id.reportar_edit_text)).getText().toString());

        editPrice(R.id.reportar_gasolina_93, "1250");
        assertEquals(View.VISIBLE, row(R.id.reportar_gasolina_93).findViewById(R.id.reportar_row_update).getVisibility());
        editPrice(R.id.reportar_gasolina_95, "1111");
        // Cancel puts back the station's price, so only the 93 change counts and exactly one
        // Report is expected.
        row(R.id.reportar_gasolina_95).findViewById(R.id.reportar_cancel).performClick();
        assertEquals("1299", ((EditText) row(R.id.reportar_gasolina_95).findViewById(R.id.reportar_edit_text)).getText().toString());

        JSONArray[] stored = sendAndFetch(id, 1);
        JSONObject mainReport = stored[0].getJSONObject(0);
        assertEquals("2024-05-14 08:30:00", mainReport.getString("priceLastUpdate"));
        assertEquals("File", mainReport.getJSONObject("picture").getString("__type"));
        assertEquals("_User", mainReport.getJSONObject("user").getString("className"));
        // The pause and a fresh query check that no second Report arrives later, which the
        // at-least wait in sendAndFetch would miss.
        Thread.sleep(500);
        JSONArray reports = query("Report", new JSONObject().put("mainReport", new JSONObject().put("__type", "Pointer")
                .put("className", "MainReport").put("objectId", mainReport.getString("objectId"))));
        assertEquals(1, reports.length());
        assertEquals("93", reports.getJSONObject(0).getString("gasoline"));
        assertEquals(1250, reports.getJSONObject(0).getInt("price"));
        assertEquals(1269, reports.getJSONObject(0).getInt("originalPrice"));
    }

    @Test
    public void sendsWithAPhotoPickedFromTheGallery() throws Exception {
        String id = "gal-" + System.nanoTime();
        launch(id);
        editPrice(R.id.reportar_diesel, "999");
        pickFromTheGallery();

        JSONArray[] stored = sendAndFetch(id, 1);
        assertEquals("File", stored[0].getJSONObject(0).getJSONObject("picture").getString("__type"));
        // Diesel is stored with the gasoline code "D", where the camera test's 93 row is stored as
        // "93".
        assertEquals("D", stored[1].getJSONObject(0).getString("gasoline"));
    }

    @Test
    public void aReportTheBackendDoesNotStoreIsNotToldAsSent() throws Exception {
        // The working address is kept so the finally block can restore it for the tests that
        // follow in the same JVM.
        String server = Config.parseServer();
        // An address that answers every Parse call with an error, as when the backend is down.
        resetStatics();
        // Statics are reset before the property changes, and the application is created again
        // afterwards, so the app starts anew against the failing address.
        System.setProperty("bencinas.parse.server", Config.apiHost() + "/parse/");
        try {
            RuntimeEnvironment.getApplication().onCreate();
            launch("down");
            editPrice(R.id.reportar_gasolina_93, "1250");
            pickFromTheGallery();
            activity.findViewById(R.id.reportar_enviar).performClick();
            waitUntil("the failure notice", () -> "No se pudo enviar el reporte.".equals(ShadowToast.getTextOfLatestToast()));
            // After the failure, the latest dialog is no longer showing, so nothing is left on
            // screen waiting.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.setProperty("bencinas.parse.server", server);
        }
    }

    @Test
    public void sendingChecksNumbersAChangeAndAPhoto() {
        launch("checks");
        // The messages arrive in order: first a changed price is needed, then numeric prices, then
        // a photo. "12a" is a change, so the number rule is what it reports.
        assertEquals("Se necesita cambiar al menos un precio para enviar el reporte.", send());
        editPrice(R.id.reportar_gasolina_97, "12a");
        assertEquals("Debe ingresar números validos en los campos de precio.", send());
        editPrice(R.id.reportar_gasolina_97, "1300");
        assertEquals("Se debe adjuntar una foto junto al reporte.", send());
    }
}
