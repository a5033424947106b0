/*
 * Shows a full-height error sheet after a Sumsub failure, records the screen and the OK tap in
 * Segment Analytics, and tells the caller each time the sheet closes. The constructor wires the OK
 * button and close icon when the layout has them. display stores the listener, sets the sheet
 * height and the dismiss callback, and then shows the sheet.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.element;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.segment.analytics.Analytics;

public class BottomSheetDialogSumsubError extends BottomSheetBase {

    public interface IBottomSheetDialogSumsubError {
        void onDismissed();
    }

    private IBottomSheetDialogSumsubError listener = null;

    public BottomSheetDialogSumsubError(Context context) {
        super(context, R.style.BottomSheetDialogDefaultTheme);
        setContentView(R.layout.sheet_eoa_sumsub_error);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        // The OK button and close icon are optional in the layout. Both only dismiss the sheet,
        // and the dismiss listener set in display turns either tap into onDismissed.
        TextView btnOk = findViewById(R.id.btnOk);

        if (btnOk != null) {
            btnOk.setOnClickListener(clickListenerOk);
        }
    }

    private void initialize() {
        View ivSheetClose = findViewById(R.id.ivSheetClose);

        if (ivSheetClose != null) {
            ivSheetClose.setOnClickListener(view -> dismiss());
        }
    }

    public void display(IBottomSheetDialogSumsubError listener) {
        this.listener = listener;

        // Uses the screen height as the peek height so even the collapsed state covers the screen,
        // and the show listener also stretches the sheet container to the system display height.
        getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)bottomSheet.getLayoutParams();
                params.height = Resources.getSystem().getDisplayMetrics().heightPixels;
                bottomSheet.setLayoutParams(params);
            }
        });

        // The listener must be non-null, because it is called without a check on every dismissal,
        // whether from OK, the close icon or any other close.
        setOnDismissListener(dialog -> BottomSheetDialogSumsubError.this.listener.onDismissed());

        show();

        // Sends the screen event only after show has been called.
        Analytics.with(getContext()).screen("EOA - Sumsub Fail");
    }

    private final OnSingleClickListener clickListenerOk = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onOkClick();
        }
    };

    private void onOkClick() {
        dismiss();

        Analytics.with(getContext()).track("EOA - Sumsub Fail Confirmed");
    }
}
