/*
 * Lets the user pick one of five salary ranges and passes the chosen range's text forward.
 * updateUI rebuilds the five rows at the top of llContent, each tagged with its string resource
 * id, and resets Continue to its disabled look. Tapping a row turns its option icon on and the
 * others off, stores the localized label and attaches the Continue listener. Continue then hands
 * that label to the host's moveForward. The why link opens an explanatory bottom sheet.
 */
package com.selnenia.vivabahrain.feature.ekyc.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class FragmentEkycConfirmDetailsSalary extends FragmentEkycBase {

    // Members
    private String selectedSalaryRange = null;

    // Objects
    private LinearLayout llContent = null;
    private Button btnContinue = null;

    public FragmentEkycConfirmDetailsSalary(IEkycActivity activityCallBack) {
        super(activityCallBack);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_ekyc_confirmdetails_salary;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        loadComponents();

        v.findViewById(R.id.txtWhy).setOnClickListener(clickListenerWhy);

        disableButtonContinue();

        // update with the ORDER argument triggers updateUI; without that argument no rows are
        // built here.
        if (getArguments() != null && getArguments().getParcelable("ORDER") != null) {
            update((Order) getArguments().getParcelable("ORDER"));
        }
    }

    @Override
    protected void updateUI() {
        if (isLayoutInflaterInvalid()) {
            return;
        }

        // Remove previously added ranges, keeping the last child
        int removeCount = llContent.getChildCount() - 1;
        // Example: after one build the layout holds five rows plus the kept child, so removeCount
        // is 5. On a first run with only that child it is 0, and with no children it is -1, so
        // nothing is removed.
        for (int i = 0; i < removeCount; i++) {
            llContent.removeViewAt(0);
        }

        // The explicit indexes 0 to 4 insert the rows in order, above the kept child.
        llContent.addView(getSalaryRangeView(R.string.ekyc_confirmdetails_salary_range0), 0);
        llContent.addView(getSalaryRangeView(R.string.ekyc_confirmdetails_salary_range1), 1);
        llContent.addView(getSalaryRangeView(R.string.ekyc_confirmdetails_salary_range2), 2);
        llContent.addView(getSalaryRangeView(R.string.ekyc_confirmdetails_salary_range3), 3);
        llContent.addView(getSalaryRangeView(R.string.ekyc_confirmdetails_salary_range4), 4);

        // The rebuilt rows all show as unselected, so Continue goes back to its disabled state
        // until a new tap.
        disableButtonContinue();
    }

    //region PRIVATE

    private void loadComponents() {
        btnContinue = v.findViewById(R.id.btnContinue);
        llContent = v.findViewById(R.id.llContent);
    }

    private View getSalaryRangeView(int stringId) {
        // Inflated without a parent; updateUI attaches the row afterwards.
        View salaryView = getLayoutInflater().inflate(R.layout.item_ekyc_confirmdetails_salary, null);

        ((TextView) salaryView.findViewById(R.id.txtTitleSalary)).setText(stringId);

        // The tag holds the string resource id. clickListenerSalary reads it back to resolve the
        // label, and salaryClick uses a non-null tag to tell range rows from other children.
        salaryView.setTag(stringId);
        salaryView.setOnClickListener(clickListenerSalary);

        return salaryView;
    }

    /**
     * Here disabled means grey styling and no click listener; the button's enabled flag isn't
     * touched, so taps simply do nothing.
     */
    private void disableButtonContinue() {
        if (getContext() == null) {
            return;
        }
        btnContinue.setBackgroundResource(R.drawable.button_disabled);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        btnContinue.setOnClickListener(null);
    }

    private void enableButtonContinue() {
        if (getContext() == null) {
            return;
        }
        btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        btnContinue.setOnClickListener(clickListenerContinue);
    }

    private void showSheetDetails() {
        if (getContext() == null || isLayoutInflaterInvalid()) {
            return;
        }

        // A fresh sheet is built on each tap of the why link.
        BottomSheetDialog sheetNeedHelp = new BottomSheetDialog(getContext());
        sheetNeedHelp.setContentView(R.layout.sheet_ekyc_confirmdetails_salary_why);

        View btnContinue = sheetNeedHelp.findViewById(R.id.btnContinue);
        if (btnContinue != null) {
            // This local btnContinue is the sheet's own button, not the field; it closes the sheet
            // after a 300 ms delay posted on the inherited handler.
            btnContinue.setOnClickListener(view -> handler.postDelayed(sheetNeedHelp::dismiss, 300));
        }

        TextView txtDesc = sheetNeedHelp.findViewById(R.id.txtDesc);
        if (txtDesc != null) {
            txtDesc.setText(R.string.ekyc_confirmdetails_salary_why_desc);
        }

        sheetNeedHelp.show();
    }

    //endregion

    //region LISTENERS

    private final View.OnClickListener clickListenerContinue = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            continueClick();
        }
    };

    private final View.OnClickListener clickListenerSalary = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Integer stringId = (Integer) view.getTag();
            salaryClick(view, stringId);
        }
    };

    private final View.OnClickListener clickListenerWhy = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            whyClick();
        }
    };

    private void whyClick() {
        showSheetDetails();
    }

    /**
     * Example: tapping the third row sets its icon to option_on and stores getString of range2 as
     * selectedSalaryRange. Every other child with a tag gets option_off, and children without a
     * tag are skipped.
     */
    private void salaryClick(View view, int stringId) {
        enableButtonContinue();
        ((ImageView) view.findViewById(R.id.ivIconSalary)).setImageResource(R.drawable.option_on);
        selectedSalaryRange = getString(stringId);
        for (int i = 0; i < llContent.getChildCount(); i++) {
            if (!view.equals(llContent.getChildAt(i)) && llContent.getChildAt(i).getTag() != null) {
                ((ImageView) llContent.getChildAt(i).findViewById(R.id.ivIconSalary)).setImageResource(R.drawable.option_off);
            }
        }
    }

    private void continueClick() {
        // Reachable only after a row tap, because only salaryClick attaches this listener, so
        // selectedSalaryRange is set by then.
        activityCallBack.moveForward(FragmentEkycConfirmDetailsSalary.this.getClass(), selectedSalaryRange);
    }

    //endregion
}
