/*
 * Shows the SIM replacement order summary and takes payment for it under the "sim_replace" type.
 * initialize reads the KYC data, delivery details, reason and identifiers from the intent and
 * shows the amount to pay. submitPayment requests a card payment form, and
 * doSubmitPayPlatformPayment starts a wallet payment and keeps its transaction ID.
 * getPaymentStatus uses that ID to query the outcome. openBillConfirmation sends the outcome to a
 * receipt or a failure screen. The fields set in initialize feed all of these later steps.
 */
package com.selnenia.vivabahrain.feature.replacesim;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryDetails;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimOrderSummary;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimPaymentUnsuccessful;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimReceipt;

import java.util.HashMap;

public class ActivityRsimOrderSummary extends ActivitySesimOrderSummary {

    /**
     * Set once in initialize and forwarded. When deliveryDetails is null, the shorter submit call
     * without email, contact number or address is used.
     */
    private String plan;
    private String simType;
    private SimDeliveryDetails deliveryDetails;
    private String reason;

    @Override
    protected int getContentView() {
        return R.layout.activity_rsim_ordersummary;
    }

    @Override
    protected void initialize() {

        // kycData and msisdn are inherited fields filled here. kycData must be non-null, because
        // its amount is read below.
        kycData = getIntent().getParcelableExtra("IxrerexKycData");
        msisdn = getIntent().getStringExtra("MSISDN");
        plan = getIntent().getStringExtra("PLAN");
        simType = getIntent().getStringExtra("SIM_TYPE");
        reason = getIntent().getStringExtra("REASON");
        deliveryDetails = getIntent().getParcelableExtra("SimDeliveryDetails");


        findViewById(R.id.txtPayNow).setOnClickListener(clickListenerPay);

        btnBenefitPay = findViewById(R.id.btnBenefitPay);
        btnBenefitPay.setListener(benefitInAppButtonListener);


        // toPlainString keeps the text out of exponent form, which stripTrailingZeros can produce:
        // 10 becomes 1E+1.
        String total = Environment.formatBigDecimal(kycData.getAmountToPay().stripTrailingZeros(), 3).toPlainString();
        // The formatted string fills two rows, while the pay-now amount shows the bare number.
        String totalValue = String.format(getString(R.string.rsim_order_summary_total_price), total);

        //set sim Replacement total
        View rlSimCost = findViewById(R.id.viewSimReplacement);
        // Both rows use the same child ID. Looking up inside each row view gets the right
        // TextView.
        TextView txtOrderValue = rlSimCost.findViewById(R.id.txtOrderValue);
        txtOrderValue.setText(totalValue);

        //set sim total order
        View rlTotal = findViewById(R.id.viewTotal);
        txtOrderValue = rlTotal.findViewById(R.id.txtOrderValue);
        txtOrderValue.setText(totalValue);

        //set sim total to pay
        TextView txtAmountValue = findViewById(R.id.txtAmountValue);
        txtAmountValue.setText(total);

    }


    @Override
    protected void openBillConfirmation(Object answer, HashMap<String, String> params) {

        // answer must be a SimChangeOrderStatus, or this cast throws ClassCastException.
        ParseProvider.SimChangeOrderStatus result = (ParseProvider.SimChangeOrderStatus) answer;

        // Routing: status "1" with srSucceeded "1" opens the receipt with no TYPE (request 2228).
        // Status "2" opens PROCESSING whatever srSucceeded is. Status "1" with "0" opens RECEIVED
        // (both 2229). Anything else, such as status "1" with srSucceeded "", opens the failure
        // screen (request 2210).
        if (result.paymentStatus.equalsIgnoreCase("1") && result.srSucceeded.equalsIgnoreCase("1")) {

            Intent intent = new Intent(this, ActivityRsimReceipt.class);
            intent.putExtra("MSISDN", msisdn);
            intent.putExtra("PLAN", plan);
            intent.putExtra("TRANSACTION_ID", result.transactionId);
            // Sent to the receipt as a double.
            intent.putExtra("AMOUNT", result.amount.doubleValue());
            intent.putExtra("SIM_TYPE", simType);
            intent.putExtra("EMAIL", deliveryDetails.getEmail());
            intent.putExtra("IxrerexKycData", kycData);

            startActivityForResult(intent, 2228);

        } else if (result.paymentStatus.equalsIgnoreCase("2")) {


            Intent intent = new Intent(this, ActivityRsimReceipt.class);
            intent.putExtra("MSISDN", msisdn);
            intent.putExtra("PLAN", plan);
            intent.putExtra("TRANSACTION_ID", result.transactionId);
            intent.putExtra("AMOUNT", result.amount.doubleValue());
            intent.putExtra("SIM_TYPE", simType);
            intent.putExtra("TYPE", ActivitySesimReceipt.Type.PROCESSING.ordinal());
            intent.putExtra("EMAIL", deliveryDetails.getEmail());
            intent.putExtra("IxrerexKycData", kycData);

            startActivityForResult(intent, 2229);

        } else if (result.paymentStatus.equalsIgnoreCase("1") && result.srSucceeded.equalsIgnoreCase("0")) {


            Intent intent = new Intent(this, ActivityRsimReceipt.class);
            intent.putExtra("MSISDN", msisdn);
            intent.putExtra("PLAN", plan);
            intent.putExtra("TRANSACTION_ID", result.transactionId);
            intent.putExtra("AMOUNT", result.amount.doubleValue());
            intent.putExtra("SIM_TYPE", simType);
            intent.putExtra("TYPE", ActivitySesimReceipt.Type.RECEIVED.ordinal());
            intent.putExtra("EMAIL", deliveryDetails.getEmail());
            intent.putExtra("IxrerexKycData", kycData);

            startActivityForResult(intent, 2229);

        } else {
            // The failure screen receives only the transaction ID.
            Intent intent = new Intent(this, ActivitySesimPaymentUnsuccessful.class);
            intent.putExtra("TRANSACTION_ID", result.transactionId);

            startActivityForResult(intent, 2210);

        }
    }

