/*
 * Shows plan choices for upgrading an existing line together with a device, then adds the chosen
 * combination to the in-app shop cart. onPostCreate reads the device order, existing plan, upgrade
 * data, installment, colour, storage and bundle colours from the intent, and finishes at once if
 * any of these is missing. The plans and contract-duration filters come only from EoaUpgradeData,
 * and several parent hooks are stubbed out. Picking a plan calls addToCart. An add that succeeds
 * opens the cart, error -1002 starts the CPR update through ControllerIxrerex (which retries the
 * add on success), and cart-mix errors either open the cart or resend with override set.
 */
package com.selnenia.vivabahrain.feature.eshoponapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2LeadCreationSuccess;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2Plans;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceColor;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.ekyc3.model.InstallmentOption;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.element.BottomSheetCprUpdate;
import com.selnenia.vivabahrain.feature.eshoponapp.model.EoaUpgradeData;
import com.selnenia.vivabahrain.feature.eshoponapp.model.ExistingPlan;
import com.selnenia.vivabahrain.feature.ixrerex.controller.ControllerIxrerex;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityEoaUpgradePlans extends ActivityEkyc2Plans {
    private ExistingPlan existingPlan;
    private DeviceOrder deviceOrder = null;
    /**
     * The default "0" is shown as the no-contract label. initialize replaces it with the first
     * filter when data has any filters.
     */
    private String selectedFilter = "0";
    private EoaUpgradeData data = null;
    private InstallmentOption selectedInstallment;  // Stores the selected installment
    private String selectedColor;  // Stores the selected device color
    private String selectedStorage; //Stores the selected storage
    private HashMap<String, DeviceColor> mapSelectedBundleColors; // Stores the selected bundle item colors for each productId
    /**
     * Read once from the optional OVERRIDE int extra. Only the value 1 counts as true, and a
     * missing extra counts as false. The replace path passes true directly and leaves this field
     * unchanged.
     */
    private boolean override = false;

    @Override
    protected void onPostCreate() {
        // All seven listed extras must be present. OVERRIDE is the only optional one, so a missing
        // key for any of the seven finishes the activity before anything is shown.
        if (getIntent() != null && getIntent().hasExtra("DeviceOrder") && getIntent().hasExtra("InstallmentOption") && getIntent().hasExtra("EoaUpgradeData") && getIntent().hasExtra("BUNDLE_SELECTED_COLORS") && getIntent().hasExtra("ExistingPlan") && getIntent().hasExtra("SELECTED_COLOR") && getIntent().hasExtra("SELECTED_STORAGE")) {
            this.deviceOrder = getIntent().getParcelableExtra("DeviceOrder");
            this.existingPlan = getIntent().getParcelableExtra("ExistingPlan");
            // The device order is stamped with the parent's sessionID before addToCart reads it.
            this.deviceOrder.setSessionId(sessionID);
            this.data = getIntent().getParcelableExtra("EoaUpgradeData");
            this.selectedInstallment = getIntent().getParcelableExtra("InstallmentOption");
            this.selectedColor = getIntent().getStringExtra("SELECTED_COLOR");
            this.mapSelectedBundleColors = (HashMap<String, DeviceColor>) getIntent().getSerializableExtra("BUNDLE_SELECTED_COLORS");
            this.selectedStorage= getIntent().getStringExtra("SELECTED_STORAGE");
            this.override = getIntent().getIntExtra("OVERRIDE", 0) == 1;

            // Only data is checked for null. When it is null, the error dialog stops the order on
            // dismiss, and initialize never runs because it reads data's filters and plans.
            if (data == null) {
                displayErrorDialog(R.string.ekyc2_err_nonrecoverable, () -> haltOrder());
                return;
            }

            ((Toolbar) findViewById(R.id.toolbar)).setNavigationIcon(R.drawable.ic_toolbar_back);
            findViewById(R.id.appBarLayout).setBackgroundResource(R.color.colorPrimary);
            findViewById(R.id.clStepProgress).setVisibility(View.GONE);
            findViewById(R.id.viewProgressGuest).setVisibility(View.GONE);
            findViewById(R.id.viewProgressLoggedIn).setVisibility(View.GONE);
            findViewById(R.id.viewSelectedNumber).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
            findViewById(R.id.clStepProgress).setVisibility(View.GONE);
            findViewById(R.id.hsvPlansCategories).setVisibility(View.GONE);
            findViewById(R.id.viewCategoriesSeperator).setVisibility(View.GONE);


            // Called only on this success path, after the views have been restyled and every field
            // has been filled in from the intent.
            initialize();
        } else {
            finish();
        }
    }

    /**
     * Left empty so that the parent's plan-list, click and view hooks do nothing on this screen.
     */
    @Override
    protected void ecomSegmentPlansList(ArrayList<Ekyc2Plan> plans) {
        //Do Nothing
    }

    @Override
    protected void ecomSegmentPlanClicked(Ekyc2Plan plan) {
        //Do Nothing
    }

    @Override
    protected void ecomSegmentPlanViewed(Ekyc2Plan plan) {
        //Do Nothing
    }

    @Override
    protected boolean requireCategoryNotNull(String value) {
        return false;
    }

    @Override
    protected void resetEkycSessionOrder() {
        //Do nothing
    }

    @Override
    protected boolean requireEkycData() {
        return false;
    }

    @Override
    protected void initialize() {
        findViewById(R.id.ivPlansFilter).setOnClickListener(clickListenerPostpaidPlansFilter);

        // An empty filter list keeps "0". For filters ["12","24"], selectedFilter becomes "12",
        // the label shows the duration text for 12, and the plans for "12" are displayed.
        if (!data.getFilters().isEmpty()) {
            setPostpaidFilter(data.getFilters().get(0));
        }

        displayPlans(new ArrayList<>(data.getPlans(selectedFilter)), false);
    }

    @Override
    protected void getPlanDetailsClicked(Ekyc2Plan plan) {
        // The plan goes straight into the cart with the override value taken from the intent.
        addToCart(plan, override);
    }

    @Override
    protected String getPostpaidPlanSelectedFilter(String defaultFilter) {
        // The parent's default is ignored, so the value set by setPostpaidFilter always wins.
        return selectedFilter;
    }

    @Override
    protected ArrayList<String> getContractDurations(String currentFilter) {
        // The same list is returned whatever currentFilter is.
        return data.getFilters();
    }

    @Override
    protected ArrayList<Ekyc2Plan> getPostpaidPlansForFilter(String currentFilter) {
        // Returns every plan without filtering. getFilteredPlans is the method that narrows the
        // plans by duration.
        return new ArrayList<>(data.getPlans());
    }

    @Override
    protected String getOtherDefaultFilter() {
        // Returns the first filter that is not "24", ignoring case. For ["24","12","0"] the result
        // is "12". For ["24"] or an empty list the result is null.
        for (String filter : data.getFilters()) {
            if (!filter.equalsIgnoreCase("24")) {
                return filter;
            }
        }

        return null;
    }

    @Override
    protected ArrayList<Ekyc2Plan> getFilteredPlans(ArrayList<Ekyc2Plan> currentPlans, String filter) {
        // currentPlans is ignored. The list is always rebuilt from data for the given filter.
        return new ArrayList<>(data.getPlans(filter));
    }

    @Override
    protected void setPostpaidFilter(String duration) {
        // The filter is stored before the label is updated, so getPostpaidPlanSelectedFilter
        // returns the new duration at once.
        selectedFilter = duration;
        if (duration.equalsIgnoreCase("0")) {
            ((TextView) findViewById(R.id.txtPlansFilterValue)).setText(R.string.ekyc2_nocontract_small);
        } else {
            String postpaidDuration = String.format(getString(R.string.ekyc2_plan_details_duration), duration);
            ((TextView) findViewById(R.id.txtPlansFilterValue)).setText(postpaidDuration);
        }
    }

    /**
     * Built when the field is set up, with this activity and a listener. onDestroy resets it. Only
     * the success and lead-creation callbacks act, and every other callback is empty.
     */
    private final ControllerIxrerex controllerIxrerex = ControllerIxrerex.getInstance(ActivityEoaUpgradePlans.this, new ControllerIxrerex.IControllerIxrerex() {

        @Override
        public void onTokenRetrieved(String userId, String kycToken) {}

        @Override
        public void onIxrerexSuccess(Ekyc2SumSubInfo sumSubInfo) {
            // Retries with the plan saved through setPlantToUpgrade. The override field is used
            // here, not the replace flag.
            addToCart(controllerIxrerex.getPlantToUpgrade(), override);
        }

        @Override
        public void onFailWithRootedDevice() {
            //Do nothing
        }

        @Override
        public void onFailWithVpnConnected() {
            //Do nothing
        }

        @Override
        public void onLeadCreation(String fullName, String contactNumber, String email) {
            // Lead details are submitted with a null first argument. The lead success step then
            // opens with code 2105.
            submitManualDetails(null, fullName, contactNumber, email, () -> openEkyc2ActivityStep(ActivityEkyc2LeadCreationSuccess.class, 2105));
        }

        @Override
        public void onCancelLeadCreation() {
            //Do nothing
        }

        @Override
        public void onMigrationIxrerexSuccess(Ekyc2SumSubInfo sumSubInfo, String house, String road, String block, String floor, String city, String email) {
            //Do nothing
        }

        @Override
        public void onError(DataResult dataResult) {
            //Do nothing
        }

    });


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts the CPR update only if every requested permission was granted; any denial does
        // nothing. An empty grantResults array leaves allIsGood false.
        if (requestCode == 20500) {
            boolean allIsGood = grantResults.length > 0;

            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allIsGood = false;
                    break;
                }
            }

            if (allIsGood) {
                // This path starts the CPR update without calling setPlantToUpgrade, unlike the
                // bottom-sheet path in addToCart.
                controllerIxrerex.startUpdateCprProcess(this, sessionID, true, this);
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * When no installment is selected, its three fields are sent as null. A contract part code is
     * sent only for a SimPostpaidPlan. The existing plan's MSISDN names the line being upgraded.
     */
    private void addToCart(Ekyc2Plan plan, boolean override) {
        EoaDataHandler.getInstance().addEoaDeviceWithExistingPlanToCart(
                sessionID,
                deviceOrder.getSelectedDevice().getProductId(),
                selectedInstallment == null ? null : selectedInstallment.getPerMonthAmountStr(),
                selectedInstallment == null ? null : selectedInstallment.getUpFrontAmountStr(),
                selectedInstallment == null ? null : selectedInstallment.getContractPartCode(),
                plan instanceof SimPostpaidPlan ? ((SimPostpaidPlan) plan).getContractPartCode() : null,
                selectedStorage,
                selectedColor,
                mapSelectedBundleColors,
                plan.getPlanPartCode(),
                existingPlan.getMsisdn(),
                override,
                this,
                new Ekyc3DataHandler.IDataListener() {
                    @Override
                    public void onSuccess(Object responseData) {
                        // The cart opens first, with a fresh DeviceOrder and code 2127. haltOrder
                        // then ends this upgrade order.
                        openEkyc3ActivityStep(ActivityEoaCart.class, new DeviceOrder(), 2127);
                        haltOrder();
                    }

                    @Override
                    public void onError(DataResult dataResult) {
                        // Error -1002 offers a CPR update. The plan is stored first so
                        // onIxrerexSuccess can retry with it.
                        if (dataResult.failedWithApiError() && dataResult.getApiError().errorCode == -1002) {
                            new BottomSheetCprUpdate(ActivityEoaUpgradePlans.this).display(() -> {
                                controllerIxrerex.setPlantToUpgrade(plan);
                                controllerIxrerex.startUpdateCprProcess(ActivityEoaUpgradePlans.this, sessionID, true, ActivityEoaUpgradePlans.this);
                            });

                        } else {
                            // onContinue opens the cart without CAN_GO_BACK. onReplace resends the
                            // same plan with override forced to true.
                            processCartMixErrors(dataResult, new Ekyc2ActivityBase.ICartMixError() {
                                @Override
                                public void onContinue() {
                                    openCart(false);
                                }

                                @Override
                                public void onReplace() {
                                    addToCart(plan, true);
                                }

                            });
                        }
                    }


                    // Errors that carry no DataResult are ignored.
                    @Override
                    public void onError() {
                    }
                });
    }

    private void openCart(boolean canGoBack) {
        Intent intent = new Intent(this, ActivityEoaCart.class);
        // CAN_GO_BACK is only ever added as true. Passing false leaves the extra out.
        if(canGoBack) {
            intent.putExtra("CAN_GO_BACK", true);
        }

        openEkyc3ActivityStep(intent, new DeviceOrder(), 2127);
    }

    @Override
    protected void onDestroy() {
        // The controller is reset before the parent class tears the activity down.
        controllerIxrerex.reset();
        super.onDestroy();
    }

    /**
     * The checks run in order. preProcessResult may consume the result first, and -1002 is left to
     * addToCart's listener. A result that did not fail still gets a generic error dialog.
     * updateCPR errors and the three already-used cases are dropped silently, and everything else
     * goes to processResultForFailure.
     */
    @Override
    public <T> void onError(DataResult dataResult, Class<T> errorClass, String serviceName) {
        if (preProcessResult(dataResult)) {
            return;
        }

        if (dataResult.failedWithApiError() && dataResult.getApiError().errorCode == -1002) {
            //Handled Internally
            return;
        }

        if (!dataResult.failed()){
            displayErrorDialog(R.string.err_generic);
            return;
        }

        if (serviceName.equalsIgnoreCase("updateCPR") || dataResult.isEsimAlreadyUsed() || dataResult.isSelfActivationAlreadyUsed() || dataResult.isEarlyTerminationAlreadyUsed()) {
            //Handled Internally
        } else {
            processResultForFailure(dataResult);
        }
    }
}
