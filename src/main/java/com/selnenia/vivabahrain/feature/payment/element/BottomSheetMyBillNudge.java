/*
 * Shows a bottom sheet with a caller-supplied title and message, two action buttons and a close
 * icon, each click guarded by OnSingleClickListener. display must be called before any click,
 * because every handler calls the listener it stores without a null check. The listener passed to
 * display is also called from the dismiss listener, so every dismissal, whether from the close
 * icon or the second button, reports onDismissed. The first button reports onNudgeOpen and leaves
 * the sheet open.
 */
package com.selnenia.vivabahrain.feature.payment.element;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Objects;

public class BottomSheetMyBillNudge extends BottomSheetBase {

    public interface IBottomSheetMyBillNudge {
        void onDismissed();
        void onNudgeOpen();
        void onNoMoneySave();
    }

    private IBottomSheetMyBillNudge listener;
    private View ivMyBillNudgeClose;

    public BottomSheetMyBillNudge(Context context) {
        super(context);
        setContentView(R.layout.sheet_my_bill_nudge);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        this.ivMyBillNudgeClose = findViewById(R.id.ivMyBillNudgeClose);
    }

    /**
     * Objects.requireNonNull fails fast with a NullPointerException if the layout lacks btn1 or
     * btn2.
     */
    private void initialize() {
        this.ivMyBillNudgeClose.setOnClickListener(clickListenerClose);
        Objects.requireNonNull(this.<View>findViewById(R.id.btn1)).setOnClickListener(clickListenerNext); //open the nudge flow
        Objects.requireNonNull(this.<View>findViewById(R.id.btn2)).setOnClickListener(clickListenerNoMoneySave); //close
    }

    /**
     * The sheet is expanded from the show listener, once Material's design_bottom_sheet container
     * exists. The dismiss lambda calls the listener parameter, not the field.
     */
    public void display(String title, String message, IBottomSheetMyBillNudge listener) {
        this.listener = listener;
        ((TextView) Objects.requireNonNull(findViewById(R.id.txtMyBillNudgeeTitle))).setText(title);
        ((TextView) Objects.requireNonNull(findViewById(R.id.txtMyBillNudgeMessage))).setText(message);
        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        this.setOnDismissListener((dialog) -> {
            listener.onDismissed();
        });
        show();
    }

    private void closeClicked() {
        dismiss();
    }

    /**
     * Does not dismiss, so the sheet stays up while the caller opens its flow.
     */
    private void nextClicked() {
        listener.onNudgeOpen();
    }

    /**
     * onNoMoneySave is called before dismiss, so the caller sees onNoMoneySave followed by
     * onDismissed.
     */
    private void noMoneySaveClicked() {
        listener.onNoMoneySave();
        dismiss();
    }

    private final OnSingleClickListener clickListenerClose = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            closeClicked();
        }
    };

    private final OnSingleClickListener clickListenerNext = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            nextClicked();
        }
    };

    private final OnSingleClickListener clickListenerNoMoneySave = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            noMoneySaveClicked();
        }
    };
}
