/*
 * Shows a fixed spin-to-win error message in an expanded bottom sheet; the close icon and the
 * button both only dismiss it.
 */
package com.selnenia.vivabahrain.feature.engagementfw.spintowin.ui;

import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class SheetSpinError extends BottomSheetBase {

    public SheetSpinError(ActionBarActivityBase parentActivity) {
        super(parentActivity);
        setContentView(R.layout.sheet_spin_to_win_error);
        loadComponents();

        initialize();
    }

    private void initialize() {

        findViewById(R.id.ivHeaderClose).setOnClickListener((view) -> {
            dismiss();
        });

        findViewById(R.id.btn1).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onPerformClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Expands the sheet before showing it so the whole message is visible at once.
     */
    public void display() {
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        show();
    }

    // VIEW
    private void loadComponents() {

    }
}
