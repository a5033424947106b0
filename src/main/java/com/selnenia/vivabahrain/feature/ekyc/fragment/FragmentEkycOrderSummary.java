/*
 * Shows the eKYC order passed in the "ORDER" argument as a list of title/value rows, formats the
 * amounts as BHD prices, and lets the user choose how to pay. onInitialize wires the Pay Now
 * button and hands the parceled order to update. It then asks the activity for the order summary,
 * passing a callback that applies the same order again. updateUI rebuilds the rows every time and
 * keeps the container's last child in place. Picking credit or debit card in the payment sheet
 * calls activityCallBack.submitPayment with a method key and records an analytics event.
 */
package com.selnenia.vivabahrain.feature.ekyc.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;

public class FragmentEkycOrderSummary extends FragmentEkycBase {
    private LinearLayout llOrderContent;
    /**
     * One listener instance that sends every Pay Now tap to payClick.
     */
    private final View.OnClickListener clickListenerPay = (view) -> payClick();

    public FragmentEkycOrderSummary(IEkycActivity activityCallBack) {
        super(activityCallBack);
    }

    /**
     * Life cycle of the fragment
     */
    @Override
    protected int getContentView() {
        return R.layout.fragment_ekyc_ordersummary;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        loadComponents();
        v.findViewById(R.id.txtPayNow).setOnClickListener(clickListenerPay);

        // Nothing is rendered without an "ORDER" parcelable; the fragment then shows only its
        // static layout.
        if (getArguments() != null && getArguments().getParcelable("ORDER") != null) {
            Order _order = getArguments().getParcelable("ORDER");
            update(_order);
            // The callback captures _order, so after getOrderSummary it re-applies this argument
            // instance rather than any other order.
            activityCallBack.getOrderSummary(FragmentEkycOrderSummary.class, () -> update(_order));
        }
    }

    @Override
    protected void updateUI() {
        // Rows are inflated below, so give up early when the inflater can't be used.
        if (isLayoutInflaterInvalid()) return;

        //Remove all except the Separator...
        for (int i = 0, total = (llOrderContent.getChildCount() - 1); i < total; i++) {
            llOrderContent.removeViewAt(0);
        }


        // Rows are inserted by index so they land ahead of the separator: plan at 0, number at 1,
        // price at 2.
        View planNameView = getOrderView(getString(R.string.ekyc_ordersummary_plan), order.getPlan().getName());
        llOrderContent.addView(planNameView, 0);

        View msisdnView = getOrderView(getString(R.string.ekyc_ordersummary_number), order.getSelectedNumber());
        llOrderContent.addView(msisdnView, 1);

        // A zero price shows the "free" text, and any other parsable value shows "BHD " plus the
        // formatted amount. For example, "0.000" becomes free and "5.5" becomes BHD 5.5. If
        // parsing fails, the raw string is shown unchanged.
        String value = order.getPlan().getPrice();
        try {
            BigDecimal myValue = new BigDecimal(value);
            if (myValue.doubleValue() == 0) {
                value = getString(R.string.ekyc_deliverymethods_free);
            } else {
                value = "BHD " + Environment.formatBigDecimal(myValue);
            }
        } catch (Exception ignore){
        }
        View planPriceView = getOrderView(getString(R.string.ekyc_ordersummary_planprice), value);
        llOrderContent.addView(planPriceView, 2);

        // index holds the position of the last row added, so each optional row goes right after
        // the one before it.
        int index = 2;

        // A SIM card row is added only for an eSIM.
        if (order.getSimCardType() != null && order.getSimCardType().isESim()){
            index += 1;

            String price = order.getSimCardType().getPrice();
            try {
                // If the price is null, new BigDecimal throws and price stays null, which leads to
                // the empty-value branch below.
                price = Environment.formatBigDecimal(new BigDecimal(order.getSimCardType().getPrice())).toString();
            } catch (Exception ex) {
            }


            View simCard = price != null?
                    getOrderView(order.getSimCardType().getTitle(), order.getSimCardType().isESim() ? "BHD " + price : getString(R.string.ekyc_deliverymethods_free)) :
                    getOrderView(order.getSimCardType().getTitle(), "");
            llOrderContent.addView(simCard, index);
        }


        // The delivery row follows the same rule as the plan price: zero shows the free text,
        // otherwise a BHD amount.
        if (order.getDeliveryMethod() != null) {
            index += 1;

            String valueDelivery = order.getDeliveryMethod().getPrice();
            try {
                BigDecimal myValueDelivery = new BigDecimal(valueDelivery);
                if (myValueDelivery.doubleValue() == 0) {
                    valueDelivery = getString(R.string.ekyc_deliverymethods_free);
                } else {
                    valueDelivery = "BHD " + Environment.formatBigDecimal(myValueDelivery);
                }
            } catch (Exception ignore){
            }
            View deliveryView = getOrderView(order.getDeliveryMethod().getTitle(), valueDelivery);
            llOrderContent.addView(deliveryView, index);
        }

        // VAT has no free case: a zero VAT still shows as a BHD amount, or as the raw string if it
        // can't be parsed.
        if (order.getVat() != null) {
            index += 1;

            String vatValue = order.getVat();
            try {
                vatValue = "BHD " + Environment.formatBigDecimal(new BigDecimal(vatValue));
            } catch (Exception ignore){ }
            View vat = getOrderView(getString(R.string.ekyc_vat), vatValue);
            llOrderContent.addView(vat, index);
        }

        // The total gets no "BHD " prefix here. It falls back to the raw string when it can't be
        // parsed.
        String amount = order.getTotalAmountToPay();
        try {
            amount = Environment.formatBigDecimal(new BigDecimal(amount)).toString();
        } catch (Exception ignore){}
        ((TextView) v.findViewById(R.id.txtAmountValue)).setText(amount);


        // Tapping the link in the terms text runs termsOfUseClick.
        setTextViewHTML((TextView) v.findViewById(R.id.txtTerms), getString(R.string.ekyc_ordersummary_terms), (str) -> termsOfUseClick());
    }

