/*
 * Runs a screen for buying an add-on by recharging a prepaid line. The user can optionally count
 * the line's existing balance toward the add-on's price. Intent extras supply the add-on, the
 * balance and the line. loadPaymentMethods then fetches recharge data on a worker thread and, back
 * on the main looper, matches the line's account, fills the amount field and lists the payment
 * methods. Every amount change goes through checkValidity, which stores amountToPay, shows the
 * minimum, shortfall or validity messages, and sets the error flag that gates the continue button.
 * Submission, status checks and result screens each make their network call off the main thread
 * and post the outcome back through a handler.
 */
package com.selnenia.vivabahrain.feature.mypackage;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentMethod;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentRechargeConfirmation;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentUnsuccessful;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentWebView;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.recharge.element.BottomSheetTotalAmount;
import com.selnenia.vivabahrain.feature.recharge.model.AccountBalance;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;
import com.selnenia.vivabahrain.feature.samsungpay.controller.ControllerSamsungPay;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.selnenia.vivabahrain.lib.SwitchView;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Works by overriding the setup, loading, button and payment-result hooks of
 * ActivityPaymentMethod. State such as selectedPaymentMethod, savePaymentMethod, paymentMethods,
 * handler and source is inherited, not declared here.
 */
public class ActivityMyPackageRecharge extends ActivityPaymentMethod {
    private View viewUseMyBalance;
    private View viewCustomAmount;
    private SwitchView switchMyBalance;

    /**
     * The payment paths read this field back with Double.parseDouble. It is enabled only while
     * editing, from onEditAmount until onDoneEditingAmount disables it again.
     */
    private EditText edtAmountValue;
    private View ivEditAmount;
    private View llEditClickable;
    private TextView txtDoneEditingAmount;
    // recharge data from API
    private ParseProvider.RechargeResult rechargeResult = null;
    /**
     * Account entry whose stripped MSISDN equals line; its service package decides between the
     * voice and broadband price lists and validity fields. It stays null until loadPaymentMethods
     * finds a match, and the screen closes if none is found.
     */
    private AccountBalance selectedAccntBalance;
    /**
     * Last amount passed to checkValidity, stored as a fresh BigDecimal from its double value;
     * null until the first check, in which case displayDetailsSheet falls back to
     * getDefaultAmount.
     */
    private BigDecimal amountToPay = null;
    /**
     * The line being recharged: the MSISDN extra, or the profile username when that extra is
     * absent. It is used to find the account entry and is sent with every submit call and
     * confirmation.
     */
    private String line;

    /**
     * When true, getDefaultAmount subtracts prepaidBalance and applies the minimum. Only
     * clickListenerUseMyBalance flips it; onEditAmount and initialization force it back to false.
     */
    private boolean useMyBalance = false;
    /**
     * Prepaid balance taken from the PREPAID_BALANCE extra; it is zero when the extra is missing.
     */
    private BigDecimal prepaidBalance = BigDecimal.ZERO;

    /**
     * The add-on being bought. Its price sets the default amount, and its part code goes with
     * every status query and confirmation.
     */
    private StcAddon addon;

    @Override
    protected void onCreate() {
        super.onCreate();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_my_package_recharge;
    }

    @Override
    protected void initializeForBillPayment() {

    }

    @Override
    protected void initializeForRechargePayment() {

    }

    @Override
    protected void initializeForMyPackageRechargePayment() {
        setToolbarTitle("", true);

        // Without the add-on extra the screen closes at once, since getDefaultAmount and every
        // status and confirmation call dereference addon.
        if (getIntent() == null || !getIntent().hasExtra("StcAddon")) {
            finish();
            return;
        }

        ((Button) findViewById(R.id.btnContinue)).setText(R.string.ekyc_plans_buy);

        // MathContext.DECIMAL32 keeps 7 significant digits with half-even rounding, so a balance
        // of 12.3456789 becomes 12.34568.
        prepaidBalance = BigDecimal.valueOf(getIntent().getDoubleExtra("PREPAID_BALANCE", 0)).round(MathContext.DECIMAL32);
        viewUseMyBalance = findViewById(R.id.viewUseMyBalance);
        // The whole balance row, not the switch, receives the click that toggles balance use.
        viewUseMyBalance.findViewById(R.id.clMyBalance).setOnClickListener(clickListenerUseMyBalance);
        String myBalanceStr = String.format(getString(R.string.my_package_my_balance_use_value), Environment.formatBigDecimal(prepaidBalance.stripTrailingZeros(), 3).toPlainString());
        ((TextView) viewUseMyBalance.findViewById(R.id.txtMyBalanceValue)).setText(myBalanceStr);

        // The switch's own click is disabled and it starts off, so it changes only through
        // clickListenerUseMyBalance, which flips useMyBalance and toggles the switch together and
        // keeps the two in step.
        switchMyBalance = viewUseMyBalance.findViewById(R.id.switchMyBalance);
        switchMyBalance.disableSwitchClick();
        switchMyBalance.switchOff();
        useMyBalance = false;

        addon = getIntent().getParcelableExtra("StcAddon");

        // The MSISDN extra wins; without it the logged-in profile's username is taken as the line.
        line = getIntent().getStringExtra("MSISDN");
        if (line == null) {
            line = vivaProfile.getUsername();
        }

        viewCustomAmount = findViewById(R.id.viewCustomAmount);
        edtAmountValue = viewCustomAmount.findViewById(R.id.edtAmountValue);
        txtDoneEditingAmount = viewCustomAmount.findViewById(R.id.txtDone);
        ivEditAmount = viewCustomAmount.findViewById(R.id.ivEditAmount);
        llEditClickable = viewCustomAmount.findViewById(R.id.llEditClickable);


        // The payment summary lines are hidden and emptied, together with their title and
        // separator.
        LinearLayout llPaymentSummaryLines = findViewById(R.id.llPaymentSummaryLines);

        findViewById(R.id.llPaymentSummaryTitle).setVisibility(View.GONE);
        findViewById(R.id.llSeperatorPaymentLines).setVisibility(View.GONE);
        llPaymentSummaryLines.setVisibility(View.GONE);
        llPaymentSummaryLines.removeAllViews();
        btnCompletePayment.setText(R.string.recharge_method_title);

        findViewById(R.id.llPaymentViewDetails).setVisibility(View.GONE);

        TextView txtAmountPayableVal = findViewById(R.id.txtAmountPayableValue);
        // totalAmountToBePaid is inherited and shown here with two decimals, while the amounts on
        // the rest of this screen use three.
        txtAmountPayableVal.setText(Environment.formatBigDecimal(totalAmountToBePaid.stripTrailingZeros(), 2).toPlainString());

        // The validity area stays hidden until checkValidity first runs after the recharge data
        // has loaded.
        viewCustomAmount.findViewById(R.id.viewRechargeValidity).setVisibility(View.GONE);
    }

