/*
 * Builds the help screen as a swipeable ViewPager of five pages in fixed order. Four slide pages
 * each get an image, a title and a description from resources, and a final page comes last. The
 * order of the addFragment calls sets the page order.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.R;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.HelpLastPageFragment;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.HelpPagerAdapter;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.HelpSlidePageFragment;

public class HelpFragment extends Fragment{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_help, container, false);
        ViewPager pager = (ViewPager)rootView.findViewById(R.id.home_pager);
        // Pages are registered with this fragment's own child fragment manager.
        HelpPagerAdapter helpPagerAdapter = new HelpPagerAdapter(getChildFragmentManager());
        // Slide pages are built through their factory method, which takes the image id, the title
        // and the description; the fourth slide uses the shared 45 resources.
        HelpSlidePageFragment helpSlidePageFragment1 = HelpSlidePageFragment.newInstance(R.drawable.help_page_1, getString(R.string.help_title_1), getString(R.string.help_description_1));
        HelpSlidePageFragment helpSlidePageFragment2 = HelpSlidePageFragment.newInstance(R.drawable.help_page_2, getString(R.string.help_title_2), getString(R.string.help_description_2));
        HelpSlidePageFragment helpSlidePageFragment3 = HelpSlidePageFragment.newInstance(R.drawable.help_page_3, getString(R.string.help_title_3), getString(R.string.help_description_3));
        HelpSlidePageFragment helpSlidePageFragment4 = HelpSlidePageFragment.newInstance(R.drawable.help_page_45, getString(R.string.help_title_45), getString(R.string.help_description_45));
        // The closing page is built directly with no arguments.
        HelpLastPageFragment helpSlidePageFragment5 = new HelpLastPageFragment();
        helpPagerAdapter.addFragment(helpSlidePageFragment1);
        helpPagerAdapter.addFragment(helpSlidePageFragment2);
        helpPagerAdapter.addFragment(helpSlidePageFragment3);
        helpPagerAdapter.addFragment(helpSlidePageFragment4);
        helpPagerAdapter.addFragment(helpSlidePageFragment5);
        // The adapter is attached only after all five pages are added.
        pager.setAdapter(helpPagerAdapter);
        return  rootView;
    }
}
