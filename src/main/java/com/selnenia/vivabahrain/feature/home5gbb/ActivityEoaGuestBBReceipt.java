/*
 * Shows the order confirmation receipt for a guest home broadband order and reports the completed
 * order to analytics. onCreate takes the SimOrder from the launching intent before the inherited
 * setup runs. fillReceipt then fills each receipt row from simOrder and the inherited fields
 * (orderId, dateTime, selectedNumber, promoCodeDiscount, totalUpfront, planPrice, delivery,
 * transactionAmount), hiding optional rows whose data is absent. segmentOrderComplete sends the
 * same order to analytics, and resetEkycSessionOrder clears the saved order session on a
 * background thread.
 */
package com.selnenia.vivabahrain.feature.home5gbb;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.home5gbb.model.HBBOrder;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3Receipt;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.Date;

public class ActivityEoaGuestBBReceipt extends ActivityEkyc3Receipt {

    @Override
    protected void onCreate() {
        // The activity needs a SimOrder extra; without one it closes at once and super.onCreate()
        // is never reached. simOrder is assigned before super.onCreate(), so anything the parent
        // does while creating already sees the order.
        if(getIntent() != null && getIntent().hasExtra("SimOrder")){
             simOrder = getIntent().getParcelableExtra("SimOrder");
            super.onCreate();
        }else{
            finish();
        }
    }

    @Override
    protected void segmentOnCreate() {
        // Records the confirmation screen under its own event name for 5G home broadband.
        Analytics.with(ActivityEoaGuestBBReceipt.this).track("Order_Confirmation_5g_Home_BB");
    }

    @Override
    protected void fillReceipt() {
        TextView txtPaymentSuccessMessage = findViewById(R.id.txtPaymentSuccessMessage);
        txtPaymentSuccessMessage.setText(R.string.ekyc2_receipt_success_desc);
        TextView txtPaymentSuccessMessage2 = findViewById(R.id.txtPaymentSuccessMessage2);
        txtPaymentSuccessMessage2.setVisibility(View.GONE);

        // The cashback promo is on only when the int extra is exactly 1. An absent extra reads as
        // 0, which leaves the second message line hidden.
        boolean isCashbackPromo = getIntent().getIntExtra("5GHBB_CASHBACK",0) == 1;

        if(isCashbackPromo){
            String contactNumber =  getIntent().getStringExtra("CONTACT_NUMBER");

            String cashbackValue =  getIntent().getStringExtra("5GHBB_CASHBACK_AMOUNT");
            // The description template takes the contact number and then the cashback amount, in
            // that order. The bold template takes only the amount, and its formatted text is one
            // of the substrings styled below.
            String duringAfter = String.format(getString(R.string.eoa_hbb_receipt_cashback_desc), contactNumber, cashbackValue);
            String bold = String.format(getString(R.string.eoa_hbb_receipt_cashback_desc_bold), cashbackValue);

            SpannableString message = new SpannableString(duringAfter);
            // Each helper call gets a substring and a colour resource and returns a spannable that
            // the next call takes as input, so all four calls work on one message.
            message = getFormattedSpannableWithBold(message, contactNumber, R.color.colorpink);
            message = getFormattedSpannableWithBold(message, getString(R.string.eoa_hbb_promos_cashback_desc_green_bold), R.color.colorgreen);
            message = getFormattedSpannableWithBold(message, getString(R.string.eoa_hbb_promos_cashback_desc_purple_bold), R.color.colorPrimary);
            message = getFormattedSpannableWithBold(message, bold, R.color.colortext);

            txtPaymentSuccessMessage2.setText(message);

            txtPaymentSuccessMessage2.setVisibility(View.VISIBLE);
        }

        View viewDateAndTime = findViewById(R.id.viewDateAndTime);
        ((TextView) viewDateAndTime.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc_receipt_dateandtime);
        String currentDateandTime  = Environment.getDateTimeForPayment(new Date().getTime(),"dd-MMM-yyy | h:mm a");
        // A dateTime that is null or four characters or fewer is replaced with the current time.
        // For example, a stored value of "-" shows the current date and time instead, and the
        // chosen value is written back to the field.
        dateTime = dateTime == null || dateTime.length() <= 4 ? currentDateandTime : dateTime;
        ((TextView) viewDateAndTime.findViewById(R.id.txtReceiptValue)).setText(dateTime);
        viewDateAndTime.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);

