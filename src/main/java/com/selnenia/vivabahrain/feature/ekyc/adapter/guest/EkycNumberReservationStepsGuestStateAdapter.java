/*
 * Builds the page fragments for a guest eKYC flow that opens on number selection. It then
 * continues through detail confirmation, SIM card type, delivery details, OTP, order summary and
 * receipt at positions 1 to 6. createFragment gives each fragment the inherited activityCallBack
 * and replaces the entry for that position in the shared mapFragments. The Order reaches only the
 * default-branch fragment, bundled under "ORDER"; later steps are built without it.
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
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycNumbers;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOrderSummary;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOtp;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycReceipt;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycSimCardTypes;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;

public class EkycNumberReservationStepsGuestStateAdapter extends EkycStepsStateAdapterBase {

    /**
     * Held only so the default branch can bundle it; no other position reads it.
     */
    private final Order order;

    public EkycNumberReservationStepsGuestStateAdapter(final FragmentActivity fragmentActivity,
                                                       int ekycSteps,
                                                       final Order order,
                                                       final IEkycActivity ekycActivity) {
        // ekycSteps is handed to the base class only; the switch below matches positions against
        // fixed cases and does not check them against that count.
        super(fragmentActivity, ekycSteps, ekycActivity);
        this.order = order;
    }

    @Override
    public Fragment createFragment(int position) {
        FragmentBase logicFragment;
        switch (position) {
            case 1:
                logicFragment = new FragmentEkycConfirmDetails(activityCallBack);
                break;
            case 2:
                logicFragment = new FragmentEkycSimCardTypes(activityCallBack);
                break;
            case 3:
                logicFragment = new FragmentEkycDeliveryDetails(activityCallBack);
                break;
            case 4:
                logicFragment = new FragmentEkycOtp(activityCallBack);
                break;
            case 5:
                logicFragment = new FragmentEkycOrderSummary(activityCallBack);
                break;
            case 6:
                logicFragment = new FragmentEkycReceipt(activityCallBack);
                break;
            // Position 0 and every value outside 1 to 6, for example 9, land here and produce a
            // numbers page that carries the Order.
            default:
                logicFragment = new FragmentEkycNumbers(activityCallBack);
                Bundle bundle = new Bundle();
                bundle.putParcelable("ORDER", order);
                logicFragment.setArguments(bundle);
        }
        // fragments are keyed by position as a long
        long key = position;
        // Removing and then putting under the same key means a recreated page, say position 4
        // (OTP), replaces the earlier fragment stored under 4 instead of sitting alongside it.
        mapFragments.remove(key);
        mapFragments.put(key, logicFragment);
        return logicFragment;
    }

}
