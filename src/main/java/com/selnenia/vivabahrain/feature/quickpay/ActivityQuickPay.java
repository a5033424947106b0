/*
 * Runs a quick-pay screen that, once a line number is confirmed, shows one of three payment
 * layouts based on the looked-up service type and package: postpaid with a custom amount, prepaid
 * voice with vouchers, or prepaid broadband with a voucher picker. A voucher pick or an amount
 * edit writes selectedRechargeAmount and processingFee, and getTotal, getAmountToBePaid,
 * getAmountToSubmit and the total bottom sheet read them. Back navigation first returns from the
 * payment state to number confirmation, and only then finishes. A regex input filter keeps the
 * amount field to at most four integer digits and three decimals.
 */
package com.selnenia.vivabahrain.feature.quickpay;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.quickpay.base.ActivityBaseQuickPay;
import com.selnenia.vivabahrain.feature.quickpay.base.ActivityBaseQuickPayConfirmNumber;
import com.selnenia.vivabahrain.feature.recharge.element.BottomSheetTotalAmount;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;
import com.segment.analytics.Analytics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityQuickPay extends ActivityBaseQuickPay {
    /**
     * Base recharge amount without the fee, set by onValidAmount, showTotalToPay or a voucher
     * pick; it stays null until one of those runs.
     */
    private BigDecimal selectedRechargeAmount;
    /**
     * Fee of the chosen or closest voucher; enableButton treats null or a non-positive value as no
     * fee.
     */
    private BigDecimal processingFee;
    /**
     * Held as one instance so the same listener serves both the voice voucher text and the
     * broadband balance container.
     */
    private final View.OnClickListener clickListenerSelectVoucher = v -> onSelectVoucher();

    @Override
    public void onBackPressed() {
        // Hardware back takes the same path as the toolbar back arrow.
        goBack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            // A result carrying GOBACKTOMAINANDREFRESH equal to 1 re-initializes the screen, which
            // lands on number confirmation, and skips the base class handling; any other result
            // goes to super.
            if (data.getIntExtra("GOBACKTOMAINANDREFRESH", 0) == 1) {
                initialize();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean onToolbarBackPressed() {
        // Returns true once goBack has handled the press.
        goBack();
        return true;
    }

    @Override
    public void goBack() {
        // From the payment state, back clears the number and returns to confirmation; from any
        // other state it closes the activity.
        if (state.equals(ActivityBaseQuickPayConfirmNumber.State.QUICKPAY_NUMBER)) {
            moveToConfirmLineNumberState();
            resetLineNumber();
        } else {
            finish();
        }
    }

    @Override
    protected String getSegmentAnalyticsPageTitle() {
        // Postpaid is checked first and prepaid voice second, so any other package gets the
        // broadband title; onNumberConfirmed sends this string to Segment.
        if (lineNumberResult.serviceType.equalsIgnoreCase("postpaid")) {
            return "QP – Postpaid";
        } else if (lineNumberResult.servicePackage.equalsIgnoreCase("voice")) {
            return "QP – Prepaid Voice";
        }
        return "QP – Prepaid BB";
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Runs after super so that every re-initialization, including the one from
        // onActivityResult, ends in the confirm-number state.
        this.moveToConfirmLineNumberState();
    }

    @Override
    protected void onValidAmount(BigDecimal amount) {

        // Only prepaid voice lines react here. A positive amount keeps the typed value as the
        // selection but takes the fee and the benefit rows from the closest voucher in
        // voiceRechargeAmounts; zero or less sets both values to ZERO and hides the benefits.
        if (lineNumberResult.serviceType.equalsIgnoreCase("prepaid") && lineNumberResult.servicePackage.equalsIgnoreCase("voice")) {
            if (amount.doubleValue() > 0) {
                RechargeAmount rechargeAmount = getClosestRechargeAmount(amount, lineNumberResult.voiceRechargeAmounts);
                selectedRechargeAmount = amount;
                processingFee = rechargeAmount.getProcessingFee();
                showVoiceRechargeAmountBenefits(rechargeAmount);
            } else {
                selectedRechargeAmount = BigDecimal.ZERO;
                processingFee = BigDecimal.ZERO;
                resetVoiceRechargeAmountBenefits();
            }
        }


    }

    @Override
    protected void showTotalToPay(double amount, boolean fromAmountEdit) {
        // When an amount edit triggers this, the selection is re-derived from the passed amount
        // before the total is read.
        if (fromAmountEdit) {
            RechargeAmount rechargeAmount = getClosestRechargeAmount(BigDecimal.valueOf(amount), lineNumberResult.voiceRechargeAmounts);
            selectedRechargeAmount = BigDecimal.valueOf(amount);
            processingFee = rechargeAmount.getProcessingFee();
        }
        BigDecimal total = getAmountToBePaid();
        // Rounds up to three decimals before display, so a total of 1.2345 is shown from 1.235.
        txtMyBillTotalAmountValue.setText(Environment.formatBigDecimal(total.setScale(3, RoundingMode.UP)).toPlainString());
    }

    @Override
    protected BigDecimal getMinAmount() {
        // Uses the server minimum for the line's type when it is positive, and falls back to 0.4
        // otherwise; initializeCustomAmount puts this value in the min-amount error text.
        if (lineNumberResult.serviceType.equalsIgnoreCase("postpaid")) {
            if (lineNumberResult.minimumPostpaidAmount.doubleValue() > 0) {
                return lineNumberResult.minimumPostpaidAmount;
            }
            return BigDecimal.valueOf(0.4);
        }
        if (lineNumberResult.minimumPrepaidAmount.doubleValue() > 0) {
            return lineNumberResult.minimumPrepaidAmount;
        }
        return BigDecimal.valueOf(0.4);
    }

    @Override
    protected BigDecimal getAmountToBePaid() {
        // Postpaid pays exactly the field text, parsed through double; prepaid pays getTotal,
        // which includes the fee.
        if (lineNumberResult.serviceType.equalsIgnoreCase("postpaid")) {
            return BigDecimal.valueOf(Double.parseDouble(edtAmountValue.getText().toString()));
        }
        return getTotal();
    }

    @Override
    protected BigDecimal getAmountToSubmit() {
        // Prepaid submits the selected amount without the fee, so the fee appears only in the
        // amount paid and shown, not in the amount submitted.
        if (lineNumberResult.serviceType.equalsIgnoreCase("postpaid")) {
            return BigDecimal.valueOf(Double.parseDouble(edtAmountValue.getText().toString()));
        }
        return selectedRechargeAmount;
    }

    @Override
    protected BigDecimal getTotal() {
        // A non-null base total takes precedence; otherwise selection plus fee is used, for
        // example 2.000 plus 0.100 gives 2.100.
        BigDecimal total = super.getTotal();
        if (total != null) {
            return total;
        }
        return selectedRechargeAmount.add(processingFee);
    }

    @Override
    protected void onNumberConfirmed(ParseProvider.QuickpayValidateNumberResult lineNumberResult) {
        // Builds the layout for the line type first, then wires the pay button, validates, fills
        // the payment methods and tracks the page title.
        if (lineNumberResult.serviceType.equalsIgnoreCase("postpaid")) {
            showPostpaidQuickpay();
        } else {
            if (lineNumberResult.servicePackage.equalsIgnoreCase("voice")) {
                showPrepaidVoiceQuickpay();
            } else {
                showPrepaidBBQuickpay();
            }
        }
        btnAct.setOnClickListener(clickLictenerPay);
        checkValidity();
        fillPaymentMethodSelector();
        Analytics.with(this).track(getSegmentAnalyticsPageTitle());
    }

    @Override
    protected void onDoneEditingAmount() {
        super.onDoneEditingAmount();
        // The voucher row comes back after editing only for prepaid voice, mirroring onEditAmount,
        // which hides it while the amount is edited.
        if (lineNumberResult.serviceType.equalsIgnoreCase("prepaid") && lineNumberResult.servicePackage.equalsIgnoreCase("voice")) {
            llSelectVoucher.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onEditAmount() {
        super.onEditAmount();
        if (lineNumberResult.serviceType.equalsIgnoreCase("prepaid") && lineNumberResult.servicePackage.equalsIgnoreCase("voice")) {
            llSelectVoucher.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onTotalAmountClick() {
        // The breakdown sheet shows the selected amount, the fee and the amount to be paid, each
        // passed through Environment.formatBigDecimal.
        BottomSheetTotalAmount bottomSheetTotalAmount = new BottomSheetTotalAmount(this);
        bottomSheetTotalAmount.display(
                Environment.formatBigDecimal(selectedRechargeAmount).toPlainString(),
                Environment.formatBigDecimal(processingFee).toPlainString(),
                Environment.formatBigDecimal(getAmountToBePaid()).toPlainString()
        );
    }

    @Override
    protected void enableButton(View.OnClickListener listener) {
        super.enableButton(listener);
        // Runs after the base class enables the button; without a positive fee it removes the
        // total click and its arrow, so the breakdown sheet cannot be opened.
        if (processingFee == null || processingFee.doubleValue() <= 0) {
            myBalanceTotalClick.setOnClickListener(null);
            myBalanceTotalArrow.setVisibility(View.GONE);
        }
    }

    /**
     * Postpaid hides the voucher and broadband selectors, clears both benefit blocks, sets up the
     * custom amount and leaves edit mode; the payment method view appears after a 500 ms delay on
     * the main looper.
     */
    private void showPostpaidQuickpay() {
        this.goToQuickpay();
        llSelectVoucher.setVisibility(View.GONE);
        viewPrepaidBBRechargeSelector.setVisibility(View.GONE);
        resetVoiceRechargeAmountBenefits();
        resetBBRechargeAmountBenefits();
        initializeCustomAmount();
        onDoneEditingAmount();
        new Handler(Looper.getMainLooper()).postDelayed(() -> viewPaymentMethod.setVisibility(View.VISIBLE), 500);
    }

    /**
     * Same sequence as postpaid, except that the voucher row is shown and its text opens the voice
     * voucher sheet.
     */
    private void showPrepaidVoiceQuickpay() {
        this.goToQuickpay();
        llSelectVoucher.setVisibility(View.VISIBLE);
        llSelectVoucher.findViewById(R.id.txtSelectVoucher).setOnClickListener(clickListenerSelectVoucher);
        viewPrepaidBBRechargeSelector.setVisibility(View.GONE);
        resetVoiceRechargeAmountBenefits();
        resetBBRechargeAmountBenefits();
        initializeCustomAmount();
        onDoneEditingAmount();
        new Handler(Looper.getMainLooper()).postDelayed(() -> viewPaymentMethod.setVisibility(View.VISIBLE), 500);
    }

    /**
     * Broadband has no custom amount. The balance container opens the voucher sheet, the pay label
     * is formatted with 0.000, and the button starts disabled until a voucher is picked.
     */
    private void showPrepaidBBQuickpay() {
        this.goToQuickpay();
        llSelectVoucher.setVisibility(View.GONE);
        findViewById(R.id.clMyBalanceRecharge).setOnClickListener(clickListenerSelectVoucher);
        findViewById(R.id.viewCustomAmount).setVisibility(View.GONE);
        viewPrepaidBBRechargeSelector.setVisibility(View.VISIBLE);
        resetVoiceRechargeAmountBenefits();
        resetBBRechargeAmountBenefits();
        String amountToBePaid = "0.000";
        String msg = String.format(getString(R.string.quickpay_pay), amountToBePaid);
        btnAct.setText(msg);
        new Handler(Looper.getMainLooper()).postDelayed(() -> viewPaymentMethod.setVisibility(View.VISIBLE), 500);
        disableButton(false);
    }

    /**
     * Every branch returns zero, so each line type starts the field at zero.
     */
    private BigDecimal getDefaultAmount() {
        if (lineNumberResult.serviceType.equalsIgnoreCase("postpaid")) {
            return BigDecimal.valueOf(0);
        } else {
            if (lineNumberResult.servicePackage.equalsIgnoreCase("voice")) {
                return BigDecimal.valueOf(0);
            } else {
                return BigDecimal.valueOf(0);
            }
        }
    }

    /**
     * Wires edit and done, shows the help icon only for logged-in profiles, and fills the
     * min-amount error.
     */
    private void initializeCustomAmount() {
        findViewById(R.id.viewCustomAmount).setVisibility(View.VISIBLE);
        llEditClickable.setOnClickListener(clickListenerEditAmount);
        txtDoneEditingAmount.setOnClickListener(clickListenerDoneEditingAmount);
        if (vivaProfile.isLoggedIn()) {
            findViewById(R.id.ivToolbarIcon).setVisibility(View.VISIBLE);
            findViewById(R.id.ivToolbarIcon).setOnClickListener(clickListenerHelp);
        }
        String errorMsg = String.format(getString(R.string.err_quickpay_min_amount),
                Environment.formatBigDecimal(getMinAmount(), 3).toPlainString());
        txtErrorMinAmount.setText(errorMsg);
        // IME done ends editing; returning false leaves the event unconsumed.
        edtAmountValue.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onDoneEditingAmount();
            }
            return false;
        });
        // The filter is installed before setText, so the default amount text must also pass it.
        edtAmountValue.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(4, 3)});
        edtAmountValue.setText(Environment.formatBigDecimal(getDefaultAmount().setScale(3, RoundingMode.UP), 3).toPlainString());
        txtAmountValue.setText(edtAmountValue.getText());
        // The field stays disabled until editing starts; prepaid lines also hide the edit icon.
        edtAmountValue.setEnabled(false);
        if (lineNumberResult.serviceType.equalsIgnoreCase("prepaid"))
            ivEditAmount.setVisibility(View.GONE);
        checkValidity();
    }

    private void selectVoiceRechargeAmount(RechargeAmount rechargeAmount) {
        // Both the editable field and the label show the field price rounded up to three decimals.
        edtAmountValue.setText(Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getFieldPrice()).setScale(3, RoundingMode.UP), 3).toPlainString());
        txtAmountValue.setText(Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getFieldPrice()).setScale(3, RoundingMode.UP), 3).toPlainString());
        // The field shows the voucher's field price, and that price is the amount submitted.
        selectedRechargeAmount = BigDecimal.valueOf(rechargeAmount.getFieldPrice());
        processingFee = rechargeAmount.getProcessingFee();
        showVoiceRechargeAmountBenefits(rechargeAmount);
        checkValidity();
    }

    private void selectBBRechargeAmount(RechargeAmount rechargeAmount) {
        // The label shows the data allowance with no decimals plus the GB string, and the hidden
        // amount field receives the field price, so validation and totals see the pick.
        // checkValidity runs both before and after the benefits are shown.
        txtMyBalanceRechargeAmount.setText(Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getData()), 0).toPlainString() + " " + getString(R.string.quickpay_gbs));
        selectedRechargeAmount = BigDecimal.valueOf(rechargeAmount.getFieldPrice());
        processingFee = rechargeAmount.getProcessingFee();
        edtAmountValue.setText(Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getFieldPrice()).setScale(3, RoundingMode.UP), 3).toPlainString());
        checkValidity();
        showBBRechargeAmountBenefits(rechargeAmount);
        checkValidity();
    }

    private void resetVoiceRechargeAmountBenefits() {
        // INVISIBLE keeps the validity header's space while the detail rows collapse with GONE;
        // the broadband reset below does the same.
        txtRechargeValidity.setVisibility(View.INVISIBLE);
        txtRechargeValidityNormal.setVisibility(View.GONE);
        txtRechargeValidityExtra.setVisibility(View.GONE);
        txtRechargeValidityWithoutExtra.setVisibility(View.GONE);
        txtBonusAmount.setVisibility(View.GONE);
        txtBonusExtra.setVisibility(View.GONE);
    }

    private void resetBBRechargeAmountBenefits() {
        txtBBRechargeValidity.setVisibility(View.INVISIBLE);
        txtBBRechargeValidityNormal.setVisibility(View.GONE);
        txtBBRechargeValidityExtra.setVisibility(View.GONE);
        txtBBRechargeValidityWithoutExtra.setVisibility(View.GONE);
        // Restores the "select a recharge" prompt in place of a previously picked data amount.
        txtMyBalanceRechargeAmount.setText(R.string.quickpay_prepaid_recharge_select);
        txtMyBalanceRechargeExtraAmount.setVisibility(View.GONE);
    }

    private void showVoiceRechargeAmountBenefits(RechargeAmount rechargeAmount) {
        int normalDays = rechargeAmount.getValidityVoice();
        // extraDays is the normal days plus the bonus. With 30 normal and 7 bonus days, 37 is
        // greater than 30, so the normal row is hidden and a struck-out 30 and 37 are shown. With
        // no bonus, only the normal row shows. With 0 normal and 5 bonus days, the normal row
        // stays visible next to the struck 0 and 5.
        int extraDays = rechargeAmount.getBonusExtraVoiceValidity() + normalDays;

        txtRechargeValidity.setVisibility(View.VISIBLE);

        txtRechargeValidityNormal.setVisibility(extraDays > normalDays && normalDays != 0 ? View.GONE : View.VISIBLE);
        txtRechargeValidityExtra.setVisibility(extraDays > normalDays ? View.VISIBLE : View.GONE);
        txtRechargeValidityWithoutExtra.setVisibility(extraDays > normalDays ? View.VISIBLE : View.GONE);

        txtRechargeValidityNormal.setText(normalDays + " " + getString(R.string.quickpay_days));

        SpannableString strikeSpan = new SpannableString(normalDays + " " + getString(R.string.quickpay_days));
        strikeSpan.setSpan(new StrikethroughSpan(), 0, strikeSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtRechargeValidityWithoutExtra.setText(strikeSpan);

        txtRechargeValidityExtra.setText(extraDays + " " + getString(R.string.quickpay_days));

        // The money bonus rows show only for a positive bonus, but their text is set either way.
        txtBonusAmount.setVisibility(rechargeAmount.getBonusExtraBd() > 0 ? View.VISIBLE : View.GONE);
        txtBonusExtra.setVisibility(rechargeAmount.getBonusExtraBd() > 0 ? View.VISIBLE : View.GONE);

        String bonus = String.format(getString(R.string.quickpay_prepaid_bonus_amount_value),
                Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getBonusExtraBd()), 3).toPlainString());
        txtBonusExtra.setText(bonus);
    }

    private void showBBRechargeAmountBenefits(RechargeAmount rechargeAmount) {
        int normalDays = rechargeAmount.getValidityBroadband();
        // Same validity rules as voice, using the broadband validity and the bonus days.
        int extraDays = rechargeAmount.getBonusExtraBBValidity() + normalDays;

        txtBBRechargeValidity.setVisibility(View.VISIBLE);

        txtBBRechargeValidityNormal.setVisibility(extraDays > normalDays && normalDays != 0 ? View.GONE : View.VISIBLE);
        txtBBRechargeValidityExtra.setVisibility(extraDays > normalDays ? View.VISIBLE : View.GONE);
        txtBBRechargeValidityWithoutExtra.setVisibility(extraDays > normalDays ? View.VISIBLE : View.GONE);

        txtBBRechargeValidityNormal.setText(normalDays + " " + getString(R.string.quickpay_days));

        SpannableString strikeSpan = new SpannableString(normalDays + " " + getString(R.string.quickpay_days));
        strikeSpan.setSpan(new StrikethroughSpan(), 0, strikeSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtBBRechargeValidityWithoutExtra.setText(strikeSpan);

        txtBBRechargeValidityExtra.setText(extraDays + " " + getString(R.string.quickpay_days));

        // The extra data row shows only for a positive bonus in GB, formatted with no decimals.
        txtMyBalanceRechargeExtraAmount.setVisibility(rechargeAmount.getBonusExtraGb() > 0 ? View.VISIBLE : View.GONE);

        String bonus = String.format(getString(R.string.quickpay_prepaid_bonus_data_amount_value),
                Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getBonusExtraGb()), 0).toPlainString());
        txtMyBalanceRechargeExtraAmount.setText(bonus);
    }

    private void onSelectVoucher() {
        // Prepaid voice opens the voice list with the voice handler; every other line gets the
        // broadband list and the broadband handler.
        if (lineNumberResult.serviceType.equalsIgnoreCase("prepaid") && lineNumberResult.servicePackage.equalsIgnoreCase("voice")) {
            showSheetRechargeAmounts(lineNumberResult.voiceRechargeAmounts, this::selectVoiceRechargeAmount);
        } else {
            showSheetRechargeAmounts(lineNumberResult.bbRechargeAmounts, this::selectBBRechargeAmount);
        }
    }

    /**
     * Accepts an edit only when the whole resulting text matches: up to four digits, optionally a
     * dot with up to three digits; a lone dot or empty text also matches.
     */
    private static class DecimalDigitsInputFilter implements InputFilter {
        Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}+((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Builds the would-be text from dest before dstart, the new source slice, and dest
            // after dend. Typing 5 after 12.34 gives 12.345, which passes; 12.3456 or 12345 fail.
            String input = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());

            Matcher matcher = mPattern.matcher(input);
            // Returning an empty string drops the whole inserted slice; returning null keeps the
            // edit as typed.
            if (!matcher.matches())
                return "";
            return null;
        }
    }
}
