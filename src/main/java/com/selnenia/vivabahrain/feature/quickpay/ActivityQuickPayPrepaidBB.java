/*
 * Prepaid broadband quickpay screen built on ActivityBaseQuickPay. It reads the recharge amounts
 * passed under RECHARGE_AMOUNTS, hides custom amount entry, and lets the user pick an amount from
 * a sheet. The pick sets selectedRechargeAmount, which is returned both as the amount to pay and,
 * for non-postpaid lines, as the amount to submit, and it also fills in the data size, validity
 * days and bonus data. The base hooks for total display, a valid amount and a total-amount click
 * are left empty.
 */
package com.selnenia.vivabahrain.feature.quickpay;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.quickpay.base.ActivityBaseQuickPay;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class ActivityQuickPayPrepaidBB extends ActivityBaseQuickPay {
    private View viewPrepaidBBRechargeSelector;
    private TextView txtMyBalanceRechargeAmount;
    private TextView txtRechargeValidity;
    private TextView txtRechargeValidityNormal;
    private TextView txtRechargeValidityWithoutExtra;
    private TextView txtRechargeValidityExtra;
    private TextView txtMyBalanceRechargeExtraAmount;

    private ArrayList<RechargeAmount> rechargeAmounts;
    /**
     * Stays null until an amount is picked in selectRechargeAmount.
     */
    private BigDecimal selectedRechargeAmount;

    private final View.OnClickListener clickListenerSelectVoucher = view -> {
        onSelectVoucher();
    };

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    protected String getSegmentAnalyticsPageTitle() {
        return "QP \u2013 Prepaid BB";
    }

    @Override
    protected BigDecimal getAmountToSubmit() {
        // A postpaid line submits the typed amount, parsed as a double; every other line submits
        // the picked amount.
        if (lineNumberResult.serviceType.equalsIgnoreCase("postpaid")) {
            return BigDecimal.valueOf(Double.parseDouble(edtAmountValue.getText().toString()));
        }
        return selectedRechargeAmount;
    }

    @Override
    protected BigDecimal getMinAmount() {
        return BigDecimal.valueOf(0);
    }

    @Override
    protected void initialize() {
        this.rechargeAmounts = getIntent().getParcelableArrayListExtra("RECHARGE_AMOUNTS");
        if (rechargeAmounts == null) {
            // A missing list shows a nonrecoverable error and passes finish as the dialog's
            // callback, but the rest of initialize still runs.
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
        }

        // Must run before the selector view is used below, since loadComponents is what assigns
        // it.
        loadComponents();

        findViewById(R.id.clMyBalanceRecharge).setOnClickListener(clickListenerSelectVoucher);
        findViewById(R.id.viewCustomAmount).setVisibility(View.GONE);
        viewPrepaidBBRechargeSelector.setVisibility(View.VISIBLE);
        resetRechargeAmountBenefits();
        // The screen starts with the button disabled and no validity labels shown, until an amount
        // is picked.
        disableButton(false);
        // The base initialize runs last, after this screen's views and listeners are set up.
        super.initialize();
    }

    @Override
    protected BigDecimal getAmountToBePaid() {
        return selectedRechargeAmount;
    }

    @Override
    protected void onNumberConfirmed(ParseProvider.QuickpayValidateNumberResult lineNumberObject) {

    }

    @Override
    protected void loadComponents() {
        super.loadComponents();
        this.viewPrepaidBBRechargeSelector = findViewById(R.id.viewPrepaidBBRechargeSelector);
        this.txtMyBalanceRechargeAmount = findViewById(R.id.txtMyBalanceRechargeAmount);
        // The validity and bonus labels are looked up inside the selector view rather than in the
        // whole layout.
        this.txtRechargeValidity = this.viewPrepaidBBRechargeSelector.findViewById(R.id.txtRechargeValidity);
        this.txtRechargeValidityNormal = this.viewPrepaidBBRechargeSelector.findViewById(R.id.txtRechargeValidityNormal);
        this.txtRechargeValidityWithoutExtra = this.viewPrepaidBBRechargeSelector.findViewById(R.id.txtRechargeValidityWithoutExtra);
        this.txtRechargeValidityExtra = this.viewPrepaidBBRechargeSelector.findViewById(R.id.txtRechargeValidityExtra);
        this.txtMyBalanceRechargeExtraAmount = this.viewPrepaidBBRechargeSelector.findViewById(R.id.txtMyBalanceRechargeExtraAmount);
    }

    /**
     * Left empty because the amount shown here comes only from selectRechargeAmount, not from
     * typed input.
     */
    @Override
    protected void showTotalToPay(double amount, boolean fromAmountEdit) {
        // DO NOT DO ANYTHING
    }

    @Override
    protected void onValidAmount(BigDecimal amount) {
        // DO NOTHING
    }

    @Override
    protected void onTotalAmountClick() {
        // DO NOTHING
    }

    private void selectRechargeAmount(RechargeAmount rechargeAmount) {
        // The data size is rounded up to 3 decimals before formatting, so for example 1.5 becomes
        // 1.500 followed by the GB label.
        this.txtMyBalanceRechargeAmount.setText(Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getData()).setScale(3, RoundingMode.UP), 3).toPlainString() + " " + getString(R.string.quickpay_gbs));
        selectedRechargeAmount = BigDecimal.valueOf(rechargeAmount.getRechargeAmount());
        // The price is copied into edtAmountValue so the base class's checkValidity sees the
        // picked amount.
        this.edtAmountValue.setText(Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getRechargeAmount()).setScale(3, RoundingMode.UP), 3).toPlainString());
        checkValidity();
        showRechargeAmountBenefits(rechargeAmount);
    }

    private void resetRechargeAmountBenefits() {
        this.txtRechargeValidity.setVisibility(View.INVISIBLE);
        this.txtRechargeValidityNormal.setVisibility(View.GONE);
        this.txtRechargeValidityExtra.setVisibility(View.GONE);
        this.txtRechargeValidityWithoutExtra.setVisibility(View.GONE);
    }

    private void showRechargeAmountBenefits(RechargeAmount rechargeAmount) {
        // Total validity is the base days plus the bonus days. With 30 base and 7 bonus, the total
        // is 37, so the plain label is hidden and a struck-through "30" and an extra "37" are
        // shown; with no bonus, only the plain "30" label is shown.
        int selectedRechargeAmountBenefit = rechargeAmount.getValidityBroadband();
        int totalRechargeAmountBenefit = rechargeAmount.getBonusExtraBBValidity() + selectedRechargeAmountBenefit;
        this.txtRechargeValidity.setVisibility(View.VISIBLE);
        this.txtRechargeValidityNormal.setVisibility((totalRechargeAmountBenefit > selectedRechargeAmountBenefit && selectedRechargeAmountBenefit != 0) ? View.GONE : View.VISIBLE);
        this.txtRechargeValidityExtra.setVisibility((totalRechargeAmountBenefit > selectedRechargeAmountBenefit) ? View.VISIBLE : View.GONE);
        this.txtRechargeValidityWithoutExtra.setVisibility((totalRechargeAmountBenefit > selectedRechargeAmountBenefit) ? View.VISIBLE : View.GONE);
        this.txtRechargeValidityNormal.setText(selectedRechargeAmountBenefit + " " + getString(R.string.quickpay_days));
        SpannableString spannableString = new SpannableString(selectedRechargeAmountBenefit + " " + getString(R.string.quickpay_days));
        spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.txtRechargeValidityWithoutExtra.setText(spannableString);
        this.txtRechargeValidityExtra.setText(totalRechargeAmountBenefit + " " + getString(R.string.quickpay_days));
        // The bonus data line is shown only when the bonus is above 0, with its value formatted to
        // 0 decimals into the format string.
        this.txtMyBalanceRechargeExtraAmount.setVisibility((rechargeAmount.getBonusExtraGb() > 0) ? View.VISIBLE : View.GONE);
        String bonusDataAmountValue = String.format(getString(R.string.quickpay_prepaid_bonus_data_amount_value), Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getBonusExtraGb()), 0).toPlainString());
        this.txtMyBalanceRechargeExtraAmount.setText(bonusDataAmountValue);
    }

    /**
     * Opens the sheet with the passed-in list; the chosen item is handed to selectRechargeAmount.
     */
    private void onSelectVoucher() {
        showSheetRechargeAmounts(this.rechargeAmounts, this::selectRechargeAmount);
    }
}
