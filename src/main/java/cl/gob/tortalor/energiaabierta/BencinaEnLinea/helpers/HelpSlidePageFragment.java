/*
 * Creates help pages through newInstance, which stores the picture resource, title and description
 * in the fragment's arguments, and onCreateView reads those arguments back into the page layout's
 * image and two text views.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.R;

/**
 * One help page: a picture, a title and a description.
 */
public class HelpSlidePageFragment extends Fragment {

    public static HelpSlidePageFragment newInstance(int imageRes, String title, String description) {
        HelpSlidePageFragment fragment = new HelpSlidePageFragment();
        // Arguments, unlike constructor fields, are kept by the fragment manager when it recreates
        // the fragment, so the page's content survives a restore.
        Bundle args = new Bundle();
        args.putInt("image", imageRes);
        args.putString("title", title);
        args.putString("description", description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The reads below expect the arguments set by newInstance; a fragment made with the bare
        // constructor has none.
        View view = inflater.inflate(R.layout.fragment_help_page, container, false);
        ((ImageView) view.findViewById(R.id.help_page_image)).setImageResource(getArguments().getInt("image"));
        ((TextView) view.findViewById(R.id.help_page_title)).setText(getArguments().getString("title"));
        ((TextView) view.findViewById(R.id.help_page_description)).setText(getArguments().getString("description"));
        return view;
    }
}