    @Override
    protected void loadPaymentMethods() {
        // The button stays disabled and skeletons are shown until the data arrives.
        // disableButtonCompletePayment also resets the total to --- meanwhile.
        disableButtonCompletePayment();

        displaySkeletons();

        findViewById(R.id.pbLoadingMethods).setVisibility(View.VISIBLE);
        // getRechargeWithPmNative blocks, so it runs on a worker thread. Every view change is
        // posted to the main looper, because Android views may only be touched on the UI thread.
        Thread thread = new Thread(() -> {
            DataResult rechargeResult = DataAccess.getInstance(
            ).getRechargeWithPmNative(true);

            Handler responseHandler = new Handler(Looper.getMainLooper());
            responseHandler.post(() -> {
                findViewById(R.id.pbLoadingMethods).setVisibility(View.GONE);

                ((SkeletonLayout) findViewById(R.id.skeletonTxtBuyAddon)).showOriginal();
                ((SkeletonLayout) findViewById(R.id.skeletonTxtAmount)).showOriginal();
                ((SkeletonLayout) findViewById(R.id.skeletonClAmount)).showOriginal();
                ((SkeletonLayout) findViewById(R.id.skeletonLlPaymentSummary)).showOriginal();

                // When checkDataResultError returns true, the result is not read further;
                // this::finish is handed to it as the follow-up action.
                if (checkDataResultError(rechargeResult,
                        ParseProvider.RechargeResult.class, this::finish))
                    return;

                enableButtonCompletePayment();

                // The lambda's local DataResult shadows the field of the same name, which is why
                // the field is written as this.rechargeResult.
                this.rechargeResult = (ParseProvider.RechargeResult) rechargeResult.getData();
                this.selectedAccntBalance = matchSelectedAccntBalance(this.rechargeResult.accountBalances, line);

                // A line without a matching account ends in a non-recoverable error dialog that
                // closes the screen. Price lists and validities cannot be chosen without the
                // account's service package.
                if (this.selectedAccntBalance == null) {
                    displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
                    return;
                }

                // Must follow the two assignments above, because filling the field through
                // getDefaultAmount and later validation read addon, rechargeResult and
                // selectedAccntBalance.
                initializeCustomAmount();

                paymentMethods = this.rechargeResult.paymentMethods;

                LinearLayout llPaymentSummaryMethods = findViewById(R.id.llPaymentSummaryMethods);
                boolean isFirstMethodClicked = false;
                // Each view is inserted at index 0, so on screen the methods appear in reverse of
                // the server's order. paymentMethodsViews keeps the server order.
                for (PaymentMethod paymentMethod : paymentMethods) {
                    View view = ActivityMyPackageRecharge.this.getPaymentMethodView(paymentMethod);
                    llPaymentSummaryMethods.addView(view, 0);
                    paymentMethodsViews.add(view);

                    // Only the first saved method is preselected, and only when neither benefitPay
                    // nor brasaFen is set.
                    if (paymentMethod.getType().equals(PaymentMethod.Type.SAVED) && !isFirstMethodClicked) {
                        isFirstMethodClicked = true;
                        if (!benefitPay && !brasaFen) {
                            clickListenerPaymentMethod.onClick(view.findViewById(R.id.llPaymentMethodCard));
                        }
                    }
                }


                // With data loaded, the balance row returns and the default amount is priced and
                // validated. This checkValidity call also gives amountToPay its first value.
                viewUseMyBalance.setVisibility(View.VISIBLE);
                showTotalToPay(getDefaultAmount().doubleValue());
                checkValidity(getDefaultAmount());
            });
        });
        thread.start();
    }

    @Override
    protected void showPaymentMethods() {
        super.showPaymentMethods();
    }