    private void loadComponents() {
        llOrderContent = v.findViewById(R.id.llOrderContent);
    }

    private View getOrderView(String title, String value){
        // The row is inflated with no parent; the caller adds it at an explicit index.
        View orderView = getLayoutInflater().inflate(R.layout.item_ekyc_ordersummary, null);
        ((TextView) orderView.findViewById(R.id.txtOrderTitle)).setText(title);
        ((TextView) orderView.findViewById(R.id.txtOrderValue)).setText(value);

        return orderView;
    }

    /**
     * Each option waits 300 ms on the handler before it dismisses the sheet and acts, so the tap
     * is handled after a short delay.
     */
    private void showSheetPayment() {
        if (getContext() == null || isLayoutInflaterInvalid()) return;

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());
        bottomSheetDialog.setContentView(R.layout.sheet_ekyc_ordersummary_pay);

        View creditCard = bottomSheetDialog.findViewById(R.id.llCreditCard);
        if (creditCard != null) {
            creditCard.setOnClickListener((view) -> handler.postDelayed(() -> {
                bottomSheetDialog.dismiss();
                creditCardClick();
            }, 300L));
        }

        View debitCredit = bottomSheetDialog.findViewById(R.id.llDebitCredit);
        if (debitCredit != null) {
            debitCredit.setOnClickListener((view) -> handler.postDelayed(() -> {
                bottomSheetDialog.dismiss();
                debitCardClick();
            }, 300L));
        }

        bottomSheetDialog.show();
    }

    /*
     * Button Pay
     **/
    private void payClick(){
        // The sheet opens first; the analytics event is only sent if a context is still attached.
        showSheetPayment();

        if (getContext() != null) {
            Analytics.with(getContext()).track("EKYC - Pay Now Clicked");
        }
    }

    private void debitCardClick(){
        // The activity receives "debit_card" as the payment method key.
        activityCallBack.submitPayment(getClass(), "debit_card");

        if (getContext() != null) {
            Analytics.with(getContext()).track("EKYC - Payment Method Selected", new Properties().putValue("label", "debit card"));
        }
    }

    private void creditCardClick(){
        // The activity receives "credit_card" as the payment method key.
        activityCallBack.submitPayment(getClass(), "credit_card");

        if (getContext() != null) {
            Analytics.with(getContext()).track("EKYC - Payment Method Selected", new Properties().putValue("label", "credit card"));
        }
    }

    /*
     * Term Of Use
     **/
    private void termsOfUseClick() {
        // The profile is read on a new thread, then the handler posts the UI work. A profile
        // locale of "ar" picks the Arabic terms page. The page opens only when the host is an
        // ActionBarActivityBase.
        new Thread(() -> {
            VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();

            handler.post(() -> {
                if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
                    String url;
                    if (currentProfile.getLocaleLanguage().equals ("ar")) {
                        url = "https://www.operator.example/ar/content/terms-and-condition";
                    }
                    else {
                        url = "https://www.operator.example/content/terms-and-condition";
                    }

                    ((ActionBarActivityBase) getActivity()).openExternal(url);
                }
            });
        }).start();
    }

}
