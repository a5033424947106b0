/*
 * Serves a fixed set of three addon section pages to a ViewPager2: active, available and history.
 * Each page created is stored by position in a public map so callers can reach it.
 */
package com.selnenia.vivabahrain.feature.addons.adapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnenia.vivabahrain.feature.addons.fragment.FragmentSTCAddonsActive;
import com.selnenia.vivabahrain.feature.addons.fragment.FragmentSTCAddonsAvailable;
import com.selnenia.vivabahrain.feature.addons.fragment.FragmentSTCAddonsHistory;

import java.util.HashMap;

public class AddonsSectionsStateAdapter extends FragmentStateAdapter {

    public HashMap<Long, Fragment> mapFragments = new HashMap<>();

    public AddonsSectionsStateAdapter(Fragment fragment) {
        super(fragment);
    }

    @Override
    public int getItemCount() {
        return 3;
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        // Position 0 is active and 1 is available; any other position, in practice 2, gives
        // history.
        switch (position) {
            case 0:
                fragment = new FragmentSTCAddonsActive();
                break;
            case 1:
                fragment = new FragmentSTCAddonsAvailable();
                break;
            default:
                fragment = new FragmentSTCAddonsHistory();
                break;

        }
        if(mapFragments.containsKey(position))
            mapFragments.remove(position);
        // Stored under the position widened to long, replacing any earlier fragment for that
        // position.
        mapFragments.put((long) position, fragment);
        return fragment;
    }

    public Fragment getFragmentById(long id){
        if(!mapFragments.containsKey(id))
            return null;
        return mapFragments.get(id);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, matching the keys in mapFragments.
        return position;
    }
}
