/*
 * Supplies a ViewPager2 with four device-plan eSIM tutorial pages, each a
 * FragmentDevicePlanEsimTutorial built for its position. Each created page is kept in a map by
 * position so getFragmentById can return the live instance.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.adapter;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnenia.vivabahrain.feature.eshoponapp.fragment.FragmentDevicePlanEsimTutorial;

import java.util.HashMap;

public class AdapterDevicePlanEsimTutorial extends FragmentStateAdapter {

    private final HashMap<Long, Fragment> mapFragments = new HashMap<>();


    public AdapterDevicePlanEsimTutorial(FragmentActivity fa) {
        super(fa);
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new FragmentDevicePlanEsimTutorial(position);
        // Overwrites any earlier entry for this position, leaving only the latest fragment.
        mapFragments.remove((long) position);
        mapFragments.put((long) position, fragment);
        return fragment;
    }

    @Nullable
    public Fragment getFragmentById(long itemId) {
        if (!mapFragments.containsKey(itemId)) return null;
        return mapFragments.get(itemId);
    }

    @Override
    public int getItemCount() {
        // Page count is fixed, so positions 0 to 3 are the only ones created.
        return 4;
    }
}
