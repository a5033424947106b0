/*
 * Shows the order summary step of a SIM purchase and carries the customer into payment. The
 * summary is first drawn from the locally held simOrder, then redrawn by fillOrderSummary each
 * time getOrderSummary returns a server result: on screen start, after a promo code is applied or
 * removed, and after an expired number is replaced. Pay Now opens a payment method sheet. Platform
 * payments are registered on a background thread and continue through the BENEFITPAY or STC_PAY
 * handlers. A confirmed payment ends in openBillConfirmation, which builds the receipt and opens
 * the receipt step. Segment and Adjust events are sent at summary view, checkout start, failure
 * and completion.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.VivaAppClass;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogOtherNumbers;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetExpiredNumber;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimReceipt;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.promocodes.element.BottomSheetDialogApc;
import com.selnenia.vivabahrain.feature.tra.contracts.element.SheetContractAccept;
import com.selnenia.vivabahrain.feature.tra.contracts.element.SheetContractDetails;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import mobi.foo.benefitinapp.listener.BenefitInAppButtonListener;
import mobi.foo.benefitinapp.utils.BenefitInAppButton;

import org.json.JSONArray;

public class ActivityEkyc2OrderSummary extends Ekyc2ActivityBase {
    /**
     * Vertical list of summary rows. Its last two children come from the layout and are kept;
     * every other row is rebuilt by fillOrderSummary.
     */
    private LinearLayout llOrderContent;
    /**
     * Read by the Pay Now listener to decide whether the contract acceptance sheet must come
     * before payment. fillOrderSummary resets it on each redraw.
     */
    private boolean acceptContractsNeeded = false;
    /**
     * Its tag carries the BENEFITPAY transaction id that the button listener and the cancel
     * handler read back. payNowClicked clears the tag and the listener each time a method is
     * chosen.
     */
    protected BenefitInAppButton btnBenefitPay = null;
    protected String transactionId = null;

    /**
     * Last cart returned by the server. A redraw with a null result keeps the previous value, so
     * the contract sheets can still read it.
     */
    private ParseProvider.Ekyc3Cart cart = null;

    @Override
    protected int getContentView() { return R.layout.activity_ekyc2_ordersummary; }

    @Override
    protected int getEkyc2ToolbarTitle() { return R.string.ekyc_ordersummary_title; }

    /**
     * Returns 8 for a logged-in profile and 4 otherwise.
     */
    @Override
    protected int getCurrentStep() {
        if (vivaProfile.isLoggedIn()) return 8;
        return 4;
    }

    @Override
    protected void onPostCreate() {
        // Components must be looked up first, because initialize uses llOrderContent and
        // btnBenefitPay straight away.
        loadComponents();
        initialize();
    }

    @Override
    public <T> void onError(final DataResult dataResult, Class<T> classReturn, String method) {
        // When preProcessResult consumes the result, nothing more is done here.
        if (preProcessResult(dataResult)) return;
        // Failures reported for the "applyApcCode" method are not shown here and do not close the
        // screen. Any other failure shows an API or generic error, and dismissing it finishes the
        // activity.
        if (!method.equalsIgnoreCase("applyApcCode") && dataResult.failed()) {
            if (dataResult.failedWithApiError()) displayApiError(dataResult.getApiError(), () -> finish());
            else displayErrorDialog(dataResult, () -> {
                finish();
            });
        }
    }

    @Override
    protected void doSubmitPayPlatformPayment() {
        // The network call runs on a new thread and its result is posted back through handler, so
        // all UI work happens in the posted block.
        displayLoading();
        new Thread(() -> {
            // Any type other than BENEFITPAY is sent as "stc_pay".
            String paymentOption = selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY) ? "benefit_pay" : "stc_pay";
            DataResult dataResult = DataAccess.getInstance().payEkyc2OrderNative(sessionID, paymentOption, simOrder, true);
            handler.post(() -> {
                hideLoading();
                if (preProcessResult(dataResult)) return;
                // A failed registration only records the failure for Segment here;
                // processResultForFailure decides what the user sees.
                if (processResultForFailure(dataResult)) onSubmitPaymentFailureForSegment(dataResult);
                else if (dataResult.hasValidData(String.class)) {
                    // The returned String is kept as the order's transaction id before either
                    // payment path starts.
                    simOrder.setTransactionID((String) dataResult.getData());
                    if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.STC_PAY)) {
                        BigDecimal amountToPay = getPayPlatformAmountToPay();
                        // The STC_PAY path needs a numeric total. A total that cannot be parsed
                        // stops with a generic error and never opens the payment.
                        if (amountToPay == null) displayErrorDialog(R.string.err_generic);
                        else onPaymentWithBrasaFen((String) dataResult.getData(), amountToPay);
                    } else if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY))
                        onPaymentWithBenefitPay(btnBenefitPay,
                                (String) dataResult.getData(),
                                benefitInAppButtonListener);
                } else {
                    // A success without a String payload is reported to Segment as invalid
                    // response data, and a generic error is shown.
                    onSubmitPaymentFailureForSegment(new DataResult(DataResult.DATACODE.RESPONSE_DATA_OBJECT_INVALID));
                    displayErrorDialog(R.string.err_generic);
                }
            });
        }).start();
    }

    @Override
    protected void onPaymentWithBenefitPaySucceeded(final String paymentTransactionId) {
        // Result code 0 confirms a successful BENEFITPAY payment with the server.
        confirmPaymentWithBenefitPay(paymentTransactionId, 0);
    }

    @Override
    protected void onPaymentWithBenefitPayFailed(final String paymentTransactionId, final String reason) {
        // A failed payment is still confirmed with the server, using result code 1. The failure
        // reason is not forwarded.
        confirmPaymentWithBenefitPay(paymentTransactionId, 1);
    }

    @Override
    protected void onPaymentWithBenefitPayCancelled() {
        // Cancelling confirms with code 1 only when the button tag still holds a String
        // transaction id. If the tag was cleared or never set, nothing is sent.
        if (btnBenefitPay.getTag() instanceof String)
            confirmPaymentWithBenefitPay((String) btnBenefitPay.getTag(), 1);
    }

    @Override
    protected void openBillConfirmation(Object data, final HashMap<String, String> params) {
        // The data is assumed to be an OrderPaymentStatusResult; any other type makes this cast
        // throw.
        ParseProvider.OrderPaymentStatusResult result = (ParseProvider.OrderPaymentStatusResult) data;
        String dateTime = Environment.getOrderTransactionDateTime(result.transactionDate);
        // If the server date cannot be reformatted, the raw transactionDate string is shown
        // instead.
        if (dateTime == null) dateTime = result.transactionDate;
        String totalAmount = result.transactionAmount;
        // Without a server amount, the order's own total is used with trailing zeros stripped. For
        // example, "12.500" becomes 12.5 before formatting. If parsing fails, the raw string
        // stays.
        if (totalAmount == null) {
            totalAmount = simOrder.getTotalAmountToPay();
            try { totalAmount = Environment.formatBigDecimal(new BigDecimal(totalAmount).stripTrailingZeros()).toString(); } catch (Exception e) {}
        }

        // The receipt's first field is the Sumsub information id, or an empty string when simOrder
        // or that information is missing.
        SimReceipt receipt = new SimReceipt(simOrder != null && simOrder.getSumsubInformation() != null ? simOrder.getSumsubInformation().getId() : "",
                result.orderID,
                dateTime,
                result.selectedNumber,
                totalAmount,
                simOrder.getVat());
        // eSIM orders also carry the SIM number and activation code on the receipt.
        if (result.eSimProfile != null) receipt.setEsimProfile(result.eSimProfile.simNumber, result.eSimProfile.activationCode);
        simOrder.setReceipt(receipt);
        // The session order is reset before the receipt step is opened with request code 2108. The
        // analytics calls that follow still read simOrder and the promo code handler.
        resetEkycSessionOrder();
        openEkyc2ActivityStep(ActivityEkyc2Receipt.class, 2108);

        ecomSegmentOrderCompleted(result.orderID);
        adjustEventPurchase(result.orderID, totalAmount);
    }

    @Override
    protected void onPaymentFailed(final HashMap<String, String> params) {
        // Records the failure for Segment from the callback params, then lets the base class
        // handle the failure.
        segmentPaymentOrderFailed(getErrorForSegment(params));
        super.onPaymentFailed(params);
    }

    @Override
    protected boolean processPaymentStatusFailure(final DataResult dataResult, final HashMap<String, String> params) {
        // Records the failure for Segment, then returns whatever the base class decides about the
        // status.
        segmentPaymentOrderFailed(getErrorForSegment(dataResult));
        return super.processPaymentStatusFailure(dataResult, params);
    }

    @Override
    protected void onSubmitPaymentFailureForSegment(final DataResult dataResult) {
        // Segment-only hook called when registering a payment fails.
        segmentPaymentOrderFailed(getErrorForSegment(dataResult));
    }

    @Override
    protected void onConfirmBenefitPayFailedForSegment(final String transactionId, final int result, final DataResult dataResult) {
        // Segment-only hook called when confirming a BENEFITPAY payment fails.
        segmentPaymentOrderFailed(getErrorForSegment(dataResult));
    }

    private void loadComponents() {
        llOrderContent = findViewById(R.id.llOrderContent);
        btnBenefitPay = findViewById(R.id.btnBenefitPay);
        // This listener is attached once at start. payNowClicked removes it each time a payment
        // method is chosen.
        btnBenefitPay.setListener(benefitInAppButtonListener);
    }

    private void initialize() {
        // The terms text stays hidden until a server summary arrives. Inside it, a link containing
        // "termsandconditions" opens the terms page, and any other link opens the privacy page.
        findViewById(R.id.txtPayNow).setOnClickListener(clickListenerPayNow);
        TextView txtTerms = findViewById(R.id.txtTerms);
        txtTerms.setVisibility(View.GONE);
        setTextViewHTML(txtTerms, getString(R.string.ekyc2_ordersummary_terms), (url) -> {
            if (url.contains("termsandconditions")) termsOfUseClicked();
            else privacyClicked();
        });

        // When the in-memory order has no plan, the order saved in the session is restored before
        // anything is drawn.
        if (simOrder.getPlan() == null) simOrder = DataAccess.getInstance().getEkyc2SimOrderSavedSession();
        // The first draw uses only local data. fillOrderSummary makes the promo code area visible,
        // so the next line hides it again until the server summary arrives.
        fillOrderSummary(null);
        llOrderContent.findViewById(R.id.viewPromoCode).setVisibility(View.GONE);
        // The server summary triggers the Segment view event, a full redraw, and the
        // expired-number flow when the reserved number has expired.
        getOrderSummary((orderSummaryResult) -> {
            segmentOrderSummary();
            fillOrderSummary(orderSummaryResult);
            if (orderSummaryResult.isExpiredNumber()) onNumberExpired(simOrder.getPlan().getPlanPartCode(), orderSummaryResult.planCartId);
        });
    }

    private void fillOrderSummary(ParseProvider.OrderSummaryResult orderSummaryResult) {
        // A null result keeps the previous cart, so redraws from local data do not lose the
        // contract details.
        cart = orderSummaryResult != null ? orderSummaryResult.cart : cart;
        acceptContractsNeeded = false;
        TextView txtTerms = findViewById(R.id.txtTerms);
        // A non-empty confirm description from the server replaces the terms text, and its links
        // open externally.
        if (orderSummaryResult != null && orderSummaryResult.cart != null && orderSummaryResult.cart.traConfirmDescription != null && !orderSummaryResult.cart.traConfirmDescription.isEmpty()) setTextViewHTML(txtTerms, orderSummaryResult.cart.traConfirmDescription, (_URL) -> openExternal(_URL));
        if (orderSummaryResult != null) txtTerms.setVisibility(View.VISIBLE);

        // Worked example: with 7 children, 5 are removed from index 0, leaving the 2 kept
        // children. With fewer than 2 children the count is negative and nothing is removed.
        int countToDeleteStartingAtBegining = llOrderContent.getChildCount() - 2; // the last 2 children are kept
        for (int i = 0; i < countToDeleteStartingAtBegining; i++) llOrderContent.removeViewAt(0); // remove the previously added items, new ones are added again from index 0

        // Both durations are computed before the plan null check. The instanceof tests are false
        // for a null plan, so this is safe to do first. A number duration that is empty or "0"
        // counts as none.
        String contractDuration = simOrder.getPlan() instanceof SimPostpaidPlan && ((SimPostpaidPlan) simOrder.getPlan()).hasValidDuration() ? String.format(getString(R.string.ekyc2_ordersummary_contractduration), ((SimPostpaidPlan) simOrder.getPlan()).getContractDuration()) : null;
        String numberContractDuration = simOrder.getSelectedNumberDuration() != null && !simOrder.getSelectedNumberDuration().isEmpty() && !simOrder.getSelectedNumberDuration().equalsIgnoreCase("0") ? String.format(getString(R.string.ekyc2_ordersummary_number_contractduration), simOrder.getSelectedNumberDuration()) : null;
        // Without a plan the list is already cleared here, and the total amount and the promo code
        // area are not refreshed.
        if (simOrder.getPlan() == null) return; // nothing to show without a plan

        View orderPlan = getOrderView(getString(R.string.ekyc_ordersummary_plan), contractDuration, simOrder.getPlan().getName());
        // The contract summary link appears only for postpaid plans. The plan needs a valid
        // contract duration, or a server number category id other than "bronze_numbers" (compared
        // case-insensitively).
        if (simOrder.getPlan() instanceof SimPostpaidPlan && (contractDuration != null || (orderSummaryResult != null && orderSummaryResult.cart != null && orderSummaryResult.cart.plan != null && orderSummaryResult.cart.plan.planNumberCategoryId != null && !orderSummaryResult.cart.plan.planNumberCategoryId.equalsIgnoreCase("bronze_numbers")))) {
            orderPlan.findViewById(R.id.txtViewContractSummary).setVisibility(View.VISIBLE);
            orderPlan.findViewById(R.id.txtViewContractSummary).setOnClickListener(clickListenerContractSummary);
            acceptContractsNeeded = false;
        }
        llOrderContent.addView(orderPlan, 0);
        View orderNumber = getNumberOrderView(getString(R.string.ekyc2_ordersummary_number), numberContractDuration, simOrder.getSelectedNumber(), orderSummaryResult);
        llOrderContent.addView(orderNumber, 1);

        // Plan and number occupy indices 0 and 1. Each optional row is inserted at ++cumul, so
        // rows keep their order and all stay above the two kept children.
        int cumul = 1;
        if (orderSummaryResult != null && orderSummaryResult.cart != null && orderSummaryResult.cart.plan != null && orderSummaryResult.cart.plan.isEsimInstantActivation()) {
            View esimIa = getEsimInstantActivationView();
            llOrderContent.addView(esimIa, ++cumul);
        }

        // The promo discount row appears only for a positive discount held by the promo code
        // handler.
        BigDecimal promocodeDiscount = Ekyc3DataHandler.getInstance().getPromoCodeDiscount();
        if (promocodeDiscount != null && promocodeDiscount.doubleValue() > 0) {
            View apc = getPromoCodeView(promocodeDiscount);
            llOrderContent.addView(apc, ++cumul);
        }

        View planPrice = getPlanPriceView();
        llOrderContent.addView(planPrice, ++cumul);

        // The upfront amount has VAT added through Environment.getAmountWithVat and is shown with
        // the format argument 3. Its subtitle keeps its original letter case.
        if (orderSummaryResult != null && orderSummaryResult.planAdvancePrice > 0) {
            BigDecimal amount = Environment.getAmountWithVat(BigDecimal.valueOf(orderSummaryResult.planAdvancePrice));
            View totalDeposit = getOrderView(getString(R.string.ekyc3_ordersummary_totalupfront), getString(R.string.cross_sell_devices_device_full_price_vat), "BHD " + Environment.formatBigDecimal(amount, 3).toPlainString());
            ((TextView) totalDeposit.findViewById(R.id.txtOrderSubTitle)).setAllCaps(false);
            llOrderContent.addView(totalDeposit, ++cumul);
        }

        // The discount row appears only when the server cart carries a positive expected discount.
        // Every link of that chain must be non-null.
        if (orderSummaryResult != null && orderSummaryResult.cart != null && orderSummaryResult.cart.pricing != null && orderSummaryResult.cart.pricing.expectedPrices != null && orderSummaryResult.cart.pricing.expectedPrices.discount != null && orderSummaryResult.cart.pricing.expectedPrices.discount.doubleValue() > 0) {
            View discount = getDiscountView(orderSummaryResult.cart.pricing.expectedPrices.discount);
            llOrderContent.addView(discount, ++cumul);
        }

        // The SIM price row is added only for eSIM card types.
        if (simOrder.getSimCardType() != null && simOrder.getSimCardType().isESim()) {
            View simPrice = getSimPriceView();
            llOrderContent.addView(simPrice, ++cumul);
        }

        if (simOrder.getDeliveryMethod() != null) {
            View deliveryPrice = getDeliveryPriceView();
            llOrderContent.addView(deliveryPrice, ++cumul);
        }

        if (simOrder.getVat() != null) {
            View vatItem = getVatView();
            llOrderContent.addView(vatItem, ++cumul);
        }

        String totalAmount = simOrder.getTotalAmountToPay();
        // The total is parsed as a double and stripped of trailing zeros, so "10.500" becomes 10.5
        // before formatting. If parsing fails, the raw total is shown.
        try { totalAmount = Environment.formatBigDecimal(BigDecimal.valueOf(Double.parseDouble(totalAmount)).stripTrailingZeros()).toString(); } catch (Exception e) {}
        ((TextView) findViewById(R.id.txtAmountValue)).setText(totalAmount);

        // The applied state is chosen when the promo code handler holds any code. Otherwise the
        // apply prompt is shown.
        boolean promoCodeValid = Ekyc3DataHandler.getInstance().getPromoCode() != null;
        displayPromoCode(llOrderContent.findViewById(R.id.viewPromoCode), promoCodeValid);
    }

    private View getEsimInstantActivationView() {
        return getLayoutInflater().inflate(R.layout.view_esim_ia_receipt, null);
    }

    private View getOrderView(final String title, final String value) {
        // Single-value row with its subtitle hidden.
        View view = getLayoutInflater().inflate(R.layout.item_ekyc2_ordersummary, null);
        ((TextView) view.findViewById(R.id.txtOrderTitle)).setText(title);
        ((TextView) view.findViewById(R.id.txtOrderValue)).setText(value);
        view.findViewById(R.id.txtOrderSubTitle).setVisibility(View.GONE);
        return view;
    }

    /**
     * Row with a visible subtitle. A null subtitle shows the no-contract text instead.
     */
    private View getOrderView(final String title, final String subtitle, final String value) {
        View view = getLayoutInflater().inflate(R.layout.item_ekyc2_ordersummary, null);
        ((TextView) view.findViewById(R.id.txtOrderTitle)).setText(title);
        ((TextView) view.findViewById(R.id.txtOrderValue)).setText(value);
        view.findViewById(R.id.txtOrderSubTitle).setVisibility(View.VISIBLE);
        if (subtitle != null) ((TextView) view.findViewById(R.id.txtOrderSubTitle)).setText(subtitle);
        else ((TextView) view.findViewById(R.id.txtOrderSubTitle)).setText(R.string.ekyc2_nocontract);
        return view;
    }

    private View getNumberOrderView(final String title, final String subtitle, final String value, ParseProvider.OrderSummaryResult result) {
        View view = getLayoutInflater().inflate(R.layout.item_ekyc2_ordersummary_number, null);
        ((TextView) view.findViewById(R.id.txtOrderTitle)).setText(title);
        ((TextView) view.findViewById(R.id.txtOrderValue)).setText(value);
        view.findViewById(R.id.txtOrderSubTitle).setVisibility(View.VISIBLE);
        if (subtitle != null) ((TextView) view.findViewById(R.id.txtOrderSubTitle)).setText(subtitle);
        else ((TextView) view.findViewById(R.id.txtOrderSubTitle)).setText(R.string.ekyc2_nocontract);

        // The vanity badge appears only when the server gives a non-empty category name and a
        // category id. Its icon and background tint are picked by that id.
        if (result != null && result.numberCategory != null && !result.numberCategory.isEmpty() && result.numberCategoryId != null) {
            View vanityViewContainer = view.findViewById(R.id.clVanityContainer);
            vanityViewContainer.setVisibility(View.VISIBLE);
            ((ImageView) vanityViewContainer.findViewById(R.id.ivVanity)).setImageResource(getVanityIconSelected(result.numberCategoryId));
            ((TextView) vanityViewContainer.findViewById(R.id.txtVanity)).setText(result.numberCategory);
            vanityViewContainer.findViewById(R.id.clVanity).getBackground().setColorFilter(getResources().getColor(getVanityBgSelected(result.numberCategoryId)), PorterDuff.Mode.SRC_ATOP);
            // Tapping the badge only shows an informational dialog.
            vanityViewContainer.setOnClickListener(v -> displaySTCDialog(R.string.ekyc2_numbers_number_vanity_dialog_title, R.string.ekyc2_numbers_number_vanity_dialog_message, R.string.continue_btn));
        }

        return view;
    }

    private View getPlanPriceView() {
        // A postpaid plan uses its stored VAT-inclusive price, or the plain price with VAT added
        // when none is stored.
        BigDecimal priceWithVat = simOrder.getPlan().getPriceWithVat();
        if (priceWithVat == null) priceWithVat = Environment.getAmountWithVat(simOrder.getPlan().getPrice());
        // A plan that is not postpaid always shows its plain price, and the VAT result is
        // discarded.
        if (!(simOrder.getPlan() instanceof SimPostpaidPlan)) priceWithVat = simOrder.getPlan().getPrice();
        // A zero price shows the free label. A price such as 5.000 is stripped to 5 and shown with
        // the "BHD " prefix.
        String price = (priceWithVat.doubleValue() == 0) ? getString(R.string.ekyc_deliverymethods_free) : "BHD " + Environment.formatBigDecimal(priceWithVat.stripTrailingZeros()).toPlainString();
        View view = getOrderView(getString(R.string.ekyc_ordersummary_planprice)
                , price);
        view.findViewById(R.id.txtOrderSubTitle).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.txtOrderSubTitle)).setText(R.string.eoa_vat_inclusive_small);

        return view;
    }

    private View getSimPriceView() {
        // A null card type or price gives a row with an empty value at the end.
        String simPrice = simOrder.getSimCardType() == null ? null : simOrder.getSimCardType().getPrice();
        BigDecimal simPriceBD = null;
        try {
            if (simPrice != null) {
                simPriceBD = new BigDecimal(simPrice);
                // If the price does not parse, simPriceBD stays null and the raw string is kept
                // for display.
                simPrice = Environment.formatBigDecimal(simPriceBD.stripTrailingZeros()).toPlainString();
            }
        } catch (Exception e) {}

        if (simPrice != null) {
            // eSIM prices show free only when they parsed to zero; otherwise the text is "BHD "
            // plus the price. Card types that are not eSIM always show free.
            return getOrderView(simOrder.getSimCardType().getTitle(), simOrder.getSimCardType().isESim() ? simPriceBD != null && simPriceBD.doubleValue() == 0 ? getString(R.string.ekyc_deliverymethods_free) : "BHD " + simPrice : getString(R.string.ekyc_deliverymethods_free));
        }

        return getOrderView(simOrder.getSimCardType().getTitle(), "");
    }

    private View getDeliveryPriceView() {
        String deliveryPrice = simOrder.getDeliveryMethod().getPrice();
        try {
            BigDecimal deliveryDecimal = new BigDecimal(deliveryPrice);
            // A zero delivery price shows free, and other values get "BHD " and stripped zeros. A
            // value that cannot be parsed, including null, is shown unchanged.
            deliveryPrice = deliveryDecimal.doubleValue() == 0 ? getString(R.string.ekyc_deliverymethods_free) : "BHD " + Environment.formatBigDecimal(deliveryDecimal.stripTrailingZeros()).toPlainString();
        } catch (Exception e) {}
        return getOrderView(simOrder.getDeliveryMethod().getTitle(), deliveryPrice);
    }

    private View getVatView() {
        String vat = simOrder.getVat();
        // A VAT value that cannot be parsed is shown as-is, without the currency prefix.
        try { vat = "BHD " + Environment.formatBigDecimal(new BigDecimal(vat).stripTrailingZeros()).toPlainString(); } catch (Exception e) {}

        return getOrderView(getString(R.string.ekyc2_ordersummary_vat), vat);
    }

    private View getPromoCodeView(final BigDecimal discount) {
        // Promo discount row, shown in green as a negative amount. A discount of 2 reads "- BHD "
        // followed by the value formatted with argument 3.
        View view = getLayoutInflater().inflate(R.layout.item_ekyc3_cart_details_2, null);
        ((TextView) view.findViewById(R.id.txtDetailsTitle)).setText(R.string.apc_title);
        ((TextView) view.findViewById(R.id.txtDetailsValue)).setText("- BHD " + Environment.formatBigDecimal(discount, 3).toPlainString());
        ((TextView) view.findViewById(R.id.txtDetailsValue)).setTextColor(ContextCompat.getColor(this, R.color.colorgreen));
        view.findViewById(R.id.ivDetailsInfo).setVisibility(View.GONE);
        view.findViewById(R.id.txtDetailsSubTitle).setVisibility(View.GONE);

        return view;
    }

    private View getDiscountView(final BigDecimal discount) {
        // Server discount row, built the same way as the promo row but with the discount title.
        View view = getLayoutInflater().inflate(R.layout.item_ekyc3_cart_details_2, null);
        ((TextView) view.findViewById(R.id.txtDetailsTitle)).setText(R.string.ekyc2_discount);
        ((TextView) view.findViewById(R.id.txtDetailsValue)).setText("- BHD " + Environment.formatBigDecimal(discount, 3).toPlainString());
        ((TextView) view.findViewById(R.id.txtDetailsValue)).setTextColor(ContextCompat.getColor(this, R.color.colorgreen));
        view.findViewById(R.id.ivDetailsInfo).setVisibility(View.GONE);
        view.findViewById(R.id.txtDetailsSubTitle).setVisibility(View.GONE);

        return view;
    }

    private void displayPromoCode(final View view, final boolean displayApplied) {
        // Both promo states are hidden first, so exactly one of them becomes visible.
        view.setVisibility(View.VISIBLE);
        View promoCodeApplied = view.findViewById(R.id.viewCartApcApplied);
        View promoCodeApply = view.findViewById(R.id.viewCartApc);
        promoCodeApplied.setVisibility(View.GONE);
        promoCodeApply.setVisibility(View.GONE);
        if (displayApplied) {
            promoCodeApplied.setVisibility(View.VISIBLE);
            ((TextView) promoCodeApplied.findViewById(R.id.txtViewApc)).setText(String.format(getString(R.string.apc_applied_desc), Environment.formatBigDecimal(Ekyc3DataHandler.getInstance().getPromoCodeDiscount(), 3).toPlainString()));
            promoCodeApplied.findViewById(R.id.ivViewApc).setOnClickListener(clickListenerRemovePromoCode);
        } else {
            promoCodeApply.setVisibility(View.VISIBLE);
            promoCodeApply.setOnClickListener(clickListenerPromoCode);
        }
    }

    private BigDecimal getPayPlatformAmountToPay() {
        // Goes through a double. A null or non-numeric total returns null, and callers treat that
        // as a generic error.
        try { return BigDecimal.valueOf(Double.parseDouble(simOrder.getTotalAmountToPay())); } catch (Exception e) { return null; }
    }

    private void displayContractSummarySheet() {
        // Without a cart, the sheet gets empty title and text and null pricing, equipment and
        // plan.
        new SheetContractDetails(this).display(cart != null ? cart.traImportantToKnowTitle : "", cart != null ? cart.traImportantToKnow : "", cart != null ? cart.pricing : null, cart != null ? cart.equipment : null, cart != null ? cart.plan : null);
    }

    private final BenefitInAppButtonListener benefitInAppButtonListener = new BenefitInAppButtonListener() {
        @Override
        public void onButtonClicked() {
            // The button tag must already hold the transaction id. Without it the payment is not
            // opened.
            final String genID = (String) btnBenefitPay.getTag();
            if (genID == null) {
                displayErrorDialog(R.string.err_generic);
                return;
            }

            // A total that cannot be parsed stops the payment with a generic error.
            final BigDecimal amountToPay = getPayPlatformAmountToPay();
            if (amountToPay == null) {
                displayErrorDialog(R.string.err_generic);
                return;
            }

            openBenefitPay(genID, amountToPay);
        }

        @Override
        public void onFail(int i) {
            // A failure code of 0 is ignored. Any other code shows a generic error.
            if (i != 0) displayErrorDialog(R.string.err_generic);
        }
    };

    private void confirmPaymentWithBenefitPay(final String paymentTransactionId, int paymentCode) {
        confirmBenefitPayPayment(paymentTransactionId, "benefit_pay", paymentCode, (resultCode) -> {
            // Server result codes 1 and 2 both count as success and continue with empty params.
            // Any other code shows the payment error.
            if (resultCode == 1 || resultCode == 2) onPaymentSucceeded(new HashMap<>());
            else displayErrorDialog(R.string.err_payment_1236);
        });
    }

    private void segmentPaymentMethod(String paymentMethod) {
        // The amount falls back to zero when the total cannot be parsed, so the event is always
        // sent.
        BigDecimal amountToPay = BigDecimal.ZERO;
        try { amountToPay = BigDecimal.valueOf(Double.parseDouble(simOrder.getTotalAmountToPay())); } catch (Exception e) {}

        Properties properties = new Properties()
                .putValue("user_type", "guest")
                .putValue("payment_option", paymentMethod)
                .putValue("amount", amountToPay.toPlainString());

        Analytics.with(this).track("eAPP - Checkout Payment Selected", properties);
    }

    private void segmentPaymentOrderFailed(String errorMessage) {
        BigDecimal amountToPay = BigDecimal.ZERO;
        // Same zero fallback for the amount. Payment option and plan name become "NA" when the
        // order or plan is missing.
        try { amountToPay = BigDecimal.valueOf(Double.parseDouble(simOrder.getTotalAmountToPay())); } catch (Exception e) {}

        Properties properties = new Properties()
                .putValue("user_type", "guest")
                .putValue("payment_option", simOrder == null ? "NA" : simOrder.getPaymentOption())
                .putValue("amount", amountToPay.toPlainString())
                .putValue("product_name1", simOrder != null && simOrder.getPlan() != null ? simOrder.getPlan().getName() : "NA")
                .putValue("failure_message", errorMessage);

        Analytics.with(this).track("eAPP - Failed Order / Payment", properties);
    }

    private void segmentOrderSummary() {
        BigDecimal amountToPay = BigDecimal.ZERO;
        // The amount falls back to zero, and the same event is also written to the trace log.
        try { amountToPay = BigDecimal.valueOf(Double.parseDouble(simOrder.getTotalAmountToPay())); } catch (Exception e) {}

        Properties properties = new Properties()
                .putValue("user_type", "guest")
                .putValue("amount", amountToPay.toPlainString())
                .putValue("product_name1", simOrder != null && simOrder.getPlan() != null ? simOrder.getPlan().getName() : "NA");

        Analytics.with(this).track("eAPP - Checkout Order Summary Viewed", properties);
        DataAccess.getInstance().writeTrace("GUEST KYC2: eAPP - Checkout Order Summary Viewed");
    }

    @Override
    protected void payWithSamsungPay() {
        // After the base call, a fresh server summary supplies the totalPrice that is charged,
        // with loading shown once it arrives.
        super.payWithSamsungPay();
        getOrderSummary((orderSummaryResult) -> {
            displayLoading();
            openSamsungPay(orderSummaryResult.totalPrice);
        });
    }

    private void ecomSegmentCheckoutStarted() {
        if (simOrder != null && simOrder.getPlan() != null) {
            Properties properties = new Properties();
            properties.putValue("session_id", sessionID);
            // The value is the plan's plain price with trailing zeros stripped, passed to
            // Environment.formatBigDecimal with argument 1.
            properties.putValue("value", Environment.formatBigDecimal(simOrder.getPlan().getPrice().stripTrailingZeros(), 1).toPlainString());
            // A discount is sent only when the saved cart has total pricing with a discount, and a
            // coupon only when a promo code is held.
            if (cart != null && cart.totalPricing != null && cart.totalPricing.discount != null) properties.putValue("discount", Environment.formatBigDecimal(cart.totalPricing.discount.stripTrailingZeros(), 1).toPlainString());
            if (Ekyc3DataHandler.getInstance().getPromoCode() != null) properties.putValue("coupon", Ekyc3DataHandler.getInstance().getPromoCode());

            properties.putValue("currency", "BHD");

            // order products
            Properties.Product productPlan = getEcomSegmentPlanProduct(-1, (simOrder.getSimCardType() == null ? null : simOrder.getSimCardType().getEcomSegmentSimTypeCode()), simOrder.getPlan());

            ArrayList<Properties.Product> products = new ArrayList<>();
            products.add(productPlan);
            if (!products.isEmpty()) {
                try {
                    properties.putProducts(products.toArray(new Properties.Product[0]));
                    // Building or sending the event is wrapped in a try block, so a failure is
                    // written to the trace and checkout continues.
                    if (Environment.LOGGING) DataAccess.getInstance().writeTrace("Checkout Started\n" + properties.toJsonObject().toString());
                    Analytics.with(this).track("Checkout Started", properties);
                } catch (Exception e) {
                    DataAccess.getInstance().writeTrace(e);
                }
            }
        }
    }

    private void ecomSegmentOrderCompleted(String orderid) {
        if (simOrder != null && simOrder.getPlan() != null) {
            Properties properties = new Properties();
            properties.putValue("session_id", sessionID);
            properties.putValue("adid", VivaAppClass.adid);
            properties.putValue("order_id", orderid);

            // promo code
            if (Ekyc3DataHandler.getInstance().getPromoCodeDiscount() != null) {
                properties.putValue("promo_discount", Environment.formatBigDecimal(Ekyc3DataHandler.getInstance().getPromoCodeDiscount().stripTrailingZeros(), 1).toPlainString());
                properties.putValue("promo_code", Ekyc3DataHandler.getInstance().getPromoCode());
            }

            properties.putValue("currency", "BHD");

            // order products
            ArrayList<Properties.Product> products = new ArrayList<>();
            Properties.Product planProduct = getEcomSegmentPlanProduct(-1, (simOrder.getSimCardType() == null ? null : simOrder.getSimCardType().getEcomSegmentSimTypeCode()), simOrder.getPlan());
            if (planProduct != null) {
                // The SIM type is also put on the product itself when a card type is set.
                if (simOrder.getSimCardType() != null) planProduct.putValue("sim_type", simOrder.getSimCardType().getEcomSegmentSimTypeCode());
                products.add(planProduct);
            }

            // The order value is the plan's plain price, not the amount paid.
            properties.put("value", Environment.formatBigDecimal(simOrder.getPlan().getPrice().stripTrailingZeros(), 1).toPlainString());
            if (!products.isEmpty()) {
                try {
                    properties.putProducts(products.toArray(new Properties.Product[0]));
                    if (Environment.LOGGING) DataAccess.getInstance().writeTrace("Order Completed\n" + properties.toJsonObject().toString());
                    Analytics.with(this).track("Order Completed", properties);
                } catch (Exception e) {
                    DataAccess.getInstance().writeTrace(e);
                }
            }
        } else DataAccess.getInstance().writeTrace("segment order completed -> simorder is null or simorder.getplan is null");
    }

    @Override
    public void setAdjustGlobalCallbackParameters(final String username) {
        super.setAdjustGlobalCallbackParameters(username);
        // Item id and category are wrapped as one-element JSON arrays, so a product id P1 is sent
        // as ["P1"]. The plan must not be null.
        Adjust.addGlobalCallbackParameter("item_id", new JSONArray().put(simOrder.getPlan().getProductId()).toString());
        Adjust.addGlobalCallbackParameter("item_category", new JSONArray().put(simOrder.getPlan().getMetaDataCategoryName()).toString());
    }

    @Override
    public void setAdjustGlobalPartnerParameters(final String username, final String segmentStatus) {
        super.setAdjustGlobalPartnerParameters(username, segmentStatus);
        // Same one-element JSON arrays for the partner parameters. This also requires a non-null
        // plan.
        Adjust.addGlobalPartnerParameter("item_id", new JSONArray().put(simOrder.getPlan().getProductId()).toString());
        Adjust.addGlobalPartnerParameter("item_category", new JSONArray().put(simOrder.getPlan().getMetaDataCategoryName()).toString());
    }

    private void adjustEventPurchase(final String orderID, final String amount) {
        // Global callback and partner parameters, including transaction_id, are set before the
        // event is built, so they go out with the events that follow.
        setAdjustGlobalCallbackParameters(vivaProfile.getUsername());
        Adjust.addGlobalCallbackParameter("transaction_id", orderID);
        setAdjustGlobalPartnerParameters(vivaProfile.getUsername(), "Guest");
        Adjust.addGlobalPartnerParameter("transaction_id", orderID);

        AdjustEvent adjustEvent = new AdjustEvent("ADJUST_PURCHASE_EVENT_TOKEN"); // purchase
        // The order id is used as the deduplication id, so a repeated purchase event for the same
        // order can be recognised as a duplicate.
        adjustEvent.setDeduplicationId(orderID);
        // Revenue in BHD is set only when the amount parses. For example, "12.5" gives 12.5, and
        // an unparsable amount leaves the event without revenue.
        try { adjustEvent.setRevenue(new BigDecimal(amount).doubleValue(), "BHD"); } catch (Exception e) {}
        // verify the purchase
        Adjust.verifyAndTrackPlayStorePurchase(adjustEvent, result -> {
            DataAccess.getInstance().writeTrace("Purchase (kyc2) Verification status: " + result.getVerificationStatus());
            DataAccess.getInstance().writeTrace("Purchase (kyc2) code " + result.getCode());
            DataAccess.getInstance().writeTrace("Purchase (kyc2) message " + result.getMessage());
        });

        adjustEvent.addPartnerParameter("item_id", new JSONArray().put(simOrder.getPlan().getProductId()).toString());
        adjustEvent.addPartnerParameter("transaction_id", orderID);
        adjustEvent.addPartnerParameter("item_name", new JSONArray().put(simOrder.getPlan().getName()).toString());
        adjustEvent.addPartnerParameter("user_id", vivaProfile.getUsername());
        // The number field carries Environment.sha256 of the username, and user status is always
        // "Guest".
        adjustEvent.addPartnerParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        adjustEvent.addPartnerParameter("user_email_hashed", "");
        adjustEvent.addPartnerParameter("user_status", "Guest");
        adjustEvent.addPartnerParameter("item_category", new JSONArray().put(simOrder.getPlan().getMetaDataCategoryName()).toString());
        adjustEvent.addPartnerParameter("content_type", "product");
        adjustEvent.addPartnerParameter("quantity", new JSONArray().put(1).toString());
        adjustEvent.addPartnerParameter("plan_status", new JSONArray().put("new").toString());
        adjustEvent.addPartnerParameter("currency", "BHD");
        adjustEvent.addPartnerParameter("value", amount);

        adjustEvent.addCallbackParameter("item_id", new JSONArray().put(simOrder.getPlan().getProductId()).toString());
        adjustEvent.addCallbackParameter("transaction_id", orderID);
        adjustEvent.addCallbackParameter("item_name", new JSONArray().put(simOrder.getPlan().getName()).toString());
        adjustEvent.addCallbackParameter("user_id", vivaProfile.getUsername());
        adjustEvent.addCallbackParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        adjustEvent.addCallbackParameter("user_email_hashed", "");
        adjustEvent.addCallbackParameter("user_status", "Guest");
        adjustEvent.addCallbackParameter("item_category", new JSONArray().put(simOrder.getPlan().getMetaDataCategoryName()).toString());
        adjustEvent.addCallbackParameter("content_type", "product");
        adjustEvent.addCallbackParameter("quantity", new JSONArray().put(1).toString());
        adjustEvent.addCallbackParameter("plan_status", new JSONArray().put("new").toString());
        adjustEvent.addCallbackParameter("currency", "BHD");
        adjustEvent.addCallbackParameter("value", amount);

        // The event is sent with all partner and callback parameters added above.
        Adjust.trackEvent(adjustEvent);
    }

    private void adjustEventCheckoutStarted(final String amount) {
        // Global parameters are refreshed first, so they carry the current plan's item id and
        // category.
        setAdjustGlobalCallbackParameters(vivaProfile.getUsername());
        setAdjustGlobalPartnerParameters(vivaProfile.getUsername(), "Guest");

        // Checkout event built with the same parameters as the purchase event, but without a
        // transaction id or revenue.
        AdjustEvent adjustEvent = new AdjustEvent("ADJUST_CHECKOUT_EVENT_TOKEN"); // checkout started
        adjustEvent.addPartnerParameter("item_id", new JSONArray().put(simOrder.getPlan().getProductId()).toString());
        adjustEvent.addPartnerParameter("item_name", new JSONArray().put(simOrder.getPlan().getName()).toString());
        adjustEvent.addPartnerParameter("user_id", vivaProfile.getUsername());
        adjustEvent.addPartnerParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        adjustEvent.addPartnerParameter("user_email_hashed", "");
        adjustEvent.addPartnerParameter("user_status", "Guest");
        adjustEvent.addPartnerParameter("item_category", new JSONArray().put(simOrder.getPlan().getMetaDataCategoryName()).toString());
        adjustEvent.addPartnerParameter("content_type", "product");
        adjustEvent.addPartnerParameter("quantity", new JSONArray().put(1).toString());
        adjustEvent.addPartnerParameter("plan_status", new JSONArray().put("new").toString());
        adjustEvent.addPartnerParameter("currency", "BHD");
        adjustEvent.addPartnerParameter("value", amount);

        adjustEvent.addCallbackParameter("item_id", new JSONArray().put(simOrder.getPlan().getProductId()).toString());
        adjustEvent.addCallbackParameter("item_name", new JSONArray().put(simOrder.getPlan().getName()).toString());
        adjustEvent.addCallbackParameter("user_id", vivaProfile.getUsername());
        adjustEvent.addCallbackParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        adjustEvent.addCallbackParameter("user_email_hashed", "");
        adjustEvent.addCallbackParameter("user_status", "Guest");
        adjustEvent.addCallbackParameter("item_category", new JSONArray().put(simOrder.getPlan().getMetaDataCategoryName()).toString());
        adjustEvent.addCallbackParameter("content_type", "product");
        adjustEvent.addCallbackParameter("quantity", new JSONArray().put(1).toString());
        adjustEvent.addCallbackParameter("plan_status", new JSONArray().put("new").toString());
        adjustEvent.addCallbackParameter("currency", "BHD");
        adjustEvent.addCallbackParameter("value", amount);

        Adjust.trackEvent(adjustEvent);
    }

    private void onPromoCodeClicked() {
        new BottomSheetDialogApc(this).display(new BottomSheetDialogApc.IBottomSheetDialogApc() {
            @Override
            public void onDismissed() {
                // The keyboard is hidden 300 ms after the sheet closes, posted on the main looper.
                new Handler(Looper.getMainLooper()).postDelayed(() -> Environment.hideSoftKeyboard(ActivityEkyc2OrderSummary.this, findViewById(R.id.viewPromoCode)), 300);
            }

            @Override
            public void onApplyCode(String promoCode, Ekyc3DataHandler.IDataListener listener) {
                // The handler applies the code for this session. Its errors are passed to the
                // sheet's listener and are not shown by onError here.
                Ekyc3DataHandler.getInstance().applyApcCode(sessionID, promoCode, ActivityEkyc2OrderSummary.this, listener);
            }

            @Override
            public void onCodeApplied(final String promoCode, final BigDecimal discount) {
                // After a code is applied, the summary is reloaded so the discount rows and total
                // update. The expired-number check runs again.
                getOrderSummary((orderSummaryResult) -> {
                    fillOrderSummary(orderSummaryResult);
                    if (orderSummaryResult.isExpiredNumber()) onNumberExpired(simOrder.getPlan().getPlanPartCode(), orderSummaryResult.planCartId);
                });
            }
        });
    }

    private void onNumberExpired(String planPartCode, String planCartId) {
        // Shown as a modal: cancelling finishes the activity, so the order cannot go on with an
        // expired number.
        new BottomSheetExpiredNumber(this).displayModal(new BottomSheetExpiredNumber.ISheetExpiredNumber() {
            @Override
            public void onSelectNewNumber() {
                // The number picker opens in EXPIRED mode for a postpaid line, starting from the
                // current number. Dismissing it also finishes the activity.
                new BottomSheetDialogOtherNumbers(ActivityEkyc2OrderSummary.this, BottomSheetDialogOtherNumbers.Mode.EXPIRED).display(SimOrder.LineType.POSTPAID, simOrder.getSelectedNumber(), new BottomSheetDialogOtherNumbers.IBottomSheetDialogOthernumbers() {
                    @Override
                    public void onDismiss() {
                        finish();
                    }

                    @Override
                    public void onTermsAndConditions() {
                        openTermsAndConditions();
                    }

                    @Override
                    public void onContinue(String number, String numberDuration, String numberCategoryName, String numberCategoryId) {
                        // The order is changed only after the server confirms the reservation. A
                        // failed reservation shows an error and finishes the activity.
                        reserveNumber(planCartId, number, () -> {
                            simOrder.setSelectedNumber(number);
                            simOrder.setSelectedNumberDuration(numberDuration);
                            simOrder.setSelectedNumberCategoryId(numberCategoryId);
                            simOrder.setSelectedNumberCategory(numberCategoryName);
                            // The updated order is saved to the session on a background thread
                            // with the ORDER_SUMMARY state, while the summary reload starts in
                            // parallel.
                            new Thread(() -> DataAccess.getInstance().saveEkyc2SimOrderSession(simOrder.toJSONString(SimOrder.State.ORDER_SUMMARY))).start();
                            getOrderSummary((result) -> fillOrderSummary(result));
                        });
                    }

                    @Override
                    public void onLoadOtherNumbers(String searchKey, IOtherNumbersListener listener) {
                        // Searches reuse the expired plan's part code.
                        loadOtherNumbers(planPartCode, searchKey, listener);
                    }
                });
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }

    private void reserveNumber(String planCartId, String simNumber, IResultListener listener) {
        displayLoading();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().reserveEkyc2NewNumberNative(sessionID, simNumber, planCartId);
            handler.post(() -> {
                hideLoading();
                // The listener is called only on success; a consumed or failed result never
                // reaches it.
                if (preProcessResult(dataResult)) return;
                else if (dataResult.failed()) displayErrorDialog(R.string.err_ekyc_reservefailed, () -> finish());
                else listener.onSuccess();
            });
        }).start();
    }

    private void loadOtherNumbers(final String planPartCode, final String searchKey, final IOtherNumbersListener listener) {
        new Thread(() -> {
            // The search uses the order's own session id and passes true as the last flag.
            DataResult dataResult = DataAccess.getInstance().getEkyc2NumberSelectionNative(simOrder.getSessionID(), planPartCode, searchKey, true);
            handler.post(() -> {
                if (listener != null) {
                    // Loading is ended before preProcessResult, so the picker stops its spinner
                    // even when the result is consumed.
                    listener.onDoneLoading();
                    if (preProcessResult(dataResult)) return;
                    if (dataResult.succeeded() && dataResult.hasValidData(ParseProvider.Ekyc2OtherNumbers.class)) {
                        ParseProvider.Ekyc2OtherNumbers response = (ParseProvider.Ekyc2OtherNumbers) dataResult.getData();
                        listener.onNumbersReturned(response.mapNumbers, response.mapVanity, response.mapVanityKeyMapping, response.mapVanitySorting, response.mapVanityPrices, response.isPrepaid);
                    } else listener.onNumbersReturned(new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), false);
                }
            });
        }).start();
    }

    private final OnSingleClickListener clickListenerRemovePromoCode = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onRemovePromoCodeClicked();
        }
    };

    private void onRemovePromoCodeClicked() {
        // Errors from removing the code are ignored, and the current summary stays on screen.
        Ekyc3DataHandler.getInstance().removeApc(sessionID, this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object data) {
                getOrderSummary((result) -> {
                    fillOrderSummary(result);
                    if (result.isExpiredNumber()) onNumberExpired(simOrder.getPlan().getPlanPartCode(), result.planCartId);
                });
                // The apply prompt is shown at once. The reload started above redraws again when
                // its result arrives.
                displayPromoCode(llOrderContent.findViewById(R.id.viewPromoCode), false);
            }

            @Override
            public void onError(DataResult dataResult) {}

            @Override
            public void onError() {}
        });
    }

    private final OnSingleClickListener clickListenerPromoCode = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onPromoCodeClicked();
        }
    };

    private final OnSingleClickListener clickListenerPayNow = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            // When contracts must be accepted, payment starts only after the acceptance sheet
            // confirms, with the cart's confirm description.
            if (acceptContractsNeeded) new SheetContractAccept(ActivityEkyc2OrderSummary.this).display(cart != null ? cart.traConfirmDescription : null, () -> payNowClicked());
            else payNowClicked();
        }
    };

    private final OnSingleClickListener clickListenerContractSummary = new OnSingleClickListener() {
        @Override
        public void onPerformClick(final View view) {
            displayContractSummarySheet();
        }
    };

    private void payNowClicked() {
        // Checkout events go out each time Pay Now is confirmed, before a payment method is
        // chosen.
        ecomSegmentCheckoutStarted();
        adjustEventCheckoutStarted(simOrder.getTotalAmountToPay());
        showSheetPaymentMethodSelector(EoaDataHandler.getInstance().getSelectedPaymentMethod(), (paymentMethod) -> {
            ecomSegmentCheckoutComplete("3", "Payment Method", paymentMethod);
            // Choosing a method clears the previous transaction id and the button tag and
            // listener. A stale id from an earlier attempt therefore cannot be confirmed by the
            // cancel handler or the button listener.
            simOrder.setPaymentOption(paymentMethod);
            transactionId = null;
            btnBenefitPay.setTag(null);
            btnBenefitPay.setListener(null);
            payNowWithMethod(paymentMethod);
        });
        Analytics.with(this).track("EKYC - Pay Now Clicked");
    }

    private void termsOfUseClicked() {
        new Thread(() -> {
            // The profile is read on a background thread. The page to open is chosen on the
            // handler, and the "ar" language selects the Arabic address.
            VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
            handler.post(() -> openExternal(profile.getLocaleLanguage().equals("ar") ? "https://www.stc.com.bh/ar/content/terms-and-condition" : "https://www.stc.com.bh/content/terms-and-condition"));
        }).start();
    }

    private void privacyClicked() {
        new Thread(() -> {
            // Same language choice, but the privacy page opens in an in-app webview titled with
            // the terms and conditions string.
            VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
            handler.post(() -> openWebview(profile.getLocaleLanguage().equals("ar") ? "https://www.stc.com.bh/ar/content/privacy-policy" : "https://www.stc.com.bh/content/privacy-policy", getResources().getString(R.string.settings_about_termsconditions)));
        }).start();
    }
}
