/*
 * Shows a plan's benefits in a bottom sheet. The constructor inflates the sheet layout, looks up
 * the close control and the row container, and wires the close action; display() then fills the
 * sheet and opens it. Each call to display() clears the container, adds one row per benefit and
 * then a disclaimer row, and writes the title and a VAT disclaimer into the sheet. It also
 * registers a show listener that expands the sheet fully, then calls show().
 */
package com.selnenia.vivabahrain.feature.helpcenter.element;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.helpcenter.model.MigratePlanBenefit;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.math.BigDecimal;
import java.util.ArrayList;

public class BottomSheetDialogPlanDetails extends BottomSheetDialog {

    ArrayList<MigratePlanBenefit> benefits;
    private LinearLayout llDetails;
    private View ivDetailsClose;

    public BottomSheetDialogPlanDetails(Context context) {
        super(context);
        // The content view must be set before loadComponents, because the lookups there search
        // this layout and would return null otherwise.
        setContentView(R.layout.sheet_bn_plan_details);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        ivDetailsClose = findViewById(R.id.ivDetailsClose);
        llDetails = findViewById(R.id.llDetails);
    }

    private void initialize() {
        ivDetailsClose.setOnClickListener(clickListenerClose);
    }


    private final OnSingleClickListener clickListenerClose = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            dismiss();
        }
    };

    public void display(String title, ArrayList<MigratePlanBenefit> benefits){
        this.benefits = benefits;
        // Clearing first stops repeated calls from stacking rows from earlier plans under the new
        // ones.
        llDetails.removeAllViews();

        TextView txtPlanTitle = findViewById(R.id.txtPlanTitle);
        if (txtPlanTitle != null)
            txtPlanTitle.setText(title);

        for (MigratePlanBenefit mb : benefits){
            View planDetailsView = getPlanDetailsView(mb.getLabel(), mb.getValue());
            llDetails.addView(planDetailsView);
        }

        View disclaimerView = getDisclaimerView();
        llDetails.addView(disclaimerView);

        // Sets the sheet to the expanded state when it is shown, so a long benefit list opens at
        // full height instead of collapsed. Each call to display() replaces the previous listener.
        this.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // The VAT rate is scaled to a percentage and trailing zeros are dropped. For a rate of
        // 0.10, 100 × 0.10 is 10.00, which strips to 1E+1 and prints plainly as "10", giving "10%
        // " in the formatted string.
        String disclaimer = String.format(getContext().getString(R.string.bn_plan_disclaimer1), new BigDecimal(100).multiply(Environment.VAT).stripTrailingZeros().toPlainString() + "% ");
        TextView txtDisclaimer1 = findViewById(R.id.txtDisclaimer1);
        if (txtDisclaimer1 != null)
            txtDisclaimer1.setText(disclaimer);

        show();
    }

    private View getPlanDetailsView(String title, String value){
        // A null value selects the title-only row layout. Any non-null value, even an empty one,
        // gets the row that shows both title and value.
        if (value == null){
            View btlView = getLayoutInflater().inflate(R.layout.item_bn_plan_details_btl, null);
            TextView txtDetailsTitle = btlView.findViewById(R.id.txtDetailsTitle);
            txtDetailsTitle.setText(title);
            return btlView;
        }
        View detailsView = getLayoutInflater().inflate(R.layout.item_bn_plan_details, null);
        TextView txtDetailsTitle = detailsView.findViewById(R.id.txtDetailsTitle);
        txtDetailsTitle.setText(title);
        TextView txtDetailsValue = detailsView.findViewById(R.id.txtDetailsValue);
        txtDetailsValue.setText(value);
        return detailsView;
    }

    private View getDisclaimerView(){
        return getLayoutInflater().inflate(R.layout.item_bn_plan_details_disclaimer, null);
    }

}
