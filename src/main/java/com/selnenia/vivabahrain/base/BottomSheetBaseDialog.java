/*
 * Bottom sheet that will not show over a finishing or destroyed host activity. It ties
 * swipe-to-hide, outside-touch and back-press dismissal to one cancellable flag, which is true by
 * default.
 */
package com.selnenia.vivabahrain.base;

import android.content.Context;

import androidx.annotation.NonNull;

public abstract class BottomSheetBaseDialog extends BottomSheetBase{

    protected boolean cancellable = true;

    public BottomSheetBaseDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void show() {
        // check that the activity is currently running before showing dialog, otherwise may crash
        try {
            // A null activity still lets the sheet show. Any exception from showing is swallowed,
            // and the sheet just stays hidden.
            if(activity == null || (!activity.isFinishing() && !activity.isDestroyed()))
                super.show();
        } catch (Exception ex) {}
    }

    @Override
    public void setCancelable(boolean flag) {
        // The stored flag is what onBackPressed checks below.
        cancellable = flag;
        if (flag) {
            getBehavior().setHideable(true);
            setCanceledOnTouchOutside(true);
        }
        else {
            getBehavior().setHideable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (cancellable) super.onBackPressed();
    }
}
