/*
 * Lets the user pick one existing device contract to end early, then returns that choice to the
 * screen that opened it. onPostCreate reads the plan and device selections from the launching
 * intent, binds the views, disables Continue and calls loadContracts. loadContracts shows
 * placeholder cards and asks EoaDataHandler for early-termination data. On success the returned
 * plan replaces the old one and one card is built per contract that has termination details.
 * Tapping a card enables Continue and, after a short delay, marks that card as the selection.
 * Continue sends the plan, the device id and the replace flag back through finishWithIntent, and
 * any load error shows a dialog that closes the screen.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.existingplans.earlytermination;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.ekyc3.base.Ekyc3ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceColor;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceConfiguration;
import com.selnenia.vivabahrain.feature.ekyc3.model.InstallmentOption;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.model.ExistingPlan;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.util.HashMap;

/**
 * The state fields are filled from the launching intent and from the API response before any card
 * view is built.
 */
public class ActivityEtContracts extends Ekyc3ActivityBase {

    private LinearLayout llContracts;
    private Button btnContinue;

    /**
     * Holds the clContract container of the highlighted card and is set only inside the delayed
     * selection step.
     */
    private View selectedViewContract = null;
    /**
     * Stays null until a card is tapped and the 300 ms post has run, and onContinueClicked does
     * nothing while it is null.
     */
    private ExistingPlan.AddonContract selectedContract = null;

    /**
     * Starts as the plan passed in by the caller and is then replaced by the ExistingPlan from the
     * early-termination response, which is the one sent back.
     */
    private ExistingPlan plan = null;
    private DeviceConfiguration selectedConfiguration = null;
    private DeviceColor selectedColor = null;
    private InstallmentOption selectedInstallmentOption = null;
    /**
     * Passed unchanged to the early-termination request, and it is null when the caller sent no
     * such extra.
     */
    private HashMap<String, DeviceColor> mapSelectedBundleColors = null;
    /**
     * True only when the REPLACE_ITEM extra equals 1, and it is sent back as 1 or 0.
     */
    private boolean replaceItem = false;

    /**
     * One listener is shared by every contract card, and the tapped card's contract is recovered
     * from the tag set in getViewContract.
     */
    private final View.OnClickListener clickListenerOption = this::contractClicked;

