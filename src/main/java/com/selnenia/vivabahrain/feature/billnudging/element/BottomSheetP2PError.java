/*
 * Shows one of several error sheets for the P2P flow, choosing the layout once in the constructor
 * from a LayoutView value. display shows the sheet normally, while displayModal also blocks
 * dismissal by swipe, outside tap and back press. The buttons report try-again or customer-support
 * to the listener and then close the sheet.
 */
package com.selnenia.vivabahrain.feature.billnudging.element;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomSheetP2PError extends BottomSheetBase {

    public enum LayoutView {
        /**
         * KYX_EXTRACTION_ERROR and GENERIC share the same tech-issues layout.
         */
        CPR_MISMATCH, CPR_MISMATCH_FINAL, CPR_EXPIRED, KYX_EXTRACTION_ERROR, WRONG_ID_TYPE, GENERIC,
    }


    // Vars
    private boolean cancellable = true;
    private IP2PListener listener = null;
    /**
     * Fixed at construction; it selects both the content layout and which buttons initialize
     * wires.
     */
    private final LayoutView layoutView;


    public BottomSheetP2PError(@NonNull Context context, LayoutView layoutView) {
        super(context);
        this.layoutView = layoutView;

        // layoutView must be non-null because equals is called on it.
        if (layoutView.equals(LayoutView.CPR_EXPIRED)) {
            setContentView(R.layout.sheet_bn_p2p_error_cpr_expired);
        } else if (layoutView.equals(LayoutView.CPR_MISMATCH)) {
            setContentView(R.layout.sheet_bn_p2p_error_auth);
        } else if (layoutView.equals(LayoutView.CPR_MISMATCH_FINAL)) {
            setContentView(R.layout.sheet_bn_p2p_error_auth_final);
        } else if (layoutView.equals(LayoutView.WRONG_ID_TYPE)) {
            setContentView(R.layout.sheet_bn_p2p_error_tech_issues_cpr);
        } else if (layoutView.equals(LayoutView.KYX_EXTRACTION_ERROR)) {
            setContentView(R.layout.sheet_bn_p2p_error_tech_issues);
        } else {
            setContentView(R.layout.sheet_bn_p2p_error_tech_issues);
        }
    }

    /**
     * Records the flag for onBackPressed and applies it to swipe-to-hide and outside taps. Setting
     * hideable to false stops the user from dragging the sheet away.
     */
    @Override
    public void setCancelable(boolean cancellable) {
        this.cancellable = cancellable;

        if (cancellable) {
            getBehavior().setHideable(true);
            setCanceledOnTouchOutside(true);
        } else {
            getBehavior().setHideable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onBackPressed() {
        // When not cancellable, back presses are swallowed.
        if (cancellable) {
            super.onBackPressed();
        }
    }

    public void display(IP2PListener listener) {
        this.listener = listener;
        initialize();

        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        show();
    }

    public void displayModal(IP2PListener listener) {
        this.listener = listener;
        initialize();
        // This runs after initialize, so the header close icon is already wired, and that icon
        // still dismisses the sheet even in modal mode.
        setCancelable(false);

        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        show();
    }

    private void initialize() {
        // The final-mismatch layout wires only btn1, to customer support. Every other layout uses
        // btn1 for try-again and btn2 for support.
        if (layoutView.equals(LayoutView.CPR_MISMATCH_FINAL)) {
            findViewById(R.id.btn1).setOnClickListener(clickListenerCustomerSupport);
        } else {
            findViewById(R.id.btn1).setOnClickListener(clickListenerTryAgain);
            findViewById(R.id.btn2).setOnClickListener(clickListenerCustomerSupport);
        }
        findViewById(R.id.ivHeaderClose).setOnClickListener(view -> dismiss());
    }


    // Listeners
    private final OnSingleClickListener clickListenerTryAgain = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // Without a listener, the button does nothing and the sheet stays open.
            if (listener == null) {
                return;
            }
            listener.onTryAgain();
            dismiss();
        }
    };

    private final OnSingleClickListener clickListenerCustomerSupport = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            if (listener == null) {
                return;
            }
            listener.onCustomerSupport();
            dismiss();
        }
    };

    public interface IP2PListener {
        void onTryAgain();

        void onCustomerSupport();
    }
}
