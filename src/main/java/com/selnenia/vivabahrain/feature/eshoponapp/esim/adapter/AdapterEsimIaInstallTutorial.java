/*
 * Supplies three tutorial pages to a ViewPager2. Each fragment is built with its page index, 0 to
 * 2, and recorded under that index so it can be fetched later.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnenia.vivabahrain.feature.eshoponapp.esim.fragment.FragmentEsimIaInstallTutorial;

import java.util.HashMap;

public class AdapterEsimIaInstallTutorial extends FragmentStateAdapter {

    @NonNull
    private final HashMap<Long, Fragment> mapFragments = new HashMap<>();

    public AdapterEsimIaInstallTutorial(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new FragmentEsimIaInstallTutorial(position);

        // The long cast is needed: remove accepts any Object, so a plain int would box to Integer
        // and match no Long key.
        mapFragments.remove((long)position);
        mapFragments.put((long) position, fragment);

        return fragment;
    }

    /**
     * Returns null for a page the pager has not created yet.
     */
    public Fragment getFragmentById(long id) {
        if (!mapFragments.containsKey(id)) return null;
        return this.mapFragments.get(id);
    }

    @Override
    public int getItemCount() {
        return 3;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }
}
