/*
 * Opens the add-on details bottom sheet and turns its callbacks into screen changes. An activate
 * or deactivate request is first recorded as pending in DataAccess, keyed by the MSISDN with its
 * code removed, and then opens the success screen. A failed request opens the failure screen with
 * either the API error title and body or the plain message. A low prepaid balance opens the
 * recharge screen, and subclasses decide how to reach their own prepaid recharge through
 * goToRechargeMyPrepaidLine.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.fragment;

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

public abstract class FragmentAddonsBase extends FragmentBase
{
    /**
     * isPrepaid and prepaidBalance are handed to the sheet, which decides when to report a low
     * balance. The analytics events are sent after the sheet is displayed, and only when a context
     * is available.
     */
    protected void showAddonDetailsSheet(StcAddon addon, String msisdn, boolean isPrepaid, double prepaidBalance, HashMap<String, String>  mapBenefitsIcons)
    {
        if(getActivity() == null)
            return;

        new BottomSheetDialogAddonDetails(
                (ActionBarActivityBase)getActivity(),
                BottomSheetDialogAddonDetails.Source.ADDONS,
                msisdn,
                isPrepaid,
                prepaidBalance)
                .display(addon, mapBenefitsIcons, new BottomSheetDialogAddonDetails.IBottomSheetDialogAddonDetails()
                {
                    @Override
                    public void onDismissed() {

                    }

                    @Override
                    public void onNotEnoughPrepaidBalance() {

                        // Reuses the balance, add-on and MSISDN this sheet was opened with.
                        displayNotEnoughBalanceDialog(prepaidBalance, addon, msisdn);
                    }

                    @Override
                    public void onActivateRequested(StcAddon addon) {

                        // The pending request is recorded before the activity check, so it is
                        // stored even if the fragment has since detached.
                        DataAccess.getInstance().addAddonPendingActivateRequest(Environment.removeCodeFromMsisdn(msisdn), addon);

                        if(getActivity() == null)
                            return;

                        Intent intent = new Intent(getActivity(), ActivityAddonsSuccess.class);
                        intent.putExtra("StcAddon", addon);
                        intent.putExtra("MSISDN", msisdn);
                        intent.putExtra("ACTIVATE", 1);
                        // Started from the activity rather than the fragment, so the result for
                        // 2049 goes to the activity's onActivityResult.
                        getActivity().startActivityForResult(intent, 2049);
                    }

                    @Override
                    public void onDeActivateRequested(StcAddon addon) {

                        DataAccess.getInstance().addAddonPendingDeActivateRequest(Environment.removeCodeFromMsisdn(msisdn), addon);

                        if(getActivity() == null)
                            return;

                        Intent intent = new Intent(getActivity(), ActivityAddonsSuccess.class);
                        intent.putExtra("StcAddon", addon);
                        intent.putExtra("MSISDN", msisdn);
                        intent.putExtra("DEACTIVATE", 1);
                        getActivity().startActivityForResult(intent, 2049);
                    }

                    @Override
                    public void onDeActivateRequestFailed(DataResult dataResult)
                    {
                        if(getActivity() == null)
                            return;

                        Intent intent = new Intent(getActivity(), ActivitySTCAddonsAddonFailed.class);

                        // Only an API error supplies a title; other failures pass their message as
                        // the description alone.
                        if(dataResult.failedWithApiError())
                        {
                            intent.putExtra("ERROR_TITLE", dataResult.getApiError().errorTitle);
                            intent.putExtra("ERROR_DESC", dataResult.getApiError().errorBody);
                        }
                        else
                        {
                            intent.putExtra("ERROR_DESC", dataResult.getMessage());
                        }

                        getActivity().startActivityForResult(intent, 2050);
                    }

                    @Override
                    public void onActivateRequestFailed(DataResult dataResult)
                    {
                        if(getActivity() == null)
                            return;

                        Intent intent = new Intent(getActivity(), ActivitySTCAddonsAddonFailed.class);

                        if(dataResult.failedWithApiError())
                        {
                            intent.putExtra("ERROR_TITLE", dataResult.getApiError().errorTitle);
                            intent.putExtra("ERROR_DESC", dataResult.getApiError().errorBody);
                        }
                        else
                        {
                            intent.putExtra("ERROR_DESC", dataResult.getMessage());
                        }

                        getActivity().startActivityForResult(intent, 2050);
                    }
                });

        if(getContext() != null)
        {
            Analytics.with(getContext()).track("ADD - Add on Clicked", new Properties().putValue("Add on name", addon.getDisplayName()));
            Analytics.with(getContext()).track("Add_On_Viewed");
        }
    }

    /**
     * Despite the name, this launches the recharge activity rather than a dialog. The payment
     * source is passed as an enum ordinal, and the activity is started from the fragment with
     * request code 2218.
     */
    private void displayNotEnoughBalanceDialog(double prepaidBalance, StcAddon currentBundle, String selectedMsisdn)
    {
        if(getActivity() == null)
            return;

        Intent intent = new Intent(getActivity(), ActivityMyPackageRecharge.class);
        intent.putExtra("StcAddon", currentBundle);
        intent.putExtra(ActivityPaymentMethod.Source.class.getSimpleName(), ActivityPaymentMethod.Source.MY_PACKAGE_RECHARGE.ordinal());
        intent.putExtra("AMOUNT", "32.0");
        intent.putExtra("MSISDN", selectedMsisdn);
        intent.putExtra("PREPAID_BALANCE", prepaidBalance);
        startActivityForResult(intent, 2218);
    }

    /**
     * Subclasses route the user to recharging their prepaid line, for example through a parent
     * fragment.
     */
    protected abstract void goToRechargeMyPrepaidLine();
}
