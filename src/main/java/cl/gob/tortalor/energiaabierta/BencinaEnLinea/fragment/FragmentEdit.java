/*
 * Lets the user pick a vehicle through a cascade of brand, model, fuel, body type and version, and
 * saves the picked catalogue entry to shared preferences. Each choice filters the static
 * ModeloAuto.modelos catalogue into the list for the next level. It then gives that level's
 * spinner a new adapter, whose selection event drives the next listener. On open, updateEditUI
 * replays the saved choice one step at a time with short delays so that each list exists before it
 * is indexed. Save or Cancel notifies the host activity through OnFragmentInteractionListener,
 * which onAttach requires the host to implement.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.R;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.ModeloAuto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentEdit extends Fragment implements View.OnClickListener {

    /**
     * Spinner contents for each level, kept as fields so the adapters wrap these same list
     * objects; a position reported by a spinner therefore indexes straight into its list. Apart
     * from marcas, each list is cleared and refilled whenever the level above changes.
     */
    private List<String>marcas             = new ArrayList<>();
    private List<String>modelos            = new ArrayList<>();
    private List<String>carrocerias        = new ArrayList<>();
    private List<String>versiones          = new ArrayList<>();
    private List<ModeloAuto> _modeloAutos  = new ArrayList<>();
    /**
     * Keyed by version text alone and filled only by the body-type listener; entries are never
     * removed, but lookups only use keys from the current versiones list, which were just put for
     * the current filters.
     */
    private Map<String, ModeloAuto> versionesMap = new HashMap<String, ModeloAuto>();
    private Map<String, Integer> marcasMap = new HashMap<String, Integer>();
    private EditText editTextTotalCarga;
    private Spinner spinnerMarca;
    private Spinner spinnerModelo;
    private Spinner spinnerCarroceria;
    private Spinner spinnerVersion;
    private RadioGroup radioGroupCombustible;
    private RadioButton radioButtonDiesel;
    private RadioButton radioButtonGasolina;
    private RadioButton radioButtonElectrico;
    /**
     * Current picks at each level, compared with ModeloAuto fields when filtering the catalogue
     * for the next level.
     */
    private String _combustible;
    private String _carroceria;
    private String _modelo;
    private String _marca;
    private Fragment fragmentEdit;
    private ImageView imageViewLogo;
    private Context context;
    private Button btnCancelar;
    private Button btnGuardar;
    private AlertDialog dialog;
    /**
     * The full catalogue entry that Save writes; null means the cascade has not reached a version
     * yet, and saving is then refused.
     */
    private ModeloAuto _modeloAuto;

    private OnFragmentInteractionListener mListener;

    /**
     * Attaches an empty arguments bundle; the fragment needs no parameters.
     */
    public static FragmentEdit newInstance(){
        FragmentEdit fragment = new FragmentEdit();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        marcasMap.put("alfa romeo", R.drawable.alfaromeo);
        View view = inflater.inflate(R.layout.fragment_preferencias_editar, null);
        // The contains check keeps each brand once, in first-seen order and unsorted; for example,
        // entries for Kia, Fiat, Kia give [Kia, Fiat]. Because marcas is a field, a recreated view
        // does not add duplicates.
        for(ModeloAuto p: ModeloAuto.modelos){
            if(!marcas.contains(p.marca)){
                marcas.add(p.marca);
            }
        }

        imageViewLogo = (ImageView)view.findViewById(R.id.preferencias_logo_editar);
        btnCancelar = (Button)view.findViewById(R.id.preferencias_cancelar);
        btnGuardar = (Button)view.findViewById(R.id.preferencias_guardar);
        btnCancelar.setOnClickListener(this);
        btnGuardar.setOnClickListener(this);
        spinnerMarca = (Spinner)view.findViewById(R.id.preferencias_editar_marca);
        // Only the brand spinner gets an adapter here; the other spinners get theirs as the
        // cascade fills their lists.
        spinnerMarca.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.row_spinner, marcas));
        spinnerMarca.setOnItemSelectedListener(onMarcaSelectedListener);
        spinnerModelo = (Spinner)view.findViewById(R.id.preferencias_editar_modelo);
        spinnerModelo.setOnItemSelectedListener(onModeloSelectedListener);
        radioGroupCombustible = (RadioGroup)view.findViewById(R.id.preferencias_editar_combustible);
        radioGroupCombustible.setOnCheckedChangeListener(onCheckedChangeListener);
        radioButtonGasolina = (RadioButton)view.findViewById(R.id.preferencias_editar_combustible_gasolina);
        radioButtonDiesel = (RadioButton)view.findViewById(R.id.preferencias_editar_combustible_diesel);
        radioButtonElectrico = (RadioButton)view.findViewById(R.id.preferencias_editar_combustible_electrico);
        spinnerCarroceria = (Spinner)view.findViewById(R.id.preferencias_editar_carroceria);
        spinnerCarroceria.setOnItemSelectedListener(onCarroceriaSelectedListener);
        spinnerVersion = (Spinner)view.findViewById(R.id.preferencias_editar_version);
        spinnerVersion.setOnItemSelectedListener(onVersionSelectedListener);

        editTextTotalCarga = (EditText) view.findViewById(R.id.preferencias_editar_total_carga);
        // Fills the fuel-load field after 500 ms, later than updateEditUI's four 100 ms steps,
        // with 40 when nothing is stored. The +"" matters because setText(int) would treat the
        // number as a string resource id.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = getActivity().getSharedPreferences("cl.gob.datos.bencinas", 0);
                int setTotalCarga = prefs.getInt("total-carga", 40);
                editTextTotalCarga.setText(setTotalCarga+"");
            }
        },500);
        // Starts restoring the saved vehicle; this runs before the view is returned, and the
        // delayed steps run once it is laid out.
        updateEditUI();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the interface fails here at attach time rather than later
        // on a click.
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener)activity;
            this.context = activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference here is why triggerOnFragmentClose checks for null.
        mListener = null;
    }

    // Define el OnItemSelectedListener
    private OnItemSelectedListener onModeloSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            _modelo = modelos.get(position);
            boolean setGasolina =false, setDiesel=false, setElectrico = false;
            for(ModeloAuto p:ModeloAuto.modelos){
                if(p.marca.equals(_marca) && p.modelo.equals(_modelo)){
                    if(p.combustible.equals("Gasolina"))
                        setGasolina = true;
                    if(p.combustible.equals("Diesel"))
                        setDiesel = true;
                    // A prefix test, so it also matches the label "Eléctrico/Híbrido" that the
                    // fuel listener assigns.
                    if(p.combustible.startsWith("El"))
                        setElectrico = true;
                    if(setGasolina&&setDiesel&&setElectrico)
                        break;
                }
            }
            // Clearing the group calls onCheckedChanged with -1, so the body-type list is rebuilt
            // for the new model before any fuel is picked again.
            radioGroupCombustible.clearCheck();
            // A version picked for the earlier model no longer applies; the cascade picks again.
            _modeloAuto = null;
            radioButtonGasolina.setEnabled(setGasolina);
            radioButtonDiesel.setEnabled(setDiesel);
            radioButtonElectrico.setEnabled(setElectrico);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    // Define el OnCheckedChangeListener para Seleccionar Combustible
    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Log.d("TAG", "on-checked");
            if(checkedId==R.id.preferencias_editar_combustible_diesel){
                _combustible = "Diesel";
            }
            else if(checkedId==R.id.preferencias_editar_combustible_gasolina){
                _combustible = "Gasolina";
            }
            else if(checkedId==R.id.preferencias_editar_combustible_electrico){
                _combustible = "Eléctrico/Híbrido";
            }
            // Rebuilds body types from entries matching brand, model and fuel, each once and
            // sorted alphabetically. The new adapter makes the body spinner select again, which
            // refills the versions.
            carrocerias.clear();
            for(ModeloAuto p: ModeloAuto.modelos){
                if(p.marca.equals(_marca) && p.modelo.equals(_modelo)&& p.combustible.equals(_combustible))
                {
                    if(!carrocerias.contains(p.carroceria)){
                        carrocerias.add(p.carroceria);
                    }
                }
            }
            Collections.sort(carrocerias);
            spinnerCarroceria.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.row_spinner, carrocerias));
        }
    };
    // Define el OnItemSelectedListener para Seleccionar Carrocerias
    private OnItemSelectedListener onCarroceriaSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            _carroceria = carrocerias.get(position);
            versiones.clear();
            for(ModeloAuto p: ModeloAuto.modelos){
                if(p.marca.equals(_marca) && p.modelo.equals(_modelo) && p.combustible.equals(_combustible))
                {
                    if(p.carroceria.equals(_carroceria))
                    {
                        if(!versiones.contains(p.version)){
                            versiones.add(p.version);
                            // Because of the contains check, only the first matching entry for a
                            // given version text in this pass is stored.
                            versionesMap.put(p.version,p);
                        }
                    }
                }
            }
            Collections.sort(versiones);
            spinnerVersion.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.row_spinner, versiones));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    // Define el OnItemSelectedListener Seleccionar Versiones
    private OnItemSelectedListener onVersionSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String key = versiones.get(position);
            _modeloAuto = versionesMap.get(key);
            Log.d("TAG", "version-selected. "+_modeloAuto.version);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    // Define el OnItemSelectedListener
    private OnItemSelectedListener onMarcaSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            _marca = marcas.get(position);
            Log.d("TAG", "position. "+position+", marca. "+_marca);
            modelos.clear();
            for(ModeloAuto p: ModeloAuto.modelos){
                if(p.marca.equals(_marca)){
                    if(!modelos.contains(p.modelo)){
                        modelos.add(p.modelo);
                    }
                }
            }
            Collections.sort(modelos);
            // The drawable name is the brand lowercased with spaces removed, e.g. "Alfa Romeo"
            // becomes "alfaromeo". getIdentifier returns 0 when no such drawable exists, which
            // selects the generic logo.
            String resourceLogoName = _marca.toLowerCase().replace(" ","");
            int resID = getResources().getIdentifier(resourceLogoName, "drawable", getActivity().getPackageName());
            if (resID > 0) {
                imageViewLogo.setBackgroundResource(resID);
            }else{
                imageViewLogo.setBackgroundResource(R.drawable.generica);
            }
            spinnerModelo.setAdapter(new ArrayAdapter<String>(getActivity(),
                    R.layout.row_spinner, modelos));
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private void updateEditUI(){
        // Every saved field defaults to an empty string when nothing was saved yet.
        SharedPreferences prefs = getActivity().getSharedPreferences("cl.gob.datos.bencinas", 0);

        // Recuperar preferencias de usuario
        final String marca = prefs.getString("marca", "");
        final String modelo = prefs.getString("modelo", "");
        final String combustible = prefs.getString("combustible", "");
        final String carroceria = prefs.getString("carroceria", "");
        final String version = prefs.getString("version", "");

        // The brand list is already built in onCreateView, so the brand can be selected
        // immediately; its listener then builds the model list.
        spinnerMarca.setSelection(marcas.indexOf(marca));

        // Restores the saved selection step by step, giving each dependent spinner time to refill
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("TAG", "setting-up modelo. "+modelo);
                // By now the brand listener has refilled modelos; indexOf gives -1 when the saved
                // model is not in it.
                int modeloIndex = modelos.indexOf(modelo);
                if(modeloIndex>0)
                    spinnerModelo.setSelection(modeloIndex);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("TAG", "setup. combustible. "+combustible);
                        Log.d("TAG", radioButtonGasolina.isEnabled()+", "+radioButtonDiesel.isEnabled()+", "+radioButtonElectrico);
                        // Checking a button inside the group fires the group listener, which
                        // rebuilds the body types for the restored fuel. The three tests exclude
                        // one another, and an empty saved fuel checks none.
                        if(combustible.equals("Gasolina"))
                        {
                            radioButtonGasolina.setChecked(true);
                            radioButtonDiesel.setChecked(false);
                            radioButtonElectrico.setChecked(false);
                        }
                        if(combustible.equals("Diesel"))
                        {
                            radioButtonGasolina.setChecked(false);
                            radioButtonDiesel.setChecked(true);
                            radioButtonElectrico.setChecked(false);
                        }
                        if(combustible.startsWith("El")){
                            radioButtonGasolina.setChecked(false);
                            radioButtonDiesel.setChecked(false);
                            radioButtonElectrico.setChecked(true);
                        }
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("TAG", "setup. carroceria");
                                // The fuel step 100 ms earlier has rebuilt carrocerias, so the
                                // saved body type can be looked up.
                                int carroceriaIndex = carrocerias.indexOf(carroceria);
                                if(carroceriaIndex>0)
                                    spinnerCarroceria.setSelection(carroceriaIndex);

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("TAG", "setup. version");
                                        // The body-type selection above has refilled versiones,
                                        // and selecting it sets _modeloAuto through the version
                                        // listener.
                                        int versionIndex = versiones.indexOf(version);
                                        if(versionIndex>0)
                                            spinnerVersion.setSelection(versionIndex);
                                    }
                                },100);
                            }
                        },100);
                    }
                },100);
            }
        },100);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.preferencias_guardar){
            // Without a complete pick, a dialog is shown and nothing is written.
            if(_modeloAuto==null){
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.app_name))
                        .setMessage("Debe seleccionar un modelo")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        FragmentEdit.this.dialog.dismiss();
                                    }
                                })
                        .create();
                dialog.show();
                return;
            }
            SharedPreferences prefs = getActivity().getSharedPreferences("cl.gob.datos.bencinas", 0);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            Log.d("TAG", "version. "+_modeloAuto.version);
            // Every saved field comes from the resolved catalogue entry rather than from the
            // spinners, together with its rendimiento and emision values.
            prefsEditor.putString("marca", _modeloAuto.marca);
            prefsEditor.putString("modelo", _modeloAuto.modelo);
            prefsEditor.putString("combustible", _modeloAuto.combustible);
            prefsEditor.putString("carroceria", _modeloAuto.carroceria);
            prefsEditor.putString("version", _modeloAuto.version);
            prefsEditor.putFloat("rendimiento", _modeloAuto.rendimiento);
            prefsEditor.putFloat("emision", _modeloAuto.emision);
            try {
                // A field reading "45" stores 45; an empty or non-numeric field throws, and the
                // catch skips only this key.
                prefsEditor.putInt("total-carga", Integer.parseInt(editTextTotalCarga.getText().toString()));
            } catch (NumberFormatException e) {
                // Keep the stored value when the field is empty or not a number
            }
            // apply() commits asynchronously, so the host is notified without waiting for the disk
            // write.
            prefsEditor.apply();
            triggerOnFragmentClose();
        }else if(v.getId()==R.id.preferencias_cancelar){
            triggerOnFragmentClose();
        }
    }

    /**
     * Both buttons end here; the null check covers clicks after onDetach.
     */
    private void triggerOnFragmentClose(){
        if (mListener != null) {
            mListener.onFragmentClose();
        }
    }

    /**
     * Implemented by the host activity to learn that editing ended, after either save or cancel.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentClose();
    }
}
