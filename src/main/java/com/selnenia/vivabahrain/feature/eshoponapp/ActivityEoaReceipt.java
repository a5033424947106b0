/*
 * Builds the order receipt screen shown at the end of the eShop checkout. onPostCreate copies the
 * intent extras into fields and then calls initialize, which wires the two bottom buttons, may
 * queue a success banner, fills the receipt through fillReceipt (which calls fillHeader first) and
 * sends the order-completed analytics event. Which header and rows appear depends on the eSIM
 * instant activation flag, the KYC3 flag, carrierActivation and the self-activation SIM number.
 * Back, Home and Track order all end in haltOrder. The eSIM buttons check for a rooted device and
 * a VPN before checking the order status and then showing the QR sheet or the install tutorial.
 */
package com.selnenia.vivabahrain.feature.eshoponapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2LeadCreationSuccess;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogLeadCreation;
import com.selnenia.vivabahrain.feature.eshoponapp.base.EoaActivityBase;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.ControllerEsim;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.InitException;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEsimIaError;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEsimInstallTutorial;
import com.selnenia.vivabahrain.lib.LinearLayoutSwipeToRemove;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.ixrerex.sdk.IxrerexSDK;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.Date;

/**
 * The receipt step of the eShop flow. The members handler, vivaProfile and simOrder, and the
 * methods haltOrder, openNativeScreen, displaySTCDialog and the spannable helpers, are not
 * declared here and come from the base class chain.
 */
public class ActivityEoaReceipt extends EoaActivityBase {

    /**
     * Holds one inflated row per receipt line. initialize empties it before fillReceipt adds the
     * rows in a fixed order.
     */
    private LinearLayout llPaymentSummaryConfirmation;
    /**
     * The swipe banner shown after a CPR update. Dragging is turned off in onPostCreate, so it
     * goes away only through hideViewSuccess.
     */
    private LinearLayoutSwipeToRemove viewSuccess;

    /**
     * Values copied as-is from the string extras and shown without parsing. Each one is null when
     * its extra is missing.
     */
    private String contactEmail, dateTime, orderId, transactionId, totalUpfront, totalAmountPaid, vat, outstandingAmount, earlyTermination;
    /**
     * A null value means no row is added. An empty string still adds a row, because only null is
     * checked.
     */
    private String discount = null, promoCodeDiscount = null;
    /**
     * True only when the SHOW_VAT_INFO int extra is exactly 1. Any other value, or a missing
     * extra, leaves the VAT info icon hidden.
     */
    private boolean showVatInfo = false;

    /**
     * First read from DELIVER_METHOD and DELIVER_PRICE. Both are overwritten when the ESIM_IA
     * extra is also present.
     */
    private String deliveryMethod = null, deliveryPrice = null;
    /**
     * isEsimInstantActivation is set only when the ESIM_IA extra exists. It takes precedence over
     * every other branch in fillHeader and fillReceipt.
     */
    private boolean isEsimInstantActivation = false, isKyc3 = false;

    /**
     * Filled only when the ESIM_IA or SELF_ACTIVATION_SIM_NUMBER extra is present. Otherwise they
     * stay null and the plan and number rows are skipped.
     */
    private String simPlanName = null, simPlanContractDuration = null, simPlanNumberContractDuration = null, simPlanNumber = null;

    /**
     * A non-empty activation code selects the "eSIM ready" header. It is also the input for the QR
     * code and for startESimActivation.
     */
    private String esimProfileSimNumber = null, esimProfileActivationCode = null;
    /**
     * Written from a background thread in fillHeader. It stays null until QR generation finishes.
     */
    private Bitmap esimQrCodeBitmap = null;

    /**
     * A non-null value marks the self-activation path, unless eSIM instant activation is also set.
     */
    private String selfActivationSimNumber = null;
    /**
     * Read only inside the KYC3 eSIM branch of fillHeader, where the value 1 selects the
     * automatic-activation header.
     */
    private int carrierActivation = 0;

    @Override
    protected int getContentView() {
        return R.layout.activity_eoa_receipt;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc_receipt_title;
    }

