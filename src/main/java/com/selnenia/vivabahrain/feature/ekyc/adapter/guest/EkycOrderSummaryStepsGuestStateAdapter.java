/*
 * Builds the last two pages of a guest eKYC flow: order summary at position 0 and receipt at
 * position 1. createFragment gives each the inherited activityCallBack and records it in the
 * shared mapFragments by position. The Order is passed, under "ORDER", only to the order summary
 * fragment.
 */
package com.selnenia.vivabahrain.feature.ekyc.adapter.guest;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.base.EkycStepsStateAdapterBase;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOrderSummary;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycReceipt;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;

public class EkycOrderSummaryStepsGuestStateAdapter extends EkycStepsStateAdapterBase {

    /**
     * Needed only by the default branch, which bundles it for the summary page.
     */
    private final Order order;

    public EkycOrderSummaryStepsGuestStateAdapter(final FragmentActivity fragmentActivity,
                                                  int ekycSteps,
                                                  final Order order,
                                                  final IEkycActivity ekycActivity) {
        // Everything except the Order is forwarded to the base class unchanged.
        super(fragmentActivity, ekycSteps, ekycActivity);
        this.order = order;
    }

    @Override
    public Fragment createFragment(int position) {
        FragmentBase logicFragment;
        switch (position) {
            case 1:
                logicFragment = new FragmentEkycReceipt(activityCallBack);
                break;
            // Every position other than 1, including 0 and values such as 2, builds an order
            // summary page that carries the Order.
            default:
                logicFragment = new FragmentEkycOrderSummary(activityCallBack);
                Bundle bundle = new Bundle();
                bundle.putParcelable("ORDER", order);
                logicFragment.setArguments(bundle);
        }
        // fragments are keyed by position as a long
        long key = position;
        // A second request for position 1 replaces the stored receipt fragment rather than adding
        // another.
        mapFragments.remove(key);
        mapFragments.put(key, logicFragment);
        return logicFragment;
    }

}
