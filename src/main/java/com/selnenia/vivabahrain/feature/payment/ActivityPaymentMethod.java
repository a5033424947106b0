/*
 * Lets the user choose how to pay one or more bills or recharges, then carries the chosen payment
 * through to a result screen. onCreate reads the amount, source, lines, nudge data and wallet
 * flags from the launching Intent and builds the summary and the rows of payment methods. A tap on
 * a row runs onPaymentMethodSelected, which stores selectedPaymentMethod and the save and autopay
 * flags that later submissions and status lookups read. The pay button then branches by method:
 * card types go through onPayBill to either a saved-card status or a web form, BENEFITPAY and
 * STC_PAY first get a transaction id and amount from onPayBillWithPayPlatform and then hand off to
 * their checkout SDKs, and SAMSUNG_PAY runs through ControllerSamsungPay. Network work runs on new
 * threads and posts back through handler, and most outcomes end on
 * ActivityPaymentRechargeConfirmation, its nudge variant, or ActivityPaymentUnsuccessful.
 */
package com.selnenia.vivabahrain.feature.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.billnudging.ActivityPaymentRechargeNudgeConfirmation;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlan;
import com.selnenia.vivabahrain.feature.payment.data.Payment;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.payment.model.PaymentRecipient;
import com.selnenia.vivabahrain.feature.samsungpay.controller.ControllerSamsungPay;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.brasafen.checkout.BrasaFenCheckoutResultListener;
import com.brasafen.checkout.BrasaFenCheckoutSDK;
import com.brasafen.checkout.BrasaFenCheckoutSDKConfiguration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import mobi.foo.benefitinapp.data.Transaction;
import mobi.foo.benefitinapp.listener.BenefitInAppButtonListener;
import mobi.foo.benefitinapp.listener.CheckoutListener;
import mobi.foo.benefitinapp.utils.BenefitInAppButton;
import mobi.foo.benefitinapp.utils.BenefitInAppCheckout;
import mobi.foo.benefitinapp.utils.BenefitInAppHelper;

import org.json.JSONObject;

/**
 * Subclasses can override the protected hooks, such as the empty
 * initializeForMyPackageRechargePayment and the submit and open methods. Every step shares the
 * fields below, so a method reading selectedPaymentMethod or adjustedAmountToBePaid sees whatever
 * the last selection or submission left there.
 */
public class ActivityPaymentMethod extends ActionBarActivityBase {

    /**
     * Travels between screens as its ordinal: onCreate reads it back with Source.values()[int],
     * and the confirmation screens receive source.ordinal(). Reordering or inserting constants
     * therefore changes what every caller's number means.
     */
    public enum Source {
        RECHARGE_SINGLE,
        RECHARGE_MULTIPLE,
        BILL_SINGLE,
        BILL_MULTIPLE,
        MY_PACKAGE_RECHARGE
    }

    /**
     * Holds the checkout created in onBenefitPay; each BenefitPay attempt replaces it.
     */
    BenefitInAppCheckout benefitInAppCheckout;
    /**
     * One entry per line being paid. onCreate makes sure it is non-null, but both pay methods
     * return early when it is empty, and single-line sources use only the first entry and its
     * first msisdn.
     */
    protected ArrayList<Payment> payments;
    /**
     * Built once at the end of onCreate with the result listener attached, and null until then;
     * openBrasaFen sets the per-payment values on this same object.
     */
    protected BrasaFenCheckoutSDKConfiguration brasaFenCheckoutSDKConfiguration;
    /**
     * Comes from PAY_TERMINATED_LINES. When true, banpoid values are sent for multiple lines, the
     * SAMSUNG_PAY row is never shown, and CTP confirmations may get recipients built locally from
     * the lines.
     */
    protected boolean isPayTerminatedLines = false;

    /**
     * Amount actually charged through SAMSUNG_PAY. It is kept so that openBillConfirmation can
     * show it when the status result carries -1 as its total.
     */
    private BigDecimal amountForSamsungPay = BigDecimal.ZERO;
    protected Button btnCompletePayment = null;
    protected BenefitInAppButton btnBenefitPay = null;
    protected Source source = Source.BILL_SINGLE;
    /**
     * Parsed from the AMOUNT extra as a decimal string, so a value such as "12.500" keeps its
     * scale. A non-numeric string makes the BigDecimal constructor throw.
     */
    protected BigDecimal totalAmountToBePaid = null;
    /**
     * Amount returned by the pay platform submit for BENEFITPAY and STC_PAY. It is reset to null
     * at the start of each submission, and a recharge refuses to hand off to a wallet while it is
     * still null.
     */
    protected BigDecimal adjustedAmountToBePaid = null;

    protected ArrayList<PaymentMethod> paymentMethods;
    /**
     * Set by onPaymentMethodSelected from the tapped row's tag and replaced by openBrasaFen. The
     * pay button, the status lookups and openBillConfirmation all read it without a null check.
     */
    protected PaymentMethod selectedPaymentMethod = null;
    /**
     * Save and autopay switches of the selected row. onPaymentMethodSelected resets both, and the
     * status lookups send them as savecc and autopay.
     */
    protected boolean savePaymentMethod = false;
    protected boolean autopayPaymentMethod = false;
    /**
     * Computed once in onCreate and true only for an admin paying BILL_SINGLE with AUTO false and
     * an amount from 1 to 1000, both bounds included. For example, 250.000 gives true, while 0.500
     * or 1000.001 give false. When true, selecting a SAVED or CREDIT row turns autopay on and
     * shows its switch.
     */
    protected boolean showAutoToggle = false;
    /**
     * Rows whose radio buttons and switches onPaymentMethodSelected updates. The SAMSUNG_PAY row
     * joins only after a readiness callback.
     */
    protected final ArrayList<View> paymentMethodsViews = new ArrayList<>();
    /**
     * Defaults to true, so the auto toggle stays hidden unless the caller or loadPaymentMethods
     * says otherwise. It is also forwarded as AUTO for card payments.
     */
    protected boolean autoSubscribeEnabled = true;
    protected String autoSubscribeLink = null;
    protected boolean hasQuestMilestone = false;

    /**
     * Whether the BENEFITPAY row starts selected. Both onCreate and showPaymentMethods clear it
     * when the app check fails.
     */
    protected boolean benefitPay = false;
    /**
     * Comes from the STC_PAY extra. When it is true and the app check passes, the STC_PAY row
     * starts selected instead of a saved card or CREDIT.
     */
    protected boolean brasaFen = false;
    /**
     * Non-null only when the caller passed NUDGE_TYPE. It goes with bill submissions and every
     * status lookup, and in the fallback confirmation it decides whether the nudge confirmation
     * opens.
     */
    protected String nudgeType = null;
    protected NudgePlan nudgePlan = null;
    protected String planTitle = null;
    protected String planPartCode = null;
    protected String contractPartCode = null;
    /**
     * Optional amounts forwarded to the nudge confirmation; the discount is replaced by zero there
     * when the nudge did not succeed.
     */
    protected BigDecimal billedAmount = null;
    protected BigDecimal discountAmount = null;

    //--------------------------------------------------
    // Activity functionality
    //--------------------------------------------------

    @Override
    protected int getContentView() {
        // Every findViewById call in this class expects the views of this layout.
        return R.layout.activity_payment_method;
    }

    /**
     * Reads everything from the launching Intent and then builds the screen. The Intent must carry
     * the Source ordinal under the key "Source" and AMOUNT as a decimal string, or the screen
     * closes at once. The order matters: source-specific setup sets the button text, and
     * disableButtonCompletePayment runs before showPaymentMethods so that a default selection can
     * enable the button again. The checkout configuration is built last.
     */
    @Override
    protected void onCreate() {
        //check for input values
        if (getIntent() == null
                || !getIntent().hasExtra(Source.class.getSimpleName())
                || !getIntent().hasExtra("AMOUNT")) {
            // Without a source or an amount nothing below can run, so the screen closes before
            // touching any view.
            finish();
            return;
        }

        //get toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.bill_payment_method_title);

        // Both wallet flags are read before benefitPay is resolved, because the STC_PAY flag
        // decides the second branch.
        brasaFen = getIntent().getBooleanExtra("STC_PAY", false);
        benefitPay = getIntent().getBooleanExtra("BENEFIT_PAY", false);
        // Resolves the BENEFITPAY default. It stays true only if the app check passes and either
        // BENEFIT_PAY was passed as true or STC_PAY was not. For example, with the app present,
        // BENEFIT_PAY false and STC_PAY false gives true, while STC_PAY true and BENEFIT_PAY false
        // gives false. With the app missing it is always false.
        if(benefitPay && isBenefitPayAppInstalled()){
            benefitPay = true;
        }
        else if(isBenefitPayAppInstalled() && !brasaFen){
            benefitPay = true;
        }
        else{
            benefitPay = false;
        }

        // Nudge fields are read only when NUDGE_TYPE is present; otherwise nudgePlan and planTitle
        // stay null.
        if(getIntent().hasExtra("NUDGE_TYPE")){
            nudgeType = getIntent().getStringExtra("NUDGE_TYPE");
            nudgePlan = getIntent().getParcelableExtra("NUDGE_PLAN");
            planTitle = getIntent().getStringExtra("PLAN_TITLE");
            // The contract part code is read together with PLAN_PART_CODE and stays null without
            // it.
            if(getIntent().hasExtra("PLAN_PART_CODE")) {
                planPartCode = getIntent().getStringExtra("PLAN_PART_CODE");
                contractPartCode = getIntent().getStringExtra("CONTRACT_PART_CODE");
            }
        }

        //get data parameters
        isPayTerminatedLines = getIntent().getBooleanExtra("PAY_TERMINATED_LINES", false);

        //get views
        btnCompletePayment = findViewById(R.id.btn1);
        // btnBenefitPay is kept hidden; openBenefitPay triggers its click from code to start the
        // checkout.
        btnBenefitPay = findViewById(R.id.btnBenefitPay);

        //display back button
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        //get auto toggle value
        if(getIntent().hasExtra("AUTO"))
            this.autoSubscribeEnabled = getIntent().getBooleanExtra("AUTO", true);
        //get auto subscribe link
        if(getIntent().hasExtra("AUTO_LINK"))
            this.autoSubscribeLink = getIntent().getStringExtra("AUTO_LINK");
        //get quest milestone value
        if(getIntent().hasExtra("QUEST"))
            this.hasQuestMilestone = getIntent().getBooleanExtra("QUEST", false);
        //get billed amount value
        if(getIntent().hasExtra("BILLED_AMOUNT"))
            this.billedAmount = (BigDecimal) getIntent().getSerializableExtra("BILLED_AMOUNT");
        //get discount amount value
        if(getIntent().hasExtra("DISCOUNT_AMOUNT"))
            this.discountAmount = (BigDecimal) getIntent().getSerializableExtra("DISCOUNT_AMOUNT");

        //get source
        source = Source.values()[getIntent().getIntExtra(Source.class.getSimpleName(), 0)];
        //get total amount to be paid
        totalAmountToBePaid = new BigDecimal(getIntent().getStringExtra("AMOUNT"));
        //get payment methods
        paymentMethods = getIntent().getParcelableArrayListExtra("PaymentMethodLIST");
        //show auto toggle for admins paying a single bill within the allowed amount range
        showAutoToggle = vivaProfile.isAdmin() && !autoSubscribeEnabled && source.equals(Source.BILL_SINGLE)
                && totalAmountToBePaid.compareTo(BigDecimal.valueOf(1)) >= 0
                && totalAmountToBePaid.compareTo(BigDecimal.valueOf(1000)) <= 0;
        //get payment lines
        payments = getIntent().getParcelableArrayListExtra("PaymentLIST");
        // A missing PaymentLIST becomes an empty list. This keeps the loops from failing, but
        // onPayBill and onPayBillWithPayPlatform then return without submitting.
        if (payments==null)
            payments = new ArrayList<>();




        //initialize activity
        if (source.equals(Source.BILL_SINGLE) || source.equals(Source.BILL_MULTIPLE)) {
            // MY_PACKAGE_RECHARGE gets only the empty hook, so it skips the title, totals and
            // details setup done for bills and recharges.
            initializeForBillPayment();
        } else if (source.equals(Source.RECHARGE_SINGLE) || source.equals(Source.RECHARGE_MULTIPLE)){
            // initializeForRechargePayment overwrites this text for both recharge sources.
            btnCompletePayment.setText(R.string.recharge_method_complete_payment);
            initializeForRechargePayment();
        } else if(source.equals(Source.MY_PACKAGE_RECHARGE)){
            initializeForMyPackageRechargePayment();
        }

        //show payment lines and methods
        disableButtonCompletePayment();
        // Lines are added even while hidden, so the details toggle only has to change visibility.
        showPaymentLines();

        // May start an asynchronous load when no methods were passed in.
        showPaymentMethods();

        //hide progress
        findViewById(R.id.pbLoading).setVisibility(View.GONE);


        // The configuration is built once with the result listener attached. openBrasaFen later
        // fills in the reference id, amount and date on this same object before each checkout.
        brasaFenCheckoutSDKConfiguration = new
                BrasaFenCheckoutSDKConfiguration.Builder(this)
                .secretKey("YOUR_STC_PAY_SECRET_KEY")
                .merchantId("YOUR_STC_PAY_MERCHANT_ID")
                .brasaFenCheckoutResultListener(brasaFenCheckoutResultListener)
                .build();
    }

