/*
 * Builds every page of the full guest eKYC flow, in this order: get started, SIM types, plans,
 * numbers, confirm details, SIM card types, delivery details, OTP, order summary and receipt, at
 * positions 0 to 9. createFragment makes a new fragment each call, passes it the activityCallBack
 * inherited from the base class and records it in the shared mapFragments under its position. No
 * fragment here is given arguments; unlike the shorter guest adapters, this one takes no Order.
 */
package com.selnenia.vivabahrain.feature.ekyc.adapter.guest;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.base.EkycStepsStateAdapterBase;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycConfirmDetails;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycDeliveryDetails;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycGetStarted;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycNumbers;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOrderSummary;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOtp;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycPlans;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycReceipt;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycSimCardTypes;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycSimTypes;

public class EkycStepsGuestStateAdapter extends EkycStepsStateAdapterBase {

    public EkycStepsGuestStateAdapter(final FragmentActivity fragmentActivity,
                                      int ekycSteps,
                                      final IEkycActivity ekycActivity) {
        // Only the activity, step count and callback source are needed, and all of them go
        // straight to the base class.
        super(fragmentActivity, ekycSteps, ekycActivity);
    }

    @Override
    public Fragment createFragment(int position) {
        FragmentBase logicFragment;
        switch (position) {
            // Cases 1 to 9 map one position to one fragment class; for example, position 3 yields
            // a numbers page and position 8 an order summary page.
            case 1:
                logicFragment = new FragmentEkycSimTypes(activityCallBack);
                break;
            case 2:
                logicFragment = new FragmentEkycPlans(activityCallBack);
                break;
            case 3:
                logicFragment = new FragmentEkycNumbers(activityCallBack);
                break;
            case 4:
                logicFragment = new FragmentEkycConfirmDetails(activityCallBack);
                break;
            case 5:
                logicFragment = new FragmentEkycSimCardTypes(activityCallBack);
                break;
            case 6:
                logicFragment = new FragmentEkycDeliveryDetails(activityCallBack);
                break;
            case 7:
                logicFragment = new FragmentEkycOtp(activityCallBack);
                break;
            case 8:
                logicFragment = new FragmentEkycOrderSummary(activityCallBack);
                break;
            case 9:
                logicFragment = new FragmentEkycReceipt(activityCallBack);
                break;
            // Position 0 and any value outside 1 to 9, such as 10 or -1, build the get-started
            // page, so a bad index falls back to the first step.
            default:
                // Built with the callback alone; no Bundle is attached, unlike the default pages
                // of the other guest adapters.
                logicFragment = new FragmentEkycGetStarted(activityCallBack);
        }
        // fragments are keyed by position as a long
        long key = position;
        // Requesting position 7 twice leaves only the newer OTP fragment under key 7, because the
        // old entry is removed before the new one is stored.
        mapFragments.remove(key);
        mapFragments.put(key, logicFragment);
        return logicFragment;
    }

}
