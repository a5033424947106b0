/*
 * Bottom sheet that waits for a tap on its one button, reports it to the caller's listener and
 * closes itself; display must be called to set the listener and open the sheet fully expanded.
 */
package com.selnenia.vivabahrain.feature.switchtoesim.element;

import android.content.Context;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class SheetSesimPreparing extends BottomSheetBase {

    public interface SesimPreparingListener {
        void onContinue();
    }

    private SesimPreparingListener listener = null;

    public SheetSesimPreparing(Context context) {
        super(context);
        setContentView(R.layout.sheet_sesim_preparing);
        loadComponents();
        initialize();
    }

    private void loadComponents() {

    }

    private void initialize() {

        findViewById(R.id.btn1).setOnClickListener(v -> {
            if (listener != null) {
                listener.onContinue();
            }
            // Dismisses whether or not a listener was set, so a tap always closes the sheet, and
            // each display call replaces the earlier listener.
            dismiss();
        });
    }

    public void display(SesimPreparingListener listener) {
        this.listener = listener;

        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        show();
    }
}
