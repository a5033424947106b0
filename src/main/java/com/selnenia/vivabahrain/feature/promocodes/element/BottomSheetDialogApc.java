/*
 * Shows a bottom sheet where the user types a promo code, applies it and sees any error. The
 * constructor inflates the layout, finds the views and wires the listeners. display then stores
 * the caller's callback, opens the sheet fully expanded and raises the keyboard. Apply hides the
 * sheet and hands the code to the caller: success dismisses the sheet and reports the amount,
 * while failure shows the sheet again with a red error state that the reset icon clears. display
 * must run before any apply click, since onApplyClick calls the listener it stores.
 */
package com.selnenia.vivabahrain.feature.promocodes.element;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.math.BigDecimal;
import java.util.Objects;

public class BottomSheetDialogApc extends BottomSheetBase
{
    private IBottomSheetDialogApc listener;
    private EditText edtCode;
    private TextView txtHintCode;
    private TextView txtErrorCode;
    private View txtCodeApply;
    private View ivResetError;

    private final IDeliveryTextWatcher textChangedListener = (text, s) -> {
        if (text.equals(edtCode)) {
        }
    };

    public BottomSheetDialogApc(Context context)
    {
        super(context);
        // The layout must be set before loadComponents, because findViewById looks inside the
        // inflated content, and initialize needs the fields that loadComponents fills.
        setContentView(R.layout.sheet_apc);

        loadComponents();

        initialize();
    }

    private void loadComponents()
    {
        edtCode = findViewById(R.id.edtCode);
        txtHintCode = findViewById(R.id.txtHintCode);
        txtErrorCode = findViewById(R.id.txtErrorCode);
        txtCodeApply = findViewById(R.id.txtCodeApply);
        ivResetError = findViewById(R.id.ivResetError);
    }

    private void initialize()
    {
        // Objects.requireNonNull throws at once if the layout has no header close view.
        Objects.requireNonNull(this.<View>findViewById(R.id.txtHeaderClose)).setOnClickListener(view -> dismiss());

        // The watcher's constructor already hides the error and hint texts and installs the focus
        // tint listener, so it needs the fields loaded first.
        edtCode.addTextChangedListener(new DeliveryTextWatcher(txtHintCode, edtCode, txtErrorCode, textChangedListener));

        // Apply stays hidden until afterTextChanged sees at least one character.
        txtCodeApply.setVisibility(View.GONE);
        ivResetError.setVisibility(View.GONE);

        txtCodeApply.setOnClickListener(clickListenerApply);
        ivResetError.setOnClickListener(clickListenerResetError);
    }

