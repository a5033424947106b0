/*
 * Lets the user pick or type a monthly autopay amount for an AutoPayAccount and hands the entered
 * text to a listener. The constructor inflates the sheet, binds three recommendation chips and
 * prefills the account's default amount. display() then stores the listener, expands the sheet to
 * full height, shows it and opens the keyboard. Every edit passes through a text watcher that
 * clears the chip highlights and checks the amount, enabling Continue only for values above 0 and
 * at most 1000. Tapping a chip writes its whole-number value into the field, highlights that chip
 * and checks the amount again.
 */
package com.selnenia.vivabahrain.feature.autopay.element;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.autopay.model.AutoPayAccount;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.Objects;

public class BottomSheetAutoPayEditAmount extends BottomSheetBase {
    public interface IBottomSheetAutoPayListener {
        void onContinue(String amount);
    }

    /**
     * Stays null until display() is called; while it is null, Continue only dismisses the sheet.
     */
    private IBottomSheetAutoPayListener listener = null;

    private View llMeter;
    private TextView txtMonthlyPayError, txtMonthlyPayRecommendation1, txtMonthlyPayRecommendation2, txtMonthlyPayRecommendation3;
    private EditText edtAmount;
    private Button btnContinue;

    private final AutoPayAccount account;
    private final View.OnClickListener clickListenerContinue = this::onClickContinue;
    private final View.OnClickListener clickListenerRecommendation = this::onClickRecommendation;

    public BottomSheetAutoPayEditAmount(@NonNull Context context, AutoPayAccount account) {
        super(context, R.style.BottomSheetDialogDefaultTheme);
        setContentView(R.layout.sheet_autopay_editamount);

        this.account = account;

        loadComponents();
        initialize();
    }

    private void loadComponents() {
        txtMonthlyPayRecommendation1 = findViewById(R.id.txtMonthlyPayRecommendation1);
        txtMonthlyPayRecommendation2 = findViewById(R.id.txtMonthlyPayRecommendation2);
        txtMonthlyPayRecommendation3 = findViewById(R.id.txtMonthlyPayRecommendation3);
        txtMonthlyPayError = findViewById(R.id.txtMonthlyPayError);
        edtAmount = findViewById(R.id.edtAutoPayEnterAmount);
        llMeter = findViewById(R.id.llMeter);
        btnContinue = findViewById(R.id.btnContinue);
    }

    private void initialize() {
        edtAmount.requestFocus();

        // The keyboard is hidden before dismissing so it does not stay open over the screen
        // underneath.
        Objects.requireNonNull(this.<View>findViewById(R.id.ivHeaderClose)).setOnClickListener(view -> {
            Environment.hideSoftKeyboard(getContext(), edtAmount);
            dismiss();
        });

        // toBigInteger drops the fraction, so a recommendation of 12.75 is labelled "12 BHD". The
        // tag keeps the full BigDecimal, which onClickRecommendation reads back.
        txtMonthlyPayRecommendation1.setText(account.getRecommendation1().toBigInteger() + " BHD");
        txtMonthlyPayRecommendation1.setTag(account.getRecommendation1());
        txtMonthlyPayRecommendation1.setOnClickListener(clickListenerRecommendation);

        txtMonthlyPayRecommendation2.setText(account.getRecommendation2().toBigInteger() + " BHD");
        txtMonthlyPayRecommendation2.setTag(account.getRecommendation2());
        txtMonthlyPayRecommendation2.setOnClickListener(clickListenerRecommendation);

        txtMonthlyPayRecommendation3.setText(account.getRecommendation3().toBigInteger() + " BHD");
        txtMonthlyPayRecommendation3.setTag(account.getRecommendation3());
        txtMonthlyPayRecommendation3.setOnClickListener(clickListenerRecommendation);

        // The field is prefilled next, so no hint is needed.
        edtAmount.setHint("");
        edtAmount.setText(account.getDefaultAmount().toPlainString());
        // The watcher is added after the prefill, so setting the default text does not run
        // validation by itself.
        edtAmount.addTextChangedListener(textChangedListenerAmount);
        edtAmount.setSelectAllOnFocus(true);
        edtAmount.setOnClickListener(view -> edtAmount.selectAll());
        // Done hides the keyboard and consumes the action. Other actions return false and keep
        // their default handling.
        edtAmount.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Environment.hideSoftKeyboard(getContext(), edtAmount);
                return true;
            }

