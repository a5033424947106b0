/*
 * Drives the guest checkout summary for a home broadband order, reusing the flow of
 * ActivityEkyc3OrderSummary and overriding its hooks. The SimOrder passed in the intent is the
 * shared state: it renders the summary rows, is sent with each payment request through
 * Ekyc3DataHandler, and receives the transaction ID that getPaymentStatus later reads back. Card
 * payments open a web form, while BenefitPay and STC Pay go through the pay-platform path and are
 * confirmed separately. Once a payment status arrives, openBillConfirmation builds the receipt
 * intent, resets the server-side order session, and records an order-completed event in Segment
 * and a purchase event in Adjust. The product arrays sent to Adjust are built in the same order
 * (shared SIMs, router, device), so their entries line up by index.
 */
package com.selnenia.vivabahrain.feature.home5gbb;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.VivaAppClass;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3OrderSummary;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbDataHandler;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class ActivityEoaGuestHbbOrderSummary extends ActivityEkyc3OrderSummary {

    @Override
    protected void onCreate() {
        // simOrder is read from the intent before super.onCreate() runs, so it is already set
        // during the parent's setup. Without the "SimOrder" extra, the activity finishes and
        // returns without ever calling super.onCreate().
        if (getIntent() != null && getIntent().hasExtra("SimOrder")) {
            simOrder = getIntent().getParcelableExtra("SimOrder");
        } else {
            finish();
            return;
        }
        super.onCreate();
    }

    @Override
    protected void initialize() {
        // Shows the guest progress bar and hides the standard step bar, then styles the guest
        // steps before super.initialize() runs.
        findViewById(R.id.viewProgressGuest).setVisibility(View.VISIBLE);
        findViewById(R.id.clStepProgress).setVisibility(View.GONE);
        // setup progress step
        setProgressStep();
        super.initialize();
    }

    @Override
    protected void doSubmitPayPlatformPayment() {
        // The platform name sent is "benefit_pay" for BENEFITPAY and "stc_pay" for any other type.
        // On success the result is the transaction ID as a String. Both error callbacks go to
        // onSubmitPaymentFailureForSegment, and the no-argument one is mapped to
        // RESPONSE_DATA_OBJECT_INVALID.
        Ekyc3DataHandler.getInstance().submitPayment(sessionID, selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY) ? "benefit_pay" : "stc_pay", simOrder, this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object result) {
                // The transaction ID is stored before branching because getPaymentStatus later
                // queries the status with simOrder.getTransactionID().
                simOrder.setTransactionID((String) result);
                if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.STC_PAY)) {
                    // STC Pay needs an amount to pay. A null amount shows the generic error and
                    // starts no payment.
                    BigDecimal amount = getPayPlatformAmountToPay();
                    if (amount == null)
                        displayErrorDialog(R.string.err_generic);
                    else
                        onPaymentWithBrasaFen((String) result, amount);
                } else if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY)) {
                    onPaymentWithBenefitPay(btnBenefitPay, (String) result, benefitInAppButtonListener);
                }
            }

            @Override
            public void onError(DataResult error) {
                onSubmitPaymentFailureForSegment(error);
            }

            @Override
            public void onError() {
                onSubmitPaymentFailureForSegment(new DataResult(DataResult.DATACODE.RESPONSE_DATA_OBJECT_INVALID));
            }
        });
    }

    @Override
    protected void submitPayment(String selectedPaymentOption) {
        // Only "credit_card" (case-insensitive, so "CREDIT_CARD" also matches) selects CREDIT. Any
        // other option, for example "debit_card", becomes DEBIT. The raw option string is still
        // what gets sent to the server.
        selectedPaymentMethod = selectedPaymentOption.equalsIgnoreCase("credit_card") ? new PaymentMethod(PaymentMethod.Type.CREDIT) : new PaymentMethod(PaymentMethod.Type.DEBIT);
        Ekyc3DataHandler.getInstance().submitPayment(sessionID, selectedPaymentOption, simOrder, this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object result) {
                // The card result is an OrderPaymentResult. Its transaction ID is stored for the
                // later status check, and its form, redirect URL and cancel URL drive the payment
                // web view.
                simOrder.setTransactionID(((ParseProvider.OrderPaymentResult) result).transactionID);
                openPaymentWebView(((ParseProvider.OrderPaymentResult) result).paymentForm, ((ParseProvider.OrderPaymentResult) result).redirectUrl, ((ParseProvider.OrderPaymentResult) result).cancelUrl);
            }

            @Override
            public void onError(DataResult error) {
                onSubmitPaymentFailureForSegment(error);
            }

            @Override
            public void onError() {
                onSubmitPaymentFailureForSegment(new DataResult(DataResult.DATACODE.RESPONSE_DATA_OBJECT_INVALID));
            }
        });
    }

    @Override
    protected void openBillConfirmation(Object orderPaymentStatusResultObj, HashMap<String, String> datePurchase) {
        // The status result arrives as Object and is cast to OrderPaymentStatusResult. If
        // Environment cannot reformat the transaction date (it returns null), the raw date string
        // is shown instead.
        ParseProvider.OrderPaymentStatusResult orderPaymentStatusResult = (ParseProvider.OrderPaymentStatusResult) orderPaymentStatusResultObj;
        String strDateTime = Environment.getOrderTransactionDateTime(orderPaymentStatusResult.transactionDate);
        if (strDateTime == null)
            strDateTime = orderPaymentStatusResult.transactionDate;

        // Every receipt value travels as an intent extra. Values that depend on orderSummary fall
        // back to "-" when no summary was loaded.
        Intent intent = new Intent(this, ActivityEoaGuestBBReceipt.class);
        intent.putExtra("DATE_TIME", strDateTime);
        intent.putExtra("ORDER_ID", orderPaymentStatusResult.orderID);
        intent.putExtra("SELECTED_NUMBER", orderPaymentStatusResult.selectedNumber);
        // Amount
        if (orderPaymentStatusResult.transactionAmount != null)
            intent.putExtra("TRANSACTION_AMOUNT", orderPaymentStatusResult.transactionAmount);
        else {
            // Amount fallback chain: the status result's transactionAmount, then
            // orderSummary.totalPrice formatted to 2 decimals, then orderSummary.totalPriceStr if
            // that formatting throws, and "-" when there is no summary.
            if (orderSummary != null) {
                String amountStr = orderSummary.totalPriceStr;
                try {
                    amountStr = Environment.formatBigDecimal(orderSummary.totalPrice, 2).toPlainString();
                } catch (Exception e) {
                }
                intent.putExtra("TRANSACTION_AMOUNT", amountStr);
            } else
                intent.putExtra("TRANSACTION_AMOUNT", "-");
        }
        // Total Upfront
        intent.putExtra("TOTAL_UPFRONT", orderSummary != null ? Environment.formatBigDecimal(orderSummary.deviceUpfront, 2).toPlainString() : "-");
        // Promo Code
        BigDecimal promoCodeDiscount = Ekyc3DataHandler.getInstance().getPromoCodeDiscount();
        // The promo discount extra is added only for a positive discount. A null or zero discount
        // leaves the extra out.
        if (promoCodeDiscount != null && promoCodeDiscount.doubleValue() > 0)
            intent.putExtra("PROMO_CODE_DISCOUNT", Environment.formatBigDecimal(promoCodeDiscount, 2).toPlainString());
        intent.putExtra("DELIVERY", orderSummary != null ? Environment.formatBigDecimal(orderSummary.deliveryPrice, 2).toPlainString() : "-");
        intent.putExtra("PLAN_PRICE", orderSummary != null ? Environment.formatBigDecimal(orderSummary.planPrice, 2).toPlainString() : "-");
        // check if 5g hbb cashback mode
        if (isCart5gHbbCashbackMode()) {
            // Cashback extras are added only when cashbackPromo equals 1. The flag is passed as
            // the int 1 together with the contact number and the cashback amount.
            intent.putExtra("CONTACT_NUMBER", simOrder.getHbbOrder().getContactMobileNumber());
            intent.putExtra("5GHBB_CASHBACK", 1);
            intent.putExtra("5GHBB_CASHBACK_AMOUNT", simOrder.getHbbOrder().getCashbackAmount());
        }
        // Order of steps: the session reset starts on a background thread, the receipt opens, then
        // the Segment and Adjust events are built from the simOrder field and the orderID.
        resetEkycSessionOrder();
        // open receipt screen
        openEoaGuestHbbReceipt(intent);
        // segment
        ecomSegmentOrderCompleted(orderPaymentStatusResult.orderID);
        // ADJUST: Order completed
        adjustEventPurchase(orderPaymentStatusResult.orderID);
    }

    /**
     * Rebuilds the summary rows in a fixed order: plan, contract duration, router, sharing SIMs,
     * device, number, total upfront, promo discount, plan price, delivery, VAT, and then the
     * preserved promo input and divider.
     */
    @Override
    protected void fillOrderSummary(ParseProvider.Ekyc3OrderSummaryResult ekyc3OrderSummaryResult) {
        // Keeps the last two children, which are re-added at the end after the rebuilt rows.
        // Example: with 7 children, 5 are removed, and the remaining two become promoCodeInput and
        // divider.
        int childCount = llOrderContent.getChildCount();
        childCount -= 2;
        for (int i = 0; i < childCount; i++) {
            llOrderContent.removeViewAt(0);
        }
        // After the loop only the two kept views are left, at index 0 and 1. removeAllViews
        // detaches them so they can be added again after the new rows.
        View promoCodeInput = llOrderContent.getChildAt(0);
        View divider = llOrderContent.getChildAt(1);
        llOrderContent.removeAllViews();
        // view plan
        if (simOrder != null && simOrder.getPlan() != null) {
            View orderView = getOrderView(getString(R.string.ekyc_ordersummary_plan), simOrder.getPlan().getName());
            llOrderContent.addView(orderView);
            // The contract duration row appears only for postpaid plans. Its value is the duration
            // formatted into the duration string resource.
            if (simOrder.getPlan() instanceof SimPostpaidPlan) {
                String contractDuration = String.format(getString(R.string.ekyc3_ordersummary_plan_duration_value), ((SimPostpaidPlan) simOrder.getPlan()).getContractDuration());
                View durationView = getOrderView(getString(R.string.ekyc3_ordersummary_plan_duration), contractDuration);
                llOrderContent.addView(durationView);
            }
        }

        // view hbb router
        if (simOrder != null && simOrder.getHbbOrder() != null && simOrder.getHbbOrder().getRouter() != null && simOrder.getHbbOrder().getRouter().getDevice() != null) {
            // Each row below is added only when every object in its access chain is non-null. A
            // missing router or device simply omits that row.
            View orderView = getOrderView(getString(R.string.eoa_hbb_router), simOrder.getHbbOrder().getRouter().getDevice().getName());
            llOrderContent.addView(orderView);
        }

        // view selected shared sims count
        if (simOrder != null && simOrder.getHbbOrder() != null && simOrder.getHbbOrder().getSharedSimCount() > 0) {
            // The sharing SIMs row appears only for a count above zero, so 0 adds no row.
            View orderView = getOrderView(getString(R.string.eoa_hbb_sharing_sims), String.valueOf(simOrder.getHbbOrder().getSharedSimCount()));
            llOrderContent.addView(orderView);
        }

        // view hbb device
        if (simOrder != null && simOrder.getHbbOrder() != null && simOrder.getHbbOrder().getDevice() != null && simOrder.getHbbOrder().getDevice().getDevice() != null) {
            View orderView = getOrderView(getString(R.string.ekyc3_ordersummary_device), simOrder.getHbbOrder().getDevice().getDevice().getName());
            llOrderContent.addView(orderView);
        }

        if (simOrder != null && simOrder.getSelectedNumber() != null) {
            View orderView = getOrderView(getString(R.string.ekyc2_ordersummary_number), simOrder.getSelectedNumber());
            llOrderContent.addView(orderView);
        }
        if (ekyc3OrderSummaryResult != null) {
            // The total upfront amount is formatted to 2 decimals with " BHD" appended. The row's
            // info icon is made visible and opens an explanation dialog.
            View orderView = getOrderView(getString(R.string.ekyc3_ordersummary_totalupfront), Environment.formatBigDecimal(ekyc3OrderSummaryResult.deviceUpfront, 2).toPlainString() + " BHD");
            orderView.findViewById(R.id.ivOrderTitleInfo).setVisibility(View.VISIBLE);
            orderView.findViewById(R.id.ivOrderTitleInfo).setOnClickListener(view -> {
                displaySTCDialog(R.string.ekyc3_cart_summary_totalupfront, R.string.ekyc3_cart_summary_totalupfront_info, R.string.generic_ok);
            });
            llOrderContent.addView(orderView);
        }

        // The promo discount comes from the shared Ekyc3DataHandler singleton, not from the
        // summary result. It is shown only when positive.
        BigDecimal promoCodeDiscount = Ekyc3DataHandler.getInstance().getPromoCodeDiscount();
        if (promoCodeDiscount != null && promoCodeDiscount.doubleValue() > 0) {
            View promoCodeView = getPromoCodeView(promoCodeDiscount);
            llOrderContent.addView(promoCodeView);
        }

        // display plan price
        if (ekyc3OrderSummaryResult != null && simOrder != null && simOrder.getPlan() != null) {
            // The plan price row shows the summary's planPrice with VAT added by
            // Environment.getAmountWithVat. It needs both a summary and a plan.
            View planPriceView = getPlanPriceView(Environment.getAmountWithVat(ekyc3OrderSummaryResult.planPrice));
            llOrderContent.addView(planPriceView);
        }
        // view delivery
        if (ekyc3OrderSummaryResult != null && simOrder != null && simOrder.getDeliveryMethod() != null) {
            // The delivery row is shown only when the order has a delivery method, and it receives
            // both the price string and the numeric price.
            View deliveryView = getDeliveryPriceView(ekyc3OrderSummaryResult.deliveryPriceStr, ekyc3OrderSummaryResult.deliveryPrice);
            llOrderContent.addView(deliveryView);
        }

        if (ekyc3OrderSummaryResult != null) {
            View vatView = getVatView(ekyc3OrderSummaryResult.vat);
            llOrderContent.addView(vatView);
        }
        llOrderContent.addView(promoCodeInput);
        llOrderContent.addView(divider);

        ((TextView) findViewById(R.id.txtTotalAmount)).setText(getString(R.string.ekyc2_ordersummary_total).toUpperCase());
        if (ekyc3OrderSummaryResult != null) {
            String amountStr = ekyc3OrderSummaryResult.totalPriceStr;
            try {
                amountStr = Environment.formatBigDecimal(ekyc3OrderSummaryResult.totalPrice, 2).toPlainString();
            } catch (Exception e) {
            }
            ((TextView) findViewById(R.id.txtAmountValue)).setText(amountStr);
        } else
            ((TextView) findViewById(R.id.txtAmountValue)).setText("-");

        // The promo code counts as applied whenever the handler holds a non-null code. The promo
        // view is looked up inside llOrderContent after the kept views have been added back.
        boolean promoCodeApplied = false;
        if (Ekyc3DataHandler.getInstance().getPromoCode() != null) {
            promoCodeApplied = true;
        }
        displayPromoCode(llOrderContent.findViewById(R.id.viewPromoCode), promoCodeApplied);
    }

    @Override
    protected SimDeliveryMethod getDeliveryMethod() {
        return simOrder.getDeliveryMethod();
    }

    @Override
    protected void confirmPaymentWithBenefitPay(String transactionID, int confirmStatus) {
        // confirmStatus is passed through to the server. Both error paths report to Segment with
        // the transaction ID and status, and the no-argument error is mapped to
        // RESPONSE_DATA_OBJECT_INVALID.
        Ekyc3DataHandler.getInstance().confirmBenefitPayPayment(sessionID, transactionID, "benefit_pay", confirmStatus, simOrder, this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object result) {
                // The confirm result is an Integer status. A success passes an empty map to
                // onPaymentSucceeded.
                int status = (Integer) result;
                // only statuses 1 and 2 count as a confirmed payment
                if (status != 1 && status != 2)
                    displayErrorDialog(R.string.err_payment_1236);
                else
                    onPaymentSucceeded(new HashMap<>());
            }

            @Override
            public void onError(DataResult error) {
                onConfirmBenefitPayFailedForSegment(transactionID, confirmStatus, error);
            }

            @Override
            public void onError() {
                onConfirmBenefitPayFailedForSegment(transactionID, confirmStatus, new DataResult(DataResult.DATACODE.RESPONSE_DATA_OBJECT_INVALID));
            }
        });
    }

    @Override
    protected void segmentPaymentOrderFailed(String errorMessage) {
        // Amount fallback for analytics: "-" with no summary, otherwise the formatted totalPrice,
        // or totalPriceStr if formatting throws.
        String amountStr = "-";
        if (orderSummary != null) {
            amountStr = orderSummary.totalPriceStr;
            try {
                amountStr = Environment.formatBigDecimal(orderSummary.totalPrice, 2).toPlainString();
            } catch (Exception e) {
            }
        }
        Properties properties = new Properties();
        properties.putValue("user_type", "guest");
        // The payment option is taken from EoaDataHandler's selection, not from this screen's
        // selectedPaymentMethod.
        properties.putValue("payment_option", EoaDataHandler.getInstance().getSelectedPaymentMethod());
        properties.putValue("amount", amountStr);
        // product_name1 to product_name3 are the plan, router device and HBB device names. Each
        // becomes "NA" when any object in its chain is null.
        properties.putValue("product_name1", (simOrder != null && simOrder.getPlan() != null) ? simOrder.getPlan().getName() : "NA");
        properties.putValue("product_name2", (simOrder != null && simOrder.getHbbOrder() != null && simOrder.getHbbOrder().getRouter() != null && simOrder.getHbbOrder().getRouter().getDevice() != null) ? simOrder.getHbbOrder().getRouter().getDevice().getName() : "NA");
        properties.putValue("product_name3", (simOrder != null && simOrder.getHbbOrder() != null && simOrder.getHbbOrder().getDevice() != null && simOrder.getHbbOrder().getDevice().getDevice() != null) ? simOrder.getHbbOrder().getDevice().getDevice().getName() : "NA");
        properties.putValue("failure_message", errorMessage);
        Analytics.with(this).track("eAPP - Failed Order / Payment", properties);
    }

    @Override
    protected void segmentOrderSumamry() {
        // Uses the same amount fallback and product names as the failure event, without payment
        // option or failure message, and also writes a trace line.
        String amountStr = "-";
        if (orderSummary != null) {
            amountStr = orderSummary.totalPriceStr;
            try {
                amountStr = Environment.formatBigDecimal(orderSummary.totalPrice, 2).toPlainString();
            } catch (Exception e) {
            }
        }
        Properties properties = new Properties();
        properties.putValue("user_type", "guest");
        properties.putValue("amount", amountStr);
        properties.putValue("product_name1", (simOrder != null && simOrder.getPlan() != null) ? simOrder.getPlan().getName() : "NA");
        properties.putValue("product_name2", (simOrder != null && simOrder.getHbbOrder() != null && simOrder.getHbbOrder().getRouter() != null && simOrder.getHbbOrder().getRouter().getDevice() != null) ? simOrder.getHbbOrder().getRouter().getDevice().getName() : "NA");
        properties.putValue("product_name3", (simOrder != null && simOrder.getHbbOrder() != null && simOrder.getHbbOrder().getDevice() != null && simOrder.getHbbOrder().getDevice().getDevice() != null) ? simOrder.getHbbOrder().getDevice().getDevice().getName() : "NA");
        Analytics.with(this).track("eAPP - Checkout Order Summary Viewed", properties);
        DataAccess.getInstance().writeTrace("GUEST KYC3: eAPP - Checkout Order Summary Viewed");
    }

    @Override
    protected DataResult getPaymentStatus(HashMap<String, String> params) {
        // The transaction ID is the one stored on simOrder by the submit callbacks. params
        // is not used.
        return DataAccess.getInstance().getOrderPaymentStatusNative(sessionID, simOrder.getTransactionID(), true);
    }

    @Override
    protected void resetEkycSessionOrder() {
        // The reset runs on a new thread, so this method returns before the reset completes, and
        // its result is not observed.
        new Thread(() -> {
            DataAccess.getInstance().resetEkyc2SimOrderSession();
        }).start();
    }

    private boolean isCart5gHbbCashbackMode() {
        // Cashback mode is on only when cashbackPromo equals 1. Any other value, or a missing
        // order or HBB order, turns it off.
        return simOrder != null && simOrder.getHbbOrder() != null && simOrder.getHbbOrder().getCashbackPromo() == 1;
    }

    protected void setProgressStep() {
        // All three connector bars get the primary colour and all four step labels get the same
        // step shape.
        View view = findViewById(R.id.viewProgressGuest);
        view.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        view.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        view.findViewById(R.id.llThree).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

        view.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        view.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        view.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        view.findViewById(R.id.txtFour).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
    }

    // This event signifies the checkout completion of a product order. The number of products is recorded as quantity
    private void ecomSegmentOrderCompleted(String orderID) {
        // Returns without tracking unless the order has both a plan and an HBB order, because the
        // total below starts from the plan price and the later blocks read the HBB order.
        if (simOrder == null || simOrder.getPlan() == null || simOrder.getHbbOrder() == null)
            return;
        final Properties properties = new Properties();
        // session_id (string)
        properties.putValue("session_id", sessionID);
        // adid (string)
        properties.putValue("adid", VivaAppClass.adid);
        // order_id (string)
        properties.putValue("order_id", orderID);
        // promo_discount (string)
        if (Ekyc3DataHandler.getInstance().getPromoCodeDiscount() != null) {
            // The discount is stripped of trailing zeros and then formatted to 1 decimal place.
            // promo_code is added whenever the discount is non-null, including a zero discount.
            properties.putValue("promo_discount", Environment.formatBigDecimal(Ekyc3DataHandler.getInstance().getPromoCodeDiscount().stripTrailingZeros(), 1).toPlainString());
            // promo_code (string),
            properties.putValue("promo_code", Ekyc3DataHandler.getInstance().getPromoCode());
        }
        // currency (string)
        properties.putValue("currency", "BHD");
        final List<Properties.Product> cartProducts = new ArrayList<>();
        // Plan
        String simCardTypeCodeName = simOrder.getSimCardType() == null ? null : simOrder.getSimCardType().getEcomSegmentSimTypeCode();
        // simCardTypeCodeName is null when the order has no SIM card type. The returned plan
        // product has its sim_type value set to "Physical SIM".
        Properties.Product ecomSegmentPlanProduct = getEcomSegmentPlanProduct(-1, simCardTypeCodeName, simOrder.getPlan());
        if (ecomSegmentPlanProduct != null) {
            ecomSegmentPlanProduct.putValue("sim_type", "Physical SIM");
            cartProducts.add(ecomSegmentPlanProduct);
        }
        // value (number)
        BigDecimal orderTotal = simOrder.getPlan().getPrice();
        // check shared sim
        if (EoaHbbDataHandler.getInstance().getEoaHbbData() != null && EoaHbbDataHandler.getInstance().getSelectedSharedSimCount() > 0) {
            int sharedSimCount = EoaHbbDataHandler.getInstance().getSelectedSharedSimCount();
            BigDecimal sharedSimPricePerQuantity = EoaHbbDataHandler.getInstance().getEoaHbbData().getSharedSimPrice();
            // Example: a per-SIM price of 1.5 with a count of 2 gives 3.0.
            BigDecimal totalSharedSimPrice = (sharedSimPricePerQuantity.multiply(BigDecimal.valueOf(sharedSimCount)));
            orderTotal = orderTotal.add(totalSharedSimPrice);
            Properties.Product ecomSegmentSharedSimProduct = getEcomSegmentSharedSimProduct(simOrder.getPlan(), sharedSimCount, sharedSimPricePerQuantity);
            if (ecomSegmentSharedSimProduct != null)
                cartProducts.add(ecomSegmentSharedSimProduct);
        }
        // HBB router
        if (simOrder.getHbbOrder().getRouter() != null) {
            // add Router DI amount to order total
            orderTotal = orderTotal.add(simOrder.getHbbOrder().getRouter().getRouterDiAmount());
            // The router and the HBB device go through the same product builder. A null product is
            // left out of the cart.
            Properties.Product ecomSegmentHbbDeviceProduct = getEcomSegmentHbbDeviceProduct(simOrder.getHbbOrder().getRouter());
            if (ecomSegmentHbbDeviceProduct != null)
                cartProducts.add(ecomSegmentHbbDeviceProduct);
        }
        // HBB device
        if (simOrder.getHbbOrder().getDevice() != null) {
            // add Device DI amount to order total
            orderTotal = orderTotal.add(simOrder.getHbbOrder().getDevice().getRouterDiAmount());
            // The HBB device's amount comes from getRouterDiAmount as well, the same getter used
            // for the router.
            Properties.Product ecomSegmentHbbDeviceProduct = getEcomSegmentHbbDeviceProduct(simOrder.getHbbOrder().getDevice());
            if (ecomSegmentHbbDeviceProduct != null)
                cartProducts.add(ecomSegmentHbbDeviceProduct);
        }
        // The value is set before the empty check, but with no cart products the method returns
        // and nothing is tracked.
        properties.put("value", Environment.formatBigDecimal(orderTotal.stripTrailingZeros(), 1).toPlainString());
        if (cartProducts.isEmpty())
            return;
        // Exceptions from building products or tracking are written to the trace and not rethrown.
        // The JSON dump is logged only when Environment.LOGGING is on.
        try {
            properties.putProducts(cartProducts.toArray(new Properties.Product[0]));
            if (Environment.LOGGING) {
                DataAccess.getInstance().writeTrace("Order Completed\n" + properties.toJsonObject().toString());
            }
            Analytics.with(this).track("Order Completed", properties);
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }
    }

    @Override
    public void setAdjustGlobalCallbackParameters(String username) {
        // The parent's global parameters are set first. This screen then adds item IDs and
        // categories built from its own shared SIM, router and device arrays.
        super.setAdjustGlobalCallbackParameters(username);
        // add item id's
        Adjust.addGlobalCallbackParameter("item_id", getAdjustProductsIds());
        // add item category
        Adjust.addGlobalCallbackParameter("item_category", getAdjustProductsCategories());
    }

    @Override
    public void setAdjustGlobalPartnerParameters(String username, String userStatus) {
        // Same order as the callback variant: parent partner parameters first, then item IDs and
        // categories.
        super.setAdjustGlobalPartnerParameters(username, userStatus);
        // add item id's
        Adjust.addGlobalPartnerParameter("item_id", getAdjustProductsIds());
        // add item category
        Adjust.addGlobalPartnerParameter("item_category", getAdjustProductsCategories());
    }

    // This event signifies the checkout completion of a product order. The number of products is recorded as quantity
    private void adjustEventPurchase(String orderID) {
        // Recomputes the same total as the Segment event, but without stripping trailing zeros.
        // The revenue and value fields use this unscaled sum.
        BigDecimal orderTotal = simOrder.getPlan().getPrice();
        // check shared sim
        if (EoaHbbDataHandler.getInstance().getEoaHbbData() != null && EoaHbbDataHandler.getInstance().getSelectedSharedSimCount() > 0) {
            int sharedSimCount = EoaHbbDataHandler.getInstance().getSelectedSharedSimCount();
            BigDecimal sharedSimPricePerQuantity = EoaHbbDataHandler.getInstance().getEoaHbbData().getSharedSimPrice();
            BigDecimal totalSharedSimPrice = (sharedSimPricePerQuantity.multiply(BigDecimal.valueOf(sharedSimCount)));
            orderTotal = orderTotal.add(totalSharedSimPrice);
        }
        if (simOrder.getHbbOrder().getRouter() != null)
            orderTotal = orderTotal.add(simOrder.getHbbOrder().getRouter().getRouterDiAmount());
        // add Device DI amount to order total
        if (simOrder.getHbbOrder().getDevice() != null)
            orderTotal = orderTotal.add(simOrder.getHbbOrder().getDevice().getRouterDiAmount());
        // Global callback and partner parameters, each with transaction_id added, are set before
        // the event is built so they are registered when the event is tracked.
        setAdjustGlobalCallbackParameters(vivaProfile.getUsername());
        Adjust.addGlobalCallbackParameter("transaction_id", orderID);
        setAdjustGlobalPartnerParameters(vivaProfile.getUsername(), "Guest");
        Adjust.addGlobalPartnerParameter("transaction_id", orderID);
        AdjustEvent adjustEvent = new AdjustEvent("md80h4");
        // Using the order ID as the deduplication ID lets Adjust discard repeated tracking of the
        // same order.
        adjustEvent.setDeduplicationId(orderID);
        try {
            // Revenue is passed as a double in BHD. If setting it throws, the event is still sent
            // without revenue.
            adjustEvent.setRevenue(orderTotal.doubleValue(), "BHD");
        } catch (Exception e) {
        }
        // add item id's
        adjustEvent.addPartnerParameter("item_id", getAdjustProductsIds());
        // add transaction id
        adjustEvent.addPartnerParameter("transaction_id", orderID);
        // add item name
        adjustEvent.addPartnerParameter("item_name", getAdjustProductsNames());
        // add user id
        adjustEvent.addPartnerParameter("user_id", vivaProfile.getUsername());
        // The hashed user number is the SHA-256 of the username, via Environment.sha256. The same
        // value is added again as a callback parameter below.
        adjustEvent.addPartnerParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        adjustEvent.addPartnerParameter("user_email_hashed", "");
        // add user status
        adjustEvent.addPartnerParameter("user_status", "Guest");
        // add item category
        adjustEvent.addPartnerParameter("item_category", getAdjustProductsCategories());
        // add content type
        adjustEvent.addPartnerParameter("content_type", "product");
        // add quantity
        adjustEvent.addPartnerParameter("quantity", getAdjustProductsQuantities());
        // add currency
        adjustEvent.addPartnerParameter("currency", "BHD");
        // add value
        adjustEvent.addPartnerParameter("value", orderTotal.toPlainString());
        // add item id's
        adjustEvent.addCallbackParameter("item_id", getAdjustProductsIds());
        // add transaction id
        adjustEvent.addCallbackParameter("transaction_id", orderID);
        // add item name
        adjustEvent.addCallbackParameter("item_name", getAdjustProductsNames());
        // add user id
        adjustEvent.addCallbackParameter("user_id", vivaProfile.getUsername());
        adjustEvent.addCallbackParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        adjustEvent.addCallbackParameter("user_email_hashed", "");
        // add user status
        adjustEvent.addCallbackParameter("user_status", "Guest");
        // add item category
        adjustEvent.addCallbackParameter("item_category", getAdjustProductsCategories());
        // add content type
        adjustEvent.addCallbackParameter("content_type", "product");
        // add quantity
        adjustEvent.addCallbackParameter("quantity", getAdjustProductsQuantities());
        // add currency
        adjustEvent.addCallbackParameter("currency", "BHD");
        // add value
        adjustEvent.addCallbackParameter("value", orderTotal.toPlainString());
        // The Play Store verification result is only written to the trace (status, code and
        // message). The event is then also passed to trackEvent.
        Adjust.verifyAndTrackPlayStorePurchase(adjustEvent, verificationResult -> {
            DataAccess.getInstance().writeTrace("Purchase (kyc2) Verification status: " + verificationResult.getVerificationStatus());
            DataAccess.getInstance().writeTrace("Purchase (kyc2) code " + verificationResult.getCode());
            DataAccess.getInstance().writeTrace("Purchase (kyc2) message " + verificationResult.getMessage());
        });
        // track event
        Adjust.trackEvent(adjustEvent);
    }

    @Override
    protected String getAdjustProductsIds() {
        // All four product arrays use the same order: shared SIMs, then router, then device.
        // Example: 2 SIMs plus a router gives ids ["StandardSIM", routerId], names ["2 Sharing
        // SIM", routerName], quantities [2, 1], categories ["Sim Card", routerCategory]. The plan
        // is not included.
        JSONArray jsonArray = new JSONArray();
        // check shared sim
        if (EoaHbbDataHandler.getInstance().getEoaHbbData() != null && EoaHbbDataHandler.getInstance().getSelectedSharedSimCount() > 0) {
            jsonArray.put("StandardSIM");
        }
        if (simOrder.getHbbOrder().getRouter() != null)
            jsonArray.put(simOrder.getHbbOrder().getRouter().getDevice().getProductId());
        if (simOrder.getHbbOrder().getDevice() != null)
            jsonArray.put(simOrder.getHbbOrder().getDevice().getDevice().getProductId());
        return jsonArray.toString();
    }

    private String getAdjustProductsNames() {
        JSONArray jsonArray = new JSONArray();
        // check shared sim
        if (EoaHbbDataHandler.getInstance().getEoaHbbData() != null && EoaHbbDataHandler.getInstance().getSelectedSharedSimCount() > 0) {
            // The shared SIM name includes the count, for example 3 SIMs gives "3 Sharing SIM".
            jsonArray.put(EoaHbbDataHandler.getInstance().getSelectedSharedSimCount() + " Sharing SIM");
        }
        if (simOrder.getHbbOrder().getRouter() != null)
            jsonArray.put(simOrder.getHbbOrder().getRouter().getDevice().getName());
        if (simOrder.getHbbOrder().getDevice() != null)
            jsonArray.put(simOrder.getHbbOrder().getDevice().getDevice().getName());
        return jsonArray.toString();
    }

    private String getAdjustProductsQuantities() {
        JSONArray jsonArray = new JSONArray();
        // check shared sim
        if (EoaHbbDataHandler.getInstance().getEoaHbbData() != null && EoaHbbDataHandler.getInstance().getSelectedSharedSimCount() > 0) {
            // The shared SIM entry carries the selected count. The router and the device each
            // count as 1.
            jsonArray.put(EoaHbbDataHandler.getInstance().getSelectedSharedSimCount());
        }
        if (simOrder.getHbbOrder().getRouter() != null)
            jsonArray.put(1);
        if (simOrder.getHbbOrder().getDevice() != null)
            jsonArray.put(1);
        return jsonArray.toString();
    }

    @Override
    protected String getAdjustProductsCategories() {
        JSONArray jsonArray = new JSONArray();
        // check shared sim
        if (EoaHbbDataHandler.getInstance().getEoaHbbData() != null && EoaHbbDataHandler.getInstance().getSelectedSharedSimCount() > 0) {
            // The shared SIM category is the fixed "Sim Card". The router and device categories
            // come from each device's metadata category ID.
            jsonArray.put("Sim Card");
        }
        if (simOrder.getHbbOrder().getRouter() != null)
            jsonArray.put(simOrder.getHbbOrder().getRouter().getDevice().getMetaDataCategoryId());
        if (simOrder.getHbbOrder().getDevice() != null)
            jsonArray.put(simOrder.getHbbOrder().getDevice().getDevice().getMetaDataCategoryId());
        return jsonArray.toString();
    }
}
