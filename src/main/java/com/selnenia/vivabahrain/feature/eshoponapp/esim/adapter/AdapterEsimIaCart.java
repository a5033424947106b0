/*
 * Serves a one-page ViewPager2 whose page is a cart-order fragment built from the cart given at
 * construction. The adapter records fragments by position as createFragment makes them. When that
 * record falls out of step with the page count, the update methods rebuild it from every
 * FragmentBase in the activity's fragment manager. They then pass update arguments to the single
 * page.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.eshoponapp.fragment.FragmentEoaCartOrder;

import java.util.HashMap;

public class AdapterEsimIaCart extends FragmentStateAdapter {

    @NonNull
    private final HashMap<Integer, FragmentBase> mapFragments = new HashMap<>();

    private ParseProvider.EoaCart cart;
    private final FragmentActivity fragmentActivity;

    public AdapterEsimIaCart(FragmentActivity fragmentActivity, ParseProvider.EoaCart cart) {
        super(fragmentActivity);
        this.cart = cart;
        this.fragmentActivity = fragmentActivity;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new FragmentEoaCartOrder(this.cart);

        // Replaces any fragment recorded earlier for this position, for example when the pager
        // creates the page again.
        mapFragments.remove(position);
        mapFragments.put(position, (FragmentBase) fragment);

        return fragment;
    }

    public FragmentBase getFragmentById(int id) {
        // The adapter has a single page, so the first fragment is always returned
        if (!mapFragments.containsKey(0)) return null;
        return this.mapFragments.get(0);
    }

    public boolean updateAllFragments(Object... parms) {
        // Rebuilds when the map does not hold exactly one entry, such as when createFragment has
        // not run on this instance. Keys follow fragment manager order, so the first FragmentBase
        // found becomes key 0.
        if (mapFragments.size() != getItemCount()) {
            mapFragments.clear();
            if (fragmentActivity != null)
                for (Fragment fragment : fragmentActivity.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof FragmentBase)
                        mapFragments.put(mapFragments.size(), (FragmentBase) fragment);
                }
        }
        // Updates only if exactly one FragmentBase was found; if the activity hosts two, the map
        // has size 2 and this returns false.
        if (mapFragments.size() == getItemCount()) {

            getFragmentById(0).update(parms);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Same rebuild and update as updateAllFragments, but the caller gets no result telling whether
     * the update happened.
     */
    public void updateFragment(int id, Object... parms) {
        if (mapFragments.size() != getItemCount()) {
            mapFragments.clear();
            if (fragmentActivity != null)
                for (Fragment fragment : fragmentActivity.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof FragmentBase)
                        mapFragments.put(mapFragments.size(), (FragmentBase) fragment);
                }
        }
        if (mapFragments.size() == getItemCount()) {
            getFragmentById(id).update(parms);
        }
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
