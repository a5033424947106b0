/*
 * Announces a spin win in a bottom sheet. The constructor fills the header from the target prize
 * title, sets the title, subtitle and button text from the EngagementSpin, and wires the buttons.
 * The button closes the sheet and passes the spin's win CTA action to the listener's onCta, while
 * the close icon closes the sheet without telling the listener. Callers can show the sheet masked
 * with displaySkeleton and reveal it later with displayWin.
 */
package com.selnenia.vivabahrain.feature.engagementfw.spintowin.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementSpin;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class SheetSpinResult extends BottomSheetBase {

    public interface ISpinResult {
        void onCta(String action);
    }

    /**
     * Set by display and null until then; in that case the button only closes the sheet.
     */
    private ISpinResult listener = null;

    public SheetSpinResult(ActionBarActivityBase parentActivity, final EngagementSpin spin) {
        super(parentActivity);
        setContentView(R.layout.sheet_spin_to_win_result);
        loadComponents();

        ((TextView)findViewById(R.id.txtSuccessHeader)).setText(spin.getTargetPrize().getTitle());
        ((TextView)findViewById(R.id.txtSuccessTitle)).setText(spin.getWinTitle());
        ((TextView)findViewById(R.id.txtSuccessDesc)).setText(spin.getWinSubTitle());

        ((Button)findViewById(R.id.btn1)).setText(spin.getWinCta());

        initialize(spin);
    }

    private void initialize(final EngagementSpin spin) {
        findViewById(R.id.ivHeaderClose).setOnClickListener((view) -> dismiss());

        findViewById(R.id.btn1).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onPerformClick(View view) {
                dismiss();

                if(listener != null) {
                    // The action is read from the spin when the button is clicked, not when the
                    // sheet is built.
                    listener.onCta(spin.getWinCtaAction());
                }
            }
        });
    }

    public void display(ISpinResult listener) {
        this.listener = listener;
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        show();
    }

    public void displaySkeleton(ISpinResult listener) {
        // Opens the sheet first and then masks all five skeleton blocks; displayWin restores the
        // same five.
        display(listener);

        ((SkeletonLayout)findViewById(R.id.skeletonIvSuccess)).showSkeleton();
        ((SkeletonLayout)findViewById(R.id.skeletonTxtSuccessHeader)).showSkeleton();
        ((SkeletonLayout)findViewById(R.id.skeletonTxtSuccessTitle)).showSkeleton();
        ((SkeletonLayout)findViewById(R.id.skeletonTxtSuccessDesc)).showSkeleton();
        ((SkeletonLayout)findViewById(R.id.skeletonBtn1)).showSkeleton();
    }

    public void displayWin() {
        ((SkeletonLayout)findViewById(R.id.skeletonIvSuccess)).showOriginal();
        ((SkeletonLayout)findViewById(R.id.skeletonTxtSuccessHeader)).showOriginal();
        ((SkeletonLayout)findViewById(R.id.skeletonTxtSuccessTitle)).showOriginal();
        ((SkeletonLayout)findViewById(R.id.skeletonTxtSuccessDesc)).showOriginal();
        ((SkeletonLayout)findViewById(R.id.skeletonBtn1)).showOriginal();
    }

    // VIEW
    private void loadComponents() {

    }
}
