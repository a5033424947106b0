/*
 * Asks the user, in a bottom sheet, whether to pick a new number or carry on, and reports the
 * choice to an ISheetExpiredNumber listener. The constructor wires the close icon and both
 * buttons. Each handler calls the listener first and then dismisses, and the close icon and the
 * second button both report onCancel. display or displayModal must set the listener before any
 * tap, since the handlers use it without a null check.
 */
package com.selnenia.vivabahrain.feature.ekyc2.element;

import android.content.Context;
import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Objects;

public class BottomSheetExpiredNumber extends BottomSheetBase {

    public interface ISheetExpiredNumber {
        void onSelectNewNumber();
        void onCancel();
    }

    private ISheetExpiredNumber listener;

    public BottomSheetExpiredNumber(Context context) {
        super(context);
        setContentView(R.layout.sheet_ekyc2_expired_number);

        View v = findViewById(R.id.ivHeaderClose);
        Objects.requireNonNull(v).setOnClickListener(view -> onClose());

        v = findViewById(R.id.btn1);
        Objects.requireNonNull(v).setOnClickListener(view -> onSelectNewNumber());

        v = findViewById(R.id.btn2);
        Objects.requireNonNull(v).setOnClickListener(view -> onContinue());
    }

    /**
     * Swipe-to-hide and close-on-outside-touch are switched together, both on or both off.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        if (cancelable) {
            getBehavior().setHideable(true);
            setCanceledOnTouchOutside(true);
        } else {
            getBehavior().setHideable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    /**
     * The modal variant turns off swipe-hide and outside-touch closing before showing; display
     * leaves those settings as they are.
     */
    public void displayModal(ISheetExpiredNumber listener) {
        this.listener = listener;
        this.setCancelable(false);
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        show();
    }

    public void display(ISheetExpiredNumber listener) {
        this.listener = listener;
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        show();
    }

    private void onSelectNewNumber() {
        listener.onSelectNewNumber();
        dismiss();
    }

    private void onContinue() {
        listener.onCancel();
        dismiss();
    }

    private void onClose() {
        listener.onCancel();
        dismiss();
    }

    /**
     * The back key is ignored, so the sheet closes only through its buttons or, when cancelable,
     * by swipe or outside touch.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }
}
