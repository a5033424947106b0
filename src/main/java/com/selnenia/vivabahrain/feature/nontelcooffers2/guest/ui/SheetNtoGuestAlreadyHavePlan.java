/*
 * Bottom sheet offering a new plan or onSwitchToStc, reporting the choice through
 * ISheetNtoGuestAlreadyHavePlan. Views are wired once in the constructor, and display() stores the
 * listener and shows the sheet. Each option dismisses the sheet first, then calls the listener if
 * one was set. The close icon only dismisses.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.guest.ui;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class SheetNtoGuestAlreadyHavePlan extends BottomSheetDialog {
    private ISheetNtoGuestAlreadyHavePlan listener;

    private View ivClose;

    // --- listener ---
    public interface ISheetNtoGuestAlreadyHavePlan {
        void onNewPlan();
        void onSwitchToStc();
    }

    public SheetNtoGuestAlreadyHavePlan(@NonNull Context context) {
        super(context, R.style.AppBottomSheetDialogTheme);
        setContentView(R.layout.sheet_nto_guest_already_have_plan);

        loadComponents();
        initialize();
    }

    // --- initialize ---
    private void loadComponents() {
        ivClose = findViewById(R.id.ivClose);
    }

    private void initialize() {
        ivClose.setOnClickListener(v -> dismiss());
        // Each option is an included row, so its viewClick is looked up inside that row's
        // container to tell the two apart.
        findViewById(R.id.viewNewPlan).findViewById(R.id.viewClick).setOnClickListener(clickListenerNewPlan);
        findViewById(R.id.viewSwitchToStc).findViewById(R.id.viewClick).setOnClickListener(clickListenerSwitchToStc);
    }

    // --- display ---
    public void display(ISheetNtoGuestAlreadyHavePlan listener) {
        // The listener is set before show(), so taps after display() report to it. A sheet shown
        // without display() still dismisses on taps but reports nothing.
        this.listener = listener;
        show();
    }

    private void newPlanClicked() {
        dismiss();
        if (listener != null)
            listener.onNewPlan();
    }

    private void swicthToStcClicked() {
        dismiss();
        if (listener != null)
            listener.onSwitchToStc();
    }

    // --- click listeners ---
    private final OnSingleClickListener clickListenerNewPlan = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            newPlanClicked();
        }
    };

    private final OnSingleClickListener clickListenerSwitchToStc = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            swicthToStcClicked();
        }
    };
}
