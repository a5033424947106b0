/*
 * Turns the eKYC3 device configuration screen into a shop step whose Continue button adds the
 * chosen device to the cart instead of advancing a step flow. Every cart, plan and upgrade request
 * here reads the parent's selection fields (sessionID, deviceOrder, selectedConfiguration,
 * selectedInstallmentOption, selectedColor, mapSelectedBundleColors, selectedPlan), so those must
 * be filled before Continue or an existing-plan action fires. Screens opened from here report back
 * through onActivityResult under request codes 2133 and 2180; the 2180 result carries the
 * early-termination device that this activity then adds to the cart. An API error -1002 from any
 * of the four cart adds opens a CPR update sheet that hands control to controllerIxrerex. A scroll
 * listener shows and hides a back-to-top button around a threshold read from resources.
 */
package com.selnenia.vivabahrain.feature.eshoponapp;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2LeadCreationSuccess;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimTypeCard;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3DeviceConfig;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.element.BottomSheetCprUpdate;
import com.selnenia.vivabahrain.feature.eshoponapp.element.SheetDeviceEsimActivation;
import com.selnenia.vivabahrain.feature.eshoponapp.existingplans.controller.UIControllerExistingPlans;
import com.selnenia.vivabahrain.feature.eshoponapp.existingplans.earlytermination.ActivityEtContracts;
import com.selnenia.vivabahrain.feature.eshoponapp.lib.ViewEoaDevicePlanSimtype;
import com.selnenia.vivabahrain.feature.eshoponapp.model.EoaUpgradeData;
import com.selnenia.vivabahrain.feature.eshoponapp.model.ExistingPlan;
import com.selnenia.vivabahrain.feature.ixrerex.controller.ControllerIxrerex;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

/**
 * Device configuration for the in-app shop, built on the eKYC3 screen. It adds a cart button with
 * a badge, a back-to-top button, existing-plan flows (upgrade, migrate, second device, early
 * termination) and a CPR update through Ixrerex.
 */
public class ActivityEoaDeviceConfig extends ActivityEkyc3DeviceConfig {
    /**
     * Scroll offset in pixels at which the back-to-top button toggles; 500 applies only until
     * initialize replaces it with the dimension resource.
     */
    private int backToTopThreshold = 500;
    /**
     * True while the button is hidden because the user is in the upper region; it makes the
     * listener post a show or hide once per threshold crossing instead of on every scroll event.
     */
    private boolean scrollingUp = true;

