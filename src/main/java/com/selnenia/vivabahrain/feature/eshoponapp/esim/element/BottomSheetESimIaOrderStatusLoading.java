/*
 * Shows a loading bottom sheet whose layout is chosen by Type. ORDER_STATUS_LOADING gets the
 * order-status layout, and any other value gets the out-of-country one. displayModal blocks
 * swipe-to-hide and outside taps, and back presses never close the sheet.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim.element;

import android.content.Context;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;

public class BottomSheetESimIaOrderStatusLoading extends BottomSheetBase {
    public enum Type{
        ORDER_STATUS_LOADING,
        OUT_COUNTRY_LOADING
    }

    public BottomSheetESimIaOrderStatusLoading(Context context, Type type) {
        super(context);

        if (type.equals(Type.ORDER_STATUS_LOADING)){
            setContentView(R.layout.sheet_esim_ia_order_status_loading);
        } else {
            setContentView(R.layout.sheet_esim_ia_out_of_country_loading);
        }
    }

    @Override
    public void setCancelable(boolean cancellable) {
        if (cancellable) {
            getBehavior().setHideable(true);
            setCanceledOnTouchOutside(true);
        } else {
            getBehavior().setHideable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Unlike setCancelable, this ignores any cancelable setting, so back does nothing even after
     * setCancelable(true).
     */
    @Override
    public void onBackPressed() {
        // Do not allow back press
    }

    public void displayModal() {
        setCancelable(false);
        show();
    }
}
