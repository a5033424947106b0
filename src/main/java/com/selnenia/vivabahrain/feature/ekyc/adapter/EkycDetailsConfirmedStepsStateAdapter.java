/*
 * Creates the pages of a three-step pager: OTP at position 0, order summary at 1 and receipt at 2.
 * Each new fragment receives the inherited activityCallBack and is recorded in the inherited
 * mapFragments under its position, replacing any earlier entry there. Only the first step gets the
 * order, as a Parcelable under "ORDER".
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
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOtp;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycReceipt;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;

import java.util.HashMap;

public class EkycDetailsConfirmedStepsStateAdapter extends EkycStepsStateAdapterBase {

    /**
     * Held only to be placed in the first step's arguments.
     */
    private final Order order;

    public EkycDetailsConfirmedStepsStateAdapter(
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
                fragment = new FragmentEkycOrderSummary(activityCallBack);
                break;
            case 2:
                fragment = new FragmentEkycReceipt(activityCallBack);
                break;
            // Case 0 shares the default branch, so any unlisted position, say 3, also yields an
            // OTP page with the order attached.
            case 0:
            default: {
                fragment = new FragmentEkycOtp(activityCallBack);

                final Bundle bundle = new Bundle();
                bundle.putParcelable("ORDER", order);

                // Set bundle args
                fragment.setArguments(bundle);
                break;
            }
        }

        // The cast boxes the key as Long to match the map's key type; an Integer key would never
        // equal a stored Long.
        mapFragments.remove((long) position);
        mapFragments.put((long) position, fragment);

        return fragment;
    }
}
