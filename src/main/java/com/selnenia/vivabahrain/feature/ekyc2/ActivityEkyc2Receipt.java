/*
 * Renders the confirmation receipt at the end of a SIM order from the inherited simOrder, and
 * offers the follow-up actions. onPostCreate runs initialize, which wires the two bottom buttons,
 * fills every receipt row, reshapes the header and buttons for eSIM instant activation or the
 * activate-SIM flow, then reports the completed order to Segment. For a ready eSIM profile, a
 * background thread builds the QR bitmap into a field that the QR sheet later reads. The install
 * and QR actions first screen for a rooted device and an active VPN, then ask ControllerEsim for
 * the guest order status before showing the tutorial or the QR sheet. The back, toolbar, home and
 * track-order paths and a successful activation all end in haltOrder.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogLeadCreation;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPrepaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimReceipt;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.ControllerEsim;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.InitException;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEsimIaError;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEsimInstallTutorial;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.ixrerex.sdk.IxrerexSDK;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.Date;

/**
 * simOrder, vivaProfile and sessionID are not declared here and come from Ekyc2ActivityBase, so
 * every method reads the same order state the earlier steps built.
 */
public class ActivityEkyc2Receipt extends Ekyc2ActivityBase {

    /**
     * Written by the QR generation thread in adjustForEsimInstantActivation and read by
     * viewQrCode. It stays null when the profile is not ready and while generation is still
     * running.
     */
    private Bitmap esimQrCodeBitmap = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc2_receipt;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc_receipt_title;
    }

    /**
     * initialize must run before the analytics calls because it fills the views from simOrder. A
     * plan that is neither postpaid nor prepaid sends no plan-specific event.
     */
    @Override
    protected void onPostCreate() {
        initialize();

        changeStatusBarColor(R.color.colorbackground, false);
        if (simOrder.getPlan() instanceof SimPostpaidPlan) {
            Analytics.with(this).track("Order_Confirmation_PostpaidSIM");
        } else if (simOrder.getPlan() instanceof SimPrepaidPlan) {
            Analytics.with(this).track("Order_Confirmation_PrepaidSIM");
        }
    }

    /**
     * Returns true after goBack, so both back routes end in haltOrder rather than returning to an
     * earlier ekyc step.
     */
    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected int getCurrentStep() {
        // Logged-in users report step 9 and guests report -1. The base class decides what that
        // value drives.
        return vivaProfile.isLoggedIn() ? 9 : -1;
    }

    /**
     * Going back from a receipt never reopens the previous step; it halts the whole order.
     */
    @Override
    public void goBack() {
        haltOrder();
    }

    /*==============================================================================================
    ====== eSIM ========
    ==============================================================================================*/

    /**
     * After esim is activated successfully, go back home.
     */
    @Override
    protected void onEsimActivationSuccessful() {
        goBack();
    }

    /**
     * Lead creation
     */
    @Override
    protected void showSheetConfirmDetailsManual(String prefilledName) {
        // The resident flag comes from the user origin. The email is prefilled from the delivery
        // details, or empty when there are none.
        BottomSheetDialogLeadCreation bottomSheetDialogLeadCreation = new BottomSheetDialogLeadCreation(
                this, simOrder.getUserOrigin().equals(SimOrder.UserOrigin.RESIDENT), prefilledName
        );
        bottomSheetDialogLeadCreation.setEmail(
                simOrder != null && simOrder.getDeliveryDetails() != null ?
                        simOrder.getDeliveryDetails().getEmail() : ""
        );
        bottomSheetDialogLeadCreation.display(new BottomSheetDialogLeadCreation.IBottomSheetDialogLeadCreation() {
            @Override
            public void onSubmit(String fullName, String contactNumber, String email) {
                // Submits the lead tagged "instanteSIM". The callback passed in opens
                // ActivityEkyc2LeadCreationSuccess as the next ekyc step, with 2105 passed as
                // given.
                submitManualDetails(
                        "instanteSIM",
                        fullName,
                        contactNumber,
                        email,
                        () -> {
                            openEkyc2ActivityStep(
                                    ActivityEkyc2LeadCreationSuccess.class,
                                    2105
                            );
                        }
                );
            }

            // Left empty, so dismissing the sheet just leaves the user on the receipt.
            @Override
            public void onDismissed() {

            }
        });
    }

    /*==============================================================================================
    ====== Eksy2ReceiptActivity ========
    ==============================================================================================*/

    private void initialize() {
        //click listeners
        findViewById(R.id.btn2).setOnClickListener(clickListenerHome);
        // These are the default button actions. adjustForEsimInstantActivation may replace both
        // listeners later, so this wiring must stay before that call or it would undo the eSIM
        // setup.
        findViewById(R.id.btn1).setOnClickListener(clickListenerTrackOrder);

        //fill the receipt
        fillReceipt();

        //prepare the ui based on the sim type and flow
        if (simOrder.getSimCardType() != null && simOrder.getSimCardType().isESimIA()) {
            // fillReceipt has already written txtPaymentSuccessMessage, and the branches below
            // overwrite it. That is why fillReceipt runs first.
            adjustForEsimInstantActivation();
        } else if (simOrder.getFlowPath().equals(SimOrder.FlowPath.ACTIVATE_SIM)) {
            ((TextView) findViewById(R.id.txtPaymentSuccess)).setText(R.string.actsim_simtype_receipt_title);
            // The email comes only from the delivery details. Missing details or an empty email
            // select the no-email text instead of a highlighted address.
            String email = simOrder != null && simOrder.getDeliveryDetails() != null ?
                    simOrder.getDeliveryDetails().getEmail() :
                    null;
            if (email == null || email.length() == 0) {
                ((TextView) findViewById(R.id.txtPaymentSuccessMessage)).setText(R.string.actsim_simtype_receipt_no_email_desc);
            } else {
                String txt = String.format(getString(R.string.actsim_simtype_receipt_desc), email);
                SpannableString emailSpannable = new SpannableString(txt);
                int index = txt.indexOf(email);
                emailSpannable.setSpan(new ForegroundColorSpan(
                        ContextCompat.getColor(this, R.color.colorPrimary)),
                        index,
                        index + email.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                ((TextView) findViewById(R.id.txtPaymentSuccessMessage)).setText(emailSpannable);
            }
        }

        // Runs after every branch, so each receipt visit sends one order-completed event.
        segmentOrderComplete();
    }

    /**
     * When there are no delivery details, the no-email placeholder text stands in as the email.
     * That placeholder is what gets coloured and underlined at the end.
     */
    private void adjustForEsimInstantActivation() {
        String email = simOrder != null && simOrder.getDeliveryDetails() != null ?
                simOrder.getDeliveryDetails().getEmail() :
                getString(R.string.esim_ia_receipt_no_email);

        String txt;
        // Ready branch: the receipt reports an eSIM profile ready, so install and QR actions are
        // offered. Otherwise only the payment-success text and a check-email action are shown.
        if (simOrder.getReceipt() != null && simOrder.getReceipt().hasEsimProfileReady()) {
            ((TextView) findViewById(R.id.txtPaymentSuccess)).setText(R.string.esim_ia_receipt_ready);
            txt = String.format(getString(R.string.esim_ia_receipt_ready_desc), email);

            //==============================================================================
            View viewDisclaimer = findViewById(R.id.viewEsimIaDisclaimer);
            // The disclaimer and the ready panel are only made visible in this branch.
            viewDisclaimer.setVisibility(View.VISIBLE);

            View viewEsimIaReady = findViewById(R.id.viewEsimIaReady);
            viewEsimIaReady.setVisibility(View.VISIBLE);

            Button btnInstall = viewEsimIaReady.findViewById(R.id.btnInstallEsim);
            // The inline install button and btn1 below share clickListenerInstallEsim, so both
            // pass through the same rooted and VPN checks.
            btnInstall.setOnClickListener(clickListenerInstallEsim);

            //generate the qr code from another thread
            new Thread(() -> {
                // Bitmap generation runs off the main thread, and its result lands in
                // esimQrCodeBitmap for viewQrCode to hand to the QR sheet.
                esimQrCodeBitmap = generateEsimQRCode(simOrder.getReceipt().getEsimProfileActivationCode());

                // The view lookup and listener change are posted to the main looper because views
                // must be touched on the UI thread. This class sets no QR click listener until the
                // bitmap has been assigned.
                new Handler(Looper.getMainLooper()).post(() -> {
                    View llViewQrCode = findViewById(R.id.viewEsimIaReady)
                            .findViewById(R.id.llViewQrCode);
                    llViewQrCode.setOnClickListener(clickListenerViewQrCode);
                });
            }).start();

            // btn1 switches from track order to installing the eSIM.
            Button btn1 = findViewById(R.id.btn1);
            btn1.setText(R.string.esim_ia_ready_activation_act);
            btn1.setOnClickListener(clickListenerInstallEsim);

            // btn2 switches from home to opening the email app, and is forced visible.
            Button btn2 = findViewById(R.id.btn2);
            btn2.setText(R.string.esim_ia_receipt_processing_act);
            btn2.setOnClickListener(clickListenerCheckEmail);
            btn2.setVisibility(View.VISIBLE);

            try {
                // Install is disabled below API 28, when Huawei services are available, or when
                // the controller initializes and reports no eSIM support. initialize is only
                // reached on API 28 or higher because of short-circuit evaluation. If it returns
                // false, the support check is skipped and the buttons stay enabled unless the
                // Huawei check matches.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                        (ControllerEsim.getInstance().initialize(this) &&
                                !ControllerEsim.getInstance().isEsimSupported()) ||
                        Environment.isHuaweiServicesAvailable(this)) { //disable for huawei devices
                    disableButtonAct((Button) findViewById(R.id.viewEsimIaReady).findViewById(R.id.btnInstallEsim));
                    disableButtonAct((Button) findViewById(R.id.btn1));
                    // Besides the disabled styling, the inline install button also loses its click
                    // listener.
                    findViewById(R.id.viewEsimIaReady).findViewById(R.id.btnInstallEsim).setOnClickListener(null);
                }
            } catch (InitException e) {
                // A failed controller initialization is handled like an unsupported device: the
                // same two buttons are disabled.
                disableButtonAct((Button) findViewById(R.id.viewEsimIaReady).findViewById(R.id.btnInstallEsim));
                disableButtonAct((Button) findViewById(R.id.btn1));
                findViewById(R.id.viewEsimIaReady).findViewById(R.id.btnInstallEsim).setOnClickListener(null);
            }
        } else {
            ((TextView) findViewById(R.id.txtPaymentSuccess)).setText(R.string.esim_ia_receipt_payment_successful);
            // Profile not ready: btn1 becomes check email, and btn2 is made visible but keeps the
            // home listener set in initialize.
            txt = String.format(getString(R.string.esim_ia_receipt_payment_successful_desc), email);

            Button btn1 = findViewById(R.id.btn1);
            btn1.setText(R.string.esim_ia_receipt_processing_act);
            btn1.setOnClickListener(clickListenerCheckEmail);

            Button btn2 = findViewById(R.id.btn2);
            btn2.setVisibility(View.VISIBLE);
        }

        SpannableString emailSpannable = new SpannableString(txt);
        int end = txt.indexOf(email) + email.length();
        emailSpannable.setSpan(new ForegroundColorSpan(
                ContextCompat.getColor(ActivityEkyc2Receipt.this, R.color.colorPrimary)),
                txt.indexOf(email),
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        emailSpannable.setSpan(new UnderlineSpan(),
                txt.indexOf(email),
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        ((TextView) findViewById(R.id.txtPaymentSuccessMessage)).setText(emailSpannable);
    }

    /**
     * Each receipt row is an included view with the same child ids (txtReceiptTitle,
     * txtReceiptValue, txtReceiptValueUnit, txtReceiptSubTitle), so each lookup is scoped to its
     * row view.
     */
    private void fillReceipt() {
        SimReceipt receipt = simOrder.getReceipt();
        String contractDuration = null;
        String numberContractDuration = null;
        // A contract duration subtitle exists only for postpaid plans whose duration is valid.
        // Every other case shows the no-contract text further down.
        if (simOrder.getPlan() instanceof SimPostpaidPlan && ((SimPostpaidPlan) simOrder.getPlan()).hasValidDuration()) {
            contractDuration = String.format(getString(R.string.ekyc2_ordersummary_contractduration),
                    ((SimPostpaidPlan) simOrder.getPlan()).getContractDuration());
        }
        // The number's own contract duration is used only when it is non-empty. Null or "" falls
        // back to the no-contract text.
        if (simOrder.getSelectedNumberDuration() != null && simOrder.getSelectedNumberDuration().length() > 0) {
            numberContractDuration = String.format(getString(R.string.ekyc2_ordersummary_number_contractduration),
                    simOrder.getSelectedNumberDuration());
        }

        // This message is only a default; initialize and adjustForEsimInstantActivation replace it
        // for the eSIM instant activation and activate-SIM paths.
        if (simOrder.getSimCardType() != null && simOrder.getSimCardType().isESim()) {
            ((TextView) findViewById(R.id.txtPaymentSuccessMessage)).setText(R.string.ekyc_receipt_esimready);
        } else {
            ((TextView) findViewById(R.id.txtPaymentSuccessMessage)).setText(R.string.ekyc2_receipt_success_desc);
        }

        //date and time
        View viewDateAndTime = findViewById(R.id.viewDateAndTime);
        ((TextView) viewDateAndTime.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc_receipt_dateandtime);
        // The local time is always computed but used only as a fallback.
        String localDateTime = Environment.getDateTimeForPayment(new Date().getTime(), "dd-MMM-yyy | h:mm a");
        // The server date is kept only if it is longer than 4 characters. For example, null or
        // "2024" falls back to the current local time.
        String dateTime = (receipt.getDateAndTime() != null && receipt.getDateAndTime().length() > 4) ? receipt.getDateAndTime() : localDateTime;
        ((TextView) viewDateAndTime.findViewById(R.id.txtReceiptValue)).setText(dateTime);
        viewDateAndTime.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);

        //order number
        View viewOrder = findViewById(R.id.viewOrder);
        // Rows without an order number show the transaction id instead, under the transaction-id
        // title.
        if (receipt.getOrderNumber() != null && receipt.getOrderNumber().length() != 0) {
            ((TextView) viewOrder.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc_receipt_ordernumber);
            ((TextView) viewOrder.findViewById(R.id.txtReceiptValue)).setText(receipt.getOrderNumber());
        } else {
            ((TextView) viewOrder.findViewById(R.id.txtReceiptTitle)).setText(R.string.bill_payment_transactionid);
            ((TextView) viewOrder.findViewById(R.id.txtReceiptValue)).setText(simOrder.getTransactionID());
        }
        // None of these rows shows a currency unit; only the delivery and total rows turn it on.
        viewOrder.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);

        //plan name
        View viewPlan = findViewById(R.id.viewPlan);
        ((TextView) viewPlan.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc_receipt_plan);
        ((TextView) viewPlan.findViewById(R.id.txtReceiptValue)).setText(simOrder.getPlan().getName());
        // The plan subtitle is always made visible, showing either the contract duration or the
        // no-contract text.
        viewPlan.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        viewPlan.findViewById(R.id.txtReceiptSubTitle).setVisibility(View.VISIBLE);
        if (contractDuration != null) {
            ((TextView) viewPlan.findViewById(R.id.txtReceiptSubTitle)).setText(contractDuration);
        } else {
            ((TextView) viewPlan.findViewById(R.id.txtReceiptSubTitle)).setText(R.string.ekyc2_nocontract);
        }

        //stc number
        View viewStcNumber = findViewById(R.id.viewStcNumber);
        ((TextView) viewStcNumber.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc_receipt_number);
        ((TextView) viewStcNumber.findViewById(R.id.txtReceiptValue)).setText(receipt.getStcNumber());
        // The number row mirrors the plan row: unit hidden, subtitle always visible.
        viewStcNumber.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        viewStcNumber.findViewById(R.id.txtReceiptSubTitle).setVisibility(View.VISIBLE);
        // Shows the number's contract duration, or the no-contract text when there is none.
        if (numberContractDuration != null) {
            ((TextView) viewStcNumber.findViewById(R.id.txtReceiptSubTitle)).setText(numberContractDuration);
        } else {
            ((TextView) viewStcNumber.findViewById(R.id.txtReceiptSubTitle)).setText(R.string.ekyc2_nocontract);
        }

        //esim instant activation
        if (simOrder != null && simOrder.getSimCardType() != null && simOrder.getSimCardType().isESimIA()) {
            // The instant activation section appears only for eSIM IA orders.
            findViewById(R.id.viewEsimIa).setVisibility(View.VISIBLE);
        }

        //promo code
        View viewPRomoCode = findViewById(R.id.viewPRomoCode);
        // The discount is read from the Ekyc3DataHandler singleton rather than from simOrder. The
        // row appears only when it is strictly above zero.
        BigDecimal promoCodeDiscount = Ekyc3DataHandler.getInstance().getPromoCodeDiscount();
        if (promoCodeDiscount.doubleValue() > 0) {
            // toPlainString avoids exponent notation in the displayed amount.
            String discount = Environment.formatBigDecimal(promoCodeDiscount, 2).toPlainString();
            // The value reads "0.00", and the original discount amount is shown beside it in BHD
            // with a strikethrough.
            viewPRomoCode.setVisibility(View.VISIBLE);
            ((TextView) viewPRomoCode.findViewById(R.id.txtReceiptValue)).setText("0.00");
            SpannableString vatString = new SpannableString(discount + " BHD");
            // The strikethrough spans the whole string, including the " BHD" suffix.
            vatString.setSpan(new StrikethroughSpan(), 0, vatString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) viewPRomoCode.findViewById(R.id.txtReceiptOldValue)).setText(vatString);
        } else {
            // A zero or negative discount hides the promo row.
            viewPRomoCode.setVisibility(View.GONE);
        }

        //delivery
        View viewDelivery = findViewById(R.id.viewDelivery);
        // The delivery row is shown only for orders that are not eSIM IA and whose delivery method
        // is named "bullet", compared case-insensitively. Every other method hides it.
        if (simOrder.getSimCardType() != null && simOrder.getSimCardType().isESim() && simOrder.getSimCardType().isESimIA()) {
            viewDelivery.setVisibility(View.GONE);
        } else if (simOrder.getDeliveryMethod() != null && simOrder.getDeliveryMethod().getName().equalsIgnoreCase("bullet")) {
            ((TextView) viewDelivery.findViewById(R.id.txtReceiptTitle)).setText(simOrder.getDeliveryMethod().getTitle());
            ((TextView) viewDelivery.findViewById(R.id.txtReceiptValue)).setText(simOrder.getDeliveryMethod().getPrice());
            // Only this delivery case shows the price with its unit.
            viewDelivery.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.VISIBLE);
        } else {
            viewDelivery.setVisibility(View.GONE);
        }

        //vat
        findViewById(R.id.viewVat).setVisibility(View.GONE);

        //amount paid/total
        View viewAmountPaid = findViewById(R.id.viewAmountPaid);
        ((TextView) viewAmountPaid.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc2_receipt_total);
        ((TextView) viewAmountPaid.findViewById(R.id.txtReceiptValue)).setText(receipt.getAmountPaid());
        // The total always shows its unit and takes the amount straight from the receipt.
        viewAmountPaid.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.VISIBLE);

        //email
        ((EditText) findViewById(R.id.edtBillConfirmationEmail)).setText(simOrder.getDeliveryDetails() != null ? simOrder.getDeliveryDetails().getEmail() : "");
    }

    /**
     * Sends the Segment "eAPP - Order Completed" event with payment option, order id, amount and
     * plan name. user_type is fixed to "guest" whether or not the user is logged in.
     */
    private void segmentOrderComplete() {
        try {
            Properties props = new Properties();
            props.putValue("user_type", "guest");
            props.putValue("payment_option", simOrder.getPaymentOption());
            props.putValue("order_id", simOrder.getReceipt().getOrderNumber());
            props.putValue("amount", simOrder.getReceipt().getAmountPaid());
            props.putValue("product_name1", simOrder.getPlan().getName());

            // Both the analytics call and the trace line run only if building the properties did
            // not throw.
            Analytics.with(this).track("eAPP - Order Completed", props);
            DataAccess.getInstance().writeTrace("GUEST KYC2: eAPP - Order Completed");
        } catch (Exception ex) {
            // Any exception, such as a NullPointerException from a missing receipt or plan, is
            // traced and swallowed so the receipt still displays.
            DataAccess.getInstance().writeTrace(ex);
        }
    }

    /*==============================================================================================
    ====== LISTENERS ========
    ==============================================================================================*/

    private final OnSingleClickListener clickListenerHome = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // Home and back share haltOrder, so leaving the receipt always ends the order flow.
            homeClicked();
        }
    };

    private final OnSingleClickListener clickListenerTrackOrder = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // Reads the order number at click time from the receipt.
            trackOrderClicked(simOrder.getReceipt().getOrderNumber());
        }
    };

    private void homeClicked() {
        haltOrder();
    }

    private void trackOrderClicked(String orderNumber) {
        // Opens the native track-order screen with the order number as the ordernum query value; a
        // null order number is concatenated as the text "null".
        openNativeScreen("trackorder?ordernum=" + orderNumber, vivaProfile);
        // The flow is halted only after the track-order screen has been requested.
        homeClicked();
    }


    private final OnSingleClickListener clickListenerInstallEsim = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // A rooted device gets the rooted-device error sheet with no actions, and its
            // callbacks are empty, so nothing follows.
            if (IxrerexSDK.isRooted(ActivityEkyc2Receipt.this)) {
                BottomSheetEsimIaError bottomSheetEsimIaError = new BottomSheetEsimIaError(ActivityEkyc2Receipt.this, BottomSheetEsimIaError.LayoutView.NO_ACTION);
                bottomSheetEsimIaError.display(BottomSheetEsimIaError.ViewState.ROOTED_DEVICE, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                    @Override
                    public void onPhysicalDelivery() {
                    }

                    @Override
                    public void onContactUs() {
                    }

                    @Override
                    public void onTryAgain() {
                    }
                });
            } else if (Environment.isVpnConnected(ActivityEkyc2Receipt.this)) {
                BottomSheetEsimIaError bottomSheetEsimIaError = new BottomSheetEsimIaError(ActivityEkyc2Receipt.this, BottomSheetEsimIaError.LayoutView.NO_ACTION);
                bottomSheetEsimIaError.display(BottomSheetEsimIaError.ViewState.VPN_CONNECTED, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                    @Override
                    public void onPhysicalDelivery() {
                    }

                    @Override
                    public void onContactUs() {
                    }

                    @Override
                    public void onTryAgain() {
                    }
                });
            } else {
                // Only a device that passes both checks reaches the order status check.
                installEsim();
            }
        }
    };

    private final OnSingleClickListener clickListenerViewQrCode = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // Applies the same rooted and VPN gate as install, in the same order, before the QR
            // code can be shown.
            if (IxrerexSDK.isRooted(ActivityEkyc2Receipt.this)) {
                BottomSheetEsimIaError bottomSheetEsimIaError = new BottomSheetEsimIaError(ActivityEkyc2Receipt.this, BottomSheetEsimIaError.LayoutView.NO_ACTION);
                bottomSheetEsimIaError.display(BottomSheetEsimIaError.ViewState.ROOTED_DEVICE, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                    @Override
                    public void onPhysicalDelivery() {
                    }

                    @Override
                    public void onContactUs() {
                    }

                    @Override
                    public void onTryAgain() {
                    }
                });
            } else if (Environment.isVpnConnected(ActivityEkyc2Receipt.this)) {
                BottomSheetEsimIaError bottomSheetEsimIaError = new BottomSheetEsimIaError(ActivityEkyc2Receipt.this, BottomSheetEsimIaError.LayoutView.NO_ACTION);
                bottomSheetEsimIaError.display(BottomSheetEsimIaError.ViewState.VPN_CONNECTED, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                    @Override
                    public void onPhysicalDelivery() {
                    }

                    @Override
                    public void onContactUs() {
                    }

                    @Override
                    public void onTryAgain() {
                    }
                });
            } else {
                // Reached only when neither the rooted nor the VPN check matched.
                viewQrCode();
            }
        }
    };

    private void installEsim() {
        // Asks ControllerEsim for the guest order status using the inherited sessionID, the
        // receipt order number and 0. The tutorial is shown for any returned status; onNotAllowed
        // shows the out-of-country sheet instead.
        ControllerEsim.getInstance().checkGuestEsimOrderStatus(ActivityEkyc2Receipt.this, sessionID, simOrder.getReceipt().getOrderNumber(), 0, new ControllerEsim.IEsimOrderStatus() {
            @Override
            public void onStatusReturned(boolean isCompleted) {
                BottomSheetEsimInstallTutorial bottomSheetEsimInstallTutorial = new BottomSheetEsimInstallTutorial(ActivityEkyc2Receipt.this);
                bottomSheetEsimInstallTutorial.display(() -> {
                    // Activation starts only from the tutorial's callback, tagged with the screen
                    // name and whether the user is logged in or a guest.
                    startESimActivation(simOrder.getReceipt().getEsimProfileActivationCode(), "Receipt Screen", vivaProfile.isLoggedIn() ? "Login" : "Guest");
                });
            }

            @Override
            public void onNotAllowed() {
                // The out-of-country sheet uses empty callbacks, so it only informs the user.
                BottomSheetEsimIaError bottomSheetEsimIaError = new BottomSheetEsimIaError(ActivityEkyc2Receipt.this, BottomSheetEsimIaError.LayoutView.ESIM_OUT_OF_COUNTRY);
                bottomSheetEsimIaError.display(BottomSheetEsimIaError.ViewState.ESIM_OUT_OF_COUNTRY, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                    @Override
                    public void onPhysicalDelivery() {
                    }

                    @Override
                    public void onContactUs() {
                    }

                    @Override
                    public void onTryAgain() {
                    }
                });
            }
        });
    }

    private void viewQrCode() {
        // Runs the same status check as installEsim. On a returned status it shows the QR sheet
        // with the current esimQrCodeBitmap, which may still be null if generation has not
        // finished.
        ControllerEsim.getInstance().checkGuestEsimOrderStatus(ActivityEkyc2Receipt.this, sessionID, simOrder.getReceipt().getOrderNumber(), 0, new ControllerEsim.IEsimOrderStatus() {
            @Override
            public void onStatusReturned(boolean isStatusCompleted) {
                displayEsimQrCodeSheet(
                        simOrder.getReceipt().getEsimProfileActivationCode(),
                        esimQrCodeBitmap,
                        "Receipt Screen",
                        vivaProfile.isLoggedIn() ? "Login" : "Guest"
                );
            }

            @Override
            public void onNotAllowed() {
                // Same out-of-country sheet as installEsim, with empty callbacks.
                BottomSheetEsimIaError bottomSheetEsimIaError = new BottomSheetEsimIaError(ActivityEkyc2Receipt.this, BottomSheetEsimIaError.LayoutView.ESIM_OUT_OF_COUNTRY);
                bottomSheetEsimIaError.display(BottomSheetEsimIaError.ViewState.ESIM_OUT_OF_COUNTRY, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                    @Override
                    public void onPhysicalDelivery() {
                    }

                    @Override
                    public void onContactUs() {
                    }

                    @Override
                    public void onTryAgain() {
                    }
                });
            }
        });
    }

    private final OnSingleClickListener clickListenerCheckEmail = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // Used by btn1 or btn2 depending on the eSIM branch chosen in
            // adjustForEsimInstantActivation.
            checkEmail();
        }
    };

    private void checkEmail() {
        try {
            // ACTION_MAIN with CATEGORY_APP_EMAIL opens the device's email app itself rather than
            // a compose screen.
            Intent email = new Intent(Intent.ACTION_MAIN);
            email.addCategory(Intent.CATEGORY_APP_EMAIL);
            // FLAG_ACTIVITY_NEW_TASK launches the email app in its own task instead of this one.
            email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(email);
        } catch (Exception ex) {
            // If no email app can handle the intent, startActivity throws, and the user sees a
            // feature-not-available dialog instead of a crash.
            displayErrorDialog(R.string.err_featurenotavailable);
        }
    }

    private void onEsimOrderNotCompleted() {
        // Shows the final activation error sheet with ESIM_ACTIVATION layout and
        // ESIM_ACTIVATION_FINAL state.
        BottomSheetEsimIaError bottomSheetEsimIaError = new BottomSheetEsimIaError(ActivityEkyc2Receipt.this, BottomSheetEsimIaError.LayoutView.ESIM_ACTIVATION);
        bottomSheetEsimIaError.display(BottomSheetEsimIaError.ViewState.ESIM_ACTIVATION_FINAL, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
            @Override
            public void onTryAgain() {
                // Try again repeats the full status check and tutorial path through installEsim.
                installEsim();
            }

            @Override
            public void onPhysicalDelivery() {
            }

            @Override
            public void onContactUs() {
                // Contact us prefills the lead sheet with the full name from getSumsubInformation,
                // or an empty name when that information or the order is missing.
                String fullName = (simOrder != null && simOrder.getSumsubInformation() != null) ? simOrder.getSumsubInformation().getFullname() : "";
                showSheetConfirmDetailsManual(fullName);
            }
        });
    }

}