    /**
     * This listener is attached only while Continue is enabled, and disableButtonContinue removes
     * it.
     */
    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onContinueClicked();
        }
    };

    //ON CREATE : START
    @Override
    protected int getContentView() { return R.layout.activity_et_contracts; }
    //ON CREATE : STOP

    //CALLBACKS : START
    @Override
    protected int getCurrentStep() { return -1; }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.et_title;
    }

    /**
     * All setup depends on the "ExistingPlan" extra, so without it no views are bound, no request
     * is made and the screen stays empty.
     */
    @Override
    protected void onPostCreate() {
        //GET PLAN
        if (getIntent() != null && getIntent().hasExtra("ExistingPlan")) {
            plan = getIntent().getParcelableExtra("ExistingPlan");
            selectedConfiguration = getIntent().getParcelableExtra("SELECTED_CONFIGURATION");
            selectedColor = getIntent().getParcelableExtra("SELECTED_COLOR");
            selectedInstallmentOption = getIntent().getParcelableExtra("SELECTED_INSTALLMENT_OPTION");
            mapSelectedBundleColors = (HashMap<String, DeviceColor>) getIntent().getSerializableExtra("MAP_SELECTED_BUNDLE_COLORS");
            // A missing extra falls back to 0, giving false, while 1 gives true and any other
            // number also gives false.
            replaceItem = getIntent().getIntExtra("REPLACE_ITEM", 0) == 1;

            // loadComponents must run first because initialize and loadContracts both use
            // btnContinue and llContracts.
            loadComponents();
            initialize();
            loadContracts();
        }
    }

    /**
     * preProcessResult may consume the result first, and otherwise every branch shows a dialog
     * whose dismissal finishes the activity: API errors with their own message, other failures
     * from the result, and a non-failed result with a generic message.
     */
    @Override
    public <T> void onError(DataResult result, Class<T> clz, String type) {
        if (preProcessResult(result)) return;
        if (result.failed()) {
            if (result.failedWithApiError()) {
                displayApiError(result.getApiError(), this::finish);
            } else {
                displayErrorDialog(result, this::finish);
            }
        } else {
            displayErrorDialog(R.string.err_generic, this::finish);
        }
    }
    //CALLBACKS : STOP

    //ON CREATE : START
    private void loadComponents() {
        llContracts = findViewById(R.id.llContracts);
        btnContinue = findViewById(R.id.btnContinue);
    }

    protected void initialize() {
        setToolbarTitle(" ");
        // Continue starts disabled so the user cannot leave before choosing a contract.
        disableButtonContinue();
    }

    /**
     * Removing the listener, not only greying the button, is what makes taps do nothing.
     */
    private void disableButtonContinue() {
        btnContinue.setBackgroundResource(R.drawable.button_disabled);
        btnContinue.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        btnContinue.setOnClickListener(null);
    }

    private void enableButtonContinue() {
        btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnContinue.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        btnContinue.setOnClickListener(clickListenerContinue);
    }

    /**
     * The list is cleared first, so calling this again never stacks placeholders. It then adds
     * three identical placeholder cards with four animated skeleton areas each, and the success
     * callback removes them.
     */
    private void showSkeletons() {
        llContracts.removeAllViews();

        View placeholder1 = getLayoutInflater().inflate(R.layout.view_et_contract_skeleton, null);
        ((SkeletonLayout) placeholder1.findViewById(R.id.ivHeaderSkeleton)).showSkeleton();
        ((SkeletonLayout) placeholder1.findViewById(R.id.txtHeaderSkeleton)).showSkeleton();
        ((SkeletonLayout) placeholder1.findViewById(R.id.clDatesSkeleton)).showSkeleton();
        ((SkeletonLayout) placeholder1.findViewById(R.id.clRemainingAmountSkeleton)).showSkeleton();
        llContracts.addView(placeholder1);

        View placeholder2 = getLayoutInflater().inflate(R.layout.view_et_contract_skeleton, null);
        ((SkeletonLayout) placeholder2.findViewById(R.id.ivHeaderSkeleton)).showSkeleton();
        ((SkeletonLayout) placeholder2.findViewById(R.id.txtHeaderSkeleton)).showSkeleton();
        ((SkeletonLayout) placeholder2.findViewById(R.id.clDatesSkeleton)).showSkeleton();
        ((SkeletonLayout) placeholder2.findViewById(R.id.clRemainingAmountSkeleton)).showSkeleton();
        llContracts.addView(placeholder2);

        View placeholder3 = getLayoutInflater().inflate(R.layout.view_et_contract_skeleton, null);
        ((SkeletonLayout) placeholder3.findViewById(R.id.ivHeaderSkeleton)).showSkeleton();
        ((SkeletonLayout) placeholder3.findViewById(R.id.txtHeaderSkeleton)).showSkeleton();
        ((SkeletonLayout) placeholder3.findViewById(R.id.clDatesSkeleton)).showSkeleton();
        ((SkeletonLayout) placeholder3.findViewById(R.id.clRemainingAmountSkeleton)).showSkeleton();
        llContracts.addView(placeholder3);
    }

    private void hideSkeletons() {
        llContracts.removeAllViews();
    }

    private void loadContracts() {
        //Display skeletons
        showSkeletons();

        // Installment-derived values and the colour key are sent as null when no option or colour
        // was chosen. plan and selectedConfiguration are dereferenced directly, so both must be
        // non-null here. The progress and error handler passed here does nothing in any callback,
        // so visible errors come only through the data listener below.
        EoaDataHandler.getInstance().getEoaEarlyTermination(sessionID,
                plan.getMsisdn(), plan.getPlan().getId(),
                deviceOrder.getSelectedDevice().getProductId(),
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getContractPartCode(),
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getPerMonthAmountStr(),
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getUpFrontAmountStr(),
                selectedConfiguration.getKeyForApis(),
                selectedColor == null ? null : selectedColor.getKey(),
                mapSelectedBundleColors, new IEkycApiHandler() {
                    @Override
                    public void onProgress() {

                    }

                    @Override
                    public void onDataError() {

                    }

                    @Override
                    public <T> void onError(DataResult result, Class<T> clz, String type) {

                    }

                    @Override
                    public void onEndProgress() {

                    }
                }, new Ekyc3DataHandler.IDataListener() {
                    @Override
                    public void onSuccess(Object data) {
                        // The cast assumes the response data is an ExistingPlan, and this plan
                        // object is what Continue later returns.
                        plan = (ExistingPlan) data;

                        //Remove skeletons
                        llContracts.removeAllViews();

                        //Display contracts
                        for (ExistingPlan.AddonContract contract : plan.getAddonContracts()) {
                            // Only contracts with termination details get a card, so if none have
                            // them the list stays empty and Continue can never be enabled.
                            if(contract.getAssociatedDeviceTermination() != null) {
                                View view = getViewContract(contract);
                                llContracts.addView(view);
                            }
                        }
                    }

                    @Override
                    public void onError(DataResult result) {
                        // Both error paths close the screen once the dialog is dismissed.
                        displayErrorDialog(result, () -> finish());
                    }

                    @Override
                    public void onError() {
                        displayErrorDialog(R.string.err_generic, () -> finish());
                    }
                });
    }
    //ON CREATE : STOP

    //LOAD CONTRACTS : START
    private View getViewContract(ExistingPlan.AddonContract contract) {
        // Each card starts in the unselected state, with the default background, a ripple, hidden
        // selector icons and a hidden tag.
        View view = getLayoutInflater().inflate(R.layout.view_et_contract, null);

        view.findViewById(R.id.clContract).setBackgroundResource(R.drawable.shape_et_contract_bg);
        view.findViewById(R.id.viewClick).setBackgroundResource(R.drawable.ripple_item);
        view.findViewById(R.id.ivSelector).setVisibility(View.GONE);
        view.findViewById(R.id.ivSelectorTick).setVisibility(View.GONE);
        view.findViewById(R.id.txtTag).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.txtHeaderContractTitle)).setText(contract.getAssociatedDevice() == null ? null : contract.getAssociatedDevice().getProductDescription());
        view.findViewById(R.id.txtHeaderContractDescription).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.txtDateStart)).setText(contract.getAssociatedDeviceTermination().getContractStartDate());
        ((TextView) view.findViewById(R.id.txtDateEnd)).setText(contract.getAssociatedDeviceTermination().getContractEndDate());

        // The progress bar width is set as a fraction of its parent through constrainPercentWidth,
        // so a progress of 0.4 draws the bar at 40% width.
        ConstraintSet constraintSet = new ConstraintSet();
        ConstraintLayout layout = view.findViewById(R.id.viewContent);
        constraintSet.clone(layout);
        constraintSet.constrainPercentWidth(R.id.clProgress, contract.getAssociatedDeviceTermination().getCurrentProgress());
        constraintSet.applyTo(layout);

        //In case total amount = 0 --> hide dates, total and progress bar
        if(contract.getAssociatedDeviceTermination().getTotalRemainingAmount().doubleValue() == 0d) {
            view.findViewById(R.id.clDates).setVisibility(View.GONE);
            view.findViewById(R.id.clTotal).setVisibility(View.GONE);
            view.findViewById(R.id.clProgress).setVisibility(View.GONE);
        }

        // stripTrailingZeros runs before formatting, so 12.500 is passed on as 12.5.
        String value = String.format(getString(R.string.et_contract_remaining_value), Environment.formatBigDecimal(contract.getAssociatedDeviceTermination().getTotalRemainingAmount().stripTrailingZeros(), 3));
        ((TextView) view.findViewById(R.id.txtRemainingValue)).setText(value);

        // The tag carries the contract so the shared click listener can find it without an index
        // lookup.
        view.findViewById(R.id.viewClick).setTag(contract);
        view.findViewById(R.id.viewClick).setOnClickListener(clickListenerOption);
        return view;
    }
    //LOAD CONTRACTS : STOP

    //PROCESS DATA : LISTENERS : START
    protected void contractClicked(View view) {
        // Continue is enabled at once but the selection is applied 300 ms later. A Continue tap in
        // that window sees the previous selectedContract, and on the first selection that is null,
        // so the tap is ignored.
        enableButtonContinue();
        // The posted work runs on the main thread, so the view updates inside it happen on the UI
        // thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            selectedContract = (ExistingPlan.AddonContract) view.getTag();

            //Update views
            for (int i = 0; i < llContracts.getChildCount(); i++) {
                // The selector icons sit in the parent of clContract, which is why they are looked
                // up through getParent.
                View viewOption = llContracts.getChildAt(i).findViewById(R.id.clContract);
                viewOption.setBackgroundResource(R.drawable.shape_et_contract_bg);
                viewOption.findViewById(R.id.viewClick).setBackgroundResource(R.drawable.ripple_item);
                viewOption.findViewById(R.id.viewClick).setOnClickListener(clickListenerOption);
                ((View) viewOption.getParent()).findViewById(R.id.ivSelector).setVisibility(View.GONE);
                ((View) viewOption.getParent()).findViewById(R.id.ivSelectorTick).setVisibility(View.GONE);

            }
            // The tapped view's parent is the card container. The selected card loses its ripple
            // and click listener, so tapping it again does nothing until another card is chosen.
            View viewContract = (View) view.getParent();
            viewContract.setBackgroundResource(R.drawable.shape_et_contract_bg_selected);
            viewContract.findViewById(R.id.viewClick).setBackground(null);
            viewContract.findViewById(R.id.viewClick).setOnClickListener(null);
            ((View) viewContract.getParent()).findViewById(R.id.ivSelector).setVisibility(View.VISIBLE);
            ((View) viewContract.getParent()).findViewById(R.id.ivSelectorTick).setVisibility(View.VISIBLE);
            selectedViewContract = viewContract;
        }, 300);
    }

    private void onContinueClicked() {
        // Both a selection and its associated device are required, and otherwise the tap is
        // ignored.
        if (selectedContract != null && selectedContract.getAssociatedDevice() != null) {
            Intent intent = new Intent();
            intent.putExtra("ExistingPlan", plan);
            intent.putExtra("TERMINATION_DEVICE_ID", selectedContract.getAssociatedDevice().getId());
            intent.putExtra("REPLACE_ITEM", replaceItem ? 1 : 0);
            // The result intent carries the updated plan, the chosen device id and the replace
            // flag encoded as 1 or 0.
            finishWithIntent(intent);
        }
    }
    //PROCESS DATA : LISTENERS : STOP
}
