/*
 * Supplies a ViewPager2 with six tutorial pages, each a FragmentActivateSimTutorial built for its
 * position and handed the discount text as the "SAS_DISCOUNT" argument. Each page it creates is
 * also kept in a map keyed by position, so callers can reach a live page later through
 * getFragmentById.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.activatesim.adapter;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnenia.vivabahrain.feature.eshoponapp.activatesim.fragment.FragmentActivateSimTutorial;

import java.util.HashMap;

public class AdapterActivateSimTutorial extends FragmentStateAdapter {

    /**
     * Keys are page positions widened to long, so lookups must pass the position as a long.
     */
    private final HashMap<Long, Fragment> mapFragments = new HashMap<>();
    private final String selfActivationSimDiscount;

    public AdapterActivateSimTutorial(FragmentActivity fa, String selfActivationSimDiscount) {
        super(fa);
        this.selfActivationSimDiscount = selfActivationSimDiscount;
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new FragmentActivateSimTutorial(position);

        Bundle b = new Bundle();
        b.putString("SAS_DISCOUNT", selfActivationSimDiscount);
        fragment.setArguments(b);

        // Replaces any page stored earlier for the same position, so the map holds the most
        // recently created fragment for each index.
        mapFragments.remove((long) position);
        mapFragments.put((long) position, fragment);
        return fragment;
    }

    @Nullable
    public Fragment getFragmentById(long itemId) {
        // Returns null when no page has been created yet for that position.
        if (!mapFragments.containsKey(itemId)) return null;
        return mapFragments.get(itemId);
    }

    @Override
    public int getItemCount() {
        return 6;
    }
}
