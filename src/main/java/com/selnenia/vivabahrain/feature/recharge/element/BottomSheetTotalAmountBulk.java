/*
 * Shows a bottom sheet that lists several prepaid recharges, one row per number with its recharge
 * price and processing fee, followed by a grand total. display and displayModal run the same steps
 * in the same order: wire the close icon, clear and rebuild the rows, sum the amounts, expand the
 * sheet and show it. displayModal first turns off cancelling. Rows come from the all-prepaid
 * screen's view holders, and a holder without a recharge amount is left out of both the rows and
 * the total. A cancellable flag ties the back key to the setCancelable setting.
 */
package com.selnenia.vivabahrain.feature.recharge.element;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.recharge.fragment.FragmentRechargeAllPrepaid;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.math.BigDecimal;
import java.util.ArrayList;

public class BottomSheetTotalAmountBulk extends BottomSheetBase {
    private boolean cancellable = true;

    public BottomSheetTotalAmountBulk(@NonNull Context context) {
        super(context);

        setContentView(R.layout.sheet_recharge_total_amount_bulk);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // onBackPressed reads this flag, so back, swipe-down and outside taps all follow the same
        // setting.
        this.cancellable = cancelable;
        if (cancelable) {
            getBehavior().setHideable(true);
            setCanceledOnTouchOutside(true);
        } else {
            getBehavior().setHideable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (cancellable)
            super.onBackPressed();
    }

    public void display(ArrayList<FragmentRechargeAllPrepaid.PrepaidRechargeAmountViewHolder> list) {
        initialize();

        LinearLayout llNumbers = findViewById(R.id.llNumbers);
        // Clearing first stops rows from an earlier call piling up when the same sheet instance is
        // shown again.
        llNumbers.removeAllViews();

        // Adding Numbers
        BigDecimal total = BigDecimal.ZERO;
        // Skipping a holder with a null amount also keeps it out of the sum, because
        // BigDecimal.add throws on a null argument. An empty list gives no rows and a total of
        // zero.
        for (FragmentRechargeAllPrepaid.PrepaidRechargeAmountViewHolder item : list) {
            // Null Value Catch
            if (item.getRechargeAmount() == null) continue;

            View view = getLayoutInflater().inflate(R.layout.view_recharge_recharge_amount_bulk, null);
            ((TextView) view.findViewById(R.id.txtTotalAmountNumber)).setText(item.getAccoutnBalance().getMsisdnStripped());
            ((TextView) view.findViewById(R.id.txtRechargePrice)).setText("BD " + Environment.formatBigDecimal(item.getRechargeAmount(),3).toPlainString());
            ((TextView) view.findViewById(R.id.txtProcessingFeesValue)).setText("BD " + Environment.formatBigDecimal(item.getRechargeAmountProcessingfees(),3).toPlainString());

                    // The total adds the unformatted amount and fee of each row that was kept, and
                    // only the final sum goes through formatBigDecimal with 3 for display. For
                    // example, rows of 1.000 + 0.150 and 2.000 + 0.150 give a total of 3.300.
                    total = total
                    .add(item.getRechargeAmount())
                    .add(item.getRechargeAmountProcessingfees());

            llNumbers.addView(view);
        }

        ((TextView) findViewById(R.id.txtTotalAmountToPayValue)).setText("BD " + Environment.formatBigDecimal(total,3).toPlainString());

        // Setting the expanded state before show makes a long list open at full height rather than
        // at the peek height.
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        show();
    }

    public void displayModal(ArrayList<FragmentRechargeAllPrepaid.PrepaidRechargeAmountViewHolder> list) {
        initialize();
        // From this point the user can close the sheet only with the close icon; back, swipe and
        // outside taps are ignored.
        setCancelable(false);

        LinearLayout llNumbers = findViewById(R.id.llNumbers);
        llNumbers.removeAllViews();

        // Adding Numbers
        BigDecimal total = BigDecimal.ZERO;
       for (FragmentRechargeAllPrepaid.PrepaidRechargeAmountViewHolder item : list) {
            // Null Value Catch
            if (item.getRechargeAmount() == null) continue;

            View view = getLayoutInflater().inflate(R.layout.view_recharge_recharge_amount_bulk, null);
            ((TextView) view.findViewById(R.id.txtTotalAmountNumber)).setText(item.getAccoutnBalance().getMsisdnStripped());
            ((TextView) view.findViewById(R.id.txtRechargePrice)).setText("BD " + Environment.formatBigDecimal(item.getRechargeAmount(),3).toPlainString());
            ((TextView) view.findViewById(R.id.txtProcessingFeesValue)).setText("BD " + Environment.formatBigDecimal(item.getRechargeAmountProcessingfees(),3).toPlainString());

            // Same summing rule as in display: raw amount plus raw fee for each non-null row, with
            // formatting applied only to the total.
            total = total
                    .add(item.getRechargeAmount())
                    .add(item.getRechargeAmountProcessingfees());

            llNumbers.addView(view);
        }

        ((TextView) findViewById(R.id.txtTotalAmountToPayValue)).setText("BD " + Environment.formatBigDecimal(total,3).toPlainString());

        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        show();
    }

    private void initialize() {
        // Runs on each display call, so the close icon always dismisses the sheet, modal or not.
        findViewById(R.id.ivHeaderClose).setOnClickListener(clickListenerClose);
    }

    private final OnSingleClickListener clickListenerClose = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            dismiss();
        }
    };
}
