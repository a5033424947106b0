/*
 * Bottom sheet for errors in the guest flow, with a caller-supplied label for its main button.
 * Both display paths expand the sheet and fill the button, header and description before handing
 * over to BottomSheetBaseError. The LayoutView value is passed to the base class, but both values
 * use the same layout.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.guest.ui;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.element.BottomSheetBaseError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class SheetNtoError extends BottomSheetBaseError<SheetNtoError.LayoutView> {
    private final String act;

    /**
     * initializeLayout ignores the type, so the value matters to the listeners that receive it,
     * such as the LOGIN check in the contact screen.
     */
    public enum LayoutView { GENERAL, LOGIN }

    public SheetNtoError(@NonNull Context context, String act, LayoutView type) {
        super(context, type);
        this.act = act;
    }

    @Override
    public void display(String title, String description, BottomSheetBaseError.BottomSheetErrorListener<LayoutView> listener) {
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        ((Button) findViewById(R.id.btn1)).setText(act);
        ((TextView) findViewById(R.id.txtHeader)).setText(title);
        ((TextView) findViewById(R.id.txtErrorDesc)).setText(description);
        super.display(title, description, listener);
    }

    @Override
    public void displayModal(String title, String description, BottomSheetErrorListener<LayoutView> listener) {
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        ((Button) findViewById(R.id.btn1)).setText(act);
        ((TextView) findViewById(R.id.txtHeader)).setText(title);
        ((TextView) findViewById(R.id.txtErrorDesc)).setText(description);
        super.displayModal(title, description, listener);
    }
    @Override
    protected void initializeLayout(LayoutView type) {
        setContentView(R.layout.sheet_nto_guest_error);
    }
}
