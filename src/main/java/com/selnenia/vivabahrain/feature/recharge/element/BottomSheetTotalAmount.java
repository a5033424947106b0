/*
 * Shows a bottom sheet summing up one recharge as three BD-prefixed lines: recharge price,
 * processing fees and total. display and displayModal both wire the close icon, fill the text and
 * show the sheet. displayModal first turns off cancelling, so the close icon is the only control
 * shown here that dismisses the sheet. The cancellable flag, shared by setCancelable and
 * onBackPressed, decides whether the back key closes it.
 */
package com.selnenia.vivabahrain.feature.recharge.element;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class BottomSheetTotalAmount extends BottomSheetBase {
    private boolean cancellable = true;

    public BottomSheetTotalAmount(@NonNull Context context) {
        super(context);

        setContentView(R.layout.sheet_recharge_total_amount);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // Kept locally because onBackPressed reads it. The sheet behaviour and the outside-touch
        // setting change in the same call, so swipe-down, outside taps and back all follow one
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
        // When cancelling is off the back key does nothing, and the sheet stays open until the
        // close icon is tapped.
        if (cancellable)
            super.onBackPressed();
    }

    public void display(String rechargePrice, String processingFees, String totalAmount) {
        // The strings appear exactly as passed, prefixed with BD only. display does not touch the
        // cancel setting, so it keeps whatever an earlier setCancelable or displayModal left.
        initialize();
        ((TextView) findViewById(R.id.txtRechargePrice)).setText("BD " + rechargePrice);
        ((TextView) findViewById(R.id.txtProcessingFeesValue)).setText("BD " + processingFees);
        ((TextView) findViewById(R.id.txtTotalAmountToPayValue)).setText("BD " + totalAmount);
        show();
    }

    public void displayModal(String rechargePrice, String processingFees, String totalAmount) {
        initialize();
        setCancelable(false);

        ((TextView) findViewById(R.id.txtRechargePrice)).setText("BD " + rechargePrice);
        ((TextView) findViewById(R.id.txtProcessingFeesValue)).setText("BD " + processingFees);
        ((TextView) findViewById(R.id.txtTotalAmountToPayValue)).setText("BD " + totalAmount);
        show();
    }

    private void initialize() {
        // Set on each display call; the single-click listener dismisses the sheet whatever the
        // cancel setting is.
        findViewById(R.id.ivHeaderClose).setOnClickListener(clickListenerClose);
    }

    private final OnSingleClickListener clickListenerClose = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            dismiss();
        }
    };
}