        View viewOrder = findViewById(R.id.viewOrder);
        // A non-empty orderId labels the row as the order number. A null or empty one switches the
        // label to transaction ID and shows the order's transaction ID instead.
        if(orderId != null && orderId.length() != 0){
            ((TextView) viewOrder.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc_receipt_ordernumber);
            ((TextView) viewOrder.findViewById(R.id.txtReceiptValue)).setText(orderId);
        }else{
            ((TextView) viewOrder.findViewById(R.id.txtReceiptTitle)).setText(R.string.bill_payment_transactionid);
            ((TextView) viewOrder.findViewById(R.id.txtReceiptValue)).setText(simOrder.getTransactionID());
        }
        viewOrder.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);

        View viewPlan = findViewById(R.id.viewPlan);
        // The plan row and the contract period row below both appear only when the order has a
        // plan.
        if(simOrder!=null && simOrder.getPlan()!=null){
            ((TextView) viewPlan.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc_receipt_plan);
            ((TextView) viewPlan.findViewById(R.id.txtReceiptValue)).setText(simOrder.getPlan().getName());
            viewPlan.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        }else{
            viewPlan.setVisibility(View.GONE);
        }

        View viewContractPeriod = findViewById(R.id.viewContractPeriod);
        if(simOrder!=null && simOrder.getPlan()!=null){
            ((TextView) viewContractPeriod.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc3_receipt_contractperiod);
            ((TextView) viewContractPeriod.findViewById(R.id.txtReceiptValue)).setText(String.format(getString(R.string.ekyc3_receipt_contractperiod_value_str), ((SimPostpaidPlan)simOrder.getPlan()).getContractDuration()));
            viewContractPeriod.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        }else{
            viewContractPeriod.setVisibility(View.GONE);
        }

        View viewDevice = findViewById(R.id.viewDevice);
        HBBOrder hbbOrder = simOrder != null ? simOrder.getHbbOrder() : null;
        // The router and add-on device names are joined into one text. With router "R" and device
        // "D" the row shows "R, D"; with only the device it shows "D"; with neither, devices stays
        // null and the row is hidden.
        String devices = hbbOrder != null && hbbOrder.getRouter() != null && hbbOrder.getRouter().getDevice() != null ? hbbOrder.getRouter().getDevice().getName() : null;
        // the discounted device chosen with the plan shares the row with the router
        if (hbbOrder != null && hbbOrder.getDevice() != null && hbbOrder.getDevice().getDevice() != null)
            devices = (devices == null ? "" : devices + ", ") + hbbOrder.getDevice().getDevice().getName();
        if(devices != null){
            ((TextView) viewDevice.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc3_receipt_device);
            ((TextView) viewDevice.findViewById(R.id.txtReceiptValue)).setText(devices);
            viewDevice.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        }else{
            viewDevice.setVisibility(View.GONE);
        }

        View viewStcNumber = findViewById(R.id.viewStcNumber);
        // The number row shows only when a number was selected.
        if(selectedNumber != null){
            ((TextView) viewStcNumber.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc_receipt_number);
            ((TextView) viewStcNumber.findViewById(R.id.txtReceiptValue)).setText(selectedNumber);
            viewStcNumber.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        }else{
            viewStcNumber.setVisibility(View.GONE);
        }

        View viewPRomoCode = findViewById(R.id.viewPRomoCode);
        // The promo row appears only when a discount exists. Its value is fixed at "0.00", and the
        // discount amount with the "BHD" suffix goes into the old-value view with a strikethrough
        // span.
        if(promoCodeDiscount == null){
            viewPRomoCode.setVisibility(View.GONE);
        }else{
            viewPRomoCode.setVisibility(View.VISIBLE);
            ((TextView) viewPRomoCode.findViewById(R.id.txtReceiptValue)).setText("0.00");
            SpannableString spannableString = new SpannableString(promoCodeDiscount + " " + "BHD");
            spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) viewPRomoCode.findViewById(R.id.txtReceiptOldValue)).setText(spannableString);
        }

        View viewTotalUpfront = findViewById(R.id.viewTotalUpfront);
        ((TextView) viewTotalUpfront.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc3_ordersummary_totalupfront);
        ((TextView) viewTotalUpfront.findViewById(R.id.txtReceiptValue)).setText(totalUpfront);
        viewTotalUpfront.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.VISIBLE);
        viewTotalUpfront.findViewById(R.id.ivReceiptTitleInfo).setVisibility(View.VISIBLE);
        // The info icon passes the title, info text and OK label string resources to
        // displaySTCDialog.
        viewTotalUpfront.findViewById(R.id.ivReceiptTitleInfo).setOnClickListener((v)->{
            displaySTCDialog(R.string.ekyc3_cart_summary_totalupfront,
                    R.string.ekyc3_cart_summary_totalupfront_info,
                    R.string.generic_ok);
        });

        View viewPlanPrice = findViewById(R.id.viewPlanPrice);
        ((TextView) viewPlanPrice.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc3_receipt_planprice);
        ((TextView) viewPlanPrice.findViewById(R.id.txtReceiptValue)).setText(planPrice);
        viewPlanPrice.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.VISIBLE);

        // The delivery row takes its label from the order's delivery method title rather than a
        // fixed string, so simOrder must be non-null here.
        View viewDelivery = findViewById(R.id.viewDelivery);
        ((TextView) viewDelivery.findViewById(R.id.txtReceiptTitle)).setText(simOrder.getDeliveryMethod().getTitle());
        ((TextView) viewDelivery.findViewById(R.id.txtReceiptValue)).setText(delivery);
        viewDelivery.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.VISIBLE);

        View viewVat = findViewById(R.id.viewVat);
        // The VAT row is hidden on every guest broadband receipt.
        viewVat.setVisibility(View.GONE);

        View viewAmountPaid = findViewById(R.id.viewAmountPaid);
        ((TextView) viewAmountPaid.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc2_receipt_total);
        ((TextView) viewAmountPaid.findViewById(R.id.txtReceiptValue)).setText(transactionAmount);
        viewAmountPaid.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.VISIBLE);

        // The email field is hidden for this receipt.
        findViewById(R.id.edtBillConfirmationEmail).setVisibility(View.GONE);
    }

    @Override
    protected void segmentOrderComplete() {
        // Any exception while building or sending the event is written to the trace log instead of
        // propagating.
        try{
            // The id key depends on orderId. A non-null orderId is sent as order_id; a null one
            // sends transaction_id with the order's transaction ID, or "-" when there is no order.
            // Unlike fillReceipt, an empty orderId still goes out as order_id. A missing plan,
            // router or add-on device is sent as "NA"; product_name2 is the router and
            // product_name3 the add-on device, the same two names the device row joins.
            Properties properties = new Properties()
                    .putValue("user_type", "guest")
                    .putValue("payment_option", EoaDataHandler.getInstance().getSelectedPaymentMethod())
                    .putValue((orderId == null) ? "transaction_id" : "order_id", (orderId == null) ? ((simOrder!=null) ? simOrder.getTransactionID() : "-") : orderId)
                    .putValue("amount", transactionAmount)
                    .putValue("product_name1", simOrder!=null && simOrder.getPlan()!=null ? simOrder.getPlan().getName() : "NA")
                    .putValue("product_name2", simOrder!=null && simOrder.getHbbOrder() != null && simOrder.getHbbOrder().getRouter() != null && simOrder.getHbbOrder().getRouter().getDevice() != null ? simOrder.getHbbOrder().getRouter().getDevice().getName() : "NA")
                    .putValue("product_name3", simOrder!=null && simOrder.getHbbOrder() != null && simOrder.getHbbOrder().getDevice() != null && simOrder.getHbbOrder().getDevice().getDevice() != null ? simOrder.getHbbOrder().getDevice().getDevice().getName() : "NA");

            Analytics.with(ActivityEoaGuestBBReceipt.this).track("eAPP - Order Completed", properties);

            DataAccess.getInstance().writeTrace("GUEST KYC3: eAPP - Order Completed");
        }catch(Exception e){
            DataAccess.getInstance().writeTrace(e);
        }
    }

    @Override
    protected void resetEkycSessionOrder(){
        // The session reset runs on a new thread so the data-layer call stays off the UI thread,
        // and nothing waits for it to finish.
        new Thread(()->{
            DataAccess.getInstance().resetEkyc2SimOrderSession();
        }).start();
    }
}
