/*
 * A bottom sheet that shows an error and offers one action button, which leads either to eSIM
 * delivery or to physical delivery depending on the constructor flag. For physical delivery, the
 * constructor also swaps the button text and the description. display and displayModal store the
 * listener and the optional message, then call initialize to wire handlers and text, then show. In
 * modal mode the sheet cannot be swiped away, closed by an outside tap or closed with back, and
 * the close icon reports eSIM delivery instead of simply dismissing.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim.element;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class BottomSheetNonBahrainiError extends BottomSheetBase {

    private NonBahrainiErrorListener listener = null;
    private String customError = null;
    /**
     * Mirrors the cancelable setting because the dialog exposes no getter for it; onBackPressed
     * and initialize read it. Starts true, so a sheet is dismissible until setCancelable(false)
     * runs.
     */
    private boolean cancellable = true;
    /**
     * Fixed at construction and chooses which handler btn1 gets in initialize.
     */
    private final boolean isEsimDelivery;

    public BottomSheetNonBahrainiError(Context context, boolean isEsimDelivery) {
        super(context);
        setContentView(R.layout.sheet_esim_ia_non_bahraini_error);

        this.isEsimDelivery = isEsimDelivery;
        if (!isEsimDelivery) {
            ((Button)findViewById(R.id.btn1)).setText(R.string.esim_ia_auth_error_act_physical_delivery);
            ((TextView)findViewById(R.id.txtErrorDesc)).setText(R.string.esim_ia_auth_error_alt);
        }
    }

    @Override
    public void setCancelable(boolean cancellable) {
        // Kept in step with the behaviour and outside-touch flags so back presses follow the same
        // rule as swipes and taps.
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
        // When not cancellable, back is swallowed and the sheet stays open.
        if (cancellable) {
            super.onBackPressed();
        }
    }

    /**
     * A null or empty customError keeps the layout's description, and a null footnote keeps the
     * layout's footnote.
     */
    public void display(String customError, String footnote, NonBahrainiErrorListener listener) {
        this.listener = listener;
        this.customError = customError;
        initialize(footnote);

        show();
    }

    public void displayModal(String customError, String footnote, NonBahrainiErrorListener listener) {
        this.listener = listener;
        this.customError = customError;
        // Runs before initialize, so the close icon gets the eSIM-delivery handler.
        this.setCancelable(false);
        initialize(footnote);

        show();
    }

    /**
     * Reads cancellable at call time to choose the close icon's handler, so setCancelable must
     * come first for modal mode.
     */
    private void initialize(String footnote) {
        // set listeners
        findViewById(R.id.ivHeaderClose).setOnClickListener(!cancellable ?
            clickListenerEsimDelivery : v -> {
                dismiss();
            });

        // update error description
        if (this.customError != null && this.customError.length() > 0) {
            ((TextView)findViewById(R.id.txtErrorDesc)).setText(this.customError);
        }

        // Both handlers call the listener and then dismiss; with a null listener they return early
        // and the sheet stays open.
        if (isEsimDelivery) {
            findViewById(R.id.btn1).setOnClickListener(clickListenerEsimDelivery);
        } else {
            findViewById(R.id.btn1).setOnClickListener(clickListenerPhysicalSim);
        }

        // update footnote
        if (footnote != null) {
            ((TextView)findViewById(R.id.txtFootnote)).setText(footnote);
        }
    }

    private final OnSingleClickListener clickListenerPhysicalSim = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {

            // Without a listener the click does nothing, including no dismiss.
            if (listener == null) {
                return;
            }
            listener.onPhysicalDelivery();
            dismiss();
        }
    };

    private final OnSingleClickListener clickListenerEsimDelivery = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            if (listener == null) {
                return;
            }
            listener.onEsimDelivery();
            dismiss();
        }
    };

    public interface NonBahrainiErrorListener {
        void onPhysicalDelivery();
        void onEsimDelivery();
    }
}
