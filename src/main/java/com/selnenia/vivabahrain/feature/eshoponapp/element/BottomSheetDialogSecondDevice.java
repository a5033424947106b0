/*
 * Offers choices for one existing plan in a bottom sheet: select it for a second device, upgrade
 * it, or take a new plan. The constructor wires the close icon and the three action labels once.
 * display stores the plan and listener in fields that the click handlers read later, decides
 * whether the select or the upgrade section is visible, and opens the sheet expanded. Each action
 * reports to the listener first and then dismisses the sheet.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.element;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.eshoponapp.model.ExistingPlan;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Objects;

public class BottomSheetDialogSecondDevice extends BottomSheetBase {

    /**
     * Interface to get selected plan
     */
    public interface IBottomSheetDialogSecondDevice {
        void onSelectPlan(ExistingPlan existingPlan);

        void onUpgradePlan(ExistingPlan existingPlan);

        void onNewPlan(ExistingPlan existingPlan);
    }

    private View ivClose;

    private IBottomSheetDialogSecondDevice listener;

    /**
     * Set by display and passed unchanged to whichever listener method a tap triggers.
     */
    private ExistingPlan plan;

    /**
     * Closing with the icon dismisses without calling the listener.
     */
    private final View.OnClickListener clickListenerClose = view -> dismiss();
    /**
     * Calls the listener before dismiss, so the sheet is still open while the caller handles the
     * selected plan.
     */
    private final OnSingleClickListener clickListenerSelect = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            if (listener != null) {
                listener.onSelectPlan(plan);
            }

            dismiss();
        }
    };
    private final OnSingleClickListener clickListenerUpgrade = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            if (listener != null) {
                listener.onUpgradePlan(plan);
            }

            dismiss();
        }
    };
    private final OnSingleClickListener clickListenerNewPlan = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            if (listener != null) {
                listener.onNewPlan(plan);
            }

            dismiss();
        }
    };

    public BottomSheetDialogSecondDevice(Context context) {
        super(context);
        setContentView(R.layout.sheet_eoa_seconddevice);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        ivClose = findViewById(R.id.ivClose);
    }

    private void initialize() {
        ivClose.setOnClickListener(clickListenerClose);

        View viewSelect = Objects.requireNonNull(findViewById(R.id.viewSelect));
        View txtPlanSelect = viewSelect.findViewById(R.id.txtPlanSelect);
        txtPlanSelect.setOnClickListener(clickListenerSelect);

        View viewUpgrade = Objects.requireNonNull(findViewById(R.id.viewUpgrade));
        View txtPlanUpgrade = viewUpgrade.findViewById(R.id.txtPlanUpgrade);
        txtPlanUpgrade.setOnClickListener(clickListenerUpgrade);

        View viewNewPlan = Objects.requireNonNull(findViewById(R.id.viewNewPlan));
        // The new-plan section reuses the id txtPlanSelect, so the lookup is scoped to viewNewPlan
        // to reach its own label rather than the one in viewSelect.
        View txtPlanSelectNew = viewNewPlan.findViewById(R.id.txtPlanSelect);
        txtPlanSelectNew.setOnClickListener(clickListenerNewPlan);
    }

    /**
     * When upgrade is true, only the upgrade section shows; when false, only the select section
     * shows and its price line is filled. The new-plan section's visibility is not changed here.
     */
    public void display(ExistingPlan plan, boolean upgrade, IBottomSheetDialogSecondDevice listener) {
        this.listener = listener;
        this.plan = plan;

        if (upgrade) {
            Objects.<View>requireNonNull(findViewById(R.id.viewSelect)).setVisibility(View.GONE);
            Objects.<View>requireNonNull(findViewById(R.id.viewUpgrade)).setVisibility(View.VISIBLE);
        } else {
            Objects.<View>requireNonNull(findViewById(R.id.viewSelect)).setVisibility(View.VISIBLE);
            Objects.<View>requireNonNull(findViewById(R.id.viewUpgrade)).setVisibility(View.GONE);

            //set the extra device price info
            String planPrice = String.format(getContext().getString(R.string.eoa_existingplan_seconddevice_select_subtitle),
                    Environment.formatBigDecimal(plan.getExtraDevAddAmnt().stripTrailingZeros(), 2).toPlainString());
            TextView txtPrice = Objects.<View>requireNonNull(findViewById(R.id.viewSelect)).findViewById(R.id.txtSecondDeviceSubtitle);
            txtPrice.setText(planPrice);
        }

        // Opens the sheet fully expanded once it is shown.
        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        //show the dialog
        show();
    }
}
