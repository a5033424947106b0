/*
 * Runs the quick-pay screen for a prepaid voice recharge. It reads a list of recharge amounts from
 * the launching intent and takes an amount either typed by the user or picked from a bottom sheet.
 * For that amount it shows the validity days and the bonus. The typed-amount hook and the sheet's
 * selection both write selectedRechargeAmount, which getAmountToBePaid and getAmountToSubmit
 * return. System back and toolbar back both go through goBack, which finishes the activity.
 */
package com.selnenia.vivabahrain.feature.quickpay;

import android.text.Spanned;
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

public class ActivityQuickPayPrepaidVoice extends ActivityBaseQuickPay {

    /**
     * Null until a typed amount or a picked voucher sets it, and set to zero when the typed amount
     * is not above zero.
     */
    private BigDecimal selectedRechargeAmount;
    private ArrayList<RechargeAmount> rechargeAmounts;
    private View llSelectVoucher;
    private TextView txtRechargeValidityWithoutExtra;
    private TextView txtRechargeValidityExtra;
    private TextView txtRechargeValidityNormal;
    private TextView txtRechargeValidity;
    private TextView txtBonusAmount;
    private TextView txtBonusExtra;

    /**
     * Built once and attached to the voucher label in initialize; a tap opens the recharge-amount
     * sheet.
     */
    private final View.OnClickListener clickListenerSelectVoucher = v -> onSelectVoucher();

