/*
 * Creates the pages of a six-step pager that starts with number selection and runs through SIM
 * card type, delivery details, OTP and order summary to the receipt at position 5. Every new
 * fragment gets the inherited activityCallBack and is stored in the inherited mapFragments under
 * its position, so the map holds the most recent fragment created for each page. The order is
 * handed, as a Parcelable under "ORDER", only to the numbers step.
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
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycNumbers;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOrderSummary;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOtp;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycReceipt;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycSimCardTypes;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;

import java.util.HashMap;

public class EkycNumberReservationStepsStateAdapter extends EkycStepsStateAdapterBase {

    /**
     * Only read when building position 0.
     */
    private final Order order;

    public EkycNumberReservationStepsStateAdapter(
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
                fragment = new FragmentEkycSimCardTypes(activityCallBack);
                break;
            case 2:
                fragment = new FragmentEkycDeliveryDetails(activityCallBack);
                break;
            case 3:
                fragment = new FragmentEkycOtp(activityCallBack);
                break;
            case 4:
                fragment = new FragmentEkycOrderSummary(activityCallBack);
                break;
            case 5:
                fragment = new FragmentEkycReceipt(activityCallBack);
                break;
            // Position 0 and any unlisted position, for example 6, fall into this branch and get
            // the numbers page with the order.
            case 0:
            default: {
                fragment = new FragmentEkycNumbers(activityCallBack);

                final Bundle bundle = new Bundle();
                bundle.putParcelable("ORDER", order);

                // Set bundle args
                fragment.setArguments(bundle);
                break;
            }
        }

        // Keys are boxed as Long to match the map, and removing first keeps a single entry per
        // position.
        mapFragments.remove((long) position);
        mapFragments.put((long) position, fragment);

        return fragment;
    }
}
