/*
 * Creates the pages of a two-step pager: order summary at position 0 and receipt at 1. The summary
 * page alone receives the order, as a Parcelable under "ORDER". Each new fragment, built with the
 * inherited activityCallBack, replaces any earlier entry for its position in the inherited
 * mapFragments.
 */
package com.selnenia.vivabahrain.feature.ekyc.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.base.EkycStepsStateAdapterBase;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOrderSummary;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycReceipt;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;

import java.util.HashMap;

public class EkycOrderSummaryStepsStateAdapter extends EkycStepsStateAdapterBase {

    private final Order order;

    public EkycOrderSummaryStepsStateAdapter(
            final FragmentActivity fa,
            final int stepsState,
            final Order order,
            final IEkycActivity iEkycActivity) {
        super(fa, stepsState, iEkycActivity);
        this.order = order;
    }

    @NonNull
    @Override
    public Fragment createFragment(final int position) {

        final HashMap<Long, FragmentBase> mapFragments = this.mapFragments;

        FragmentBase fragment = null;
        switch (position) {
            case 1:
                fragment = new FragmentEkycReceipt(activityCallBack);
                break;
            // Any position other than 1, including 0 and, for example, 2, builds an order summary
            // page with the order bundle.
            case 0:
            default: {
                fragment = new FragmentEkycOrderSummary(activityCallBack);

                final Bundle bundle = new Bundle();
                bundle.putParcelable("ORDER", order);

                // Set bundle args
                fragment.setArguments(bundle);
                break;
            }
        }

        // Cast to long so the boxed key is a Long like the map's stored keys.
        mapFragments.remove((long) position);
        mapFragments.put((long) position, fragment);

        return fragment;
    }
}