    @Override
    protected void onNumberConfirmed(ParseProvider.QuickpayValidateNumberResult serviceLine) {

    }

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
        return "QP \u2013 Prepaid Voice";
    }

    @Override
    protected void onValidAmount(BigDecimal amount) {
        // For a typed amount, the screen shows the benefits of the closest listed recharge, but
        // the typed amount itself is kept as the amount to pay.
        if (amount.doubleValue() > 0) {
            RechargeAmount rech = getClosestRechargeAmount(amount, rechargeAmounts);
            selectedRechargeAmount = amount;
            showRechargeAmountBenefits(rech);
        } else {
            selectedRechargeAmount = BigDecimal.ZERO;
            resetRechargeAmountBenefits();
        }
    }

    @Override
    protected BigDecimal getMinAmount() {
        return BigDecimal.valueOf(0.5);
    }

    @Override
    protected BigDecimal getAmountToSubmit() {
        // A postpaid line submits whatever is in the amount field, parsed at submit time; every
        // other line submits selectedRechargeAmount.
        if(lineNumberResult.serviceType.equalsIgnoreCase("postpaid")) {
            return BigDecimal.valueOf(Double.parseDouble(edtAmountValue.getText().toString()));
        }
        return selectedRechargeAmount;
    }

    @Override
    protected void initialize() {
        // If the intent has no list under this key, the error dialog's action finishes the screen,
        // but setup still carries on below it.
        rechargeAmounts = getIntent().getParcelableArrayListExtra("RECHARGE_AMOUNTS");
        if (rechargeAmounts == null) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
        }

        loadComponents();
        llSelectVoucher.findViewById(R.id.txtSelectVoucher).setOnClickListener(clickListenerSelectVoucher);

        // The base setup runs last, after this class has bound its own views and listener.
        super.initialize();
    }

    @Override
    protected void onDoneEditingAmount() {
        super.onDoneEditingAmount();
        // The voucher picker is shown only while the amount is not being edited.
        llSelectVoucher.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onEditAmount() {
        super.onEditAmount();
        llSelectVoucher.setVisibility(View.GONE);
    }

    @Override
    protected void showTotalToPay(double amount, boolean fromAmountEdit) {

    }

    @Override
    protected void onTotalAmountClick() {

    }

    @Override
    protected BigDecimal getAmountToBePaid() {
        return selectedRechargeAmount;
    }

    @Override
    protected void loadComponents() {
        super.loadComponents();

        llSelectVoucher = findViewById(R.id.llselectVoucher);
        llSelectVoucher.setVisibility(View.VISIBLE);
        txtRechargeValidity = findViewById(R.id.txtRechargeValidity);
        txtRechargeValidityNormal = findViewById(R.id.txtRechargeValidityNormal);
        txtRechargeValidityWithoutExtra = findViewById(R.id.txtRechargeValidityWithoutExtra);
        txtRechargeValidityExtra = findViewById(R.id.txtRechargeValidityExtra);
        txtBonusAmount = findViewById(R.id.txtBonusAmount);
        txtBonusExtra = findViewById(R.id.txtBonusExtra);
    }

    private void selectRechargeAmount(RechargeAmount rech) {
        // The amount field and the amount label both get the same text, the price rounded up to 3
        // decimals.
        edtAmountValue.setText(Environment.formatBigDecimal(BigDecimal.valueOf(rech.getFieldPrice()).setScale(3, RoundingMode.UP), 3).toPlainString());
        txtAmountValue.setText(Environment.formatBigDecimal(BigDecimal.valueOf(rech.getFieldPrice()).setScale(3, RoundingMode.UP), 3).toPlainString());
        // The amount paid is the field price that both fields show, there rounded up to 3
        // decimals (1.2341 becomes 1.235).
        selectedRechargeAmount = BigDecimal.valueOf(rech.getFieldPrice());

        showRechargeAmountBenefits(rech);
        // Called after the amount and benefits are updated, so the check sees the newly picked
        // voucher.
        checkValidity();
    }

    private void resetRechargeAmountBenefits() {
        // INVISIBLE keeps the heading's space in the layout, while the three day views are removed
        // with GONE.
        txtRechargeValidity.setVisibility(View.INVISIBLE);
        txtRechargeValidityNormal.setVisibility(View.GONE);
        txtRechargeValidityExtra.setVisibility(View.GONE);
        txtRechargeValidityWithoutExtra.setVisibility(View.GONE);
    }

    private void showRechargeAmountBenefits(RechargeAmount rech) {
        int validity = rech.getValidityVoice();
        // With 30 validity days and a 10-day bonus, validityWithExtra is 40, so the screen shows
        // 30 days struck through next to 40 days. With no bonus, 30 <= 30, so only the plain 30
        // days shows. With 0 days and a 5-day bonus, the plain 0 days shows together with both
        // extra views.
        int validityWithExtra = rech.getBonusExtraVoiceValidity() + validity;

        txtRechargeValidity.setVisibility(View.VISIBLE);
        txtRechargeValidityNormal.setVisibility((validityWithExtra <= validity || validity == 0) ? View.VISIBLE : View.GONE);
        txtRechargeValidityExtra.setVisibility((validityWithExtra <= validity) ? View.GONE : View.VISIBLE);
        txtRechargeValidityWithoutExtra.setVisibility((validityWithExtra <= validity) ? View.GONE: View.VISIBLE);

        txtRechargeValidityNormal.setText(validity + " " + getString(R.string.quickpay_days));
        SpannableString txtWithoutExtra = new SpannableString(validity + " " + getString(R.string.quickpay_days));
        txtWithoutExtra.setSpan(new StrikethroughSpan(), 0, txtWithoutExtra.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtRechargeValidityWithoutExtra.setText(txtWithoutExtra);
        txtRechargeValidityExtra.setText(validityWithExtra + " " + getString(R.string.quickpay_days));

        // The bonus text below is always set, even when these views are hidden because the bonus
        // is not above zero.
        txtBonusAmount.setVisibility(rech.getBonusExtraBd() > 0 ? View.VISIBLE : View.GONE);
        txtBonusExtra.setVisibility(rech.getBonusExtraBd() > 0 ? View.VISIBLE : View.GONE);
        String fmt = String.format(getString(R.string.quickpay_prepaid_bonus_amount_value), Environment.formatBigDecimal(BigDecimal.valueOf(rech.getBonusExtraBd()), 3).toPlainString());
        txtBonusExtra.setText(fmt);
    }


    private void onSelectVoucher() {
        // Whatever recharge is picked in the sheet is passed to selectRechargeAmount.
        showSheetRechargeAmounts(rechargeAmounts, this::selectRechargeAmount);
    }
}
