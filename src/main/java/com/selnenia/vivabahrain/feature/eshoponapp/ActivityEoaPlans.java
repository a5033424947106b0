/*
 * Lists the plans for the logged-in e-shop flow, reusing the eKYC plan screen and adding a cart
 * icon and its own navigation and analytics. A plan tap goes through getPlanDetailsClicked. Data
 * and HBB plans go to the base's recommended-number loading, which leads to reserveBBNumber and
 * then onBBNumberConfirmed. Voice plans go to delivery, the advance-option sheet or the numbers
 * screen. The reservation methods do the network call on a new thread and post results back
 * through handler, so every view change runs on the main thread. The isLoading flag, set by
 * displayLoading and hideLoading, keeps onResume from showing the cart while loading is on screen.
 */
package com.selnenia.vivabahrain.feature.eshoponapp;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2Plans;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogDataPlanSelection;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPrepaidPlan;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.element.SheetPrepaidPlanAdvance;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityESimIaDelivery;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityEsimIaAlmostDoneIdentity;
import com.selnenia.vivabahrain.feature.home5gbb.ActivityEoaHbbRouters;
import com.selnenia.vivabahrain.feature.mbb4g.ActivityEoaMbbFreeRouters;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivityEoaPlans extends ActivityEkyc2Plans {

    @Override
    protected void onPreInitialize() {
        // The base runs first so the toolbar and views exist before they are restyled for the
        // e-shop look.
        super.onPreInitialize();
        //Set custom toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        //change background color
        findViewById(R.id.appBarLayout).setBackgroundResource(R.color.colorPrimary);
        // hide the step progress
        findViewById(R.id.clStepProgress).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colorwhite));

    }

    @Override
    protected void initialize() {
        super.initialize();
        // clickListenerCart is a field initializer, so it is already set when initialize runs.
        findViewById(R.id.ivCart).setOnClickListener(clickListenerCart);
        findViewById(R.id.ivCart).setVisibility(View.VISIBLE);
    }

    @Override
    protected void segmentScreenView(SimOrder.LineType lineType) {
        // The screen name comes from simOrder's line type. Line types other than postpaid and
        // prepaid send no screen event.
        if (simOrder.getLineType().equals(SimOrder.LineType.POSTPAID)) {
            Analytics.with(this).screen("Viewed PostpaidPlans Screen");
        } else if (simOrder.getLineType().equals(SimOrder.LineType.PREPAID)) {
            Analytics.with(this).screen("Viewed PrepaidPlans Screen");
        }
    }

    /**
     * True between displayLoading and hideLoading. onResume reads it so that returning to the
     * screen mid-request does not show the cart over the loading state.
     */
    private boolean isLoading = false;

    @Override
    protected void onResume() {
        super.onResume();
        if(!isLoading) {
            findViewById(R.id.ivCart).setVisibility(View.VISIBLE);
            // The badge follows the pending count: 0 hides it, and 1 or more shows it.
            if (EoaDataHandler.getInstance().getCartPendingItems() > 0) {
                findViewById(R.id.ivCartItems).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ivCartItems).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void displayLoading() {
        super.displayLoading();
        isLoading = true;
        // Both cart views are hidden while loading, and hideLoading restores them.
        findViewById(R.id.ivCart).setVisibility(View.GONE);
        findViewById(R.id.ivCartItems).setVisibility(View.GONE);
    }

    @Override
    protected void hideLoading() {
        super.hideLoading();
        isLoading = false;
        findViewById(R.id.ivCart).setVisibility(View.VISIBLE);
        // This is the same badge rule as onResume, applied once loading ends.
        if (EoaDataHandler.getInstance().getCartPendingItems() > 0) {
            findViewById(R.id.ivCartItems).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ivCartItems).setVisibility(View.GONE);
        }
    }

    @Override
    protected Ekyc2ActivityBase.Flow getFlow() {
        return Ekyc2ActivityBase.Flow.LOGGED_IN_PLAN_ONLY;
    }

    @Override
    protected int getCurrentStep() {
        // Returns 0 until the order has a SIM type and a line type, 2 when the number was chosen
        // before the plan, and 1 otherwise.
        if (simOrder == null || simOrder.getSimType() == null || simOrder.getLineType() == null) {
            return 0;
        }

        if (isNumberFirstFlowPath()) {
            return 2;
        }
        return 1;
    }


    @Override
    protected void segmentEventLoad(String planType) {
        Properties properties = new Properties()
                .putValue("user_type", "login")
                .putValue("service_type", planType);

        String serviceCategory = null;
        // Only VOICE counts as "Voice", and any other non-null SIM type is reported as
        // "Broadband". A missing order or SIM type falls through to "NA".
        if(simOrder != null && simOrder.getSimType() != null) {
            if(simOrder.getSimType().equals(SimOrder.SimType.VOICE)) {
                serviceCategory = "Voice";
            } else {
                serviceCategory = "Broadband";
            }
        }
        if(serviceCategory == null) {
            serviceCategory = "NA";
        }
        properties.putValue("service_category", serviceCategory);

        // The match ignores case, so "Postpaid" also adds contract_duration.
        if (planType != null && planType.equalsIgnoreCase("postpaid")) {
            String selectedCategory = getPostpaidPlanSelectedFilter(this.selectedCategory);
            String contractDuration = null;
            if (selectedCategory != null) {
                // The filter value is a month count as text. "0" becomes "No contract", "12"
                // becomes "12 month contract", and no filter (null) becomes "All plans".
                if (selectedCategory.equals("0")) {
                    contractDuration = "No contract";
                } else {
                    contractDuration = selectedCategory + " month contract";
                }
            }
            if (contractDuration == null) {
                contractDuration = "All plans";
            }

            properties.putValue("contract_duration", contractDuration);
        }

        Analytics.with(this).track("eAPP - Plan Listing Viewed", properties);
        DataAccess.getInstance().writeTrace("USER: eAPP - Plan Listing Viewed");
    }

    @Override
    protected void onBBNumberConfirmed(Ekyc2Plan plan, ParseProvider.Ekyc2RecommendedNumber recommendedNumber) {
        // The plan and number are stored in simOrder before navigating, so the next screen reads
        // them from the order.
        simOrder.setPlan(plan);
        simOrder.setSelectedNumber(recommendedNumber.recommendedNumber);
        simOrder.setSelectedNumberDuration(recommendedNumber.duration);
        // HBB is checked before the 4G MBB test, and every other type falls to the SIM branches.
        // getSimType() must be non-null here.
        if (simOrder.getSimType().equals(SimOrder.SimType.HBB)) {
            openEkyc2ActivityStep(ActivityEoaHbbRouters.class, 2154);
        } else if (simOrder.is4gMbb()) {
            openEkyc2ActivityStep(ActivityEoaMbbFreeRouters.class, 2190);
        } else {
            if (simOrder.getFlowPath().equals(SimOrder.FlowPath.ACTIVATE_SIM)) {
                // Activating an existing SIM uses the physical card type from ekyc2Data and skips
                // delivery.
                simOrder.setSimCardType(ekyc2Data.getPhysicalSimCardType());
                openEkyc2ActivityStep(ActivityEsimIaAlmostDoneIdentity.class, 2182);
            } else {
                //Choose Delivery
                openEkyc2ActivityStep(ActivityESimIaDelivery.class, 2181);
            }
        }
    }

    @Override
    protected void onDisplayPrepaidAdvanceOptions(SimPrepaidPlan plan) {
        // simOrder is changed only inside the selection callback, so the plan and its advance
        // option are recorded together just before the numbers screen opens.
        new SheetPrepaidPlanAdvance(this, plan.getAdvanceOptions()).display(advanceOption -> {
            simOrder.setPlan(plan);
            simOrder.setPrepaidPlanAdvance(advanceOption);
            openEkyc2ActivityStep(ActivityEoaNumbers.class, 2130);
        });
    }

    @Override
    protected void getPlanDetailsClicked(Ekyc2Plan plan) {
        if (plan == null) {
            return;
        }

        // A missing session ID is taken from the homepage data. If neither exists, the tap is
        // dropped with no navigation and no analytics event.
        if (simOrder.getSessionID() == null) {
            if ((EoaDataHandler.getInstance().getEoaHomepageData() != null)) {
                simOrder.setSessionID(EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());
            } else {
                return;
            }
        }

        // Broadband plans need a recommended number reserved first; the base's
        // loadBBRecommendedNumber starts that.
        if (simOrder.getSimType().equals(SimOrder.SimType.DATA) || simOrder.getSimType().equals(SimOrder.SimType.HBB)) {
            loadBBRecommendedNumber(plan);
        } else {
            if (isNumberFirstFlowPath()) {
                // In the number-first path, the number and its category were picked earlier, so
                // they are copied into the order together with the plan.
                simOrder.setPlan(plan);
                simOrder.setSelectedNumber(preSelectedNumber);
                simOrder.setSelectedNumberDuration(preSelectedNumberDuration);
                simOrder.setSelectedNumberCategory(preSelectedNumberCategoryName);
                simOrder.setSelectedNumberCategoryId(preSelectedNumberCategoryId);
                //Choose Delivery
                openEkyc2ActivityStep(ActivityESimIaDelivery.class, 2181);
            } else {

                if (simOrder.isPrepaidVoice()) {
                    //check if there is additional options inside the plan
                    if (plan.hasAdvanceOptions()) {
                        // Prepaid voice plans that offer advance options are cast to
                        // SimPrepaidPlan here. The plan is recorded only once an option is picked
                        // in the sheet.
                        onDisplayPrepaidAdvanceOptions((SimPrepaidPlan) plan);
                    } else {
                        simOrder.setPlan(plan);
                        openEkyc2ActivityStep(ActivityEoaNumbers.class, 2130);
                    }
                } else {
                    simOrder.setPlan(plan);
                    openEkyc2ActivityStep(ActivityEoaNumbers.class, 2130);
                }
            }
        }
        // This runs in every branch that passes the session check, including when only the
        // advance-option sheet was opened.
        ecomSegmentPlanClicked(plan);
    }

    @Override
    protected void reserveBBNumber(Ekyc2Plan plan, ParseProvider.Ekyc2RecommendedNumber recommendedNumber, boolean replace) {
        //reserve number
        new Thread(() -> {
            // Postpaid plans also send their contract part code, and all other plans use the
            // prepaid reservation call.
            DataResult dataResult = plan instanceof SimPostpaidPlan ? DataAccess.getInstance().reserveEkyc2NumberNative(sessionID, plan.getPlanPartCode(), ((SimPostpaidPlan) plan).getContractPartCode(), recommendedNumber.recommendedNumber, null, replace, true)
                    : DataAccess.getInstance().reserveEkycNumberNative(sessionID, plan.getPlanPartCode(), recommendedNumber.recommendedNumber, null, replace, true);

            // The result is posted back to the main thread because the views and the next screens
            // can only be touched there.
            handler.post(() -> {
                // hideLoading runs before any error page or navigation, so the cart icon and badge
                // are restored whatever the outcome.
                hideLoading();
                if (dataResult.failed()) {
                    // Eligibility errors show the API error title and body when present. Otherwise
                    // they show the plain message, and an empty or missing message gives an error
                    // page with no text.
                    if (dataResult.isElligibilityError()) {
                        if (dataResult.failedWithApiError()) {
                            openEkyc2ErrorPage(dataResult.getApiError().errorTitle, dataResult.getApiError().errorBody);
                        } else {
                            if (dataResult.getMessage() != null && !dataResult.getMessage().isEmpty()) {
                                openEkyc2ErrorPage(null, dataResult.getMessage());
                            } else {
                                openEkyc2ErrorPage(null, null);
                            }
                        }
                        return;
                    }
                    // processCartMixErrors returning false means the error was not a cart mix
                    // case, which leads to the plan-selection sheet below.
                    if (!processCartMixErrors(dataResult, new Ekyc2ActivityBase.ICartMixError() {
                        @Override
                        public void onContinue() {
                            openCart(false);
                        }

                        @Override
                        public void onReplace() {
                            // The same reservation is retried with replace=true, with the same
                            // plan and number.
                            reserveBBNumber(plan, recommendedNumber, true);
                        }
                    })) {
                        BottomSheetDialogDataPlanSelection sheet = new BottomSheetDialogDataPlanSelection(this);
                        sheet.display(plan.getName(), new BottomSheetDialogDataPlanSelection.IBottomSheetDialogDataPlanSelection() {
                            @Override
                            public void onContinue(ParseProvider.Ekyc2RecommendedNumber ekycRecommendedNumber) {
                                // Continuing ignores the number passed in and restarts the whole
                                // plan tap, which loads a fresh recommended number.
                                getPlanDetailsClicked(plan);
                            }

                            @Override
                            public void onDismissed() {

                            }

                            @Override
                            public void onEligibilityError(DataResult dataResult) {

                            }
                        });
                    }
                } else {
                    // The reservation succeeded, so the order is filled in and the next step
                    // opens.
                    onBBNumberConfirmed(plan, recommendedNumber);
                }
            });
        }).start();
    }

    @Override
    protected void reserveSelfActivationSimNumberForPrepaidData(Ekyc2Plan planObj, String number, String simSelfActivationCode, String simSelfActivationSimNumber, boolean replace, Ekyc2ActivityBase.IResultListener listener) {
        // displayLoading runs on the calling thread before the request starts, and the posted
        // result always calls hideLoading.
        displayLoading();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().reserveEkycNumberSelfActivationSimNative(sessionID, planObj.getPlanPartCode(), number, null, simSelfActivationCode, simSelfActivationSimNumber, replace, true);
            handler.post(() -> {
                hideLoading();
                // A true result from preProcessResult means the base already handled the outcome,
                // and nothing else is done.
                if (!preProcessResult(dataResult)) {
                    if (!dataResult.failed()) {
                        listener.onSuccess();
                        // The event uses the plan already held in simOrder, not planObj.
                        ecomSegmentProductAdded(simOrder.getPlan(), null);
                    } else {
                        if (dataResult.isElligibilityError()) {
                            if (dataResult.failedWithApiError()) {
                                openEkyc2ErrorPage(dataResult.getApiError().errorTitle, dataResult.getApiError().errorBody);
                            } else {
                                if (dataResult.getMessage() != null && !dataResult.getMessage().isEmpty()) {
                                    openEkyc2ErrorPage(null, dataResult.getMessage());
                                } else {
                                    openEkyc2ErrorPage(null, null);
                                }
                            }
                            return;
                        }
                        // If the failure is a cart mix case, the user can continue to the cart or
                        // retry with replace=true. Any other failure shows the reservation-failed
                        // dialog.
                        if (!processCartMixErrors(dataResult, new Ekyc2ActivityBase.ICartMixError() {
                            @Override
                            public void onContinue() {
                                openCart(false);
                            }

                            @Override
                            public void onReplace() {
                                reserveSelfActivationSimNumberForPrepaidData(planObj, number, simSelfActivationCode, simSelfActivationSimNumber, true, listener);
                            }
                        })) {
                            displayErrorDialog(R.string.err_ekyc_reservefailed);
                        }
                    }
                }
            });
        }).start();
    }

    //Cart Implementation
    private void openCart(boolean inAppFlow) {
        Intent intent = new Intent(this, ActivityEoaCart.class);
        // The cart icon passes true. The cart-mix "continue" path passes false, so the cart is
        // opened as the flow's next step instead of something to back out of.
        intent.putExtra("CAN_GO_BACK", inAppFlow);
        // The cart opens with a new, empty DeviceOrder.
        openEkyc3ActivityStep(intent, new DeviceOrder(), 2127);
    }

    private final View.OnClickListener clickListenerCart = v -> openCart(true);
}