    public void display(IBottomSheetDialogApc listener)
    {
        this.listener = listener;

        // The show listener is set before show() so it runs for this showing and opens the sheet
        // at full height rather than a peek height.
        setOnShowListener((dialog) -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null)
            {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // A cancel also leads to a dismiss, so onDismissed is reported only by the dismiss listener.
        setOnCancelListener(null);
        setOnDismissListener(dialogInterface -> listener.onDismissed());

        show();

        // The keyboard request runs 400 ms after show(), once the sheet is on screen.
        new Handler(Looper.getMainLooper()).postDelayed(() -> Environment.showSoftKeyboard(getContext(), edtCode), 400);
    }

    private void showError(String message)
    {
        // Focus is requested before the red tint is set, so the primary tint the focus listener
        // applies on gaining focus is overwritten. Apply is hidden, leaving reset as the only
        // action.
        edtCode.requestFocus();
        txtErrorCode.setVisibility(View.VISIBLE);
        ivResetError.setVisibility(View.VISIBLE);
        txtCodeApply.setVisibility(View.GONE);
        txtErrorCode.setText(message);
        edtCode.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorred)));
    }

    private void onResetErrorClick()
    {
        // Clearing the text runs afterTextChanged with length 0, which hides apply and the hint.
        // The lines below then hide the reset icon and the error text, which that empty branch
        // leaves as they are.
        edtCode.setText("");
        edtCode.requestFocus();
        new Handler(Looper.getMainLooper()).postDelayed(() -> Environment.showSoftKeyboard(getContext(), edtCode), 400);
        ivResetError.setVisibility(View.GONE);
        txtErrorCode.setVisibility(View.INVISIBLE);
    }

    private void onApplyClick()
    {
        Environment.hideSoftKeyboard(getContext(), edtCode);
        // Hide the sheet while the code is checked; it is shown again on error
        hide();

        // The caller checks the code and must answer through one of the three callback methods.
        // Each of them either dismisses the sheet or shows it again.
        listener.onApplyCode(edtCode.getText().toString(), new Ekyc3DataHandler.IDataListener()
        {
            @Override
            public void onSuccess(Object input)
            {
                // Dismissing fires the dismiss listener, so onDismissed is reported before
                // onCodeApplied. The input is cast to BigDecimal, so the checker must pass the
                // amount in that type.
                BottomSheetDialogApc.this.dismiss();
                if (listener != null)
                    listener.onCodeApplied(edtCode.getText().toString(), (BigDecimal) input);
            }

            @Override
            public void onError(DataResult dataResult)
            {
                // The message is chosen in order: the API error body, then a non-empty message,
                // then the generic string. For example, a result with message "" and no API error
                // shows err_generic.
                show();
                if (dataResult.failedWithApiError())
                    showError(dataResult.getApiError().errorBody);
                else if (dataResult.getMessage() != null && dataResult.getMessage().length() > 0)
                    showError(dataResult.getMessage());
                else
                    showError(getContext().getString(R.string.err_generic));
            }

            @Override
            public void onError()
            {
                show();
                showError(getContext().getString(R.string.err_generic));
            }
        });
    }

    private final OnSingleClickListener clickListenerApply = new OnSingleClickListener()
    {
        @Override
        public void onPerformClick(View view)
        {
            onApplyClick();
        }
    };

    private final OnSingleClickListener clickListenerResetError = new OnSingleClickListener()
    {
        @Override
        public void onPerformClick(View view)
        {
            onResetErrorClick();
        }
    };


    interface IDeliveryTextWatcher
    {
        void onNewTextWritten(EditText editText, String text);
    }

    /**
     * Non-static, so it also drives the outer apply button, the reset icon and getContext.
     */
    private class DeliveryTextWatcher implements TextWatcher
    {
        private final View txtError;
        private final TextView txtHint;
        private final EditText edtText;
        private final IDeliveryTextWatcher listener;

        private DeliveryTextWatcher(TextView txtHint, EditText edtText, View txtError, IDeliveryTextWatcher listener)
        {
            this.txtError = txtError;
            this.txtHint = txtHint;
            this.edtText = edtText;
            this.listener = listener;

            this.txtError.setVisibility(View.INVISIBLE);
            if (this.txtHint != null)
                this.txtHint.setVisibility(View.INVISIBLE);

            // When focused the underline is primary. When focus is lost it is red if the error
            // text is visible, and gray otherwise.
            this.edtText.setOnFocusChangeListener((view, b) -> {
                if (b)
                    edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
                else if (this.txtError.getVisibility() == View.VISIBLE)
                    edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorred)));
                else
                    edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorgray)));
            });
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            // Any edit resets the tint to primary, which drops the red error tint.
            edtText.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorPrimary)));

            // Typing "A" after an error takes the else branch. Apply and the hint are shown, and
            // the error text and reset icon are hidden.
            if (editable.length() == 0)
            {
                txtCodeApply.setVisibility(View.GONE);

                if (txtHint != null)
                    txtHint.setVisibility(View.INVISIBLE);
            }
            else
            {
                if (editable.length() > 0)
                    txtCodeApply.setVisibility(View.VISIBLE);
                else
                    txtCodeApply.setVisibility(View.GONE);

                if (txtHint != null)
                    txtHint.setVisibility(View.VISIBLE);

                txtError.setVisibility(View.INVISIBLE);
                ivResetError.setVisibility(View.GONE);
            }

            // The callback gets the field together with the full text after each change.
            if (listener != null)
                listener.onNewTextWritten(edtText, editable.toString());
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count)
        {
        }
    }

    /**
     * onApplyCode runs the check and must call back. onCodeApplied gets the code with its amount,
     * and onDismissed fires on every dismiss, including after success.
     */
    public interface IBottomSheetDialogApc
    {
        void  onDismissed();
        void onApplyCode(String code, Ekyc3DataHandler.IDataListener listener);
        void onCodeApplied(String appliedCode, BigDecimal appliedAmount);
    }
}
