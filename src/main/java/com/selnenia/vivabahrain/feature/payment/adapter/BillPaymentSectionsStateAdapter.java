/*
 * Supplies the bill payment tabs to a ViewPager2: admins get two pages and other users one. Each
 * created fragment is recorded under its position, and item ids equal positions, so
 * getFragmentById and getFragment look fragments up by position.
 */
package com.selnenia.vivabahrain.feature.payment.adapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.feature.payment.fragment.FragmentBillPaymentAllPostpaid;
import com.selnenia.vivabahrain.feature.payment.fragment.FragmentBillPaymentMyPostpaid;

import java.util.HashMap;

public class BillPaymentSectionsStateAdapter extends FragmentStateAdapter {
    private HashMap<Long, Fragment> mapFragments = new HashMap<>();
    private Fragment fragmentParent;
    private boolean isAdmin;

    public BillPaymentSectionsStateAdapter(Fragment fragmentParent, boolean isAdmin) {
        super(fragmentParent);
        this.fragmentParent = fragmentParent;
        this.isAdmin = isAdmin;
    }

    @Override
    public Fragment createFragment(int position) {
        FragmentBase fragment;

        switch (position) {
            case 0:
                fragment = new FragmentBillPaymentMyPostpaid();
                break;
            default:
                // Position 1, reached only for admins, shows all postpaid lines.
                fragment = new FragmentBillPaymentAllPostpaid();
                break;
        }

        if (mapFragments.containsKey(position)) {
            mapFragments.remove(position);
        }
        // The position is stored as a long so lookups by long id find it.
        mapFragments.put((long) position, fragment);

        return fragment;
    }

    @Override
    public int getItemCount() {
        return isAdmin ? 2 : 1;
    }

    public Fragment getFragmentById(long id) {
        if (!mapFragments.containsKey(id))
            return null;
        return mapFragments.get(id);
    }

    public Fragment getFragment(long position) {
        // When the map's size doesn't match the page count, it is rebuilt from the parent's child
        // fragments of type FragmentBase, numbered from 0 in the fragment manager's order.
        if (mapFragments.size() != getItemCount()) {
            mapFragments.clear();

            if (fragmentParent != null) {
                long counter = 0;
                for (Fragment fragment : fragmentParent.getChildFragmentManager().getFragments()) {
                    if (fragment instanceof FragmentBase) {
                        mapFragments.put(counter, (FragmentBase)fragment);
                        ++counter;
                    }
                }
            }
        }

        // Returns null unless the map then holds exactly one fragment per page.
        if (mapFragments.size() == getItemCount()) {
            return mapFragments.get(position);
        } else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
