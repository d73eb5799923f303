/*
 * Shows the vehicle preferences saved in the "cl.gob.datos.bencinas" SharedPreferences, swapping a
 * read-only PreferenciasFragment and a FragmentEdit in the same container. onCreate installs the
 * read-only fragment and posts updateUI 100 ms later rather than calling it at once, because
 * commit() only schedules the transaction. The edit button swaps in FragmentEdit and hides itself.
 * When FragmentEdit reports onFragmentClose, the read-only fragment returns and updateUI runs
 * again after the same delay, so freshly saved values are shown.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.R;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.fragment.FragmentEdit;

public class PreferenciasActivity extends FragmentActivity implements FragmentEdit.OnFragmentInteractionListener {

    private Button buttonEdit;
    /**
     * Both fragments are created once per activity instance and reused, so every replace swaps the
     * same two objects back and forth.
     */
    private Fragment fragment = new PreferenciasFragment();
    private FragmentEdit fragmentEdit = new FragmentEdit();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferencias);

        TextView header_description =  (TextView) findViewById(R.id.header_description);
        header_description.setText("Editar preferencias");

        View header_next = findViewById(R.id.header_next);
        header_next.setVisibility(View.GONE);

        // Hidden while FragmentEdit is shown and made visible again in onFragmentClose.
        buttonEdit = (Button) findViewById(R.id.preferencias_editar);

        FragmentManager     fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.preferencias_content, fragment);
        fragmentTransaction.commit();

        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        updateUI();
                    }
                },
                100);
    }

    /**
     * Handles the header back button and the edit button by view id; other views are ignored.
     */
    public void onClick(View view) {

        if (view.getId() == R.id.header_back) {
            finish();
            overridePendingTransition(R.anim.enter_push, R.anim.exit_push);
        }

        else if (view.getId() == R.id.preferencias_editar) {
            buttonEdit.setVisibility(View.INVISIBLE);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.preferencias_content, fragmentEdit);
            fragmentTransaction.commit();
        }
    }

    /**
     * Missing keys fall back to empty text, 10 km/lt, 300 g/km CO2 and 40 liters. The logo
     * drawable name is the brand lowercased with spaces removed, so "Mi Marca" looks up "mimarca".
     * getIdentifier returns 0 when no such drawable exists, which selects the generica image.
     * String.format uses the default locale, so 10.0 may show as "10,0 km/lt".
     */
    private void updateUI(){
        SharedPreferences sharedPreferences = getSharedPreferences("cl.gob.datos.bencinas", Context.MODE_PRIVATE);
        String marca = sharedPreferences.getString("marca", "");
        String modelo = sharedPreferences.getString("modelo", "");
        String combustible = sharedPreferences.getString("combustible", "");
        String carroceria = sharedPreferences.getString("carroceria", "");
        String version = sharedPreferences.getString("version", "");
        float rendimiento = sharedPreferences.getFloat("rendimiento", 10.f);
        float emision = sharedPreferences.getFloat("emision", 300.f);
        int totalCarga = sharedPreferences.getInt("total-carga", 40);

        String logoName = marca.toLowerCase().replace(" ", "");
        int resId = getResources().getIdentifier(logoName, "drawable", getPackageName());
        ImageView logo = (ImageView) findViewById(R.id.preferencias_logo);

        if(resId > 0) logo.setBackgroundResource(resId);
        else logo.setBackgroundResource(R.drawable.generica);

        ((TextView) findViewById(R.id.preferencias_marca)).setText(marca);
        ((TextView) findViewById(R.id.preferencias_modelo)).setText(modelo);
        ((TextView) findViewById(R.id.preferencias_combustible)).setText(combustible);
        ((TextView) findViewById(R.id.preferencias_carroceria)).setText(carroceria);
        ((TextView) findViewById(R.id.preferencias_version)).setText(version);
        ((TextView) findViewById(R.id.preferencias_rendimiento)).setText(String.format("%.1f km/lt", rendimiento));
        ((TextView) findViewById(R.id.preferencias_emision)).setText(String.format("%.1f g/km CO2", emision));
        ((TextView) findViewById(R.id.preferencias_total_carga)).setText(String.format("%d litros", totalCarga));
    }

    @Override
    public void onFragmentClose() {
        buttonEdit.setVisibility(View.VISIBLE);

        FragmentManager     fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.preferencias_content, fragment);
        fragmentTransaction.commit();

        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        updateUI();
                    }
                },
                100);
    }

    /**
     * Only inflates fragment_preferencias; inflating with a null parent means the layout root's
     * own layout_ attributes are not applied. The class is static so it holds no reference to the
     * activity.
     */
    public static class PreferenciasFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_preferencias, null);

            return rootView;
        }

    }
}