    /**
     * Hides the balance row and the summary and puts skeletons over the add-on title, amount and
     * summary. The response handler in loadPaymentMethods restores the originals.
     */
    private void displaySkeletons() {
        viewUseMyBalance.setVisibility(View.GONE);
        findViewById(R.id.llPaymentSummary).setVisibility(View.GONE);

        ((SkeletonLayout) findViewById(R.id.skeletonTxtBuyAddon)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonTxtAmount)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonClAmount)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonLlPaymentSummary)).showSkeleton();
    }

    /**
     * Linear search comparing getMsisdnStripped to the line, ignoring case. The first match wins,
     * and null means the line has no account entry. The loop variable line shadows the field.
     */
    private AccountBalance matchSelectedAccntBalance(ArrayList<AccountBalance> accountBalances, String lineToMatch) {
        for (AccountBalance line : accountBalances) {
            if (line.getMsisdnStripped().equalsIgnoreCase(lineToMatch)) {
                return line;
            }
        }
        return null;
    }

    // picks the recharge amount whose price is closest to, and not above, the given amount
    private RechargeAmount getClosestRechargeAmount(BigDecimal amount) {
        // Each qualifying difference, price minus amount, is at most zero, so the largest one
        // marks the highest price not above the amount; ties keep the earlier entry. Example with
        // prices 2, 5 and 10 and amount 7: 2 gives -5, 5 gives -2 and replaces it, and 10 is
        // skipped, so 5 is returned. If no price is at or below the amount, the first list entry
        // is returned; an empty list gives null.
        RechargeAmount closestRechargeAmount = null;
        double smallestDifference = -Double.MAX_VALUE;
        // A service package of voice, in any case, selects the voice price list; every other
        // package uses the broadband list.
        ArrayList<RechargeAmount> rechargeAmounts = selectedAccntBalance.getServicePackage().equalsIgnoreCase("voice") ?
                rechargeResult.voiceRechargeAmounts :
                rechargeResult.bbRechargeAmounts;
        for (RechargeAmount rechargeAmount : rechargeAmounts) {
            if (closestRechargeAmount == null) {
                closestRechargeAmount = rechargeAmount;

                // The first entry is always kept as a starting point, but its difference is
                // recorded only when its price qualifies. Otherwise smallestDifference stays at
                // -Double.MAX_VALUE, so any later qualifying entry replaces it.
                if( (closestRechargeAmount.getFieldPrice() <= amount.doubleValue()) )
                    smallestDifference = closestRechargeAmount.getFieldPrice() - amount.doubleValue();
                }

            if ( rechargeAmount.getFieldPrice() <= amount.doubleValue() &&
                (rechargeAmount.getFieldPrice() - amount.doubleValue()) > smallestDifference) {
                closestRechargeAmount = rechargeAmount;
                smallestDifference = closestRechargeAmount.getFieldPrice() - amount.doubleValue();
            }
        }

        return closestRechargeAmount;
    }

    /**
     * Runs after loading and again on every balance toggle. Each run sets the listeners and the
     * input filter again, rewrites the field with the current default and disables the field.
     */
    private void initializeCustomAmount() {
        viewCustomAmount.setVisibility(View.VISIBLE);
        llEditClickable.setOnClickListener(clickListenerEditAmount);

        txtDoneEditingAmount.setOnClickListener(clickListenerDoneEditingAmount);
        // Returning false leaves the Done action unconsumed, so the keyboard's usual handling
        // still follows onDoneEditingAmount.
        edtAmountValue.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onDoneEditingAmount();
            }
            return false;
        });

        // At most four digits before the point and three after, checked against the whole
        // resulting text by DecimalDigitsInputFilter.
        edtAmountValue.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(4, 3)});

        // RoundingMode.UP rounds away from zero at the third decimal, so a default of 1.2341 shows
        // as 1.235 and 1.9 shows as 1.900.
        edtAmountValue.setText(Environment.formatBigDecimal(getDefaultAmount().setScale(3, RoundingMode.UP), 3).toPlainString());
        edtAmountValue.setEnabled(false);

        findViewById(R.id.llAmountTitle).setOnClickListener(clicklistenerTitleAmount);
    }

    /**
     * Uses the discounted price when isDiscounted is true. With the balance on, it subtracts the
     * balance, adds 0.1 and raises the result to minimumPrepaidAmount when lower. Example: price 5
     * and balance 3.2 give 1.9. With a balance of 4.95 the result is 0.15, which is raised to a
     * minimum of 1. A balance above the price, such as 6, gives -0.9, which is also raised. With
     * the balance off the full price is returned unclamped.
     */
    private BigDecimal getDefaultAmount() {
        BigDecimal amount = BigDecimal.valueOf(addon.isDiscounted() ? addon.getDiscountedPrice() : addon.getPrice())
                .subtract(useMyBalance ? prepaidBalance : BigDecimal.ZERO)
                .add(useMyBalance ? BigDecimal.valueOf(0.1) : BigDecimal.ZERO);

        // ensure min amount
        if( useMyBalance && rechargeResult != null && amount.doubleValue() < rechargeResult.minimumPrepaidAmount.doubleValue() ) {
            // The minimum object itself is returned, so the caller gets
            // rechargeResult.minimumPrepaidAmount as it came from the server.
            amount = rechargeResult.minimumPrepaidAmount;
        }

        return amount;
    }

    protected final View.OnClickListener clickListenerEditAmount = view -> onEditAmount();

    protected final View.OnClickListener clickListenerDoneEditingAmount = view -> onDoneEditingAmount();

    /**
     * Parses the field, rewrites it with three decimals rounded up, and validates the parsed,
     * unrounded value; "2.5" is shown as 2.500. Empty or unparseable text becomes 0.000 and is
     * validated as zero, which fails the minimum check and disables the button. The local
     * amountToPay shadows the field; only checkValidity updates the field.
     */
    protected void onDoneEditingAmount() {
        edtAmountValue.setEnabled(false);
        BigDecimal amountToPay = BigDecimal.ZERO;
        try {
            amountToPay = BigDecimal.valueOf(Double.parseDouble(edtAmountValue.getText().toString()));

            edtAmountValue.setText(Environment.formatBigDecimal(amountToPay.setScale(3, RoundingMode.UP), 3).toPlainString());
        } catch (Exception ex) {
            edtAmountValue.setText(Environment.formatBigDecimal(amountToPay.setScale(3, RoundingMode.UP), 3).toPlainString());
        }
        ivEditAmount.setVisibility(View.VISIBLE);
        llEditClickable.setVisibility(View.VISIBLE);
        txtDoneEditingAmount.setVisibility(View.GONE);
        Environment.hideSoftKeyboard(ActivityMyPackageRecharge.this, edtAmountValue);
        checkValidity(amountToPay);
    }

    /**
     * Shows the amount plus the processing fee of the closest recharge amount. Zero or negative
     * amounts show --- and remove the details tap target. Example: amount 5 with a fee of 0.25
     * shows 5.250 after rounding up to three decimals.
     */
    protected void showTotalToPay(double amountToPay) {
        TextView txtMyBillTotalAmountValue = findViewById(R.id.txtMyBillTotalAmountValue);
        if (amountToPay <= 0) {
            txtMyBillTotalAmountValue.setText("---");
            findViewById(R.id.viewClick).setOnClickListener(null);
            findViewById(R.id.ivArrow).setVisibility(View.GONE);
            return;
        }

        BigDecimal amountBigDecimal = BigDecimal.valueOf(amountToPay);

        BigDecimal fees = getClosestRechargeAmount(amountBigDecimal)
                .getProcessingFee();

        BigDecimal total = amountBigDecimal.add(fees);

        // The details sheet can be opened only when the fee is positive; with a zero fee the tap
        // target and arrow are removed.
        if (fees.doubleValue() > 0) {
            findViewById(R.id.viewClick).setOnClickListener(clickListenerPaymentDetails);
            findViewById(R.id.ivArrow).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.viewClick).setOnClickListener(null);
            findViewById(R.id.ivArrow).setVisibility(View.GONE);
        }

        txtMyBillTotalAmountValue.setText(Environment.formatBigDecimal(total.setScale(3, RoundingMode.UP)).toPlainString());
    }

    protected final OnSingleClickListener clickListenerPaymentDetails = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            displayDetailsSheet();
        }
    };

    /**
     * Rebuilds the same amount, fee and total as showTotalToPay for the bottom sheet. It starts
     * from the last validated amount, or from the default when nothing has been validated yet.
     */
    protected void displayDetailsSheet() {
        BottomSheetTotalAmount bottomSheetTotalAmount = new BottomSheetTotalAmount(ActivityMyPackageRecharge.this);
        String amountStr;
        String feesStr;
        String totalStr;

        BigDecimal amountBigDecimal = amountToPay == null ?
                BigDecimal.valueOf(getDefaultAmount().doubleValue()) :
                BigDecimal.valueOf(amountToPay.doubleValue());

        BigDecimal fees = getClosestRechargeAmount(amountBigDecimal)
                .getProcessingFee();

        BigDecimal total = amountBigDecimal.add(fees);

        amountStr = Environment.formatBigDecimal(amountBigDecimal).toPlainString();
        feesStr = Environment.formatBigDecimal(fees).toPlainString();
        totalStr = Environment.formatBigDecimal(total).toPlainString();
        bottomSheetTotalAmount.display(amountStr, feesStr, totalStr);
    }

    /**
     * Tapping the amount title shows the minimum prepaid amount in a dialog. It is ignored until
     * recharge data with a minimum has loaded.
     */
    private final View.OnClickListener clicklistenerTitleAmount = view -> {
        if (rechargeResult == null || rechargeResult.minimumPrepaidAmount == null) return;

        displayErrorDialog(String.format(getString(R.string.my_package_recharge_min_info), Environment.formatBigDecimal(rechargeResult.minimumPrepaidAmount.stripTrailingZeros(), 3).toPlainString()), () -> {
        });
    };

    /**
     * Order matters. The flag flips first, so initializeCustomAmount writes the new default into
     * the field. onDoneEditingAmount then reads that text back, so the last checkValidity uses the
     * displayed value rounded up to three decimals.
     */
    protected final View.OnClickListener clickListenerUseMyBalance = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            useMyBalance = !useMyBalance;
            initializeCustomAmount();
            showTotalToPay(getDefaultAmount().doubleValue());
            checkValidity(getDefaultAmount());
            switchMyBalance.toggleSwitch();
            onDoneEditingAmount();
        }
    };
    /**
     * Set only by checkValidity when the amount is under the minimum. While it is true,
     * enableButtonCompletePayment leaves the button disabled.
     */
    private boolean error = false;

    /**
     * Editing switches balance use off, so the last amount is revalidated against the full-price
     * default before the user types. The keyboard is posted to open 50 ms later on the main looper
     * rather than right after requestFocus.
     */
    protected void onEditAmount() {
        this.switchMyBalance.switchOff();
        useMyBalance = false;
        checkValidity(amountToPay);
        edtAmountValue.setEnabled(true);
        edtAmountValue.requestFocus();
        edtAmountValue.selectAll();
        Handler responseHandler = new Handler(Looper.getMainLooper());
        responseHandler.postDelayed(() -> Environment.showSoftKeyboard(ActivityMyPackageRecharge.this, edtAmountValue), 50);
        txtDoneEditingAmount.setVisibility(View.VISIBLE);
        ivEditAmount.setVisibility(View.GONE);
        llEditClickable.setVisibility(View.GONE);

        // From here on, every keystroke reprices and revalidates through textChangedListener.
        edtAmountValue.addTextChangedListener(textChangedListener);
    }

    private final TextWatcher textChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        // showTotalToPay runs before checkValidity. When the typed amount is under the minimum,
        // checkValidity disables the button, and disableButtonCompletePayment then overwrites the
        // total just shown with ---. Text that does not parse, such as an empty field or a lone
        // dot, counts as zero.
        @Override
        public void afterTextChanged(Editable editable) {
            BigDecimal amountTyped = BigDecimal.ZERO;
            try {
                amountTyped = BigDecimal.valueOf(Double.parseDouble(editable.toString()));
            } catch (Exception e) {
            }
            showTotalToPay(amountTyped.doubleValue());
            ActivityMyPackageRecharge.this.checkValidity(amountTyped);
        }
    };

    /**
     * Resets every message and the error flag, then applies the first rule that fits. Under
     * minimumPrepaidAmount it shows the minimum error and disables the button. Under the default
     * amount it warns that the amount is not enough, with a learn-more link, but keeps the button
     * enabled. Otherwise it shows the validity of the closest recharge amount. rechargeResult must
     * already be loaded.
     */
    private void checkValidity(BigDecimal amount) {
        amountToPay = BigDecimal.valueOf(amount.doubleValue());

        View viewRechargeValidity = findViewById(R.id.viewRechargeValidity);
        viewRechargeValidity.setVisibility(View.VISIBLE);
        viewRechargeValidity.findViewById(R.id.txtNotEnough).setVisibility(View.GONE);
        viewRechargeValidity.findViewById(R.id.txtBelowMin).setVisibility(View.GONE);
        viewRechargeValidity.findViewById(R.id.txtLearMore).setVisibility(View.GONE);
        viewRechargeValidity.findViewById(R.id.clMyBalanceValidityContainer).setVisibility(View.GONE);

        // error must be cleared before enableButtonCompletePayment, which does nothing while it is
        // true.
        error = false;
        enableButtonCompletePayment();

        if (amount.doubleValue() < rechargeResult.minimumPrepaidAmount.doubleValue()) {
            viewRechargeValidity.findViewById(R.id.txtBelowMin).setVisibility(View.VISIBLE);

            // The minimum goes into the message through toPlainString, without the three-decimal
            // formatting used in the title dialog.
            String text = String.format(
                    getString(R.string.my_package_recharge_min_err),
                    rechargeResult.minimumPrepaidAmount.toPlainString());

            ((TextView) viewRechargeValidity.findViewById(R.id.txtBelowMin)).setText(text);

            disableButtonCompletePayment();

            error = true;
            return;
        }

        // Between the minimum and the default, the payment is still allowed; only the warning and
        // the learn-more link appear.
        if (amount.doubleValue() < getDefaultAmount().doubleValue()) {
            viewRechargeValidity.findViewById(R.id.txtNotEnough).setVisibility(View.VISIBLE);
            viewRechargeValidity.findViewById(R.id.txtLearMore).setVisibility(View.VISIBLE);
            SpannableString sLearnMore = new SpannableString(getString(R.string.my_package_addon_recharge_learn_more));
            sLearnMore.setSpan(new UnderlineSpan(), 0, sLearnMore.length() - 1, 0);
            ((TextView) viewRechargeValidity.findViewById(R.id.txtLearMore)).setText(sLearnMore);
            viewRechargeValidity.findViewById(R.id.txtLearMore).setOnClickListener(clickListenerLearnMore);
        } else {
            RechargeAmount rechargeAmount = getClosestRechargeAmount(amount);
            if (rechargeAmount != null) {
                viewRechargeValidity.findViewById(R.id.clMyBalanceValidityContainer).setVisibility(View.VISIBLE);

                // Voice lines read the voice validity and bonus fields; every other line reads the
                // broadband ones.
                boolean isVoice = selectedAccntBalance.getServicePackage().equalsIgnoreCase("voice");
                int validity = isVoice ?
                        rechargeAmount.getValidityVoice() :
                        rechargeAmount.getValidityBroadband();

                String strValidity;

                // The singular string is used only for exactly one day; every other count,
                // including zero, uses the plural one.
                if (validity == 1) {
                    strValidity = String.format(getString(R.string.my_package_addon_recharge_validity_day), validity);
                } else {
                    strValidity = String.format(getString(R.string.my_package_addon_recharge_validity_days), validity);
                }

                String strValidityExtra = null;

                int voiceValidity = isVoice ?
                        rechargeAmount.getBonusExtraVoiceValidity() :
                        rechargeAmount.getBonusExtraBBValidity();

                // A positive bonus adds a second string with the combined total. Example: 30 days
                // of validity with a 15-day bonus shows 30 days struck through next to 45 days.
                if (voiceValidity > 0) {
                    strValidityExtra = String.format(
                            getString(R.string.my_package_addon_recharge_validity_days),
                            validity + voiceValidity);
                }


                SpannableString sStrValidity = new SpannableString(strValidity);

                if (strValidityExtra != null) {
                    sStrValidity.setSpan(new StrikethroughSpan(), 0, strValidity.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                ((TextView) viewRechargeValidity.findViewById(R.id.txtValidityValue)).setText(sStrValidity);

                if (strValidityExtra == null) {
                    viewRechargeValidity.findViewById(R.id.txtValidityExtra).setVisibility(View.GONE);
                } else {
                    viewRechargeValidity.findViewById(R.id.txtValidityExtra).setVisibility(View.VISIBLE);
                    ((TextView) viewRechargeValidity.findViewById(R.id.txtValidityExtra)).setText(strValidityExtra);
                }
            }
        }
    }

    /**
     * Shows the learn-more explanation with a single OK button whose action does nothing further.
     */
    protected final OnSingleClickListener clickListenerLearnMore = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            displaySTCDialog(
                    -1,
                    R.string.my_package_addon_recharge_learn_more_desc,
                    R.string.generic_ok,
                    () -> {
                    });
        }
    };

    // limits input to the given number of digits before and after the decimal point
    private static class DecimalDigitsInputFilter implements InputFilter {

        /**
         * Compiled once per filter from the digit limits passed to the constructor.
         */
        Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            // With limits 4 and 3 this accepts "1234.567", "12.", "." and the empty string, and
            // rejects "12345" and "1.2345".
            mPattern = Pattern.compile("[0-9]{0," + (digitsBeforeZero) + "}+((\\.[0-9]{0," + (digitsAfterZero) + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Builds the text as it would read after the edit: everything before dstart, the
            // inserted slice of source, and everything after dend. A paste or a deletion in the
            // middle is therefore checked as a whole.
            String matcherResult = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());

            Matcher matcher = mPattern.matcher(matcherResult);

            // Returning an empty string drops the edit; returning null keeps it unchanged.
            if (!matcher.matches()) {
                return "";
            }
            return null;
        }
    }

    @Override
    protected void showPaymentLines() {

    }

    @Override
    protected void enableButtonCompletePayment() {
        // Enables the button only while no minimum error stands, so loadPaymentMethods and other
        // callers cannot re-enable it over that error.
        if (!error) {
            Button btnContinue = findViewById(R.id.btnContinue);
            btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
            btnContinue.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
            btnContinue.setOnClickListener(clickListenerButton);
        }
    }

    /**
     * Besides greying out btnContinue and removing its listener, it resets the total to ---
     * through showTotalToPay(0).
     */
    @Override
    protected void disableButtonCompletePayment() {
        Button btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setBackgroundResource(R.drawable.button_disabled);
        btnContinue.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        btnContinue.setOnClickListener(null);
        showTotalToPay(0);
    }

    /**
     * Shows progress, then reads the amount from the field. If parsing fails, openSamsungPay is
     * not called and the amount stays zero, so the progress is hidden again. A parsed zero also
     * hides it, after openSamsungPay has been called.
     */
    @Override
    protected void onSamsungPay() {
        displayProgress();
        BigDecimal amount = BigDecimal.ZERO;
        try {
            amount = BigDecimal.valueOf(Double.parseDouble(edtAmountValue.getText().toString()));

            openSamsungPay(ActivityMyPackageRecharge.this, amount.doubleValue());
        } catch (Exception e) {
        }

        if (amount.doubleValue() == 0) {
            hideProgress();
        }
    }

    /**
     * Submits the Samsung Pay credential for a single recharge of line, with the amount string
     * handed in by the caller.
     */
    @Override
    protected DataResult submitSamsungPay(String paymentCredential, String amount) {
        return DataAccess.getInstance().submitSamsungPayRecharge(
                "single",
                line,
                null,
                amount,
                "YOUR_SAMSUNG_PAY_SERVICE_ID",
                paymentCredential,
                true);
    }

    /**
     * Pays with a card method. It does nothing when no method is selected or when the field is
     * empty, unparseable or zero.
     */
    @Override
    protected void onPayBill() {
        if (selectedPaymentMethod == null) return;

        BigDecimal amount = BigDecimal.ZERO;
        try {
            amount = BigDecimal.valueOf(Double.parseDouble(edtAmountValue.getText().toString()));

        } catch (Exception e) {
        }

        if (amount.doubleValue() == 0) return;

        // Cleared on this path; only onPayBillWithPayPlatform sets it, from the server's reply.
        adjustedAmountToBePaid = null;

        // Saving the card is requested only for methods that are not already SAVED and only when
        // savePaymentMethod is set. For SAVED methods the method id is passed as the cvv argument;
        // otherwise that argument is null.
        boolean saveCC = selectedPaymentMethod.getType() != PaymentMethod.Type.SAVED && savePaymentMethod;
        String cvv = selectedPaymentMethod.getType() == PaymentMethod.Type.SAVED ?
                selectedPaymentMethod.getId() : null;

        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);

        // Effectively final copies for the worker lambda; saveCC is sent as 1 or 0.
        BigDecimal finalAmount = amount;

        String finalCvv = cvv;
        int finalSaveCC = saveCC ? 1 : 0;
        Thread thread = new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().submitRecharge(
                    "single",
                    selectedPaymentMethod.getTypeStr(),
                    line,
                    null,
                    finalAmount.toPlainString(),
                    finalCvv,
                    finalSaveCC,
                    true);


            // Results come back on the UI thread through the inherited handler, which first hides
            // the modal progress.
            handler.post(() -> {

                findViewById(R.id.clProgress).setVisibility(View.GONE);
                findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

                // When preProcessResult returns true, nothing more is done with this result.
                if (ActivityMyPackageRecharge.this.preProcessResult(dataResult)) return;

                if (dataResult.failed()) {
                    if (dataResult.failedWithApiError()) {
                        displayApiError(dataResult.getApiError());
                    } else {
                        displayErrorDialog(dataResult);
                    }
                    return;
                }

                // A saved-card result is final. A statusCode of 0 counts as success and anything
                // else as failure, and both routes receive the transaction fields as params for
                // their status query.
                if (dataResult.hasValidData(ParseProvider.PaymentSavedCardResult.class)) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("transactionId", ((ParseProvider.PaymentSavedCardResult) dataResult.getData()).transactionID);
                    params.put("requestorMsisdn", ((ParseProvider.PaymentSavedCardResult) dataResult.getData()).requestorMsisdn);
                    params.put("statusCode", String.valueOf(((ParseProvider.PaymentSavedCardResult) dataResult.getData()).statusCode));
                    params.put("statusDescription", String.valueOf(((ParseProvider.PaymentSavedCardResult) dataResult.getData()).statusDescription));

                    if (((ParseProvider.PaymentSavedCardResult) dataResult.getData()).statusCode == 0) {
                        onPaymentSucceeded(params);
                    } else {
                        onPaymentFailed(params);
                    }

                    return;

                }

                // A new-card result opens the card form in ActivityPaymentWebView with its form,
                // redirect URL and cancel URL, under request code 2060.
                if (dataResult.hasValidData(ParseProvider.PaymentNewCardResult.class)) {
                    Intent intent = new Intent(ActivityMyPackageRecharge.this, ActivityPaymentWebView.class);
                    intent.putExtra("FORM_SUBMIT", ((ParseProvider.PaymentNewCardResult) dataResult.getData()).paymentForm);
                    intent.putExtra("REDIRECT_URL", ((ParseProvider.PaymentNewCardResult) dataResult.getData()).redirectUrl);
                    intent.putExtra("CANCEL_URL", ((ParseProvider.PaymentNewCardResult) dataResult.getData()).cancelUrl);
                    startActivityForResult(intent, 2060);
                }
            });
        });
        thread.start();
    }

    /**
     * Pays through BenefitPay or the other pay platform. It skips a missing method or a zero
     * amount, submits the recharge, and on success hands the server's transaction id to the
     * matching app step.
     */
    @Override
    protected void onPayBillWithPayPlatform() {
        if (selectedPaymentMethod == null) return;

        BigDecimal amount = BigDecimal.ZERO;
        try {
            amount = BigDecimal.valueOf(Double.parseDouble(edtAmountValue.getText().toString()));

        } catch (Exception e) {
        }

        if (amount.doubleValue() == 0) return;

        displayProgress();

        BigDecimal finalAmount = amount;
        Thread thread = new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().submitRechargeWithBenefitPay(
                    "single",
                    selectedPaymentMethod.getTypeStr(),
                    line,
                    null,
                    finalAmount.toPlainString(),
                    true);


            handler.post(() -> {
                hideProgress();

                if (ActivityMyPackageRecharge.this.preProcessResult(dataResult)) return;

                if (dataResult.failed()) {
                    if (dataResult.failedWithApiError()) {
                        displayApiError(dataResult.getApiError());
                    } else {
                        displayErrorDialog(dataResult);
                    }
                    return;
                }

                // A call that succeeds but carries no PayPlatformSubmitResult is shown as a
                // generic error.
                if (!dataResult.hasValidData(ParseProvider.PayPlatformSubmitResult.class)) {
                    displayErrorDialog(R.string.err_generic);
                    return;
                }

                // The server's amount is kept for the BenefitPay or openBrasaFen step. Any method
                // other than BENEFITPAY goes to openBrasaFen.
                adjustedAmountToBePaid = ((ParseProvider.PayPlatformSubmitResult) dataResult.getData()).amount;

                if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY)) {
                    openBenefitPay(((ParseProvider.PayPlatformSubmitResult) dataResult.getData()).transactionId);
                } else {
                    openBrasaFen(((ParseProvider.PayPlatformSubmitResult) dataResult.getData()).transactionId);
                }
            });
        });
        thread.start();
    }

    /**
     * After a failed card payment, queries the status for the add-on, then opens
     * ActivityPaymentUnsuccessful under request code 2062.
     */
    @Override
    protected void onPaymentFailed(HashMap<String, String> params) {
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);

        if (selectedPaymentMethod.getType() != PaymentMethod.Type.SAVED) {
            // savecc is added only for methods that were not already SAVED, matching the rule used
            // when submitting.
            params.put("savecc", savePaymentMethod ? "1" : "0");
        }

        Thread thread = new Thread(() -> {

            // The status call sends the add-on's part code and its getPrice value with two
            // decimals, not the amount that was recharged.
            DataResult paymentStatusResult = DataAccess.getInstance().getPaymentStatus(
                    addon.getPartCode(),
                    Environment.formatBigDecimal(BigDecimal.valueOf(addon.getPrice()), 2).toPlainString(),
                    params,
                    true
            );
            handler.post(() -> {
                findViewById(R.id.clProgress).setVisibility(View.GONE);
                findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

                if (preProcessResult(paymentStatusResult))
                    return;


                // A status code that translateStatusCode knows replaces the server's description
                // with a localized string; a result of zero or less keeps the server text.
                int statusDescriptionResId = Environment.translateStatusCode(params.get("statusCode"));
                if (statusDescriptionResId > 0) {
                    params.remove("statusDescription");
                    params.put("statusDescription", getString(statusDescriptionResId));
                }

                Intent intent = new Intent(ActivityMyPackageRecharge.this, ActivityPaymentUnsuccessful.class);

                // When the status call itself fails, the error text is the first available of the
                // status description, the API error body and the result message. Otherwise the
                // whole params map is passed on as PARAMS.
                if (paymentStatusResult.failed()) {
                    if (params.containsKey("statusDescription") && params.get("statusDescription") != null && !params.get("statusDescription").isEmpty()) {
                        intent.putExtra("ERROR", params.get("statusDescription"));
                    } else {
                        if (paymentStatusResult.failedWithApiError()) {
                            intent.putExtra("ERROR", paymentStatusResult.getApiError().errorBody);
                        } else {
                            intent.putExtra("ERROR", paymentStatusResult.getMessage());
                        }
                    }
                    startActivityForResult(intent, 2062);
                    return;
                }

                intent.putExtra("PARAMS", params);
                startActivityForResult(intent, 2062);
            });
        });
        thread.start();
    }

    /**
     * Even though this is the failure callback, a status call that succeeds with a
     * transactionSuccess other than 2 leads to the confirmation screen. Only a failed status or a
     * value of 2 goes to ActivityPaymentUnsuccessful.
     */
    @Override
    protected void onPaymentWithBenefitPayFailed(String transactionID, String errorMessage) {
        displayProgress();

        Thread thread = new Thread(() -> {

            DataResult paymentStatusResult = DataAccess.getInstance().getBenefitPayPaymentStatus(
                    addon.getPartCode(),
                    Environment.formatBigDecimal(BigDecimal.valueOf(addon.getPrice()), 2).toPlainString(),
                    transactionID,
                    true
            );
            handler.post(() -> {
                hideProgress();

                if (preProcessResult(paymentStatusResult))
                    return;

                Intent intent = new Intent(ActivityMyPackageRecharge.this, ActivityPaymentUnsuccessful.class);

                if (paymentStatusResult.failed() || !paymentStatusResult.hasValidData(ParseProvider.PaymentStatusResult.class)) {
                    // The caller's errorMessage takes precedence over the API error body and the
                    // result message.
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        intent.putExtra("ERROR", errorMessage);
                    } else {
                        if (paymentStatusResult.failedWithApiError()) {
                            intent.putExtra("ERROR", paymentStatusResult.getApiError().errorBody);
                        } else if (paymentStatusResult.getMessage() != null && !paymentStatusResult.getMessage().isEmpty()) {
                            intent.putExtra("ERROR", paymentStatusResult.getMessage());
                        }
                    }
                    startActivityForResult(intent, 2062);
                    return;
                }

                ((ParseProvider.PaymentStatusResult) paymentStatusResult.getData()).transactionID = ((ParseProvider.PaymentStatusResult) paymentStatusResult.getData()).transactionID == null ?
                        transactionID : ((ParseProvider.PaymentStatusResult) paymentStatusResult.getData()).transactionID;

                if (((ParseProvider.PaymentStatusResult) paymentStatusResult.getData()).transactionSuccess == 2) {
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        intent.putExtra("ERROR", errorMessage);
                    }
                    startActivityForResult(intent, 2062);
                    return;
                }

                // The status result goes to the full confirmation, with its transactionID filled
                // from the callback when it was null.
                openBillConfirmation((ParseProvider.PaymentStatusResult) paymentStatusResult.getData());
            });
        });
        thread.start();
    }

    /**
     * After a successful card payment, confirms the status. A transaction error goes to
     * ActivityPaymentUnsuccessful. Any other failed or unreadable status still opens the
     * confirmation as pending, built from params.
     */
    @Override
    protected void onPaymentSucceeded(HashMap<String, String> params) {
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);

        if (selectedPaymentMethod.getType() != PaymentMethod.Type.SAVED) {
            params.put("savecc", savePaymentMethod ? "1" : "0");
        }

        Thread thread = new Thread(() -> {

            DataResult paymentStatusResult = DataAccess.getInstance().getPaymentStatus(
                    addon.getPartCode(),
                    Environment.formatBigDecimal(BigDecimal.valueOf(addon.getPrice()), 2).toPlainString(),
                    params,
                    true
            );
            handler.post(() -> {
                findViewById(R.id.clProgress).setVisibility(View.GONE);
                findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

                if (preProcessResult(paymentStatusResult))
                    return;

                if (paymentStatusResult.failed() || !paymentStatusResult.hasValidData(ParseProvider.PaymentStatusResult.class)) {
                    if (paymentStatusResult.isTransactionError()) {
                        Intent intent = new Intent(ActivityMyPackageRecharge.this, ActivityPaymentUnsuccessful.class);

                        if (paymentStatusResult.failedWithApiError()) {
                            intent.putExtra("ERROR", paymentStatusResult.getApiError().errorBody);
                        } else if (paymentStatusResult.getMessage() != null && !paymentStatusResult.getMessage().isEmpty()) {
                            intent.putExtra("ERROR", paymentStatusResult.getMessage());
                        }

                        startActivityForResult(intent, 2062);
                        return;
                    }

                    // temporary transaction ID and date
                    String transactionDate = null,
                            transactionTime = null;
                    // paymentPostDate is split at the first plus sign. For "X+Y" the date part is
                    // "X" and the time part is "+Y", keeping the sign. Without a plus sign the
                    // whole value is the date and the time is empty.
                    if (params.containsKey("paymentPostDate") && params.get("paymentPostDate") != null) {
                        transactionDate = params.get("paymentPostDate").indexOf("+") >= 0 ?
                                params.get("paymentPostDate").substring(0, params.get("paymentPostDate").indexOf("+")) :
                                params.get("paymentPostDate");
                        transactionTime = params.get("paymentPostDate").indexOf("+") >= 0 ?
                                params.get("paymentPostDate").substring(params.get("paymentPostDate").indexOf("+")) :
                                "";
                    }

                    // The transaction id falls back to "-" when params lack it; missing date and
                    // time become empty strings.
                    openBillConfirmation(
                            params.containsKey("transactionId") ? params.get("transactionId") : "-",
                            true,
                            transactionDate == null ? "" : transactionDate,
                            transactionTime == null ? "" : transactionTime);
                    return;
                }

                openBillConfirmation((ParseProvider.PaymentStatusResult) paymentStatusResult.getData());
            });
        });
        thread.start();
    }

    /**
     * Gives the same outcomes as onPaymentSucceeded, for BenefitPay. The fallback confirmation
     * uses the callback's transaction id instead of params.
     */
    @Override
    protected void onPaymentWithBenefitPaySucceeded(String transactionID) {
        displayProgress();

        Thread thread = new Thread(() -> {

            DataResult paymentStatusResult = DataAccess.getInstance().getBenefitPayPaymentStatus(
                    addon.getPartCode(),
                    Environment.formatBigDecimal(BigDecimal.valueOf(addon.getPrice()), 2).toPlainString(),
                    transactionID,
                    true
            );
            handler.post(() -> {
                hideProgress();

                if (paymentStatusResult.failed() || !paymentStatusResult.hasValidData(ParseProvider.PaymentStatusResult.class)) {
                    if (paymentStatusResult.isTransactionError()) {
                        Intent intent = new Intent(ActivityMyPackageRecharge.this, ActivityPaymentUnsuccessful.class);

                        if (paymentStatusResult.failedWithApiError()) {
                            intent.putExtra("ERROR", paymentStatusResult.getApiError().errorBody);
                        } else if (paymentStatusResult.getMessage() != null && !paymentStatusResult.getMessage().isEmpty()) {
                            intent.putExtra("ERROR", paymentStatusResult.getMessage());
                        }
                        startActivityForResult(intent, 2062);
                        return;
                    }

                    // temporary transaction ID and date
                    String transactionDate = Environment.getDateTimeForPayment(new Date().getTime(), "dd-MMM-yyyy"),
                            transactionTime = Environment.getDateTimeForPayment(new Date().getTime(), "h:mm a");

                    // The fallback date and time come from the device clock, formatted with the
                    // dd-MMM-yyyy and h:mm a patterns.
                    openBillConfirmation(
                            transactionID,
                            true,
                            transactionDate,
                            transactionTime);
                    return;
                }

                ((ParseProvider.PaymentStatusResult) paymentStatusResult.getData()).transactionID = ((ParseProvider.PaymentStatusResult) paymentStatusResult.getData()).transactionID == null ?
                        transactionID : ((ParseProvider.PaymentStatusResult) paymentStatusResult.getData()).transactionID;

                // The status result goes to the full confirmation, with a null transactionID
                // replaced by the callback's id.
                openBillConfirmation((ParseProvider.PaymentStatusResult) paymentStatusResult.getData());
            });
        });
        thread.start();
    }

    /**
     * Opens the receipt screen under request code 2063, copying every status field along with the
     * add-on part code and the line.
     */
    @Override
    protected void openBillConfirmation(ParseProvider.PaymentStatusResult paymentStatusResult) {
        Intent intent = new Intent(ActivityMyPackageRecharge.this, ActivityPaymentRechargeConfirmation.class);
        intent.putExtra("TRANSACTIONID", paymentStatusResult.transactionID);
        intent.putExtra("PENDINGTRANSACTION", paymentStatusResult.transactionSuccess == 2);
        intent.putExtra("PAYMENTDETAILSDATE", paymentStatusResult.paymentDetailsDate);
        intent.putExtra("PAYMENTDETAILSTIME", paymentStatusResult.paymentDetailsTime);
        intent.putExtra("EMAIL", paymentStatusResult.email);
        intent.putExtra("HASPAYMENTDETAILS", paymentStatusResult.hasPaymentDetails);
        intent.putExtra("ISBUSINESS", paymentStatusResult.isBusiness);
        intent.putParcelableArrayListExtra("PaymentRecipientLIST", paymentStatusResult.paymentDetailsRecipients);
        intent.putExtra("PAYMENTDETAILSSERVICETYPE", paymentStatusResult.paymentDetailsServiceType);
        intent.putExtra("PAYMENTDETAILSSUBCHANNEL", paymentStatusResult.paymentDetailsSubChannel);
        // When Samsung Pay was used and the status total is -1.0, the amount the Samsung Pay
        // controller last recorded is shown instead.
        if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.SAMSUNG_PAY) && paymentStatusResult.paymentDetailsTotalAmount == -1.0) {
            intent.putExtra("PAYMENTDETAILSTOTALAMOUNT", ControllerSamsungPay.getInstance().getLastTransactionAmount());
        } else {
            intent.putExtra("PAYMENTDETAILSTOTALAMOUNT", paymentStatusResult.paymentDetailsTotalAmount);
        }
        intent.putExtra("PAYMENTDETAILSTYPE", paymentStatusResult.paymentDetailsType);
        intent.putExtra("REGISTERCCMESSAGE", paymentStatusResult.registerCCMessage);

        intent.putExtra("ADDONACTIVATIONSTATUS", paymentStatusResult.addonActivationStatus);
        intent.putExtra("ADDONPARTCODE", addon.getPartCode());
        intent.putExtra("lINE_MSISDN", line);

        // Success texts are sent when both the transaction and the add-on activation are 1,
        // partial-success texts when only the transaction is 1, and processing texts when it is 2.
        // Any other value sends no title or description.
        if (paymentStatusResult.transactionSuccess == 1 &&
                paymentStatusResult.addonActivationStatus == 1) {

            intent.putExtra("RECEIPT_TITLE", getString(R.string.my_package_addon_recharge_receipt_success));
            intent.putExtra("RECEIPT_DESC", getString(R.string.my_package_addon_recharge_receipt_success_desc));
        } else if (paymentStatusResult.transactionSuccess == 1) {

            intent.putExtra("RECEIPT_TITLE", getString(R.string.my_package_addon_recharge_receipt_partial_success));
            intent.putExtra("RECEIPT_DESC", getString(R.string.my_package_addon_recharge_receipt_partial_success_desc));
        } else if (paymentStatusResult.transactionSuccess == 2) {

            intent.putExtra("RECEIPT_TITLE", getString(R.string.my_package_addon_recharge_receipt_processing));
            intent.putExtra("RECEIPT_DESC", getString(R.string.my_package_addon_recharge_receipt_processing_desc));
        }

        intent.putExtra(ActivityPaymentRechargeConfirmation.Source.class.getSimpleName(), source.ordinal());
        startActivityForResult(intent, 2063);
    }

    /**
     * Builds a receipt without a status result. The detail fields are blank, the activation status
     * is 0 and the processing texts are always used, whatever isPending says.
     */
    @Override
    protected void openBillConfirmation(String transactionID, boolean isPending, String transactionDate, String transactionTime) {
        Intent intent = new Intent(ActivityMyPackageRecharge.this, ActivityPaymentRechargeConfirmation.class);

        intent.putExtra("PAYMENTDETAILSDATE", transactionDate);
        intent.putExtra("PAYMENTDETAILSTIME", transactionTime);
        intent.putExtra("TRANSACTIONID", transactionID);
        intent.putExtra("PENDINGTRANSACTION", isPending);
        intent.putExtra("EMAIL", "");
        intent.putExtra("HASPAYMENTDETAILS", "");
        intent.putExtra("ISBUSINESS", "");
        intent.putParcelableArrayListExtra("PaymentRecipientLIST", null);
        intent.putExtra("PAYMENTDETAILSSERVICETYPE", "");
        intent.putExtra("PAYMENTDETAILSSUBCHANNEL", "");
        intent.putExtra("PAYMENTDETAILSTOTALAMOUNT", "");
        intent.putExtra("PAYMENTDETAILSTYPE", "");
        intent.putExtra("REGISTERCCMESSAGE", "");

        intent.putExtra("ADDONACTIVATIONSTATUS", 0);
        intent.putExtra("ADDONPARTCODE", addon.getPartCode());
        intent.putExtra("lINE_MSISDN", line);

        intent.putExtra("RECEIPT_TITLE", getString(R.string.my_package_addon_recharge_receipt_processing));
        intent.putExtra("RECEIPT_DESC", getString(R.string.my_package_addon_recharge_receipt_processing_desc));

        intent.putExtra(ActivityPaymentRechargeConfirmation.Source.class.getSimpleName(), source.ordinal());
        startActivityForResult(intent, 2063);
    }

    /**
     * If a child screen sets any of the three return flags to 1, this screen finishes through
     * finishWithIntent and passes the data on. Otherwise the base class handles the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (data != null) {
            if (data.getIntExtra("GOBACKTOMAINANDREFRESH", 0) == 1) {
                finishWithIntent(data);
                return;
            }

            if (data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                finishWithIntent(data);
                return;
            }

            if (data.getIntExtra("GOBACKTORECHARGEMYPREPAID", 0) == 1) {
                finishWithIntent(data);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