    /**
     * Nothing is restored here, so the selection and flags are not read back from the bundle.
     */
    @Override
    protected void onRestoreState(final Bundle savedInstanceState) {

    }

    /**
     * Nothing is written to the bundle.
     */
    @Override
    protected void onSaveState(final Bundle outState) {

    }

    @Override
    protected void onResume() {
        //call super
        super.onResume();
    }

    //--------------------------------------------------
    // Inter activity communication
    //--------------------------------------------------

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 2060 is the one onPayBill uses for ActivityPaymentWebView. Its result
        // carries CANCELLED or SUCCEEDED set to 1 and a PARAMS map, which go to the status lookup
        // in onPaymentFailed or onPaymentSucceeded.
        if(requestCode == 2060){
            if(data != null && data.getIntExtra("CANCELLED",0) == 1) {
                onPaymentFailed((HashMap<String, String>) data.getSerializableExtra("PARAMS"));
            } else if(data != null && data.getIntExtra("SUCCEEDED",0) == 1) {
                onPaymentSucceeded((HashMap<String, String>) data.getSerializableExtra("PARAMS"));
            } else {
                // A web view result with neither flag, or with no data, is passed to the base
                // class.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
            // For any other request code, a RESULT_OK result is handed to BenefitInAppHelper after
            // the base class has seen it; exceptions from the helper are dropped.
            if (resultCode == RESULT_OK) {
                try {
                    BenefitInAppHelper.handleResult(data);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Closes without setting a result, unlike goBackHomeAndRefresh and goBackAndRefresh, which
     * return a flag to the caller.
     */
    @Override
    public void goBack() {
        //close activity
        finish();
    }

    @Override
    public void goBackHomeAndRefresh() {
        //return to caller
        Intent intent = new Intent();
        // The caller sees GOBACKHOMEANDREFRESH set to 1 in the result data.
        intent.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }

    private void goBackAndRefresh() {
        //return to caller
        Intent intent = new Intent();
        // The caller sees REFRESH set to 1 in the result data.
        intent.putExtra("REFRESH", 1);
        finishWithIntent(intent);
    }


    //--------------------------------------------------
    // Views events
    //--------------------------------------------------
    private final BenefitInAppButtonListener benefitInAppButtonListener = new BenefitInAppButtonListener() {
        // Runs when the hidden BenefitInAppButton is clicked, usually through the simulated click
        // in openBenefitPay, which stored the transaction id as the button's tag.
        @Override
        public void onButtonClicked() {
            String transactionId = (String) btnBenefitPay.getTag();

            //check transaction id
            if (transactionId == null || totalAmountToBePaid == null) {
                //display error message
                displayErrorDialog(R.string.err_generic);
                return;
            }

            // Recharges must pay the server-adjusted amount, so they stop with an error if
            // onPayBillWithPayPlatform did not supply one. Bills fall back to totalAmountToBePaid.
            if((source.equals(Source.RECHARGE_SINGLE) || source.equals(Source.RECHARGE_MULTIPLE))
                    && adjustedAmountToBePaid == null){
                displayErrorDialog(R.string.err_generic);
                return;
            }

            //proceed with payment
            onBenefitPay(transactionId, adjustedAmountToBePaid != null ? adjustedAmountToBePaid : totalAmountToBePaid);
        }

        // A status of 0 shows no dialog; any other status shows the generic error.
        @Override
        public void onFail(int status) {
            //display error message
            if(status != 0)
                displayErrorDialog(R.string.err_generic);
        }
    };
    /**
     * openBrasaFen has replaced selectedPaymentMethod with a fresh STC_PAY method holding the
     * transaction id, and that is where these callbacks read it. Success goes through the same
     * status lookup as BenefitPay.
     */
    private final BrasaFenCheckoutResultListener brasaFenCheckoutResultListener = new BrasaFenCheckoutResultListener() {
        @Override
        public void onSuccess(long transactionTimeMillis) {
            onPaymentWithBenefitPaySucceeded(selectedPaymentMethod.getSelectedTransactionId());
        }

        @Override
        public void onFailure(int errorCode, String errorDescription) {
            // When Environment.STAGING is set, the raw SDK code and description are shown and the
            // status lookup is skipped, so such a failure never reaches
            // ActivityPaymentUnsuccessful.
            if(Environment.STAGING){
                displayErrorDialog("Error: "+errorCode+" - "+errorDescription, null);
            }
            else {
                onPaymentWithBenefitPayFailed(selectedPaymentMethod.getSelectedTransactionId(), errorDescription);
            }
        }
    };

    /**
     * Attached to the pay button only by enableButtonCompletePayment, so it runs only after a
     * method has been selected. It routes by the selected type: SAMSUNG_PAY to its own flow,
     * BENEFITPAY and STC_PAY to the pay platform submit, and every other type to onPayBill.
     */
    protected final View.OnClickListener clickListenerButton = view -> {
        if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.SAMSUNG_PAY)) {
            onSamsungPay();
        } else if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY) ||
                selectedPaymentMethod.getType().equals(PaymentMethod.Type.STC_PAY)) {
            if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY)) {
                onPayBillWithPayPlatform();
                Analytics.with(this)
                        .track("PAR - Benefit Pay Clicked");
            } else {
                // STC_PAY submits only when the app check passes. Otherwise the install flow
                // starts and nothing is submitted.
                if(isBrasaFenAppInstalled(true))
                    onPayBillWithPayPlatform();
                else
                    installBrasaFen();

                Analytics.with(this)
                        .track("PAR - stc Pay Clicked");
            }
        } else {
            if (source.equals(Source.BILL_SINGLE) || source.equals(Source.BILL_MULTIPLE)) {
                onPayBill();
            } else {
                onPayBill();
            }
        }
    };

    /**
     * Attached to each row's card view in getPaymentMethodView; the view's tag holds the
     * PaymentMethod.
     */
    protected final View.OnClickListener clickListenerPaymentMethod = this::onPaymentMethodSelected;
    private final View.OnClickListener clickListenerPaymentMethodSave = this::onPaymentMethodSave;
    private final View.OnClickListener clickListenerPaymentMethodAuto = this::onPaymentMethodAuto;
    /**
     * The details row's tag is null while the lines are hidden. A tap then passes true to open
     * them, and the next tap passes false to close them.
     */
    private final View.OnClickListener clickListenerPaymentDetails = view -> onPaymentDetailsClicked(view.getTag()==null);

    //--------------------------------------------------
    // UI functionality
    //--------------------------------------------------

    protected void initializeForBillPayment() {
        // Both bill sources start with the payment lines hidden and emptied; showPaymentLines
        // refills them afterwards for BILL_MULTIPLE.
        setToolbarTitle(R.string.bill_payment_method_title, true);

        //get views
        LinearLayout llPaymentSummaryLines = findViewById(R.id.llPaymentSummaryLines);

        //hide payment summary lines
        findViewById(R.id.llPaymentSummaryTitle).setVisibility(View.GONE);
        findViewById(R.id.llSeperatorPaymentLines).setVisibility(View.GONE);
        llPaymentSummaryLines.setVisibility(View.GONE);
        llPaymentSummaryLines.removeAllViews();

        //initialize view
        if(source.equals(Source.BILL_MULTIPLE)){
            //Complete Payment Button
            btnCompletePayment.setText(R.string.bill_payment_method_complete);
            //View Paument details
            findViewById(R.id.llPaymentViewDetails).setVisibility(View.VISIBLE);
            // A null tag marks the details as closed, and the details click listener reads it to
            // pick the next state.
            findViewById(R.id.llPaymentViewDetails).setTag(null);
            findViewById(R.id.llPaymentViewDetails).setOnClickListener(clickListenerPaymentDetails);
        } else {
            //View Paument details
            findViewById(R.id.llPaymentViewDetails).setVisibility(View.GONE);
            //Complete Payment Button
            btnCompletePayment.setText(R.string.bill_payment_postpaid_pay);
        }

        //show Totals
        ((TextView) findViewById(R.id.txtAmountPayableValue))
                .setText(Environment.formatBigDecimal(totalAmountToBePaid).toPlainString());
    }
    /**
     * Empty hook for MY_PACKAGE_RECHARGE; the title, button text and total keep whatever onCreate
     * and the layout gave them.
     */
    protected void initializeForMyPackageRechargePayment() { }
    /**
     * Mirrors initializeForBillPayment with recharge texts. RECHARGE_MULTIPLE gets the expandable
     * details row; RECHARGE_SINGLE does not.
     */
    protected void initializeForRechargePayment() {
        setToolbarTitle(R.string.recharge_method_title, true);

        LinearLayout llPaymentSummaryLines = findViewById(R.id.llPaymentSummaryLines);

        //hide payment summary lines
        findViewById(R.id.llPaymentSummaryTitle).setVisibility(View.GONE);
        findViewById(R.id.llSeperatorPaymentLines).setVisibility(View.GONE);
        llPaymentSummaryLines.setVisibility(View.GONE);
        llPaymentSummaryLines.removeAllViews();

        //initialize view
        if(source.equals(Source.RECHARGE_MULTIPLE)){
            btnCompletePayment.setText(R.string.recharge_method_complete_payment);
            //View Paument details
            findViewById(R.id.llPaymentViewDetails).setVisibility(View.VISIBLE);
            findViewById(R.id.llPaymentViewDetails).setTag(null);
            findViewById(R.id.llPaymentViewDetails).setOnClickListener(clickListenerPaymentDetails);
        } else {
            btnCompletePayment.setText(R.string.recharge_method_title);
            findViewById(R.id.llPaymentViewDetails).setVisibility(View.GONE);
        }

        //show Totals
        ((TextView) findViewById(R.id.txtAmountPayableValue))
                .setText(Environment.formatBigDecimal(totalAmountToBePaid).toPlainString());
    }

    /**
     * Fetches saved methods on a new thread when none came in the Intent, then posts the UI update
     * through handler. On success it replaces paymentMethods and the auto-subscribe and quest
     * fields with the server values. On failure only the spinner is hidden, and the rows built by
     * showPaymentMethods stay as they are.
     */
    protected void loadPaymentMethods() {
        //display progress
        findViewById(R.id.pbLoadingMethods).setVisibility(View.VISIBLE);

        //retrieve payments
        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().getPaymentMethodsNative();
            handler.post(() -> {
                //hide progress
                findViewById(R.id.pbLoadingMethods).setVisibility(View.GONE);

                //verify result
                if (result.succeeded() && result.hasValidData(ParseProvider.PaymentsResult.class)) {
                    //get data
                    paymentMethods = ((ParseProvider.PaymentsResult) result.getData()).paymentMethods;
                    // These overwrite the Intent values, but showAutoToggle was already computed
                    // in onCreate and is not computed again.
                    autoSubscribeEnabled = ((ParseProvider.PaymentsResult) result.getData()).autoSubscribeEnabled;
                    autoSubscribeLink = ((ParseProvider.PaymentsResult) result.getData()).autoSubscribeLink;
                    hasQuestMilestone = ((ParseProvider.PaymentsResult) result.getData()).hasQuestMilestone;


                    //initialize view
                    LinearLayout llPaymentSummaryMethods = findViewById(R.id.llPaymentSummaryMethods);

                    //add payment methods
                    boolean firstSavedCard = false;
                    for (PaymentMethod paymentMethod : paymentMethods) {
                        View paymentView = getPaymentMethodView(paymentMethod);
                        // Index 0 puts each row above the fixed rows. Because each row is inserted
                        // at the top, the last method in the list ends up first.
                        llPaymentSummaryMethods.addView(paymentView, 0);
                        paymentMethodsViews.add(paymentView);

                        //check if saved
                        if (paymentMethod.getType().equals(PaymentMethod.Type.SAVED) && !firstSavedCard) {
                            firstSavedCard = true;
                            // The first SAVED card becomes selected unless a wallet is the
                            // default. This replaces the CREDIT selection that showPaymentMethods
                            // made while the list was still empty.
                            if(!benefitPay && !brasaFen)
                                clickListenerPaymentMethod.onClick(paymentView.findViewById(R.id.llPaymentMethodCard));
                        }
                    }
                }
            });
        }).start();
    }

    /**
     * Only the multiple sources list their lines; single sources keep the summary empty.
     */
    protected void showPaymentLines() {
        //initialize view
        if (source.equals(Source.BILL_MULTIPLE) || source.equals(Source.RECHARGE_MULTIPLE)) {
            LinearLayout llPaymentSummaryLines = findViewById(R.id.llPaymentSummaryLines);
            //add payment details
            for (Payment payment : payments) {
                View viewPayment = getPaymentView(payment);
                llPaymentSummaryLines.addView(viewPayment);
            }
        }
    }

    /**
     * Rebuilds the whole method list in a fixed order: methods from the Intent, BENEFITPAY if its
     * app is installed, CTP, STC_PAY if its app is installed, a hidden SAMSUNG_PAY row, then DEBIT
     * and CREDIT. The default selection follows the flags: the first saved card when no wallet
     * flag is set, BENEFITPAY or STC_PAY when their flag is set, or CREDIT when there is no saved
     * card and no wallet flag.
     */
    protected void showPaymentMethods() {
        //get views
        LinearLayout llPaymentSummaryMethods = findViewById(R.id.llPaymentSummaryMethods);

        //clear methods
        llPaymentSummaryMethods.removeAllViews();
        // Clearing both the layout and paymentMethodsViews keeps selection from touching rows that
        // are no longer shown.
        paymentMethodsViews.clear();

        // Repeats the app check, so a BENEFITPAY default is never applied without its row.
        if(!isBenefitPayAppInstalled()){
            benefitPay = false;
        }

        //add payment methods
        boolean firstSavedCard = false;
        // With no methods in the Intent, saved cards arrive later from loadPaymentMethods, so
        // firstSavedCard stays false here.
        if (paymentMethods == null) {
            //get payment methods
            loadPaymentMethods();
        } else {
            for (PaymentMethod paymentMethod : paymentMethods) {
                View paymentView = getPaymentMethodView(paymentMethod);
                llPaymentSummaryMethods.addView(paymentView);
                paymentMethodsViews.add(paymentView);

                //check if saved
                if (paymentMethod.getType().equals(PaymentMethod.Type.SAVED) && !firstSavedCard) {
                    firstSavedCard = true;
                    // A wallet default suppresses the saved-card default, the same rule as in
                    // loadPaymentMethods.
                    if(!benefitPay && !brasaFen)
                        clickListenerPaymentMethod.onClick(paymentView.findViewById(R.id.llPaymentMethodCard));
                }
            }
        }

        if(isBenefitPayAppInstalled()) {
            PaymentMethod paymentMethod = new PaymentMethod(PaymentMethod.Type.BENEFITPAY);
            View paymentView = getPaymentMethodView(paymentMethod);
            llPaymentSummaryMethods.addView(paymentView);
            paymentMethodsViews.add(paymentView);
            if(benefitPay) {
                clickListenerPaymentMethod.onClick(paymentView.findViewById(R.id.llPaymentMethodCard));
                // Selecting a row enables the pay button. MY_PACKAGE_RECHARGE turns it off again,
                // so that source starts with the button disabled even when a default is selected.
                if (source.equals(Source.MY_PACKAGE_RECHARGE)) {
                    disableButtonCompletePayment();
                }
            }
        }

        // CTP is always offered, with no app check, and is never a default.
        PaymentMethod ctpPaymentMethod = new PaymentMethod(PaymentMethod.Type.CTP);
        View ctpPaymentView = getPaymentMethodView(ctpPaymentMethod);
        llPaymentSummaryMethods.addView(ctpPaymentView);
        paymentMethodsViews.add(ctpPaymentView);

        // The STC_PAY row appears only when the app check passes. When brasaFen is set it becomes
        // the selection, which overrides a BENEFITPAY default chosen just above.
        if(isBrasaFenAppInstalled(false)) {
            PaymentMethod stcPaymentMethod = new PaymentMethod(PaymentMethod.Type.STC_PAY);
            View stcPaymentView = getPaymentMethodView(stcPaymentMethod);
            llPaymentSummaryMethods.addView(stcPaymentView);
            paymentMethodsViews.add(stcPaymentView);
            if(brasaFen) {
                clickListenerPaymentMethod.onClick(stcPaymentView.findViewById(R.id.llPaymentMethodCard));
                if (source.equals(Source.MY_PACKAGE_RECHARGE)) {
                    disableButtonCompletePayment();
                }
            }
        }

        //add available payment method variables
        PaymentMethod samsungPayPaymentMethod = new PaymentMethod(PaymentMethod.Type.SAMSUNG_PAY);
        // The SAMSUNG_PAY row is added hidden and kept out of paymentMethodsViews until a callback
        // shows it, so selection does not update it before then.
        View viewSamsungPay = getPaymentMethodView(samsungPayPaymentMethod);
        llPaymentSummaryMethods.addView(viewSamsungPay);
        viewSamsungPay.setVisibility(View.GONE);

        //add available payment method
        if(!isPayTerminatedLines) {
            // Not offered for terminated lines. Each of the three readiness callbacks makes the
            // row visible and selectable.
            ControllerSamsungPay.getInstance().isSamsungPaySupported(this, new ControllerSamsungPay.ISamsungPaySupport() {
                @Override
                public void onSamsungPayReady() {
                    viewSamsungPay.setVisibility(View.VISIBLE);
                    paymentMethodsViews.add(viewSamsungPay);
                }

                @Override
                public void onSamsungPaySetupNotCompleted() {
                    viewSamsungPay.setVisibility(View.VISIBLE);
                    paymentMethodsViews.add(viewSamsungPay);
                }

                @Override
                public void onSamsungPayNeedsUpdate() {
                    viewSamsungPay.setVisibility(View.VISIBLE);
                    paymentMethodsViews.add(viewSamsungPay);
                }
            });
        }

        // DEBIT uses its own row layout, chosen in getPaymentMethodView.
        PaymentMethod addDebitCardPaymentMethod = new PaymentMethod(PaymentMethod.Type.DEBIT);
        View viewAddDebitCard = getPaymentMethodView(addDebitCardPaymentMethod);
        llPaymentSummaryMethods.addView(viewAddDebitCard);
        paymentMethodsViews.add(viewAddDebitCard);
        PaymentMethod addCreditCardPaymentMethod = new PaymentMethod(PaymentMethod.Type.CREDIT);
        View viewAddCreditCard = getPaymentMethodView(addCreditCardPaymentMethod);
        llPaymentSummaryMethods.addView(viewAddCreditCard);
        paymentMethodsViews.add(viewAddCreditCard);

        //No saved cards / Add card scenario
        if (!firstSavedCard && !benefitPay && !brasaFen) {
            // Fallback default when no saved card was selected and no wallet flag is set. While
            // methods are still loading, loadPaymentMethods can later replace this CREDIT choice.
            clickListenerPaymentMethod.onClick(viewAddCreditCard.findViewById(R.id.llPaymentMethodCard));
            if (source.equals(Source.MY_PACKAGE_RECHARGE)) {
                disableButtonCompletePayment();
            }
        }
    }

    /**
     * Builds one row for a method and tags its card, save and autopay views with the same
     * PaymentMethod so the click handlers can read it. The save and autopay switches start hidden
     * and off; onPaymentMethodSelected shows them for card types. DEBIT gets the benefit row
     * layout and all other types the generic one.
     */
    protected View getPaymentMethodView(final PaymentMethod paymentMethod) {
        //inflate view
        LayoutInflater inflater = getLayoutInflater();
        View viewPayment = inflater.inflate(paymentMethod.getType().equals(PaymentMethod.Type.DEBIT)?
                R.layout.item_bill_payment_benefit_method : R.layout.item_bill_payment_method, null);

        //add listener
        viewPayment.findViewById(R.id.llPaymentMethodCard)
                .setTag(paymentMethod);
        viewPayment.findViewById(R.id.llPaymentMethodCard)
                .setOnClickListener(clickListenerPaymentMethod);

        //save card and autopay view
        View viewPaymentSave = viewPayment.findViewById(R.id.clPaymentMethodSave);
        viewPaymentSave.setVisibility(View.GONE);

        //remove margin bottom from line
        ConstraintLayout.LayoutParams paramsLine = (ConstraintLayout.LayoutParams) viewPayment
                .findViewById(R.id.llSeperatorPaymentLine).getLayoutParams();
        // Changed in place on the inflated params, so no setLayoutParams call is needed before the
        // row is attached.
        paramsLine.topMargin = 0;

        //save card and autopay view click
        viewPaymentSave.setTag(paymentMethod);
        viewPaymentSave.setOnClickListener(clickListenerPaymentMethodSave);
        viewPaymentSave.findViewById(R.id.clSwitchPaymentMethodSave).setBackgroundResource(R.drawable.box_switch_gray);
        viewPaymentSave.findViewById(R.id.ivPaymentMethodSaveOn).setVisibility(View.INVISIBLE);
        viewPaymentSave.findViewById(R.id.ivPaymentMethodSaveOff).setVisibility(View.VISIBLE);

        //autopay view
        View viewPaymentAuto = viewPayment.findViewById(R.id.clPaymentMethodAuto);
        viewPaymentAuto.setVisibility(View.GONE);

        //autopay view click
        viewPaymentAuto.setTag(paymentMethod);
        viewPaymentAuto.setOnClickListener(clickListenerPaymentMethodAuto);
        viewPaymentAuto.findViewById(R.id.clSwitchPaymentMethodAuto).setBackgroundResource(R.drawable.box_switch_gray);
        viewPaymentAuto.findViewById(R.id.ivPaymentMethodAutoOn).setVisibility(View.INVISIBLE);
        viewPaymentAuto.findViewById(R.id.ivPaymentMethodAutoOff).setVisibility(View.VISIBLE);

        //set icon
        viewPayment.findViewById(R.id.ivPaymentMethod).setVisibility(View.GONE);
        // Only SAVED cards depend on data: their icon shows only when getCardResID is not -1.
        // Every other type has a fixed drawable.
        if (paymentMethod.getType()== PaymentMethod.Type.SAVED) {
            int cardIcon = paymentMethod.getCardResID();
            if (cardIcon != -1) {
                viewPayment.findViewById(R.id.ivPaymentMethod).setVisibility(View.VISIBLE);
                ((ImageView) viewPayment.findViewById(R.id.ivPaymentMethod)).setImageResource(cardIcon);
            }
        } else if (paymentMethod.getType() == PaymentMethod.Type.DEBIT) {
            viewPayment.findViewById(R.id.ivPaymentMethod).setVisibility(View.VISIBLE);
            viewPayment.findViewById(R.id.ivPaymentMethod).setPadding(0,0,0,0);
            ((ImageView) viewPayment.findViewById(R.id.ivPaymentMethod))
                    .setImageResource(R.drawable.ic_payment_debit_card);
        } else if (paymentMethod.getType() == PaymentMethod.Type.BENEFITPAY) {
            viewPayment.findViewById(R.id.ivPaymentMethod).setVisibility(View.VISIBLE);
            ((ImageView) viewPayment.findViewById(R.id.ivPaymentMethod))
                    .setImageResource(R.drawable.ic_payment_benefit_pay);
        } else if (paymentMethod.getType() == PaymentMethod.Type.STC_PAY) {
            viewPayment.findViewById(R.id.ivPaymentMethod).setVisibility(View.VISIBLE);
            ((ImageView) viewPayment.findViewById(R.id.ivPaymentMethod))
                    .setImageResource(R.drawable.ic_payment_stc_pay);
        } else if (paymentMethod.getType() == PaymentMethod.Type.CREDIT) {
            viewPayment.findViewById(R.id.ivPaymentMethod).setVisibility(View.VISIBLE);
            viewPayment.findViewById(R.id.ivPaymentMethod).setPadding(0,0,0,0);
            ((ImageView) viewPayment.findViewById(R.id.ivPaymentMethod))
                    .setImageResource(R.drawable.ic_payment_credit_card);
        } else if (paymentMethod.getType() == PaymentMethod.Type.CTP) {
            viewPayment.findViewById(R.id.ivPaymentMethod).setVisibility(View.VISIBLE);
            ((ImageView) viewPayment.findViewById(R.id.ivPaymentMethod))
                    .setImageResource(R.drawable.ic_payment_ctp);
        } else if (paymentMethod.getType() == PaymentMethod.Type.SAMSUNG_PAY) {
            viewPayment.findViewById(R.id.ivPaymentMethod).setVisibility(View.VISIBLE);
            ((ImageView) viewPayment.findViewById(R.id.ivPaymentMethod))
                    .setImageResource(R.drawable.ic_payment_samsung_pay);
        }

        //set text label
        switch (paymentMethod.getType()) {
            case BENEFITPAY:
                ((TextView) viewPayment.findViewById(R.id.txtPaymentMethod)).setText(R.string.benefitpay);
                break;
            case STC_PAY:
                ((TextView) viewPayment.findViewById(R.id.txtPaymentMethod)).setText(R.string.brasafen);
                break;
            case CREDIT:
                ((TextView) viewPayment.findViewById(R.id.txtPaymentMethod)).setText(R.string.bill_payment_method_credit);
                break;
            case DEBIT:
                ((TextView) viewPayment.findViewById(R.id.txtPaymentMethod)).setText(R.string.bill_payment_method_debit);
                break;
            // Saved cards show only their last four digits after a fixed mask, for example
            // XXXX-1234.
            case SAVED:
                ((TextView) viewPayment.findViewById(R.id.txtPaymentMethod)).setText("XXXX-" +paymentMethod.getLastFourDigit());
                break;
            case CTP:
                ((TextView) viewPayment.findViewById(R.id.txtPaymentMethod)).setText(R.string.ctp);
                break;
            case SAMSUNG_PAY:
                ((TextView) viewPayment.findViewById(R.id.txtPaymentMethod)).setText(R.string.samsung_pay);
                break;
        }

        //return view
        return viewPayment;
    }

    /**
     * Builds one summary line: all msisdns of the payment joined with a comma and a space,
     * followed by the amount including processing fees.
     */
    private View getPaymentView(final Payment payment) {
        //inflate view
        LayoutInflater inflater = getLayoutInflater();
        View viewPayment = inflater.inflate(R.layout.item_bill_payment_line, null);

        //set text
        StringBuilder sbMsisdns = new StringBuilder();
        for (String msisdn : payment.getMsisdns()) {
            if (sbMsisdns.length() > 0)
                sbMsisdns.append(", ");
            sbMsisdns.append(msisdn);
        }
        ((TextView) viewPayment.findViewById(R.id.txtPaymentLineMsisdn)).setText(sbMsisdns.toString());
        // Right-to-left layouts put the BHD label before the amount; left-to-right layouts put it
        // after.
        if(Environment.isRTL(this)==true) {
            ((TextView) viewPayment.findViewById(R.id.txtPaymentLineAmount)).setText("BHD " + payment.getAmountWithProcessingFees());
        }
        else {
            ((TextView) viewPayment.findViewById(R.id.txtPaymentLineAmount)).setText(payment.getAmountWithProcessingFees() + " BHD");
        }

        //return view
        return viewPayment;
    }

    //--------------------------------------------------
    // Events functionality
    //--------------------------------------------------

    protected void enableButtonCompletePayment() {
        // Besides restyling, this attaches clickListenerButton, so the button reacts only after
        // this runs.
        btnCompletePayment.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnCompletePayment.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        btnCompletePayment.setOnClickListener(clickListenerButton);
    }

    /**
     * Removes the listener as well as restyling, so taps do nothing while the button is disabled.
     */
    protected void disableButtonCompletePayment() {
        btnCompletePayment.setBackgroundResource(R.drawable.button_disabled);
        btnCompletePayment.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        btnCompletePayment.setOnClickListener(null);
    }

    /**
     * Opens the confirmation from a full status result and fills missing pieces locally.
     * Terminated CTP payments with no recipients get recipients built from the payment lines, and
     * a total of -1 is replaced by the SAMSUNG_PAY amount or by totalAmountToBePaid. A
     * nudgeSuccess other than -1 switches the target to the nudge confirmation and adds the plan
     * fields.
     */
    protected void openBillConfirmation(final ParseProvider.PaymentStatusResult paymentStatusResult) {
        //go to confirmation screen
        Intent intent = new Intent(this, ActivityPaymentRechargeConfirmation.class);
        //add params
        intent.putExtra("TRANSACTIONID", paymentStatusResult.transactionID);
        // A transactionSuccess of 2 is shown as pending.
        intent.putExtra("PENDINGTRANSACTION", paymentStatusResult.transactionSuccess == 2);
        intent.putExtra("PAYMENTDETAILSDATE", paymentStatusResult.paymentDetailsDate);
        intent.putExtra("PAYMENTDETAILSTIME", paymentStatusResult.paymentDetailsTime);
        intent.putExtra("PAY_TERMINATED_LINES", isPayTerminatedLines);
        if (isPayTerminatedLines && selectedPaymentMethod.getType().equals(PaymentMethod.Type.CTP) &&
                paymentStatusResult.paymentDetailsRecipients.isEmpty()){
            // This changes the result's own list before it is put in the Intent.
            paymentStatusResult.paymentDetailsRecipients.addAll(generatePaymentRecipients());
        }
        intent.putExtra("EMAIL", paymentStatusResult.email);
        intent.putExtra("HASPAYMENTDETAILS", paymentStatusResult.hasPaymentDetails);
        intent.putExtra("ISBUSINESS", paymentStatusResult.isBusiness);
        intent.putParcelableArrayListExtra("PaymentRecipientLIST", paymentStatusResult.paymentDetailsRecipients);
        intent.putExtra("PAYMENTDETAILSSERVICETYPE", paymentStatusResult.paymentDetailsServiceType);
        intent.putExtra("PAYMENTDETAILSSUBCHANNEL", paymentStatusResult.paymentDetailsSubChannel);
        // For example, a SAMSUNG_PAY RECHARGE_SINGLE of one line at 5.000 whose status total is -1
        // shows 5.0, the amount that was charged. Other methods fall back to totalAmountToBePaid.
        if(selectedPaymentMethod.getType().equals(PaymentMethod.Type.SAMSUNG_PAY)
                && paymentStatusResult.paymentDetailsTotalAmount == -1)
            intent.putExtra("PAYMENTDETAILSTOTALAMOUNT", amountForSamsungPay.doubleValue());
        else if(paymentStatusResult.paymentDetailsTotalAmount == -1)
            intent.putExtra("PAYMENTDETAILSTOTALAMOUNT", totalAmountToBePaid.doubleValue());
        else
            intent.putExtra("PAYMENTDETAILSTOTALAMOUNT", paymentStatusResult.paymentDetailsTotalAmount);
        intent.putExtra("PAYMENTDETAILSTYPE", paymentStatusResult.paymentDetailsType);
        intent.putExtra("REGISTERCCMESSAGE", paymentStatusResult.registerCCMessage);
        intent.putExtra(ActivityPaymentRechargeConfirmation.Source.class.getSimpleName(), source.ordinal());

        // Autopay, quest and subscribe link are passed only for card types. AUTO is true if the
        // user turned autopay on or the account already auto-subscribes.
        if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.SAVED)
                || selectedPaymentMethod.getType().equals(PaymentMethod.Type.CREDIT)
                || selectedPaymentMethod.getType().equals(PaymentMethod.Type.DEBIT)) {
            intent.putExtra("AUTO", autopayPaymentMethod || autoSubscribeEnabled);
            intent.putExtra("QUEST", hasQuestMilestone);
            intent.putExtra("AUTO_LINK", this.autoSubscribeLink);
        }

        if(paymentStatusResult.nudgeSuccess != -1){
            intent.setClass(this, ActivityPaymentRechargeNudgeConfirmation.class);
            intent.putExtra("NUDGE_SUCCESS", paymentStatusResult.nudgeSuccess);
            intent.putExtra("NUDGE_PLAN", nudgePlan);
            intent.putExtra("NUDGE_TYPE", nudgeType);
            intent.putExtra("PLAN_TITLE", planTitle);
            if(billedAmount != null)
                intent.putExtra("BILLED_AMOUNT", billedAmount);
            if(discountAmount != null) {
                // A failed nudge, nudgeSuccess 0, shows a zero discount instead of the expected
                // one.
                if(paymentStatusResult.nudgeSuccess == 0)
                    intent.putExtra("DISCOUNT_AMOUNT", BigDecimal.ZERO);
                else
                    intent.putExtra("DISCOUNT_AMOUNT", discountAmount);
            }
        }

        // Request code 2063 is not matched in onActivityResult, so its result goes through the
        // else branch there.
        startActivityForResult(intent, 2063);

    }
    /**
     * Fallback confirmation for when no status result is available: detail fields are sent empty
     * and recipients as null. Any nudge type opens the nudge confirmation as unsuccessful, with a
     * zero discount when a discount was given.
     */
    protected void openBillConfirmation(final String transactionId, final boolean isPending, final String paymentDetailsDate, final String paymentDetailsTime ) {
        //go to confirmation screen
        Intent intent = new Intent(this, ActivityPaymentRechargeConfirmation.class);
        //add params
        intent.putExtra("PAYMENTDETAILSDATE", paymentDetailsDate);
        intent.putExtra("PAYMENTDETAILSTIME", paymentDetailsTime);
        intent.putExtra("TRANSACTIONID", transactionId);
        intent.putExtra("PENDINGTRANSACTION", isPending);
        intent.putExtra("PAY_TERMINATED_LINES", isPayTerminatedLines);
        intent.putExtra("EMAIL", "");
        intent.putExtra("HASPAYMENTDETAILS", "");
        intent.putExtra("ISBUSINESS", "");
        intent.putParcelableArrayListExtra("PaymentRecipientLIST", (ArrayList<? extends Parcelable>) null);
        intent.putExtra("PAYMENTDETAILSSERVICETYPE", "");
        intent.putExtra("PAYMENTDETAILSSUBCHANNEL", "");
        intent.putExtra("PAYMENTDETAILSTOTALAMOUNT", "");
        intent.putExtra("PAYMENTDETAILSTYPE", "");
        intent.putExtra("REGISTERCCMESSAGE", "");
        intent.putExtra(ActivityPaymentRechargeConfirmation.Source.class.getSimpleName(), source.ordinal());
        if(nudgeType != null){
            intent.setClass(this, ActivityPaymentRechargeNudgeConfirmation.class);
            intent.putExtra("NUDGE_SUCCESS", 0);
            intent.putExtra("NUDGE_PLAN", nudgePlan);
            intent.putExtra("NUDGE_TYPE", nudgeType);
            intent.putExtra("PLAN_TITLE", planTitle);
            if(billedAmount != null)
                intent.putExtra("BILLED_AMOUNT", billedAmount);
            if(discountAmount != null) {
                intent.putExtra("DISCOUNT_AMOUNT", BigDecimal.ZERO);
            }
        }
        if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.SAVED)
                || selectedPaymentMethod.getType().equals(PaymentMethod.Type.CREDIT)
                || selectedPaymentMethod.getType().equals(PaymentMethod.Type.DEBIT)) {
            intent.putExtra("AUTO", autopayPaymentMethod || autoSubscribeEnabled);
            intent.putExtra("QUEST", hasQuestMilestone);
            intent.putExtra("AUTO_LINK", this.autoSubscribeLink);
        }
        startActivityForResult(intent, 2063);

    }

    /**
     * Builds the multi-line payload: one key per payment's first msisdn, each holding its amount
     * and banpoid. For example, lines A at 5.000 and B at 3.000 without termination give A and B
     * entries with amounts "5.000" and "3.000" and an empty banpoid.
     */
    private String getMultipleMsisdnsJsonString() {
        try {
            JSONObject param = new JSONObject();
            for (Payment p:payments) {
                JSONObject jPayment = new JSONObject();
                jPayment.put("amount", p.getAmount());
                // only send banpoid in case of pay termination
                if (isPayTerminatedLines)
                    jPayment.put("banpoid", p.getBanPoid());
                else
                    jPayment.put("banpoid", "");
                // A later payment with the same first msisdn replaces the earlier entry, because
                // put overwrites the key.
                param.put(p.getMsisdns().get(0), jPayment);
            }
            return param.toString();
        } catch (Exception e) {
            // Any exception while building the payload returns null, which is then sent as the
            // msisdns value.
            return null;
        }
    }

    /**
     * Rebuilds recipients from the lines for the confirmation. A line whose amount is not a valid
     * decimal is skipped instead of failing the whole list.
     */
    private ArrayList<PaymentRecipient> generatePaymentRecipients() {
        ArrayList<PaymentRecipient> recipients = new ArrayList<>();
        for (Payment p:payments) {
            try {
                PaymentRecipient recipient = new PaymentRecipient();
                recipient.setAmount(new BigDecimal(p.getAmount()).doubleValue());
                recipient.setMsisdn(p.getMsisdnsString());
                recipients.add(recipient);
            } catch (Exception e) {
                //ignore
            }
        }
        return recipients;
    }

    /**
     * Shows the modal overlay and hides the initial spinner, replacing the base progress display.
     */
    @Override
    public void displayProgress() {
        findViewById(R.id.pbLoading).setVisibility(View.GONE);
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
    }

    /**
     * Hides every spinner and the overlay, and always returns true.
     */
    @Override
    public boolean hideProgress() {
        findViewById(R.id.pbLoading).setVisibility(View.GONE);
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

        return true;
    }

    //--------------------------------------------------
    // Event Handlers
    //--------------------------------------------------

    private void onPaymentDetailsClicked(final boolean isViewOpen) {

        // isViewOpen true means the lines are about to be shown. The arrow image is swapped, its
        // rotation reset to 0, and it animates a half turn, negative when closing.
        ImageView ivViewArrow = findViewById(R.id.ivPaymentViewArrow);

        //Change state
        ivViewArrow.setImageResource(!isViewOpen ? R.drawable.ic_icon_pr_arrow_up_pink: R.drawable.ic_icon_pr_arrow_down_pink);
        ivViewArrow.setRotation(0);
        ivViewArrow.animate().rotation(!isViewOpen ? -180 : 180).start();

        // Tag 1 marks the details as open, so the next tap passes false and hides them.
        if (isViewOpen) {
            //View Paument details
            findViewById(R.id.llPaymentViewDetails).setTag(1);
            //Show payment lines
            findViewById(R.id.llPaymentSummaryTitle).setVisibility(View.VISIBLE);
            findViewById(R.id.llSeperatorPaymentLines).setVisibility(View.VISIBLE);
            findViewById(R.id.llPaymentSummaryLines).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.txtPaymentViewDetails)).setText(R.string.dialog_btn_close);
        } else {
            //View Paument details
            findViewById(R.id.llPaymentViewDetails).setTag(null);
            //Hide payment lines
            findViewById(R.id.llPaymentSummaryTitle).setVisibility(View.GONE);
            findViewById(R.id.llSeperatorPaymentLines).setVisibility(View.GONE);
            findViewById(R.id.llPaymentSummaryLines).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.txtPaymentViewDetails)).setText(R.string.bill_payment_mybill_viewdetails);
        }

        Analytics.with(this)
                .track("PAR - Multiple Bill View Details Clicked", new Properties().putValue("event name", "button click"));


    }

    /**
     * Toggles save and autopay together; the autopay switch is found through the same parent as
     * the save switch. autopayPaymentMethod is computed from the old save value before save flips.
     * For example, an admin with save off ends with autopay true and save true, while save on ends
     * with autopay false and save false.
     */
    private void onPaymentMethodSave(final View view) {
        //set on/off layout
        if (!savePaymentMethod) {
            //change UI
            view.findViewById(R.id.clSwitchPaymentMethodSave).setBackgroundResource(R.drawable.box_switch_purple);
            view.findViewById(R.id.ivPaymentMethodSaveOn).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ivPaymentMethodSaveOff).setVisibility(View.INVISIBLE);
            //change UI
            ((View) view.getParent()).findViewById(R.id.clPaymentMethodAuto)
                    .findViewById(R.id.clSwitchPaymentMethodAuto).setBackgroundResource(R.drawable.box_switch_purple);
            ((View) view.getParent()).findViewById(R.id.clPaymentMethodAuto)
                    .findViewById(R.id.ivPaymentMethodAutoOn).setVisibility(View.VISIBLE);
            ((View) view.getParent()).findViewById(R.id.clPaymentMethodAuto)
                    .findViewById(R.id.ivPaymentMethodAutoOff).setVisibility(View.INVISIBLE);
            //Analytics tracking
            Analytics.with(this).track("PAR - Save Credit Card Toggled", new Properties().putValue("label", "on"));
            Analytics.with(this).track("PAR - Enable AutoPay Toggled", new Properties().putValue("label", "on"));
        } else {
            //change UI
            view.findViewById(R.id.clSwitchPaymentMethodSave).setBackgroundResource(R.drawable.box_switch_gray);
            view.findViewById(R.id.ivPaymentMethodSaveOn).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.ivPaymentMethodSaveOff).setVisibility(View.VISIBLE);
            //change UI
            ((View) view.getParent()).findViewById(R.id.clPaymentMethodAuto)
                    .findViewById(R.id.clSwitchPaymentMethodAuto).setBackgroundResource(R.drawable.box_switch_gray);
            ((View) view.getParent()).findViewById(R.id.clPaymentMethodAuto)
                    .findViewById(R.id.ivPaymentMethodAutoOn).setVisibility(View.INVISIBLE);
            ((View) view.getParent()).findViewById(R.id.clPaymentMethodAuto)
                    .findViewById(R.id.ivPaymentMethodAutoOff).setVisibility(View.VISIBLE);
            //Analytics tracking
            Analytics.with(this).track("PAR - Save Credit Card Toggled", new Properties().putValue("label", "off"));
            Analytics.with(this).track("PAR - Enable AutoPay Toggled", new Properties().putValue("label", "off"));
        }

        //set the value
        autopayPaymentMethod = vivaProfile.isAdmin() && !savePaymentMethod;

        //set the value
        savePaymentMethod = !savePaymentMethod;
    }

    /**
     * Turning autopay on also turns save on, in both the flag and its switch. Turning it off
     * leaves the save flag and switch as they are.
     */
    private void onPaymentMethodAuto(final View view) {
        //set on/off layout
        if (!autopayPaymentMethod ) {
            //change UI
            ((View) view.getParent()).findViewById(R.id.clPaymentMethodSave)
                    .findViewById(R.id.clSwitchPaymentMethodSave).setBackgroundResource(R.drawable.box_switch_purple);
            ((View) view.getParent()).findViewById(R.id.clPaymentMethodSave)
                    .findViewById(R.id.ivPaymentMethodSaveOn).setVisibility(View.VISIBLE);
            ((View) view.getParent()).findViewById(R.id.clPaymentMethodSave)
                    .findViewById(R.id.ivPaymentMethodSaveOff).setVisibility(View.INVISIBLE);
            //change UI
            view.findViewById(R.id.clSwitchPaymentMethodAuto).setBackgroundResource(R.drawable.box_switch_purple);
            view.findViewById(R.id.ivPaymentMethodAutoOn).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ivPaymentMethodAutoOff).setVisibility(View.INVISIBLE);
            //set the value
            savePaymentMethod = true;
            //Analytics tracking
            Analytics.with(this).track("PAR - Enable AutoPay Toggled", new Properties().putValue("label", "on"));
            Analytics.with(this).track("PAR - Save Credit Card Toggled", new Properties().putValue("label", "on"));
        } else {
            //change UI
            view.findViewById(R.id.clSwitchPaymentMethodAuto).setBackgroundResource(R.drawable.box_switch_gray);
            view.findViewById(R.id.ivPaymentMethodAutoOn).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.ivPaymentMethodAutoOff).setVisibility(View.VISIBLE);
            //Analytics tracking
            Analytics.with(this).track("PAR - Enable AutoPay Toggled", new Properties().putValue("label", "off"));
        }
        // The flip comes after the UI branch, which read the old value.
        autopayPaymentMethod = !autopayPaymentMethod;
    }

    /**
     * The save switch is offered only to admins.
     */
    private boolean showSaveCard(){
        return vivaProfile.isAdmin();
    }
    /**
     * Records the tapped method, resets every other row to unselected with its switches off, then
     * sets up the selected row by type. The radio match compares card views, so it depends on the
     * tag-to-view pairing from getPaymentMethodView. By type: STC_PAY, CTP, SAMSUNG_PAY and DEBIT
     * never save; BENEFITPAY attaches the checkout listener; SAVED saves and may show autopay;
     * CREDIT shows autopay when allowed and a save switch for admins.
     */
    private void onPaymentMethodSelected(final View view) {
        //set selected payment method
        selectedPaymentMethod = (PaymentMethod) view.getTag();
        //Analytics tracking
        Analytics.with(this)
                .track("PAR - Payment Method Clicked", new Properties().putValue("Name", selectedPaymentMethod.getType()));
        //change layout
        for (View paymentMethodView : paymentMethodsViews) {
            //change radio button
            ((ImageView) paymentMethodView.findViewById(R.id.ivPaymentMethodOpt)).setImageResource(
                    (paymentMethodView.findViewById(R.id.llPaymentMethodCard).equals(view)
                            ? R.drawable.ic_icon_pr_radiobutton_on : R.drawable.ic_icon_pr_radiobutton_off));
            //unselect views
            if (!paymentMethodView.findViewById(R.id.llPaymentMethodCard).equals(view)) {
                //reset margin bottom from line
                ConstraintLayout.LayoutParams paramsLine = (ConstraintLayout.LayoutParams) paymentMethodView
                        .findViewById(R.id.llSeperatorPaymentLine).getLayoutParams();
                // Removes any extra spacing that an earlier selection added under this row.
                paramsLine.topMargin = 0;
                paymentMethodView.findViewById(R.id.llSeperatorPaymentLine).setLayoutParams(paramsLine);

                //hide save payment
                paymentMethodView.findViewById(R.id.clPaymentMethodSave).setVisibility(View.GONE);
                paymentMethodView.findViewById(R.id.clPaymentMethodSave).findViewById(R.id.clSwitchPaymentMethodSave)
                        .setBackgroundResource(R.drawable.box_switch_gray);
                paymentMethodView.findViewById(R.id.clPaymentMethodSave).findViewById(R.id.ivPaymentMethodSaveOn)
                        .setVisibility(View.INVISIBLE);
                paymentMethodView.findViewById(R.id.clPaymentMethodSave).findViewById(R.id.ivPaymentMethodSaveOff)
                        .setVisibility(View.VISIBLE);

                //hide autopay
                paymentMethodView.findViewById(R.id.clPaymentMethodAuto).setVisibility(View.GONE);
                paymentMethodView.findViewById(R.id.clPaymentMethodAuto).findViewById(R.id.clSwitchPaymentMethodAuto)
                        .setBackgroundResource(R.drawable.box_switch_gray);
                paymentMethodView.findViewById(R.id.clPaymentMethodAuto).findViewById(R.id.ivPaymentMethodAutoOn)
                        .setVisibility(View.INVISIBLE);
                paymentMethodView.findViewById(R.id.clPaymentMethodAuto).findViewById(R.id.ivPaymentMethodAutoOff)
                        .setVisibility(View.VISIBLE);

                // These are reset inside the loop, so as long as another row exists the flags are
                // cleared before the selected row's defaults are applied below.
                autopayPaymentMethod = false;
                savePaymentMethod = false;
            }
        }

        //init button
        btnBenefitPay.setVisibility(View.GONE);
        // Clears any transaction id left by an earlier BenefitPay attempt, so the button listener
        // cannot reuse it.
        btnBenefitPay.setTag(null);
        btnCompletePayment.setVisibility(View.VISIBLE);
        // Every selection enables the pay button; callers that need it disabled must disable it
        // after selecting.
        enableButtonCompletePayment();

        //check payment method selection
        if(selectedPaymentMethod.getType().equals(PaymentMethod.Type.STC_PAY)
                || selectedPaymentMethod.getType().equals(PaymentMethod.Type.CTP)
                || selectedPaymentMethod.getType().equals(PaymentMethod.Type.SAMSUNG_PAY)) {
            savePaymentMethod = false;
        }
        else if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY)) {
            //init values
            savePaymentMethod = false;

            //set listener
            btnBenefitPay.setListener(benefitInAppButtonListener);

        }
        else {
            // Card types detach the BenefitPay listener.
            btnBenefitPay.setListener(null);

            if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.DEBIT)) {
                savePaymentMethod = false;
            } else {

                // newCard only records that the autopay switch was shown; for SAVED rows it
                // decides the extra spacing.
                boolean newCard = false;
                if (showAutoToggle) {
                    //change UI
                    ((View) view.getParent()).findViewById(R.id.clPaymentMethodAuto).setVisibility(View.VISIBLE);
                    ((View) view.getParent()).findViewById(R.id.clPaymentMethodAuto).findViewById(R.id.clSwitchPaymentMethodAuto)
                            .setBackgroundResource(R.drawable.box_switch_purple);
                    ((View) view.getParent()).findViewById(R.id.clPaymentMethodAuto).findViewById(R.id.ivPaymentMethodAutoOn)
                            .setVisibility(View.VISIBLE);
                    ((View) view.getParent()).findViewById(R.id.clPaymentMethodAuto).findViewById(R.id.ivPaymentMethodAutoOff)
                            .setVisibility(View.INVISIBLE);
                    // For example, an admin paying a single bill of 50.000 with AUTO false who
                    // selects CREDIT starts with autopay and save both on, and both are later sent
                    // as 1.
                    autopayPaymentMethod = true;
                    newCard = true;
                    Analytics.with(this).track("PAR - Enable AutoPay Toggled", new Properties().putValue("label", "on"));
                }

                //show/hide save payment
                if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.SAVED)) {
                    //set the value
                    savePaymentMethod = true;
                    if (newCard) {
                        //increase bottom margin from line
                        ConstraintLayout.LayoutParams paramsLine = (ConstraintLayout.LayoutParams) ((View) view.getParent())
                                .findViewById(R.id.llSeperatorPaymentLine).getLayoutParams();
                        // Adds spacing below the row because a switch is now shown there.
                        paramsLine.topMargin = (int) getResources().getDimension(R.dimen.generic_padding_10);
                        ((View) view.getParent()).findViewById(R.id.llSeperatorPaymentLine).setLayoutParams(paramsLine);
                    }
                } else if (showSaveCard()) {
                    ((View) view.getParent()).findViewById(R.id.clPaymentMethodSave).setVisibility(View.VISIBLE);
                    ((View) view.getParent()).findViewById(R.id.clPaymentMethodSave)
                            .findViewById(R.id.clSwitchPaymentMethodSave).setBackgroundResource(R.drawable.box_switch_purple);
                    ((View) view.getParent()).findViewById(R.id.clPaymentMethodSave)
                            .findViewById(R.id.ivPaymentMethodSaveOn).setVisibility(View.VISIBLE);
                    ((View) view.getParent()).findViewById(R.id.clPaymentMethodSave)
                            .findViewById(R.id.ivPaymentMethodSaveOff).setVisibility(View.INVISIBLE);
                    savePaymentMethod = true;
                    Analytics.with(this).track("PAR - Save Credit Card Toggled", new Properties().putValue("label", "on"));
                    //increase bottom margin from line
                    ConstraintLayout.LayoutParams paramsLine = (ConstraintLayout.LayoutParams) ((View) view.getParent())
                            .findViewById(R.id.llSeperatorPaymentLine).getLayoutParams();
                    paramsLine.topMargin = (int) getResources().getDimension(R.dimen.generic_padding_10);
                    ((View) view.getParent()).findViewById(R.id.llSeperatorPaymentLine).setLayoutParams(paramsLine);
                }
            }
        }
    }

    /**
     * Submits a card payment on a new thread. Single sources send the first line's first msisdn,
     * and multiple sources send the JSON from getMultipleMsisdnsJsonString. Bills submit the total
     * with save and autopay, RECHARGE_SINGLE submits the first line's amount, and other sources
     * submit the total without autopay. The reply is either a saved-card result that already has a
     * status code or a new-card form that opens ActivityPaymentWebView.
     */
    protected void onPayBill() {
        //check input data
        if (totalAmountToBePaid == null || payments.isEmpty() || selectedPaymentMethod == null)
            return;
        // Clears the wallet amount left by any earlier attempt.
        adjustedAmountToBePaid = null;

        //get source value
        final String source = this.source.equals(Source.BILL_MULTIPLE)
                || this.source.equals(Source.RECHARGE_MULTIPLE) ? "multiple" : "single";
        //get msisdn
        final String msisdn = this.source.equals(Source.BILL_MULTIPLE)
                || this.source.equals(Source.RECHARGE_MULTIPLE) ? null : payments.get(0).getMsisdns().get(0);
        //get msisdns
        final String msisdns = this.source.equals(Source.BILL_MULTIPLE)
                || this.source.equals(Source.RECHARGE_MULTIPLE) ? getMultipleMsisdnsJsonString() : null;
        //get save value
        final int saveAsDefault = selectedPaymentMethod.getType() != PaymentMethod.Type.SAVED && savePaymentMethod ? 1 : 0;
        // saveAsDefault is 1 only for a new card with save on; cardId is sent only for SAVED.
        final String cardId = selectedPaymentMethod.getType() == PaymentMethod.Type.SAVED
                ? selectedPaymentMethod.getId() : null;
        //get autopay value
        final int autoPay = autopayPaymentMethod ? 1 : 0;

        //display progress
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);

        //submit payment
        new Thread(() -> {
            final DataResult result;
            if (this.source.equals(Source.BILL_MULTIPLE) || this.source.equals(Source.BILL_SINGLE))
                result = DataAccess.getInstance().submitPayment(isPayTerminatedLines, nudgeType, planPartCode, contractPartCode, source,
                        selectedPaymentMethod.getTypeStr(), msisdn, msisdns,
                        totalAmountToBePaid.toString(), cardId, saveAsDefault, autoPay, true);
            else if(this.source.equals(Source.RECHARGE_SINGLE))
                result = DataAccess.getInstance().submitRecharge(source,
                        selectedPaymentMethod.getTypeStr(), msisdn, msisdns,
                        payments.get(0).getAmount(), cardId, saveAsDefault, true);
            else
                result = DataAccess.getInstance().submitRecharge(source,
                        selectedPaymentMethod.getTypeStr(), msisdn, msisdns,
                        totalAmountToBePaid.toString(), cardId, saveAsDefault, true);

            // When preProcessResult returns true, the result counts as handled and nothing else
            // runs. An unrecognised reply is only tracked and shows no dialog.
            handler.post(() -> {
                //hide progress
                findViewById(R.id.clProgress).setVisibility(View.GONE);
                findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

                //preprocess result
                if (preProcessResult(result))
                    return;

                // On failure a dialog is shown and tracked, and the screen stays with the button
                // enabled.
                if (result.failed()) {
                    //display error message
                    if (result.failedWithApiError())
                        displayApiError(result.getApiError());
                    else
                        displayErrorDialog(result);
                    //Analytics tracking
                    Analytics.with(this).track("PAR - Error popup show",
                            new Properties().putValue("Amount", totalAmountToBePaid.toString())
                                    .putValue("msisdn", (msisdn==null?msisdns:msisdn))
                                    .putValue("payment method", selectedPaymentMethod.getTypeStr())
                                    .putValue("Error message",
                                            result.failedWithApiError() ? getApiErrorBody(result.getApiError()) : getDataResultErrorBody(result)));

                } else if (result.hasValidData(ParseProvider.PaymentSavedCardResult.class)) {
                    //check status code
                    HashMap<String, String> paramsReturn = new HashMap<>();
                    // Packs the saved-card reply into the same params shape the web view returns,
                    // so both go through onPaymentSucceeded or onPaymentFailed. A statusCode of 0
                    // means success.
                    paramsReturn.put("transactionId", ((ParseProvider.PaymentSavedCardResult) result.getData()).transactionID);
                    paramsReturn.put("requestorMsisdn", ((ParseProvider.PaymentSavedCardResult) result.getData()).requestorMsisdn);
                    paramsReturn.put("statusCode", String.valueOf(((ParseProvider.PaymentSavedCardResult) result.getData()).statusCode));
                    paramsReturn.put("statusDescription", String.valueOf(((ParseProvider.PaymentSavedCardResult) result.getData()).statusDescription));
                    //payment was succeeded or failed
                    if (((ParseProvider.PaymentSavedCardResult) result.getData()).statusCode == 0)
                        onPaymentSucceeded(paramsReturn);
                    else
                        onPaymentFailed(paramsReturn);
                } else if (result.hasValidData(ParseProvider.PaymentNewCardResult.class)) {
                    //get payment form
                    Intent intent = new Intent(this, ActivityPaymentWebView.class);
                    // The form and the two URLs drive the web view, whose result comes back under
                    // request code 2060.
                    intent.putExtra("FORM_SUBMIT", ((ParseProvider.PaymentNewCardResult) result.getData()).paymentForm);
                    intent.putExtra("REDIRECT_URL", ((ParseProvider.PaymentNewCardResult) result.getData()).redirectUrl);
                    intent.putExtra("CANCEL_URL", ((ParseProvider.PaymentNewCardResult) result.getData()).cancelUrl);
                    //request payment
                    startActivityForResult(intent, 2060);

                } else {
                    //Analytics tracking
                    Analytics.with(this).track("PAR - Error popup show",
                            new Properties().putValue("Amount", totalAmountToBePaid.toString())
                                    .putValue("msisdn", (msisdn==null?msisdns:msisdn))
                                    .putValue("payment method", selectedPaymentMethod.getTypeStr())
                                    .putValue("Error message", "Not a valid response!"));
                }
            });
        }).start();

        //Analytics tracking
        if(this.source.equals(Source.RECHARGE_MULTIPLE) || this.source.equals(Source.RECHARGE_SINGLE)) {
            Analytics.with(this)
                    .track("PAR - Recharge Clicked", new Properties().putValue("event name", "button click"));
        } else {
            Analytics.with(this)
                    .track("PAR - Pay Clicked", new Properties().putValue("event name", "button click"));
        }
    }

    /**
     * Starts a BENEFITPAY or STC_PAY payment by asking the server for a transaction id and amount,
     * then hands off to openBenefitPay or openBrasaFen. It uses the same source, msisdn and amount
     * rules as onPayBill but sends no card, save or autopay values.
     */
    protected void onPayBillWithPayPlatform() {
        //check input data
        if (totalAmountToBePaid == null || payments.isEmpty() || selectedPaymentMethod == null)
            return;
        adjustedAmountToBePaid = null;

        //get source value
        final String source = this.source.equals(Source.BILL_MULTIPLE)
                || this.source.equals(Source.RECHARGE_MULTIPLE) ? "multiple" : "single";
        //get msisdn
        final String msisdn = this.source.equals(Source.BILL_MULTIPLE)
                || this.source.equals(Source.RECHARGE_MULTIPLE) ? null : payments.get(0).getMsisdns().get(0);
        //get msisdns
        final String msisdns = this.source.equals(Source.BILL_MULTIPLE)
                || this.source.equals(Source.RECHARGE_MULTIPLE) ? getMultipleMsisdnsJsonString() : null;

        //display progress
        displayProgress();

        //submit payment
        new Thread(() -> {
            final DataResult result;
            if (this.source.equals(Source.BILL_MULTIPLE) || this.source.equals(Source.BILL_SINGLE))
                result = DataAccess.getInstance().submitPaymentWithBenefitPay(isPayTerminatedLines,
                        nudgeType, planPartCode, contractPartCode,
                        source, selectedPaymentMethod.getTypeStr(), msisdn, msisdns,
                        totalAmountToBePaid.toString(), true);
            else if(this.source.equals(Source.RECHARGE_SINGLE))
                result = DataAccess.getInstance().submitRechargeWithBenefitPay(
                        source, selectedPaymentMethod.getTypeStr(), msisdn, msisdns,
                        payments.get(0).getAmount(), true);
            else
                result = DataAccess.getInstance().submitRechargeWithBenefitPay(
                        source, selectedPaymentMethod.getTypeStr(), msisdn, msisdns,
                        totalAmountToBePaid.toString(), true);

            // The returned amount is stored in adjustedAmountToBePaid before the hand-off, and
            // both wallets read it. Unlike onPayBill, an unrecognised reply here also shows the
            // generic error dialog.
            handler.post(() -> {
                //hide progress
                hideProgress();

                //preprocess result
                if (preProcessResult(result))
                    return;

                if (result.failed()) {
                    //display error message
                    if (result.failedWithApiError())
                        displayApiError(result.getApiError());
                    else
                        displayErrorDialog(result);
                    //Analytics tracking
                    Analytics.with(this).track("PAR - Error popup show",
                            new Properties().putValue("Amount", totalAmountToBePaid.toString())
                                    .putValue("msisdn", (msisdn==null?msisdns:msisdn))
                                    .putValue("payment method", selectedPaymentMethod.getTypeStr())
                                    .putValue("Error message",
                                            result.failedWithApiError() ? getApiErrorBody(result.getApiError()) : getDataResultErrorBody(result)));

                } else if (result.hasValidData(ParseProvider.PayPlatformSubmitResult.class)) {
                    //get returned amount
                    adjustedAmountToBePaid = ((ParseProvider.PayPlatformSubmitResult) result.getData()).amount;
                    //proceed to go to payment page
                    if(selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY))
                        openBenefitPay(((ParseProvider.PayPlatformSubmitResult) result.getData()).transactionId);
                    else
                        openBrasaFen(((ParseProvider.PayPlatformSubmitResult) result.getData()).transactionId);

                } else {
                    //display error message
                    displayErrorDialog(R.string.err_generic);
                    //Analytics tracking
                    Analytics.with(this).track("PAR - Error popup show",
                            new Properties().putValue("Amount", totalAmountToBePaid.toString())
                                    .putValue("msisdn", (msisdn==null?msisdns:msisdn))
                                    .putValue("payment method", selectedPaymentMethod.getTypeStr())
                                    .putValue("Error message", "Not a valid response!"));
                }
            });
        }).start();

        //Analytics tracking
        if(selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY)) {
            Analytics.with(this)
                    .track(this.source.equals(Source.RECHARGE_MULTIPLE) || this.source.equals(Source.RECHARGE_SINGLE)?"PAR - Recharge BP Clicked":"PAR - Pay BP Clicked", new Properties().putValue("event name", "button click"));
        } else {
            Analytics.with(this)
                    .track(this.source.equals(Source.RECHARGE_MULTIPLE) || this.source.equals(Source.RECHARGE_SINGLE)?"PAR - Recharge SP Clicked":"PAR - Pay SP Clicked", new Properties().putValue("event name", "button click"));
        }
    }

    /**
     * Prepares and starts the STC_PAY checkout. selectedPaymentMethod is replaced with a new
     * STC_PAY method that carries the transaction id, and the result listener reads the id from
     * it.
     */
    protected void openBrasaFen(final String transactionId) {
        selectedPaymentMethod = new PaymentMethod(PaymentMethod.Type.STC_PAY);
        selectedPaymentMethod.setSelectedTransactionId(transactionId);
        // The reference id is set before the recharge check, so it is already on the configuration
        // even when the check stops.
        brasaFenCheckoutSDKConfiguration.setExternalRefId(transactionId);
        if((source.equals(Source.RECHARGE_SINGLE) || source.equals(Source.RECHARGE_MULTIPLE))
                && adjustedAmountToBePaid == null){
            displayErrorDialog(R.string.err_generic);
            return;
        }
        // For example, a bill total of 10.000 with a returned amount of 10.250 is charged as
        // 10.25; without a returned amount the total is used.
        brasaFenCheckoutSDKConfiguration.setAmount(adjustedAmountToBePaid!=null?adjustedAmountToBePaid.doubleValue():totalAmountToBePaid.doubleValue());
        brasaFenCheckoutSDKConfiguration.setCurrentDate(new Date().getTime());
        // Needs the configuration built in onCreate; outcomes arrive on
        // brasaFenCheckoutResultListener, which is attached to that configuration.
        BrasaFenCheckoutSDK.INSTANCE.initialize(brasaFenCheckoutSDKConfiguration);
    }

    /**
     * Stores the transaction id on the hidden button and fires its click after the current
     * message. That runs benefitInAppButtonListener.onButtonClicked, which checks the id and
     * amount and calls onBenefitPay.
     */
    protected void openBenefitPay(final String transactionId) {
        //set transaction ID as tag
        btnBenefitPay.setTag(transactionId);

        //set listener
        btnBenefitPay.setListener(benefitInAppButtonListener);

        //simulate button event
        btnBenefitPay.post(() -> btnBenefitPay.callOnClick());
    }

    /**
     * Creates the checkout with the transaction id and amount. Its outcome callbacks pass the
     * transaction's reference number, not the id given here, to the status lookups.
     */
    private void onBenefitPay(final String transactionId, final BigDecimal amount) {
        // Trailing zeros are stripped before formatting, so 12.500 becomes 12.5.
        benefitInAppCheckout = BenefitInAppCheckout.newInstance(this,
                "YOUR_BENEFIT_PAY_APP_ID",
                transactionId,
                "YOUR_BENEFIT_PAY_MERCHANT_ID",
                "YOUR_BENEFIT_PAY_SECRET_KEY",
                Environment.formatBigDecimal(amount.stripTrailingZeros(), 1).toPlainString(),
                Environment.BENEFIT_PAY_MERCHANT_COUNTRY,
                Environment.BENEFIT_PAY_MERCHANT_CURRENCY,
                Environment.BENEFIT_PAY_MCC,
                Environment.BENEFIT_PAY_MERCHANT_NAME,
                Environment.BENEFIT_PAY_MERCHANT_CITY,
                new CheckoutListener() {
                    @Override
                    public void onTransactionSuccess(Transaction transaction) {
                        onPaymentWithBenefitPaySucceeded(transaction.getReferenceNumber());
                    }
                    @Override
                    public void onTransactionFail(Transaction transaction) {
                        onPaymentWithBenefitPayFailed(transaction.getReferenceNumber(), transaction.getTransactionMessage());
                    }
                });

    }

    /**
     * Picks the amount, the first line's amount string for RECHARGE_SINGLE and the total for other
     * sources, then starts the SAMSUNG_PAY flow. Any exception, such as an empty payments list or
     * an amount that is not a decimal, hides progress and shows the generic error.
     */
    protected void onSamsungPay() {

        //display progress
        displayProgress();

        try {
            //get amount
            if(source.equals(Source.RECHARGE_SINGLE))
                amountForSamsungPay = new BigDecimal(payments.get(0).getAmount());
            else
                amountForSamsungPay = totalAmountToBePaid;

            openSamsungPay(ActivityPaymentMethod.this,
                    amountForSamsungPay.doubleValue());

        } catch (Exception e) {

            //hide progress
            hideProgress();

            //display error message
            displayErrorDialog(R.string.err_generic);
        }
    }

    /**
     * Hands the amount to ControllerSamsungPay with two callbacks: one submits the payment
     * credential to the backend and checks the reply, and the other reports the outcome.
     */
    protected void openSamsungPay(final Context context, final double amount) {
        ControllerSamsungPay.getInstance().startSamsungPay(context, amount,
                new ControllerSamsungPay.ISamsungPaySubmit() {
                    @Override
                    public DataResult submitPayment(String paymentCredential, String amount) {
                        return submitSamsungPay(paymentCredential, amount);
                    }

                    @Override
                    public boolean checkResult(DataResult result) {
                        // checkDataResultError gets PaymentStatusResult as the expected data and
                        // ActivityPaymentUnsuccessful with request code 2062.
                        return checkDataResultError(result, ParseProvider.PaymentStatusResult.class, ActivityPaymentUnsuccessful.class, 2062);
                    }

                }, new ControllerSamsungPay.ISamsungPay<ParseProvider.PaymentStatusResult>() {
                    // A recoverable error only hides progress, leaving the screen ready for
                    // another attempt.
                    @Override
                    public void onRecoverableError() {
                        //hide progress
                        hideProgress();

                    }
                    @Override
                    public void onError(final DataResult result) {
                        //hide progress
                        hideProgress();

                        //check result
                        checkDataResultError(result);
                    }
                    // onDone opens the confirmation directly from the status result, with no
                    // separate status lookup.
                    @Override
                    public void onDone(final ParseProvider.PaymentStatusResult paymentStatusResult) {
                        //hide progress
                        hideProgress();

                        //show payment confirmation page
                        openBillConfirmation(paymentStatusResult);
                    }
                });
    }

    /**
     * Called from the controller's submit callback with the credential and the amount as a string.
     * It uses the same single and multiple msisdn rules as onPayBill; bills go to the nudge-aware
     * endpoint and every other source to the recharge endpoint.
     */
    protected DataResult submitSamsungPay(final String paymentCredential, final String amount) {
        //submit samsung payment to backend
        DataResult submitResult;

        //get source value
        final String source = this.source.equals(Source.BILL_MULTIPLE)
                || this.source.equals(Source.RECHARGE_MULTIPLE) ? "multiple" : "single";
        //get msisdn
        final String msisdn;
        final String msisdns;
        if (!this.source.equals(Source.BILL_MULTIPLE) && !this.source.equals(Source.RECHARGE_MULTIPLE)) {
            msisdn = payments.get(0).getMsisdns().get(0);
            msisdns = null;
        } else {
            msisdn = null;
            msisdns = getMultipleMsisdnsJsonString();
        }

        //submit samsung payment to backend
        if (this.source.equals(Source.BILL_SINGLE) || this.source.equals(Source.BILL_MULTIPLE))
            submitResult = DataAccess.getInstance().submitSamsungPay(nudgeType, planPartCode, contractPartCode,
                    source, msisdn, msisdns, amount, "YOUR_SAMSUNG_PAY_MERCHANT_ID", paymentCredential, true);
        else
            submitResult = DataAccess.getInstance().submitSamsungPayRecharge(source, msisdn, msisdns, amount, "YOUR_SAMSUNG_PAY_MERCHANT_ID", paymentCredential, true);

        //return result
        return submitResult;
    }

    /**
     * Adds savecc and autopay to the failed payment's params, changing the map in place, and asks
     * the server for the final status before showing ActivityPaymentUnsuccessful. savecc is sent
     * only for methods other than SAVED, and autopay only for bills.
     */
    protected void onPaymentFailed(final HashMap<String,String> params) {
        //display progress
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);

        //add params
        if(selectedPaymentMethod.getType() != PaymentMethod.Type.SAVED)
            params.put("savecc", savePaymentMethod?"1":"0");
        if(source.equals(Source.BILL_MULTIPLE) || source.equals(Source.BILL_SINGLE))
            params.put("autopay", autopayPaymentMethod?"1":"0");

        //get payment status
        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().getPaymentStatus(nudgeType, planPartCode, contractPartCode, params, true);
            handler.post(() -> {
                //hide progress
                findViewById(R.id.clProgress).setVisibility(View.GONE);
                findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

                //preprocess result
                if (preProcessResult(result))
                    return;


                // translateStatusCode returns a string resource id when it knows the code; a
                // positive id replaces the server description with the local text.
                int statusCode = Environment.translateStatusCode(params.get("statusCode"));
                if(statusCode>0){
                    params.remove("statusDescription");
                    params.put("statusDescription", getString(statusCode));
                }

                Intent intent = new Intent(this, ActivityPaymentUnsuccessful.class);
                // If the lookup failed, the error text is chosen in this order: a non-empty
                // statusDescription, the API error body, then the result message. If it succeeded,
                // the whole params map goes to the screen instead.
                if (result.failed()) {
                    //display error message
                    if(params.containsKey("statusDescription") && params.get("statusDescription") != null && !params.get("statusDescription").isEmpty())
                        intent.putExtra("ERROR", params.get("statusDescription"));
                    else if (result.failedWithApiError())
                        intent.putExtra("ERROR", result.getApiError().errorBody);
                    else
                        intent.putExtra("ERROR", result.getMessage());
                    startActivityForResult(intent, 2062);
                } else {
                    intent.putExtra("PARAMS", params);
                    startActivityForResult(intent, 2062);
                }
            });
        }).start();
    }

    /**
     * Adds the same params as onPaymentFailed, then opens a confirmation. Only a valid
     * PaymentStatusResult gives the full confirmation. A failed lookup or unexpected data still
     * opens the fallback confirmation marked pending, with the transactionId from params or "-".
     */
    protected void onPaymentSucceeded(final HashMap<String,String> params) {
        //display progress
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);

        //add params
        if(selectedPaymentMethod.getType() != PaymentMethod.Type.SAVED)
            params.put("savecc", savePaymentMethod?"1":"0");
        if(source.equals(Source.BILL_MULTIPLE) || source.equals(Source.BILL_SINGLE))
            params.put("autopay", autopayPaymentMethod?"1":"0");

        //get payment status
        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().getPaymentStatus(nudgeType, planPartCode, contractPartCode, params, true);
            handler.post(() -> {
                //hide progress
                findViewById(R.id.clProgress).setVisibility(View.GONE);
                findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

                //preprocess result
                if (preProcessResult(result))
                    return;

                //payment status could not be retrieved
                if (result.failed()) {
                    //open confirmation
                    String transacctionId = params.containsKey("transactionId")?params.get("transactionId"):"-";
                    String paymentDetailsDate=null, paymentDetailsTime=null;
                    // paymentPostDate is split at its first "+": the text before it becomes the
                    // date, and the text from the "+" onward becomes the time. For example, "D+T"
                    // gives date "D" and time "+T"; without a "+", the whole value is the date and
                    // the time is empty.
                    if(params.containsKey("paymentPostDate") && params.get("paymentPostDate") != null){
                        if(params.get("paymentPostDate").contains("+"))
                            paymentDetailsDate = params.get("paymentPostDate").substring(0, params.get("paymentPostDate").indexOf("+"));
                        else
                            paymentDetailsDate = params.get("paymentPostDate");
                        if(params.get("paymentPostDate").contains("+"))
                            paymentDetailsTime = params.get("paymentPostDate").substring(params.get("paymentPostDate").indexOf("+"));
                        else
                            paymentDetailsTime = "";
                    }
                    openBillConfirmation(transacctionId, true, paymentDetailsDate==null?"":paymentDetailsDate, paymentDetailsTime==null?"":paymentDetailsTime);

                } else if (result.hasValidData(ParseProvider.PaymentStatusResult.class)) {
                    openBillConfirmation((ParseProvider.PaymentStatusResult) result.getData());

                } else {
                    // Same split and fallbacks as the failed-lookup branch above.
                    String paymentDetailsDate=null, paymentDetailsTime=null;
                    if(params.containsKey("paymentPostDate") && params.get("paymentPostDate") != null){
                        if(params.get("paymentPostDate").contains("+"))
                            paymentDetailsDate = params.get("paymentPostDate").substring(0, params.get("paymentPostDate").indexOf("+"));
                        else
                            paymentDetailsDate = params.get("paymentPostDate");
                        if(params.get("paymentPostDate").contains("+"))
                            paymentDetailsTime = params.get("paymentPostDate").substring(params.get("paymentPostDate").indexOf("+"));
                        else
                            paymentDetailsTime = "";
                    }
                    //open confirmation
                    String transacctionId = params.containsKey("transactionId")?params.get("transactionId"):"-";
                    openBillConfirmation(transacctionId, true, paymentDetailsDate==null?"":paymentDetailsDate, paymentDetailsTime==null?"":paymentDetailsTime);

                }
            });
        }).start();
    }

    /**
     * Checks a wallet transaction with the server after the checkout reported a failure. A failed
     * or invalid lookup shows ActivityPaymentUnsuccessful, preferring the checkout's message, then
     * the API error body, then a non-empty result message. A valid result with transactionSuccess
     * 2 also shows the unsuccessful screen; any other value opens the confirmation.
     */
    protected void onPaymentWithBenefitPayFailed(String transactionId, String message) {
        //display progress
        displayProgress();

        //get payment status
        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().getBenefitPayPaymentStatus(nudgeType, transactionId, true);
            handler.post(() -> {
                //hide progress
                hideProgress();

                //preprocess result
                if (preProcessResult(result))
                    return;

                Intent intent = new Intent(this, ActivityPaymentUnsuccessful.class);
                if (result.failed() || !result.hasValidData(ParseProvider.PaymentStatusResult.class)) {
                    //display error message
                    if(message!=null && !message.isEmpty())
                        intent.putExtra("ERROR", message);
                    else if (result.failedWithApiError())
                        intent.putExtra("ERROR", result.getApiError().errorBody);
                    else if(result.getMessage()!=null && !result.getMessage().isEmpty())
                        intent.putExtra("ERROR", result.getMessage());
                    startActivityForResult(intent, 2062);
                } else {
                    ParseProvider.PaymentStatusResult data = (ParseProvider.PaymentStatusResult) result.getData();
                    // A missing transaction id is filled with the one from the checkout, so the
                    // next screen always gets an id.
                    if(data.transactionID == null)
                        data.transactionID = transactionId;

                    if(data.transactionSuccess == 2){
                        if(message!=null && !message.isEmpty())
                            intent.putExtra("ERROR", message);
                        startActivityForResult(intent, 2062);
                    }
                    else {
                        openBillConfirmation(data);
                    }
                }
            });
        }).start();
    }

    /**
     * Confirms a wallet success with the server, and a valid status opens the full confirmation.
     * If the lookup fails, a transaction error opens ActivityPaymentUnsuccessful. Any other
     * failure opens the fallback confirmation marked pending, stamped with the current time in the
     * patterns dd-MMM-yyyy and h:mm a.
     */
    protected void onPaymentWithBenefitPaySucceeded(String transactionId) {
        //display progress
        displayProgress();

        //get payment status
        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().getBenefitPayPaymentStatus(nudgeType, transactionId, true);
            handler.post(() -> {
                //hide progress
                hideProgress();

                if (result.failed() || !result.hasValidData(ParseProvider.PaymentStatusResult.class)) {
                    if(result.isTransactionError()) {
                        //display error message
                        Intent intent = new Intent(this, ActivityPaymentUnsuccessful.class);
                        if (result.failedWithApiError())
                            intent.putExtra("ERROR", result.getApiError().errorBody);
                        else if(result.getMessage()!=null && !result.getMessage().isEmpty())
                            intent.putExtra("ERROR", result.getMessage());
                        startActivityForResult(intent, 2062);
                    } else {
                        openBillConfirmation(transactionId, true, Environment.getDateTimeForPayment(new Date().getTime(), "dd-MMM-yyyy"),
                                Environment.getDateTimeForPayment(new Date().getTime(), "h:mm a"));
                    }
                } else {
                    // A missing transaction id is filled with the checkout's reference number
                    // before the confirmation opens.
                    ParseProvider.PaymentStatusResult data = (ParseProvider.PaymentStatusResult) result.getData();
                    if(data.transactionID == null)
                        data.transactionID = transactionId;
                    openBillConfirmation(data);
                }

            });
        }).start();
    }
}
