package cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.R;

/**
 * The last help page; its help_start button reaches the hosting activity's onClick.
 */
public class HelpLastPageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help_last_page, container, false);
    }
}
