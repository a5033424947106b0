/*
 * Backs a two-page ViewPager2 cart: position 0 is the order page and position 1 the delivery page.
 * Created pages are cached by position so updates can be pushed into them. When the cache does not
 * hold exactly two pages, the update methods rebuild it from the activity's fragment manager,
 * numbering FragmentBase instances in the order the manager lists them.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.adapter;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.feature.eshoponapp.fragment.FragmentEoaCartDelivery;
import com.selnenia.vivabahrain.feature.eshoponapp.fragment.FragmentEoaCartOrder;

import java.util.HashMap;

public class AdapterEoaCart extends FragmentStateAdapter {

    private HashMap<Integer, FragmentBase> mapFragments;
    private FragmentActivity fragmentActivity;

    public AdapterEoaCart(FragmentActivity fa) {
        super(fa);
        mapFragments = new HashMap<>();
        this.fragmentActivity = fa;
    }

    @Override
    public Fragment createFragment(int position) {
        FragmentBase fragment;
        switch (position) {
            case 0: {
                fragment = new FragmentEoaCartOrder();
                break;
            }
            default: {
                fragment = new FragmentEoaCartDelivery();
                break;
            }
        }
        mapFragments.remove(position);
        mapFragments.put(position, fragment);
        return fragment;
    }

    @Nullable
    public FragmentBase getFragmentById(int position) {
        if (!mapFragments.containsKey(position)) return null;
        return mapFragments.get(position);
    }

    /**
     * Returns true only if both cached pages received the parameters, and false when two pages
     * could not be found.
     */
    public boolean updateAllFragments(Object... params) {
        // After a recreation the cache may be empty, because the pager can restore fragments
        // without calling createFragment. The rebuild assumes the first two FragmentBase instances
        // in the manager are the order and delivery pages, in that order.
        if (mapFragments.size() != getItemCount()) {
            mapFragments.clear();
            if (this.fragmentActivity != null) {
                int i = 0;
                for (Fragment f : this.fragmentActivity.getSupportFragmentManager().getFragments()) {
                    if (f instanceof FragmentBase) {
                        mapFragments.put(i, (FragmentBase) f);
                        i++;
                    }
                }
            }
        }

        // A rebuild that finds more or fewer than two FragmentBase instances leaves the count
        // unequal, so no update is sent.
        if (mapFragments.size() == getItemCount()) {
            getFragmentById(0).update(params);
            getFragmentById(1).update(params);
            return true;
        }
        return false;
    }

    /**
     * Same recovery as updateAllFragments, but it updates only the given position and does nothing
     * when the cache cannot be brought to two entries.
     */
    public void updateFragment(int position, Object... params) {
        if (mapFragments.size() != getItemCount()) {
            mapFragments.clear();
            if (this.fragmentActivity != null) {
                int i = 0;
                for (Fragment f : this.fragmentActivity.getSupportFragmentManager().getFragments()) {
                    if (f instanceof FragmentBase) {
                        mapFragments.put(i, (FragmentBase) f);
                        i++;
                    }
                }
            }
        }

        if (mapFragments.size() == getItemCount()) {
            getFragmentById(position).update(params);
        }
    }


    @Override
    public int getItemCount() {
        return 2;
    }

    /**
     * Item ids equal positions, so each page keeps a stable id across data changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
