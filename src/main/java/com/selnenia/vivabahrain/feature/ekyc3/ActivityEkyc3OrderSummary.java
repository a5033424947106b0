/*
 * Shows the order summary for a guest buying a device, with an optional plan, and drives payment
 * and post-purchase tracking. On creation the summary rows are drawn once with no prices and then
 * redrawn after Ekyc3DataHandler returns the priced summary, which is kept in orderSummary and
 * read later by the payment, receipt and analytics code. The chosen payment method is submitted
 * through Ekyc3DataHandler for card or click-to-pay web views, STC Pay and BenefitPay, or through
 * DataAccess for Samsung Pay. The resulting transaction ID is stored on the shared deviceOrder. A
 * successful payment opens the receipt screen after Segment and Adjust purchase events are sent,
 * and promo code apply and remove both trigger a fresh summary load.
 */
package com.selnenia.vivabahrain.feature.ekyc3;

import android.content.Intent;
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
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc3.base.Ekyc3ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.promocodes.element.BottomSheetDialogApc;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.foo.benefitinapp.listener.BenefitInAppButtonListener;
import mobi.foo.benefitinapp.utils.BenefitInAppButton;

import org.json.JSONArray;

/**
 * Guest device-flow checkout screen; most payment plumbing (web view, wallets, status polling)
 * comes from Ekyc3ActivityBase and this class supplies the order-specific calls and data.
 */
