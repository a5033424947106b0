/*
 * Lazily created singleton that runs an in-app payment through the Samsung Pay SDK.
 * startSamsungPay stores the amount, the submit delegate and the result listener, then checks the
 * SDK status; when the status is ready it opens a custom payment sheet with a single BHD amount
 * box. When the user confirms, the credential JSON is parsed for the "data" string inside its
 * "3DS" object. That string is submitted through ISamsungPaySubmit on a worker thread, and the
 * outcome is reported to ISamsungPay on the main looper. The stored fields are shared across calls
 * and overwritten by each start, so callbacks always use the latest caller's listener, delegate
 * and amount.
 */
package com.selnenia.vivabahrain.feature.samsungpay.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.StatusListener;
import com.samsung.android.sdk.samsungpay.v2.payment.CardInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.CustomSheetPaymentInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.AmountBoxControl;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;

import org.json.JSONException;
import org.json.JSONObject;

public class ControllerSamsungPay {

    /**
     * Kept after startSamsungPay returns so that the card-change sheet refresh and the submission
     * both use the amount that was originally requested.
     */
    private double transactionAmount;
    private PaymentManager paymentManager;

    private ISamsungPay listener;
    private ISamsungPaySubmit delegate;

    /**
     * Created on the first getInstance call without locking and then shared by every caller, so
     * listener and delegate persist between payments.
     */
    private static ControllerSamsungPay instance = null;

    public static ControllerSamsungPay getInstance() {
        if(instance == null)
            instance = new ControllerSamsungPay();

        return instance;
    }

    public void isSamsungPaySupported(Context context, ISamsungPaySupport deletage) {
        // Clearing the listener stops transaction and submission callbacks still pending from an
        // earlier payment from reaching their old caller; the delegate is left as it was.
        this.listener = null;
        checkSamsungPaySupport(context, deletage);
    }

    public boolean isSamsungPayAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean isSupported;