    @Override
    protected DataResult getPaymentStatus(HashMap<String, String> params) {

        // payPlatformTransactionId is the ID stored in doSubmitPayPlatformPayment, so this query
        // must come after that call has succeeded.
        return DataAccess.getInstance().getSimChangePaymentStatus(null, "sim_replace", payPlatformTransactionId, params, paymentMethodUsed, true);

    }

    @Override
    protected void submitPayment(String paymentType) {

        // Hidden again in the posted callback, whether the result succeeded or not.
        displayLoading();

        PaymentMethod.Type paymentMethodType;

        // paymentType must be non-null, because switching on a null String throws
        // NullPointerException. Values other than the two listed map to DEBIT.
        switch (paymentType) {

            case "click_to_pay":
                paymentMethodType = PaymentMethod.Type.CTP;
                break;

            case "credit_card":
                paymentMethodType = PaymentMethod.Type.CREDIT;
                break;

            case "debit_card":
            default:
                paymentMethodType = PaymentMethod.Type.DEBIT;
                break;
        }

        // Records the method type; the raw paymentType string is what the server receives.
        selectedPaymentMethod = new PaymentMethod(paymentMethodType);

        Thread thread = new Thread(() -> {

            DataResult result;

            // Without delivery details, email and contact number are sent as null and the address
            // overload is not used.
            if (deliveryDetails == null) {
                result = DataAccess
                        .getInstance()
                        .submitPaymentSimChange(msisdn,
                                "sim_replace",
                                paymentType,
                                null,
                                null,
                                reason,
                                simType,
                                true);


            } else {

                result = DataAccess
                        .getInstance()
                        .submitPaymentSimChange(msisdn,
                                "sim_replace",
                                paymentType,
                                deliveryDetails.getEmail(),
                                deliveryDetails.getContactNumber(),
                                reason,
                                simType,
                                deliveryDetails.getCity(),
                                deliveryDetails.getHouse(),
                                deliveryDetails.getBlock(),
                                deliveryDetails.getRoad(),
                                deliveryDetails.getBuilding(), true);

            }

            // hideLoading comes before the error checks, so the spinner closes on every path.
            handler.post(() -> {

                hideLoading();

                // checkDataResultError runs only if preProcessResult returns false. Past both
                // checks, the data is taken to be a PaymentNewCardResult.
                if (preProcessResult(result) || checkDataResultError(result, ParseProvider.PaymentNewCardResult.class))
                    return;

                // The form, redirect URL and cancel URL all come from the same result.
                openPaymentWebView(((ParseProvider.PaymentNewCardResult) result.getData()).paymentForm,
                        ((ParseProvider.PaymentNewCardResult) result.getData()).redirectUrl,
                        ((ParseProvider.PaymentNewCardResult) result.getData()).cancelUrl);

            });
        });

        thread.start();
    }


    @Override
    protected void doSubmitPayPlatformPayment() {

        displayLoading();

        Thread thread = new Thread(() -> {

            DataResult result;

            if (deliveryDetails == null) {

                result = DataAccess
                        .getInstance()
                        .submitPaymentSimChange(msisdn,
                                "sim_replace",
                                selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY) ? "benefit_pay" : "stc_pay",
                                null,
                                null,
                                reason,
                                simType,
                                true);

            } else {

                result = DataAccess
                        .getInstance()
                        .submitPaymentSimChange(msisdn,
                                "sim_replace",
                                selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY) ? "benefit_pay" : "stc_pay",
                                deliveryDetails.getEmail(),
                                deliveryDetails.getContactNumber(),
                                reason,
                                simType,
                                deliveryDetails.getCity(),
                                deliveryDetails.getHouse(),
                                deliveryDetails.getBlock(),
                                deliveryDetails.getRoad(),
                                deliveryDetails.getBuilding(),
                                true);
            }

            handler.post(() -> {

                hideLoading();

                if (preProcessResult(result) || checkDataResultError(result, ParseProvider.PaymentSavedCardResult.class))
                    return;

                // Stored for getPaymentStatus, which sends it on the later status query.
                payPlatformTransactionId = ((ParseProvider.PaymentSavedCardResult) result.getData()).transactionID;

                // Only STC_PAY and BENEFITPAY start a payment step here; any other type stops
                // after the ID is stored.
                if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.STC_PAY))
                    onPaymentWithBrasaFen(payPlatformTransactionId, kycData.getAmountToPay());
                else if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY))
                    onPaymentWithBenefitPay(btnBenefitPay, payPlatformTransactionId, benefitInAppButtonListener);

            });
        });

        thread.start();

    }

    @Override
    protected DataResult submitSamsungPay(String paymentCredential, String amount) {

        // The amount parameter and the delivery details are not sent on the Samsung Pay
        // path.
        return DataAccess.getInstance().submitSamsungPaySimChange(msisdn, "sim_replace", paymentCredential, true);
    }
}
