/*
 * Asks for an alternative mobile number for a chosen delivery address in a bottom sheet and
 * validates it as it is typed. display stores the address and listener, fills the title and field,
 * and shows the sheet fully expanded. A text watcher checks each edit, tints the field, and turns
 * the confirm button on or off by attaching or removing its click listener. Each button dismisses
 * the sheet first and then reports to the listener: confirm passes the address with the typed
 * number, and the second button asks the caller to pick another address.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.element;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeliveryAddress;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Objects;

public class BottomSheetDialogAltNumberUpdate extends BottomSheetBase {
    private View ivAltNumberUpdateClose;
    private TextView txtAltNumberUpdateTitle;
    private EditText edtAlternativeNumber;
    private Button btn1;
    private DeliveryAddress selectedaddress;
    private IBottomSheetDialogAltNumberUpdate listener;

    public BottomSheetDialogAltNumberUpdate(Context context) {
        super(context);
        setContentView(R.layout.sheet_eoa_alt_number_update);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        ivAltNumberUpdateClose = findViewById(R.id.ivAltNumberUpdateClose);
        txtAltNumberUpdateTitle = findViewById(R.id.txtAltNumberUpdateTitle);
        edtAlternativeNumber = findViewById(R.id.edtAlternativeNumber);
        btn1 = findViewById(R.id.btn1);
    }

    private void initialize() {
        ivAltNumberUpdateClose.setOnClickListener(clickListenerClose);
        // The watcher gets the hint label, the field and the error label. The error label must
        // exist in the layout, because requireNonNull fails when the view is absent.
        edtAlternativeNumber.addTextChangedListener(new AlternatveNumberTextWatcher(findViewById(R.id.txtAlternativeHintNumber), edtAlternativeNumber,
                Objects.requireNonNull(findViewById(R.id.txtErrorAlternativeNumber)))); btn1.setOnClickListener(clickListenerConfirm);
        Objects.<View>requireNonNull(findViewById(R.id.btn2)).setOnClickListener(clickListenerChooseOtherAddress);
    }

    public void display(DeliveryAddress selectedaddress, String altnumber, IBottomSheetDialogAltNumberUpdate listener) {
        this.selectedaddress = selectedaddress;
        this.listener = listener;

        // Title
        String title = String.format(getContext().getString(R.string.eoa_alt_number_update_title),  selectedaddress.getTag());
        txtAltNumberUpdateTitle.setText(title);
        // Setting the text fires afterTextChanged, so the error label, tint and confirm button
        // already match the prefilled number before the sheet shows.
        edtAlternativeNumber.setText(altnumber);

        // Registered before show so the sheet opens fully expanded rather than at its peek height;
        // the null check covers a layout without the Material sheet container.
        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        show();

    }

    private final OnSingleClickListener clickListenerClose = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            closeClicked();
        }
    };

    private final OnSingleClickListener clickListenerConfirm = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            confirmClicked();
        }
    };

    private final OnSingleClickListener clickListenerChooseOtherAddress = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            chooseOtherAddressClicked();
        }
    };

    private void closeClicked() {
        // Dismiss
        dismiss();
    }

    private void confirmClicked() {
        // Dismiss
        dismiss();
        if (listener != null) {
            listener.onConfirmAltNumber(selectedaddress, edtAlternativeNumber.getText().toString());
        }
    }

    private void chooseOtherAddressClicked() {
        // Dismiss
        dismiss();
        if (listener != null) {
            listener.onChooseOtherAddress();
        }
    }



    /**
     * Removing the click listener, and not just restyling the button, is what stops taps on
     * confirm while the number is invalid.
     */
    private void disableConfirmButton() {
        btn1.setBackgroundResource(R.drawable.button_disabled);
        btn1.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        btn1.setOnClickListener(null);
    }

    /**
     * Reattaches the same confirm listener that initialize set, so enabling after disabling
     * restores the normal confirm flow.
     */
    private void enableConfirmButton() {
        btn1.setBackgroundResource(R.drawable.rippleeffectbutton);
        btn1.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        btn1.setOnClickListener(clickListenerConfirm);
    }

    /**
     * Holds the hint label, error label and field together. The constructor hides both labels and
     * installs a focus listener that picks the underline tint.
     */
    private class AlternatveNumberTextWatcher implements TextWatcher {
        private final TextView txtHint;
        private final View txtError;
        private final EditText edtText;

        private AlternatveNumberTextWatcher(TextView txtHint, EditText edtText, View txtError) {
            this.txtError = txtError;
            this.txtHint = txtHint;
            this.edtText = edtText;
            this.txtError.setVisibility(View.INVISIBLE);
            if (this.txtHint != null) {
                this.txtHint.setVisibility(View.INVISIBLE);
            }
            // Gaining focus gives the primary tint. On losing focus the tint is red if the error
            // label is showing and gray otherwise, so an invalid entry stays marked after the user
            // leaves the field.
            edtText.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
                } else if (txtError.getVisibility() == View.VISIBLE) {
                    edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorred)));
                } else {
                    edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorgray)));
                }
            });
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit clears the error first, and only the invalid branch below shows it again.
            // The hint label is visible while the field has any text.
            txtError.setVisibility(View.INVISIBLE);
            txtHint.setVisibility(s.length() != 0 ? View.VISIBLE : View.INVISIBLE);
            // There are three cases. Empty text gets the primary tint and a disabled button.
            // Non-blank text whose check returns 0 gets green and an enabled button. Anything
            // else, including whitespace only such as two spaces (trimmed length 0), shows the
            // error and disables confirm.
            if (s.length() == 0) {
                edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
                disableConfirmButton();
            } else if (edtText.getText().toString().trim().length() != 0
                    && Environment.checkFormats(getContext(),"mobile",  "+973"+edtText.getText().toString()) == 0) {
                edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorgreen)));
                enableConfirmButton();
            } else {
                txtError.setVisibility(View.VISIBLE);
                disableConfirmButton();
                edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorred)));
            }
        }
    }

    /**
     * Listener between dialog and its caller
     */
    public interface IBottomSheetDialogAltNumberUpdate {
        void onConfirmAltNumber(DeliveryAddress selectedContact, String altnumber);

        void onChooseOtherAddress();
    }
}
