/*
 * Shows a bottom sheet listing a plan's features as label/value rows, then an optional block of
 * extra benefit rows that have no value, then a disclaimer that carries the VAT percentage. The
 * constructor sets the layout, looks up the close icon and the details container, and wires the
 * close click. display rebuilds the container from scratch, installs a show listener that expands
 * the sheet, fills in the title and disclaimer text, and shows the dialog. getPlanDetailsView
 * builds every row and picks its layout by whether a value is present.
 */
package com.selnenia.vivabahrain.feature.billnudging.element;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlanFeature;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.math.BigDecimal;
import java.util.ArrayList;

@SuppressLint("InflateParams")
public class BottomSheetDialogPlanDetails extends BottomSheetBase {


    // Views
    private View ivDetailsClose;
    /**
     * display empties and refills this container on every call, so repeated calls do not stack
     * rows.
     */
    private LinearLayout llDetails;

    // Data
    ArrayList<NudgePlanFeature> benefits;


    public BottomSheetDialogPlanDetails(Context context) {
        super(context);
        setContentView(R.layout.sheet_bn_plan_details);

        loadComponents();
        initialize();
    }

    @SuppressLint("WrongViewCast")
    private void loadComponents() {
        ivDetailsClose = findViewById(R.id.ivDetailsClose);
        llDetails = findViewById(R.id.llDetails);
    }

    private void initialize() {
        ivDetailsClose.setOnClickListener(clickListenerClose);
    }

    /**
     * benefits must be non-null because the loop iterates it directly. btlBenefits may be null or
     * empty, and then the extra block is skipped. Rows keep list order, and the disclaimer is
     * always added last.
     */
    public void display(String title, ArrayList<NudgePlanFeature> benefits, ArrayList<String> btlBenefits) {
        // Benefits
        this.benefits = benefits;

        // Clear Layout
        llDetails.removeAllViews();

        // Set Plan Title
        TextView txtPlanTitle = findViewById(R.id.txtPlanTitle);
        // The title view is looked up on each call and is only set when the layout has it.
        if (txtPlanTitle != null) {
            txtPlanTitle.setText(title);
        }

        // Prepare Sections
        for (NudgePlanFeature item : this.benefits) {
            View viewItem = getPlanDetailsView(item.getLabel(), item.getValue());
            llDetails.addView(viewItem);
        }

        // Prepare BTL
        if (btlBenefits != null && btlBenefits.size() > 0) {
            View btlView = getLayoutInflater().inflate(R.layout.view_bn_plan_details_btl, null);
            llDetails.addView(btlView);

            LinearLayout llBtlBenefits = btlView.findViewById(R.id.llBtlBenefits);
            llBtlBenefits.removeAllViews();
            for (String item : btlBenefits) {
                // Passing a null value selects the title-only row layout.
                View viewItem = getPlanDetailsView(item, null);
                llBtlBenefits.addView(viewItem);
            }
        }

        // Disclaimer View
        View disclaimerView = getDisclaimerView();
        llDetails.addView(disclaimerView);

        // Expand
        setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = findViewById(
                    com.google.android.material.R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // Set VAT Percentage
        String VAT_W_PERCENT = String.format(this.getContext().getString(R.string.bn_plan_disclaimer1),
                (Environment.VAT.multiply(BigDecimal.valueOf(100.0))).stripTrailingZeros().toPlainString() + "% ");
        // VAT_W_PERCENT formats VAT as a percentage. For example, a rate of 0.10 times 100.0 gives
        // 10.000, stripTrailingZeros turns that into 1E+1, and toPlainString renders it as 10, so
        // the format receives "10% ".
        TextView txtDisclaimer1 = findViewById(R.id.txtDisclaimer1);
        if (txtDisclaimer1 != null) {
            txtDisclaimer1.setText(VAT_W_PERCENT);
        }

        // Show
        show();
    }

    /**
     * A null value inflates the title-only layout used for extra benefits; otherwise the
     * two-column layout gets both label and value. Each view is inflated without a parent and is
     * attached by the caller.
     */
    private View getPlanDetailsView(String label, String value) {
        if (value == null) {
            View view = getLayoutInflater().inflate(R.layout.item_bn_plan_details_btl, null);

            TextView txtDetailsTitle = view.findViewById(R.id.txtDetailsTitle);
            txtDetailsTitle.setText(label);

            return view;
        } else {
            View view = getLayoutInflater().inflate(R.layout.item_bn_plan_details, null);

            TextView txtDetailsTitle = view.findViewById(R.id.txtDetailsTitle);
            txtDetailsTitle.setText(label);

            TextView txtDetailsValue = view.findViewById(R.id.txtDetailsValue);
            txtDetailsValue.setText(value);

            return view;
        }
    }

    private View getDisclaimerView() {
        return getLayoutInflater().inflate(R.layout.item_bn_plan_details_disclaimer, null);
    }

    // Listeners
    private final OnSingleClickListener clickListenerClose = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // Closes the sheet; the built rows stay in the container until the next display clears
            // them.
            BottomSheetDialogPlanDetails.this.dismiss();
        }
    };
}
