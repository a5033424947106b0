/*
 * Supplies the two tabs of a merchant's voucher screen to a ViewPager2. Position 0 shows the
 * available-vouchers fragment and every other position shows the used-vouchers fragment; both
 * receive the merchant under the "Merchant" argument. createFragment records each fragment by
 * position in mapFragments, so that updateAllFragments can push arguments to both. When the map is
 * incomplete, updateAllFragments first rebuilds it from the activity's fragment manager.
 * getTabView builds the matching tab label and colours the selected one.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers2.fragment.FragmentNto2VouchersAvailable;
import com.selnenia.vivabahrain.feature.nontelcooffers2.fragment.FragmentNto2VouchersUsed;

import java.util.HashMap;
import java.util.List;

public class StateAdapterNto2Vouchers extends FragmentStateAdapter {

    /**
     * Maps tab position to fragment; filled by createFragment and rebuilt by updateAllFragments.
     */
    public HashMap<Integer,Fragment> mapFragments = new HashMap<>();

    protected final FragmentActivity fragmentActivity;
    protected final Context context;
    protected final Merchant merchant;

    public StateAdapterNto2Vouchers(FragmentActivity fragmentActivity, Merchant merchant) {
        super(fragmentActivity);
        this.fragmentActivity = fragmentActivity;
        // The base context is used for inflating tab views and for resolving strings and colours.
        this.context = fragmentActivity.getBaseContext();
        this.merchant = merchant;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putParcelable("Merchant", merchant);

        if (position == 0) {
            fragment = new FragmentNto2VouchersAvailable();
            fragment.setArguments(fragmentBundle);
        } else {
            fragment = new FragmentNto2VouchersUsed();
            fragment.setArguments(fragmentBundle);
        }

        // put already replaces any entry, so the map always holds the newest fragment for each
        // position.
        mapFragments.remove(position);
        mapFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so with two items the ids are 0 and 1.
        return position;
    }


    public View getTabView(int position, int selectedTab) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // With a null root, layout parameters from the XML root are not applied until the caller
        // attaches the view.
        View tabView = layoutInflater.inflate(R.layout.tab_nto2_merchant_details, null);

        TextView tabText = tabView.findViewById(R.id.txtTabTitle);
        tabText.setTextColor(ContextCompat.getColor(context, R.color.coloronboardingtext));

        if (position == 0) {
            tabText.setText(context.getString(R.string.nto2_merchant_details_available_vouchers));
        } else {
            tabText.setText(context.getString(R.string.nto2_merchant_details_redeemed_vouchers));
        }

        // Only the selected tab gets the primary colour; the others keep the onboarding text
        // colour set above.
        if (selectedTab == position) {
            tabText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }

        return tabView;
    }
    
    public Fragment getFragmentById(int position) {
        // Returns null for any position whose fragment has not been recorded yet.
        if (!mapFragments.containsKey(position)) {
            return null;
        }
        return mapFragments.get(position);
    }

    public boolean updateAllFragments(Object... argsObjects) {
        // Rebuild the map from the attached fragments
        if (mapFragments.size() != getItemCount()) {
            mapFragments.clear();

            if (fragmentActivity != null) {
                List<Fragment> fragmentList = fragmentActivity.getSupportFragmentManager().getFragments();
                int fragmentCount = 0;
                // Indexes follow the order of the fragment manager's list and count only
                // FragmentBase instances, so that order decides which fragment becomes 0 and which
                // becomes 1; more than two such fragments make the size exceed 2.
                for(Fragment fragment : fragmentList) {
                    if (fragment instanceof FragmentBase) {
                        mapFragments.put(fragmentCount++, fragment);
                    }
                }
            }
        }

        // Both fragments are updated only when exactly two are mapped; the casts require both to
        // be FragmentBase. Otherwise nothing is updated and false is returned.
        if (mapFragments.size() == getItemCount()) {
            ((FragmentBase) getFragmentById(0)).update(argsObjects);
            ((FragmentBase) getFragmentById(1)).update(argsObjects);

            return true;
        }

        return false;
    }

    @Override
    public int getItemCount() {
        // The count is fixed at two: available vouchers and redeemed vouchers.
        return 2;
    }
}
