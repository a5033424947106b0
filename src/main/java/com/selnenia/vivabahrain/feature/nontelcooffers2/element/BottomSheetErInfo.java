/*
 * Shows a static information sheet, either dismissible through display or modal through
 * displayModal. The setCancelable override stores the flag that onBackPressed checks and also
 * switches swipe-to-hide and outside-touch cancelling together.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.element;

import android.content.Context;
import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;

public class BottomSheetErInfo extends BottomSheetBase {
    /**
     * Starts as true, so display leaves the sheet dismissible by back press, swipe and outside
     * touch.
     */
    private boolean cancellable = true;



    public BottomSheetErInfo(Context context) {
        super(context);
        setContentView(R.layout.sheet_nto2_er_info);
    }


    @Override
    public void setCancelable(boolean cancellable) {
        // This override does not call the superclass method, so back-press blocking depends only
        // on this field.
        this.cancellable = cancellable;

        if(cancellable) {
            getBehavior().setHideable(true);
            setCanceledOnTouchOutside(true);
        } else {
            getBehavior().setHideable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onBackPressed() {
        if(cancellable) { // Prevent cancellation if we should not be cancellable.
            super.onBackPressed();
        }
    }



    public void display() {
        initialize();
        show();
    }

    public void displayModal() {
        initialize();
        // This runs after initialize and before show, so the sheet is already locked when it
        // appears; the header close icon still dismisses it.
        setCancelable(false);
        show();
    }

    private void initialize() {
        findViewById(R.id.ivHeaderClose).setOnClickListener(v -> dismiss());
    }
}
