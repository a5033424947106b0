/*
 * Builds the page fragments for a guest eKYC flow that starts at detail confirmation. It runs
 * through SIM card type, delivery details, OTP, order summary and receipt at positions 1 to 5.
 * createFragment creates a fresh fragment on each call, wires it to the inherited activityCallBack
 * and stores it in the shared mapFragments under its position. The Order is attached, under
 * "ORDER", only to the fragment made in the default branch.
 */
package com.selnenia.vivabahrain.feature.ekyc.adapter.guest;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.base.EkycStepsStateAdapterBase;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycConfirmDetails;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycDeliveryDetails;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOrderSummary;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOtp;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycReceipt;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycSimCardTypes;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;

public class EkycNumberReservedStepsGuestStateAdapter extends EkycStepsStateAdapterBase {

    /**
     * Supplied at construction and used only for the default-branch arguments.
     */
    private final Order order;

    public EkycNumberReservedStepsGuestStateAdapter(final FragmentActivity fragmentActivity,
                                                    int ekycSteps,
                                                    final Order order,
                                                    final IEkycActivity ekycActivity) {
        // The base class receives the activity, step count and callback source; this class keeps
        // only the Order.
        super(fragmentActivity, ekycSteps, ekycActivity);
        this.order = order;
    }

    @Override
    public Fragment createFragment(int position) {
        FragmentBase logicFragment;
        switch (position) {
            case 1:
                logicFragment = new FragmentEkycSimCardTypes(activityCallBack);
                break;
            case 2:
                logicFragment = new FragmentEkycDeliveryDetails(activityCallBack);
                break;
            case 3:
                logicFragment = new FragmentEkycOtp(activityCallBack);
                break;
            case 4:
                logicFragment = new FragmentEkycOrderSummary(activityCallBack);
                break;
            case 5:
                logicFragment = new FragmentEkycReceipt(activityCallBack);
                break;
            // Position 0 and any unmatched value, like 6 or -1, reach this branch, so they all
            // show the confirm-details page together with the Order bundle.
            default:
                logicFragment = new FragmentEkycConfirmDetails(activityCallBack);
                Bundle bundle = new Bundle();
                bundle.putParcelable("ORDER", order);
                logicFragment.setArguments(bundle);
        }
        // fragments are keyed by position as a long
        long key = position;
        // Clearing the key before storing leaves exactly one fragment per position; asking again
        // for position 1 swaps in a new SIM card type fragment.
        mapFragments.remove(key);
        mapFragments.put(key, logicFragment);
        return logicFragment;
    }

}
