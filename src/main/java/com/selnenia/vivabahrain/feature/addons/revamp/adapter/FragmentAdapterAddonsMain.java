/*
 * Supplies the three add-on tabs (available, active, history) to a ViewPager2 owned by a parent
 * fragment, and records each tab fragment it creates in a map keyed by position. Item ids equal
 * positions, so a map key serves as both. getFragmentById lets callers reach a live tab fragment.
 * If the map does not hold one entry per tab, for example after the child fragment manager
 * restored the tabs itself, it first rebuilds the map from the parent's child fragment manager.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.feature.addons.revamp.fragment.FragmentAddonsActive;
import com.selnenia.vivabahrain.feature.addons.revamp.fragment.FragmentAddonsAvailable;
import com.selnenia.vivabahrain.feature.addons.revamp.fragment.FragmentAddonsBase;
import com.selnenia.vivabahrain.feature.addons.revamp.fragment.FragmentAddonsHistory;

import java.util.HashMap;

public class FragmentAdapterAddonsMain extends FragmentStateAdapter {
    /**
     * Tab positions; they double as item ids and as keys of mapFragments.
     */
    public static final int AvailablePosition = 0;
    public static final int ActivePosition = 1;
    public static final int HistoryPosition = 2;

    public Fragment parentFragment = null;
    /**
     * Keyed by position, so it holds at most three entries; it is read by getFragmentById.
     */
    public HashMap<Long, Fragment> mapFragments = new HashMap<>();

    public FragmentAdapterAddonsMain(Fragment parentFragment) {
        super(parentFragment);
        this.parentFragment = parentFragment;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        FragmentAddonsBase fragment;
        switch (position) {
            case AvailablePosition:
                fragment = new FragmentAddonsAvailable();
                break;
            case ActivePosition:
                fragment = new FragmentAddonsActive();
                break;
            // default falls through to the history case, so any position outside 0..2 also yields
            // a history fragment.
            default:
            case HistoryPosition:
                fragment = new FragmentAddonsHistory();
                break;
        }

        // Replaces whatever was recorded for this position, so the map always points at the most
        // recently created instance of the tab.
        mapFragments.remove((long) position);
        mapFragments.put((long) position, fragment);

        return fragment;
    }

    @Override
    public int getItemCount() {
        // Must match the number of position constants; updateMapFragments compares the map size
        // against this count to decide whether to rebuild.
        return 3;
    }

    /**
     * The id is a tab position (0, 1 or 2); returns null when no fragment is known for it, even
     * after the rebuild.
     */
    public Fragment getFragmentById(long id) {
        updateMapFragments();

        if (!mapFragments.containsKey(id))
            return null;

        return mapFragments.get(id);
    }

    @Override
    public long getItemId(int position) {
        // Identity mapping keeps item ids equal to the keys used in mapFragments.
        return position;
    }

    /**
     * The map is rebuilt only when it does not hold exactly three entries, for example after the
     * child fragment manager restores tabs without calling createFragment. Keys are then assigned
     * from each restored fragment's tab type.
     */
    private void updateMapFragments() {
        if (mapFragments.size() != getItemCount() && parentFragment != null && parentFragment.getChildFragmentManager() != null) {
            FragmentManager fm = parentFragment.getChildFragmentManager();
            if (fm != null) {
                mapFragments.clear();
                // Fragments of other types are skipped; if two fragments share a tab type, the one
                // iterated last wins its key.
                for (Fragment fragment :
                        fm.getFragments()) {
                    if (fragment instanceof FragmentAddonsAvailable) {
                        mapFragments.put((long) AvailablePosition, fragment);
                    } else if (fragment instanceof FragmentAddonsActive) {
                        mapFragments.put((long) ActivePosition, fragment);
                    } else if (fragment instanceof FragmentAddonsHistory) {
                        mapFragments.put((long) HistoryPosition, fragment);
                    }
                }
            }
        }
    }
}