    /**
     * Every field must be read from the intent before initialize runs, because fillReceipt and
     * segmentOrderComplete read only the fields.
     */
    @Override
    protected void onPostCreate() {
        this.changeStatusBarColor(R.color.colorbackground, false);
        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colortext));
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        findViewById(R.id.appBarLayout).setBackgroundResource(R.color.colorbackground);

        llPaymentSummaryConfirmation = findViewById(R.id.llPaymentSummaryConfirmation);

        contactEmail = getIntent().getStringExtra("CONTACT_EMAIL");
        dateTime = getIntent().getStringExtra("DATE_TIME");
        orderId = getIntent().getStringExtra("ORDER_ID");
        transactionId = getIntent().getStringExtra("TRANSACTION_ID");
        totalUpfront = getIntent().getStringExtra("TOTAL_UPFRONT");
        discount = getIntent().getStringExtra("DISCOUNT");
        promoCodeDiscount = getIntent().getStringExtra("PROMO_CODE_DISCOUNT");
        vat = getIntent().getStringExtra("VAT");
        outstandingAmount = getIntent().getStringExtra("OUTSTANDING_AMOUNT");
        totalAmountPaid = getIntent().getStringExtra("TOTAL_AMOUNT_PAID");
        earlyTermination = getIntent().getStringExtra("EARLY_TERMINATION");

        // Reads an int rather than a boolean, so only the value 1 turns the VAT info icon on. For
        // example, 2 leaves it off.
        showVatInfo = getIntent().getIntExtra("SHOW_VAT_INFO", 0) == 1;

        // The hasExtra guard keeps both fields null when the extra is missing, so fillReceipt adds
        // no delivery row.
        if (getIntent().hasExtra("DELIVER_METHOD")) {
            deliveryMethod = getIntent().getStringExtra("DELIVER_METHOD");
            deliveryPrice = getIntent().getStringExtra("DELIVER_PRICE");
        }

        isKyc3 = getIntent().getBooleanExtra("IS_KYC3", false);
        carrierActivation = getIntent().getIntExtra("CARRIER_ACTIVATION", 0);

        // This runs after the DELIVER_METHOD block on purpose. When both extras are present, the
        // ESIM_IA label and price replace the delivery values.
        if (getIntent().hasExtra("ESIM_IA")) {
            deliveryMethod = getIntent().getStringExtra("ESIM_IA");
            deliveryPrice = getIntent().getStringExtra("ESIM_IA_PRICE");
            isEsimInstantActivation = true;
            esimProfileSimNumber = getIntent().getStringExtra("ESIM_INSTANT_ACTIVATION_SIM_NUMBER");
            esimProfileActivationCode = getIntent().getStringExtra("ESIM_INSTANT_ACTIVATION_CODE");

            simPlanName = getIntent().getStringExtra("PLAN_NAME");
            simPlanContractDuration = getIntent().getStringExtra("PLAN_CONTRACT_DURATION");
            simPlanNumber = getIntent().getStringExtra("PLAN_MSISDN");
            simPlanNumberContractDuration = getIntent().getStringExtra("PLAN_MSISDN_CONTRACT_DURATION");
        }

        // When this extra arrives together with ESIM_IA, the plan fields are read again from the
        // same keys, so their values do not change. isEsimInstantActivation still decides the
        // layout.
        if (getIntent().hasExtra("SELF_ACTIVATION_SIM_NUMBER")) {
            selfActivationSimNumber = getIntent().getStringExtra("SELF_ACTIVATION_SIM_NUMBER");

            simPlanName = getIntent().getStringExtra("PLAN_NAME");
            simPlanContractDuration = getIntent().getStringExtra("PLAN_CONTRACT_DURATION");
            simPlanNumber = getIntent().getStringExtra("PLAN_MSISDN");
            simPlanNumberContractDuration = getIntent().getStringExtra("PLAN_MSISDN_CONTRACT_DURATION");
        }

        // Hidden by default. It becomes visible only when the cashback extra equals 1.
        TextView txtPaymentSuccessMessage2 = findViewById(R.id.txtPaymentSuccessMessage2);
        txtPaymentSuccessMessage2.setVisibility(View.GONE);

        if (getIntent().getIntExtra("5GHBB_CASHBACK", 0) == 1) {
            String contactNumber = getIntent().getStringExtra("CONTACT_NUMBER");
            String cashbackAmount = getIntent().getStringExtra("5GHBB_CASHBACK_AMOUNT");
            // desc takes the contact number and the cashback amount. descBold takes only the
            // amount and is highlighted separately later.
            String desc = String.format(getString(R.string.eoa_hbb_receipt_cashback_desc), contactNumber, cashbackAmount);
            String descBold = String.format(getString(R.string.eoa_hbb_receipt_cashback_desc_bold), cashbackAmount);
            SpannableString spannable = new SpannableString(desc);
            // Each call styles one more substring of the same spannable, and its result is passed
            // to the next call. The four calls apply pink, green, primary and text colours.
            spannable = getFormattedSpannableWithBold(spannable, contactNumber, R.color.colorpink);
            spannable = getFormattedSpannableWithBold(spannable, getString(R.string.eoa_hbb_promos_cashback_desc_green_bold), R.color.colorgreen);
            spannable = getFormattedSpannableWithBold(spannable, getString(R.string.eoa_hbb_promos_cashback_desc_purple_bold), R.color.colorPrimary);
            spannable = getFormattedSpannableWithBold(spannable, descBold, R.color.colortext);

            txtPaymentSuccessMessage2.setText(spannable);
            txtPaymentSuccessMessage2.setVisibility(View.VISIBLE);
        }

        // Looked up before initialize, because displayViewSuccess may be queued from there.
        viewSuccess = findViewById(R.id.llNotification);
        viewSuccess.disableDrag();

        // Called last, after every field and view reference is set.
        initialize();
    }

    /**
     * Returning true tells the base class the toolbar back press is handled, so haltOrder runs
     * instead of the default navigation.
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

    /**
     * The system back button, the toolbar arrow and a successful eSIM activation all come here, so
     * each ends the order through haltOrder.
     */
    @Override
    public void goBack() {
        haltOrder();
    }

    /**
     * Reports this screen as step 8 of the base flow.
     */
    @Override
    protected int getCurrentStep() {
        return 8;
    }

    /**
     * Opens the lead-creation sheet with contactEmail prefilled. On submit, the details are sent
     * with the channel label "instanteSIM", and the success screen is opened with the value 2105
     * as it stands.
     */
    @Override
    protected void showSheetConfirmDetailsManual(String name) {
        BottomSheetDialogLeadCreation bottomSheetDialogLeadCreation = new BottomSheetDialogLeadCreation(ActivityEoaReceipt.this, true, name);
        bottomSheetDialogLeadCreation.setEmail(contactEmail);
        bottomSheetDialogLeadCreation.display(new BottomSheetDialogLeadCreation.IBottomSheetDialogLeadCreation() {
            @Override
            public void onSubmit(String name, String contactNumber, String email) {
                submitManualDetails("instanteSIM", name, contactNumber, email, () -> openEkyc2ActivityStep(ActivityEkyc2LeadCreationSuccess.class, 2105));
            }

            @Override
            public void onDismissed() {
            }
        });
    }

    @Override
    protected void onEsimActivationSuccessful() {
        goBack();
    }

    /**
     * Sets the default listeners for btn1 and btn2 first, because fillHeader (called inside
     * fillReceipt) may replace them for the eSIM cases.
     */
    private void initialize() {
        findViewById(R.id.btn1).setOnClickListener(clickListenerTrackOrder);
        findViewById(R.id.btn2).setOnClickListener(clickListenerHome);

        // Clears any earlier rows so that a second call does not add every receipt line twice.
        llPaymentSummaryConfirmation.removeAllViews();

        // The flag is reset right away, so the banner appears only once for each CPR update.
        if (EoaDataHandler.getInstance().isCprUpdated()) {
            EoaDataHandler.getInstance().setCprUpdated(false);
            // The app bar stays invisible while the banner is up. hideViewSuccess makes it visible
            // again.
            findViewById(R.id.appBarLayout).setVisibility(View.INVISIBLE);
            // Queued through handler instead of being run inline.
            handler.postDelayed(this::displayViewSuccess, 0);
        }

        fillReceipt();

        segmentOrderComplete();
    }

    /**
     * Shows the banner and hides it after about three seconds. The banner's tag holds a timestamp
     * token so that stale callbacks do nothing.
     */
    private void displayViewSuccess() {
        viewSuccess.findViewById(R.id.txtNotificationCheck).setVisibility(View.GONE);
        viewSuccess.setVisibility(View.VISIBLE);

        // If displayViewSuccess runs again, the tag gets a newer time. Callbacks from the earlier
        // call then fail the equality check, so they cannot hide the newer banner.
        final long currentTime = (new Date()).getTime();
        viewSuccess.setTag(currentTime);

        // Shows the check mark only if this call is still the latest one.
        handler.postDelayed(() -> {
            if ((long) viewSuccess.getTag() == currentTime) {
                viewSuccess.findViewById(R.id.txtNotificationCheck).setVisibility(View.VISIBLE);
            }
        }, 0);

        // The sleep runs on a plain thread so the UI thread is not blocked. An interruption is
        // swallowed, and the hide is then posted early.
        new Thread(() -> {
            try {
                Thread.sleep(3000L);
            } catch (Exception e) {
            }

            // Posted back through handler, so the view is touched only from the handler's thread.
            handler.post(() -> {
                if ((long) viewSuccess.getTag() == currentTime) {
                    hideViewSuccess();
                }
            });
        }).start();
    }

    /**
     * Starts the slide-out animation of the banner.
     */
    private void hideViewSuccess() {
        viewSuccess.slideAndDisappear();

        // Waits 300 ms before restoring the app bar.
        handler.postDelayed(() -> {
            findViewById(R.id.appBarLayout).setVisibility(View.VISIBLE);
        }, 300);
    }

    /**
     * Chooses the title, message and button setup. The eSIM instant activation flag is checked
     * first, then KYC3 and carrierActivation, then whether the activation code is present. For
     * non-eSIM orders it checks whether an email is present and whether there is a self-activation
     * SIM.
     */
    private void fillHeader() {
        if (isEsimInstantActivation) {

            // The KYC3 branch returns early, so the btn1 and btn2 changes and the email underline
            // further down never apply to it.
            if (isKyc3) {
                String paymentMessage;
                // A null email becomes an empty string, so String.format and the highlight helper
                // always receive a string.
                String paymentMessageHightlight = contactEmail == null ? "" : contactEmail;


                // A value of 1 hides the device instructions and shows the automatic-activation
                // title. Any other value shows the step-by-step device instructions.
                if (carrierActivation == 1) {

                    findViewById(R.id.viewEsimPlanDeviceInstructions).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.txtPaymentSuccess)).setText(R.string.eoa_device_plan_receipt_esim_auto_title);
                    paymentMessage = String.format(getString(R.string.eoa_device_plan_receipt_esim_auto_desc), paymentMessageHightlight);

                    SpannableString ssb = new SpannableString(paymentMessage);
                    ssb = getFormattedSpannable(ssb, paymentMessageHightlight, R.color.colorlink);

                    ((TextView) findViewById(R.id.txtPaymentSuccessMessage)).setText(ssb);

                } else {

                    View deviceInstructions = findViewById(R.id.viewEsimPlanDeviceInstructions);
                    deviceInstructions.setVisibility(View.VISIBLE);

                    TextView txtOneDesc = deviceInstructions.findViewById(R.id.txtOneDesc);
                    SpannableString ssb = new SpannableString(getString(R.string.eoa_device_plan_receipt_one_desc));
                    txtOneDesc.setText(getFormattedSpannableWithBoldAndUnderline(ssb, getString(R.string.eoa_device_plan_receipt_one_desc_bold), R.color.colorpink));
                    // Tapping the first instruction line acts the same as the Track order button.
                    txtOneDesc.setOnClickListener(clickListenerTrackOrder);


                    ((TextView) findViewById(R.id.txtPaymentSuccess)).setText(R.string.eoa_device_plan_receipt_title);
                    paymentMessage = String.format(getString(R.string.eoa_device_plan_receipt_desc), paymentMessageHightlight);

                    ssb = new SpannableString(paymentMessage);
                    ssb = getFormattedSpannable(ssb, paymentMessageHightlight, R.color.colorlink);

                    ((TextView) findViewById(R.id.txtPaymentSuccessMessage)).setText(ssb);
                }

                // Skips the non-KYC3 eSIM handling below.
                return;
            }

            String paymentMessage;
            // A non-empty activation code means the profile can be installed now. A null or empty
            // code shows the "payment successful" variant, whose button opens the email app.
            if (esimProfileActivationCode != null && !esimProfileActivationCode.isEmpty()) {
                ((TextView) findViewById(R.id.txtPaymentSuccess)).setText(R.string.esim_ia_receipt_ready);
                paymentMessage = String.format(getString(R.string.esim_ia_receipt_ready_desc), contactEmail);

                findViewById(R.id.viewEsimIaDisclaimer).setVisibility(View.VISIBLE);
                findViewById(R.id.viewEsimIaReady).setVisibility(View.VISIBLE);
                findViewById(R.id.viewEsimIaReady).findViewById(R.id.btnInstallEsim).setOnClickListener(clickListenerInstallEsim);

                // The QR bitmap is built off the UI thread. The QR view gets its click listener
                // only after the bitmap is assigned, so taps before that do nothing.
                new Thread(() -> {
                    esimQrCodeBitmap = generateEsimQRCode(esimProfileActivationCode);
                    new Handler(Looper.getMainLooper()).post(() -> findViewById(R.id.viewEsimIaReady).findViewById(R.id.llViewQrCode).setOnClickListener(clickListenerViewQrCode));
                }).start();

                ((Button) findViewById(R.id.btn1)).setText(R.string.esim_ia_ready_activation_act);
                // btn1 now starts the install instead of Track order, while btn2 still goes Home.
                findViewById(R.id.btn1).setOnClickListener(clickListenerInstallEsim);
                findViewById(R.id.btn2).setVisibility(View.VISIBLE);

                try {
                    // Because && binds tighter than ||, the buttons are disabled when the device
                    // runs below Android P (API 28), when ControllerEsim initializes and reports
                    // no eSIM support, or when Huawei services are available.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                            || ControllerEsim.getInstance().initialize(this) && !ControllerEsim.getInstance().isEsimSupported()
                            || Environment.isHuaweiServicesAvailable(this)) {
                        disableButtonAct(((Button) findViewById(R.id.viewEsimIaReady).findViewById(R.id.btnInstallEsim)));
                        disableButtonAct((Button) findViewById(R.id.btn1));
                    }
                } catch (InitException e) {
                    disableButtonAct(((Button) findViewById(R.id.viewEsimIaReady).findViewById(R.id.btnInstallEsim)));
                    disableButtonAct((Button) findViewById(R.id.btn1));
                }

            } else {
                ((TextView) findViewById(R.id.txtPaymentSuccess)).setText(R.string.esim_ia_receipt_payment_successful);
                paymentMessage = String.format(getString(R.string.esim_ia_receipt_payment_successful_desc), contactEmail);

                ((Button) findViewById(R.id.btn1)).setText(R.string.esim_ia_receipt_processing_act);
                // In the processing state, btn1 opens the user's email app.
                findViewById(R.id.btn1).setOnClickListener(clickListenerCheckEmail);
                findViewById(R.id.btn2).setVisibility(View.VISIBLE);
            }

            SpannableString ssb = new SpannableString(paymentMessage);
            // Colours and underlines the first occurrence of the email inside the formatted
            // message. The null check avoids calling indexOf with null.
            if (contactEmail != null) {
                ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), paymentMessage.indexOf(contactEmail), paymentMessage.indexOf(contactEmail) + contactEmail.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new UnderlineSpan(), paymentMessage.indexOf(contactEmail), paymentMessage.indexOf(contactEmail) + contactEmail.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ((TextView) findViewById(R.id.txtPaymentSuccessMessage)).setText(ssb);

        } else {

            // An email that is null or empty falls through to the variants that do not mention an
            // email address.
            if (contactEmail != null && !contactEmail.isEmpty()) {
                String paymentMessage;

                if (selfActivationSimNumber != null) {
                    ((TextView) findViewById(R.id.txtPaymentSuccess)).setText(R.string.actsim_simtype_receipt_title);

                    paymentMessage = String.format(getString(R.string.actsim_simtype_receipt_desc), contactEmail);

                    SpannableString ssb = new SpannableString(paymentMessage);
                    // The self-activation message only colours the email; it does not underline
                    // it.
                    ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), paymentMessage.indexOf(contactEmail), paymentMessage.indexOf(contactEmail) + contactEmail.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView) findViewById(R.id.txtPaymentSuccessMessage)).setText(ssb);

                } else {
                    paymentMessage = String.format(getString(R.string.eoa_receipt_confirmation), contactEmail);
                    ((TextView) findViewById(R.id.txtPaymentSuccessMessage)).setText(paymentMessage);
                }
            } else {
                if (selfActivationSimNumber != null) {
                    ((TextView) findViewById(R.id.txtPaymentSuccess)).setText(R.string.actsim_simtype_receipt_title);
                    ((TextView) findViewById(R.id.txtPaymentSuccessMessage)).setText(R.string.actsim_simtype_receipt_no_email_desc);
                } else {
                    ((TextView) findViewById(R.id.txtPaymentSuccessMessage)).setText(R.string.ekyc2_receipt_success_desc);
                }
            }
        }
    }

    /**
     * Adds the rows in this order: date, order or transaction id, plan details or delivery, promo,
     * total upfront, early termination, discount, VAT, outstanding amount, amount paid. fillHeader
     * runs first so that the header and button setup come before the rows.
     */
    private void fillReceipt() {

        fillHeader();

        // The pattern "dd-MMM-yyy | h:mm a" is passed to Environment.getDateTimeForPayment
        // together with the current time in milliseconds.
        String nowDateTime = Environment.getDateTimeForPayment((new Date()).getTime(), "dd-MMM-yyy | h:mm a");
        // A missing value, or one of four characters or fewer, is replaced with the current time.
        // For example, "" or "null" becomes the time now.
        dateTime = dateTime == null || dateTime.length() <= 4 ? nowDateTime : dateTime;
        View rowView = getReceiptRowView(R.string.ekyc_receipt_dateandtime, dateTime, false);
        llPaymentSummaryConfirmation.addView(rowView);

        // The order number is preferred. Without it, the transaction id is shown, and "-" is shown
        // when that is also null or empty.
        if (orderId == null || orderId.isEmpty()) {
            rowView = getReceiptRowView(R.string.bill_payment_transactionid, transactionId == null || transactionId.isEmpty() ? "-" : transactionId, false);
        } else {
            rowView = getReceiptRowView(R.string.ekyc_receipt_ordernumber, orderId, false);
        }
        llPaymentSummaryConfirmation.addView(rowView);

        // eSIM orders show plan, number and a fixed price text instead of a delivery row. The
        // non-money flag hides the currency unit on the price row.
        if (isEsimInstantActivation) {
            if (simPlanName != null && !simPlanName.isEmpty()) {
                rowView = getReceiptRowView(R.string.ekyc_receipt_plan, simPlanName, simPlanContractDuration);
                llPaymentSummaryConfirmation.addView(rowView);
            }

            if (simPlanNumber != null && !simPlanNumber.isEmpty()) {
                // The number goes through Environment.removeCodeFromMsisdn before display, and the
                // number's contract duration becomes the subtitle.
                rowView = getReceiptRowView(R.string.ekyc_receipt_number, Environment.removeCodeFromMsisdn(simPlanNumber), simPlanNumberContractDuration);
                llPaymentSummaryConfirmation.addView(rowView);
            }

            rowView = getReceiptEsimRowView(getString(R.string.esim_ia_receipt_price), false);
            llPaymentSummaryConfirmation.addView(rowView);
        } else {

            // Self-activation orders also list plan and number. They can still get a delivery row
            // below.
            if (selfActivationSimNumber != null) {
                if (simPlanName != null && !simPlanName.isEmpty()) {
                    rowView = getReceiptRowView(R.string.ekyc_receipt_plan, simPlanName, simPlanContractDuration);
                    llPaymentSummaryConfirmation.addView(rowView);
                }

                if (simPlanNumber != null && !simPlanNumber.isEmpty()) {
                    rowView = getReceiptRowView(R.string.ekyc_receipt_number, Environment.removeCodeFromMsisdn(simPlanNumber), simPlanNumberContractDuration);
                    llPaymentSummaryConfirmation.addView(rowView);
                }
            }

            // The delivery method string itself is used as the row title, and its price is shown
            // as money.
            if (deliveryMethod != null && !deliveryMethod.isEmpty()) {
                rowView = getReceiptRowView(deliveryMethod, deliveryPrice, true);
                llPaymentSummaryConfirmation.addView(rowView);
            }
        }

        // The promo row is added before the total upfront, so the discounted item appears above
        // the total.
        if (promoCodeDiscount != null) {
            rowView = getPromoCodeRowView(promoCodeDiscount);
            llPaymentSummaryConfirmation.addView(rowView);
        }

        // The total upfront row is always added, even when its value is null.
        rowView = getReceiptRowView(R.string.ekyc3_ordersummary_totalupfront, totalUpfront, true);
        llPaymentSummaryConfirmation.addView(rowView);

        // rowView is the total-upfront row just added. Its info icon is always shown and opens
        // the upfront explanation.
        rowView.findViewById(R.id.ivReceiptTitleInfo).setVisibility(View.VISIBLE);
        rowView.findViewById(R.id.ivReceiptTitleInfo).setOnClickListener(clickedView -> {
            displaySTCDialog(R.string.ekyc3_cart_summary_totalupfront, R.string.ekyc3_cart_summary_totalupfront_info, R.string.generic_ok);
        });

        if (earlyTermination != null) {
            rowView = getReceiptRowView(R.string.et_device_settlement, earlyTermination, true);
            llPaymentSummaryConfirmation.addView(rowView);
        }

        if (discount != null) {
            rowView = getReceiptRowView(R.string.eoa_receipt_discount, discount, true);
            llPaymentSummaryConfirmation.addView(rowView);
        }

        // The VAT row is always added, even when vat is null.
        rowView = getReceiptRowView(R.string.ekyc2_ordersummary_vat, vat, true);
        llPaymentSummaryConfirmation.addView(rowView);

        // rowView now refers to the VAT row, so the info icon attaches to VAT only when
        // SHOW_VAT_INFO was 1.
        if (showVatInfo) {
            rowView.findViewById(R.id.ivReceiptTitleInfo).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.ivReceiptTitleInfo).setOnClickListener(clickedView -> {
                displaySTCDialog(R.string.ekyc2_ordersummary_vat, R.string.eoa_receipt_vat_info, R.string.generic_ok);
            });
        }

        // An empty outstanding amount is skipped, just like a null one.
        if (outstandingAmount != null && !outstandingAmount.isEmpty()) {
            rowView = getReceiptRowView(R.string.eoa_receipt_outstanding, outstandingAmount, true);
            llPaymentSummaryConfirmation.addView(rowView);
        }

        rowView = getReceiptRowView(R.string.eoa_receipt_amountpaid, totalAmountPaid, true);
        llPaymentSummaryConfirmation.addView(rowView);

        // The email entry field in the layout is not used on this screen.
        findViewById(R.id.edtBillConfirmationEmail).setVisibility(View.GONE);
    }

    /**
     * Inflates the eSIM price row layout. isMoney controls whether the currency unit view is
     * visible.
     */
    private View getReceiptEsimRowView(String planSpecificPrice, boolean isMoney) {
        View view = getLayoutInflater().inflate(R.layout.view_esim_ia_receipt, null);
        ((TextView) view.findViewById(R.id.txtReceiptValue)).setText(planSpecificPrice);

        if (isMoney) {
            view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * An overload for titles that arrive as plain strings, such as the delivery method label.
     */
    private View getReceiptRowView(String mainDesc, String simPrice, boolean isMoney) {
        View view = getLayoutInflater().inflate(R.layout.item_ekyc2_receipt, null);
        ((TextView) view.findViewById(R.id.txtReceiptTitle)).setText(mainDesc);
        ((TextView) view.findViewById(R.id.txtReceiptValue)).setText(simPrice);

        if (isMoney) {
            view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * The same row as the overload above, but with a string resource id as the title.
     */
    private View getReceiptRowView(int mainDesc, String simPrice, boolean isMoney) {
        View view = getLayoutInflater().inflate(R.layout.item_ekyc2_receipt, null);
        ((TextView) view.findViewById(R.id.txtReceiptTitle)).setText(mainDesc);
        ((TextView) view.findViewById(R.id.txtReceiptValue)).setText(simPrice);

        if (isMoney) {
            view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * A row with a subtitle and no currency unit. The subtitle is made visible only for a
     * non-empty subValue; otherwise it keeps the layout's own visibility.
     */
    private View getReceiptRowView(int titleResId, String value, String subValue) {
        View view = getLayoutInflater().inflate(R.layout.item_ekyc2_receipt, null);
        view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.txtReceiptTitle)).setText(titleResId);
        ((TextView) view.findViewById(R.id.txtReceiptValue)).setText(value);

        if (subValue != null && !subValue.isEmpty()) {
            view.findViewById(R.id.txtReceiptSubTitle).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.txtReceiptSubTitle)).setText(subValue);
        }

        return view;
    }

    /**
     * The promo row shows "0.00" as the new value. The old value gets " BHD" appended and is shown
     * with a strikethrough span.
     */
    private View getPromoCodeRowView(String oldValue) {
        View view = getLayoutInflater().inflate(R.layout.item_apc_receipt, null);
        ((TextView) view.findViewById(R.id.txtReceiptValue)).setText("0.00");

        SpannableString ssb = new SpannableString(oldValue + " BHD");
        ssb.setSpan(new StrikethroughSpan(), 0, ssb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) view.findViewById(R.id.txtReceiptOldValue)).setText(ssb);

        return view;
    }

    /**
     * Sends the analytics event with the payment option, the order or transaction id, the amount
     * paid and one product name per cart item. Any exception is written to the trace, so a
     * tracking failure never stops the receipt.
     */
    private void segmentOrderComplete() {
        try {
            Properties data = new Properties();

            // Only a null orderId switches the key to transaction_id. For example, an empty
            // orderId is still sent as order_id with "".
            data.putValue("user_type", "login")
                    .putValue("payment_option", EoaDataHandler.getInstance().getSelectedPaymentMethod())
                    .putValue(orderId == null ? "transaction_id" : "order_id", orderId == null ? transactionId : orderId)
                    .putValue("amount", totalAmountPaid);

            Iterable<ParseProvider.EoaCartItem> cartItems = EoaDataHandler.getInstance().getCartItems();

            // Product keys start at 1, so two cart items give product_name1 and product_name2.
            int i = 1;
            for (ParseProvider.EoaCartItem eoaCartItem : cartItems) {
                // Uses the equipment's product name when equipment is set, and the plan name
                // otherwise.
                data.putValue("product_name" + i, eoaCartItem.equipment == null ? eoaCartItem.plan.planName : eoaCartItem.equipment.ocProductName);
                i++;
            }

            Analytics.with(ActivityEoaReceipt.this).track("eAPP - Order Completed", data);
            DataAccess.getInstance().writeTrace("USER: eAPP - Order Completed");
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }
    }

    private void homeClicked() {
        haltOrder();
    }

    /**
     * Opens the native "myorders" screen and then ends the order through homeClicked.
     */
    private void trackOrderClicked(String orderId) {
        openNativeScreen("myorders", vivaProfile);
        homeClicked();
    }

    /**
     * Checks the eSIM order status for orderId before showing the QR sheet. The sheet receives the
     * activation code, the bitmap (which may still be null) and the login state.
     */
    private void viewQrCode() {
        ControllerEsim.getInstance().checkEsimOrderStatus(this, orderId, 0, new ControllerEsim.IEsimOrderStatus() {
            @Override
            public void onStatusReturned(boolean isCompleted) {
                displayEsimQrCodeSheet(esimProfileActivationCode, esimQrCodeBitmap, "Receipt Screen", vivaProfile.isLoggedIn() ? "Login" : "Guest");
            }

            @Override
            public void onNotAllowed() {
                // An out-of-country result shows an error sheet whose three callbacks do nothing,
                // so the sheet is only informational.
                new BottomSheetEsimIaError(ActivityEoaReceipt.this, BottomSheetEsimIaError.LayoutView.ESIM_OUT_OF_COUNTRY).display(BottomSheetEsimIaError.ViewState.ESIM_OUT_OF_COUNTRY, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                    @Override
                    public void onTryAgain() {
                    }

                    @Override
                    public void onContactUs() {
                    }

                    @Override
                    public void onPhysicalDelivery() {
                    }
                });
            }
        });
    }

    /**
     * After the status check, the install tutorial opens. Its confirm callback starts activation
     * with the stored activation code.
     */
    private void installEsim() {
        ControllerEsim.getInstance().checkEsimOrderStatus(this, orderId, 0, new ControllerEsim.IEsimOrderStatus() {
            @Override
            public void onStatusReturned(boolean isCompleted) {
                BottomSheetEsimInstallTutorial bottomSheetEsimInstallTutorial = new BottomSheetEsimInstallTutorial(ActivityEoaReceipt.this);
                bottomSheetEsimInstallTutorial.display(() -> {
                    startESimActivation(esimProfileActivationCode, "Receipt Screen", vivaProfile.isLoggedIn() ? "Login" : "Guest");
                });
            }

            @Override
            public void onNotAllowed() {
                // Shows the same out-of-country sheet as viewQrCode, also with empty callbacks.
                new BottomSheetEsimIaError(ActivityEoaReceipt.this, BottomSheetEsimIaError.LayoutView.ESIM_OUT_OF_COUNTRY).display(BottomSheetEsimIaError.ViewState.ESIM_OUT_OF_COUNTRY, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                    @Override
                    public void onTryAgain() {
                    }

                    @Override
                    public void onContactUs() {
                    }

                    @Override
                    public void onPhysicalDelivery() {
                    }
                });
            }
        });
    }

    /**
     * A final activation error sheet. "Try again" re-runs installEsim, and "Contact us" opens the
     * lead sheet.
     */
    private void onEsimOrderNotCompleted() {
        new BottomSheetEsimIaError(this, BottomSheetEsimIaError.LayoutView.ESIM_ACTIVATION).display(BottomSheetEsimIaError.ViewState.ESIM_ACTIVATION_FINAL, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
            @Override
            public void onTryAgain() {
                installEsim();
            }

            @Override
            public void onContactUs() {
                // Prefers the full name from simOrder's sumsub information. It falls back to the
                // profile's customer name when either simOrder or that information is null.
                showSheetConfirmDetailsManual(simOrder != null && simOrder.getSumsubInformation() != null ? simOrder.getSumsubInformation().getFullname() : vivaProfile.getCustomerName());
            }

            @Override
            public void onPhysicalDelivery() {
            }
        });
    }

    /**
     * Launches the main activity of an email app in a new task. Any exception, such as no app
     * handling the intent, shows the "feature not available" dialog instead.
     */
    private void checkEmail() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_EMAIL);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            displayErrorDialog(R.string.err_featurenotavailable);
        }
    }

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
    /**
     * The checks run in a fixed order: rooted device first, then VPN. Each one shows a sheet with
     * no actions and returns before any order status request. Only when both checks pass does
     * installEsim run.
     */
    private final OnSingleClickListener clickListenerInstallEsim = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // Blocked when IxrerexSDK.isRooted returns true, using the ROOTED_DEVICE state.
            if (IxrerexSDK.isRooted(ActivityEoaReceipt.this)) {
                BottomSheetEsimIaError bottomSheetEsimIaError = new BottomSheetEsimIaError(ActivityEoaReceipt.this, BottomSheetEsimIaError.LayoutView.NO_ACTION);
                BottomSheetEsimIaError.FingerprintErrorListener errorListener = new BottomSheetEsimIaError.FingerprintErrorListener() {
                    @Override
                    public void onTryAgain() {

                    }

                    @Override
                    public void onContactUs() {

                    }

                    @Override
                    public void onPhysicalDelivery() {

                    }
                };
                bottomSheetEsimIaError.display(BottomSheetEsimIaError.ViewState.ROOTED_DEVICE, null, null, errorListener);
                return;
            }

            // Blocked while a VPN is connected, using the VPN_CONNECTED state.
            if (Environment.isVpnConnected(ActivityEoaReceipt.this)) {
                BottomSheetEsimIaError bottomSheetEsimIaError = new BottomSheetEsimIaError(ActivityEoaReceipt.this, BottomSheetEsimIaError.LayoutView.NO_ACTION);
                BottomSheetEsimIaError.FingerprintErrorListener errorListener = new BottomSheetEsimIaError.FingerprintErrorListener() {
                    @Override
                    public void onTryAgain() {

                    }

                    @Override
                    public void onContactUs() {

                    }

                    @Override
                    public void onPhysicalDelivery() {

                    }
                };
                bottomSheetEsimIaError.display(BottomSheetEsimIaError.ViewState.VPN_CONNECTED, null, null, errorListener);
                return;
            }

            installEsim();
        }
    };
    private final OnSingleClickListener clickListenerCheckEmail = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            checkEmail();
        }
    };
    /**
     * Applies the same rooted-device and VPN checks as the install listener before opening the QR
     * code through viewQrCode.
     */
    private final OnSingleClickListener clickListenerViewQrCode = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            if (IxrerexSDK.isRooted(ActivityEoaReceipt.this)) {
                BottomSheetEsimIaError bottomSheetEsimIaError = new BottomSheetEsimIaError(ActivityEoaReceipt.this, BottomSheetEsimIaError.LayoutView.NO_ACTION);
                BottomSheetEsimIaError.FingerprintErrorListener errorListener = new BottomSheetEsimIaError.FingerprintErrorListener() {
                    @Override
                    public void onTryAgain() {

                    }

                    @Override
                    public void onContactUs() {

                    }

                    @Override
                    public void onPhysicalDelivery() {

                    }
                };
                bottomSheetEsimIaError.display(BottomSheetEsimIaError.ViewState.ROOTED_DEVICE, null, null, errorListener);
                return;
            }

            if (Environment.isVpnConnected(ActivityEoaReceipt.this)) {
                BottomSheetEsimIaError bottomSheetEsimIaError = new BottomSheetEsimIaError(ActivityEoaReceipt.this, BottomSheetEsimIaError.LayoutView.NO_ACTION);
                BottomSheetEsimIaError.FingerprintErrorListener errorListener = new BottomSheetEsimIaError.FingerprintErrorListener() {
                    @Override
                    public void onTryAgain() {

                    }

                    @Override
                    public void onContactUs() {

                    }

                    @Override
                    public void onPhysicalDelivery() {

                    }
                };
                bottomSheetEsimIaError.display(BottomSheetEsimIaError.ViewState.VPN_CONNECTED, null, null, errorListener);
                return;
            }
            viewQrCode();
        }
    };
}
