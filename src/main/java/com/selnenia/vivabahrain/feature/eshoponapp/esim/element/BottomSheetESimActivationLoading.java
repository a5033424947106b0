/*
 * Shows a loading bottom sheet from a fixed layout. displayModal turns off swipe-to-hide, outside
 * taps and back presses before showing it, and setCancelable stores the flag that onBackPressed
 * checks.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim.element;

import android.content.Context;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;

public class BottomSheetESimActivationLoading extends BottomSheetBase {
    private boolean isCancellable = true;

    public BottomSheetESimActivationLoading(Context context) {
        super(context);
        setContentView(R.layout.sheet_esim_ia_loading);
    }

    @Override
    public void setCancelable(boolean cancellable) {
        isCancellable = cancellable;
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
        // setCancelable does not pass the flag to the superclass, so this check is what ties back
        // presses to it. While the flag is false, back does nothing.
        if (isCancellable) {
            super.onBackPressed();
        }
    }

    public void displayModal() {
        setCancelable(false);
        show();
    }
}
