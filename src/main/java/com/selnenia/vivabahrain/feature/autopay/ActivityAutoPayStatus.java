/*
 * Shows the current AutoPay settings of one account as four rows (number, limit, payment method
 * and card status) and offers edit and deactivate actions. onCreate finishes unless the source,
 * payment method list and account extras are all present. Edit starts ActivityAutoPaySummary under
 * request 2069. Deactivate calls DataAccess.deactivateAutoPay on a new thread, then through the
 * handler opens ActivityAutoPayUnsuccessful (2070) or ActivityAutoPaySuccess (2073). Results from
 * 2069 and 2073 are passed upward: a home flag finishes toward home, and an AUTOPAY flag finishes
 * back to the AutoPay screen with a refresh flag.
 */
package com.selnenia.vivabahrain.feature.autopay;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.autopay.model.AutoPayAccount;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.segment.analytics.Analytics;

import java.util.ArrayList;

public class ActivityAutoPayStatus extends ActionBarActivityBase {

    /**
     * Passed as an ordinal under the extra key Source. AUTOPAY is ordinal 0, so it is also the
     * default when the extra is absent.
     */
    public enum Source {
        AUTOPAY,
        ACCOUNTSUMMARY
    }

    private enum StatusType {
        NUMBER,
        AMOUNT,
        PAYMENT_METHOD,
        CARD_STATUS
    }

    private AutoPayAccount account;
    private Button btnEdit = null;
    private Button btnDeactivate = null;
    private Source source = Source.AUTOPAY;

    /**
     * Kept only to hand on to the edit screen; no row here reads it.
     */
    private ArrayList<PaymentMethod> paymentMethods;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 2069 is the edit screen and 2073 the success screen. The failure screen's 2070 and any
        // other code go straight to the base class.
        if (requestCode == 2069 || requestCode == 2073) {

            if (data != null && data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                goBackHomeAndRefresh();
            } else if (data != null && data.getIntExtra("AUTOPAY", 0) == 1) {
                // The AUTOPAY flag set by ActivityAutoPaySuccess becomes this screen's own result,
                // with REFRESH added.
                goBackToAutoPay();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }

            // Returning here stops the base handler from running a second time for these codes.
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_autopay_status;
    }

