/*
 * Shows the guest mobile broadband order summary and reports it to analytics. fillOrderSummary
 * keeps the promo-code input and divider, clears the list and adds rows from simOrder and the
 * server summary in a fixed order. It then puts the saved pair back at the end and sets the total.
 * The two analytics methods use the same total-price fallback and the same plan, free-device and
 * router names, with "NA" for any missing link.
 */
package com.selnenia.vivabahrain.feature.mbb4g;

import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.home5gbb.ActivityEoaGuestHbbOrderSummary;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;

public class ActivityEoaGuestMbbOrderSummary extends ActivityEoaGuestHbbOrderSummary {

    @Override
    protected void fillOrderSummary(ParseProvider.Ekyc3OrderSummaryResult orderSummary) {
        // Only the last two children are kept: all rows before them are dropped, and the pair is
        // saved in promoCodeInput and divider.
        int removeCount = llOrderContent.getChildCount() - 2;
        for (int i = 0; i < removeCount; i++) {
            llOrderContent.removeViewAt(0);
        }
        View promoCodeInput = llOrderContent.getChildAt(0);
        View divider = llOrderContent.getChildAt(1);

        // The saved pair is detached too, so it can be appended after all the new rows.
        llOrderContent.removeAllViews();

        // Rows are added in this order: plan, postpaid duration, MiFi, router, shared SIMs,
        // number, upfront, promo discount, plan price, delivery, VAT.
        if (simOrder != null && simOrder.getPlan() != null) {
            View order = getOrderView(getString(R.string.ekyc_ordersummary_plan),
                    simOrder.getPlan().getName());
            llOrderContent.addView(order);
            // A contract duration row exists only for postpaid plans. The duration is put into a
            // localized format string.
            if (simOrder.getPlan() instanceof SimPostpaidPlan) {
                String duration = String.format(getString(R.string.ekyc3_ordersummary_plan_duration_value), ((SimPostpaidPlan) simOrder.getPlan()).getContractDuration());
                order = getOrderView(getString(R.string.ekyc3_ordersummary_plan_duration),
                        duration);
                llOrderContent.addView(order);
            }
        }

        // The free router's device is labelled as the MiFi. A paid router, checked next, gets the
        // router label.
        if (simOrder != null && simOrder.getHbbOrder() != null && simOrder.getHbbOrder().getFreeRouter() != null && simOrder.getHbbOrder().getFreeRouter().getDevice() != null) {
            View order = getOrderView(getString(R.string.eoa_mbb_mifi),
                    simOrder.getHbbOrder().getFreeRouter().getDevice().getName());

            llOrderContent.addView(order);
        }

        if (simOrder != null && simOrder.getHbbOrder() != null && simOrder.getHbbOrder().getRouter() != null && simOrder.getHbbOrder().getRouter().getDevice() != null) {
            View order = getOrderView(getString(R.string.eoa_hbb_router),
                    simOrder.getHbbOrder().getRouter().getDevice().getName());

            llOrderContent.addView(order);
        }

        // A shared-SIM count of zero or less adds no row.
        if (simOrder != null && simOrder.getHbbOrder() != null && simOrder.getHbbOrder().getSharedSimCount() > 0) {
            View order = getOrderView(getString(R.string.eoa_hbb_sharing_sims),
                    String.valueOf(simOrder.getHbbOrder().getSharedSimCount()));

            llOrderContent.addView(order);
        }

        if (simOrder != null && simOrder.getSelectedNumber() != null) {
            View order = getOrderView(getString(R.string.ekyc2_ordersummary_number),
                    simOrder.getSelectedNumber());
            llOrderContent.addView(order);
        }

        // The upfront total comes from deviceUpfront, formatted to two places with a " BHD"
        // suffix. Its info icon opens an explanatory dialog.
        if (orderSummary != null) {
            View order = getOrderView(getString(R.string.ekyc3_ordersummary_totalupfront),
                    Environment.formatBigDecimal(orderSummary.deviceUpfront, 2).toPlainString() + " BHD");
            order.findViewById(R.id.ivOrderTitleInfo).setVisibility(View.VISIBLE);
            order.findViewById(R.id.ivOrderTitleInfo).setOnClickListener(view -> {
                displaySTCDialog(R.string.ekyc3_cart_summary_totalupfront, R.string.ekyc3_cart_summary_totalupfront_info,
                        R.string.generic_ok);
            });
            llOrderContent.addView(order);
        }

        BigDecimal promoCodeDiscount = Ekyc3DataHandler.getInstance().getPromoCodeDiscount();
        // The discount row appears only for a strictly positive amount. Zero or null adds nothing.
        if (promoCodeDiscount != null && promoCodeDiscount.doubleValue() > 0) {
            View order = getPromoCodeView(promoCodeDiscount);
            llOrderContent.addView(order);
        }

        if (orderSummary != null && simOrder != null && simOrder.getPlan() != null) {
            // The plan price is shown after getAmountWithVat is applied to the server's planPrice.
            View order = getPlanPriceView(Environment.getAmountWithVat(orderSummary.planPrice));
            llOrderContent.addView(order);
        }

        // The delivery row needs both a summary and a chosen delivery method.
        if (orderSummary != null && simOrder != null && simOrder.getDeliveryMethod() != null) {
            View order = getDeliveryPriceView(orderSummary.deliveryPriceStr, orderSummary.deliveryPrice);
            llOrderContent.addView(order);
        }

        if (orderSummary != null) {
            View order = getVatView(orderSummary.vat);
            llOrderContent.addView(order);
        }

        // Putting the pair back here keeps the promo input and divider last, below every price
        // row.
        llOrderContent.addView(promoCodeInput);
        llOrderContent.addView(divider);

        ((TextView) findViewById(R.id.txtTotalAmount)).setText(getString(R.string.ekyc2_ordersummary_total).toUpperCase());
        if (orderSummary != null) {
            // The server's string is the fallback. It is replaced by the formatted totalPrice
            // unless formatting throws.
            String totalPriceStr = orderSummary.totalPriceStr;
            try {
                totalPriceStr = Environment.formatBigDecimal(orderSummary.totalPrice, 2).toPlainString();
            } catch (Exception ignore) {}
            ((TextView) findViewById(R.id.txtAmountValue)).setText(totalPriceStr);
        }
        else {
            ((TextView) findViewById(R.id.txtAmountValue)).setText("-");
        }

        boolean hasPromoCode = Ekyc3DataHandler.getInstance().getPromoCode() != null;
        // The promo view is looked up after the pair is re-added, so the search inside
        // llOrderContent can find it.
        displayPromoCode(llOrderContent.findViewById(R.id.viewPromoCode), hasPromoCode);
    }

