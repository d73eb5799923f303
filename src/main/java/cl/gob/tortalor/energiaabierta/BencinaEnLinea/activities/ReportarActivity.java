/*
 * Shows one fuel station's name, address and current 93, 95, 97 and diesel prices, lets the user
 * correct them, attach a photo and send the correction to Parse. onCreate fills four price rows
 * from the station passed in the intent, and onClick opens or cancels a row's edit area and starts
 * the photo or send actions. A photo comes through pickOrTakePicture, then a permission check,
 * then chooseImage or takePicture, and finally onActivityResult, which sets chosenImage.
 * uploadReport checks the input, then on a worker thread saves the photo, then a MainReport, then
 * one Report per changed price. containerImagePath links takePicture to onActivityResult and is
 * kept across activity recreation.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.R;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.controller.AppController;

import com.junar.searchbenzine.Benzine;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is also the focus listener for the four price fields, so it can hide the keyboard
 * whenever one of them loses focus.
 */
public class ReportarActivity extends BaseActivity implements View.OnFocusChangeListener{
    /**
     * Station received as the "bencina" extra; its prices fill the screen and are the baseline
     * that uploadReport compares entries against.
     */
    private Benzine benzine;
    /**
     * Price inputs, one per fuel row, pre-filled with the current price and read as integers when
     * sending.
     */
    private EditText editTextGasolina93;
    private EditText editTextGasolina95;
    private EditText editTextGasolina97;
    private EditText editTextDiesel;
    /**
     * Whole rows, compared by identity in onClick to tell which fuel an edit or cancel button
     * belongs to.
     */
    private View rowGasolina93;
    private View rowGasolina95;
    private View rowGasolina97;
    private View rowDiesel;
    /**
     * Takes focus on cancel so the price field loses it, which makes onFocusChange hide the
     * keyboard.
     */
    private View viewFocusThief;

    private ImageButton buttonCamera;
    /**
     * Absolute path of the empty file handed to the camera app, set by createContainerImage and
     * read back in onActivityResult.
     */
    private String containerImagePath;