    /**
     * controllerIxrerex was built with this activity as context and listener, so it is reset here
     * before the parent's own teardown runs.
     */
    @Override
    protected void onDestroy() {
        controllerIxrerex.reset();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 20500 starts the CPR update only if grantResults is not empty and no entry
        // is denied. Other codes go to super.
        if (requestCode == 20500) {
            // Starts true only for a non-empty array, so an empty grantResults, which Android
            // delivers when the request is interrupted, counts as denied and nothing starts.
            boolean allPermissionsGranted = grantResults.length > 0;
            for (int gr : grantResults)
                if (gr != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }

            if (allPermissionsGranted) {
                // Uses the same arguments as the CPR update sheet actions in the cart methods
                // below, so granting the permissions starts the same update flow.
                controllerIxrerex.startUpdateCprProcess(this, sessionID, true, this);
            }

        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only a successful 2180 result carrying both ExistingPlan and TERMINATION_DEVICE_ID is
        // consumed here and skips super; a 2180 result without the device id falls through to
        // super like any other code.
        if (requestCode == 2180 && resultCode == RESULT_OK && data != null && data.hasExtra("ExistingPlan")) {
            ExistingPlan existingPlan = data.getParcelableExtra("ExistingPlan");
            if (data.hasExtra("TERMINATION_DEVICE_ID")) {
                // override starts false, so a clash with an item already in the cart is reported
                // first through processCartMixErrors, whose replace choice repeats this call with
                // true.
                addToCartWithDeviceTermination(existingPlan, data.getStringExtra("TERMINATION_DEVICE_ID"), false);
                return;
            }
        }
        // For 2133, a cancel clears the existing-plan selection and returns without calling super;
        // an OK result runs the branches below and then still reaches super.
        if (requestCode == 2133) {
            if (resultCode == RESULT_CANCELED) {
                unselectExistingPlan();
                return;
            }

            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("NEW_PLAN")) {
                    // NEW_PLAN is read only after its presence is checked; value 1 swaps the
                    // selection from the existing plan to a new mobile plan, and any other value
                    // leaves the screen as it is.
                    if (data.getIntExtra("NEW_PLAN", 0) == 1) {
                        unselectExistingPlan();
                        selectNewMobilePlan();
                    }
                } else if(data != null && data.hasExtra("ExistingPlan")){
                    // An OK result with ExistingPlan but no NEW_PLAN brings back the pay section
                    // that selectExistingPlan hid and enables Continue.
                    showPayForSelectExistingPlan();
                }
            }
        }
        // Reached for every result except the consumed 2180 case and a 2133 cancel, so the parent
        // still handles all of its own request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initialize() {
        // Runs first so the parent's layout and fields exist before they are restyled and wired
        // below.
        super.initialize();
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationIcon(R.drawable.ic_toolbar_back);
        findViewById(R.id.appBarLayout).setBackgroundResource(R.color.colorPrimary);
        // Hides the parent's step progress strip; this screen shows a cart icon in the toolbar
        // instead.
        findViewById(R.id.clStepProgress).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(ActivityEoaDeviceConfig.this, R.color.colorwhite));
        // The scroll listener and the back-to-top click work as a pair: scrolling past
        // backToTopThreshold shows the button, and clicking it animates nsvContent back to the
        // top.
        nsvContent.setOnScrollChangeListener(scrollChangeListener);
        findViewById(R.id.clBackToTop).setOnClickListener(clickListenerBackToTop);
        // The cart icon opens the cart with CAN_GO_BACK set, unlike the cart-mix continue path.
        findViewById(R.id.ivCart).setOnClickListener(clickListenerCart);
        findViewById(R.id.ivCart).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.txtContinue)).setText(R.string.eoa_device_config_addtocart);
        // Replaces the 500 default; getDimension returns pixels for the current screen density as
        // a float, and the cast truncates it, so 480.75 becomes 480.
        backToTopThreshold = (int) getResources().getDimension(R.dimen.eoa_back_to_top_threshold);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on every resume so the badge follows items added or removed while the cart
        // screen was on top.
        if (EoaDataHandler.getInstance().getCartPendingItems() > 0) {
            findViewById(R.id.ivCartItems).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ivCartItems).setVisibility(View.GONE);
        }
    }

    @Override
    protected void changeDevicePlan() {
        // Requires selectedInstallmentOption and selectedConfiguration to be set, since both are
        // dereferenced; selectedColor may be null. On success the loaded plans open the shop's
        // plan list under request 2151, and both error callbacks leave the screen as it is.
        Ekyc3DataHandler.getInstance().loadDevicePlans(sessionID, deviceOrder.getSelectedDevice().getProductId(),
                selectedInstallmentOption.getPerMonthAmount().toPlainString(), selectedInstallmentOption.getContractPartCode(),
                selectedConfiguration.getKeyForApis(), selectedColor == null ? null : selectedColor.getKey(), mapSelectedBundleColors, this, new Ekyc3DataHandler.IDataListener() {
                    @Override
                    public void onSuccess(Object data) {
                        openEkyc2ActivityGeneric(ActivityEoaDevicePlans.class, sessionID, (Ekyc2Data) data, 2151);
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onError(DataResult dataResult) {
                    }
                });
    }

    @Override
    protected void payContinue() {
        ViewEoaDevicePlanSimtype viewSimtype = viewPlan.findViewById(R.id.viewSimtype);

        // Stops to ask for an eSIM activation option only when all four hold: a new plan is
        // chosen, the SIM type is eSIM, the device supports eSIM auto-activation and the option is
        // still NA; every other case goes straight to the cart.
        if (selectedPlan != null && newPlan && viewSimtype.getType().equals(ViewEoaDevicePlanSimtype.SimType.ESIM) &&
                deviceOrder.getSelectedDevice().supportsAutoActivationEsim() && viewSimtype.getEsimOptionSelected().equals(SheetDeviceEsimActivation.Option.NA)) {
            displayEsimOptionSheet(SheetDeviceEsimActivation.Option.NA);
            return;
        }

        // override false, so an existing cart conflict is reported to the user before anything is
        // replaced.
        addToCart(false);
    }

    /**
     * Sends the device-selected event for a logged-in user; product name and SKU fall back to NA
     * when deviceOrder or its selected device is null, so the event can be sent before a device is
     * set.
     */
    @Override
    protected void segmentDeviceSelection(String paymentType, String planType) {
        //Trace Start
        Properties eventProperties = new Properties()
                .putValue("user_type", "login")
                .putValue("product_name", (deviceOrder != null && deviceOrder.getSelectedDevice() != null) ? deviceOrder.getSelectedDevice().getName() : "NA")
                .putValue("sku", (deviceOrder != null && deviceOrder.getSelectedDevice() != null) ? deviceOrder.getSelectedDevice().getProductId() : "NA")
                .putValue("payment_type", paymentType);

        // planType is optional; when it is null the event carries no plan_type key at all.
        if (planType != null)
            eventProperties.putValue("plan_type", planType);

        // Tracks through Segment and also writes a local trace line with the same event name.
        Analytics.with(this).track("eAPP - Device Selected", eventProperties);
        DataAccess.getInstance().writeTrace("USER: eAPP - Device Selected");
        //Trace End
    }

    @Override
    protected void selectExistingPlan() {
        // The existing-plan route is always recorded as monthly payment with plan type existing.
        segmentDeviceSelection("monthly", "existing");

        // Marks the existing-plan card as selected and removes its click listener, so a second tap
        // cannot start another load while this selection stands.
        clDeviceExistingPlan.findViewById(R.id.ivDeviceExistingPlanSelector).setVisibility(View.VISIBLE);
        clDeviceExistingPlan.findViewById(R.id.ivDeviceExistingPlanSelectorTick).setVisibility(View.VISIBLE);
        clDeviceExistingPlan.setBackgroundResource(R.drawable.shape_ekyc3_device_selectable_selected);
        clDeviceExistingPlan.setOnClickListener(null);

        // Pay stays hidden until a plan action returns; onActivityResult shows it again through
        // showPayForSelectExistingPlan.
        hidePay();

        // Loads the user's existing plans into viewExistingPlans. The first handler drives the
        // loading state and errors; the second maps each plan action to a cart add, an upgrade
        // plan load, a second-device add or the early-termination screen.
        new UIControllerExistingPlans(viewExistingPlans).loadExistingPlans(getLayoutInflater(), sessionID, deviceOrder,
                selectedInstallmentOption, selectedConfiguration, selectedColor, mapSelectedBundleColors, new IEkycApiHandler() {
                    @Override
                    public void onProgress() {
                        // Blocks every touch on the window while loading; onEndProgress must clear
                        // the flag, or the screen stays untouchable.
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        findViewById(R.id.txtDeviceExistingPlan).setVisibility(View.INVISIBLE);
                        findViewById(R.id.pbLoadingExistingPlans).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onEndProgress() {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        findViewById(R.id.txtDeviceExistingPlan).setVisibility(View.VISIBLE);
                        findViewById(R.id.pbLoadingExistingPlans).setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public <T> void onError(DataResult dataResult, Class<T> clazz, String methodName) {
                        // Any load error first reverts the existing-plan selection; the generic
                        // dialog appears only when neither base handler consumed the result.
                        unselectExistingPlan();

                        if (preProcessResult(dataResult) || processResultForFailure(dataResult))
                            return;

                        displayErrorDialog(R.string.err_generic);
                    }

                    @Override
                    public void onDataError() {
                        // A response that could not be read is treated the same way: selection
                        // reverted, generic dialog shown.
                        unselectExistingPlan();
                        displayErrorDialog(R.string.err_generic);
                    }
                }, new UIControllerExistingPlans.IUIControllerExistingPlans() {

                    @Override
                    public void onPlansLoaded(int nrPlans) {
                        // The first timing argument grows by 200 per plan and the second stays at
                        // 300, so 3 plans give 600 and 300.
                        scrollToBottom(viewExistingPlans, nrPlans * 200L, 300L);
                    }

                    @Override
                    public void onSelectPlanAndReplace(ExistingPlan existingPlan) {
                        // A plan already in the cart goes to the early-termination contracts in
                        // replace mode only when termination is allowed and
                        // supportsInstallmentTermination is above 0; otherwise the cart item is
                        // replaced directly with override true.
                        if (existingPlan.isErrorAlreadyInCart() && existingPlan.isAllowTermination() && existingPlan.supportsInstallmentTermination() > 0) {
                            openEarlyTerminationContracts(existingPlan, true);
                        } else {
                            addToCart(existingPlan, true);
                        }
                    }

                    @Override
                    public void onSelectPlanAndReplaceMigrate(ExistingPlan existingPlan) {
                        // Both replace variants load upgrade plans with override true, so the
                        // upgrade screen is told to replace the existing cart item.
                        loadUpgradePlans(existingPlan, true);
                    }

                    @Override
                    public void onSelectPlanAndReplaceUpgrade(ExistingPlan existingPlan) {
                        loadUpgradePlans(existingPlan, true);
                    }

                    @Override
                    public void onMigrate(ExistingPlan existingPlan) {
                        // Plain migrate, upgrade and second-device upgrade all load the same
                        // upgrade plans without override.
                        loadUpgradePlans(existingPlan, false);
                    }

                    @Override
                    public void onUpgrade(ExistingPlan existingPlan) {
                        loadUpgradePlans(existingPlan, false);
                    }

                    @Override
                    public void onSecondDeviceUpgrade(ExistingPlan existingPlan) {
                        loadUpgradePlans(existingPlan, false);
                    }

                    @Override
                    public void onSecondDevice(ExistingPlan existingPlan) {
                        // Adds the device against this plan's number as a second device, without
                        // override.
                        selectSecondDevice(existingPlan);
                    }

                    @Override
                    public void onSelectPlan(ExistingPlan existingPlan) {
                        // Adds without override, so a clash with the cart is reported before
                        // anything is replaced.
                        addToCart(existingPlan, false);
                    }

                    @Override
                    public void onRevertToNewPlan() {
                        // Reuses the new-plan card's click listener with that card as the view,
                        // exactly as if the user had tapped it.
                        clickListenerNewPlan.onClick(cldeviceNewPlan);
                    }

                    @Override
                    public void onEarlyTermination(ExistingPlan existingPlan) {
                        openEarlyTerminationContracts(existingPlan, false);
                    }
                }
        );
    }

    @Override
    protected void displayPaymentOptions(boolean scroll) {
        // The parent is always called with false so it never scrolls; the scroll, if asked for,
        // happens once at the end after the error view is set up.
        super.displayPaymentOptions(false);

        viewPayment.setVisibility(View.VISIBLE);

        // Hidden on every call so an error from an earlier configuration does not linger; it is
        // shown again below only when the eligibility check fails.
        viewPayment.findViewById(R.id.viewCprError).setVisibility(View.GONE);

        // The eligibility check applies only when the chosen storage configuration offers
        // installment options; full-price-only configurations skip it.
        if (!selectedConfiguration.getInstallmentOptions().isEmpty()) {
            clDeviceInstallment.setVisibility(View.VISIBLE);
            // An invalid eligibility on the device is replaced with the homepage data's
            // eligibility before it is read; this changes the device object held by deviceOrder.
            if (!deviceOrder.getSelectedDevice().getUserElligibility().isValid()) {
                deviceOrder.getSelectedDevice().setUserElligibility(EoaDataHandler.getInstance().getEoaHomepageData().getUserElligibility());
            }
            // A CPR error or a reached device limit dims the installment option to 30% opacity,
            // disables it and shows the error view with its reason.
            if (deviceOrder.getSelectedDevice().getUserElligibility().isCprErrorReturned() || deviceOrder.getSelectedDevice().isElligibilityMaxDevicesReached(selectedConfiguration)) {
                clDeviceInstallment.setAlpha(0.3f);
                clDeviceInstallment.setEnabled(false);
                View viewError = viewPayment.findViewById(R.id.viewCprError);
                viewError.setVisibility(View.VISIBLE);
                TextView txtDescription = viewError.findViewById(R.id.txtDescription);

                // Statuses are tested in order and the first match wins, so a user both
                // blacklisted and suspended sees only the blacklisted text; only the final
                // fallback also swaps the icon.
                if (deviceOrder.getSelectedDevice().getUserElligibility().isBlackListed()) {
                    txtDescription.setText(getExistingPlanMessage(R.string.ep_cpr_elligibility_error_blacklisted, R.string.ep_cpr_elligibility_error_blacklisted_bold));
                } else if (deviceOrder.getSelectedDevice().getUserElligibility().isLMRA()) {
                    txtDescription.setText(getExistingPlanMessage(R.string.ep_cpr_elligibility_error_lmra_exit, R.string.ep_cpr_elligibility_error_lmra_exit_bold));
                } else if (deviceOrder.getSelectedDevice().getUserElligibility().isSuspended()) {
                    txtDescription.setText(getExistingPlanMessage(R.string.ep_cpr_elligibility_error_suspended, R.string.ep_cpr_elligibility_error_suspended_bold));
                } else if (deviceOrder.getSelectedDevice().getUserElligibility().isWriteStopOff()) {
                    txtDescription.setText(getExistingPlanMessage(R.string.ep_cpr_elligibility_error_write_off, R.string.ep_cpr_elligibility_error_write_off_bold));
                } else {
                    ImageView ivIcon = viewError.findViewById(R.id.ivIcon);
                    ivIcon.setImageResource(R.drawable.ic_existing_plan_elligibility_error);

                    txtDescription.setText(getExistingPlanMessage(R.string.ep_cpr_elligibility_error_rrp, R.string.ep_cpr_elligibility_error_rrp_bold));
                }
            }
        }

        if (scroll) {
            scrollToBottom(viewPayment);
        }
    }

    /**
     * Bolds the first bold.length() characters of the message, so each message string must start
     * with its bold string; with message "Your CPR is blacklisted." and bold "Your CPR",
     * characters 0 to 8 become bold. A bold string longer than the message makes setSpan throw.
     */
    private SpannableString getExistingPlanMessage(int msgResId, int boldResId) {
        String message = getString(msgResId);
        String bold = getString(boldResId);
        final SpannableString content = new SpannableString(message);
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, bold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return content;
    }

    @Override
    protected void unselectNewMobilePlanOnSelectExisting() {
        // Clears the new-plan selection, then hides the selected-plan view 500 ms later on the
        // shared handler.
        unselectNewMobilePlan();

        handler.postDelayed(() -> viewPlan.findViewById(R.id.viewSelectedPlan).setVisibility(View.GONE), 500);
    }

    @Override
    public <T> void onError(DataResult dataResult, Class<T> clazz, String methodName) {
        // If the base pre-processing consumes the result, nothing else runs.
        if (preProcessResult(dataResult))
            return;

        // A result that did not fail still ends here with the generic dialog. Failed results skip
        // processResultForFailure for the "updateCPR" call, for API error -1002, and for the
        // eSIM, self-activation and early-termination "already used" cases. methodName must be
        // non-null, because equalsIgnoreCase is called on it.
        if (!dataResult.failed()) {
            displayErrorDialog(R.string.err_generic);

        } else if (!methodName.equalsIgnoreCase("updateCPR") &&
                !(dataResult.failedWithApiError() && dataResult.getApiError().errorCode == -1002) &&
                !dataResult.isEsimAlreadyUsed() &&
                !dataResult.isSelfActivationAlreadyUsed() && !dataResult.isEarlyTerminationAlreadyUsed()) {
            //no need to trigger for update CPR
            processResultForFailure(dataResult);
        }
    }

    /**
     * Created during construction with this activity as context. A successful Ixrerex check retries
     * the new-plan addToCart without override. Lead creation submits the manual details first and
     * opens the success step only in the submit callback.
     */
    protected final ControllerIxrerex controllerIxrerex = ControllerIxrerex.getInstance(this, new ControllerIxrerex.IControllerIxrerex() {
        @Override
        public void onFailWithRootedDevice() {

        }

        @Override
        public void onFailWithVpnConnected() {

        }

        @Override
        public void onIxrerexSuccess(Ekyc2SumSubInfo response) {
            addToCart(false);
        }

        @Override
        public void onMigrationIxrerexSuccess(Ekyc2SumSubInfo response, String house, String road, String block, String floor, String city, String email) {

        }

        @Override
        public void onLeadCreation(String fullName, String contactNumber, String email) {
            submitManualDetails(null, fullName, contactNumber, email, () -> {
                openEkyc2ActivityStep(ActivityEkyc2LeadCreationSuccess.class, 2105);
            });
        }

        @Override
        public void onCancelLeadCreation() {

        }

        @Override
        public void onError(DataResult dataResult) {

        }

        @Override
        public void onTokenRetrieved(String userId, String kycToken) {

        }
    });

    /**
     * Adds the device with a new plan or no plan. override true replaces a clashing cart item,
     * false lets the server report it. The selection fields are copied into deviceOrder only on
     * success, so a failed add leaves deviceOrder untouched.
     */
    protected void addToCart(boolean override) {
        ViewEoaDevicePlanSimtype viewSimtype = viewPlan.findViewById(R.id.viewSimtype);

        SimTypeCard simTypeCard;
        // The SIM type code is 2 for eSIM and 0 for anything else.
        if (viewSimtype.getType().equals(ViewEoaDevicePlanSimtype.SimType.ESIM))
            simTypeCard = new SimTypeCard(2);
        else
            simTypeCard = new SimTypeCard(0);

        // Nullable parts: the contract code only for a SimPostpaidPlan, installment amounts and
        // code only when an installment is chosen, colour and plan code only when set; the eSIM
        // option travels as its enum ordinal.
        Ekyc3DataHandler.getInstance().addToCart(sessionID, deviceOrder.getSelectedDevice().getProductId(),
                (selectedPlan instanceof SimPostpaidPlan) ? ((SimPostpaidPlan) selectedPlan).getContractPartCode() : null,
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getPerMonthAmountStr(),
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getUpFrontAmountStr(),
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getContractPartCode(), selectedConfiguration.getKeyForApis(),
                selectedColor == null ? null : selectedColor.getKey(), mapSelectedBundleColors, selectedPlan != null ? selectedPlan.getPlanPartCode() : null,
                selectedNumber, simTypeCard.getSimTypeCode(), viewEoaDevicePlanSimtype.getEsimOptionSelected().ordinal(), override, this, new Ekyc3DataHandler.IDataListener() {
                    @Override
                    public void onSuccess(Object data) {
                        // Copied after the server accepted the add, so the cart screen opened
                        // under 2127 receives exactly what was sent.
                        deviceOrder.setSelectedStorage(selectedConfiguration);
                        deviceOrder.setSelectedColor(selectedColor);
                        deviceOrder.fillMapSelectedBundleColors(mapSelectedBundleColors);
                        deviceOrder.setSelectedInstallment(selectedInstallmentOption);
                        deviceOrder.setSelectedNumber(selectedNumber);
                        deviceOrder.setSelectedNumberDuration(selectedNumberDuration);
                        deviceOrder.setSelectedPlan(selectedPlan);
                        deviceOrder.setSimCardType(simTypeCard);
                        deviceOrder.setEsimOptionSelected(viewEoaDevicePlanSimtype.getEsimOptionSelected());

                        ecomSegmentDeviceAdd("", deviceOrder.getSelectedDevice());
                        openEkyc3ActivityStep(ActivityEoaCart.class, deviceOrder, 2127);
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onError(DataResult dataResult) {

                        // Error -1002 offers the CPR update sheet; its action starts the Ixrerex
                        // update, whose success callback retries this add without override.
                        if (dataResult.failedWithApiError() && dataResult.getApiError().errorCode == -1002) {
                            new BottomSheetCprUpdate(ActivityEoaDeviceConfig.this).display(() -> {
                                controllerIxrerex.startUpdateCprProcess(ActivityEoaDeviceConfig.this, sessionID, true, ActivityEoaDeviceConfig.this);
                            });
                        }

                        // Cart-mix errors let the user either keep the cart as it is, which opens
                        // it without CAN_GO_BACK, or replace the clashing item by retrying with
                        // override true.
                        processCartMixErrors(dataResult, new Ekyc2ActivityBase.ICartMixError() {
                            @Override
                            public void onContinue() {
                                openCart(false);
                            }

                            @Override
                            public void onReplace() {
                                addToCart(true);
                            }
                        });
                    }
                });
    }

    @Override
    protected void segmentAddToCart() {
        // Any exception while building the event, such as an empty category list at get(0) or a
        // missing device, is only traced, so analytics cannot break the add flow.
        try {
            Properties eventProperties = new Properties()
                    .putValue("user_type", "login")
                    .putValue("product_name", deviceOrder.getSelectedDevice().getName())
                    .putValue("sku", deviceOrder.getSelectedDevice().getProductId())
                    .putValue("storage", selectedConfiguration.getDisplayValue())
                    .putValue("brand", deviceOrder.getSelectedDevice().getManufacturer())
                    .putValue("category", deviceOrder.getSelectedDevice().getCategoryIds().get(0))
                    .putValue("payment_type", selectedInstallmentOption == null ? "full" : "monthly");

            // Full payment reports the retail price under full_price; installments report the
            // monthly charge under MRC; only one of the two keys is ever sent.
            if (selectedInstallmentOption == null)
                eventProperties.putValue("full_price", selectedConfiguration.getRetailPriceStr());
            else
                eventProperties.putValue("MRC", selectedInstallmentOption.getPerMonthAmountStr());
            if (selectedColor != null)
                eventProperties.putValue("color", selectedColor.getDisplayValue());

            Analytics.with(this).track("eAPP - Product Added", eventProperties);
            DataAccess.getInstance().writeTrace("USER: eAPP - Product Added");
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }
    }

    /**
     * Opens the cart under request 2127 with an empty DeviceOrder, so no new item travels with it;
     * canGoBack true, from the cart icon, adds CAN_GO_BACK, while the cart-mix continue path
     * leaves it out.
     */
    protected void openCart(boolean canGoBack) {
        Intent intent = new Intent(this, ActivityEoaCart.class);
        if (canGoBack) {
            intent.putExtra("CAN_GO_BACK", true);
        }

        DeviceOrder deviceOrder = new DeviceOrder();

        openEkyc3ActivityStep(intent, deviceOrder, 2127);
    }

    private void showPayForSelectExistingPlan() {
        showPay();
        enableContinueButton();
    }

    private void showBackToTop() {
        findViewById(R.id.clBackToTop).setVisibility(View.VISIBLE);
    }

    private void hideBackToTop() {
        findViewById(R.id.clBackToTop).setVisibility(View.GONE);
    }

    private void scrollToTop() {
        // Posted so the animation starts after pending layout; it animates scrollY to 0 over 375
        // ms instead of jumping.
        nsvContent.post(() -> {
            ObjectAnimator animationUp = ObjectAnimator.ofInt(nsvContent, "scrollY", 0);
            animationUp.setDuration(375);
            animationUp.start();
        });
    }

    private final View.OnClickListener clickListenerCart = view -> openCart(true);

    /**
     * Up-scrolls hide the button once scrollY is at or below the threshold; down-scrolls,
     * including an unchanged Y, show it once scrollY reaches the threshold. With 500: scrolling
     * down to 520 shows it once, scrolling back up to 480 hides it once. View changes are posted
     * to the handler.
     */
    private final NestedScrollView.OnScrollChangeListener scrollChangeListener = (nestedScrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> {
        if (oldScrollY > scrollY) {
            if (!scrollingUp && scrollY <= backToTopThreshold) {
                scrollingUp = true;
                handler.post(this::hideBackToTop);
            }
        } else if (scrollingUp && scrollY >= backToTopThreshold) {
            scrollingUp = false;
            handler.post(this::showBackToTop);
        }
    };

    private final View.OnClickListener clickListenerBackToTop = view -> {
        scrollToTop();
    };

    /**
     * Adds the device against an existing line identified only by its MSISDN; the plan code and
     * number slots are sent as null. On success the cart opens with a fresh DeviceOrder and
     * haltOrder runs.
     */
    private void addToCart(ExistingPlan existingPlan, boolean override) {
        EoaDataHandler.getInstance().addEoaDeviceWithExistingPlanToCart(sessionID, deviceOrder.getSelectedDevice().getProductId(),
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getPerMonthAmountStr(),
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getUpFrontAmountStr(),
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getContractPartCode(),
                null,
                selectedConfiguration.getKeyForApis(), selectedColor != null ? selectedColor.getKey() : null,
                mapSelectedBundleColors, null, existingPlan.getMsisdn(), override,
                this, new Ekyc3DataHandler.IDataListener() {

                    @Override
                    public void onSuccess(Object data) {

                        ecomSegmentDeviceAddWithExistingPlan("", deviceOrder.getSelectedDevice());

                        openEkyc3ActivityStep(ActivityEoaCart.class, new DeviceOrder(), 2127);
                        haltOrder();
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onError(DataResult dataResult) {

                        // Error -1002 hands the plan to controllerIxrerex with false before the
                        // CPR update starts, then returns so no cart-mix handling follows.
                        if (dataResult.failedWithApiError() && dataResult.getApiError().errorCode == -1002) {
                            new BottomSheetCprUpdate(ActivityEoaDeviceConfig.this).display(() -> {
                                //set existing plan to controller
                                controllerIxrerex.setExistingPlan(existingPlan, false);
                                controllerIxrerex.startUpdateCprProcess(ActivityEoaDeviceConfig.this, sessionID, true, ActivityEoaDeviceConfig.this);
                            });

                            return;
                        }

                        processCartMixErrors(dataResult, new Ekyc2ActivityBase.ICartMixError() {
                            @Override
                            public void onContinue() {
                                openCart(false);
                            }

                            @Override
                            public void onReplace() {
                                // Replace retries the same existing-plan add with override true.
                                addToCart(existingPlan, true);
                            }
                        });
                    }
                });
    }

    /**
     * Same request as the existing-plan add, but also sends deviceId, the device returned by the
     * early-termination contracts screen under 2180.
     */
    private void addToCartWithDeviceTermination(ExistingPlan existingPlan, String deviceId, boolean override) {
        EoaDataHandler.getInstance().addEoaDeviceWithExistingPlanAndDeviceTerminationToCart(sessionID, deviceId, deviceOrder.getSelectedDevice().getProductId(),
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getPerMonthAmountStr(),
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getUpFrontAmountStr(),
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getContractPartCode(),
                null,
                selectedConfiguration.getKeyForApis(), selectedColor != null ? selectedColor.getKey() : null,
                mapSelectedBundleColors, null, existingPlan.getMsisdn(), override,
                this, new Ekyc3DataHandler.IDataListener() {

                    @Override
                    public void onSuccess(Object data) {

                        ecomSegmentDeviceAddWithExistingPlan("", deviceOrder.getSelectedDevice());

                        openEkyc3ActivityStep(ActivityEoaCart.class, new DeviceOrder(), 2127);
                        haltOrder();
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onError(DataResult dataResult) {

                        if (dataResult.failedWithApiError() && dataResult.getApiError().errorCode == -1002) {
                            new BottomSheetCprUpdate(ActivityEoaDeviceConfig.this).display(() -> {
                                //set existing plan to controller
                                controllerIxrerex.setExistingPlan(existingPlan, false);
                                controllerIxrerex.startUpdateCprProcess(ActivityEoaDeviceConfig.this, sessionID, true, ActivityEoaDeviceConfig.this);
                            });

                            return;
                        }

                        processCartMixErrors(dataResult, new Ekyc2ActivityBase.ICartMixError() {
                            @Override
                            public void onContinue() {
                                openCart(false);
                            }

                            @Override
                            public void onReplace() {
                                // Replace retries with the same device id and override true.
                                addToCartWithDeviceTermination(existingPlan, deviceId, true);
                            }
                        });
                    }
                });
    }

    /**
     * Sends the same request as the existing-plan add; the second-device route differs in what it
     * passes to the controller before a CPR update.
     */
    private void addToCartAsSecondDevice(ExistingPlan existingPlan, boolean override) {
        EoaDataHandler.getInstance().addEoaDeviceWithExistingPlanToCart(sessionID, deviceOrder.getSelectedDevice().getProductId(),
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getPerMonthAmountStr(),
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getUpFrontAmountStr(),
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getContractPartCode(),
                null,
                selectedConfiguration.getKeyForApis(), selectedColor != null ? selectedColor.getKey() : null,
                mapSelectedBundleColors, null, existingPlan.getMsisdn(), override,
                this, new Ekyc3DataHandler.IDataListener() {

                    @Override
                    public void onSuccess(Object data) {

                        ecomSegmentDeviceAddWithExistingPlan("", deviceOrder.getSelectedDevice());

                        openEkyc3ActivityStep(ActivityEoaCart.class, new DeviceOrder(), 2127);
                        haltOrder();
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onError(DataResult dataResult) {

                        // The only change from the plain existing-plan add: setExistingPlan
                        // receives true here.
                        if (dataResult.failedWithApiError() && dataResult.getApiError().errorCode == -1002) {
                            new BottomSheetCprUpdate(ActivityEoaDeviceConfig.this).display(() -> {
                                //set existing plan to controller
                                controllerIxrerex.setExistingPlan(existingPlan, true);
                                controllerIxrerex.startUpdateCprProcess(ActivityEoaDeviceConfig.this, sessionID, true, ActivityEoaDeviceConfig.this);
                            });

                            return;
                        }

                        processCartMixErrors(dataResult, new Ekyc2ActivityBase.ICartMixError() {
                            @Override
                            public void onContinue() {
                                openCart(false);
                            }

                            @Override
                            public void onReplace() {
                                // Replace retries through the plain existing-plan add with
                                // override true.
                                addToCart(existingPlan, true);
                            }
                        });
                    }
                });

    }

    private void selectSecondDevice(ExistingPlan existingPlan) {
        addToCartAsSecondDevice(existingPlan, false);
    }

    /**
     * Fetches upgrade or migration plans for this line and opens the upgrade screen under request
     * 2134, with the line, the installment and all device selections; OVERRIDE travels as 1 or 0.
     * Both error callbacks leave the screen as it is.
     */
    private void loadUpgradePlans(ExistingPlan existingPlan, boolean override) {
        EoaDataHandler.getInstance().getEoaUpgradePlans(sessionID, deviceOrder.getSelectedDevice().getProductId(),
                selectedInstallmentOption != null ? selectedInstallmentOption.getContractPartCode() : null,
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getPerMonthAmountStr(),
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getUpFrontAmountStr(),
                selectedConfiguration.getKeyForApis(), selectedColor != null ? selectedColor.getKey() : null,
                mapSelectedBundleColors, existingPlan.getMsisdn(), this, new Ekyc3DataHandler.IDataListener() {
                    @Override
                    public void onSuccess(Object data) {
                        EoaUpgradeData eoaUpgradeData = (EoaUpgradeData) data;

                        Intent intent = new Intent(ActivityEoaDeviceConfig.this, ActivityEoaUpgradePlans.class);

                        intent.putExtra("EoaUpgradeData", eoaUpgradeData);
                        intent.putExtra("ExistingPlan", existingPlan);
                        intent.putExtra("InstallmentOption", selectedInstallmentOption);
                        // The colour travels as its key only here, while the early-termination
                        // intent passes the whole colour object.
                        intent.putExtra("SELECTED_COLOR", (selectedColor == null ? null : selectedColor.getKey()));
                        intent.putExtra("BUNDLE_SELECTED_COLORS", mapSelectedBundleColors);
                        intent.putExtra("SELECTED_STORAGE", selectedConfiguration.getKeyForApis());
                        intent.putExtra("OVERRIDE", override ? 1 : 0);

                        openEkyc3ActivityStep(intent, deviceOrder, 2134);
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onError(DataResult dataResult) {

                    }
                });

    }

    /**
     * Passes the full selection objects plus REPLACE_ITEM as 1 or 0; the screen answers under
     * 2180, which onActivityResult turns into an add with the chosen termination device.
     */
    private void openEarlyTerminationContracts(ExistingPlan existingPlan, boolean replaceItem) {
        Intent intent = new Intent(this, ActivityEtContracts.class);

        intent.putExtra("ExistingPlan", existingPlan);
        intent.putExtra("SELECTED_INSTALLMENT_OPTION", selectedInstallmentOption);
        intent.putExtra("SELECTED_CONFIGURATION", selectedConfiguration);
        intent.putExtra("SELECTED_COLOR", selectedColor);
        intent.putExtra("MAP_SELECTED_BUNDLE_COLORS", mapSelectedBundleColors);
        intent.putExtra("REPLACE_ITEM", replaceItem ? 1 : 0);

        openEkyc3ActivityStep(intent, deviceOrder, 2180);
    }

    /**
     * Each of the three Segment property builders adds user_id, taken from vivaProfile's Base64
     * username, on top of the parent's properties.
     */
    @Override
    protected Properties getEcomSegmentDevice(String listType, String headerTitle, String contract, double price, String paymentTerm, Device device) {
        Properties properties = super.getEcomSegmentDevice(listType, headerTitle, contract, price, paymentTerm, device);
        properties.putValue("user_id", vivaProfile.getBase64Username());
        return properties;
    }

    @Override
    protected Properties getEcomSegmentDeviceWithPlanAdd(String listType, String planVariant, String deviceVariant, String deviceRepayPeriod, double devicePrice, String devicePriceType, Device device, Ekyc2Plan ekyc2Plan) {
        Properties properties = super.getEcomSegmentDeviceWithPlanAdd(listType, planVariant, deviceVariant, deviceRepayPeriod, devicePrice, devicePriceType, device, ekyc2Plan);
        properties.putValue("user_id", vivaProfile.getBase64Username());
        return properties;
    }

    @Override
    protected Properties getEcomSegmentDeviceNoPlanAdd(String listType, String planVariant, String deviceVariant, String deviceRepayPeriod, double devicePrice, String devicePriceType, Device device) {
        Properties properties = super.getEcomSegmentDeviceNoPlanAdd(listType, planVariant, deviceVariant, deviceRepayPeriod, devicePrice, devicePriceType, device);
        properties.putValue("user_id", vivaProfile.getBase64Username());
        return properties;
    }

    /**
     * add Segment product added with existing plan
     */
    protected void ecomSegmentDeviceAddWithExistingPlan(String context, Device device) {
        // Without a device no event is sent.
        if (device == null)
            return;

        try {
            // The variant joins storage and colour, so storage "128 GB" and colour "Black" give
            // "128 GB - Black"; the dash appears only when both exist. The repay period and price
            // come from selectedInstallmentOption, and any exception is only traced.
            Properties properties1 = getEcomSegmentDeviceNoPlanAdd(context, "existing", (selectedConfiguration != null ? selectedConfiguration.getDisplayValue() : "") +
                    (selectedColor != null ? ((selectedConfiguration != null ? " - " : "") + selectedColor.getDisplayValue()) : ""), String.valueOf(selectedInstallmentOption.getPeriodInMonths()),
                    selectedInstallmentOption.getPerMonthAmount().doubleValue(), "installment", device);
            // The full JSON payload is written to the trace only when Environment.LOGGING is on.
            if (Environment.LOGGING)
                DataAccess.getInstance().writeTrace("Product Added\n" + properties1.toJsonObject().toString());
            Analytics.with(this).track("Product Added", properties1);
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }
    }
}