    @Override
    protected void onCreate() {
        // ActivityAutoPaySummary.Source and this class's Source share the simple name Source, so
        // this check and the ordinal read below use the same key.
        if (getIntent() == null || !getIntent().hasExtra(ActivityAutoPaySummary.Source.class.getSimpleName()) || !getIntent().hasExtra("PaymentMethodLIST") || !getIntent().hasExtra("AutoPayAccount")) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(R.string.autopay_status, true);

        btnEdit = findViewById(R.id.btnEdit);
        btnDeactivate = findViewById(R.id.btnDeactivate);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        // The ordinal indexes values(), so 1 gives ACCOUNTSUMMARY. A value outside 0 to 1 throws
        // ArrayIndexOutOfBoundsException.
        source = Source.values()[getIntent().getIntExtra(Source.class.getSimpleName(), 0)];
        paymentMethods = getIntent().getParcelableArrayListExtra("PaymentMethodLIST");
        account = getIntent().getParcelableExtra("AutoPayAccount");

        initialize();
        showContent();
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
        Intent data = new Intent();
        data.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(data);
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    private void initialize() {
        btnEdit.setOnClickListener(clickListenerEdit);
        btnDeactivate.setOnClickListener(clickListenerDeactivate);
    }

    /**
     * Finishes with both REFRESH and AUTOPAY set to 1, matching the flag this screen itself relays
     * from the success screen.
     */
    private void goBackToAutoPay() {
        Intent data = new Intent();
        data.putExtra("REFRESH", 1);
        data.putExtra("AUTOPAY", 1);
        finishWithIntent(data);
    }

    private void showContent() {

        LinearLayout llStatus = findViewById(R.id.llStatus);

        llStatus.removeAllViews();
        llStatus.addView(getStatusView(StatusType.NUMBER));
        llStatus.addView(getStatusView(StatusType.AMOUNT));
        llStatus.addView(getStatusView(StatusType.PAYMENT_METHOD));
        llStatus.addView(getStatusView(StatusType.CARD_STATUS));
    }

    private View getStatusView(StatusType statusType) {

        View view = getLayoutInflater().inflate(R.layout.item_autopay_status, null);

        View ivPaymentMethod = view.findViewById(R.id.ivAutoPayPaymentMethod);
        ivPaymentMethod.setVisibility(View.INVISIBLE);

        switch (statusType) {
            case AMOUNT:
                ((TextView) view.findViewById(R.id.txtAutoPayStatus)).setText(R.string.autopay_status_amount);
                ((TextView) view.findViewById(R.id.txtAutoPayStatusValue)).setText("BHD " + Environment.formatBigDecimal(account.getLimit()).toString());
                break;
            case PAYMENT_METHOD:
                ((TextView) view.findViewById(R.id.txtAutoPayStatus)).setText(R.string.autopay_status_paymentmethod);
                // Card type and last four digits come from the account itself, not from the
                // payment method list.
                int cardResId = PaymentMethod.getCardIconResID(account.getCardType());
                if (cardResId > 0) {
                    view.findViewById(R.id.ivAutoPayPaymentMethod).setVisibility(View.VISIBLE);
                    ((ImageView) view.findViewById(R.id.ivAutoPayPaymentMethod)).setImageResource(cardResId);
                }
                ((TextView) view.findViewById(R.id.txtAutoPayStatusValue)).setText("XXXX-" + account.getLastFourDigits());
                break;
            case CARD_STATUS:
                ((TextView) view.findViewById(R.id.txtAutoPayStatus)).setText(R.string.autopay_status_card);

                // A null status, or one of two characters or fewer, leaves the value text and
                // colour as the layout sets them. A longer one is capitalised, so ACTIVE shows as
                // Active, and is coloured from getStatusColor, which Color.parseColor must be able
                // to parse or it throws IllegalArgumentException.
                if (account.getCardStatus() != null && account.getCardStatus().length() > 2) {
                    String cardStatus = account.getCardStatus().substring(0, 1).toUpperCase() + account.getCardStatus().substring(1).toLowerCase();
                    ((TextView) view.findViewById(R.id.txtAutoPayStatusValue)).setText(cardStatus);
                    ((TextView) view.findViewById(R.id.txtAutoPayStatusValue)).setTextColor(Color.parseColor(account.getStatusColor()));
                }
                break;
            case NUMBER:
            default:

                ((TextView) view.findViewById(R.id.txtAutoPayStatus)).setText(R.string.autopay_status_number);
                ((TextView) view.findViewById(R.id.txtAutoPayStatusValue)).setText(account.getMsisdnForDisplay());
                break;

        }

        return view;
    }

    /**
     * Covers the screen with the progress overlay during the deactivation call; hideLoading sets
     * both views back to GONE.
     */
    protected void displayLoading() {
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
    }

    private final View.OnClickListener clickListenerEdit = v -> editClick();

    private final View.OnClickListener clickListenerDeactivate = v -> deactivateClick();

    private void editClick() {

        // Opens the summary screen with the same list and account and the AUTOPAY source. Its
        // result comes back through onActivityResult under 2069.
        Intent intent = new Intent(ActivityAutoPayStatus.this, ActivityAutoPaySummary.class);
        intent.putParcelableArrayListExtra("PaymentMethodLIST", paymentMethods);
        intent.putExtra("AutoPayAccount", account);
        intent.putExtra(ActivityAutoPaySummary.Source.class.getSimpleName(), ActivityAutoPaySummary.Source.AUTOPAY.ordinal());
        startActivityForResult(intent, 2069);

        Analytics.with(this).track("AP - Edit AutoPay Clicked");
    }

    private void deactivateClick() {

        displayLoading();
        // The deactivate request runs on a new thread. All view work after it is posted through
        // the base class's handler.
        new Thread(() -> {

            DataResult result = DataAccess.getInstance().deactivateAutoPay(account.getMsisdnForAPI(), account.getCcid(), account.getLastFourDigits(), true);

            handler.post(() -> {
                hideLoading();
                // When preProcessResult returns true the result counts as already handled, so no
                // further screen is opened.
                if (preProcessResult(result)) return;
                if (result.failed()) {
                    Intent intent = new Intent(ActivityAutoPayStatus.this, ActivityAutoPayUnsuccessful.class);
                    // The error text is the message when one exists, otherwise the API error body.
                    // The last branch can only pass the null message.
                    if (result.getMessage() != null) {
                        intent.putExtra("ERROR", result.getMessage());
                    } else if (result.failedWithApiError()) {
                        intent.putExtra("ERROR", result.getApiError().errorBody);
                    } else {
                        intent.putExtra("ERROR", result.getMessage());
                    }
                    startActivityForResult(intent, 2070);
                } else {
                    Intent intent = new Intent(ActivityAutoPayStatus.this, ActivityAutoPaySuccess.class);
                    // ACTIVATE 0 makes the success screen show the deactivation text and navigate
                    // back after its delay, instead of opening an order summary.
                    intent.putExtra("ACTIVATE", 0);
                    intent.putExtra("MESSAGE", result.getMessage());

                    // Maps this screen's Source onto the success screen's enum: ACCOUNTSUMMARY
                    // becomes ACCOUNT_SUMMARY, and anything else becomes AUTOPAY.
                    intent.putExtra(ActivityAutoPaySuccess.Source.class.getSimpleName(), source.equals(Source.AUTOPAY) ? ActivityAutoPaySuccess.Source.AUTOPAY.ordinal() : ActivityAutoPaySuccess.Source.ACCOUNT_SUMMARY.ordinal());

                    startActivityForResult(intent, 2073);

                    // The deactivate event is tracked only on success, after the success screen
                    // has been started.
                    Analytics.with(this).track("AP - Deactivate AutoPay clicked");
                }
            });
        }).start();
    }

}
