/*
 * Shows the order-confirmation receipt at the end of the guest device purchase flow. onPostCreate
 * reads ids, the chosen number and amount strings from intent extras. initialize then wires the
 * two buttons, fills every receipt row from those extras and the inherited deviceOrder, and sends
 * an order-completed analytics event. segmentOnCreate then sends a confirmation event picked by
 * plan type. The back key, toolbar back and both buttons all end in haltOrder.
 */
package com.selnenia.vivabahrain.feature.ekyc3;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPrepaidPlan;
import com.selnenia.vivabahrain.feature.ekyc3.base.Ekyc3ActivityBase;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.element.SheetDeviceEsimActivation;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.Date;

public class ActivityEkyc3Receipt extends Ekyc3ActivityBase {

    protected String dateTime;
    protected String orderId;
    protected String selectedNumber;
    protected String transactionAmount;
    protected String totalUpfront;
    protected String delivery;
    protected String planPrice;
    /**
     * Stays null unless the PROMO_CODE_DISCOUNT extra is present, and null is what hides the promo
     * row in fillReceipt.
     */
    protected String promoCodeDiscount = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc3_receipt;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc_receipt_title;
    }

    @Override
    protected int getCurrentStep() {
        return 9;
    }

    @Override
    protected void onPostCreate() {

        dateTime = getIntent().getStringExtra("DATE_TIME");
        orderId = getIntent().getStringExtra("ORDER_ID");
        selectedNumber = getIntent().getStringExtra("SELECTED_NUMBER");
        transactionAmount = getIntent().getStringExtra("TRANSACTION_AMOUNT");
        totalUpfront = getIntent().getStringExtra("TOTAL_UPFRONT");
        delivery = getIntent().getStringExtra("DELIVERY");
        // Without this extra planPrice stays null, and the plan price row then shows no value if a
        // plan is selected.
        if(getIntent().hasExtra("PLAN_PRICE"))
            planPrice = getIntent().getStringExtra("PLAN_PRICE");
        if(getIntent().hasExtra("PROMO_CODE_DISCOUNT"))
            promoCodeDiscount = getIntent().getStringExtra("PROMO_CODE_DISCOUNT");

        // initialize runs first, so the order-completed event is tracked before the plan-type
        // confirmation event.
        initialize();
        segmentOnCreate();
    }

    protected void segmentOnCreate() {
        // A null plan means the device was bought at full price; a plan that is neither postpaid
        // nor prepaid sends no event.
        if(deviceOrder.getSelectedPlan() == null) {
            Analytics.with(ActivityEkyc3Receipt.this).track("Order_Confirmation_Device_Full_Price");
        }
        else if(deviceOrder.getSelectedPlan() instanceof SimPostpaidPlan) {
            Analytics.with(ActivityEkyc3Receipt.this).track("Order_Confirmation_Device_Postpaid");
        }
        else if(deviceOrder.getSelectedPlan() instanceof SimPrepaidPlan) {
            Analytics.with(ActivityEkyc3Receipt.this).track("Order_Confirmation_Device_Prepaid");
        }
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

    /**
     * Back does not return to the previous step; it halts the order, as the home button does.
     */
    @Override
    public void goBack() {
        haltOrder();
    }

    private void initialize() {
        // btn2 goes home and btn1 opens order tracking.
        findViewById(R.id.btn2).setOnClickListener(clickListenerHome);
        findViewById(R.id.btn1).setOnClickListener(clickListenerTrackOrder);
        fillReceipt();
        segmentOrderComplete();
    }

    protected void fillReceipt() {

        ((TextView)findViewById(R.id.txtPaymentSuccessMessage)).setText(R.string.ekyc2_receipt_success_desc);
        ((TextView)findViewById(R.id.txtPaymentSuccessMessage2)).setVisibility(View.GONE);
        // eSIM branch; the selected eSIM option must be set here, since equals is called on it
        // directly.
        if(deviceOrder.getSimCardType() != null && deviceOrder.getSimCardType().isESimIA()) {
            boolean isAuto = deviceOrder.getEsimOptionSelected().equals(SheetDeviceEsimActivation.Option.AUTO);
            // Stays empty when there are no delivery details, so the formatted text still builds
            // with an empty email.
            String email = "";
            if(isAuto) {
                findViewById(R.id.viewEsimPlanDeviceInstructions).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.txtPaymentSuccess))
                        .setText(R.string.eoa_device_plan_receipt_esim_auto_title);
                if(deviceOrder.getDeliveryDetails() != null)
                    email = deviceOrder.getDeliveryDetails().getEmail();
                // The email is placed into the description, then passed with the link colour to
                // getFormattedSpannable for styling.
                String string = String.format(getString(R.string.eoa_device_plan_receipt_esim_auto_desc), email);
                SpannableString spannableString = this.getFormattedSpannable(new SpannableString(string), email, R.color.colorlink);
                ((TextView) findViewById(R.id.txtPaymentSuccessMessage)).setText(spannableString);

            } else {
                // Manual activation shows the instruction panel, whose first step uses the same
                // track-order listener as btn1.
                View view = findViewById(R.id.viewEsimPlanDeviceInstructions);
                view.setVisibility(View.VISIBLE);
                TextView txtOneDesc = view.findViewById(R.id.txtOneDesc);
                SpannableString spannableString = this.getFormattedSpannableWithBoldAndUnderline(new SpannableString(getString(R.string.eoa_device_plan_receipt_one_desc)),
                        getString(R.string.eoa_device_plan_receipt_one_desc_bold), R.color.colorpink);
                txtOneDesc.setText(spannableString);
                txtOneDesc.setOnClickListener(clickListenerTrackOrder);

                ((TextView) findViewById(R.id.txtPaymentSuccess))
                        .setText(R.string.eoa_device_plan_receipt_title);
                if(deviceOrder.getDeliveryDetails() != null)
                    email = deviceOrder.getDeliveryDetails().getEmail();
                String string = String.format(getString(R.string.eoa_device_plan_receipt_desc), email);
                spannableString = this.getFormattedSpannable(new SpannableString(string), email, R.color.colorlink);
                ((TextView) findViewById(R.id.txtPaymentSuccessMessage)).setText(spannableString);
            }
            // The eSIM view is shown for both activation options.
            findViewById(R.id.viewEsim).setVisibility(View.VISIBLE);
        }
        View view = findViewById(R.id.viewDateAndTime);
        ((TextView)view.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc_receipt_dateandtime);
        // Fallback used when the DATE_TIME extra is missing or too short.
        String dateByTimeStamp = Environment.getDateTimeForPayment(new Date().getTime(), "dd-MMM-yyy | h:mm a");
        // The extra is kept only if longer than four characters; for example null, an empty string
        // or "N/A" (3 characters) fall back to the current time.
        dateTime = dateTime != null && dateTime.length() > 4 ? dateTime : dateByTimeStamp;
        ((TextView)view.findViewById(R.id.txtReceiptValue)).setText(dateTime);
        view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);

        view = findViewById(R.id.viewOrder);
        // With a null or empty order id the row switches to a transaction-id title and shows
        // deviceOrder's transaction id instead.
        if(orderId != null && !orderId.isEmpty()) {
            ((TextView) view.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc_receipt_ordernumber);
            ((TextView) view.findViewById(R.id.txtReceiptValue)).setText(orderId);
        }
        else {
            ((TextView) view.findViewById(R.id.txtReceiptTitle)).setText(R.string.bill_payment_transactionid);
            ((TextView) view.findViewById(R.id.txtReceiptValue)).setText(deviceOrder.getTransactionID());
        }
        view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);

        view = findViewById(R.id.viewPlan);
        // The plan row is hidden for full-price purchases with no plan.
        if(deviceOrder.getSelectedPlan() != null) {
            ((TextView) view.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc_receipt_plan);
            ((TextView) view.findViewById(R.id.txtReceiptValue)).setText(deviceOrder.getSelectedPlan().getName());
            view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        }
        else {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.viewContractPeriod);
        // The contract period row appears only when an installment was chosen, showing its length
        // in months.
        if(deviceOrder.getSelectedInstallment() != null) {
            ((TextView) view.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc3_receipt_contractperiod);
            ((TextView) view.findViewById(R.id.txtReceiptValue)).setText(String.format( getString(R.string.ekyc3_receipt_contractperiod_value), deviceOrder.getSelectedInstallment().getPeriodInMonths() ));
            view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        }
        else {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.viewDevice);
        ((TextView)view.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc3_receipt_device);
        ((TextView)view.findViewById(R.id.txtReceiptValue)).setText(deviceOrder.getSelectedDevice().getName());
        view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);

        view = findViewById(R.id.viewStcNumber);
        // A null number hides the row; an empty string would still show it.
        if(selectedNumber != null) {
            ((TextView) view.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc_receipt_number);

            ((TextView) view.findViewById(R.id.txtReceiptValue)).setText(selectedNumber);
            view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        }
        else {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.viewPRomoCode);
        // With a discount, the value shows 0.00 and the old value shows the discount struck
        // through, e.g. "5.000" becomes a crossed-out "5.000 BHD".
        if(promoCodeDiscount == null) {
            view.setVisibility(View.GONE);
        }
        else {
            view.setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.txtReceiptValue)).setText("0.00");
            SpannableString string = new SpannableString(promoCodeDiscount + " BHD");
            string.setSpan(new StrikethroughSpan(), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView)view.findViewById(R.id.txtReceiptOldValue)).setText(string);

        }

        view = findViewById(R.id.viewTotalUpfront);
        ((TextView)view.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc3_ordersummary_totalupfront);
        ((TextView)view.findViewById(R.id.txtReceiptValue)).setText(totalUpfront);
        // The unit label is shown only on the money rows (total upfront, plan price, delivery,
        // amount paid) and hidden on the text rows above.
        view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ivReceiptTitleInfo).setVisibility(View.VISIBLE);
        // The info icon opens a dialog explaining what the total upfront covers.
        view.findViewById(R.id.ivReceiptTitleInfo).setOnClickListener(
                v -> displaySTCDialog(R.string.ekyc3_cart_summary_totalupfront, R.string.ekyc3_cart_summary_totalupfront_info, R.string.generic_ok)
        );

        view = findViewById(R.id.viewPlanPrice);
        if(deviceOrder.getSelectedPlan() != null) {
            ((TextView) view.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc3_receipt_planprice);
            ((TextView) view.findViewById(R.id.txtReceiptValue)).setText(planPrice);
            view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.VISIBLE);
        }
        else {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.viewDelivery);
        // The delivery row is titled by the chosen delivery method and hidden when none was
        // chosen.
        if(deviceOrder.getDeliveryMethod() == null) {
            view.setVisibility(View.GONE);
        }
        else {
            ((TextView) view.findViewById(R.id.txtReceiptTitle)).setText(deviceOrder.getDeliveryMethod().getTitle());
            ((TextView) view.findViewById(R.id.txtReceiptValue)).setText(delivery);
            view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.VISIBLE);
        }

        view = findViewById(R.id.viewVat);
        // The VAT row is always hidden on this receipt.
        view.setVisibility(View.GONE);

        view = findViewById(R.id.viewAmountPaid);
        ((TextView)view.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc2_receipt_total);
        ((TextView)view.findViewById(R.id.txtReceiptValue)).setText(transactionAmount);
        view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.VISIBLE);

        // The confirmation email field is not used on this receipt.
        findViewById(R.id.edtBillConfirmationEmail).setVisibility(View.GONE);
    }

    protected void segmentOrderComplete() {
        try {
            // The id key follows orderId: null sends deviceOrder's transaction id under
            // transaction_id, otherwise the order id goes under order_id, even when it is empty.
            Properties p = new Properties()
                    .putValue("user_type", "guest")
                    .putValue("payment_option", EoaDataHandler.getInstance().getSelectedPaymentMethod())
                    .putValue(orderId == null ? "transaction_id" : "order_id", orderId == null ? deviceOrder.getTransactionID() : orderId)
                    .putValue("amount", transactionAmount)
                    .putValue("product_name1", deviceOrder.getSelectedDevice().getName());
            Analytics.with(ActivityEkyc3Receipt.this).track("eAPP - Order Completed", p);
            DataAccess.getInstance().writeTrace("GUEST KYC3: eAPP - Order Completed");
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }
    }

    /* Listener ------------------------------------------------------------------------------------------------------------------------------------------------------------------------- */

    private final OnSingleClickListener clickListenerHome = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            homeClicked();
        }
    };

    private final OnSingleClickListener clickListenerTrackOrder = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            trackOrderClicked(orderId);
        }
    };

    private void homeClicked() {
        haltOrder();
    }

    private void trackOrderClicked(String orderNumber) {
        // Opens the native track-order screen with the order number, then halts the order as the
        // home button does.
        openNativeScreen("trackorder?ordernum=" + orderNumber, vivaProfile);
        homeClicked();
    }
}
