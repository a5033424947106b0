/*
 * Base fragment for addon screens that opens an addon details bottom sheet and turns its callbacks
 * into follow-up screens. showAddonDetailsSheet builds a listener and hands it to the sheet. When
 * an activation or deactivation is requested, the listener records a pending request in DataAccess
 * and opens the success screen. When a request fails, it opens a failure screen with the error
 * text. When the prepaid balance is too low, it opens the recharge screen through
 * displayNotEnoughBalanceDialog. Subclasses must supply goToRechargeMyPrepaidLine.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.fragment;

import android.content.Intent;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.addons.ActivitySTCAddonsAddonFailed;
import com.selnenia.vivabahrain.feature.addons.revamp.ActivityAddonsSuccess;
import com.selnenia.vivabahrain.feature.addons.revamp.element.BottomSheetDialogAddonDetails;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.selnenia.vivabahrain.feature.mypackage.ActivityMyPackageRecharge;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentMethod;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.HashMap;

public abstract class FragmentAddonsBase extends FragmentBase {

    /**
     * Returns without showing anything if the fragment has no activity. isFromRestricted picks
     * displayRestricted over display, and selectedAttributes goes to the sheet unchanged.
     */
    protected void showAddonDetailsSheet(final StcAddon addon, final String msisdn, final boolean isPrepaid, final double prepaidBalanceF, final HashMap<String, String> selectedAttributes, final boolean isFromRestricted) {

        if(getActivity() == null) {
            return;
        }

        // The callbacks run after the sheet is shown, so each one that starts a screen checks
        // getActivity() again: the fragment may have been detached in the meantime.
        final BottomSheetDialogAddonDetails.IBottomSheetDialogAddonDetails listener = new BottomSheetDialogAddonDetails.IBottomSheetDialogAddonDetails() {
            @Override
            public void onNotEnoughPrepaidBalance() {
                displayNotEnoughBalanceDialog(addon, prepaidBalanceF, msisdn);
            }

            @Override
            public void onActivateRequested(StcAddon addon) {
                String cleanMsisdn = Environment.removeCodeFromMsisdn(msisdn);
                // The pending request is stored before the activity check, so it is recorded even
                // when no screen can be opened. The store gets the msisdn without its code, while
                // the intent below carries the msisdn as received.
                DataAccess.getInstance().addAddonPendingActivateRequest(cleanMsisdn, addon);

                if(getActivity() == null) {
                    return;
                }

                Intent addonSuccess = new Intent(getActivity(), ActivityAddonsSuccess.class);
                addonSuccess.putExtra("StcAddon", addon);
                addonSuccess.putExtra("MSISDN", msisdn);
                addonSuccess.putExtra("ACTIVATE", 1);
                // Started from the host activity, so the result goes to the activity rather than
                // this fragment. Activation and deactivation share one request code and differ
                // only in the ACTIVATE or DEACTIVATE extra.
                getActivity().startActivityForResult(addonSuccess, 2049);
            }

            @Override
            public void onDeActivateRequested(StcAddon addon) {
                String cleanMsisdn = Environment.removeCodeFromMsisdn(msisdn);
                DataAccess.getInstance().addAddonPendingDeActivateRequest(cleanMsisdn, addon);

                if(getActivity() == null) {
                    return;
                }

                Intent addonSuccess = new Intent(getActivity(), ActivityAddonsSuccess.class);
                addonSuccess.putExtra("StcAddon", addon);
                addonSuccess.putExtra("MSISDN", msisdn);
                addonSuccess.putExtra("DEACTIVATE", 1);
                getActivity().startActivityForResult(addonSuccess, 2049);

            }

            @Override
            public void onDeActivateRequestFailed(DataResult dataResult) {
                if(getActivity() == null) {
                    return;
                }

                Intent failure = new Intent(getActivity(), ActivitySTCAddonsAddonFailed.class);

                // An API error supplies both a title and a description. Any other failure sends
                // only the generic message as ERROR_DESC, with no ERROR_TITLE extra.
                if (dataResult.failedWithApiError()) {
                    failure.putExtra("ERROR_TITLE", dataResult.getApiError().errorTitle);
                    failure.putExtra("ERROR_DESC", dataResult.getApiError().errorBody);
                } else {
                    failure.putExtra("ERROR_DESC", dataResult.getMessage());
                }

                getActivity().startActivityForResult(failure, 2050);
            }

            @Override
            public void onActivateRequestFailed(DataResult dataResult) {
                if(getActivity() == null) {
                    return;
                }

                Intent failure = new Intent(getActivity(), ActivitySTCAddonsAddonFailed.class);

                if (dataResult.failedWithApiError()) {
                    failure.putExtra("ERROR_TITLE", dataResult.getApiError().errorTitle);
                    failure.putExtra("ERROR_DESC", dataResult.getApiError().errorBody);
                } else {
                    failure.putExtra("ERROR_DESC", dataResult.getMessage());
                }

                getActivity().startActivityForResult(failure, 2050);
            }

            @Override
            public void onDismissed() {

            }
        };

        // The cast requires the host activity to be an ActionBarActivityBase, or it throws
        // ClassCastException.
        BottomSheetDialogAddonDetails addonDetails = new BottomSheetDialogAddonDetails((ActionBarActivityBase) getActivity(), BottomSheetDialogAddonDetails.Source.ADDONS, msisdn, isPrepaid, prepaidBalanceF);
        if(isFromRestricted) {
            addonDetails.displayRestricted(getActivity() , addon, selectedAttributes, listener);
        } else {
            addonDetails.display(addon, selectedAttributes, listener);
        }

        // Analytics is skipped when the fragment has no context. Otherwise two events are sent:
        // one click event with the addon's display name, and one view event.
        if(getContext() != null) {
            Analytics.with(getContext()).track("ADD - Add on Clicked", new Properties().putValue("Add on name", addon.getDisplayName()));
            Analytics.with(getContext()).track("Add_On_Viewed");
        }
    }

    /**
     * Unlike the success and failure screens, this one is started from the fragment, so its result
     * comes back to the fragment. The payment source is sent as the enum ordinal, so the receiver
     * must read it by position in ActivityPaymentMethod.Source.
     */
    private void displayNotEnoughBalanceDialog(final StcAddon addon, final double prepaidBalance, final String msisdn) {

        if(getActivity() == null) {
            return;
        }

        Intent add = new Intent(getActivity(),ActivityMyPackageRecharge.class);
        add.putExtra("StcAddon", addon);
        add.putExtra(ActivityPaymentMethod.Source.class.getSimpleName(), ActivityPaymentMethod.Source.MY_PACKAGE_RECHARGE.ordinal());
        add.putExtra("AMOUNT","32.0");
        add.putExtra("MSISDN", msisdn);
        add.putExtra("PREPAID_BALANCE", prepaidBalance);
        startActivityForResult(add,2218);
    }

    /**
     * Hook each concrete addons fragment must implement; this class never calls it.
     */
    protected abstract void goToRechargeMyPrepaidLine();
}