public class ActivityEkyc3OrderSummary extends Ekyc3ActivityBase {
    /**
     * Container whose children are rebuilt by fillOrderSummary; its last two children from the
     * layout are the promo code input and a divider, which are kept across rebuilds.
     */
    protected LinearLayout llOrderContent;
    /**
     * Null until loadOrderSummary succeeds; every price, payment amount and analytics amount
     * checks it for null and falls back to "-", zero or an error dialog.
     */
    protected ParseProvider.Ekyc3OrderSummaryResult orderSummary = null;
    /**
     * Its tag is read as the BenefitPay transaction ID by the button listener and by the cancel
     * handler; payNowClicked clears it before each new attempt.
     */
    protected BenefitInAppButton btnBenefitPay = null;
    /**
     * Only reset to null when a payment method is picked; the transaction ID used for payment is
     * kept on deviceOrder instead.
     */
    protected String transactionId = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc3_ordersummary;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc_ordersummary_title;
    }

    @Override
    protected int getCurrentStep() {
        return 8;
    }

    @Override
    protected void onPostCreate() {
        // Views must be looked up before initialize, which uses llOrderContent and btnBenefitPay
        // through fillOrderSummary.
        loadComponents();


        initialize();
    }

    @Override
    protected Ekyc2ActivityBase.Flow getFlow() {
        // Fixes the flow to the guest device purchase, which the base class uses to pick its
        // behaviour.
        return Ekyc2ActivityBase.Flow.GUEST_DEVICE;
    }

    @Override
    public <T> void onError(DataResult dataResult, Class<T> className, String apiName) {
        // promo code errors are handled by the promo code sheet itself
        if (!preProcessResult(dataResult) && !apiName.equalsIgnoreCase("applyApcCode") && dataResult.failed()) {
            // API errors show the server's error; any other failure shows a generic dialog from
            // the result. Both are given finish as their callback. Results handled by
            // preProcessResult, and results that did not fail, show nothing here.
            if (dataResult.failedWithApiError())
                displayApiError(dataResult.getApiError(), this::finish);
            else
                displayErrorDialog(dataResult, this::finish);
        }
    }

    @Override
    protected void doSubmitPayPlatformPayment() {
        // The method code sent to the server is "benefit_pay" only for BENEFITPAY; every other
        // wallet type, STC Pay included, is sent as "stc_pay".
        Ekyc3DataHandler.getInstance().submitPayment(sessionID,
                selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY) ? "benefit_pay" : "stc_pay",
                deviceOrder, this, new Ekyc3DataHandler.IDataListener() {
                    @Override
                    public void onSuccess(Object data) {
                        // On success the server data is the transaction ID string, stored on the
                        // shared order before either wallet is opened.
                        deviceOrder.setTransactionID((String) data);

                        // STC Pay needs the summary total; if the summary never loaded, the
                        // payment stops with a generic error instead of opening the wallet with no
                        // amount.
                        if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.STC_PAY)) {
                            BigDecimal amountToPay = getPayPlatformAmountToPay();
                            if (amountToPay == null) {
                                displayErrorDialog(R.string.err_generic);
                                return;
                            }

                            onPaymentWithBrasaFen((String) data, amountToPay);
                        } else if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY)) {
                            // BenefitPay is started with this screen's button and the shared
                            // listener, which later reads the transaction ID back from the
                            // button's tag.
                            onPaymentWithBenefitPay(btnBenefitPay, (String) data, benefitInAppButtonListener);
                        }
                    }

                    @Override
                    public void onError(DataResult dataResult) {
                        // Both failure callbacks only report to Segment; a missing or unparsable
                        // response is reported as RESPONSE_DATA_OBJECT_INVALID.
                        onSubmitPaymentFailureForSegment(dataResult);
                    }

                    @Override
                    public void onError() {
                        onSubmitPaymentFailureForSegment(new DataResult(DataResult.DATACODE.RESPONSE_DATA_OBJECT_INVALID));
                    }
                });
    }

    @Override
    protected void onPaymentWithBenefitPaySucceeded(String transactionId) {
        // The second argument tells the server how BenefitPay ended: 0 for success, 1 for failure
        // or cancellation.
        confirmPaymentWithBenefitPay(transactionId, 0);
    }

    @Override
    protected void onPaymentWithBenefitPayFailed(String transactionId, String errorMessage) {
        // The SDK's error message is not forwarded; the server is only told the payment failed.
        confirmPaymentWithBenefitPay(transactionId, 1);
    }

    @Override
    protected void onPaymentWithBenefitPayCancelled() {
        // Cancellation gives no transaction ID, so the one held in the button's tag is used. If
        // the tag is not a String, for example after payNowClicked cleared it, nothing is
        // confirmed.
        if (btnBenefitPay.getTag() instanceof String)
            confirmPaymentWithBenefitPay((String) btnBenefitPay.getTag(), 1);
    }

    @Override
    protected void submitPayment(String paymentMethodCode) {

        PaymentMethod.Type paymentMethodType;
        // Maps the server-side method code to a local type for selectedPaymentMethod. Any
        // unrecognised code falls to DEBIT, yet the raw code, not the type, is what gets sent to
        // submitPayment below.
        switch (paymentMethodCode) {
            case "credit_card":
                paymentMethodType = PaymentMethod.Type.CREDIT;
            {
                break;
            }
            case "debit_card":
            {
                paymentMethodType = PaymentMethod.Type.DEBIT;
                break;
            }
            case "click_to_pay":
            {
                paymentMethodType = PaymentMethod.Type.CTP;
                break;
            }
            default:
            {
                paymentMethodType = PaymentMethod.Type.DEBIT;
                break;
            }
        }
        // Replaces the previous selection so later success, failure and analytics code sees the
        // method actually submitted.
        selectedPaymentMethod = new PaymentMethod(paymentMethodType);


        // The server returns the payment form plus redirect and cancel URLs; the base class's web
        // view uses those URLs to tell success from cancellation.
        Ekyc3DataHandler.getInstance().submitPayment(sessionID, paymentMethodCode, deviceOrder, this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object data) {
                ParseProvider.OrderPaymentResult paymentResult = (ParseProvider.OrderPaymentResult) data;
                // Stored before the web view opens so the later payment status check can refer to
                // this transaction.
                deviceOrder.setTransactionID(paymentResult.transactionID);
                openPaymentWebView(paymentResult.paymentForm, paymentResult.redirectUrl, paymentResult.cancelUrl);
            }

            @Override
            public void onError(DataResult dataResult) {
                onSubmitPaymentFailureForSegment(dataResult);
            }

            @Override
            public void onError() {
                onSubmitPaymentFailureForSegment(new DataResult(DataResult.DATACODE.RESPONSE_DATA_OBJECT_INVALID));
            }
        });
    }

    @Override
    protected void openBillConfirmation(Object paymentStatus, HashMap<String, String> params) {
        // Called by the base class once payment status reports success; the status object is
        // assumed to be an OrderPaymentStatusResult.
        ParseProvider.OrderPaymentStatusResult result = (ParseProvider.OrderPaymentStatusResult) paymentStatus;

        // If the server date cannot be reformatted, the raw transactionDate string is shown on the
        // receipt instead.
        String receiptDateTime = Environment.getOrderTransactionDateTime(result.transactionDate);
        if (receiptDateTime == null)
            receiptDateTime = result.transactionDate;

        Intent intent = new Intent(this, ActivityEkyc3Receipt.class);
        intent.putExtra("DATE_TIME", receiptDateTime);
        intent.putExtra("ORDER_ID", result.orderID);
        intent.putExtra("SELECTED_NUMBER", result.selectedNumber);

        // The amount prefers the server's transaction amount, then the summary total formatted to
        // two places, then the summary's raw total string if formatting throws, and "-" when no
        // summary exists.
        if (result.transactionAmount != null) {
            intent.putExtra("TRANSACTION_AMOUNT", result.transactionAmount);
        } else if (orderSummary != null) {
            String price = orderSummary.totalPriceStr;
            try {
                price = Environment.formatBigDecimal(orderSummary.totalPrice, 2).toPlainString();
            } catch (Exception ignored) {
            }
            intent.putExtra("TRANSACTION_AMOUNT", price);
        } else {
            intent.putExtra("TRANSACTION_AMOUNT", "-");
        }

        // Upfront, delivery and plan price extras are only added when the summary is loaded; plan
        // price also needs a selected plan, matching the rows fillOrderSummary shows.
        if (orderSummary != null)
            intent.putExtra("TOTAL_UPFRONT", Environment.formatBigDecimal(orderSummary.deviceUpfront, 2).toPlainString());
        BigDecimal apcDiscount = Ekyc3DataHandler.getInstance().getPromoCodeDiscount();
        // The promo discount extra is added only for a positive discount, so a zero discount
        // leaves the receipt without that row.
        if (apcDiscount.doubleValue() > 0.0)
            intent.putExtra("PROMO_CODE_DISCOUNT", Environment.formatBigDecimal(apcDiscount, 2).toPlainString());
        if (orderSummary != null)
            intent.putExtra("DELIVERY", Environment.formatBigDecimal(orderSummary.deliveryPrice, 2).toPlainString());
        if (deviceOrder.getSelectedPlan() != null && orderSummary != null)
            intent.putExtra("PLAN_PRICE", Environment.formatBigDecimal(orderSummary.planPrice, 2).toPlainString());

        // Analytics run before the session reset and navigation. Revenue and discount become zero
        // if the summary never loaded.
        ecomSegmentDeviceOrderCompleted(result.orderID,
                orderSummary != null ? orderSummary.totalPrice : BigDecimal.ZERO,
                orderSummary != null ? orderSummary.deviceDiscount : BigDecimal.ZERO,
                Ekyc3DataHandler.getInstance().getPromoCode());

        adjustEventPurchase(result.orderID, orderSummary != null ? orderSummary.totalPrice : BigDecimal.ZERO);

        // The order session is reset before moving to the receipt step, which still receives
        // deviceOrder.
        resetEkycSessionOrder();
        openEkyc3ActivityStep(intent, deviceOrder, 2118);
    }

    @Override
    protected void onPaymentCancelled(HashMap<String, String> params) {
        super.onPaymentCancelled(params);
    }

    @Override
    protected void onPaymentFailed(HashMap<String, String> params) {
        // Reported to Segment first, then the base class handles the failed payment as usual.
        segmentPaymentOrderFailed(getErrorForSegment(params));
        super.onPaymentFailed(params);
    }

    @Override
    protected boolean processPaymentStatusFailure(DataResult dataResult, HashMap<String, String> params) {
        // Reports the failure, then returns the base class's decision unchanged.
        segmentPaymentOrderFailed(getErrorForSegment(dataResult));
        return super.processPaymentStatusFailure(dataResult, params);
    }

    @Override
    protected void onSubmitPaymentFailureForSegment(DataResult dataResult) {
        segmentPaymentOrderFailed(getErrorForSegment(dataResult));
    }

    @Override
    protected void onConfirmBenefitPayFailedForSegment(String transactionId, int benefitPayFailed, DataResult dataResult) {
        segmentPaymentOrderFailed(getErrorForSegment(dataResult));
    }

    @Override
    protected void payWithSamsungPay() {
        // Samsung Pay needs the total amount up front, so it is refused with a generic error until
        // the summary has loaded.
        if (orderSummary == null) {
            displayErrorDialog(R.string.err_generic);
            return;
        }
        super.payWithSamsungPay();
        openSamsungPay(orderSummary.totalPrice.doubleValue());
    }

    @Override
    protected DataResult submitSamsungPay(String paymentCredential, String amount) {
        // Runs the Samsung Pay order call directly and returns a DataResult, unlike the
        // listener-based calls elsewhere. A failed result is returned as is.
        DataResult result = DataAccess.getInstance().samsungPayEkyc3OrderNative(sessionID, deviceOrder, paymentCredential);
        if (result.failed())
            return result;

        // Success without a String payload counts as a generic error, since the payload must be
        // the transaction ID.
        if (!result.hasValidData(String.class))
            return new DataResult(DataResult.DATACODE.ERROR);

        deviceOrder.setTransactionID((String) result.getData());

        // After storing the transaction ID, the payment status is fetched with empty parameters
        // and that result becomes this method's result.
        return getPaymentStatus(new HashMap<>());
    }

    private void loadComponents() {
        llOrderContent = findViewById(R.id.llOrderContent);
        btnBenefitPay = findViewById(R.id.btnBenefitPay);
        // The listener is attached at load; payNowClicked detaches it again before each payment
        // attempt.
        btnBenefitPay.setListener(benefitInAppButtonListener);
    }

    protected void initialize() {
        findViewById(R.id.txtPayNow).setOnClickListener(clickListenerPayNow);

        final TextView txtTerms = findViewById(R.id.txtTerms);
        // Hidden here; fillOrderSummary makes it visible on its first call just below.
        txtTerms.setVisibility(View.GONE);
        setTextViewHTML(txtTerms,
                getString(R.string.ekyc2_ordersummary_terms), url -> {
                    // Any link whose URL contains "termsandconditions" opens the terms page; every
                    // other link in the text opens the privacy page.
                    if (url.contains("termsandconditions"))
                        termsOfUseClicked();
                    else
                        privacyClicked();
                });

        // Draws the rows that need no prices (plan, device, number) right away, with "-" as the
        // total, while the summary loads.
        fillOrderSummary(null);
        // fillOrderSummary(null) ends by showing the promo code view, so it is hidden again until
        // real prices arrive and the next fillOrderSummary call shows it.
        llOrderContent.findViewById(R.id.viewPromoCode).setVisibility(View.GONE);
        loadOrderSummary();
    }

    /**
     * The parameter shadows the orderSummary field; a null argument draws the unpriced layout.
     * Rows are added in a fixed order: plan, contract duration, device, number, upfront, device
     * discount, promo discount, plan price, delivery, VAT, then promo input and divider.
     */
    protected void fillOrderSummary(ParseProvider.Ekyc3OrderSummaryResult orderSummary) {

        final TextView txtTerms = findViewById(R.id.txtTerms);
        // A non-empty disclaimer on the order replaces the terms text, and its links open
        // externally instead of going to the terms or privacy handlers.
        if (deviceOrder.getDisclaimer() != null && !deviceOrder.getDisclaimer().isEmpty()) {

            setTextViewHTML(txtTerms, deviceOrder.getDisclaimer(), this::openExternal);

        }
        txtTerms.setVisibility(View.VISIBLE);

        // keep only the last two children (promo code input and divider), re-added at the end
        int childCount = llOrderContent.getChildCount();
        // With fewer than two children the loop does nothing and the lookups below return null.
        // Because promo input and divider are re-added last, each later call finds them again in
        // the last two places.
        for (int i = 0; i < childCount - 2; i++) {
            llOrderContent.removeViewAt(0);
        }

        View promoCodeInput = llOrderContent.getChildAt(0);
        View divider = llOrderContent.getChildAt(1);
        // The two saved views are detached here so they can be appended again after the rebuilt
        // rows.
        llOrderContent.removeAllViews();

        if (deviceOrder.getSelectedPlan() != null) {
            String planDetails = deviceOrder.getSelectedPlan().getName();
            View vivaOrder = getOrderView(getString(R.string.ekyc_ordersummary_plan), planDetails);
            llOrderContent.addView(vivaOrder);

            // Only postpaid plans carry a contract duration, shown as its own row under the plan
            // name.
            if (deviceOrder.getSelectedPlan() instanceof SimPostpaidPlan) {
                String planDuration = String.format(getString(R.string.ekyc3_ordersummary_plan_duration_value), ((SimPostpaidPlan) deviceOrder.getSelectedPlan()).getContractDuration());
                View contractDuration = getOrderView(getString(R.string.ekyc3_ordersummary_plan_duration), planDuration);
                llOrderContent.addView(contractDuration);
            }
        }

        // The device row is always shown and assumes a selected device exists.
        View deviceView = getOrderView(getString(R.string.ekyc3_ordersummary_device), this.deviceOrder.getSelectedDevice().getName());
        llOrderContent.addView(deviceView);

        if (this.deviceOrder.getSelectedNumber() != null) {
            String contractDuration = null;
            // A duration that is null, empty or "0" leaves contractDuration null, which
            // getNumberOrderView shows as the no-contract text.
            if (this.deviceOrder.getSelectedNumberDuration() != null && !this.deviceOrder.getSelectedNumberDuration().isEmpty() && !this.deviceOrder.getSelectedNumberDuration().equalsIgnoreCase("0"))
                contractDuration = String.format(getString(R.string.ekyc2_ordersummary_number_contractduration), this.deviceOrder.getSelectedNumberDuration());
            View number = getNumberOrderView(getString(R.string.ekyc2_ordersummary_number), contractDuration, this.deviceOrder.getSelectedNumber());
            llOrderContent.addView(number);
        }
        if (orderSummary != null) {
            // Upfront is formatted to two places with " BHD" after it; its info icon opens a
            // dialog explaining the total upfront.
            View totalUpfront = getOrderView(getString(R.string.ekyc3_ordersummary_totalupfront), Environment.formatBigDecimal(orderSummary.deviceUpfront, 2).toPlainString() + " BHD");
            totalUpfront.findViewById(R.id.ivOrderTitleInfo).setVisibility(View.VISIBLE);
            totalUpfront.findViewById(R.id.ivOrderTitleInfo).setOnClickListener(v -> displaySTCDialog(R.string.ekyc3_cart_summary_totalupfront,
                    R.string.ekyc3_cart_summary_totalupfront_info,
                    R.string.generic_ok));
            llOrderContent.addView(totalUpfront);
        }

        // A device discount row appears only when the discount is present and above zero; its info
        // icon is hidden.
        if (orderSummary != null && orderSummary.deviceDiscount != null && orderSummary.deviceDiscount.doubleValue() > 0.0) {
            View deviceDiscount = getOrderView(getString(R.string.ekyc3_ordersummary_discount), Environment.formatBigDecimal(orderSummary.deviceDiscount, 2).toPlainString() + " BHD");
            deviceDiscount.findViewById(R.id.ivOrderTitleInfo).setVisibility(View.GONE);
            llOrderContent.addView(deviceDiscount);
        }


        // The promo discount comes from the shared handler, not from the summary, so it can show
        // even in the unpriced first draw.
        BigDecimal apcDiscount = Ekyc3DataHandler.getInstance().getPromoCodeDiscount();
        if (apcDiscount != null && apcDiscount.doubleValue() > 0.0) {
            View promoCodeDiscount = getPromoCodeView(apcDiscount);
            llOrderContent.addView(promoCodeDiscount);
        }

        //plan price
        if (orderSummary != null && deviceOrder.getSelectedPlan() != null) {
            // The plan price passes through Environment.getAmountWithVat before display, which is
            // why its row carries the VAT-inclusive subtitle.
            View planPrice = getPlanPriceView(Environment.getAmountWithVat(orderSummary.planPrice));
            llOrderContent.addView(planPrice);
        }

        //delivery
        if (orderSummary != null && deviceOrder.getDeliveryMethod() != null) {
            // Both the server's price string and the decimal are passed so the row can fall back
            // to the string if the decimal cannot be used.
            View deliveryPrice = getDeliveryPriceView(orderSummary.deliveryPriceStr, orderSummary.deliveryPrice);
            llOrderContent.addView(deliveryPrice);
        }

        //vat added
        if (orderSummary != null) {
            View vatAdded = getVatView(orderSummary.vat);
            llOrderContent.addView(vatAdded);
        }

        // Re-appended last so the promo code input always follows the price rows.
        llOrderContent.addView(promoCodeInput);
        llOrderContent.addView(divider);

        ((TextView) findViewById(R.id.txtTotalAmount)).setText(getString(R.string.ekyc2_ordersummary_total).toUpperCase());
        // The total prefers the decimal formatted to two places; if formatting throws, the
        // server's raw string stays.
        if (orderSummary != null) {
            String price = orderSummary.totalPriceStr;
            try {
                price = Environment.formatBigDecimal(orderSummary.totalPrice, 2).toPlainString();
            } catch (Exception ignored) {
            }
            ((TextView) findViewById(R.id.txtAmountValue)).setText(price);
        } else {
            ((TextView) findViewById(R.id.txtAmountValue)).setText("-");
        }

        // Shows the applied or not-applied promo state depending on whether the handler holds a
        // promo code.
        displayPromoCode(llOrderContent.findViewById(R.id.viewPromoCode), Ekyc3DataHandler.getInstance().getPromoCode() != null);
    }

    /**
     * Shared by the summary request and the delivery row title.
     */
    protected SimDeliveryMethod getDeliveryMethod() {
        return deviceOrder.getDeliveryMethod();
    }

    private void loadOrderSummary() {
        // Called at start, after a promo code is applied and after one is removed; each success
        // redraws the whole summary.
        Ekyc3DataHandler.getInstance().loadOrderSummary(sessionID, getDeliveryMethod(), this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object data) {
                // Stored before tracking and redrawing, since segmentOrderSumamry reads the field,
                // not the argument.
                orderSummary = (ParseProvider.Ekyc3OrderSummaryResult) data;
                segmentOrderSumamry();
                fillOrderSummary(orderSummary);
            }

            // Both error callbacks do nothing, leaving the previous or unpriced summary on screen.
            @Override
            public void onError(DataResult dataResult) {

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Promo discount row: pink value with a leading "- BD " and three decimal places, unlike the
     * two used by the other price rows.
     */
    protected View getPromoCodeView(BigDecimal value) {
        View orderView = getLayoutInflater().inflate(R.layout.item_ekyc3_cart_details_2, null);
        ((TextView) orderView.findViewById(R.id.txtDetailsTitle)).setText(R.string.apc_title);
        ((TextView) orderView.findViewById(R.id.txtDetailsValue)).setText("- BD " + Environment.formatBigDecimal(value, 3).toPlainString());
        ((TextView) orderView.findViewById(R.id.txtDetailsValue)).setTextColor(ContextCompat.getColor(this, R.color.colorpink));
        orderView.findViewById(R.id.ivDetailsInfo).setVisibility(View.GONE);
        orderView.findViewById(R.id.txtDetailsSubTitle).setVisibility(View.GONE);
        return orderView;
    }

    /**
     * Shared row builder for label and value; the subtitle starts hidden and callers that need it
     * turn it on.
     */
    protected View getOrderView(String label, String value) {
        View orderView = getLayoutInflater().inflate(R.layout.item_ekyc2_ordersummary, null);
        ((TextView) orderView.findViewById(R.id.txtOrderTitle)).setText(label);
        ((TextView) orderView.findViewById(R.id.txtOrderValue)).setText(value);
        orderView.findViewById(R.id.txtOrderSubTitle).setVisibility(View.GONE);
        return orderView;
    }

    /**
     * Number row: the subtitle always shows, either the given contract text or the no-contract
     * string.
     */
    private View getNumberOrderView(String label, String subLabel, String number) {
        View numberView = getLayoutInflater().inflate(R.layout.item_ekyc2_ordersummary_number, null);
        ((TextView) numberView.findViewById(R.id.txtOrderTitle)).setText(label);
        ((TextView) numberView.findViewById(R.id.txtOrderValue)).setText(number);
        numberView.findViewById(R.id.txtOrderSubTitle).setVisibility(View.VISIBLE);
        if (subLabel != null)
            ((TextView) numberView.findViewById(R.id.txtOrderSubTitle)).setText(subLabel);
        else
            ((TextView) numberView.findViewById(R.id.txtOrderSubTitle)).setText(R.string.ekyc2_nocontract);
        // The number category badge appears only when the handler holds a category; its icon and
        // background tint are picked by category ID.
        if (Ekyc3DataHandler.getInstance().getPlanNumberCategory() != null) {
            View vanityContainer = numberView.findViewById(R.id.clVanityContainer);
            vanityContainer.setVisibility(View.VISIBLE);
            ((ImageView) vanityContainer.findViewById(R.id.ivVanity)).setImageResource(getVanityIconSelected(Ekyc3DataHandler.getInstance().getPlanNumberCategoryId()));
            ((TextView) vanityContainer.findViewById(R.id.txtVanity)).setText(Ekyc3DataHandler.getInstance().getPlanNumberCategory());
            vanityContainer.findViewById(R.id.clVanity).getBackground().setColorFilter(getResources().getColor(getVanityBgSelected(Ekyc3DataHandler.getInstance().getPlanNumberCategoryId())), PorterDuff.Mode.SRC_ATOP);
            // Tapping the badge only shows an explanatory dialog.
            vanityContainer.setOnClickListener(v -> displaySTCDialog(R.string.ekyc2_numbers_number_vanity_dialog_title,
                    R.string.ekyc2_numbers_number_vanity_dialog_message,
                    R.string.continue_btn));
        }

        return numberView;
    }

    protected View getPlanPriceView(BigDecimal bigDecimal) {
        // A value of exactly zero shows the free label instead of an amount; any other value shows
        // "BHD " plus two decimals.
        String priceStr = bigDecimal.doubleValue() == 0.0 ? getString(R.string.ekyc_deliverymethods_free) : "BHD " + Environment.formatBigDecimal(bigDecimal, 2).toPlainString();
        View planPriceView = getOrderView(getString(R.string.ekyc_ordersummary_planprice), priceStr);
        ((TextView) planPriceView.findViewById(R.id.txtOrderSubTitle)).setText(R.string.eoa_vat_inclusive_small);
        planPriceView.findViewById(R.id.txtOrderSubTitle).setVisibility(View.VISIBLE);
        return planPriceView;
    }

    protected View getDeliveryPriceView(String price, BigDecimal bigDecimal) {
        String priceStr = price;
        try {
            // If bigDecimal is null, doubleValue throws and the catch keeps the server's price
            // string as the value.
            if (bigDecimal.doubleValue() == 0.0)
                priceStr = getString(R.string.ekyc_deliverymethods_free);
            else
                priceStr = "BHD " + Environment.formatBigDecimal(bigDecimal, 2).toPlainString();
        } catch (Exception ignored) {
        }

        // The row's label is the delivery method's own title, so getDeliveryMethod must not return
        // null here; the caller checks this first.
        return getOrderView(getDeliveryMethod().getTitle(), priceStr);
    }

    protected View getVatView(BigDecimal bigDecimal) {
        // Always shown as an amount, so zero VAT reads as a zero amount rather than free.
        String priceStr = "BHD " + Environment.formatBigDecimal(bigDecimal, 2).toPlainString();
        return getOrderView(getString(R.string.ekyc2_ordersummary_vat), priceStr);
    }

    /**
     * Makes the promo area visible and then exactly one of its two states.
     */
    protected void displayPromoCode(View promoCodeView, boolean isPromoCodeApplied) {
        promoCodeView.setVisibility(View.VISIBLE);

        View viewCartApcApplied = promoCodeView.findViewById(R.id.viewCartApcApplied);
        View viewCartApc = promoCodeView.findViewById(R.id.viewCartApc);

        // Both states are hidden first so a redraw never leaves the old state showing alongside
        // the new one.
        viewCartApcApplied.setVisibility(View.GONE);
        viewCartApc.setVisibility(View.GONE);

        if (isPromoCodeApplied) {
            viewCartApcApplied.setVisibility(View.VISIBLE);
            // The applied text shows the handler's discount to three decimal places; the remove
            // icon calls onRemovePromoCodeClicked.
            String discount = Environment.formatBigDecimal(Ekyc3DataHandler.getInstance().getPromoCodeDiscount(), 3).toPlainString();
            ((TextView) viewCartApcApplied.findViewById(R.id.txtViewApc)).setText(String.format(getString(R.string.apc_applied_desc), discount));
            viewCartApcApplied.findViewById(R.id.ivViewApc).setOnClickListener(clickListenerRemovePromoCode);
        } else {
            viewCartApc.setVisibility(View.VISIBLE);
            viewCartApc.setOnClickListener(clickListenerPromoCode);
        }
    }

    /**
     * Amount for STC Pay and BenefitPay; null before the summary loads, which callers turn into a
     * generic error.
     */
    protected BigDecimal getPayPlatformAmountToPay() {
        return orderSummary != null ? orderSummary.totalPrice : null;
    }

    /**
     * The server answers with a code, and only 1 or 2 count as success and take the normal success
     * path; any other code shows a payment error dialog.
     */
    protected void confirmPaymentWithBenefitPay(final String transactionID, int benefitPayFailed) {
        Ekyc3DataHandler.getInstance().confirmBenefitPayPayment(sessionID, transactionID, "benefit_pay", benefitPayFailed, deviceOrder, this,
                new Ekyc3DataHandler.IDataListener() {
                    @Override
                    public void onSuccess(Object data) {
                        int benefitPayConfirmResult = (int) data;
                        if (benefitPayConfirmResult == 1 || benefitPayConfirmResult == 2) {
                            onPaymentSucceeded(new HashMap<>());
                        } else {
                            displayErrorDialog(R.string.err_payment_1236);
                        }
                    }

                    @Override
                    public void onError(DataResult dataResult) {
                        // Errors are only reported to Segment here; the activity's onError decides
                        // whether a dialog is shown.
                        onConfirmBenefitPayFailedForSegment(transactionID, benefitPayFailed, dataResult);
                    }

                    @Override
                    public void onError() {
                        onConfirmBenefitPayFailedForSegment(transactionID, benefitPayFailed, new DataResult(DataResult.DATACODE.RESPONSE_DATA_OBJECT_INVALID));
                    }
                });
    }

    /**
     * Parses the raw total string; a null summary, missing string or unparsable text all leave the
     * amount at zero.
     */
    private void segmentPaymentMethod(String paymentMethod) {
        BigDecimal amount = BigDecimal.ZERO;
        try {
            amount = BigDecimal.valueOf(Double.parseDouble(orderSummary.totalPriceStr));
        } catch (Exception ignored) {
        }

        Properties segmentPropertes = new Properties()
                .putValue("user_type", "guest")
                .putValue("payment_option", paymentMethod)
                .putValue("amount", amount.toPlainString());
        Analytics.with(this).track("eAPP - Checkout Payment Selected", segmentPropertes);
    }

    /**
     * Amount prefers the two-place formatted total, then the raw string, then "-" if no summary
     * exists. The payment option comes from EoaDataHandler's selection, which payNowClicked sets.
     */
    protected void segmentPaymentOrderFailed(String error) {
        String amount = "-";
        if (orderSummary != null) {
            amount = orderSummary.totalPriceStr;
            try {
                amount = Environment.formatBigDecimal(orderSummary.totalPrice, 2).toPlainString();
            } catch (Exception ignored) {
            }
        }

        // The product name falls back to "NA" when the order or its device is missing.
        Properties segmentPropertes = new Properties()
                .putValue("user_type", "guest")
                .putValue("payment_option", EoaDataHandler.getInstance().getSelectedPaymentMethod())
                .putValue("amount", amount)
                .putValue("product_name1", deviceOrder != null && deviceOrder.getSelectedDevice() != null ? deviceOrder.getSelectedDevice().getName() : "NA")
                .putValue("failure_message", error);
        Analytics.with(this).track("eAPP - Failed Order / Payment", segmentPropertes);
    }

    /**
     * Sent once per successful summary load, so applying or removing a promo code sends it again.
     */
    protected void segmentOrderSumamry() {
        String amount = "-";
        if (orderSummary != null) {
            amount = orderSummary.totalPriceStr;
            try {
                amount = Environment.formatBigDecimal(orderSummary.totalPrice, 2).toPlainString();
            } catch (Exception ignored) {
            }
        }
        Properties segmentPropertes = new Properties()
                .putValue("user_type", "guest")
                .putValue("amount", amount)
                .putValue("product_name1", deviceOrder!=null && deviceOrder.getSelectedDevice()!=null ? deviceOrder.getSelectedDevice().getName() : "NA");
        Analytics.with(this).track("eAPP - Checkout Order Summary Viewed", segmentPropertes);

        DataAccess.getInstance().writeTrace("GUEST KYC3: eAPP - Checkout Order Summary Viewed");
    }

    protected void ecomSegmentDeviceOrderCompleted(String orderId, BigDecimal revenue, BigDecimal discount, String coupon) {
        try {
            Properties segmentPropertes = getEcomSegmentDeviceOrderCompleted(orderId, revenue, discount, coupon);
            // The full property JSON is traced only when logging is on; any exception while
            // building or tracking is traced instead of thrown.
            if (Environment.LOGGING)
                DataAccess.getInstance().writeTrace("Order Completed" + "\n" + segmentPropertes.toJsonObject().toString());
            Analytics.with(this).track("Order Completed", segmentPropertes);
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }
    }

    /**
     * Builds the Segment "Order Completed" payload. Revenue and discount are skipped when null,
     * and the coupon when null or empty.
     */
    protected Properties getEcomSegmentDeviceOrderCompleted(String orderId, BigDecimal revenue, BigDecimal discount, String coupon) {
        Properties segmentPropertes = new Properties();
        segmentPropertes.putValue("order_id", orderId);
        if (revenue != null)
            segmentPropertes.putValue("value", revenue.doubleValue());
        if (discount != null)
            segmentPropertes.putValue("discount", Environment.formatBigDecimal(discount.stripTrailingZeros(), 1).toPlainString());
        if (coupon != null && !coupon.isEmpty())
            segmentPropertes.putValue("coupon", coupon);
        segmentPropertes.putValue("session_id", sessionID);
        segmentPropertes.putValue("adid", VivaAppClass.adid);
        segmentPropertes.putValue("currency", "BHD");

        // Version joins storage and colour with " - " only when both exist, e.g. storage "256GB"
        // and colour "Black" give "256GB - Black", and colour alone gives "Black".
        String version = deviceOrder.getSelectedStorage() != null ? deviceOrder.getSelectedStorage().getDisplayValue() : "";
        version += deviceOrder.getSelectedColor() != null ? ((deviceOrder.getSelectedStorage() != null ? " - " : "") + deviceOrder.getSelectedColor().getDisplayValue()) : "";

        // With no plan the device is bought outright and the period is "full"; with a plan it is
        // the installment's months as text, or empty if no installment was picked.
        String installmentPeriod = deviceOrder.getSelectedPlan() == null ? "full" : (deviceOrder.getSelectedInstallment() != null ? String.valueOf(deviceOrder.getSelectedInstallment().getPeriodInMonths()) : "");

        double devicePrice = 0.0;
        // Price is the storage retail price for outright purchases and the installment upfront
        // amount with a plan; a missing value leaves 0.0.
        if (deviceOrder.getSelectedPlan() == null) {
            if (deviceOrder.getSelectedStorage() != null && deviceOrder.getSelectedStorage().getRetailPrice() != null)
                devicePrice = deviceOrder.getSelectedStorage().getRetailPrice().doubleValue();
        } else {
            if (deviceOrder.getSelectedInstallment() != null && deviceOrder.getSelectedInstallment().getUpFrontAmount() != null) {
                devicePrice = deviceOrder.getSelectedInstallment().getUpFrontAmount().doubleValue();
            }
        }

        List<Properties.Product> products = new ArrayList<>();

        Properties.Product deviceProduct = getEcomSegmentDeviceProduct("", 0, version, installmentPeriod, deviceOrder.getSelectedPlan() == null ? "full price" : "installment", devicePrice, (deviceOrder.getSelectedPlan() != null ? "new plan" : ""),
                deviceOrder.getSelectedDevice());

        // A plan product is added only when a plan is selected; the SIM type code is null when no
        // SIM card type is set.
        Properties.Product planProduct = deviceOrder.getSelectedPlan() != null ? getEcomSegmentPlanProduct(0,
                deviceOrder.getSimCardType() != null ? deviceOrder.getSimCardType().getEcomSegmentSimTypeCode() : null, deviceOrder.getSelectedPlan()) : null;

        if (deviceProduct != null)
            products.add(deviceProduct);

        if (planProduct != null)
            products.add(planProduct);

        // A failure when attaching products is traced and the payload is still returned without
        // them.
        try {
            segmentPropertes.putProducts(products.toArray(new Properties.Product[0]));
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }

        return segmentPropertes;
    }

    /**
     * Adds the order's product IDs and categories as JSON arrays to Adjust's global callback
     * parameters after the base parameters.
     */
    @Override
    public void setAdjustGlobalCallbackParameters(String username) {
        super.setAdjustGlobalCallbackParameters(username);
        Adjust.addGlobalCallbackParameter("item_id", getAdjustProductsIds());
        Adjust.addGlobalCallbackParameter("item_category", getAdjustProductsCategories());
    }

    /**
     * Same product IDs and categories as the callback parameters, for partner parameters.
     */
    @Override
    public void setAdjustGlobalPartnerParameters(String username, String userType) {
        super.setAdjustGlobalPartnerParameters(username, userType);
        Adjust.addGlobalPartnerParameter("item_id", getAdjustProductsIds());
        Adjust.addGlobalPartnerParameter("item_category", getAdjustProductsCategories());
    }

    private void adjustEventPurchase(String transactionId, BigDecimal totalPrice) {

        // Global parameters, including the transaction ID, are set before the event is built so
        // they apply to it.
        setAdjustGlobalCallbackParameters(vivaProfile.getUsername());
        Adjust.addGlobalCallbackParameter("transaction_id", transactionId);

        setAdjustGlobalPartnerParameters(vivaProfile.getUsername(), "Guest");
        Adjust.addGlobalPartnerParameter("transaction_id", transactionId);

        AdjustEvent event = new AdjustEvent("ADJUST_EVENT_TOKEN");
        // Using the transaction ID as deduplication ID keeps a repeated call for the same order
        // from counting twice.
        event.setDeduplicationId(transactionId);

        // Revenue is set in BHD; the caller passes zero rather than null when no summary exists.
        try {
            event.setRevenue(totalPrice.doubleValue(), "BHD");
        } catch (Exception ignore) {
        }


        // The verification result is only written to the trace log.
        Adjust.verifyAndTrackPlayStorePurchase(event, result -> {
            // result contains the verification result.

            DataAccess.getInstance().writeTrace("Purchase (kyc2) Verification status: " + result.getVerificationStatus());
            DataAccess.getInstance().writeTrace("Purchase (kyc2) code " + result.getCode());
            DataAccess.getInstance().writeTrace("Purchase (kyc2) message " + result.getMessage());
        });


        // Partner and callback parameters carry the same values; the user number is sent both
        // plainly and as a SHA-256 hash, and the email hash is empty.
        event.addPartnerParameter("item_id", getAdjustProductsIds());
        event.addPartnerParameter("transaction_id", transactionId);
        event.addPartnerParameter("item_name", getAdjustProductsNames());
        event.addPartnerParameter("user_id", vivaProfile.getUsername());
        event.addPartnerParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        event.addPartnerParameter("user_email_hashed", "");
        event.addPartnerParameter("user_status", "Guest");
        event.addPartnerParameter("item_category", getAdjustProductsCategories());
        event.addPartnerParameter("content_type", "product");
        event.addPartnerParameter("quantity", getAdjustProductsQuantities());
        event.addPartnerParameter("plan_status", getCheckoutStartedItemStatuses());
        event.addPartnerParameter("currency", "BHD");
        event.addPartnerParameter("value", totalPrice.toPlainString());

        event.addCallbackParameter("item_id", getAdjustProductsIds());
        event.addCallbackParameter("transaction_id", transactionId);
        event.addCallbackParameter("item_name", getAdjustProductsNames());
        event.addCallbackParameter("user_id", vivaProfile.getUsername());
        event.addCallbackParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        event.addCallbackParameter("user_email_hashed", "");
        event.addCallbackParameter("user_status", "Guest");
        event.addCallbackParameter("item_category", getAdjustProductsCategories());
        event.addCallbackParameter("content_type", "product");
        event.addCallbackParameter("quantity", getAdjustProductsQuantities());
        event.addCallbackParameter("plan_status", getCheckoutStartedItemStatuses());
        event.addCallbackParameter("currency", "BHD");
        event.addCallbackParameter("value", totalPrice.toPlainString());

        // Sends the purchase event with everything set above.
        Adjust.trackEvent(event);
    }

    /**
     * Products are listed device first and plan second when a plan exists, the same order used by
     * names, quantities, statuses and categories, so entries line up by index.
     */
    protected String getAdjustProductsIds() {

        JSONArray arrayProductsIDs = new JSONArray();
        arrayProductsIDs.put(deviceOrder.getSelectedDevice().getProductId());
        if (deviceOrder.getSelectedPlan() != null)
            arrayProductsIDs.put(deviceOrder.getSelectedPlan().getProductId());
        return arrayProductsIDs.toString();
    }

    private String getAdjustProductsNames() {
        JSONArray arrayProducts = new JSONArray();
        arrayProducts.put(deviceOrder.getSelectedDevice().getName());
        if (deviceOrder.getSelectedPlan() != null)
            arrayProducts.put(deviceOrder.getSelectedPlan().getName());
        return arrayProducts.toString();
    }

    /**
     * One quantity of 1 per product, e.g. [1,1] with a plan and [1] without.
     */
    private String getAdjustProductsQuantities() {
        JSONArray arrayQuantities = new JSONArray();
        arrayQuantities.put(1);
        if (deviceOrder.getSelectedPlan() != null)
            arrayQuantities.put(1);
        return arrayQuantities.toString();
    }

    /**
     * The device entry is always empty and the plan entry is ",new", e.g. ["",",new"] with a plan.
     */
    private String getCheckoutStartedItemStatuses() {
        JSONArray arrayItemSatuses = new JSONArray();
        arrayItemSatuses.put("");
        if (deviceOrder.getSelectedPlan() != null)
            arrayItemSatuses.put(",new");
        return arrayItemSatuses.toString();
    }

    protected String getAdjustProductsCategories() {
        JSONArray arrayProductsCategories = new JSONArray();
        arrayProductsCategories.put(deviceOrder.getSelectedDevice().getMetaDataCategoryName());
        if (deviceOrder.getSelectedPlan() != null)
            arrayProductsCategories.put(deviceOrder.getSelectedPlan().getMetaDataCategoryName());
        return arrayProductsCategories.toString();
    }


    /**
     * Opens the promo code sheet; the sheet passes its own listener to applyApcCode, and that
     * call's errors are skipped by this activity's onError.
     */
    private void onPromoCodeClicked() {
        BottomSheetDialogApc bottomSheetDialogApc = new BottomSheetDialogApc(this);
        bottomSheetDialogApc.display(new BottomSheetDialogApc.IBottomSheetDialogApc() {
            @Override
            public void onDismissed() {
                // The keyboard is hidden 300 ms after dismissal on the main thread, presumably
                // after the sheet finishes closing.
                new Handler(Looper.getMainLooper()).postDelayed(() -> Environment.hideSoftKeyboard(ActivityEkyc3OrderSummary.this, findViewById(R.id.viewPromoCode)), 300);
            }

            @Override
            public void onApplyCode(String code, Ekyc3DataHandler.IDataListener promoCodeListener) {
                Ekyc3DataHandler.getInstance().applyApcCode(sessionID, code, ActivityEkyc3OrderSummary.this, promoCodeListener);
            }

            @Override
            public void onCodeApplied(String promoCode, BigDecimal discountAmount) {
                // Reloading the summary redraws every row, including the promo discount and the
                // applied promo state.
                loadOrderSummary();
            }
        });
    }

    private void onRemovePromoCodeClicked() {
        Ekyc3DataHandler.getInstance().removeApc(sessionID, this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object data) {
                // The not-applied state is shown right away, before the reload finishes; both
                // error callbacks do nothing, so a failed removal leaves the screen as it was.
                loadOrderSummary();
                displayPromoCode(llOrderContent.findViewById(R.id.viewPromoCode), false);
            }

            @Override
            public void onError(DataResult dataResult) {
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Tracks "Pay Now" once the selector is shown; the chosen method is tracked and stored before
     * payment starts.
     */
    private void payNowClicked() {
        showSheetPaymentMethodSelector(EoaDataHandler.getInstance().getSelectedPaymentMethod(), paymentMethod -> {

            ecomSegmentCheckoutComplete("3", "Payment Method", paymentMethod);

            EoaDataHandler.getInstance().setSelectedPaymentMethod(paymentMethod);

            // Clearing the button's tag and listener means a transaction ID from an earlier
            // attempt cannot be reused by the BenefitPay listener or the cancel handler.
            transactionId = null;
            btnBenefitPay.setTag(null);
            btnBenefitPay.setListener(null);
            payNowWithMethod(paymentMethod);
        });

        Analytics.with(this).track("EKYC - Pay Now Clicked");
    }

    /**
     * Wired to the Pay Now text in initialize.
     */
    private final OnSingleClickListener clickListenerPayNow = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            payNowClicked();
        }
    };

    protected final BenefitInAppButtonListener benefitInAppButtonListener = new BenefitInAppButtonListener() {
        @Override
        public void onButtonClicked() {
            // Reads the transaction ID from the button's tag; a null tag or a missing summary
            // amount shows a generic error instead of opening BenefitPay.
            String transactionID = (String) btnBenefitPay.getTag();
            if (transactionID == null) {
                displayErrorDialog(R.string.err_generic);
                return;
            }

            BigDecimal amount = getPayPlatformAmountToPay();
            if (amount == null) {
                displayErrorDialog(R.string.err_generic);
                return;
            }

            openBenefitPay(transactionID, amount);
        }

        @Override
        public void onFail(int i) {
            // A fail code of 0 is ignored; any other code shows a generic error.
            if (i != 0)
                displayErrorDialog(R.string.err_generic);
        }
    };

    /**
     * The profile is read off the main thread, and the link is opened through handler on the
     * thread it belongs to; "ar" locales get the Arabic page.
     */
    private void termsOfUseClicked() {
        new Thread(() -> {

            VivaProfile profile = DataAccess.getInstance().getCurrentProfile();

            handler.post(() -> {
                openExternal(profile.getLocaleLanguage().equals("ar") ?
                        "https://www.operator.example/ar/content/terms-and-condition" : "https://www.operator.example/content/terms-and-condition");
            });

        }).start();
    }

    /**
     * Same pattern as termsOfUseClicked, but the page opens in the in-app web view with the terms
     * and conditions title.
     */
    private void privacyClicked() {
        new Thread(() -> {

            VivaProfile profile = DataAccess.getInstance().getCurrentProfile();

            handler.post(() -> {
                openWebview(profile.getLocaleLanguage().equals("ar") ?
                        "https://www.operator.example/ar/content/privacy-policy" : "https://www.operator.example/content/privacy-policy", getResources().getString(R.string.settings_about_termsconditions));
            });

        }).start();
    }

    /**
     * Attached to the remove icon of the applied promo state by displayPromoCode.
     */
    private final OnSingleClickListener clickListenerRemovePromoCode = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onRemovePromoCodeClicked();
        }
    };

    /**
     * Attached to the not-applied promo view by displayPromoCode.
     */
    private final OnSingleClickListener clickListenerPromoCode = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onPromoCodeClicked();
        }
    };
}
