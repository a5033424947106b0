/*
 * A bottom sheet that shows a QR-code tutorial with a share button and a close icon, and reports
 * the outcome to a listener. display and displayModal store the listener, wire handlers, open the
 * sheet fully expanded, and show it. Any dismissal reports onClose, except sharing, which reports
 * onShareQrCode only. Modal mode also blocks swipe-down, outside taps and the back key.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim.element;

import android.content.Context;
import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomSheetQrCodeTutorial extends BottomSheetBase {

    private TutorialListener listener = null;
    /**
     * Mirrors the cancelable setting for onBackPressed, because the dialog exposes no getter for
     * it.
     */
    private boolean cancellable = true;

    public BottomSheetQrCodeTutorial(Context context) {
        super(context);
        setContentView(R.layout.sheet_esim_ia_qrcode_tutorial);
    }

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
        if (cancellable) {
            super.onBackPressed();
        }
    }

    public void display(TutorialListener listener) {
        this.listener = listener;
        initialize();

        show();
    }

    public void displayModal(TutorialListener listener) {
        this.listener = listener;
        initialize();
        // Unlike the error sheet, this order is harmless here, because initialize does not read
        // cancellable.
        this.setCancelable(false);

        show();
    }

    private void initialize() {
        // set listeners
        findViewById(R.id.btnShare).setOnClickListener(clickListenerShare);
        findViewById(R.id.ivHeaderClose).setOnClickListener(v -> {
            dismiss();
        });

        // Fires for the close icon, swipes, outside taps and back, so onClose covers every exit
        // except sharing.
        setOnDismissListener(dialog -> {
            if (listener != null) {
                listener.onClose();
            }
        });

        // Opens fully expanded instead of at the peek height.
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private final OnSingleClickListener clickListenerShare = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {

            if (listener == null) {
                return;
            }
            listener.onShareQrCode();

            // Clears the dismiss listener so that sharing does not also report onClose. A later
            // display call registers it again in initialize.
            setOnDismissListener(null);
            dismiss();
        }
    };

    public interface TutorialListener {
        void onShareQrCode();
        void onClose();
    }
}