    /**
     * Photo to upload; it stays null until a gallery pick or camera capture succeeds, and
     * uploadReport refuses to send while it is null.
     */
    private Bitmap chosenImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reportar);

        findViewById(R.id.header_next).setVisibility(View.GONE);

        // Assumes the launching intent carries extras holding a serializable Benzine under
        // "bencina".
        benzine = (Benzine) getIntent().getExtras().getSerializable("bencina");
        buttonCamera = (ImageButton) findViewById(R.id.reportar_camara);

        rowGasolina93  = findViewById(R.id.reportar_gasolina_93);
        rowGasolina95  = findViewById(R.id.reportar_gasolina_95);
        rowGasolina97  = findViewById(R.id.reportar_gasolina_97);
        rowDiesel  = findViewById(R.id.reportar_diesel);

        TextView headerDescription = (TextView) findViewById(R.id.header_description);
        headerDescription.setText("Precios incorrectos");

        TextView nombre  = (TextView) findViewById(R.id.reportar_nombre);
        nombre.setText(benzine.getName());

        TextView direccion = (TextView) findViewById(R.id.reportar_direccion);
        direccion.setText(benzine.getAddress());

        TextView textTipoGasolina93 = (TextView) rowGasolina93.findViewById(R.id.reportar_tipo_gasolina);
        textTipoGasolina93.setText("Gasolina 93");

        TextView textTipoGasolina95 = (TextView) rowGasolina95.findViewById(R.id.reportar_tipo_gasolina);
        textTipoGasolina95.setText("Gasolina 95");

        TextView textTipoGasolina97 = (TextView) rowGasolina97.findViewById(R.id.reportar_tipo_gasolina);
        textTipoGasolina97.setText("Gasolina 97");

        TextView textTipoDiesel = (TextView) rowDiesel.findViewById(R.id.reportar_tipo_gasolina);
        textTipoDiesel.setText("Diesel");

        TextView textPrecioGasolina93 = (TextView) rowGasolina93.findViewById(R.id.reportar_precio);
        TextView textPrecioGasolina95 = (TextView) rowGasolina95.findViewById(R.id.reportar_precio);
        TextView textPrecioGasolina97 = (TextView) rowGasolina97.findViewById(R.id.reportar_precio);
        TextView textPrecioDiesel = (TextView) rowDiesel.findViewById(R.id.reportar_precio);

        editTextGasolina93 = (EditText) rowGasolina93.findViewById(R.id.reportar_edit_text);
        editTextGasolina95 = (EditText) rowGasolina95.findViewById(R.id.reportar_edit_text);
        editTextGasolina97 = (EditText) rowGasolina97.findViewById(R.id.reportar_edit_text);
        editTextDiesel = (EditText) rowDiesel.findViewById(R.id.reportar_edit_text);

        // The four getters are unboxed with intValue, so a station with a missing price throws
        // here. For example, if getGasolina95() is null, the 93 row is filled and given its
        // listener, but the labels and fields from that point on keep their layout defaults and
        // get no focus listener.
        try {
            textPrecioGasolina93.setText("$"+benzine.getGasolina93().intValue()+"");
            textPrecioGasolina95.setText("$"+benzine.getGasolina95().intValue()+"");
            textPrecioGasolina97.setText("$"+benzine.getGasolina97().intValue()+"");
            textPrecioDiesel.setText("$"+benzine.getDiesel().intValue()+"");

            // Pre-filling the field with the current price makes untouched fields compare equal in
            // uploadReport, so only edited fuels count as changes.
            editTextGasolina93.setText(""+benzine.getGasolina93().intValue());
            editTextGasolina93.setOnFocusChangeListener(this);

            editTextGasolina95.setText(""+benzine.getGasolina95().intValue());
            editTextGasolina95.setOnFocusChangeListener(this);

            editTextGasolina97.setText(""+benzine.getGasolina97().intValue());
            editTextGasolina97.setOnFocusChangeListener(this);

            editTextDiesel.setText(""+benzine.getDiesel().intValue());
            editTextDiesel.setOnFocusChangeListener(this);
        } catch (NullPointerException e){
            e.getMessage();
        }

        viewFocusThief = findViewById(R.id.focus_thief);
        // The camera may outlive this activity; its photo file is found again by this path.
        if (savedInstanceState != null) {
            containerImagePath = savedInstanceState.getString("containerImagePath");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("containerImagePath", containerImagePath);
    }

    /**
     * Dispatches on the clicked view's id: back, camera, edit, cancel or send.
     */
    public void onClick(View v) {
        if(v.getId() == R.id.header_back){
            finish();
        }
        else if(v.getId() == R.id.reportar_camara){
            pickOrTakePicture();
        }
        else if(v.getId() == R.id.reportar_editar){
            // The edit button's grandparent is taken as the fuel row; the cast assumes that parent
            // is a LinearLayout.
            LinearLayout row = (LinearLayout) v.getParent().getParent();

            // Clicks from any other layout are ignored, because only the four known rows pass this
            // identity check.
            if(row == rowGasolina93 || row == rowGasolina95 || row == rowGasolina97 || row == rowDiesel) {
                View rowEditar = row.findViewById(R.id.reportar_row_edit);
                View rowUpdate = row.findViewById(R.id.reportar_row_update);

                rowUpdate.setVisibility(View.VISIBLE);

                EditText editNumber = (EditText) rowUpdate.findViewById(R.id.reportar_edit_text);
                // The keyboard is shown only if the field actually got focus; the caret then goes
                // to the end of the existing price.
                if (editNumber.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editNumber, InputMethodManager.SHOW_IMPLICIT);
                }
                editNumber.setSelection(editNumber.getText().length());
            }
        }
        else if(v.getId() == R.id.reportar_cancel){
            LinearLayout row = (LinearLayout) v.getParent().getParent();

            if(row == rowGasolina93 || row == rowGasolina95 || row == rowGasolina97 || row == rowDiesel) {
                View rowUpdate = row.findViewById(R.id.reportar_row_update);

                TextView editPrecio = (TextView) row.findViewById(R.id.reportar_row_edit).findViewById(R.id.reportar_precio);
                // Restores the entry from the shown label by stripping "$", for example "$1050"
                // becomes 1050. This needs the label to hold a "$" followed by digits, as onCreate
                // writes it.
                int lastPrice = Integer.parseInt(editPrecio.getText().toString().replace("$",""));

                EditText editNumber = (EditText) rowUpdate.findViewById(R.id.reportar_edit_text);
                editNumber.setText(""+lastPrice);

                rowUpdate.setVisibility(View.GONE);
            }

            // Moving focus away triggers onFocusChange on the edit field, which hides the
            // keyboard.
            viewFocusThief.requestFocus();
        }
        else if(v.getId() == R.id.reportar_enviar){
            Log.d("TAG", "enviar");
            uploadReport();
        }
    }

    /**
     * Runs three checks in order: every field parses as an integer, at least one differs from a
     * known station price, and a photo is chosen. The first check that fails shows a dialog and
     * returns without sending anything.
     */
    private void uploadReport() {
        int diesel = 0;
        int gasolina93 = 0;
        int gasolina95 = 0;
        int gasolina97 = 0;
        // All four fields must parse, including those for fuels the station has no price for, so
        // an empty or non-numeric field anywhere stops the send.
        try {
            gasolina93 = Integer.parseInt(editTextGasolina93.getText().toString());
            gasolina95 = Integer.parseInt(editTextGasolina95.getText().toString());
            gasolina97 = Integer.parseInt(editTextGasolina97.getText().toString());
            diesel = Integer.parseInt(editTextDiesel.getText().toString());
        } catch (NumberFormatException e){
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage("Debe ingresar números validos en los campos de precio.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
            return;
        }

        // A fuel whose station price is null never counts as a change. For example, 93 stored as
        // 1050 and entered as 1060 sets anyChange, while an unchanged 1050 does not.
        boolean anyChange = false;
        if(benzine.getGasolina93() != null){
            if(gasolina93 != benzine.getGasolina93().intValue()){
                anyChange = true;
            }
        }

        if(benzine.getGasolina95() != null){
            if(gasolina95 != benzine.getGasolina95().intValue()){
                anyChange = true;
            }
        }

        if(benzine.getGasolina97() != null){
            if(gasolina97 != benzine.getGasolina97().intValue()){
                anyChange = true;
            }
        }

        if(benzine.getDiesel() != null){
            if(diesel != benzine.getDiesel().intValue()){
                anyChange = true;
            }
        }

        if(anyChange == false){
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage("Se necesita cambiar al menos un precio para enviar el reporte.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
            return;
        }

        if(chosenImage == null){
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage("Se debe adjuntar una foto junto al reporte.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
            return;
        }

        // Final copies let the anonymous Thread and SaveCallback read the parsed prices.
        final int finalGasolina93 = gasolina93;

        final int finalGasolina95 = gasolina95;
        final int finalGasolina97 = gasolina97;
        final int finalDiesel = diesel;
        // This dialog stays up until the save fails or the MainReport save callback dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(this, "",
                "Cargando...");

        // The photo upload uses the blocking save(), so it runs on this worker thread rather than
        // on the UI thread.
        new Thread(){
            public void run(){
                ParseFile photoFile = null;

                final ParseObject mainReport = new ParseObject("MainReport");

                // If saving the photo throws a ParseException, nothing is saved and the user is
                // told the report was not sent.
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The bitmap is re-encoded as JPEG at quality 70 before upload, whatever
                    // format the source image had.
                    chosenImage.compress(Bitmap.CompressFormat.JPEG, 70, stream);

                    byte[] image = stream.toByteArray();
                    photoFile = new ParseFile("picture.jpeg", image);
                    photoFile.save();

                    mainReport.put("picture", photoFile);
                } catch (com.parse.ParseException e) {
                    e.printStackTrace();
                    // The dialog and toast are UI objects, so the failure feedback is posted back
                    // to the main thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                            Toast.makeText(ReportarActivity.this, "No se pudo enviar el reporte.", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                // Ties the report to the station id and the date of its listed prices, plus the
                // logged-in Parse user.
                mainReport.put("priceLastUpdate", benzine.fecha);
                mainReport.put("user", ParseUser.getCurrentUser());
                mainReport.put("stationId", benzine.ID);

                // The Report rows are created only inside this callback, after the MainReport save
                // has returned, so each one can point to it. When that save failed, none is saved
                // and the user is told the report was not sent.
                mainReport.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(com.parse.ParseException e) {
                        if(e != null){
                            e.printStackTrace();
                            dialog.dismiss();
                            Toast.makeText(ReportarActivity.this, "No se pudo enviar el reporte.", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Each changed fuel gets its own Report, using the codes "93", "95", "97"
                        // and "D", holding both the new and the original price. The same null and
                        // inequality test as the earlier check picks which rows are created.
                        if(benzine.getGasolina93() != null && finalGasolina93 != benzine.getGasolina93().intValue()){
                            ParseObject report = new ParseObject("Report");
                            report.put("gasoline", "93");
                            report.put("price", finalGasolina93);
                            report.put("originalPrice", benzine.getGasolina93().intValue());
                            report.put("mainReport", mainReport);
                            report.saveInBackground();
                        }

                        if(benzine.getGasolina95() != null && finalGasolina95 != benzine.getGasolina95().intValue()) {
                            ParseObject report = new ParseObject("Report");
                            report.put("gasoline", "95");
                            report.put("price", finalGasolina95);
                            report.put("originalPrice", benzine.getGasolina95().intValue());
                            report.put("mainReport", mainReport);
                            report.saveInBackground();
                        }

                        if(benzine.getGasolina97() != null && finalGasolina97 != benzine.getGasolina97().intValue()) {
                            ParseObject report = new ParseObject("Report");
                            report.put("gasoline", "97");
                            report.put("price", finalGasolina97);
                            report.put("originalPrice", benzine.getGasolina97().intValue());
                            report.put("mainReport", mainReport);
                            report.saveInBackground();
                        }

                        if(benzine.getDiesel() != null && finalDiesel != benzine.getDiesel().intValue()) {
                            ParseObject report = new ParseObject("Report");
                            report.put("gasoline", "D");
                            report.put("price", finalDiesel);
                            report.put("originalPrice", benzine.getDiesel().intValue());
                            report.put("mainReport", mainReport);
                            report.saveInBackground();
                        }

                        // These Report saves have no callback, so the dialog closes and the
                        // success message appears without waiting for them to finish.
                        dialog.dismiss();

                        Toast.makeText(ReportarActivity.this, "Tu reporte ha sido enviado.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }.start();
    }

    /**
     * Offers two choices: index 0 picks from documents and index 1 uses the camera. Each goes
     * through its permission check first.
     */
    public void pickOrTakePicture(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Seleccione imagen o tome una desde su cámara");

        builder.setItems(new CharSequence[]{"Escoger desde documentos","Tomar desde cámara"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            requestExternalStoragePermission();
                        } else if (which == 1) {
                            requestCameraPermission();
                        }
                        dialog.dismiss();
                    }
        });

        builder.create().show();
    }

    private void chooseImage() {
        // ACTION_PICK with an image type, narrowed to JPEG and PNG through EXTRA_MIME_TYPES; the
        // result returns under GALLERY_REQUEST_CODE.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK);
        pickPhoto.setType("image/*");
        String[] mimeTypes = {"image/jpeg", "image/png"};
        pickPhoto.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(pickPhoto , AppController.GALLERY_REQUEST_CODE);
    }

    /**
     * Creates an empty target file first so the camera app writes the full-size photo there
     * instead of returning a thumbnail.
     */
    private void takePicture() {
        File photoFile = null;

        try {
            photoFile = createContainerImage();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (photoFile != null) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The file is shared through this FileProvider authority, which lets the camera app
            // write into the app's private directory.
            Uri uri = FileProvider.getUriForFile(this,
                    "cl.gob.tortalor.energiaabierta.BencinaEnLinea.fileprovider",
                    photoFile);

            // The capture is started only if some app can handle it; otherwise nothing happens and
            // no message is shown.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(takePictureIntent, AppController.IMAGE_CAPTURE_REQUEST_CODE);
            }
        } else {
            Toast.makeText(this,
                    "Ha ocurrido un error al intentar capturar una foto.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a name prefix such as "JPEG_yyyyMMdd_HHmmss_"; createTempFile appends a unique suffix
     * and ".jpg", so repeated captures don't overwrite each other. The file sits in the
     * app-specific external Pictures directory, and its path is recorded for onActivityResult.
     */
    private File createContainerImage() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        containerImagePath = image.getAbsolutePath();
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed pick and capture results are ignored, so any photo chosen earlier
        // stays in chosenImage.
        if (resultCode == RESULT_OK) {
            if (requestCode == AppController.GALLERY_REQUEST_CODE) {
                // The gallery returns the picked image as a content Uri, read like the camera's
                // file below.
                try {
                    chosenImage = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Loads the photo the camera wrote into the container file. After the activity has
            // been recreated, the path comes from the saved instance state.
            if (requestCode == AppController.IMAGE_CAPTURE_REQUEST_CODE) {
                File file = new File(containerImagePath);
                try {
                    chosenImage = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(file));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        //cuando hay un cambio en el focus.
        if(!hasFocus) {
            // Hides the keyboard for the field that lost focus, for example after cancel moves
            // focus to viewFocusThief.
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Checks the runtime CAMERA permission; requestCameraPermission uses it to decide between
     * capturing now and asking first.
     */
    private Boolean canUseCamera() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Checks READ_EXTERNAL_STORAGE, needed before opening the gallery picker.
     */
    private Boolean canAccessExternalStorage() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * If access is already granted the picker opens at once; otherwise the system dialog is shown,
     * and onRequestPermissionsResult opens the picker once access is granted.
     */
    private void requestExternalStoragePermission() {
        if(canAccessExternalStorage()) {
            chooseImage();
        } else {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions , AppController.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Same pattern for the camera: capture now, or ask and continue in onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        if(canUseCamera()) {
            takePicture();
        } else {
            String[] permissions = {Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, permissions , AppController.PERMISSION_REQUEST_CAMERA);
        }
    }

    /**
     * Each request asks for a single permission, so only the first result is checked. A denial or
     * an empty result, as when the request is interrupted, leaves the screen unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == AppController.PERMISSION_REQUEST_CAMERA
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePicture();
        }

        if(requestCode == AppController.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            chooseImage();
        }
    }
}
