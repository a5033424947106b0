/*
 * Shows a summary screen where the user confirms an AutoPay amount and payment method, then
 * activates or updates AutoPay through the payment base class. The account and method list either
 * arrive as intent extras or are fetched in the background and matched by line number. Once they
 * are present, the screen is built in a fixed order: initialize, disableButtonCta, showContent,
 * then showPaymentMethods. The call-to-action button is usable only while the displayed amount
 * parses above zero. The activation result leads to a success screen, a card web view, or the
 * unsuccessful screen, and these screens report back through onActivityResult.
 */
package com.selnenia.vivabahrain.feature.autopay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityPaymentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.autopay.element.BottomSheetAutoPayEditAmount;
import com.selnenia.vivabahrain.feature.autopay.model.AutoPayAccount;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class ActivityAutoPaySummary extends ActionBarActivityPaymentBase {

    /**
     * Taken from the intent or found by loadAutoPay. Every rendering and submit step reads it, so
     * none of them may run while it is null.
     */
    private AutoPayAccount account;
    /**
     * Saved methods to list; showPaymentMethods always appends a new credit-card option after
     * them.
     */
    private ArrayList<PaymentMethod> paymentMethods;
    private Button btnCta = null;
    /**
     * Stays AUTOPAY unless the intent carries another ordinal. It decides the success-screen
     * source and whether goBackToAutoPay adds the home-refresh flag.
     */
    private Source source = Source.AUTOPAY;
    /**
     * Holds one inflated row per listed method, in display order, so onPaymentMethodSelected can
     * switch every radio icon.
     */
    private final ArrayList<View> paymentMethodsViews = new ArrayList<>();

    /**
     * Passed between screens as an ordinal int, so the declaration order is part of the extra's
     * contract.
     */
    public enum Source {
        AUTOPAY,
        ACCOUNTSUMMARY
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2073 is the request code openBillConfirmation uses for the success screen. Only a reply
        // carrying AUTOPAY=1 finishes this screen; any other reply goes to the base class.
        if (requestCode == 2073) {
            if (data != null && data.getIntExtra("AUTOPAY", 0) == 1) {
                goBackToAutoPay();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate() {
        // Finishes at once unless the Source extra is present and there is either the full pair
        // (method list plus account) or a LINE_NUMBER to load with. Because && binds tighter than
        // ||, having only one of the pair and no line number also finishes.
        if (getIntent() == null
                || !getIntent().hasExtra(Source.class.getSimpleName())
                || (!getIntent().hasExtra("PaymentMethodLIST") || !getIntent().hasExtra("AutoPayAccount")) && !getIntent().hasExtra("LINE_NUMBER")) {
            finish();
            return;
        }

        Toolbar ToolBar = findViewById(R.id.toolbar);
        setSupportActionBar(ToolBar);
        setToolbarTitle(R.string.autopay_setup, true);

        btnCta = findViewById(R.id.btn1);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ToolBar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        // The extra must be 0 or 1; a missing extra defaults to 0, which is AUTOPAY.
        source = Source.values()[getIntent().getIntExtra(Source.class.getSimpleName(), 0)];
        paymentMethods = getIntent().getParcelableArrayListExtra("PaymentMethodLIST");
        account = getIntent().getParcelableExtra("AutoPayAccount");

        // With no account in the intent, rendering waits until loadAutoPay has fetched and matched
        // one.
        if (account == null) {
            loadAutoPay(getIntent().getStringExtra("LINE_NUMBER"));
            return;
        }
        // initialize attaches a click listener and disableButtonCta removes it again. showContent
        // then re-enables the button only for a positive amount, and showPaymentMethods checks the
        // amount once more after selecting a method.
        initialize();
        disableButtonCta();
        showContent();
        showPaymentMethods();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_autopay_summary;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void goBackHomeAndRefresh() {
        // Uses an anonymous Intent subclass with an instance initializer to set the extra inline.
        finishWithIntent(new Intent() {{
            putExtra("GOBACKHOMEANDREFRESH", 1);
        }});
    }

    @Override
    protected DataResult submitSamsungPay(String paymentCredential, String amount) {
        // AutoPay setup does not take this wallet path, so it always reports NOTFOUND.
        return new DataResult(DataResult.DATACODE.NOTFOUND);
    }

    private void goBackToAutoPay() {
        finishWithIntent(new Intent() {{
            putExtra("AUTOPAY", 1);
            putExtra("REFRESH", 1);
            // Only a screen opened from the account summary also asks for a home refresh.
            if (source.equals(Source.ACCOUNTSUMMARY)) {
                putExtra("GOHOMEANDREFRESH", 1);
            }
        }});
    }

    private void initialize() {
        // An account that already has AutoPay enabled gets the update label and action; otherwise
        // it gets activate.
        btnCta.setText(account.isEnabled() ? R.string.autopay_summary_update : R.string.autopay_summary_activate);
        btnCta.setOnClickListener(account.isEnabled() ? clickListenerUpdate : clickListenerActivate);
        findViewById(R.id.llPaymentViewDetails).setOnClickListener(clickListenerEditAmount);
    }

    private void showContent() {
        ((TextView)findViewById(R.id.txtAmountPayableValue)).setText(Environment.formatBigDecimal(account.getDefaultAmount()).toString());
        checkAmountValidity();
    }

    /**
     * Check payable value greater than zero or not and enables or disables button
     */
    private void checkAmountValidity() {
        // Text that is empty or does not parse as a plain decimal counts as zero. For example,
        // "5.000" enables the button, while "" or "0" disables it.
        String amount = ((TextView)findViewById(R.id.txtAmountPayableValue)).getText().toString();
        BigDecimal amountv = BigDecimal.ZERO;
        if (amount.length() > 0) {
            try {
                amountv = new BigDecimal(amount);
            } catch (Exception e) {
            }
        }
        if (amountv.compareTo(BigDecimal.ZERO) > 0) {
            enableButtonCta();
        } else {
            disableButtonCta();
        }
    }

    private void showPaymentMethods() {
        LinearLayout paymentMethodsRoot = findViewById(R.id.llPaymentMethods);
        // Rebuilds from scratch so a repeated call, as after loadAutoPay, leaves no duplicate
        // rows.
        paymentMethodsRoot.removeAllViews();
        paymentMethodsViews.clear();
        boolean selected = false;
        for (PaymentMethod paymentMethod : paymentMethods) {
            View paymentMethodView = getPaymentMethodView(paymentMethod);
            paymentMethodsRoot.addView(paymentMethodView);
            paymentMethodsViews.add(paymentMethodView);
            // Each row is added to paymentMethodsViews before the simulated click, so the radio
            // loop can reach it. With the list [SAVED A, SAVED B], A is selected and B is not.
            if (paymentMethod.getType().equals(PaymentMethod.Type.SAVED) && !selected) {
                clickListenerPaymentMethod.onClick(paymentMethodView.findViewById(R.id.llPaymentMethodCard));
                selected = true;
            }
        }
        // The new-card option is always the last row. It is selected only when the list has no
        // SAVED method, for example an empty list.
        View paymentMethodView = getPaymentMethodView(new PaymentMethod(PaymentMethod.Type.CREDIT));
        paymentMethodsRoot.addView(paymentMethodView);
        paymentMethodsViews.add(paymentMethodView);

        if (!selected) {
            clickListenerPaymentMethod.onClick(paymentMethodView.findViewById(R.id.llPaymentMethodCard));
        }
    }

    private void loadAutoPay(String msisdn) {
        ((SkeletonLayout) findViewById(R.id.skeletonPaymentHeader)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonPayment)).showSkeleton();
        findViewById(R.id.txtAmountPayableValueUnit).setVisibility(View.GONE);
        findViewById(R.id.txtAmountPayableValue).setVisibility(View.GONE);
        disableButtonCta();

        // The network call runs off the main thread; handler.post moves result handling back to it
        // before any view is touched.
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().getAutoPay(true, true);
            handler.post(() -> {
                // A true return means the base class has already handled the result.
                if (preProcessResult(result)) {
                    return;
                }

                // Each error branch returns with the skeletons still showing, so no partial
                // content is ever revealed.
                if (result.failed()) {
                    if (result.failedWithApiError()) {
                        displayApiError(result.getApiError());
                    } else {
                        displayErrorDialog(result);
                    }
                    return;
                }

                if (!result.hasValidData(ParseProvider.AutoPayResult.class)) {
                    // TODO : If no data received, show default error
                    displayErrorDialog(R.string.err_generic);
                    return;
                }

                ParseProvider.AutoPayResult data = (ParseProvider.AutoPayResult) result.getData();
                // The account is chosen by matching the intent's line number; the method list
                // comes from the same response.
                account = findAutoPayAccount(data, msisdn);
                paymentMethods = data.paymentMethods;

                if (account == null) {
                    // TODO : Instead of throwing error here, handle in a better way
                    displayErrorDialog(R.string.err_generic);
                    return;
                }

                ((SkeletonLayout) findViewById(R.id.skeletonPaymentHeader)).showOriginal();
                ((SkeletonLayout) findViewById(R.id.skeletonPayment)).showOriginal();
                findViewById(R.id.txtAmountPayableValueUnit).setVisibility(View.VISIBLE);
                findViewById(R.id.txtAmountPayableValue).setVisibility(View.VISIBLE);
                initialize();
                disableButtonCta();
                showContent();
                showPaymentMethods();
            });
        }).start();
    }

    private AutoPayAccount findAutoPayAccount(ParseProvider.AutoPayResult data, String msisdn) {
        // Returns the first account whose matchMSISDN accepts the number, or null if none does,
        // for example when the list is empty.
        for (AutoPayAccount account : data.accounts) {
            if (account.matchMSISDN(msisdn)) {
                return account;
            }
        }
        return null;
    }

    private View getPaymentMethodView(PaymentMethod paymentMethod) {
        // Inflates without a parent; the caller adds the row to llPaymentMethods itself.
        View vwPaymentMethod = getLayoutInflater().inflate(R.layout.item_bill_payment_method, null);
        // The PaymentMethod is stored as the card's tag, which is how onPaymentMethodSelected
        // knows which method was picked.
        vwPaymentMethod.findViewById(R.id.llPaymentMethodCard).setTag(paymentMethod);
        vwPaymentMethod.findViewById(R.id.llPaymentMethodCard).setOnClickListener(clickListenerPaymentMethod);
        vwPaymentMethod.findViewById(R.id.clPaymentMethodSave).setVisibility(View.GONE);
        ((ConstraintLayout.LayoutParams) vwPaymentMethod.findViewById(R.id.llSeperatorPaymentLine).getLayoutParams()).topMargin = 0;
        vwPaymentMethod.findViewById(R.id.ivPaymentMethod).setVisibility(View.GONE);

        if (paymentMethod.getType() == PaymentMethod.Type.SAVED) {
            int resID = paymentMethod.getCardResID();
            // A card image appears only for a SAVED method whose resource id is not -1; every
            // other row keeps its icon hidden.
            if (resID != -1) {
                vwPaymentMethod.findViewById(R.id.ivPaymentMethod).setVisibility(View.VISIBLE);
                ((ImageView)vwPaymentMethod.findViewById(R.id.ivPaymentMethod)).setImageResource(resID);
            }
        }

        switch (paymentMethod.getType()) {
            case CREDIT:
                ((TextView)vwPaymentMethod.findViewById(R.id.txtPaymentMethod)).setText(R.string.autopay_summary_creditcard);
                break;
            case SAVED:
                ((TextView)vwPaymentMethod.findViewById(R.id.txtPaymentMethod)).setText("XXXX-" + paymentMethod.getLastFourDigit());
                break;
        }

        return vwPaymentMethod;
    }

    /**
     * Update payment action button to make it active
     */
    private void enableButtonCta() {
        btnCta.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnCta.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        // Puts back the listener that disableButtonCta removed, again chosen by whether AutoPay is
        // already enabled.
        btnCta.setOnClickListener(account.isEnabled() ? clickListenerUpdate : clickListenerActivate);
    }

    /**
     * Update payment action button to make it inactive
     */
    private void disableButtonCta() {
        btnCta.setBackgroundResource(R.drawable.button_disabled);
        btnCta.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        // With no listener, taps on the disabled button do nothing, whatever it looks like.
        btnCta.setOnClickListener(null);
    }

    private void activateAutoPay(String paymentMethodType, String msisdn, String amount, String paymentMethodId, String paymentSavedLastFourDigit) {
        // The loading overlay covers the screen until the posted handler hides it, whatever the
        // outcome.
        displayLoading();

        new Thread(() -> {
            DataResult result = DataAccess.getInstance().activateAutoPay(
                    paymentMethodType,
                    msisdn,
                    amount,
                    paymentMethodId,
                    paymentSavedLastFourDigit,
                    true
            );

            handler.post(() -> {
                hideLoading();

                if (preProcessResult(result)) {
                    return;
                }

                // Anything that is not a valid saved-card or new-card result is treated as a
                // failure. The unsuccessful screen gets the API error's title and body when there
                // is one, otherwise the result message, and uses request 2070.
                if (result.failed() || !(result.hasValidData(ParseProvider.PaymentNewCardResult.class) || result.hasValidData(ParseProvider.PaymentSavedCardResult.class))) {
                    Intent intent = new Intent(this, ActivityAutoPayUnsuccessful.class);
                    if (result.failedWithApiError()) {
                        intent.putExtra("ERROR_TITLE", result.getApiError().errorTitle);
                        intent.putExtra("ERROR", result.getApiError().errorBody);
                    } else {
                        intent.putExtra("ERROR", result.getMessage());
                    }
                    startActivityForResult(intent, 2070);
                    return;
                } else {
                    if (result.hasValidData(ParseProvider.PaymentSavedCardResult.class)) {
                        // A saved-card result needs no further payment step, so the success screen
                        // opens straight away without status data.
                        openBillConfirmation(null, null);
                    } else if (result.hasValidData(ParseProvider.PaymentNewCardResult.class)) {
                        ParseProvider.PaymentNewCardResult data = (ParseProvider.PaymentNewCardResult) result.getData();
                        // A new card has to be entered through the payment web form; its redirect
                        // and cancel URLs are handled by the base class.
                        openPaymentWebView(data.paymentForm, data.redirectUrl, data.cancelUrl);
                    }
                }
            });
        }).start();
    }

    @Override
    protected void displayLoading() {
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
    }

    @Override
    protected Class<?> getPaymentFailedActivityClassOf() {
        return ActivityAutoPayUnsuccessful.class;
    }

    @Override
    protected Class<?> getPaymentStatusResultClassOf() {
        return ParseProvider.AutoPayStatusResult.class;
    }

    @Override
    protected boolean isAutopayPaymentMethod() {
        return true;
    }

    @Override
    protected boolean isSavePaymentMethod() {
        return true;
    }

    @Override
    protected void openBillConfirmation(String merchantReferenceNumber, String billerTransactionId, String paymentFor) {
        /* no-op */
    }

    @Override
    protected void openBillConfirmation(Object statusData, HashMap<String, String> paymentStatusInfo) {
        Intent intent = new Intent(this, ActivityAutoPaySuccess.class);
        // Converts this screen's Source into the success screen's own enum and sends it as an
        // ordinal.
        intent.putExtra(ActivityAutoPaySuccess.Source.class.getSimpleName(), (source.equals(Source.AUTOPAY) ? ActivityAutoPaySuccess.Source.AUTOPAY: ActivityAutoPaySuccess.Source.ACCOUNT_SUMMARY).ordinal());
        // A saved method is sent whole. For a new card, the last four digits and card type are
        // read from the payment status info, along with any register-card message and title.
        if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.SAVED)) {
            intent.putExtra("PaymentMethod", selectedPaymentMethod);
        } else {
            intent.putExtra("LFD", paymentStatusInfo.get("cardNumberLastFourDigits"));
            intent.putExtra("CARD_TYPE_CODE", paymentStatusInfo.get("cardTypeCode"));
            if (statusData instanceof ParseProvider.AutoPayStatusResult) {
                ParseProvider.AutoPayStatusResult data = ((ParseProvider.AutoPayStatusResult) statusData);
                intent.putExtra("REGISTER_CC_MESSAGE", data.registerCCMessage);
                intent.putExtra("REGISTER_CC_TITLE", data.registerCCTitle);
            }
        }
        intent.putExtra("AutoPayAccount", account);
        // The amount is read from the display, so an edited amount reaches the success screen.
        intent.putExtra("AMOUNT", ((TextView)findViewById(R.id.txtAmountPayableValue)).getText().toString());
        intent.putExtra("ACTIVATE", 1);
        // Uses request 2073 so that onActivityResult can catch the success screen's AUTOPAY reply.
        startActivityForResult(intent, 2073);
    }

    @Override
    protected DataResult getPaymentStatus(HashMap<String, String> paymentStatusInfo) {
        String amount = ((TextView)findViewById(R.id.txtAmountPayableValue)).getText().toString();
        // Asks for status with the displayed amount and the account's API line number.
        return DataAccess.getInstance().getAutoPayStatus(account.getMsisdnForAPI(), amount, paymentStatusInfo, true);
    }

    @Override
    protected boolean processPaymentStatusFailure(DataResult result, HashMap<String, String> paymentStatusInfo) {
        Intent intent = new Intent(this, ActivityAutoPayUnsuccessful.class);
        // Picks the first available message source: an AutoPay error with status data gives the
        // register-card title and message; otherwise a non-empty statusDescription; otherwise the
        // API error's title and body; otherwise a non-empty result message.
        if (result.isAutoPayError() && result.getData() instanceof ParseProvider.AutoPayStatusResult) {
            ParseProvider.AutoPayStatusResult data = ((ParseProvider.AutoPayStatusResult) result.getData());
            intent.putExtra("REGISTER_CC_MESSAGE", data.registerCCMessage);
            intent.putExtra("REGISTER_CC_TITLE", data.registerCCTitle);
        } else {
            if (paymentStatusInfo.containsKey("statusDescription") && paymentStatusInfo.get("statusDescription") != null && paymentStatusInfo.get("statusDescription").length() > 0) {
                intent.putExtra("ERROR", paymentStatusInfo.get("statusDescription"));
            } else if (result.isApiError()) {
                intent.putExtra("ERROR_TITLE", result.getApiError().errorTitle);
                intent.putExtra("ERROR", result.getApiError().errorBody);
            } else {
                if (result.getMessage() != null && result.getMessage().length() > 0) {
                    intent.putExtra("ERROR", result.getMessage());
                }
            }
        }
        startActivityForResult(intent, 2070);
        // Returns true after starting the unsuccessful screen.
        return true;
    }

    @Override
    protected HashMap<String, String> updatePaymentFailedParams(Object statusData, HashMap<String, String> paymentStatusInfo) {
        // Adds only non-empty register-card fields, writing them into the given map and returning
        // that same map.
        if (statusData instanceof ParseProvider.AutoPayStatusResult) {
            ParseProvider.AutoPayStatusResult data = (ParseProvider.AutoPayStatusResult) statusData;
            if (data.registerCCMessage != null && data.registerCCMessage.length() > 0) {
                paymentStatusInfo.put("registerCCMessage", data.registerCCMessage);
            }

            if (data.registerCCTitle != null && data.registerCCTitle.length() > 0) {
                paymentStatusInfo.put("registerCCTitle", data.registerCCTitle);
            }
        }
        return paymentStatusInfo;
    }

    @Override
    protected int getPaymentFailedRequestCode() {
        // Matches the 2070 used when starting ActivityAutoPayUnsuccessful elsewhere in this class.
        return 2070;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        /* no-op */
    }

    @Override
    protected void onSaveState(Bundle outState) {
        /* no-op */
    }

    /**************************
     * On Click Listeners
     **************************/
    private final View.OnClickListener clickListenerActivate = v -> {
        activateAutoPayClick();
    };

    private final View.OnClickListener clickListenerUpdate = v -> {
        updateAutoPayClick();
    };

    /**
     * Every method row shares this listener, and showPaymentMethods also calls it directly to
     * preselect a row.
     */
    private final View.OnClickListener clickListenerPaymentMethod = this::onPaymentMethodSelected;

    private final View.OnClickListener clickListenerEditAmount = v -> {
        editAmountClick();
    };

    /**************************
     * On Click Event Handlers
     **************************/
    private void editAmountClick() {
        // When the new limit is confirmed, it is stored on the account and showContent redraws the
        // amount and re-checks whether the button is enabled.
        new BottomSheetAutoPayEditAmount(this, account).display(newLimit -> {
            account.setLimit(newLimit);
            showContent();
            Analytics.with(this).track("AP - Edited Amount Confirmed");
        });
        Analytics.with(this).track("AP - Edit Amount Clicked");
        Analytics.with(this).screen("AP - AutoPay Edit Amount");
    }

    private void updateAutoPayClick() {
        String amount = ((TextView)findViewById(R.id.txtAmountPayableValue)).getText().toString();
        // Update and activate send the same request; only activate also records an analytics
        // event.
        activateAutoPay(selectedPaymentMethod.getTypeStr(), account.getMsisdnForAPI(), amount, selectedPaymentMethod.getId(), selectedPaymentMethod.getLastFourDigit());
    }

    private void activateAutoPayClick() {
        String amount = ((TextView)findViewById(R.id.txtAmountPayableValue)).getText().toString();
        activateAutoPay(selectedPaymentMethod.getTypeStr(), account.getMsisdnForAPI(), amount, selectedPaymentMethod.getId(), selectedPaymentMethod.getLastFourDigit());
        Analytics.with(this).track("AP - Activate AutoPay clicked");
    }

    private void onPaymentMethodSelected(View view) {
        // selectedPaymentMethod is the inherited field that the submit handlers and
        // openBillConfirmation read.
        selectedPaymentMethod = (PaymentMethod)view.getTag();

        // reset others to deselect
        for (View v : paymentMethodsViews) {
            ((ImageView)v.findViewById(R.id.ivPaymentMethodOpt)).setImageResource(
                v.findViewById(R.id.llPaymentMethodCard).equals(view) ? R.drawable.ic_icon_pr_radiobutton_on : R.drawable.ic_icon_pr_radiobutton_off
            );
        }

        // Re-checks the amount so the button state follows every selection, including the
        // preselection in showPaymentMethods.
        checkAmountValidity();
    }
}
