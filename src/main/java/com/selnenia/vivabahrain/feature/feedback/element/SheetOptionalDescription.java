/*
 * Bottom sheet where the user edits an optional free-text description, prefilled with defText,
 * while a counter shows the current length. The constructor loads the layout, finds the views and
 * fills them; display() then stores the listener and opens the sheet expanded. Tapping Done hands
 * the trimmed text to that listener, if one was given, and dismisses the sheet, so display() must
 * be called for the text to reach anyone.
 */
package com.selnenia.vivabahrain.feature.feedback.element;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class SheetOptionalDescription extends BottomSheetBase {

    //==========================================
    //
    //                  declared
    //
    //==========================================
    private EditText edtDescription;
    private TextView txtCount;

    /**
     * Stays null until display() sets it; Done then only dismisses the sheet and reports nothing.
     */
    private IListener listener = null;

    public interface IListener {

        void onOptionalText(String text);
    }

    //==========================================
    //
    //                  inherited
    //
    //==========================================
    public SheetOptionalDescription(Context context, String defText) {
        super(context);

        // Must come before loadComponents, since the views are looked up inside this content.
        setContentView(R.layout.sheet_f_optional_description);

        loadComponents();

        initialize(defText);
    }

    //==========================================
    //
    //                  declared
    //
    //==========================================
    private void loadComponents() {

        edtDescription = findViewById(R.id.edtDescription);
        txtCount = findViewById(R.id.txtCount);
    }

    private void initialize(String defText) {

        edtDescription.setText(defText);

        // The count is set here by hand because the watcher is added only after setText, so it
        // fires only on later edits.
        int counter = edtDescription.length();
        // The length is passed as the single format argument; a prefilled "Great" passes 5.
        txtCount.setText(String.format(getContext().getString(R.string.feedback_optional_description_count), counter));

        findViewById(R.id.txtHeaderDone).setOnClickListener(clickListenerDone);

        edtDescription.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Counts untrimmed characters, spaces included, while Done trims, so "  ok  "
                // shows 6 but delivers "ok".
                int counter = s.length();
                txtCount.setText(String.format(getContext().getString(R.string.feedback_optional_description_count), counter));
            }
        });
    }

    public void display(IListener listener) {
        this.listener = listener;

        // Makes the sheet open fully expanded rather than in the behavior's default state.
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        show();
    }

    //===========================================

    private final View.OnClickListener clickListenerDone = view -> doneClicked();

    private void doneClicked() {
        if (listener != null) {
            // Leading and trailing whitespace is removed, so an all-space entry arrives as an
            // empty string.
            listener.onOptionalText(edtDescription.getText().toString().trim());
        }
        dismiss();
    }
}
