/*
 * Renders the confirmation receipt shown after a bill payment, prepaid recharge or package add-on
 * purchase, and routes the user onward from it. onCreate reads every Intent extra into fields
 * first, then showBillInfo builds the summary rows from those fields, and the source decides which
 * extra sections load. Network work (device offers, add-on activation, emailing the receipt) runs
 * on a plain Thread and posts back to the main thread before touching views. The Home and Make
 * Another Payment paths may show an auto-pay or auto-recharge bottom sheet. Flags it sets make
 * onResume finish the activity after the launched screen returns; onSaveState keeps those flags.
 */
package com.selnenia.vivabahrain.feature.payment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.selnenia.vivabahrain.ActivitySTCWebView;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.EshopDevice;
import com.selnenia.vivabahrain.data.adapters.AdapterEshopDevices;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.engagementfw.controller.ControllerDigitalEngagement;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementData;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementPopup;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementSpin;
import com.selnenia.vivabahrain.feature.engagementfw.ui.SheetPopup;
import com.selnenia.vivabahrain.feature.orders.element.BottomSheetContact;
import com.selnenia.vivabahrain.feature.payment.element.BottomSheetAutoPayAutoRecharge;
import com.selnenia.vivabahrain.feature.payment.element.BottomSheetOnboardingAutoPayAutoRecharge;
import com.selnenia.vivabahrain.feature.payment.model.PaymentRecipient;
import com.selnenia.vivabahrain.feature.recharge.adapter.GuestPlansAdapter;
import com.selnenia.vivabahrain.feature.recharge.model.GuestPlan;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.selnenia.vivabahrain.lib.ViewPagerWrapContent;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityPaymentRechargeConfirmation extends ActionBarActivityBase implements ControllerDigitalEngagement.IDigitalEngagementListener {
    /**
     * Travels in the Intent as an int ordinal under the enum's simple name, and onCreate indexes
     * values() with it. Reordering or inserting constants changes which source an existing
     * caller's number selects.
     */
    public enum Source {
        RECHARGE_SINGLE,
        RECHARGE_MULTIPLE,
        BILL_SINGLE,
        BILL_MULTIPLE,
        MY_PACKAGE_RECHARGE
    }

    /**
     * Overwritten in onCreate; the default only matters before that runs.
     */
    private Source source = Source.BILL_SINGLE;

    private boolean isPayTerminatedLines = false;

    private String email = null;

    private boolean hasPaymentDetails = false;
    private String paymentDetailsDate = null;
    private String paymentDetailsServiceType = null;
    private String paymentDetailsSubChannel = null;
    private String paymentDetailsTime = null;
    /**
     * -1 matches the getDoubleExtra default, so it reads -1 when the extra was never sent; it is
     * formatted into the amount row and sent as total_amount in the receipt JSON.
     */
    private double paymentDetailsTotalAmount = -1;
    private String paymentDetailsType = null;
    /**
     * Null when the caller sent no list. showBillInfo checks for null and empty;
     * getPaymentDetailsObject loops over it directly.
     */
    private ArrayList<PaymentRecipient> paymentDetailsRecipients = null;
    private String registerCCMessage = null;
    private String transactionID = null;
    private boolean isBusiness = false;

    /**
     * Set by showBillInfo from the PENDINGTRANSACTION extra; when true the header shows the
     * pending texts instead of the success texts.
     */
    protected boolean pendingTransaction = false;

    private EditText edtEmail = null;

    /**
     * Set just before an auto-pay screen is launched from a bottom sheet, so onResume finishes
     * this activity with the matching result once that screen returns. Saved and restored so a
     * recreated activity still does this.
     */
    private boolean doGobackHomeAndRefresh = false, doGobackToMainAndRefresh = false;

    /**
     * Defaults to true when the AUTO extra is missing, which skips every auto-pay prompt in onHome
     * and onMakeOtherPayment.
     */
    private boolean autoSubscribeEnabled = true;
    private String autoSubscribeLink = null;
    /**
     * Chooses the onboarding bottom sheet over the plain auto-pay bottom sheet when a prompt is
     * shown.
     */
    private boolean hasQuestMilestone = false;

    /**
     * Only filled for MY_PACKAGE_RECHARGE when the add-on still needs activation; activateAddon
     * refuses to run while it is null.
     */
    private String lineForAddonActivation = null;

    @Override
    protected void onCreate()   {
        // A missing extra gives ordinal 0, which is RECHARGE_SINGLE, not the field's BILL_SINGLE
        // default. Any value outside 0 to 4 throws here, so callers must send a valid ordinal.
        int sourceValue = getIntent().getIntExtra(Source.class.getSimpleName(), 0);
        source = Source.values()[sourceValue];

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // MY_PACKAGE_RECHARGE gets the receipt title, either BILL source gets the bill payment
        // title, and both RECHARGE sources fall through to the recharge title.
        int toolbarTitle = source.equals(Source.MY_PACKAGE_RECHARGE) ? R.string.bn_receipt : (source.equals(Source.BILL_MULTIPLE) || source.equals(Source.BILL_SINGLE) ? R.string.bill_payment_title : R.string.recharge_title);

        setToolbarTitle(toolbarTitle, true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        edtEmail = findViewById(R.id.edtBillConfirmationEmail);
        // Kept read-only until the user taps the email hint, which calls onEditEmail.
        edtEmail.setEnabled(false);

        // Read into a field here; nothing else in this class reads it.
        isPayTerminatedLines = getIntent().getBooleanExtra("PAY_TERMINATED_LINES", false);

        email = getIntent().getStringExtra("EMAIL");

        hasPaymentDetails = getIntent().getBooleanExtra("HASPAYMENTDETAILS", false);
        isBusiness = getIntent().getBooleanExtra("ISBUSINESS", false);

        paymentDetailsDate = getIntent().getStringExtra("PAYMENTDETAILSDATE");
        paymentDetailsServiceType = getIntent().getStringExtra("PAYMENTDETAILSSERVICETYPE");
        paymentDetailsSubChannel = getIntent().getStringExtra("PAYMENTDETAILSSUBCHANNEL");
        paymentDetailsTime = getIntent().getStringExtra("PAYMENTDETAILSTIME");
        paymentDetailsTotalAmount = getIntent().getDoubleExtra("PAYMENTDETAILSTOTALAMOUNT", -1);
        paymentDetailsType = getIntent().getStringExtra("PAYMENTDETAILSTYPE");
        registerCCMessage = getIntent().getStringExtra("REGISTERCCMESSAGE");
        transactionID = getIntent().getStringExtra("TRANSACTIONID");
        // Missing extra leaves the list null, which showBillInfo treats like an empty list and
        // hides the amount and number rows.
        paymentDetailsRecipients = getIntent().getParcelableArrayListExtra("PaymentRecipientLIST");

        autoSubscribeEnabled = getIntent().getBooleanExtra("AUTO", true);
        // Without AUTO_LINK the link stays null and the auto-recharge web view is opened with a
        // null url.
        if (getIntent().hasExtra("AUTO_LINK")) {
            autoSubscribeLink = getIntent().getStringExtra("AUTO_LINK");
        }
        hasQuestMilestone = getIntent().getBooleanExtra("QUEST", false);

        findViewById(R.id.btn1).setOnClickListener(clickListenerHome);
        findViewById(R.id.btn2).setOnClickListener(clickListenerOtherPayment);

        findViewById(R.id.txtBillConfirmationSendReceipt).setOnClickListener(clickListenerSendReceipt);
        findViewById(R.id.clHintBillConfirmationEmail).setOnClickListener(clickListenerEditEmail);

        // Must run after all extras above are read, since it renders straight from these fields.
        showBillInfo();

        // The upgrade section follows the source: bills fetch device offers, recharges only hide
        // the section, and package receipts hide it directly.
        if (source.equals(Source.BILL_MULTIPLE) || source.equals(Source.BILL_SINGLE)) {
            loadShopDevices(true);
        } else if (source.equals(Source.RECHARGE_MULTIPLE) || source.equals(Source.RECHARGE_SINGLE)) {
            loadGuestPlans();
        } else if(source.equals(Source.MY_PACKAGE_RECHARGE))    {
            findViewById(R.id.txtPaymentSummaryUpgrade).setVisibility(View.GONE);
        }


        if (registerCCMessage != null && !registerCCMessage.isEmpty()) {
            // The save-card message waits two seconds after creation; the catch keeps a failure in
            // showing the dialog, for example after the activity is gone, from crashing the app.
            handler.postDelayed(() -> {
                try {
                    displaySTCDialog(
                            getString(R.string.bill_payment_recharge_savecreditcard), registerCCMessage, R.string.generic_ok
                    );
                } catch(Exception ex) {

                }

            }, 2000);
        }

        // The rewards banner appears only for a single recharge; tapping it returns to the caller
        // through onViewExclusiveRewards.
        if(source.equals(Source.RECHARGE_SINGLE))   {
            View viewNto2Er = findViewById(R.id.viewNto2Er);
            viewNto2Er.setVisibility(View.VISIBLE);

            viewNto2Er.findViewById(R.id.viewUnlockedRewardsClick).setOnClickListener(clickListenerNto2Er);
        }

        // For package receipts the caller may replace the header title and message; null or empty
        // extras keep the layout's default texts.
        if(source.equals(Source.MY_PACKAGE_RECHARGE))   {
            ((TextView) findViewById(R.id.txtPaymentSummaryTitle))
                    .setText(R.string.my_package_addon_recharge_receipt_confirmation);

            String title = getIntent().getStringExtra("RECEIPT_TITLE");
            String desc = getIntent().getStringExtra("RECEIPT_DESC");
            if(title != null && !title.isEmpty())   {
                ((TextView) findViewById(R.id.txtPaymentSuccess))
                        .setText(title);
            }
            if(desc != null && !desc.isEmpty())   {
                ((TextView) findViewById(R.id.txtPaymentSuccessMessage))
                        .setText(desc);
            }

            // Any status other than 1, including the default 0 when the extra is missing, shows
            // the activate-add-on card.
            if(getIntent().getIntExtra("ADDONACTIVATIONSTATUS", 0)
                != 1)   {

                View viewActivateAddon = findViewById(R.id.viewActivateAddon);

                // The part code rides on the click view's tag, and clickListenerActivateAddon
                // reads it back from there when tapped.
                String partcode = getIntent().getStringExtra("ADDONPARTCODE");

                // The key is read exactly as spelled, lowercase first letter included, so the
                // sender must use the same spelling.
                lineForAddonActivation = getIntent().getStringExtra("lINE_MSISDN");

                viewActivateAddon.setVisibility(View.VISIBLE);

                viewActivateAddon.findViewById(R.id.viewActivateAddonClick).setTag(partcode);
                viewActivateAddon.findViewById(R.id.viewActivateAddonClick).setOnClickListener(clickListenerActivateAddon);
            }
        }

        // Sends the success analytics event once per creation; onCreate is the only caller.
        reportAdjustEvent(null);

        // Only bill and recharge receipts ask for engagement content; the results come back
        // through onDigitalEngagementLoading and onDigitalEngagementLoadingComplete because this
        // activity is passed as the listener.
        if (source.equals(Source.BILL_MULTIPLE) || source.equals(Source.BILL_SINGLE)) {
            checkDigitalEngagement(DataAccess.getInstance().getCurrentProfile().getUsername(), EngagementData.Screen.PAYMENT_RECEIPT, (LinearLayout) findViewById(R.id.llPaymentSummary), 1, this);
        } else if (source.equals(Source.RECHARGE_MULTIPLE) || source.equals(Source.RECHARGE_SINGLE)) {
            checkDigitalEngagement(DataAccess.getInstance().getCurrentProfile().getUsername(), EngagementData.Screen.RECHARGE_RECEIPT, (LinearLayout) findViewById(R.id.llPaymentSummary), 1, this);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_payment_recharge_confirmation;
    }

    @Override
    protected void onResume() {
        // When both flags are set, going home wins. Either branch finishes the activity with a
        // result before super.onResume runs.
        if(doGobackHomeAndRefresh)  {
            goBackHomeAndRefresh();
        } else if(doGobackToMainAndRefresh) {
            goBackToMainAndRefresh();
        }

        super.onResume();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // These keys must match the ones read in onRestoreState.
        outState.putBoolean("DOGOBACKHOMEANDREFRESH", doGobackHomeAndRefresh);

        outState.putBoolean("DOGOBACKTOMAINANDREFRESH", doGobackToMainAndRefresh);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        doGobackHomeAndRefresh = savedInstanceState.getBoolean("DOGOBACKHOMEANDREFRESH", false);
        doGobackToMainAndRefresh = savedInstanceState.getBoolean("DOGOBACKTOMAINANDREFRESH", false);
    }

    @Override
    protected boolean onToolbarBackPressed()    {
        // The toolbar arrow leaves without any prompt, unlike the system back button, which goes
        // through onMakeOtherPayment and may show the auto-pay sheet.
        goBackToMainAndRefresh();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Same path as the Make Another Payment button, so back can also trigger the auto-pay
        // prompt.
        onMakeOtherPayment();
    }

    @Override
    public void goBack() {
        onMakeOtherPayment();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent returnIntent = new Intent();
        // The caller reads GOBACKHOMEANDREFRESH equal to 1 as a request to return home and reload.
        returnIntent.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(returnIntent);
    }

    @Override
    public void onDigitalEngagementLoading() {
        // Shows the modal progress overlay while engagement content loads; the completion callback
        // hides both views again.
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDigitalEngagementLoadingComplete(ArrayList<EngagementPopup> popups, ArrayList<EngagementSpin> spins) {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

        for (EngagementPopup popup: popups) {
            if (popup.isPageLoad()) {
                new SheetPopup(this).display(popup);

                if (!popup.isAppearAlways()) {
                    DataAccess.getInstance().removeEngagementPopup(DataAccess.getInstance().getCurrentProfile().getUsername(), popup);
                }

                return;
            }
        }

        for (EngagementSpin spin: spins) {
            if (spin.isPageLoad()) {
                displaySpinToWin(spin, DataAccess.getInstance().getCurrentProfile().getUsername());

                return;
            }
        }
    }

    /**
     * Fills the summary from the intent-derived fields: date and time, transaction id, the amount,
     * and recipient rows laid out for one or many lines. It also fills the email row and the
     * pending header, and schedules the header to hide. Recipient rows are inserted into
     * llPaymentSummaryConfirmation at computed child indexes.
     */
    protected void showBillInfo() {
        ((TextView) findViewById(R.id.viewDateAndTime)
                .findViewById(R.id.txtPaymentConfirmationTitle)).setText(R.string.bill_payment_datetime);
        ((TextView) findViewById(R.id.viewTransaction)
                .findViewById(R.id.txtPaymentConfirmationTitle)).setText(R.string.bill_payment_transactionid);

        // Both date and time must be non-empty; otherwise the device's current time is shown in
        // the given pattern instead.
        if (paymentDetailsDate != null && !paymentDetailsDate.isEmpty() && paymentDetailsTime != null && !paymentDetailsTime.isEmpty()) {
            ((TextView) findViewById(R.id.viewDateAndTime)
                    .findViewById(R.id.txtPaymentConfirmationValue)).setText(
                    paymentDetailsDate + " | " + paymentDetailsTime);
        } else {
            String currentDateTime = Environment.getDateTime(new Date().getTime(), "dd-MMM-yyy | h:mm a");

            ((TextView) findViewById(R.id.viewDateAndTime)
                    .findViewById(R.id.txtPaymentConfirmationValue)).setText(currentDateTime);
        }

        // Only null hides the row; an empty id still shows an empty row.
        if (transactionID == null) {
            findViewById(R.id.viewTransaction).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.viewTransaction)
                    .findViewById(R.id.txtPaymentConfirmationValue)).setText(transactionID);
        }

        if (paymentDetailsRecipients != null && !paymentDetailsRecipients.isEmpty()) {
            // Local copy that shadows the field for this block: a MULTIPLE source with exactly one
            // recipient is rendered with the single layout, for example BILL_MULTIPLE with one
            // recipient becomes BILL_SINGLE. The field itself keeps its value for everything after
            // this block.
            Source source = this.source;
            if (this.source.equals(Source.BILL_MULTIPLE)) {
                source = paymentDetailsRecipients.size() == 1 ? Source.BILL_SINGLE : this.source;
            } else if (this.source.equals(Source.RECHARGE_MULTIPLE)) {
                source = paymentDetailsRecipients.size() == 1 ? Source.RECHARGE_SINGLE : this.source;
            }

            ((TextView) findViewById(R.id.viewAmountPaid)
                    .findViewById(R.id.txtPaymentConfirmationTitle)).setText(R.string.bill_payment_amount_paid);

            // The total is formatted once and placed after the BD label in left-to-right layouts
            // and before it in right-to-left ones.
            String formattedTotalAmount = Environment.formatBigDecimal(BigDecimal.valueOf(paymentDetailsTotalAmount)).toString();
            if(Environment.isRTL(ActivityPaymentRechargeConfirmation.this))   {
                ((TextView) findViewById(R.id.viewAmountPaid)
                        .findViewById(R.id.txtPaymentConfirmationValue)).setText("BD" +
                        " " + formattedTotalAmount);
            } else {
                ((TextView) findViewById(R.id.viewAmountPaid)
                        .findViewById(R.id.txtPaymentConfirmationValue)).setText(
                        formattedTotalAmount + " BD");
            }

            // The VAT row stays hidden for every source even though its texts are filled below.
            findViewById(R.id.viewAmountVat).setVisibility(View.GONE);

            String vatAmount = "???";

            ((TextView) findViewById(R.id.viewAmountVat)
                    .findViewById(R.id.txtPaymentConfirmationTitle)).setText(R.string.bill_payment_amount_vat);
            ((TextView) findViewById(R.id.viewAmountVat)
                    .findViewById(R.id.txtPaymentConfirmationValue)).setText(vatAmount);

            // Single layouts describe only the first recipient; any further entries in the list
            // are ignored here.
            if (source.equals(Source.BILL_SINGLE) || source.equals(Source.RECHARGE_SINGLE) || source.equals(Source.MY_PACKAGE_RECHARGE)) {
                // The validity row is revealed only for a positive validity; otherwise it keeps
                // the layout's own visibility.
                if(paymentDetailsRecipients.get(0).getValidity() > 0)    {
                    findViewById(R.id.viewValidity).setVisibility(View.VISIBLE);

                    ((TextView) findViewById(R.id.viewValidity)
                            .findViewById(R.id.txtPaymentConfirmationTitle)).setText(R.string.my_package_addon_recharge_receipt_validity);
                    ((TextView) findViewById(R.id.viewValidity)
                            .findViewById(R.id.txtPaymentConfirmationValue)).setText(
                            String.format(getString(R.string.recharge_validity_days), String.valueOf(paymentDetailsRecipients.get(0).getValidity()))
                    );
                }

                String stcNumber = paymentDetailsRecipients.get(0).getMsisdn();

                ((TextView) findViewById(R.id.viewStcNumber)
                        .findViewById(R.id.txtPaymentConfirmationTitle)).setText(R.string.bill_payment_number);
                ((TextView) findViewById(R.id.viewStcNumber)
                        .findViewById(R.id.txtPaymentConfirmationValue)).setText(stcNumber);

                if(source.equals(Source.RECHARGE_SINGLE))   {
                    // Detail rows for a single recharge are inserted starting at child index 3 of
                    // the summary container.
                    addRechargeDetails(paymentDetailsRecipients.get(0), 3);
                }
            } else if (source.equals(Source.BILL_MULTIPLE) || source.equals(Source.RECHARGE_MULTIPLE)) {
                LinearLayout llPaymentSummary = findViewById(R.id.llPaymentSummaryConfirmation);
                // The static number row is removed because each recipient gets its own inflated
                // number row in the loop.
                llPaymentSummary.removeView(findViewById(R.id.viewStcNumber));

                // This is the child index in llPaymentSummaryConfirmation where the first
                // recipient row goes. A bill recipient takes one slot. A recharge recipient takes
                // the number row at p followed by up to two detail rows, validity and amount, so
                // the next position depends on how many rows were actually added.
                int position = 2;

                // Trace from position 2: two bill recipients land at 2 and 3. A recharge recipient
                // with validity and a service package puts its number row at 2 and details at 3
                // and 4; the count grows by 2, so position goes to 4 and then 5.
                for (PaymentRecipient recipient: paymentDetailsRecipients) {
                    if (source.equals(Source.BILL_MULTIPLE)) {
                        View recipientView = getLayoutInflater().inflate(R.layout.item_bill_payment_confirmation, null);

                        ((TextView) recipientView.findViewById(R.id.txtPaymentConfirmationTitle))
                                .setText(recipient.getMsisdn());

                        if(Environment.isRTL(ActivityPaymentRechargeConfirmation.this))   {
                            ((TextView) recipientView.findViewById(R.id.txtPaymentConfirmationValue))
                                    .setText("BD" +
                                            " " + recipient.getAmount());
                        } else {
                            ((TextView) recipientView.findViewById(R.id.txtPaymentConfirmationValue))
                                    .setText(recipient.getAmount() + " BD");
                        }

                        // Multi-bill rows show recipient.getAmount() as given, without the
                        // formatting applied to the total.
                        llPaymentSummary.addView(recipientView, position);
                    } else {
                        View recipientView = getLayoutInflater().inflate(R.layout.item_recharge_line_confirmation, null);
                        ((TextView) recipientView.findViewById(R.id.txtPaymentConfirmationTitle))
                                .setText(recipient.getMsisdn());

                        llPaymentSummary.addView(recipientView, position);

                        // The child count is measured around the call because addRechargeDetails
                        // may add zero, one or two rows, and may stop partway if it throws.
                        int childCountBeforeDetails = llPaymentSummary.getChildCount();
                        addRechargeDetails(recipient, position + 1);
                        position += llPaymentSummary.getChildCount() - childCountBeforeDetails;
                    }

                    position++;
                }
            }
        } else {
            // With no recipients, only the date, transaction and any validity rows remain in the
            // summary.
            findViewById(R.id.viewAmountPaid).setVisibility(View.GONE);
            findViewById(R.id.viewAmountVat).setVisibility(View.GONE);
            findViewById(R.id.viewStcNumber).setVisibility(View.GONE);
        }

        // With no email the whole email row and its separator are hidden, which also removes the
        // send-receipt path from view.
        if (email != null && !email.isEmpty()) {
            ((EditText) findViewById(R.id.edtBillConfirmationEmail)).setText(email);
        } else {
            findViewById(R.id.llBillConfirmationEmail).setVisibility(View.GONE);
            findViewById(R.id.llSeperatorEmailAddress).setVisibility(View.GONE);
        }

        pendingTransaction = getIntent().getBooleanExtra("PENDINGTRANSACTION", false);
        if (pendingTransaction) {
            ((TextView) findViewById(R.id.txtPaymentSuccess)).setText(R.string.bill_payment_postpaid_confirmation_pending);
            ((TextView) findViewById(R.id.txtPaymentSuccessMessage)).setText(R.string.bill_payment_postpaid_confirmation_pending_desc);
        }

        // Uses the field, not the local copy above. Every source except RECHARGE_SINGLE and
        // MY_PACKAGE_RECHARGE has its success header hidden three seconds later.
        if(!source.equals(Source.RECHARGE_SINGLE)
            && !source.equals(Source.MY_PACKAGE_RECHARGE))   {
            hidePaymentSuccessHeader();
        }
    }

    protected void hidePaymentSuccessHeader()   {
        // The delayed hide runs on the activity's handler; the catch absorbs a failure if the
        // views are gone by then.
        handler.postDelayed(() -> {
            try {
                findViewById(R.id.clPaymentSuccess).setVisibility(View.GONE);
            } catch(Exception ex) {

            }

        }, 3000);
    }

    /**
     * Inserts the validity row at position and the amount or data row right after it, or at
     * position when no validity row is added.
     */
    private void addRechargeDetails(PaymentRecipient recipient, int position)    {
        // Rows are inserted by index into this container, so the caller must pass a position that
        // is valid for its current child count.
        LinearLayout llPaymentSummary = findViewById(R.id.llPaymentSummaryConfirmation);

        try {
            // A validity of zero or less adds no validity row, which shifts the amount row up to
            // position.
            if(recipient.getValidity() > 0)    {

                View validityView = getLayoutInflater().inflate(R.layout.item_bill_payment_confirmation, null);
                ((TextView) validityView.findViewById(R.id.txtPaymentConfirmationTitle))
                        .setText(R.string.recharge_confirmation_validity);

                String validity = String.format(getString(R.string.recharge_validity_days), String.valueOf(recipient.getValidity()));

                ((TextView) validityView.findViewById(R.id.txtPaymentConfirmationValue))
                        .setText(validity);

                // A positive extra validity is shown in the same row's secondary text using the
                // bonus format string.
                if(recipient.getExtraValidity() > 0)  {

                    validityView.findViewById(R.id.txtPaymentConfirmationValueExtra).setVisibility(View.VISIBLE);

                    validity = String.format(getString(R.string.recharge_amount_bonus), String.valueOf(recipient.getExtraValidity()));

                    ((TextView) validityView.findViewById(R.id.txtPaymentConfirmationValueExtra))
                            .setText(validity);
                }

                llPaymentSummary.addView(validityView, position);
            }

            View recipientView = getLayoutInflater().inflate(R.layout.item_bill_payment_confirmation, null);

            ((TextView) recipientView.findViewById(R.id.txtPaymentConfirmationTitle))
                    .setText(R.string.recharge_confirmation_amount);

            // With a null service package no amount or data row is added at all, so the caller
            // sees at most the validity row.
            if(recipient.getServicePackage() != null)   {
                // Only a case-insensitive "voice" package shows a BD amount; every other non-null
                // value is shown as data in GB.
                if(recipient.getServicePackage().equalsIgnoreCase("voice")) {
                    String formattedTotalAmount  = Environment.formatBigDecimal(BigDecimal.valueOf(recipient.getRechargeAmount())).toString();
                    ((TextView) recipientView.findViewById(R.id.txtPaymentConfirmationValue))
                            .setText(formattedTotalAmount + " BD");

                    // In right-to-left layouts the text set just above is replaced so the unit
                    // comes first.
                    if(Environment.isRTL(ActivityPaymentRechargeConfirmation.this))   {
                        ((TextView) recipientView.findViewById(R.id.txtPaymentConfirmationValue))
                                .setText("BD" + " "+ formattedTotalAmount);
                    }

                    if(recipient.getExtraBd() > 0)  {
                        recipientView.findViewById(R.id.txtPaymentConfirmationValueExtra).setVisibility(View.VISIBLE);

                        String extraBd = String.format(getString(R.string.recharge_confirmation_bd_extra), String.valueOf(recipient.getExtraBd()));
                        ((TextView) recipientView.findViewById(R.id.txtPaymentConfirmationValueExtra))
                                .setText(extraBd);
                    }
                } else {
                    ((TextView) recipientView.findViewById(R.id.txtPaymentConfirmationTitle))
                            .setText(R.string.recharge_data);

                    ((TextView) recipientView.findViewById(R.id.txtPaymentConfirmationValue))
                            .setText(recipient.getData() + " GB");

                    if(Environment.isRTL(ActivityPaymentRechargeConfirmation.this))   {
                        ((TextView) recipientView.findViewById(R.id.txtPaymentConfirmationValue))
                                .setText("GB" + " "+ recipient.getData());
                    }

                    if(recipient.getExtraGb() > 0)  {
                        recipientView.findViewById(R.id.txtPaymentConfirmationValueExtra).setVisibility(View.VISIBLE);

                        String extraGb = String.format(getString(R.string.recharge_confirmation_gb_extra), String.valueOf(recipient.getExtraGb()));
                        ((TextView) recipientView.findViewById(R.id.txtPaymentConfirmationValueExtra))
                                .setText(extraGb);
                    }
                }

                // Keeps the amount row directly after the validity row: with position 3 and
                // validity 30, validity goes to 3 and amount to 4; without validity, amount goes
                // to 3.
                llPaymentSummary.addView(recipientView, recipient.getValidity() > 0 ? (position + 1) : position);
            }
        } catch(Exception ex) {

        }
    }

    /**
     * Hides the upgrade section, fetches the e-shop home on a background thread, and posts the
     * result to the main thread. Logged-in users use the overload with an extra true argument. The
     * section reappears only when the result succeeded and holds EshopHomeResult data; on failure
     * it stays hidden.
     */
    protected void loadShopDevices(boolean refreshEshopHome) {
        findViewById(R.id.txtPaymentSummaryUpgrade).setVisibility(View.GONE);

        new Thread(() -> {
            DataResult result = vivaProfile.isLoggedIn() ? DataAccess.getInstance().getEshopHomeNative(refreshEshopHome, true) : DataAccess.getInstance().getEshopHomeNative(refreshEshopHome);

            handler.post(() -> {
                if (result.failed() || !result.hasValidData(ParseProvider.EshopHomeResult.class)) {
                    return;
                }

                findViewById(R.id.txtPaymentSummaryUpgrade).setVisibility(View.VISIBLE);

                ParseProvider.EshopHomeResult data = (ParseProvider.EshopHomeResult) result.getData();
                displayShopDevices(data.devices);
            });
        }).start();
    }

    /**
     * Only hides the upgrade section; recharge receipts show no plan offers from here.
     */
    protected void loadGuestPlans() {
        findViewById(R.id.txtPaymentSummaryUpgrade).setVisibility(View.GONE);
    }

    /**
     * Each device page uses clickListenerDevice, which reads the EshopDevice from the clicked
     * view's tag.
     */
    private void displayShopDevices(ArrayList<EshopDevice> devices) {
        AdapterEshopDevices adapterDevices = new AdapterEshopDevices(ActivityPaymentRechargeConfirmation.this, devices, true, clickListenerDevice);
        ViewPagerWrapContent vpDevices = findViewById(R.id.vpUpgradePlan);
        vpDevices.setPageMargin(10);
        vpDevices.setOffscreenPageLimit(5);
        vpDevices.setAdapter(adapterDevices);
        vpDevices.setVisibility(View.VISIBLE);

        // In right-to-left layouts the pager starts on its last page; the empty check prevents
        // selecting index -1.
        if (Environment.isRTL(ActivityPaymentRechargeConfirmation.this) && !devices.isEmpty()) {
            vpDevices.setCurrentItem(devices.size() - 1);
        }
     }

     /**
      * Requires the part code from the view tag and the line read in onCreate; if either is null
      * an error dialog is shown and no request is sent. The request runs on a background thread,
      * and the progress overlay stays up until the main-thread callback clears it.
      */
     private void activateAddon(String partcode)    {
        if(partcode == null || lineForAddonActivation == null)  {
            displayErrorDialog(R.string.err_generic);
            return;
        }

        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);

         new Thread(() -> {
             DataResult dataResult = DataAccess.getInstance()
                    .activateAddonNative(lineForAddonActivation, partcode, true);

             new Handler(Looper.getMainLooper())
                     .post(() -> {
                        findViewById(R.id.clProgress).setVisibility(View.GONE);
                        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

                        // preProcessResult returning true means that result has already been dealt
                        // with, so neither outcome screen is shown.
                        if(preProcessResult(dataResult)) {
                            return;
                        }

                        if(dataResult.failed()) {
                            onFailedActivatingAddon();
                            return;
                        }

                        onSuccessActivatingAddon();

                     });
         }).start();
     }

     private void onFailedActivatingAddon() {
        // The activate card is hidden so it cannot be tapped again, and the header switches to the
        // failure icon and texts.
        findViewById(R.id.viewActivateAddon).setVisibility(View.GONE);

        ((ImageView) findViewById(R.id.ivIcon)).setImageResource(R.drawable.ic_icon_error);

        ((TextView) findViewById(R.id.txtPaymentSuccess)).setText(R.string.my_package_addon_recharge_receipt_addon_request_failed);

        // The failure message is HTML, and tapping its link opens a contact sheet offering a call,
        // WhatsApp or live chat.
        setTextViewHTML((TextView) findViewById(R.id.txtPaymentSuccessMessage),
                getString(R.string.my_package_addon_recharge_receipt_addon_request_failed_desc),
                (link) -> {
                    new BottomSheetContact(ActivityPaymentRechargeConfirmation.this).display(new BottomSheetContact.ContactUsFullListener() {
                        @Override
                        public void onCall() {
                            makeCall("+97300000001");
                        }

                        @Override
                        public void onWhatsapp() {
                            openWhatsapp("+97300000002");
                        }

                        @Override
                        public void onBot() {
                            openLiveChat("");
                        }
                    });
                });
     }

     private void onSuccessActivatingAddon() {
         // Hides the activate card and switches the header to the request-received icon and texts.
         findViewById(R.id.viewActivateAddon).setVisibility(View.GONE);

         ((ImageView) findViewById(R.id.ivIcon)).setImageResource(R.drawable.ic_icon_check_success_purple);

         ((TextView) findViewById(R.id.txtPaymentSuccess)).setText(R.string.my_package_addon_recharge_receipt_addon_request_received);

         ((TextView) findViewById(R.id.txtPaymentSuccessMessage)).setText(R.string.my_package_addon_recharge_receipt_addon_request_received_desc);
     }

    /**
     * Same pager as the device offers, with a wider page margin and a larger offscreen limit; taps
     * reach onPlanClick through clickListenerPlan.
     */
    private void displayGuestPlans(ArrayList<GuestPlan> plans) {
        GuestPlansAdapter adapter = new GuestPlansAdapter(ActivityPaymentRechargeConfirmation.this, plans, clickListenerPlan);
        ViewPager vpPlans = findViewById(R.id.vpUpgradePlan);
        vpPlans.setPageMargin(55);
        vpPlans.setOffscreenPageLimit(10);
        vpPlans.setAdapter(adapter);

        if (Environment.isRTL(ActivityPaymentRechargeConfirmation.this) && !plans.isEmpty()) {
            vpPlans.setCurrentItem(plans.size() - 1);
        }
    }

    private void goBackToMainAndRefresh() {
        // All recharge-type sources return to the prepaid recharge flow instead of finishing with
        // a result.
        if(source.equals(Source.RECHARGE_SINGLE)
                || source.equals(Source.RECHARGE_MULTIPLE)
                || source.equals(Source.MY_PACKAGE_RECHARGE)) {
            goBackToRechargeMyPrepaid();

            return;
        }

        Intent returnIntent = new Intent();
        // Bill sources finish with GOBACKTOMAINANDREFRESH equal to 1 for the caller.
        returnIntent.putExtra("GOBACKTOMAINANDREFRESH", 1);
        finishWithIntent(returnIntent);
    }

    /**
     * Builds the JSON body for the receipt email from the intent-derived fields and one object per
     * recipient. Any exception is absorbed, and whatever was put before it is returned; a null
     * recipient list therefore gives an object without a recipients key.
     */
    private JSONObject getPaymentDetailsObject() {
        JSONObject o = new JSONObject();

        try {
            o.put("total_amount", paymentDetailsTotalAmount);
            o.put("service_type", paymentDetailsServiceType);

            o.put("date", paymentDetailsDate);
            o.put("time", paymentDetailsTime);

            o.put("payment_type", paymentDetailsType);
            o.put("sub_channel", paymentDetailsSubChannel);

            o.put("is_business", isBusiness);

            JSONArray recipients = new JSONArray();

            for (PaymentRecipient recipient: paymentDetailsRecipients) {
                JSONObject recipientObject = new JSONObject();

                recipientObject.put("msisdn", recipient.getMsisdn());

                recipientObject.put("status", recipient.getStatus());
                recipientObject.put("status_text", recipient.getStatusText());

                recipientObject.put("amount", recipient.getAmount());

                recipientObject.put("service_package", recipient.getServicePackage());

                recipients.put(recipientObject);
            }

            o.put("recipients", recipients);
        } catch (Exception ex) {
        }

        return o;
    }

    /**
     * Single and multiple variants send the same event name; MY_PACKAGE_RECHARGE sends none.
     */
    private void reportAdjustEvent(String msisdn) {
        if (source.equals(Source.RECHARGE_SINGLE)) {
            Analytics.with(this).track("Recharge_Success");
        } else if (source.equals(Source.BILL_SINGLE)) {
            Analytics.with(this).track("Bill_Payment_Success");
        } else if (source.equals(Source.RECHARGE_MULTIPLE)) {
            Analytics.with(this).track("Recharge_Success");
        } else if (source.equals(Source.BILL_MULTIPLE)) {
            Analytics.with(this).track("Bill_Payment_Success");
        }
    }

    /**
     * Handles the Home button. Admins with auto-subscribe disabled see a bottom sheet; all others
     * go straight home. Cancel goes home at once. Enabling sets doGobackHomeAndRefresh and opens
     * the auto-pay screen, so onResume goes home when the user comes back.
     */
    protected void onHome() {
        Analytics.with(this).track("PAR - Home Clicked", new Properties().putValue("Event name", "button click"));

        if (vivaProfile.isAdmin() && !autoSubscribeEnabled) {
            if(hasQuestMilestone) {
                BottomSheetOnboardingAutoPayAutoRecharge.Source source = this.source.equals(Source.BILL_SINGLE) || this.source.equals(Source.BILL_MULTIPLE) ? BottomSheetOnboardingAutoPayAutoRecharge.Source.BILL : BottomSheetOnboardingAutoPayAutoRecharge.Source.RECHARGE;

                BottomSheetOnboardingAutoPayAutoRecharge bottomSheet = new BottomSheetOnboardingAutoPayAutoRecharge(ActivityPaymentRechargeConfirmation.this, source);

                bottomSheet.display(new BottomSheetOnboardingAutoPayAutoRecharge.IBottomSheetAutoPayAutoRechargeListener() {
                    @Override
                    public void onCancel() {
                        goBackHomeAndRefresh();
                    }

                    @Override
                    public void onEnabled() {
                        doGobackHomeAndRefresh = true;

                        if(ActivityPaymentRechargeConfirmation.this.source.equals(Source.BILL_MULTIPLE)
                            || ActivityPaymentRechargeConfirmation.this.source.equals(Source.BILL_SINGLE))  {

                            // Bill sources open the native autopay screen; only recharge sources
                            // use the web view with autoSubscribeLink below.
                            openNativeScreen("billpaymentautopay", vivaProfile);

                            return;
                        }

                        Intent i = new Intent(ActivityPaymentRechargeConfirmation.this, ActivitySTCWebView.class);
                        i.putExtra("url", autoSubscribeLink);
                        i.putExtra("title", getString(R.string.recharge_title));

                        // Request code 2001 is shared with the device and plan web views in this
                        // class.
                        startActivityForResult(i, 2001);
                    }
                });
            } else {
                BottomSheetAutoPayAutoRecharge.Source source = this.source.equals(Source.BILL_SINGLE) || this.source.equals(Source.BILL_MULTIPLE) ? BottomSheetAutoPayAutoRecharge.Source.BILL : BottomSheetAutoPayAutoRecharge.Source.RECHARGE;

                BottomSheetAutoPayAutoRecharge bottomSheet = new BottomSheetAutoPayAutoRecharge(ActivityPaymentRechargeConfirmation.this, source);

                bottomSheet.display(new BottomSheetAutoPayAutoRecharge.IBottomSheetAutoPayAutoRechargeListener() {
                    @Override
                    public void onCancel() {
                        goBackHomeAndRefresh();
                    }

                    @Override
                    public void onEnabled() {
                        doGobackHomeAndRefresh = true;

                        if(ActivityPaymentRechargeConfirmation.this.source.equals(Source.BILL_MULTIPLE)
                                || ActivityPaymentRechargeConfirmation.this.source.equals(Source.BILL_SINGLE))  {

                            openNativeScreen("billpaymentautopay", vivaProfile);

                            return;
                        }

                        Intent i = new Intent(ActivityPaymentRechargeConfirmation.this, ActivitySTCWebView.class);
                        i.putExtra("url", autoSubscribeLink);
                        i.putExtra("title", getString(R.string.recharge_title));

                        startActivityForResult(i, 2001);
                    }
                });
            }

            // The prompt screen event is sent when the sheet is shown, before the user picks an
            // option.
            if (this.source.equals(Source.BILL_MULTIPLE) || this.source.equals(Source.BILL_SINGLE)) {
                Analytics.with(this).screen("PAR - Autopay Prompt");
            } else {
                Analytics.with(this).screen("PAR - AutoRecharge Prompt");
            }

            return;
        }
        goBackHomeAndRefresh();
    }

    /**
     * Handles the Make Another Payment button, system back and goBack. Package receipts go to the
     * recharge flow and enabled auto-subscribe goes to main, both without a prompt. Otherwise a
     * sheet is shown, with no admin check, unlike onHome.
     */
    private void onMakeOtherPayment() {
        Analytics.with(this).track("PAR - Make Another Payment Clicked", new Properties().putValue("Event name", "button click"));

        if(source.equals(Source.MY_PACKAGE_RECHARGE))   {
            goBackToRechargeMyPrepaid();
            return;
        }

        if (autoSubscribeEnabled) {
            goBackToMainAndRefresh();
            return;
        }

        if(hasQuestMilestone)   {
            BottomSheetOnboardingAutoPayAutoRecharge.Source source = this.source.equals(Source.BILL_SINGLE) || this.source.equals(Source.BILL_MULTIPLE) ? BottomSheetOnboardingAutoPayAutoRecharge.Source.BILL : BottomSheetOnboardingAutoPayAutoRecharge.Source.RECHARGE;

            BottomSheetOnboardingAutoPayAutoRecharge bottomSheet = new BottomSheetOnboardingAutoPayAutoRecharge(ActivityPaymentRechargeConfirmation.this, source);

            bottomSheet.display(new BottomSheetOnboardingAutoPayAutoRecharge.IBottomSheetAutoPayAutoRechargeListener() {
                @Override
                public void onCancel() {
                    goBackToMainAndRefresh();
                }

                @Override
                public void onEnabled() {
                    // Unlike onHome, both bill and recharge sources open the web view here, with
                    // the toolbar title chosen by source.
                    doGobackToMainAndRefresh = true;

                    Intent i = new Intent(ActivityPaymentRechargeConfirmation.this, ActivitySTCWebView.class);
                    i.putExtra("url", autoSubscribeLink);
                    i.putExtra("title", (ActivityPaymentRechargeConfirmation.this.source.equals(Source.BILL_MULTIPLE)
                            || ActivityPaymentRechargeConfirmation.this.source.equals(Source.BILL_SINGLE) ? getString(R.string.bill_payment_title) : getString(R.string.recharge_title)));

                    startActivityForResult(i, 2001);
                }
            });
        } else {
            BottomSheetAutoPayAutoRecharge.Source source = this.source.equals(Source.BILL_SINGLE) || this.source.equals(Source.BILL_MULTIPLE) ? BottomSheetAutoPayAutoRecharge.Source.BILL : BottomSheetAutoPayAutoRecharge.Source.RECHARGE;

            BottomSheetAutoPayAutoRecharge bottomSheet = new BottomSheetAutoPayAutoRecharge(ActivityPaymentRechargeConfirmation.this, source);

            bottomSheet.display(new BottomSheetAutoPayAutoRecharge.IBottomSheetAutoPayAutoRechargeListener() {
                @Override
                public void onCancel() {
                    goBackToMainAndRefresh();
                }

                @Override
                public void onEnabled() {
                    doGobackToMainAndRefresh = true;

                    Intent i = new Intent(ActivityPaymentRechargeConfirmation.this, ActivitySTCWebView.class);
                    i.putExtra("url", autoSubscribeLink);
                    i.putExtra("title", (ActivityPaymentRechargeConfirmation.this.source.equals(Source.BILL_MULTIPLE)
                            || ActivityPaymentRechargeConfirmation.this.source.equals(Source.BILL_SINGLE) ? getString(R.string.bill_payment_title) : getString(R.string.recharge_title)));

                    startActivityForResult(i, 2001);
                }
            });
        }

        if (source.equals(Source.BILL_MULTIPLE) || source.equals(Source.BILL_SINGLE)) {
            Analytics.with(this).screen("PAR - Autopay Prompt");
        } else {
            Analytics.with(this).screen("PAR - AutoRecharge Prompt");
        }
    }

    /**
     * A view without an EshopDevice tag gives null and the click is ignored.
     */
    private void onDeviceClick(EshopDevice device) {
        if (device == null) {
            return;
        }

        Intent i = new Intent(ActivityPaymentRechargeConfirmation.this, ActivitySTCWebView.class);
        i.putExtra("url", device.getUrl());
        i.putExtra("title", device.getTitle());

        startActivityForResult(i, 2001);

        // The analytics event is sent after the web view is started, tagged with the device title.
        Properties analyticProperties = new Properties().putValue("Device name", device.getTitle());
        Analytics.with(this).track("PAR - Device Clicked", analyticProperties);
    }

    /**
     * A view without a GuestPlan tag gives null and the click is ignored; otherwise the plan page
     * opens in the web view and the plan name is tracked.
     */
    private void onPlanClick(GuestPlan plan) {
        if (plan == null) {
            return;
        }

        Intent i = new Intent(ActivityPaymentRechargeConfirmation.this, ActivitySTCWebView.class);
        i.putExtra("url", plan.getUrl());
        i.putExtra("title", plan.getTitle());

        startActivityForResult(i, 2001);

        Properties analyticProperties = new Properties().putValue("Plan name", plan.getPlanName());
        Analytics.with(this).track("PAR - Plan Clicked", analyticProperties);
    }

    /**
     * Validates the typed address, then asks the server to send the receipt. The action is "send"
     * when the address matches the one from the intent ignoring case, else "update". Only failures
     * are reported back, through the API error or a generic error dialog; success shows nothing.
     */
    private void onSendReceipt() {
        String enteredEmailAddress = edtEmail.getText().toString();

        int validationResult = Environment.checkFormats(this, "email", enteredEmailAddress);

        // checkFormats returns 0 for a valid address; any other value stops the send after the
        // dialog.
        if (validationResult != 0) {
            displaySTCDialog(
                    getString(R.string.err_invalidemail_title), getString(R.string.err_invalidemail_desc), R.string.generic_ok
            );

            return;
        }

        // An address other than the one the receipt was opened with also becomes the account's ("update").
        String originalEmailAddress = email;
        String action =  originalEmailAddress.equalsIgnoreCase(enteredEmailAddress) ? "send" : "update";

        JSONObject paymentDetailsObject = getPaymentDetailsObject();

        new Thread(() -> {
            // The EditText is read again on the background thread instead of reusing the value
            // validated above.
            DataResult result = DataAccess.getInstance().requestPaymentBillReceipt(action, edtEmail.getText().toString(), transactionID, paymentDetailsObject.toString(), true);

            handler.post(() -> {
                if (result.failed()) {
                    if (result.failedWithApiError()) {
                        displayApiError(result.getApiError());
                        return;
                    }

                    displayErrorDialog(result);
                }
            });
        }).start();

        // Tracked right after the thread starts, so it is logged whether or not the request later
        // succeeds.
        Properties analyticProperties = new Properties().putValue("event name", "button click");
        Analytics.with(this).track("PAR - Sent Receipt Clicked", analyticProperties);
    }

    private void onEditEmail() {
        // Enabling the field, showing the keyboard and selecting all text lets the user overwrite
        // the address at once.
        edtEmail.setEnabled(true);
        Environment.showSoftKeyboard(this, edtEmail);

        edtEmail.selectAll();

        Properties analyticProperties = new Properties().putValue("event name", "button click");
        Analytics.with(this).track("PAR - Email Address Clicked", analyticProperties);
    }

    private void onViewExclusiveRewards() {
        // The caller reads HOME and BACK_TO_MERCHANT, both equal to 1, to move on to the rewards
        // area.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("HOME", 1);
        returnIntent.putExtra("BACK_TO_MERCHANT", 1);

        finishWithIntent(returnIntent);
    }

    /**
     * The listeners are fields initialised at construction, so they exist before onCreate attaches
     * them to views.
     */
    private final View.OnClickListener clickListenerHome = view -> onHome();

    private final View.OnClickListener clickListenerOtherPayment = view -> onMakeOtherPayment();

    /**
     * Used by AdapterEshopDevices; the adapter must set each clickable view's tag to its
     * EshopDevice.
     */
    private final View.OnClickListener clickListenerDevice = view -> onDeviceClick((EshopDevice) view.getTag());

    private final View.OnClickListener clickListenerSendReceipt = view -> onSendReceipt();

    private final View.OnClickListener clickListenerEditEmail = view -> onEditEmail();

    /**
     * Used by GuestPlansAdapter; the clicked view's tag must be its GuestPlan.
     */
    private final View.OnClickListener clickListenerPlan = view -> onPlanClick((GuestPlan) view.getTag());

    /**
     * Attached only to the rewards banner, which is made visible for RECHARGE_SINGLE.
     */
    private final OnSingleClickListener clickListenerNto2Er = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            Analytics.with(ActivityPaymentRechargeConfirmation.this).track("NTS - Unlocked Rewards Banner Clicked");

            onViewExclusiveRewards();
        }
    };

    /**
     * Reads back the part code tag set in onCreate; a missing tag gives null, which activateAddon
     * reports as an error.
     */
    private final OnSingleClickListener clickListenerActivateAddon = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            activateAddon((String) v.getTag());
        }
    };
}
