/*
 * Holds the help fragments in a list in the order added; the pager asks for them by position, so
 * the fragments added before it is given this adapter make up its pages.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The help pages, in the order they are added.
 */
public class HelpPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();

    public HelpPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        // A position past the last added fragment throws IndexOutOfBoundsException; the pager asks
        // only for positions below getCount.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