            return false;
        });

        // Continue starts enabled with its layout styling; it is first checked when the text
        // changes or a chip matches the default.
        btnContinue.setOnClickListener(clickListenerContinue);

        // Highlight the recommendation matching the default amount, if any
        resetRecommendations();
        // BigDecimal.equals also compares scale, so a default of 50.00 does not match a
        // recommendation of 50, and no chip is highlighted. A match goes through the chip click
        // path, which also sets the text, runs validation and sends an analytics event.
        if (account.getDefaultAmount().equals(account.getRecommendation1())) clickListenerRecommendation.onClick(txtMonthlyPayRecommendation1);
        else if (account.getDefaultAmount().equals(account.getRecommendation2())) clickListenerRecommendation.onClick(txtMonthlyPayRecommendation2);
        else if (account.getDefaultAmount().equals(account.getRecommendation3())) clickListenerRecommendation.onClick(txtMonthlyPayRecommendation3);
    }

    public void display(IBottomSheetAutoPayListener listener) {
        this.listener = listener;
        BottomSheetBehavior behavior = getBehavior();

        // Peek height is set to the full screen height, so the sheet never rests half open.
        behavior.setPeekHeight(Environment.getScreenSize(getContext()).y);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        // This runs when show() below displays the sheet. It stretches the sheet's container to
        // the display's pixel height so the layout fills the screen.
        setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                int windowHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                layoutParams.height = windowHeight;

                bottomSheet.setLayoutParams(layoutParams);
            }
        });

        getBehavior().addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {}

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Any drag of the sheet hides the keyboard.
                Environment.hideSoftKeyboard(getContext(), edtAmount);
            }
        });

        show();
        // Selecting all the text after showing lets the first keystroke replace the prefilled
        // amount.
        edtAmount.selectAll();
        Environment.showSoftKeyboard(getContext(), edtAmount);
    }

    private void resetRecommendations() {
        txtMonthlyPayRecommendation1.setBackgroundResource(R.drawable.ripple_ap_recommendation_off);
        txtMonthlyPayRecommendation1.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

        txtMonthlyPayRecommendation2.setBackgroundResource(R.drawable.ripple_ap_recommendation_off);
        txtMonthlyPayRecommendation2.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

        txtMonthlyPayRecommendation3.setBackgroundResource(R.drawable.ripple_ap_recommendation_off);
        txtMonthlyPayRecommendation3.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    }

    private final TextWatcher textChangedListenerAmount = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(final Editable s) {
            // Highlights are cleared on every edit, because typed text no longer belongs to a
            // chip. onClickRecommendation re-applies its highlight after this runs.
            resetRecommendations();
            checkEnteredAmount(s.toString());
        }
    };

    private void checkEnteredAmount(final String text) {
        // An empty string or an unparsable one such as "abc" leaves the amount null, so it is
        // treated as invalid. BigDecimal does accept forms like "1e3", which equals 1000.
        BigDecimal amount = null;
        if (text.length() != 0) {
            try {
                amount = new BigDecimal(text);
            } catch (NumberFormatException e) {
                amount = null;
            }
        }

        // Only amounts in (0, 1000] are accepted
        if (amount == null) {
            // The meter background is the same in all three branches; only the button state and
            // the error text differ.
            llMeter.setBackgroundResource(R.drawable.containeredittext_focused);
            disableButtonContinue();
            txtMonthlyPayError.setVisibility(View.VISIBLE);
        } else if ((amount.compareTo(BigDecimal.ZERO) > 0) && (amount.compareTo(BigDecimal.valueOf(1000)) <= 0)) {
            llMeter.setBackgroundResource(R.drawable.containeredittext_focused);
            enableButtonContinue();
            txtMonthlyPayError.setVisibility(View.INVISIBLE);
        } else {
            llMeter.setBackgroundResource(R.drawable.containeredittext_focused);
            disableButtonContinue();
            txtMonthlyPayError.setVisibility(View.VISIBLE);
        }
    }

    private void disableButtonContinue()
    {
        btnContinue.setBackgroundResource(R.drawable.button_disabled);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        // With the listener removed, taps on the disabled button do nothing.
        btnContinue.setOnClickListener(null);
    }

    private void enableButtonContinue()
    {
        btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        // Restores the listener that disableButtonContinue removed.
        btnContinue.setOnClickListener(clickListenerContinue);
    }

    private void onClickContinue(final View view) {
        if (listener != null) {
            // An empty field is passed as null. Otherwise the raw text is passed unparsed, for
            // example "50.5".
            if (edtAmount.getText().length() == 0) listener.onContinue(null);
            else listener.onContinue(edtAmount.getText().toString());
        }

        // The sheet is dismissed even when no listener is set.
        dismiss();
    }

    private void onClickRecommendation(final View view) {
        BigDecimal amount = (BigDecimal) view.getTag();
        // setText fires the text watcher, which clears all highlights and validates first. The
        // highlighting below therefore has to come after this call, or it would be wiped.
        edtAmount.setText(amount.toBigInteger().toString());

        // Only the first and second chips are matched explicitly; any other view falls to the last
        // branch and is treated as the third chip.
        if (view.equals(txtMonthlyPayRecommendation1)) {
            txtMonthlyPayRecommendation1.setBackgroundResource(R.drawable.ripple_ap_recommendation_on);
            txtMonthlyPayRecommendation1.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
            txtMonthlyPayRecommendation2.setBackgroundResource(R.drawable.ripple_ap_recommendation_off);
            txtMonthlyPayRecommendation2.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            txtMonthlyPayRecommendation3.setBackgroundResource(R.drawable.ripple_ap_recommendation_off);
            txtMonthlyPayRecommendation3.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

            // Each branch sends the same analytics event, labelled with the chip's position.
            Analytics.with(getContext()).track("AP - Recommendation Clicked", new Properties().putValue("label", "1st"));
        } else if (view.equals(findViewById(R.id.txtMonthlyPayRecommendation2))) {
            txtMonthlyPayRecommendation1.setBackgroundResource(R.drawable.ripple_ap_recommendation_off);
            txtMonthlyPayRecommendation1.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            txtMonthlyPayRecommendation2.setBackgroundResource(R.drawable.ripple_ap_recommendation_on);
            txtMonthlyPayRecommendation2.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
            txtMonthlyPayRecommendation3.setBackgroundResource(R.drawable.ripple_ap_recommendation_off);
            txtMonthlyPayRecommendation3.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

            Analytics.with(getContext()).track("AP - Recommendation Clicked", new Properties().putValue("label", "2nd"));
        } else {
            txtMonthlyPayRecommendation1.setBackgroundResource(R.drawable.ripple_ap_recommendation_off);
            txtMonthlyPayRecommendation1.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            txtMonthlyPayRecommendation2.setBackgroundResource(R.drawable.ripple_ap_recommendation_off);
            txtMonthlyPayRecommendation2.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            txtMonthlyPayRecommendation3.setBackgroundResource(R.drawable.ripple_ap_recommendation_on);
            txtMonthlyPayRecommendation3.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));

            Analytics.with(getContext()).track("AP - Recommendation Clicked", new Properties().putValue("label", "3rd"));
        }

        llMeter.setBackgroundResource(R.drawable.containeredittext_focused);
        // Validates the new text again so the Continue button and error text match the chip's
        // value.
        checkEnteredAmount(edtAmount.getText().toString());

        // Selecting all lets typing replace the chosen value at once.
        edtAmount.selectAll();
    }
}
