/*
 * Supplies the recharge pager with its fragments. Position 0 gets a FragmentRechargeMyPrepaid and
 * any other position a FragmentRechargeAllPrepaid. Only the first page exists unless the adapter
 * was built for an admin. Each created fragment is also recorded under its position as a long key,
 * so the owner can reach it later through getFragmentById.
 */
package com.selnenia.vivabahrain.feature.recharge.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.feature.recharge.fragment.FragmentRechargeAllPrepaid;
import com.selnenia.vivabahrain.feature.recharge.fragment.FragmentRechargeMyPrepaid;

import java.util.HashMap;

public class RechargeSectionsStateAdapter extends FragmentStateAdapter {
    private HashMap<Long, Fragment> mapFragments = new HashMap<>();
    private boolean isAdmin;

    public RechargeSectionsStateAdapter(Fragment fgmt, boolean isAdmin) {
        super(fgmt);
        this.isAdmin = isAdmin;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        FragmentBase fgmt;
        switch (position) {
            case 0:
                fgmt = (FragmentBase) new FragmentRechargeMyPrepaid();
                break;
            default:
                fgmt = (FragmentBase) new FragmentRechargeAllPrepaid();
                break;
        }

        if (mapFragments.containsKey(position)) {
            mapFragments.remove(position);
        }
        // When a fragment is created again for the same position, put replaces the entry, so the
        // map holds the latest fragment for each position.
        mapFragments.put((long) position, fgmt);
        return fgmt;
    }

    @Override
    public int getItemCount() {
        return isAdmin ? 2 : 1;
    }

    /**
     * Returns null for any position whose fragment createFragment has not made yet.
     */
    public Fragment getFragmentById(long key) {
        if (!mapFragments.containsKey(key)) return null;
        else
            return mapFragments.get(key);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
