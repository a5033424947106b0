/*
 * Bottom-sheet error dialog that picks its content layout from a LayoutView value passed to the
 * constructor and on to the base class. initializeLayout gives each of the seven LayoutView
 * constants its own layout resource. The display and displayModal overrides both force the sheet
 * to the expanded state and then hand the title, message and listener to the base implementation.
 */
package com.selnenia.vivabahrain.feature.ixrerex.element;

import android.content.Context;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.element.BottomSheetBaseError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomSheetIxrerexControllerError extends BottomSheetBaseError<BottomSheetIxrerexControllerError.LayoutView> {

    public BottomSheetIxrerexControllerError(Context context, LayoutView layoutView) {
        super(context, layoutView);
    }

    @Override
    public void display(String title, String message, BottomSheetErrorListener<LayoutView> listener) {
        // The sheet is expanded before it is shown, so it opens at full height whatever state its
        // behavior was last in.
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        super.display(title, message, listener);
    }

    @Override
    public void displayModal(String title, String message, BottomSheetErrorListener<LayoutView> listener) {
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        super.displayModal(title, message, listener);
    }

    @Override
    protected void initializeLayout(LayoutView layoutView) {
        // layoutView must not be null, because equals is called on it. Each constant has its own
        // branch, so every value sets a content view.
        if (layoutView.equals(LayoutView.GENERAL_IXREREX_ERROR)) {
            setContentView(R.layout.sheet_ixrerex_error);
        } else if (layoutView.equals(LayoutView.ROOTED_DEVICE)) {
            setContentView(R.layout.sheet_ixrerex_rooted_device_error);
        } else if (layoutView.equals(LayoutView.MISSING_DETAILS)) {
            setContentView(R.layout.sheet_ixrerex_controller_missing_details);
        }  else if (layoutView.equals(LayoutView.MISSING_DETAILS_FINAL)) {
            setContentView(R.layout.sheet_ixrerex_controller_missing_details_final);
        } else if (layoutView.equals(LayoutView.ESIM_SWITCH_ID_WRONG_TYPE)) {
            setContentView(R.layout.sheet_sesim_id_wrong_type);
        } else if (layoutView.equals(LayoutView.ESIM_SWITCH_ID_INFO_MISMATCH)) {
            setContentView(R.layout.sheet_sesim_id_info_mismatch);
        } else if (layoutView.equals(LayoutView.ESIM_SWITCH_ID_EXPIRED)) {
            setContentView(R.layout.sheet_sesim_id_expired);
        }
    }

    /**
     * Selects which error layout the sheet inflates. The trailing comma after the last constant is
     * legal Java.
     */
    public enum LayoutView {
        GENERAL_IXREREX_ERROR,ROOTED_DEVICE,MISSING_DETAILS,MISSING_DETAILS_FINAL,ESIM_SWITCH_ID_WRONG_TYPE,ESIM_SWITCH_ID_INFO_MISMATCH,ESIM_SWITCH_ID_EXPIRED,
    }
}
