/*
 * Error bottom sheet whose content layout is chosen by the LayoutView value passed to the
 * constructor and handed on to BottomSheetBaseError.
 */
package com.selnenia.vivabahrain.feature.home5gbb.element;

import android.content.Context;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.element.BottomSheetBaseError;

public class BottomSheetPromoCashbackError extends BottomSheetBaseError<BottomSheetPromoCashbackError.LayoutView> {

    public BottomSheetPromoCashbackError(final Context context, LayoutView layoutView) {
        super(context, layoutView);
    }

    @Override
    protected void initializeLayout(LayoutView layout) {
        // Only the eligibility-error value maps to a layout; an enum value with no branch here
        // gets no content view.
        if(layout.equals(LayoutView.CASHBACK_ELIGIBILITY_ERROR))
            setContentView(R.layout.sheet_eoa_hbb_hbb_promo_cashback_eligibility_error);
    }

    public enum LayoutView {
        CASHBACK_ELIGIBILITY_ERROR
    }
}
