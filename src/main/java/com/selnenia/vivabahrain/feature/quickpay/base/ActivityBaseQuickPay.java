/*
 * Base activity for the QuickPay screen that checks the entered amount, offers prepaid recharge
 * denominations in a bottom sheet, and builds the payment-method rows. It then submits the payment
 * on a background thread and sends the result to a card web view, BenefitPay, STC Pay or Samsung
 * Pay, and finally to a confirmation or unsuccessful screen. Subclasses supply the amounts and the
 * total display through the abstract methods. selectedPaymentMethodStr is set by
 * fillPaymentMethodSelector and paymentMethodClick and is read by onPay and submitPayment. The
 * BenefitPay button tag and the total field carry the transaction id and the platform amount
 * between submitPayment and the payment callbacks.
 */
package com.selnenia.vivabahrain.feature.quickpay.base;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentRechargeConfirmation;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentUnsuccessful;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;
import com.selnenia.vivabahrain.feature.samsungpay.controller.ControllerSamsungPay;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import mobi.foo.benefitinapp.listener.BenefitInAppButtonListener;
import mobi.foo.benefitinapp.utils.BenefitInAppButton;

/**
 * Abstract base class for QuickPay activities.
 *
 * <p>
 * This activity is part of the payment/quick pay flow and is intended to be
 * extended by concrete implementations (for example, recharge or bill payment
 * flows). It centralizes logic and view bindings common to the QuickPay screens:
 * </p>
 * <ul>
 *   <li>Prepaid recharge amount selection</li>
 *   <li>Payment amount editing / validation</li>
 *   <li>Payment method selection</li>
 *   <li>Payment result handling (Pay Platform, Samsung Pay)</li>
 * </ul>
 */
public abstract class ActivityBaseQuickPay extends ActivityBaseQuickPayConfirmNumber {

    // ---------------------------------------------------------------------
    // UI Components
    // ---------------------------------------------------------------------

    /** BenefitPay in-app button; its tag holds the pending transaction id. */
    protected BenefitInAppButton btnBenefitPay;

    /** Voucher selection container. */
    protected View llSelectVoucher;

    /** Recharge validity (primary). */
    protected TextView txtRechargeValidity;

    /** Recharge validity (normal text). */
    protected TextView txtRechargeValidityNormal;

    /** Recharge validity without extras. */
    protected TextView txtRechargeValidityWithoutExtra;

    /** Recharge validity extra message. */
    protected TextView txtRechargeValidityExtra;

    /** Bonus amount text (prepaid). */
    protected TextView txtBonusAmount;

    /** Extra bonus text (prepaid). */
    protected TextView txtBonusExtra;

    /** Recharge amount text. */
    protected TextView txtMyBalanceRechargeAmount;

    /** Amount breakdown: broadband balance line. */
    protected TextView txtMyBalanceRechargeExtraAmount;

    /** Broadband recharge validity. */
    protected TextView txtBBRechargeValidity;

    /** Broadband validity (normal). */
    protected TextView txtBBRechargeValidityNormal;

    /** Broadband validity without extra. */
    protected TextView txtBBRechargeValidityWithoutExtra;

    /** Broadband validity extra message. */
    protected TextView txtBBRechargeValidityExtra;

    // ---------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------

    /** Currently selected payment method key. */
    protected String selectedPaymentMethodStr;

    /** Total returned by the pay platform for the current submission. */
    private BigDecimal total;

    // ---------------------------------------------------------------------
    // Click Listeners
    // ---------------------------------------------------------------------

    /** Clears the entered number and returns the user to the number entry screen. */
    protected final View.OnClickListener clickLictenerResetNumber = view -> onResetNumber();

    /** Triggers payment submission flow. */
    protected final View.OnClickListener clickLictenerPay = view -> onPay();

    /** Enables editing of the total amount. */
    protected final View.OnClickListener clickListenerEditAmount = view -> onEditAmount();

    /** Stops editing the total amount and commits the change. */
    protected final View.OnClickListener clickListenerDoneEditingAmount = view -> onDoneEditingAmount();

    /** Opens the QuickPay help center. */
    protected final View.OnClickListener clickListenerHelp = view -> onHelp();

