/*
 * Shows the customer's existing plans in a pager so that the chosen device can be added to the
 * cart against one of them, upgraded through a new plan, or bought as a second device. The
 * installment, colour, bundle colours and storage come from intent extras read in onPostCreate,
 * and every cart and upgrade request sends them unchanged. A cart add that fails with -1002 offers
 * a CPR update. controllerIxrerex keeps the plan and the second-device flag, and onIxrerexSuccess
 * repeats the same add. Other cart errors go to processCartMixErrors, where Continue opens the
 * cart and Replace repeats the add with override true.
 */
package com.selnenia.vivabahrain.feature.eshoponapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2LeadCreationSuccess;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceColor;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.ekyc3.model.InstallmentOption;
import com.selnenia.vivabahrain.feature.eshoponapp.adapter.AdapterEoaExistingPlans;
import com.selnenia.vivabahrain.feature.eshoponapp.base.EoaActivityBase;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.element.BottomSheetCprUpdate;
import com.selnenia.vivabahrain.feature.eshoponapp.element.BottomSheetDialogSecondDevice;
import com.selnenia.vivabahrain.feature.eshoponapp.model.EoaUpgradeData;
import com.selnenia.vivabahrain.feature.eshoponapp.model.ExistingPlan;
import com.selnenia.vivabahrain.feature.ixrerex.controller.ControllerIxrerex;
import com.selnenia.vivabahrain.lib.ViewPagerWrapContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ActivityEoaExistingPlans extends EoaActivityBase {

    /**
     * Built in the field initializer with this activity as context and listener. Only
     * onIxrerexSuccess and onLeadCreation do anything here. The rooted-device, VPN, token, error,
     * migration and lead-cancel callbacks are empty, so those outcomes leave this screen as it is.
     */
    private final ControllerIxrerex controllerIxrerex = ControllerIxrerex.getInstance(this, new ControllerIxrerex.IControllerIxrerex() {
        @Override
        public void onIxrerexSuccess(Ekyc2SumSubInfo sumSubInfo) {
            // The plan and second-device flag come from setExistingPlan before the CPR update
            // started. This resumes the cart add that failed with -1002, always with override
            // false.
            if (controllerIxrerex.isSecondDevice()){
                addToCartAsSecondDevice(controllerIxrerex.getExistingPlan(), false);
            } else{
                addToCart(controllerIxrerex.getExistingPlan(), false);
            }
        }

        @Override
        public void onMigrationIxrerexSuccess(Ekyc2SumSubInfo sumSubInfo, String house, String road, String block,
                                            String floor, String city, String email) {

        }

        @Override
        public void onFailWithRootedDevice() {}

        @Override
        public void onFailWithVpnConnected() {}

        @Override
        public void onTokenRetrieved(String userId, String kycToken) {}

        @Override
        public void onError(DataResult result) {}

        @Override
        public void onLeadCreation(String fullName, String contactNumber, String email) {
            // The first argument is passed as null. Once the details are submitted, the callback
            // opens the lead-creation success step with request code 2105.
            submitManualDetails(null, fullName, contactNumber, email,
                    () -> openEkyc2ActivityStep(ActivityEkyc2LeadCreationSuccess.class, 2105));
        }

        @Override
        public void onCancelLeadCreation() {}
    });

    /**
     * Receives the pager's plan actions. Upgrade and migrade take the same path through
     * loadUpgradePlans. Open-cart passes goBack true, so the cart gets CAN_GO_BACK. Selecting a
     * plan always starts with override false.
     */
    private final AdapterEoaExistingPlans.IExistingPlanListener planListener
            = new AdapterEoaExistingPlans.IExistingPlanListener() {
        @Override
        public void onSelectExistingPlan(ExistingPlan plan) {
            addToCart(plan, false);
        }

        @Override
        public void onUpgradeToPlan(ExistingPlan plan) {
            loadUpgradePlans(plan);
        }

        @Override
        public void onMigradeToPlan(ExistingPlan plan) {
            loadUpgradePlans(plan);
        }

        @Override
        public void onSelectSecondDevice(ExistingPlan plan) {
            selectSecondDevice(plan);
        }

        @Override
        public void onOpenCart() {
            openCart(true);
        }

    };


    /**
     * These five fields are set only from intent extras in onPostCreate, and any of them may be
     * null if its extra is absent. When selectedInstallment is null, each request sends null for
     * the per-month amount, the upfront amount and the contract code.
     */
    private HashMap<String, DeviceColor> mapSelectedBundleColors;
    private ArrayList<ExistingPlan> existingPlans;
    private InstallmentOption selectedInstallment;
    private String selectedColor;
    private String selectedStorage;
    /**
     * Matched in onRequestPermissionsResult. Results for any other request code go to the base
     * class.
     */
    private static final int PERMISSIONS_CALL_PHONE_REQUEST_CODE = 20500;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case PERMISSIONS_CALL_PHONE_REQUEST_CODE:
                // Any denied permission stops here without starting the CPR update. An empty
                // grantResults array (interrupted request) stops here as well.
                if (grantResults.length == 0) {
                    return;
                }
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                // Reached only when every result is granted. The CPR update then starts with the
                // current sessionID and this activity as its listener.
                controllerIxrerex.startUpdateCprProcess(this, sessionID, true, this);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        // The controller is reset before the base class tears the activity down.
        controllerIxrerex.reset();
        super.onDestroy();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_eoa_existingplans;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.eoa_existingplan_title;
    }

    @Override
    protected void onPostCreate() {
        // Only the presence of ExistingPlanLIST is checked. The remaining extras are read without
        // checks and may come back null. Without the list a non-recoverable error dialog appears,
        // and its action halts the order.
        if (getIntent() != null && getIntent().hasExtra("ExistingPlanLIST")) {
            existingPlans = getIntent().getParcelableArrayListExtra("ExistingPlanLIST");
            selectedInstallment = getIntent().getParcelableExtra("InstallmentOption");
            selectedColor = getIntent().getStringExtra("COLOR");
            mapSelectedBundleColors = (HashMap<String, DeviceColor>) getIntent().getSerializableExtra("BUNDLE_SELECTED_COLORS");
            selectedStorage = getIntent().getStringExtra("STORAGE");
        } else {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, () -> haltOrder());
        }

        // initialize runs in both branches, so the toolbar is set up even behind the error dialog.
        // displayPlans is skipped when the list is missing.
        initialize();
        if (existingPlans != null) {
            displayPlans(existingPlans);
        }
    }

    @Override
    public <T> void onError(DataResult result, Class<T> type, String requestName) {
        // The checks run in a fixed order. preProcessResult may consume the result first. After
        // that, -1002 is silent, a result that did not fail shows the generic error, and updateCPR
        // failures are silent. Only then does the generic failure handling run.
        if(preProcessResult(result)) return;

        // -1002 is handled by the CPR update flow
        if(result.failedWithApiError() && result.getApiError().errorCode == -1002){
            return;
        }

        if(!result.failed()) {
            displayErrorDialog(R.string.err_generic);
            return;
        }
        if(requestName.equalsIgnoreCase("updateCPR"))return;

        // Failures flagged as eSIM, self-activation or early termination already used skip
        // processResultForFailure.
        if(!result.isEsimAlreadyUsed() && !result.isSelfActivationAlreadyUsed() && !result.isEarlyTerminationAlreadyUsed())
            processResultForFailure(result);
    }

    protected void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        TextView txtToolbarTitle = findViewById(R.id.txtToolbarTitle);
        txtToolbarTitle.setTextColor(ContextCompat.getColor(ActivityEoaExistingPlans.this, R.color.colorwhite));
        // The notice starts hidden, and only displayPlans can make it visible.
        findViewById(R.id.llNotEligible).setVisibility(View.GONE);

    }

    private void displayPlans(ArrayList<ExistingPlan> existingPlans) {

        // The list is reversed in place, and this is the same object as the existingPlans field.
        // The pager is then moved to the last index so that the original first plan appears first.
        // Example: A,B,C becomes C,B,A, and setCurrentItem(2) shows A.
        if (Environment.isRTL(this)) {
            Collections.reverse(existingPlans);
        }

        AdapterEoaExistingPlans adapter = new AdapterEoaExistingPlans(this, existingPlans, planListener);
        ViewPagerWrapContent vpPlans = findViewById(R.id.vpPlans);
        // A negative margin of generic_padding_10 overlaps neighbouring pages by that amount. The
        // offscreen limit keeps up to five pages on each side alive.
        vpPlans.setPageMargin(-(int) getResources().getDimension(R.dimen.generic_padding_10));
        vpPlans.setOffscreenPageLimit(5);
        vpPlans.setAdapter(adapter);
        if (Environment.isRTL(this) && existingPlans.size() > 0)
            vpPlans.setCurrentItem(existingPlans.size() - 1);
        // Show the "not eligible" notice only when every plan has an error and no upgrades
        for (ExistingPlan plan : existingPlans) {
            // Returns at the first plan with no error text (null or empty) or with at least one
            // upgrade. Example: a plan with error "x" and no upgrades, followed by one with error
            // "y" and one upgrade, returns on the second plan and the notice stays hidden. An
            // empty list never enters the loop, so the notice is shown.
            if ((plan.getError() == null || plan.getError().length() == 0) || plan.getPlanUpgrades().size() > 0) {
                return;
            }
        }
        findViewById(R.id.llNotEligible).setVisibility(View.VISIBLE);
    }

    /**
     * Sends the selected device's product id, the installment strings, storage, colour and bundle
     * colours, plus the plan's MSISDN. Two of the arguments are always null. deviceOrder must
     * already hold a selected device, or the call fails before any request is made.
     */
    private void addToCart(ExistingPlan plan, boolean override) {
        EoaDataHandler.getInstance().addEoaDeviceWithExistingPlanToCart(sessionID,
                deviceOrder.getSelectedDevice().getProductId(),
                selectedInstallment == null ? null : selectedInstallment.getPerMonthAmountStr(),
                selectedInstallment == null ? null : selectedInstallment.getUpFrontAmountStr(),
                selectedInstallment == null ? null : selectedInstallment.getContractPartCode(),
                null,
                selectedStorage,
                selectedColor,
                mapSelectedBundleColors,
                null,
                plan.getMsisdn(),
                override, this, new Ekyc3DataHandler.IDataListener() {
                    @Override
                    public void onSuccess(Object data) {
                        // On success the cart step opens with a fresh DeviceOrder and request code
                        // 2127, and the order is halted afterwards.
                        openEkyc3ActivityStep(ActivityEoaCart.class, new DeviceOrder(), 2127);
                        haltOrder();
                    }

                    @Override
                    public void onError(DataResult result) {
                        // -1002 starts the CPR update. The plan is stored with second-device false
                        // so that onIxrerexSuccess retries through addToCart.
                        if(result.failedWithApiError() && result.getApiError().errorCode == -1002) {
                            new BottomSheetCprUpdate(ActivityEoaExistingPlans.this).display(() -> {
                                controllerIxrerex.setExistingPlan(plan, false);
                                controllerIxrerex.startUpdateCprProcess(ActivityEoaExistingPlans.this, sessionID, true, ActivityEoaExistingPlans.this);
                            });
                        } else {
                            processCartMixErrors(result, new Ekyc2ActivityBase.ICartMixError() {
                                @Override
                                public void onContinue() {
                                    openCart(false);
                                }

                                @Override
                                public void onReplace() {
                                    // Replace retries the same plan with override true.
                                    addToCart(plan, true);
                                }
                            });
                        }

                    }

                    // A failure without a DataResult is ignored, so nothing is shown to the user.
                    @Override
                    public void onError() { }
                });
    }

    /**
     * Sends the same request as addToCart. The second-device path differs only in where it comes
     * back to: the -1002 flag is true and Replace retries through this method.
     */
    private void addToCartAsSecondDevice(ExistingPlan plan, boolean override) {
        EoaDataHandler.getInstance().addEoaDeviceWithExistingPlanToCart(sessionID,
                deviceOrder.getSelectedDevice().getProductId(),
                selectedInstallment == null ? null : selectedInstallment.getPerMonthAmountStr(),
                selectedInstallment == null ? null : selectedInstallment.getUpFrontAmountStr(),
                selectedInstallment == null ? null : selectedInstallment.getContractPartCode(),
                null,
                selectedStorage,
                selectedColor,
                mapSelectedBundleColors,
                null,
                plan.getMsisdn(),
                override,
                this, new Ekyc3DataHandler.IDataListener() {
                    @Override
                    public void onSuccess(Object data) {
                        openEkyc3ActivityStep(ActivityEoaCart.class, new DeviceOrder(), 2127);
                        haltOrder();
                    }

                    @Override
                    public void onError(DataResult result) {
                        if(result.failedWithApiError() && result.getApiError().errorCode == -1002) {
                            new BottomSheetCprUpdate(ActivityEoaExistingPlans.this).display(() -> {
                                // Storing true makes onIxrerexSuccess resume through
                                // addToCartAsSecondDevice, not addToCart.
                                controllerIxrerex.setExistingPlan(plan, true);
                                controllerIxrerex.startUpdateCprProcess(ActivityEoaExistingPlans.this, sessionID, true, ActivityEoaExistingPlans.this);
                            });
                        } else {
                            processCartMixErrors(result, new Ekyc2ActivityBase.ICartMixError() {
                                @Override
                                public void onContinue() {
                                    openCart(false);
                                }

                                @Override
                                public void onReplace() {
                                    addToCartAsSecondDevice(plan, true);
                                }
                            });
                        }

                    }

                    @Override
                    public void onError() { }
                });
    }


    /**
     * Sends the contract code before the two amounts, which is a different argument order from the
     * cart calls. Both onError callbacks are empty, so a failed lookup leaves the user on this
     * screen without a message from this listener.
     */
    private void loadUpgradePlans(ExistingPlan plan) {
        EoaDataHandler.getInstance().getEoaUpgradePlans(sessionID,
                deviceOrder.getSelectedDevice().getProductId(),
                selectedInstallment == null ? null : selectedInstallment.getContractPartCode(),
                selectedInstallment == null ? null : selectedInstallment.getPerMonthAmountStr(),
                selectedInstallment == null ? null : selectedInstallment.getUpFrontAmountStr(),
                selectedStorage,
                selectedColor,
                mapSelectedBundleColors,
                plan.getMsisdn(),
                this,
                new Ekyc3DataHandler.IDataListener() {
                    @Override
                    public void onSuccess(Object data) {
                        // The data is cast without a check, so any other type would throw
                        // ClassCastException.
                        EoaUpgradeData eoaUpgradeData = (EoaUpgradeData) data;
                        Intent intent = new Intent(ActivityEoaExistingPlans.this, ActivityEoaUpgradePlans.class);
                        intent.putExtra("EoaUpgradeData", eoaUpgradeData);
                        intent.putExtra("ExistingPlan", plan);
                        intent.putExtra("InstallmentOption", selectedInstallment);
                        // The keys here are SELECTED_COLOR and SELECTED_STORAGE, which differ from
                        // the COLOR and STORAGE keys this activity reads.
                        intent.putExtra("SELECTED_COLOR", selectedColor);
                        intent.putExtra("BUNDLE_SELECTED_COLORS", mapSelectedBundleColors);
                        intent.putExtra("SELECTED_STORAGE", selectedStorage);
                        // Passes the current deviceOrder with request code 2134. Every cart
                        // opening passes a new DeviceOrder instead.
                        openEkyc3ActivityStep(intent,
                                deviceOrder,
                                2134);
                    }

                    @Override
                    public void onError(DataResult result) {}

                    @Override
                    public void onError() {}
                });
    }

    /**
     * goBack is true only from the pager's open-cart action. Continue after a cart-mix error
     * passes false, so CAN_GO_BACK is left out.
     */
    private void openCart(boolean goBack) {
        Intent intent = new Intent(this, ActivityEoaCart.class);
        if (goBack) {
            intent.putExtra("CAN_GO_BACK", true);
        }
        openEkyc3ActivityStep(intent, new DeviceOrder(), 2127);
    }

    private void selectSecondDevice(ExistingPlan plan) {
        // The flag is true only when the error is non-null and upgrades exist. Unlike the check in
        // displayPlans, an empty error string counts as present here. A null error never reaches
        // getPlanUpgrades.
        new BottomSheetDialogSecondDevice(this).display(plan,
                plan.getError() != null && plan.getPlanUpgrades().size() > 0,
                new BottomSheetDialogSecondDevice.IBottomSheetDialogSecondDevice() {
                    @Override
                    public void onSelectPlan(ExistingPlan existingPlan) {
                        // A plan picked in the sheet starts the second-device add with override
                        // false.
                        addToCartAsSecondDevice(existingPlan, false);
                    }

                    @Override
                    public void onUpgradePlan(ExistingPlan existingPlan) {
                        loadUpgradePlans(existingPlan);
                    }

                    @Override
                    public void onNewPlan(ExistingPlan existingPlan) {
                        // Adds nothing to the cart. It hands NEW_PLAN 1 back through
                        // finishWithIntent and closes this screen.
                        Intent intent = new Intent();
                        intent.putExtra("NEW_PLAN", 1);
                        finishWithIntent(intent);
                    }
                });
    }

    @Override
    protected boolean isEkycDataRecoverable() {
        return true;
    }

}
