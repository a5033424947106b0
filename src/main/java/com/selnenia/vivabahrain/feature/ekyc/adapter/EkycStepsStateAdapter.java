/*
 * Creates the pages of the full eight-step pager: SIM type at position 0, then plans, numbers, SIM
 * card types, delivery details, OTP, order summary, and the receipt at 7. The other step adapters
 * in this package build trailing runs of this same sequence. Each new fragment is built with the
 * inherited activityCallBack and stored in the inherited mapFragments under its position,
 * replacing any earlier one. Only the SIM type step receives the order, as a Parcelable under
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
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycNumbers;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOrderSummary;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOtp;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycPlans;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycReceipt;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycSimCardTypes;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycSimTypes;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;

import java.util.HashMap;

public class EkycStepsStateAdapter extends EkycStepsStateAdapterBase {
    /**
     * Attached to page 0's arguments and to no other page.
     */
    private final Order order;

    public EkycStepsStateAdapter(final FragmentActivity fa,
                                 final int stepsState,
                                 final Order order,
                                 final IEkycActivity iEkycActivity) {
        super(fa, stepsState, iEkycActivity);
        this.order = order;
    }

    @NonNull
    @Override
    public Fragment createFragment(final int position) {

        // Local alias of the inherited map, used by the bookkeeping after the switch.
        final HashMap<Long, FragmentBase> mapFragments = this.mapFragments;

        FragmentBase fragment = null;
        switch (position) {
            case 1:
                fragment = new FragmentEkycPlans(activityCallBack);
                break;
            case 2:
                fragment = new FragmentEkycNumbers(activityCallBack);
                break;
            case 3:
                fragment = new FragmentEkycSimCardTypes(activityCallBack);
                break;
            case 4:
                fragment = new FragmentEkycDeliveryDetails(activityCallBack);
                break;
            case 5:
                fragment = new FragmentEkycOtp(activityCallBack);
                break;
            case 6:
                fragment = new FragmentEkycOrderSummary(activityCallBack);
                break;
            case 7:
                fragment = new FragmentEkycReceipt(activityCallBack);
                break;
            // Case 0 falls into default, so an unlisted position such as 8 also yields a SIM type
            // page with the order attached.
            case 0:
            default: {
                fragment = new FragmentEkycSimTypes(activityCallBack);

                final Bundle bundle = new Bundle();
                bundle.putParcelable("ORDER", order);

                // Set bundle args
                fragment.setArguments(bundle);
                break;
            }
        }

        // Boxed as Long to match the map's key type; the remove-then-put pair leaves one entry per
        // position, holding the newest fragment.
        mapFragments.remove((long) position);
        mapFragments.put((long) position, fragment);

        return fragment;
    }
}