    /** Handles taps on the total amount. */
    private final OnSingleClickListener clickListenerTotalAmount = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onTotalAmountClick();
        }
    };

    // ---------------------------------------------------------------------
    // BenefitPay
    // ---------------------------------------------------------------------

    /** Listener for the BenefitPay in-app button. */
    private final BenefitInAppButtonListener benefitInAppButtonListener = new BenefitInAppButtonListener() {
        @Override
        public void onButtonClicked() {
            // Reads the transaction id kept in the button tag. submitPayment clears the tag to
            // null, so a tap before a new submission has stored an id shows the generic error
            // instead of opening BenefitPay.
            String transactionIdString = (String) btnBenefitPay.getTag();
            if (transactionIdString == null || getAmountToBePaid() == null) {
                displayErrorDialog(R.string.err_generic);
                return;
            }

            openBenefitPay(transactionIdString, getAmountToBePaid());
        }

        @Override
        public void onFail(int code) {
            // A failure code of 0 is ignored; any other code shows the generic error dialog.
            if (code != 0) {
                displayErrorDialog(R.string.err_generic);
            }
        }
    };

    // ---------------------------------------------------------------------
    // Base configuration
    // ---------------------------------------------------------------------

    @Override
    protected int getContentView() {
        return R.layout.activity_quickpay;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
            // The second setNavigationIcon call replaces the first, so the primary-coloured back
            // icon is the one that ends up shown.
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        setToolbarTitle(" ");

        // Hide the base activity progress bar; this activity uses its own loading container.
        findViewById(R.id.pbLoading).setVisibility(View.GONE);

        // Views must be bound before initialize runs, because the superclass initialization may
        // use the fields filled by loadComponents.
        loadComponents();
        initialize();
    }

    @Override
    public void displayProgress() {
        // While the number is still being validated, the superclass indicator is used. In every
        // other state, the modal overlay (clProgress plus pbLoadingModal) is shown instead.
        if (state.equals(State.VALIDATE_NUMBER)) {
            super.displayProgress();
            return;
        }

        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean hideProgress() {
        if (state.equals(State.VALIDATE_NUMBER)) {
            // Mirrors displayProgress, so each show is undone by the matching hide for the same
            // state. Outside VALIDATE_NUMBER this always reports true.
            return super.hideProgress();
        }

        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        return true;
    }

    @Override
    protected void displayLoading() {
        // The loading hooks are routed through the progress methods so that both paths pick the
        // same indicator for the current state.
        displayProgress();
    }

    @Override
    protected void hideLoading() {
        hideProgress();
    }

    @Override
    protected void loadComponents() {
        super.loadComponents();

        llSelectVoucher = findViewById(R.id.llselectVoucher);
        txtRechargeValidity = findViewById(R.id.txtRechargeValidity);
        txtRechargeValidityNormal = findViewById(R.id.txtRechargeValidityNormal);
        txtRechargeValidityWithoutExtra = findViewById(R.id.txtRechargeValidityWithoutExtra);
        txtRechargeValidityExtra = findViewById(R.id.txtRechargeValidityExtra);
        txtBonusAmount = findViewById(R.id.txtBonusAmount);
        txtBonusExtra = findViewById(R.id.txtBonusExtra);
        txtMyBalanceRechargeAmount = findViewById(R.id.txtMyBalanceRechargeAmount);

        // These ids also exist elsewhere in the activity layout, so the broadband fields are
        // looked up inside viewPrepaidBBRechargeSelector. An activity-wide findViewById would
        // return the first match in the hierarchy instead.
        txtBBRechargeValidity = viewPrepaidBBRechargeSelector.findViewById(R.id.txtRechargeValidity);
        txtBBRechargeValidityNormal = viewPrepaidBBRechargeSelector.findViewById(R.id.txtRechargeValidityNormal);
        txtBBRechargeValidityWithoutExtra = viewPrepaidBBRechargeSelector.findViewById(R.id.txtRechargeValidityWithoutExtra);
        txtBBRechargeValidityExtra = viewPrepaidBBRechargeSelector.findViewById(R.id.txtRechargeValidityExtra);
        txtMyBalanceRechargeExtraAmount = viewPrepaidBBRechargeSelector.findViewById(R.id.txtMyBalanceRechargeExtraAmount);

        btnBenefitPay = findViewById(R.id.btnBenefitPay);

        // The action button starts disabled; checkValidity enables it once a valid amount is
        // entered.
        disableButton(false);
    }

    @Override
    protected void initialize() {
        super.initialize();
    }

    /**
     * Enables the main action button with a click listener.
     *
     * @param clickListener listener invoked when the button is pressed
     */
    protected void enableButton(View.OnClickListener clickListener) {
        // clButtons is set to INVISIBLE rather than GONE, so it keeps its layout space while the
        // total row and its continue button take over the action.
        myBalanceTotal.setVisibility(View.VISIBLE);
        clButtons.setVisibility(View.INVISIBLE);

        // Make the total section clickable
        myBalanceTotalArrow.setVisibility(View.VISIBLE);
        // Tapping the total area calls onTotalAmountClick through the listener field, and the
        // continue button runs the caller's listener, which is normally clickLictenerPay from
        // checkValidity.
        myBalanceTotalClick.setOnClickListener(clickListenerTotalAmount);

        myBalanceTotalContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
        myBalanceTotalContinue.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        myBalanceTotalContinue.setOnClickListener(clickListener);
    }

    /**
     * Sets the current payment method key.
     *
     * @param method selected payment method identifier
     */
    private void onSelectPaymentMethod(String method) {
        this.selectedPaymentMethodStr = method;
    }

    /**
     * Validates the entered payment amount and toggles the action button state.
     *
     * <p>
     * Uses {@link #edtAmountValue} and compares it against {@link #getMinAmount()}.
     * </p>
     */
    protected void checkValidity() {
        // Parses the amount text as a double. Anything unparsable, such as an empty field, falls
        // into the catch block and is treated like an amount below the minimum.
        String inputData = edtAmountValue.getText().toString();
        BigDecimal validAmount;

        try {
            double amount = Double.parseDouble(inputData);
            showTotalToPay(amount, false);

            // Zero disables the button but shows no error, while a nonzero value below the minimum
            // shows txtErrorMinAmount. Example with a minimum of 1: "0" disables silently, "0.5"
            // disables and shows the error, and "2" passes.
            if (getMinAmount().doubleValue() > amount || amount == 0) {
                if (amount != 0) {
                    txtErrorMinAmount.setVisibility(View.VISIBLE);
                }
                disableButton(false);
                onValidAmount(BigDecimal.ZERO);
                return;
            }
            validAmount = BigDecimal.valueOf(amount);
        } catch (Exception e) {
            // A parse failure shows the minimum-amount error, disables the button and reports
            // zero, so subclasses see the same signal as for an invalid amount.
            txtErrorMinAmount.setVisibility(View.VISIBLE);
            disableButton(false);
            onValidAmount(BigDecimal.ZERO);
            return;
        }

        // Only a valid amount reaches here; the subclass is told first, then the error is hidden
        // and the button is wired to the pay action.
        onValidAmount(validAmount);
        txtErrorMinAmount.setVisibility(View.INVISIBLE);
        enableButton(clickLictenerPay);
    }

    /**
     * Renders the payment method selection UI based on the selected method.
     *
     * @param llPaymentSummaryMethods container holding the payment method rows
     * @param selectedMethod selected payment method identifier
     * @param transitionDelay delay in ms before applying selection visuals
     */
    protected void paymentMethodClick(LinearLayout llPaymentSummaryMethods, String selectedMethod, int transitionDelay) {
        // Walks every row in the container and considers only rows whose payment card carries a
        // String tag. The matching row is switched on after the delay, while all other rows are
        // switched off at once.
        for (int i = 0; i < llPaymentSummaryMethods.getChildCount(); i++) {
            View rowView = llPaymentSummaryMethods.getChildAt(i);

            if (llPaymentSummaryMethods.getChildAt(i).findViewById(R.id.llPaymentMethodCard).getTag() instanceof String) {
                ImageView ivSelection = rowView.findViewById(R.id.ivPaymentMethodOpt);
                if (ivSelection != null) {
                    String rowMethod = (String) rowView.findViewById(R.id.llPaymentMethodCard).getTag();
                    if (rowMethod.equalsIgnoreCase(selectedMethod)) {
                        // The on-state is posted with transitionDelay (300 ms from row taps, 0
                        // when restoring a preselection), so the newly selected row lights up
                        // after the others have turned off.
                        handler.postDelayed(() -> ivSelection.setImageResource(R.drawable.option_on), transitionDelay);
                        // The selection is stored only when a row tag matches. If no row carries
                        // selectedMethod, selectedPaymentMethodStr keeps its earlier value.
                        onSelectPaymentMethod(selectedMethod);
                    } else {
                        ivSelection.setImageResource(R.drawable.option_off);
                    }
                }
            }
        }
    }

    /**
     * Callback used to return the selected recharge amount.
     */
    public interface ISheetrechargeAmounts {
        void onRechargeAmountSelected(RechargeAmount rechargeAmount);
    }

    /**
     * Shows a bottom sheet with available prepaid recharge amounts.
     *
     * @param rechargeAmounts recharge amount list
     * @param callback callback that receives the selected amount
     */
    protected void showSheetRechargeAmounts(ArrayList<RechargeAmount> rechargeAmounts, ISheetrechargeAmounts callback) {
        // Builds a fresh bottom sheet on every call; the list is cleared and filled again from
        // rechargeAmounts each time.
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.sheet_recharge_amounts);

        Objects.requireNonNull(dialog.<View>findViewById(R.id.clHeader)).setVisibility(View.GONE);
        Objects.requireNonNull(dialog.<View>findViewById(R.id.ivHeaderClose2)).setVisibility(View.VISIBLE);
        Objects.requireNonNull(dialog.<View>findViewById(R.id.llHandle)).setVisibility(View.VISIBLE);

        // Prepaid voice lines get the vouchers subtitle, and every other service type or package
        // gets the recharge-amount subtitle.
        if (lineNumberResult.serviceType.equalsIgnoreCase("prepaid") && lineNumberResult.servicePackage.equalsIgnoreCase("voice")) {
            Objects.requireNonNull((TextView) dialog.findViewById(R.id.txtHeaderSubtitle)).setText(R.string.quickpay_prepaid_recharge_vouchers);
        } else {
            Objects.requireNonNull((TextView) dialog.findViewById(R.id.txtHeaderSubtitle)).setText(R.string.quickpay_prepaid_recharge_amount);
        }

        View ivCloseBottomSheet = dialog.findViewById(R.id.ivHeaderClose2);
        if (ivCloseBottomSheet != null) {
            ivCloseBottomSheet.setOnClickListener(v -> dialog.dismiss());
        }

        LinearLayout llRechargeAmounts = dialog.findViewById(R.id.llRechargeAmounts);
        if (llRechargeAmounts != null) {
            llRechargeAmounts.removeAllViews();
        }

        // Items whose isVisible() is false are skipped, so they get no row and cannot be chosen.
        for (RechargeAmount rechargeAmount : rechargeAmounts) {
            if (!rechargeAmount.isVisible()) {
                continue;
            }

            // The row is inflated with a null parent, so layout parameters declared on the item
            // root are not applied when it is added to the list.
            View view = getLayoutInflater().inflate(R.layout.item_recharge_amount, null);

            String title = String.format(getString(R.string.recharge_amount_validity),
                    String.valueOf(lineNumberResult.servicePackage.equalsIgnoreCase("voice") ?
                            rechargeAmount.getValidityVoice() :
                            rechargeAmount.getValidityBroadband()));

            ((TextView) view.findViewById(R.id.txtRechargeTitle)).setText(title);

            // Voice lines use the voice bonus validity when it is above zero, otherwise they fall
            // back to the broadband bonus. Example: a voice line with voice bonus 0 and broadband
            // bonus 7 shows a bonus of 7, and with 0 and 0 the subtitle stays hidden.
            int extraValidity = (lineNumberResult.servicePackage.equalsIgnoreCase("voice") && rechargeAmount.getBonusExtraVoiceValidity() > 0) ?
                    rechargeAmount.getBonusExtraVoiceValidity() :
                    rechargeAmount.getBonusExtraBBValidity();

            view.findViewById(R.id.txtRechargeSubtitle).setVisibility(View.GONE);
            if (extraValidity > 0) {
                view.findViewById(R.id.txtRechargeSubtitle).setVisibility(View.VISIBLE);
                String bonus = String.format(getString(R.string.recharge_amount_bonus), String.valueOf(extraValidity));
                ((TextView) view.findViewById(R.id.txtRechargeSubtitle)).setText(bonus);
            }

            view.findViewById(R.id.txtRechargePriceCredit).setVisibility(View.GONE);
            // Each bonus line is hidden first and shown only when its value is above zero, so
            // reused layouts never keep a stale bonus.
            if (rechargeAmount.getBonusExtraBd() > 0) {
                view.findViewById(R.id.txtRechargePriceCredit).setVisibility(View.VISIBLE);
                String bonusBd = String.format(getString(R.string.recharge_amount_bonus_bd), String.valueOf(rechargeAmount.getBonusExtraBd()));
                ((TextView) view.findViewById(R.id.txtRechargePriceCredit)).setText(bonusBd);
            }

            view.findViewById(R.id.txtRechargeSubtitleData).setVisibility(View.GONE);
            if (rechargeAmount.getBonusExtraGb() > 0) {
                view.findViewById(R.id.txtRechargeSubtitleData).setVisibility(View.VISIBLE);
                String bonusGb = String.format(getString(R.string.recharge_amount_bonus_gb), String.valueOf(rechargeAmount.getBonusExtraGb()));
                ((TextView) view.findViewById(R.id.txtRechargeSubtitleData)).setText(bonusGb);
            }

            // The headline shows the recharge amount with "BD" for voice packages and the data
            // amount with "GB" otherwise.
            String dataOrVoice = (lineNumberResult.servicePackage.equalsIgnoreCase("voice")) ?
                    "BD" :
                    "GB";

            String value = String.valueOf((lineNumberResult.servicePackage.equalsIgnoreCase("voice")) ?
                    rechargeAmount.getRechargeAmount() :
                    rechargeAmount.getData());

            ((TextView) view.findViewById(R.id.txtRechargeAmountValue)).setText(value + " " + dataOrVoice);
            ((TextView) view.findViewById(R.id.txtRechargePrice))
                    .setText("BHD " + Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getFieldPrice())).toString());

            // In right-to-left layouts the price text is written again with the currency after the
            // number instead of before it.
            if (Environment.isRTL(this)) {
                ((TextView) view.findViewById(R.id.txtRechargePrice))
                        .setText(Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getFieldPrice())).toString() + " BHD");
            }

            if (llRechargeAmounts != null) {
                llRechargeAmounts.addView(view);
            }

            // The item is stored in the view tag so the click handler reads back the exact
            // RechargeAmount for that row, then dismisses the sheet and tracks the chosen price.
            view.setTag(rechargeAmount);
            view.setOnClickListener(v -> {
                RechargeAmount rechargeAmount1 = (RechargeAmount) v.getTag();
                callback.onRechargeAmountSelected(rechargeAmount1);
                dialog.dismiss();
                Analytics.with(this).track("QP - Denomination Clicked", new Properties()
                        .putValue("Name", rechargeAmount1.getFieldPrice()));

            });
        }

        dialog.show();
        Analytics.with(this).screen("QP - Denomination Screen");
    }

    /**
     * Finds the closest prepaid recharge amount to an arbitrary target amount.
     *
     * @param inputAmount amount entered by the user
     * @param rechargeAmounts recharge amounts list
     * @return the closest matching recharge amount (never null if list is non-empty)
     */
    protected RechargeAmount getClosestRechargeAmount(BigDecimal inputAmount, ArrayList<RechargeAmount> rechargeAmounts) {
        // Returns the item with the largest price not above the input, and falls back to the first
        // item when every price is higher. Example with prices 5, 10, 20 and input 12: the first
        // item sets min to -7, 10 gives -2 and wins, and 20 is skipped, so 10 is returned.
        double inputAmountDouble = inputAmount.doubleValue();
        double min = Double.NEGATIVE_INFINITY;
        double current;

        RechargeAmount res = null;
        for (RechargeAmount rechargeAmount : rechargeAmounts) {
            // The first item seeds res and, only when its price does not exceed the input, also
            // seeds min. With input 3 and prices 5, 10, 20, min stays at negative infinity, every
            // later item is skipped, and 5 is returned.
            if (res == null) {
                if (rechargeAmount.getFieldPrice() <= inputAmountDouble) {
                    min = rechargeAmount.getFieldPrice() - inputAmountDouble;
                }
                res = rechargeAmount;
            }

            if (rechargeAmount.getFieldPrice() > inputAmountDouble) {
                continue;
            }

            current = rechargeAmount.getFieldPrice() - inputAmountDouble;
            // The strict comparison keeps the earliest item among equal prices.
            if (current > min) {
                min = current;
                res = rechargeAmount;
            }
        }

        // Returns null only when rechargeAmounts is empty.
        return res;
    }

    /**
     * Submits quick payment checkout for the selected payment method.
     *
     * @param paymentMethod payment method identifier (credit_card, benefit_pay, samsung_pay, etc.)
     */
    protected void submitPayment(String paymentMethod) {
        // Both the stored transaction id and the platform total are reset before the request, so
        // callbacks cannot reuse values from an earlier submission.
        displayLoading();

        btnBenefitPay.setTag(null);
        total = null;

        new Thread(() -> {
            // The network call runs on a new thread, and every result handling step is posted back
            // through handler so view updates happen there.
            DataResult dataResult = DataAccess.getInstance().submitQuickpayNative(lineNumber, paymentMethod, Environment.formatBigDecimal(getAmountToSubmit(), 0).toPlainString(), true);

            handler.post(() -> {
                hideLoading();

                // preProcessResult gets the first chance to consume the result; otherwise any
                // failure is shown by processResultForFailure and nothing more happens.
                if (preProcessResult(dataResult) || processResultForFailure(dataResult)) {
                    return;
                }

                // The branch follows the selectedPaymentMethodStr field, not the paymentMethod
                // argument; onPay passes the same value for both. Card-type methods go to the web
                // view, and the rest go to the pay platform.
                if (selectedPaymentMethodStr.equalsIgnoreCase("debit_card") ||
                        selectedPaymentMethodStr.equalsIgnoreCase("credit_card") ||
                        selectedPaymentMethodStr.equalsIgnoreCase("click_to_pay")) {
                    // Pay with card
                    if (!dataResult.hasValidData(ParseProvider.PaymentNewCardResult.class)) {
                        displayErrorDialog(R.string.err_generic);
                        return;
                    }

                    onPaymentWithCard((ParseProvider.PaymentNewCardResult) dataResult.getData());
                } else {
                    // Pay with pay platform
                    if ((selectedPaymentMethodStr.equalsIgnoreCase("benefit_pay") ||
                            selectedPaymentMethodStr.equalsIgnoreCase("stc_pay")) &&
                            !dataResult.hasValidData(ParseProvider.PayPlatformSubmitResult.class)) {
                        displayErrorDialog(R.string.err_generic);
                        return;
                    }

                    // The platform amount is kept for getTotal before control moves on to the
                    // BenefitPay or STC Pay launch.
                    total = ((ParseProvider.PayPlatformSubmitResult) dataResult.getData()).amount;
                    onPaymentWithPayPlatform(paymentMethod, ((ParseProvider.PayPlatformSubmitResult) dataResult.getData()).transactionId);
                }
            });
        }).start();
    }

    /**
     * Null until a pay-platform submission succeeds. It is cleared again at the start of every
     * submitPayment and is not set on the card path.
     */
    protected BigDecimal getTotal() {
        return total;
    }

    /** Amount to be paid. */
    protected abstract BigDecimal getAmountToBePaid();

    /** Minimum allowed amount for this flow. */
    protected abstract BigDecimal getMinAmount();

    /** Amount value that must be submitted to the backend. */
    protected abstract BigDecimal getAmountToSubmit();

    /** Segment analytics title for this screen. */
    protected abstract String getSegmentAnalyticsPageTitle();

    /**
     * Called after the entered amount is validated.
     *
     * @param amount parsed amount, or zero if the amount is not valid
     */
    protected abstract void onValidAmount(BigDecimal amount);

    /**
     * Updates the displayed total to pay.
     *
     * @param amount current entered amount
     * @param fromAmountEdit true while the amount is being edited
     */
    protected abstract void showTotalToPay(double amount, boolean fromAmountEdit);

    /** Called when the total amount is clicked. */
    protected abstract void onTotalAmountClick();

    /**
     * Displays an error when the result failed.
     *
     * @param result result wrapper
     * @return true if handled, false otherwise
     */
    protected boolean processResultForFailure(DataResult result) {
        // Both failure kinds are shown with empty dismiss callbacks, and true is returned so
        // callers stop their own processing.
        if (result.failed()) {
            if (result.failedWithApiError()) {
                displayApiError(result.getApiError(), () -> {
                });
            } else {
                displayErrorDialog(result, () -> {
                });
            }

            return true;
        }

        return false;
    }

    /**
     * Called after initiating a Pay Platform payment.
     *
     * @param paymentMethod selected payment method
     * @param transactionId pay platform transaction id
     */
    protected void onPaymentWithPayPlatform(String paymentMethod, String transactionId) {
        // BenefitPay is launched through the superclass with the button and
        // benefitInAppButtonListener. STC Pay needs its app, and any other method only shows the
        // not-found error.
        if (paymentMethod.equalsIgnoreCase("benefit_pay")) {
            onPaymentWithBenefitPay(btnBenefitPay, transactionId, benefitInAppButtonListener);
        } else if (paymentMethod.equalsIgnoreCase("stc_pay")) {
            // When STC Pay is not installed, installBrasaFen runs instead and this code starts no
            // payment.
            if (isBrasaFenAppInstalled(true)) {
                // Stores the id on the same button tag that the BenefitPay listener reads, so the
                // tag holds the pending transaction for either wallet.
                btnBenefitPay.setTag(transactionId);
                onPaymentWithBrasaFen(transactionId, getAmountToBePaid());
            } else {
                installBrasaFen();
            }
        } else {
            displayErrorDialog(R.string.err_payment_method_not_found);
        }
    }

    /**
     * QuickPay reports no saving and no autopay for the chosen payment method.
     */
    @Override
    protected boolean isSavePaymentMethod() {
        return false;
    }

    @Override
    protected boolean isAutopayPaymentMethod() {
        return false;
    }

    @Override
    protected void onPaymentWithBenefitPaySucceeded(String transactionId) {
        // The overlay stays up while the status is fetched on a background thread, and the outcome
        // is handled back on handler.
        displayProgress();

        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getBenefitPayPaymentStatus(null, transactionId, true);

            handler.post(() -> {
                hideProgress();

                // A failed or unparsable status takes one of two routes. A transaction error opens
                // the unsuccessful screen; any other error opens the confirmation as pending,
                // stamped with the current date and time.
                if (dataResult.failed() || !dataResult.hasValidData(ParseProvider.PaymentStatusResult.class)) {
                    if (dataResult.isTransactionError()) {
                        Intent i = new Intent(this, ActivityPaymentUnsuccessful.class);
                        if (dataResult.failedWithApiError()) {
                            i.putExtra("ERROR", dataResult.getApiError().errorBody);
                        } else if (dataResult.getMessage() != null && !dataResult.getMessage().isEmpty()) {
                            i.putExtra("ERROR", dataResult.getMessage());
                        }

                        // Request code 2062 matches getPaymentFailedRequestCode, so results from
                        // this screen are handled the same way as failures reported by the
                        // superclass.
                        startActivityForResult(i, 2062);
                    } else {
                        openBillConfirmation(transactionId, Environment.getDateTimeForPayment(new Date().getTime(), "dd-MMM-yyyy"), Environment.getDateTimeForPayment(new Date().getTime(), "h:mm a"));
                    }
                } else {
                    // Success or failed
                    ParseProvider.PaymentStatusResult paymentStatusResult = (ParseProvider.PaymentStatusResult) dataResult.getData();
                    // The status response may not contain the id, so the id that started the check
                    // is copied in before the confirmation screen reads it.
                    if (paymentStatusResult.transactionID == null) {
                        paymentStatusResult.transactionID = transactionId;
                    }

                    openBillConfirmation(paymentStatusResult, null);
                }
            });
        }).start();
    }

    @Override
    protected void onPaymentWithBenefitPayFailed(String transactionId, String message) {
        // Fetches the status even after a reported failure, because the backend result decides
        // between the unsuccessful screen and a confirmation.
        displayProgress();

        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getBenefitPayPaymentStatus(null, transactionId, true);

            handler.post(() -> {
                hideProgress();

                // If preProcessResult consumes the result, no further screen is opened.
                if (preProcessResult(dataResult)) {
                    return;
                }

                Intent i = new Intent(this, ActivityPaymentUnsuccessful.class);
                // For the error text, the message passed in wins, then the API error body, then
                // the result message. If none is present, the screen opens without an ERROR extra.
                if (dataResult.failed() || !dataResult.hasValidData(ParseProvider.PaymentStatusResult.class)) {
                    if (message != null && !message.isEmpty()) {
                        i.putExtra("ERROR", message);
                    } else if (dataResult.failedWithApiError()) {
                        i.putExtra("ERROR", dataResult.getApiError().errorBody);
                    } else if (dataResult.getMessage() != null && !dataResult.getMessage().isEmpty()) {
                        i.putExtra("ERROR", dataResult.getMessage());
                    }

                    startActivityForResult(i, 2062);
                } else {
                    ParseProvider.PaymentStatusResult paymentStatusResult = (ParseProvider.PaymentStatusResult) dataResult.getData();
                    if (paymentStatusResult.transactionID == null) {
                        paymentStatusResult.transactionID = transactionId;
                    }

                    // A status value of 2 sends the user to the unsuccessful screen with the
                    // passed message. Any other valid status opens the confirmation.
                    if (paymentStatusResult.transactionSuccess == 2) {
                        if (message != null && !message.isEmpty()) {
                            i.putExtra("ERROR", message);
                        }

                        startActivityForResult(i, 2062);
                    } else {
                        openBillConfirmation(paymentStatusResult, null);
                    }
                }
            });
        }).start();
    }

    @Override
    protected DataResult getPaymentStatus(HashMap<String, String> params) {
        // Logged-in users and guests use different DataAccess overloads with the same params map.
        if (vivaProfile.isLoggedIn()) {
            return DataAccess.getInstance().getPaymentStatus(null, null, null, params, true);
        } else {
            return DataAccess.getInstance().getPaymentStatus(params);
        }
    }

    @Override
    protected int getPaymentFailedRequestCode() {
        // Keep this in sync with the 2062 literal used for the unsuccessful screen earlier in this
        // class.
        return 2062;
    }

    @Override
    protected Class<?> getPaymentFailedActivityClassOf() {
        return ActivityPaymentUnsuccessful.class;
    }

    @Override
    protected Class<?> getPaymentStatusResultClassOf() {
        return ParseProvider.PaymentStatusResult.class;
    }

    @Override
    protected HashMap<String, String> updatePaymentFailedParams(Object paymentStatusResult, HashMap<String, String> params) {
        // The params are returned unchanged, and processPaymentStatusFailure below reports that it
        // handled nothing.
        return params;
    }

    @Override
    protected boolean processPaymentStatusFailure(DataResult dataResult, HashMap<String, String> params) {
        return false;
    }

    @Override
    protected void onPaymentWithBenefitPayCancelled() {
        // Do nothing
    }

    @Override
    protected DataResult submitSamsungPay(String paymentCredential, String amount) {
        // Sends the Samsung Pay credential together with the current line number and the amount
        // string that the caller passes in.
        return DataAccess.getInstance().submitSamsungPayQuickpayNative(lineNumber, amount, paymentCredential, true);
    }

    /**
     * Opens the card payment form in a web view.
     *
     * @param result parsed payment result
     */
    private void onPaymentWithCard(ParseProvider.PaymentNewCardResult result) {
        // Hands the payment form together with the redirect and cancel URLs to the web view flow.
        openPaymentWebView(result.paymentForm, result.redirectUrl, result.cancelUrl);
    }

    @Override
    protected void openBillConfirmation(Object paymentStatusResult, HashMap<String, String> params) {
        // The argument must be a ParseProvider.PaymentStatusResult; any other type throws
        // ClassCastException at this cast.
        ParseProvider.PaymentStatusResult paymentStatusResult2 = (ParseProvider.PaymentStatusResult) paymentStatusResult;

        Intent i = new Intent(this, ActivityPaymentRechargeConfirmation.class);
        i.putExtra("TRANSACTIONID", paymentStatusResult2.transactionID);
        // The confirmation is marked as pending exactly when transactionSuccess is 2.
        i.putExtra("PENDINGTRANSACTION", paymentStatusResult2.transactionSuccess == 2);
        i.putExtra("PAYMENTDETAILSDATE", paymentStatusResult2.paymentDetailsDate);
        i.putExtra("PAYMENTDETAILSTIME", paymentStatusResult2.paymentDetailsTime);
        i.putExtra("EMAIL", paymentStatusResult2.email);
        i.putExtra("HASPAYMENTDETAILS", paymentStatusResult2.hasPaymentDetails);
        i.putExtra("ISBUSINESS", paymentStatusResult2.isBusiness);
        i.putParcelableArrayListExtra("PaymentRecipientLIST", paymentStatusResult2.paymentDetailsRecipients);
        i.putExtra("PAYMENTDETAILSSERVICETYPE", paymentStatusResult2.paymentDetailsServiceType);
        i.putExtra("PAYMENTDETAILSSUBCHANNEL", paymentStatusResult2.paymentDetailsSubChannel);
        i.putExtra("PAYMENTDETAILSTOTALAMOUNT", paymentStatusResult2.paymentDetailsTotalAmount);
        i.putExtra("PAYMENTDETAILSTYPE", paymentStatusResult2.paymentDetailsType);
        i.putExtra("REGISTERCCMESSAGE", paymentStatusResult2.registerCCMessage);
        // The source is sent as an enum ordinal: postpaid lines map to BILL_SINGLE and everything
        // else to RECHARGE_SINGLE, so reordering that enum changes what the receiver reads.
        i.putExtra(ActivityPaymentRechargeConfirmation.Source.class.getSimpleName(),
                lineNumberResult.serviceType.equalsIgnoreCase("postpaid") ?
                        ActivityPaymentRechargeConfirmation.Source.BILL_SINGLE.ordinal() :
                        ActivityPaymentRechargeConfirmation.Source.RECHARGE_SINGLE.ordinal());

        // The confirmation is started with request code 2063, and both overloads use the same
        // code.
        startActivityForResult(i, 2063);
    }

    @Override
    protected void openBillConfirmation(String transactionId, String paymentDate, String paymentTime) {
        Intent i = new Intent(this, ActivityPaymentRechargeConfirmation.class);
        i.putExtra("PAYMENTDETAILSDATE", paymentDate);
        i.putExtra("PAYMENTDETAILSTIME", paymentTime);
        i.putExtra("TRANSACTIONID", transactionId);

        // With no status details available, this overload always opens the confirmation as pending
        // and fills the detail extras with empty strings and a null recipient list.
        i.putExtra("PENDINGTRANSACTION", true);
        i.putExtra("EMAIL", "");
        i.putExtra("HASPAYMENTDETAILS", "");
        i.putExtra("ISBUSINESS", "");
        i.putParcelableArrayListExtra("PaymentRecipientLIST", null);
        i.putExtra("PAYMENTDETAILSSERVICETYPE", "");
        i.putExtra("PAYMENTDETAILSSUBCHANNEL", "");
        i.putExtra("PAYMENTDETAILSTOTALAMOUNT", "");
        i.putExtra("PAYMENTDETAILSTYPE", "");
        i.putExtra("REGISTERCCMESSAGE", "");
        i.putExtra(ActivityPaymentRechargeConfirmation.Source.class.getSimpleName(),
                lineNumberResult.serviceType.equalsIgnoreCase("postpaid") ?
                        ActivityPaymentRechargeConfirmation.Source.BILL_SINGLE.ordinal() :
                        ActivityPaymentRechargeConfirmation.Source.RECHARGE_SINGLE.ordinal());

        startActivityForResult(i, 2063);
    }

    /** Clears entered number and returns the user to number entry. */
    protected void onResetNumber() {
        // Returns RESET_LINE_NUMBER = 1 to the caller through finishWithIntent, which closes this
        // screen.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("RESET_LINE_NUMBER", 1);
        finishWithIntent(returnIntent);
    }

    /** Opens help center screen. */
    protected void onHelp() {
        openNativeScreen("helpcenter", vivaProfile);
    }

    /** Triggers payment flow. */
    protected void onPay() {
        // CREDIT is the fallback. Values with no case, such as "benefit_pay" and "stc_pay", keep
        // it as the PaymentMethod type while still being submitted under their own string.
        PaymentMethod.Type method = PaymentMethod.Type.CREDIT;

        // A switch on a null String throws NullPointerException, so selectedPaymentMethodStr must
        // already be set; fillPaymentMethodSelector assigns a default when it is null.
        switch (selectedPaymentMethodStr) {
            case "credit_card":
                method = PaymentMethod.Type.CREDIT;
                break;
            case "debit_card":
                method = PaymentMethod.Type.DEBIT;
                break;
            case "samsung_pay":
                method = PaymentMethod.Type.SAMSUNG_PAY;
                selectedPaymentMethod = new PaymentMethod(method);

                // Open Samsung Pay sheet
                displayLoading();
                // Samsung Pay returns early without calling submitPayment. Loading is shown, the
                // sheet is opened with the amount to submit, and the credential is later sent
                // through submitSamsungPay.
                openSamsungPay(getAmountToSubmit().doubleValue());
                return;
            case "click_to_pay":
                method = PaymentMethod.Type.CTP;
                break;
        }

        selectedPaymentMethod = new PaymentMethod(method);
        submitPayment(selectedPaymentMethodStr);
    }

    /** Commits amount changes and disables editing. */
    protected void onDoneEditingAmount() {
        // The field is locked, then its text is rewritten with three decimals rounded up. Example:
        // "1.2345" becomes 1.235, while unparsable text becomes 0.000.
        edtAmountValue.setEnabled(false);
        try {
            BigDecimal paymentAmountBD;
            paymentAmountBD = BigDecimal.valueOf(Double.parseDouble(edtAmountValue.getText().toString()));
            // setText also fires any TextWatcher added by onEditAmount, so txtAmountValue and the
            // total follow the rounded value.
            edtAmountValue.setText(Environment.formatBigDecimal(paymentAmountBD.setScale(3, RoundingMode.UP), 3).toPlainString());
        } catch (Exception e) {
            BigDecimal paymentAmountBD;
            paymentAmountBD = BigDecimal.valueOf(0);
            edtAmountValue.setText(Environment.formatBigDecimal(paymentAmountBD.setScale(3, RoundingMode.UP), 3).toPlainString());
        }

        // The edit icon comes back only for lines that are not prepaid.
        if (!lineNumberResult.serviceType.equalsIgnoreCase("prepaid")) {
            ivEditAmount.setVisibility(View.VISIBLE);
        }

        llEditClickable.setVisibility(View.VISIBLE);
        txtDoneEditingAmount.setVisibility(View.GONE);

        Environment.hideSoftKeyboard(this, edtAmountValue);
        // Validation runs last, after the field holds its final rounded text.
        checkValidity();
    }

    /** Enables amount editing and focuses the EditText. */
    protected void onEditAmount() {
        edtAmountValue.setEnabled(true);
        edtAmountValue.requestFocus();
        edtAmountValue.selectAll();

        // Showing the keyboard is delayed by 50 ms, after the field has been enabled and focused.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            Environment.showSoftKeyboard(this, edtAmountValue);
        }, 50);

        txtDoneEditingAmount.setVisibility(View.VISIBLE);
        ivEditAmount.setVisibility(View.GONE);
        llEditClickable.setVisibility(View.GONE);

        // Adds a watcher on each call to onEditAmount; every watcher mirrors the text and checks
        // validity again on each change.
        edtAmountValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A parsable value is shown rounded up to three decimals and pushed to
                // showTotalToPay as an edit in progress. Text that does not parse is copied to
                // txtAmountValue unchanged.
                try {
                    BigDecimal paymentAmountBD;
                    paymentAmountBD = BigDecimal.valueOf(Double.parseDouble(s.toString()));
                    txtAmountValue.setText(Environment.formatBigDecimal(paymentAmountBD.setScale(3, RoundingMode.UP), 3).toPlainString());
                    showTotalToPay(paymentAmountBD.doubleValue(), true);
                } catch (Exception e) {
                    txtAmountValue.setText(s.toString());
                }

                // checkValidity parses the field again and calls showTotalToPay(amount, false), so
                // each keystroke also refreshes the total once more as a non-edit update.
                checkValidity();
            }
        });
    }

    /** Builds the payment method selector UI. */
    protected void fillPaymentMethodSelector() {
        // If no payment method has been preselected, default to Benefit Pay when installed, otherwise credit card
        if (selectedPaymentMethodStr == null) {
            // With no preselection, BenefitPay is chosen when its app is installed and credit card
            // otherwise.
            selectedPaymentMethodStr = isBenefitPayAppInstalled() ? "benefit_pay" : "credit_card";
        }

        // Every child except the last two is removed, so rows added by an earlier call are dropped
        // and the two layout rows stay. Calling this method again rebuilds the list without
        // duplicates.
        LinearLayout llPaymentSummaryMethods = findViewById(R.id.llPaymentSummaryMethods);

        // Keep only the last two static rows
        while (llPaymentSummaryMethods.getChildCount() > 2) {
            llPaymentSummaryMethods.removeViewAt(0);
        }

        // Insert positions: BenefitPay at 0, click to pay next, then STC Pay and Samsung Pay at
        // the same index. Samsung Pay therefore lands ahead of STC Pay; with all rows present the
        // order is BenefitPay, click to pay, Samsung Pay, STC Pay, then the two layout rows.
        int index = 0;
        if (isBenefitPayAppInstalled()) {
            View itemPaymentMethod = getLayoutInflater().inflate(R.layout.view_item_quickpay_payment_method, null);
            itemPaymentMethod.findViewById(R.id.llPaymentMethodCard).setTag("benefit_pay");
            ((ImageView) itemPaymentMethod.findViewById(R.id.ivPaymentMethod)).setImageResource(R.drawable.ic_payment_benefit_pay);
            ((TextView) itemPaymentMethod.findViewById(R.id.txtPaymentMethod)).setText(R.string.benefitpay);
            Objects.requireNonNull(llPaymentSummaryMethods).addView(itemPaymentMethod, index++);
            itemPaymentMethod.findViewById(R.id.llPaymentMethodCard).setOnClickListener(v -> {
                // A tap is posted with no wait and then applies the selection with a 300 ms visual
                // delay.
                handler.postDelayed(() -> paymentMethodClick(llPaymentSummaryMethods, "benefit_pay", 300), 0);
            });

            // Restores the stored selection at once (delay 0) when the new row matches it.
            if (selectedPaymentMethodStr.equalsIgnoreCase("benefit_pay")) {
                paymentMethodClick(llPaymentSummaryMethods, "benefit_pay", 0);
            }
        }

        {
            View itemPaymentMethod = getLayoutInflater().inflate(R.layout.view_item_quickpay_payment_method, null);
            itemPaymentMethod.findViewById(R.id.llPaymentMethodCard).setTag("click_to_pay");
            ((ImageView) itemPaymentMethod.findViewById(R.id.ivPaymentMethod)).setImageResource(R.drawable.ic_payment_ctp);
            ((TextView) itemPaymentMethod.findViewById(R.id.txtPaymentMethod)).setText(R.string.ctp);
            llPaymentSummaryMethods.addView(itemPaymentMethod, index++);
            itemPaymentMethod.findViewById(R.id.llPaymentMethodCard).setOnClickListener(v -> {
                handler.postDelayed(() -> paymentMethodClick(llPaymentSummaryMethods, "click_to_pay", 300), 0);
            });

            if (selectedPaymentMethodStr.equalsIgnoreCase("click_to_pay")) {
                paymentMethodClick(llPaymentSummaryMethods, "click_to_pay", 0);
            }
        }

        if (isBrasaFenAppInstalled(false)) {
            View itemPaymentMethod = getLayoutInflater().inflate(R.layout.view_item_quickpay_payment_method, null);
            itemPaymentMethod.findViewById(R.id.llPaymentMethodCard).setTag("stc_pay");
            ((ImageView) itemPaymentMethod.findViewById(R.id.ivPaymentMethod)).setImageResource(R.drawable.ic_payment_stc_pay);
            ((TextView) itemPaymentMethod.findViewById(R.id.txtPaymentMethod)).setText(R.string.brasafen);
            // The index is not incremented here, so the Samsung Pay row inserted next takes this
            // position and pushes STC Pay one place down.
            Objects.requireNonNull(llPaymentSummaryMethods).addView(itemPaymentMethod, index);
            itemPaymentMethod.findViewById(R.id.llPaymentMethodCard).setOnClickListener(v -> {
                handler.postDelayed(() -> paymentMethodClick(llPaymentSummaryMethods, "stc_pay", 300), 0);
            });

            if (selectedPaymentMethodStr.equalsIgnoreCase("stc_pay")) {
                paymentMethodClick(llPaymentSummaryMethods, "stc_pay", 0);
            }
        }

        View viewSamsungPay = getLayoutInflater().inflate(R.layout.view_item_quickpay_payment_method, null);
        viewSamsungPay.findViewById(R.id.llPaymentMethodCard).setTag("samsung_pay");
        ((ImageView) viewSamsungPay.findViewById(R.id.ivPaymentMethod)).setImageResource(R.drawable.ic_payment_samsung_pay);
        ((TextView) viewSamsungPay.findViewById(R.id.txtPaymentMethod)).setText(R.string.samsung_pay);
        Objects.requireNonNull(llPaymentSummaryMethods).addView(viewSamsungPay, index);
        viewSamsungPay.findViewById(R.id.llPaymentMethodCard).setOnClickListener(v ->
                handler.postDelayed(() -> paymentMethodClick(llPaymentSummaryMethods, "samsung_pay", 300), 0)
        );
        // The Samsung Pay row starts hidden and becomes visible when any of the three support
        // callbacks fires, including setup-not-completed and needs-update.
        viewSamsungPay.setVisibility(View.GONE);
        ControllerSamsungPay.getInstance().isSamsungPaySupported(this, new ControllerSamsungPay.ISamsungPaySupport() {
            @Override
            public void onSamsungPayReady() {
                viewSamsungPay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSamsungPaySetupNotCompleted() {
                viewSamsungPay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSamsungPayNeedsUpdate() {
                viewSamsungPay.setVisibility(View.VISIBLE);
            }
        });

        // The credit and debit rows come from the layout rather than being inflated. They are
        // tagged here, so paymentMethodClick can match them like the dynamic rows.
        View viewCreditCard = findViewById(R.id.viewCreditCard);
        if (viewCreditCard != null) {
            ((TextView) viewCreditCard.findViewById(R.id.txtPaymentMethod)).setText(R.string.bill_payment_method_credit);

            viewCreditCard.findViewById(R.id.ivPaymentMethod).setVisibility(View.VISIBLE);
            ((ImageView) viewCreditCard.findViewById(R.id.ivPaymentMethod)).setImageResource(R.drawable.ic_payment_credit_card);

            viewCreditCard.findViewById(R.id.llPaymentMethodCard).setTag("credit_card");
            viewCreditCard.findViewById(R.id.llPaymentMethodCard).setOnClickListener(v -> {
                handler.postDelayed(() -> paymentMethodClick(Objects.requireNonNull(llPaymentSummaryMethods), "credit_card", 300), 0);
            });

            // A preselected credit card row is switched on at once, just as the dynamic rows above
            // are.
            if (selectedPaymentMethodStr.equalsIgnoreCase("credit_card")) {
                paymentMethodClick(llPaymentSummaryMethods, "credit_card", 0);
            }
        }

        View viewDebitCard = findViewById(R.id.viewDebitCard);
        if (viewDebitCard != null) {
            viewDebitCard.findViewById(R.id.ivPaymentMethod).setVisibility(View.VISIBLE);
            ((ImageView) viewDebitCard.findViewById(R.id.ivPaymentMethod)).setImageResource(R.drawable.ic_payment_debit_card);

            Objects.requireNonNull(viewDebitCard).findViewById(R.id.llPaymentMethodCard).setTag("debit_card");
            viewDebitCard.findViewById(R.id.llPaymentMethodCard).setOnClickListener(v -> {
                handler.postDelayed(() -> paymentMethodClick(Objects.requireNonNull(llPaymentSummaryMethods), "debit_card", 300), 0);
            });
            // A preselected debit card row is switched on at once as well. The debit row keeps the
            // text set in the layout, since only its icon and tag are changed here.
            if (selectedPaymentMethodStr.equalsIgnoreCase("debit_card")) {
                paymentMethodClick(llPaymentSummaryMethods, "debit_card", 0);
            }
        }
    }
}
