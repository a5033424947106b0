/*
 * Creates the pages of a five-step pager that begins at SIM card type selection and moves through
 * delivery details, OTP and order summary to the receipt at position 4; it has no number-selection
 * step. Each new fragment takes the inherited activityCallBack and is recorded in the inherited
 * mapFragments under its position. The order reaches only the first page, as a Parcelable under
 * "ORDER".
 */
package com.selnenia.vivabahrain.feature.ekyc.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.base.EkycStepsStateAdapterBase;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycDeliveryDetails;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOrderSummary;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOtp;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycReceipt;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycSimCardTypes;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;

import java.util.HashMap;

public class EkycNumberReservedStepsStateAdapter extends EkycStepsStateAdapterBase {

    /**
     * Passed on only to the SIM card types step.
     */
    private final Order order;

    public EkycNumberReservedStepsStateAdapter(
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
                fragment = new FragmentEkycDeliveryDetails(activityCallBack);
                break;
            case 2:
                fragment = new FragmentEkycOtp(activityCallBack);
                break;
            case 3:
                fragment = new FragmentEkycOrderSummary(activityCallBack);
                break;
            case 4:
                fragment = new FragmentEkycReceipt(activityCallBack);
                break;
            // Shared with default, so a position past 4, such as 5, produces another SIM card
            // types page carrying the order.
            case 0:
            default: {
                fragment = new FragmentEkycSimCardTypes(activityCallBack);

                final Bundle bundle = new Bundle();
                bundle.putParcelable("ORDER", order);

                // Set bundle args
                fragment.setArguments(bundle);
                break;
            }
        }

        // The long cast makes the key a Long, matching the map; an int boxed to Integer would not
        // find the stored entry.
        mapFragments.remove((long) position);
        mapFragments.put((long) position, fragment);

        return fragment;
    }
}
