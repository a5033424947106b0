/*
 * Shows an error bottom sheet whose content layout is picked from the LayoutView value given at
 * construction, which is passed on to BottomSheetBaseError.
 */
package com.selnenia.vivabahrain.feature.ekyc2.element;

import android.content.Context;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.element.BottomSheetBaseError;

@SuppressWarnings("FieldCanBeLocal")
public class BottomSheetClassificationError extends BottomSheetBaseError<BottomSheetClassificationError.LayoutView> {

    public enum LayoutView {
        SUSPENDED,
        LMRA_EXIT
    }

    public BottomSheetClassificationError(Context context, LayoutView layout) {
        super(context, layout);
    }

    /**
     * Each of the two enum values maps to its own sheet layout.
     */
    @Override
    protected void initializeLayout(LayoutView layout) {
        if (layout.equals(LayoutView.SUSPENDED)) {
            setContentView(R.layout.sheet_classification_suspended_error);
        } else if (layout.equals(LayoutView.LMRA_EXIT)) {
            setContentView(R.layout.sheet_classification_flagged_lmra_exit_error);
        }
    }

}
