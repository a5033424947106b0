/*
 * Lists prepaid advance-payment offers in a bottom sheet, one row per PrepaidPlanAdvance, and
 * passes the confirmed offer to ISheetPrepaidPlanAdvance. initialize inflates the rows into
 * llDetails and stores each offer as the tag of its clPrepaidPrice card. Tapping a card runs
 * optionClicked, which copies that offer onto the Select button's tag, arms the button and
 * repaints every card. Select reads the tag back, hands the offer to the listener and dismisses. A
 * one-month offer counts as recommended and is preselected; otherwise Select starts disabled.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.element;

import android.content.Context;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.eshoponapp.model.PrepaidPlanAdvance;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;

public class SheetPrepaidPlanAdvance extends BottomSheetBase {

    public interface ISheetPrepaidPlanAdvance {
        void onSelect(PrepaidPlanAdvance prepaidPlanAdvance);
    }

    /**
     * Null until display or displayModal; selectClicked skips the callback while null but still
     * dismisses.
     */
    private ISheetPrepaidPlanAdvance listener;
    private boolean isCancellable = true;

    /**
     * Each child is one inflated offer row; optionClicked walks these children to repaint the
     * cards.
     */
    private LinearLayout llDetails;
    /**
     * Looked up by the btnContinue id; its tag holds the currently highlighted offer, which
     * clickListenerSelect reads.
     */
    private Button btnSelect;

    /**
     * The offers list is iterated directly by initialize, so a null list throws there; an empty
     * list just leaves Select disabled.
     */
    public SheetPrepaidPlanAdvance(Context context, ArrayList<PrepaidPlanAdvance> prepaidPlanAdvances) {
        super(context, R.style.AppBottomSheetDialogTheme);

        setContentView(R.layout.sheet_eoa_plan_prepaid_advance);

        loadComponents();
        initialize(prepaidPlanAdvances);
    }

    @Override
    public void setCancelable(boolean isCancellable) {
        this.isCancellable = isCancellable;

        if (isCancellable) {
            getBehavior().setHideable(true);
            setCanceledOnTouchOutside(true);
        } else {
            getBehavior().setHideable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (isCancellable)
            super.onBackPressed();
    }

    private void loadComponents() {
        btnSelect = findViewById(R.id.btnContinue);
        llDetails = findViewById(R.id.llDetails);
    }

    private void initialize(ArrayList<PrepaidPlanAdvance> prepaidPlanAdvances) {
        // This listener is replaced at once: preselection re-enables it with the same listener,
        // and disableButtonAct clears it when nothing is preselected.
        btnSelect.setOnClickListener(clickListenerSelect);

        // Clears any rows already in the layout so only the offers passed in are shown.
        llDetails.removeAllViews();

        View recommendedView = null;

        for (PrepaidPlanAdvance advance : prepaidPlanAdvances) {
            View viewItem;

            // A one-month offer uses the simpler full-price row; multi-month rows also show the
            // month count, original total, bold savings and percent off. Example: a 3-month offer
            // formats the months string with 3.
            if (advance.getCountOfMonths() == 1) {
                viewItem = getLayoutInflater().inflate(R.layout.view_eoa_plan_prepaid_advance_full, null);
            } else {
                viewItem = getLayoutInflater().inflate(R.layout.view_eoa_plan_prepaid_advance, null);

                ((TextView) viewItem.findViewById(R.id.txtMonths)).setText(
                        String.format(getContext().getString(R.string.eoa_plan_prepaid_advance_months), advance.getCountOfMonths())
                );
                ((TextView) viewItem.findViewById(R.id.txtPriceOriginal)).setText("BD " + advance.getTotalOriginalPrice());

                // The savings sentence is formatted first, then the "BD " plus savings substring
                // is handed to Environment.getFormattedSpannableWithBold for styling.
                String string = String.format(
                        getContext().getString(R.string.eoa_plan_prepaid_advance_savings),
                        advance.getTotalSavings()
                );
                SpannableString spannableString = new SpannableString(string);
                ((TextView) viewItem.findViewById(R.id.txtSavings)).setText(Environment.getFormattedSpannableWithBold(getContext(), spannableString, "BD " + advance.getTotalSavings()));
                ((TextView) viewItem.findViewById(R.id.txtSavingsValue)).setText(String.format(getContext().getString(R.string.eoa_plan_prepaid_advance_percent_off), advance.getPercentOff()));
            }

            // Every row starts with the unselected background; optionClicked sets the selected
            // one.
            viewItem.findViewById(R.id.clPrepaidPrice).setBackgroundResource(R.drawable.shape_eoa_plan_prepaid_advance);
            ((TextView) viewItem.findViewById(R.id.txtPrice)).setText("BD " + advance.getPricePerMonth());

            // The offer travels with its card, so both click handlers recover it from the tapped
            // view's tag instead of from an index.
            viewItem.findViewById(R.id.clPrepaidPrice).setTag(advance);
            viewItem.findViewById(R.id.clPrepaidPrice).setOnClickListener(clickListenerOption);

            // If several one-month offers exist, the last one wins because this reference is
            // overwritten on each one.
            if (advance.getCountOfMonths() == 1)
                recommendedView = viewItem.findViewById(R.id.clPrepaidPrice);

            llDetails.addView(viewItem);
        }

        // Reusing the tap handler keeps the button tag, enabled state and highlight consistent
        // with a real tap.
        if (recommendedView != null) {
            clickListenerOption.onClick(recommendedView);
        } else {
            disableButtonAct(btnSelect);
        }
    }

    /**
     * Opens fully expanded and blocks back, swipe and outside taps, so the sheet closes only
     * through Select.
     */
    public void displayModal(ISheetPrepaidPlanAdvance listener) {
        this.listener = listener;

        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        setCancelable(false);
        show();
    }

    public void display(ISheetPrepaidPlanAdvance listener) {
        this.listener = listener;

        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        show();
    }

    // Disable the button
    protected void disableButtonAct(Button button) {
        button.setBackgroundResource(R.drawable.button_disabled);
        button.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        button.setOnClickListener(null);
    }
    // Enable the button
    protected void enableButtonAct(Button button, View.OnClickListener listener) {
        button.setBackgroundResource(R.drawable.rippleeffectbutton);
        button.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        button.setOnClickListener(listener);
    }

    /**
     * The tapped view is btnSelect itself, whose tag optionClicked set to the highlighted offer.
     */
    private final OnSingleClickListener clickListenerSelect = new OnSingleClickListener() {
        @Override
        public void onPerformClick(@NonNull View view) {
            selectClicked((PrepaidPlanAdvance) view.getTag());
        }
    };
    /**
     * A plain View.OnClickListener, so initialize can call onClick directly to preselect the
     * recommended card.
     */
    private final View.OnClickListener clickListenerOption = view -> optionClicked((PrepaidPlanAdvance) view.getTag());

    private void selectClicked(PrepaidPlanAdvance prepaidPlanAdvance) {
        if (listener != null)
            listener.onSelect(prepaidPlanAdvance);

        dismiss();
    }
    /**
     * Example: with three rows, tapping the second stores its offer on btnSelect, gives the second
     * card the selected background and resets the other two.
     */
    private void optionClicked(PrepaidPlanAdvance prepaidPlanAdvance) {
        btnSelect.setTag(prepaidPlanAdvance);
        enableButtonAct(btnSelect, clickListenerSelect);

        for (int index = 0; index < llDetails.getChildCount(); index++) {
            View clPrepaidPrice = llDetails.getChildAt(index).findViewById(R.id.clPrepaidPrice);
            if (clPrepaidPrice.getTag().equals(prepaidPlanAdvance))
                clPrepaidPrice.setBackgroundResource(R.drawable.shape_eoa_plan_prepaid_advance_selected);
            else
                clPrepaidPrice.setBackgroundResource(R.drawable.shape_eoa_plan_prepaid_advance);
        }
    }
}