        try {
            // Only checks that the wallet package is installed and enabled, without asking the SDK
            // for its status; a missing package counts as unavailable.
            ApplicationInfo appInfo = pm.getApplicationInfo("com.samsung.android.spay", 0);
            isSupported = appInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            isSupported = false;
        }
        return isSupported;
    }

    /**
     * The fields must be set before the status check, because the sheet and transaction callbacks
     * read them asynchronously later on.
     */
    public void startSamsungPay(Context context, double amount, ISamsungPaySubmit submitDelegate, ISamsungPay<?> listener) {
        this.listener = listener;
        this.delegate = submitDelegate;
        this.transactionAmount = amount;

        Bundle extraPartnerData = new Bundle();
        extraPartnerData.putString("PartnerServiceType", SpaySdk.ServiceType.INAPP_PAYMENT.toString());
        PartnerInfo partnerInfo = new PartnerInfo("YOUR_SAMSUNG_PAY_SERVICE_ID", extraPartnerData);
        // The payment manager is built before the status check because onSamsungPayReady uses it
        // to open the sheet.
        paymentManager = new PaymentManager(context, partnerInfo);

        checkSamsungPaySupport(context, new ISamsungPaySupport() {

            @Override
            public void onSamsungPayReady() {
                try {
                    // Any of the listed runtime exceptions from opening the sheet is traced and
                    // reported as a generic ERROR result to the listener passed into this call.
                    paymentManager.startInAppPayWithCustomSheet(getCustomSheetPaymentInfo(amount), transactionListener);
                } catch (IllegalStateException | NullPointerException | IllegalArgumentException e) {
                    DataAccess.getInstance().writeTrace(e);
                    listener.onError(new DataResult<>(DataResult.DATACODE.ERROR));
                }
            }

            @Override
            public void onSamsungPaySetupNotCompleted() {
                // Asks the SDK to start its activation flow, then reports a recoverable error so
                // the caller can retry after setup.
                new SamsungPay(context, partnerInfo).activateSamsungPay();
                listener.onRecoverableError();
            }

            @Override
            public void onSamsungPayNeedsUpdate() {
                new SamsungPay(context, partnerInfo).goToUpdatePage();
                listener.onRecoverableError();
            }
        });
    }

    /**
     * Maps the SDK status to the support callbacks. Status 0, unlisted error reasons, unexpected
     * statuses and onFail only write a trace and invoke no callback, so in those cases the caller
     * receives no response at all.
     */
    private void checkSamsungPaySupport(final Context context, final ISamsungPaySupport listener) {
        Bundle extraPartnerData = new Bundle();
        extraPartnerData.putString("PartnerServiceType", SpaySdk.ServiceType.INAPP_PAYMENT.toString());
        PartnerInfo partnerInfo = new PartnerInfo("YOUR_SAMSUNG_PAY_SERVICE_ID", extraPartnerData);
        SamsungPay sSamsungPay = new SamsungPay(context, partnerInfo);

        sSamsungPay.getSamsungPayStatus(new StatusListener() {
            @Override
            public void onSuccess(int status, Bundle data) {
                switch (status) {
                    case 2:
                        /* samsung pay is ready */
                        listener.onSamsungPayReady();
                        break;

                    case 0:
                        /* samsung pay is not supported: nothing to do */
                        break;

                    case 1:
                        /* samsung pay is not ready: check the reason */
                        int errorReason = data.getInt("errorReason");

                        // The error reason alone decides between the setup path (-356) and the
                        // update path (-357).
                        if (errorReason == -356) {
                            listener.onSamsungPaySetupNotCompleted();
                        } else if (errorReason == -357) {
                            listener.onSamsungPayNeedsUpdate();
                        } else {
                            DataAccess.getInstance().writeTrace( "error reason: " + errorReason);
                        }
                        break;

                    default:
                        DataAccess.getInstance().writeTrace( "Samsung pay unexpected error!");
                        break;
                }
            }

            @Override
            public void onFail(int errorCode, Bundle bundle) {
                DataAccess.getInstance().writeTrace( "checkSamsungPayStatus onFail() : " + errorCode);
            }
        });
    }

    private CustomSheetPaymentInfo getCustomSheetPaymentInfo(double amount) {
        final CustomSheet sheet = new CustomSheet();
        // The control id must match the id looked up in onCardInfoUpdated, otherwise the lookup
        // there finds no control.
        final AmountBoxControl amountBoxControl = new AmountBoxControl("AMOUNT_BOX_CONTROL_ID", "BHD");
        amountBoxControl.setAmountTotal(amount, "_price_only_");
        sheet.addControl(amountBoxControl);

        Bundle extraPaymentData = new Bundle();
        // The payment is sent as a pre-authorization, and the amount is repeated in the extra data
        // as TRANSACTION_AMOUNT.
        extraPaymentData.putString("transactionType", SpaySdk.TransactionType.PREAUTHORIZATION.toString());
        extraPaymentData.putDouble("TRANSACTION_AMOUNT", amount);

        return new CustomSheetPaymentInfo.Builder()
                .setMerchantId("YOUR_MERCHANT_ID")
                .setMerchantName("Example Merchant")
                .setAddressInPaymentSheet(CustomSheetPaymentInfo.AddressInPaymentSheet.DO_NOT_SHOW)
                .setCardHolderNameEnabled(true)
                .setRecurringEnabled(false)
                .setCustomSheet(sheet)
                .setExtraPaymentInfo(extraPaymentData)
                .build();
    }

    /**
     * A single listener instance, created with the singleton, serves every payment, so it reads
     * the current field values and not values captured at start.
     */
    private final PaymentManager.CustomSheetTransactionInfoListener transactionListener = new PaymentManager.CustomSheetTransactionInfoListener() {

        @Override
        public void onCardInfoUpdated(CardInfo selectedCardInfo, CustomSheet customSheet) {
            /*
             * Called when card information is updated by user in Samsung Pay card selection screen.
             * The amount control is refreshed and the CustomSheet is updated using PaymentManager.updateSheet().
             */
            try {
                AmountBoxControl control = (AmountBoxControl) customSheet.getSheetControl("AMOUNT_BOX_CONTROL_ID");
                // When the user picks another card, the total is reset to the stored amount and
                // pushed to the sheet; failures are only traced and the sheet stays as it was.
                control.setAmountTotal(transactionAmount, "_price_only_");
                customSheet.updateControl(control);
                paymentManager.updateSheet(customSheet);
            } catch (IllegalStateException | NullPointerException e) {
                DataAccess.getInstance().writeTrace(e);
            }
        }

        @Override
        public void onSuccess(CustomSheetPaymentInfo customSheetPaymentInfo, String paymentCredential, Bundle extraPaymentData) {
            /*
             * Called when the payment is confirmed by user in Samsung Pay and returns required data for submission to payment gateway.
             */
            try {
                // Expects a credential of the form {"3DS": {"data": "..."}}. A missing key or
                // invalid JSON throws JSONException and becomes a generic ERROR result for the
                // listener.
                JSONObject jsonResponse = new JSONObject(paymentCredential);
                JSONObject threeDS = jsonResponse.getJSONObject("3DS");
                String xml = threeDS.getString("data");
                submitPayment(xml);
            } catch (JSONException | NullPointerException e) {
                DataAccess.getInstance().writeTrace(e);

                if(listener != null) {
                    listener.onError(new DataResult<>(DataResult.DATACODE.ERROR));
                }
            }
        }

        @Override
        public void onFailure(int errorCode, Bundle errorData) {
            /*
             * Called when an error occurs in processing payment information in Samsung Pay.
             */
            DataAccess.getInstance().writeTrace("Samsung pay errorcode: " + errorCode);

            // Error code -7 is reported as recoverable; every other code is reported as a generic
            // ERROR result.
            if(errorCode == -7) {
                if(listener != null)
                    listener.onRecoverableError();
            } else {
                if(listener != null)
                    listener.onError(new DataResult<>(DataResult.DATACODE.ERROR));
            }
        }
    };

    private void submitPayment(final String xml) {
        new Thread(() -> {

            // Runs the delegate's submission on this thread. The amount is converted with
            // String.valueOf, so 2.5 becomes "2.5" and 2 becomes "2.0".
            final DataResult<?> result = delegate.submitPayment(xml, String.valueOf(transactionAmount));

            new Handler(Looper.getMainLooper()).post(() -> {
                 // A true result from checkResult means the delegate has handled the outcome, so
                 // onDone is skipped.
                 if(delegate.checkResult(result))
                    return;

                 if(listener != null)
                    listener.onDone(result.getData());
            });
        }).start();
    }

    public double getLastTransactionAmount() {
        return transactionAmount;
    }

    public interface ISamsungPaySupport {
        void onSamsungPayReady();
        void onSamsungPaySetupNotCompleted();
        void onSamsungPayNeedsUpdate();
    }

    public interface ISamsungPaySubmit {
        DataResult<?> submitPayment(String xml, String amount);
        boolean checkResult(DataResult<?> result);
    }

    public interface ISamsungPay<T> {
        void onDone(T result);
        void onError(DataResult<?> result);

        void onRecoverableError();
    }
}