    @Override
    protected void segmentPaymentOrderFailed(String errorMsg) {
        // The total is resolved the same way as on screen, with "-" when there is no summary.
        String totalPriceStr;
        if (orderSummary != null) {
            totalPriceStr = orderSummary.totalPriceStr;
            try {
                totalPriceStr = Environment.formatBigDecimal(orderSummary.totalPrice, 2).toPlainString();
            } catch (Exception ignore) { }
        }
        else {
            totalPriceStr = "-";
        }
        // This event adds the payment method from EoaDataHandler and the failure message to the
        // shared product fields.
        Properties properties = new Properties()
                .putValue("user_type", "guest")
                .putValue("payment_option", EoaDataHandler.getInstance().getSelectedPaymentMethod())
                .putValue("amount", totalPriceStr)
                .putValue("product_name1", (simOrder != null && simOrder.getPlan() != null ? simOrder.getPlan().getName() : "NA"))
                .putValue("product_name2", (simOrder != null && simOrder.getHbbOrder() != null && simOrder.getHbbOrder().getFreeRouter() != null && simOrder.getHbbOrder().getFreeRouter().getDevice() != null ? simOrder.getHbbOrder().getFreeRouter().getDevice().getName(): "NA"))
                .putValue("product_name3", (simOrder != null && simOrder.getHbbOrder() != null && simOrder.getHbbOrder().getRouter() != null && simOrder.getHbbOrder().getRouter().getDevice() != null ? simOrder.getHbbOrder().getRouter().getDevice().getName() : "NA"))
                .putValue("failure_message", errorMsg);
        Analytics.with(this).track("eAPP - Failed Order / Payment", properties);
    }

    @Override
    protected void segmentOrderSumamry() {
        // Same total fallback as the failure event. This event has no payment option or failure
        // message.
        String totalPriceStr;
        if (orderSummary != null) {
            totalPriceStr = orderSummary.totalPriceStr;
            try {
                totalPriceStr = Environment.formatBigDecimal(orderSummary.totalPrice, 2).toPlainString();
            } catch (Exception ignore) { }
        }
        else {
            totalPriceStr = "-";
        }
        Properties properties = new Properties()
                .putValue("user_type", "guest")
                .putValue("amount", totalPriceStr)
                .putValue("product_name1", (simOrder != null && simOrder.getPlan() != null ? simOrder.getPlan().getName() : "NA"))
                .putValue("product_name2", (simOrder != null && simOrder.getHbbOrder() != null && simOrder.getHbbOrder().getFreeRouter() != null && simOrder.getHbbOrder().getFreeRouter().getDevice() != null ? simOrder.getHbbOrder().getFreeRouter().getDevice().getName(): "NA"))
                .putValue("product_name3", (simOrder != null && simOrder.getHbbOrder() != null && simOrder.getHbbOrder().getRouter() != null && simOrder.getHbbOrder().getRouter().getDevice() != null ? simOrder.getHbbOrder().getRouter().getDevice().getName() : "NA"));
        Analytics.with(this).track("eAPP - Checkout Order Summary Viewed", properties);
        // Besides the analytics event, a trace line is written through DataAccess.
        DataAccess.getInstance().writeTrace("GUEST KYC3: eAPP - Checkout Order Summary Viewed");
    }
}
