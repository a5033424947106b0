/*
 * Shows the postpaid bill payment screen inside a parent FragmentBillPayment. loadData fetches
 * payment lines and billing accounts through the parent on a worker thread, picks the selected
 * line and its billing account, and fills in the billed, unbilled and outstanding amounts. The
 * user chooses the billed amount, the outstanding amount or a custom amount; each choice writes
 * txtMyBillTotalAmountValue, which onContinue later reads as the amount to pay. A nudge card opens
 * an upgrade or renewal screen whose result (request codes 2083 and 2082) sets the upgrade or
 * renew flag and an optional discounted amount; these lock the amount options and can turn
 * Continue into a direct submit. The bill PDF is downloaded into the app's documents folder and
 * opened through a FileProvider.
 */
package com.selnenia.vivabahrain.feature.payment.fragment;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.billnudging.ActivityAccountSummaryNudgeError;
import com.selnenia.vivabahrain.feature.billnudging.ActivityPaymentRechargeNudgeConfirmation;
import com.selnenia.vivabahrain.feature.billnudging.ActivityPlanRenewal;
import com.selnenia.vivabahrain.feature.billnudging.ActivityPlanUpgrade;
import com.selnenia.vivabahrain.feature.billnudging.base.ActivityPlanBase;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlan;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentMethod;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentRechargeConfirmation;
import com.selnenia.vivabahrain.feature.payment.data.Payment;
import com.selnenia.vivabahrain.feature.payment.data.PostpaidLine;
import com.selnenia.vivabahrain.feature.payment.model.BillingAccount;
import com.selnenia.vivabahrain.feature.payment.model.PaymentLine;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Uses v (the inflated root view), handler and vivaProfile without declaring them, so they come
 * from FragmentBase. Every view change below runs on the main thread, either directly or through
 * handler.post from a worker thread.
 */
public class FragmentBillPaymentMyPostpaid extends FragmentBase {

    /**
     * Container for the bill sections; the no-postpaid view is added to and removed from it, and
     * initialize configures its LayoutTransition.
     */
    private LinearLayout llContent = null;
    private View txtMyBillViewDetails = null;
    private View llBillViewDownload = null;
    private View pbBillViewDownload = null;
    private View llMyBillExpanded = null;
    private View clMyBillBilled = null;
    private View clMyBillBilledAndUnbilled = null;
    private EditText edtMyBillCustomAmount = null;
    private TextView txtMyBillBilledAmountValue;
    private TextView txtMyBillBilledAndUnbilledAmountValue;
    private View llMeter = null;
    private TextView txtMyBillTotalAmountValue = null;
    private Button btnContinue = null;
    private View ivArrowMSISDN = null;
    private View llMSISDN = null;
    private TextView txtMsisdn = null;
    /**
     * Inflated by showNoPostpaidLogin and removed by clearContent on the next load; stays null
     * until that view is first shown.
     */
    private View viewNoPostpaidLogincontent = null;

    /**
     * Set by onSetUpgradePlan and cleared by onRemovePlanAction and resetPlanAction; while it or
     * renew is true, a zero amount turns Continue into an upgrade or renew submit button.
     */
    private boolean upgrade = false;
    private boolean renew = false;
    private NudgePlan nudgePlan = null;
    private String planPartCode = null;
    private String contractPartCode = null;
    private String planTitle = null;
    private String planOfferText = null;
    /**
     * Bill amount after discount, as returned by the plan screen; null means the chosen plan
     * brings no discount and the amount options stay unlocked.
     */
    private BigDecimal discountedBillAmount = null;

    /**
     * Keyed by billing account number, each PostpaidLine holding every line of that account; built
     * by getLines on the worker thread and swapped in on the main thread.
     */
    private HashMap<String, PostpaidLine> mapPaymentLines = null;
    private PaymentLine selectedLine = null;
    private BillingAccount selectedBillingAccount = null;

    /**
     * The last result that matched a line and an account; read by the nudge listeners, onContinue,
     * getMinPostpaidValue and the line picker.
     */
    private ParseProvider.PaymentsResult paymentsResult = null;

    /**
     * The listeners are kept in fields so the same instances can be swapped onto btnContinue and
     * other views as the plan state changes.
     */
    private final View.OnClickListener clickListenerUpgradeNow = v -> onUpgradeNow();
    private final View.OnClickListener clickListenerRenewalNow = v -> onRenewalNow();
    private final View.OnClickListener clickListenerContinue = v -> onContinue();
    private final View.OnClickListener clickListenerOpenDetails = v -> onOpenBillDetails();
    private final View.OnClickListener clickListenerCloseDetails = v -> onCloseBillDetails();
    private final View.OnClickListener clickListenerDownloadDetails = v -> onDownloadBillDetails();
    private final View.OnClickListener clickListenerBilledSelect = v -> onBilledSelect();
    private final View.OnClickListener clickListenerBilledAndUnbilledSelect = v -> onBilledAndUnbilledSelect();
    private final View.OnClickListener clickListenerRechargePrepaid = v -> onRechargePrepaid();
    /**
     * Acts only for the two nudge types checked here, ignoring case; PLAN_UPGRADE passes true and
     * opens the upgrade screen, CONTACT_RENEWAL passes false and opens renewal, and any other type
     * does nothing.
     */
    private final View.OnClickListener clickListenerNudge = v -> {
        if (paymentsResult != null &&
                paymentsResult.nudge != null &&
                (paymentsResult.nudge.type.equalsIgnoreCase("CONTACT_RENEWAL") || paymentsResult.nudge.type.equalsIgnoreCase("PLAN_UPGRADE"))) {
            onNudgeClicked(paymentsResult.nudge.type.equalsIgnoreCase("PLAN_UPGRADE"));
        }
    };
    /**
     * Same type check as clickListenerNudge, but used on the selected-plan card, so the plan
     * screen opens in its view-only flow.
     */
    private final View.OnClickListener clickListenerNudgeSelected = v -> {
        if (paymentsResult != null &&
                paymentsResult.nudge != null &&
                (paymentsResult.nudge.type.equalsIgnoreCase("CONTACT_RENEWAL") || paymentsResult.nudge.type.equalsIgnoreCase("PLAN_UPGRADE"))) {
            onNudgeSelectedClicked(paymentsResult.nudge.type.equalsIgnoreCase("PLAN_UPGRADE"));
        }
    };
    private final View.OnClickListener clickListenerRemovePlanAction = view -> onRemovePlanAction();

    private final TextWatcher textWatcherCustomAmount = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // An empty field gaining characters marks the first entry, so the event fires once per
            // change from empty to non-empty rather than on every keystroke.
            if (s.length() == 0 && after > 0 && getContext() != null)
                Analytics.with(getContext()).track("PAR - Custom Amount Entered", new Properties().putValue("Line type", "Postpaid"));
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Typing a custom amount drops the preset radio selection before the text is validated
            // and copied to the total.
            unSelectPresetAmounts();
            checkCustomAmountAfterTextChange(llMeter, s.toString());
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with a recognised request code and extra is handled here; every other
        // result falls through to super.onActivityResult.
        if (resultCode == Activity.RESULT_OK) {
            // This local shadows the field of the same name; onSetUpgradePlan or onSetRenewPlan
            // copies it into the field.
            BigDecimal discountedBillAmount = null;
            // 2083 is the request code onNudgeClicked and onNudgeSelectedClicked use for the
            // upgrade screen.
            if (requestCode == 2083) {
                if (data != null && data.hasExtra("UPGRADE") && data.getIntExtra("UPGRADE", 0) == 1) {
                    if (data.hasExtra("DISCOUNT_BILL_AMOUNT"))
                        discountedBillAmount = (BigDecimal) data.getSerializableExtra("DISCOUNT_BILL_AMOUNT");
                    planTitle = data.getStringExtra("PLAN_TITLE");
                    nudgePlan = data.getParcelableExtra("NUDGE_PLAN");
                    planOfferText = data.getStringExtra("PLAN_OFFER_TEXT");

                    // The part codes are replaced only when the result carries PLAN_PART_CODE;
                    // otherwise the fields keep their previous values.
                    if (data.hasExtra("PLAN_PART_CODE")) {
                        planPartCode = data.getStringExtra("PLAN_PART_CODE");
                        contractPartCode = data.getStringExtra("CONTRACT_PART_CODE");
                    }
                    // Applies the plan to the UI first, then asks the parent to hide its nudge
                    // sheet; the cast assumes the parent is a FragmentBillPayment.
                    onSetUpgradePlan(planTitle, discountedBillAmount);
                    if (getParentFragment() != null)
                        ((FragmentBillPayment) getParentFragment()).hideSheetMyBillNudge();
                    // Returning here skips super, since this fragment has consumed the result.
                    return;
                } else if (data != null && data.hasExtra("NO_PLAN_ACTION")
                        && data.getIntExtra("NO_PLAN_ACTION", 0) == 1) {
                    removePlanAction();
                    if (getParentFragment() != null)
                        ((FragmentBillPayment) getParentFragment()).hideSheetMyBillNudge();
                    return;
                }
            } else if (requestCode == 2082) {
                if (data != null && data.hasExtra("RENEW") && data.getIntExtra("RENEW", 0) == 1) {
                    if (data.hasExtra("DISCOUNT_BILL_AMOUNT"))
                        discountedBillAmount = (BigDecimal) data.getSerializableExtra("DISCOUNT_BILL_AMOUNT");
                    planTitle = data.getStringExtra("PLAN_TITLE");
                    nudgePlan = data.getParcelableExtra("NUDGE_PLAN");
                    planOfferText = data.getStringExtra("PLAN_OFFER_TEXT");
                    if (data.hasExtra("PLAN_PART_CODE")) {
                        planPartCode = data.getStringExtra("PLAN_PART_CODE");
                        contractPartCode = data.getStringExtra("CONTRACT_PART_CODE");
                    }
                    onSetRenewPlan(planTitle, discountedBillAmount);
                    if (getParentFragment() != null)
                        ((FragmentBillPayment) getParentFragment()).hideSheetMyBillNudge();
                    return;
                } else if (data != null && data.hasExtra("NO_PLAN_ACTION") &&
                        data.getIntExtra("NO_PLAN_ACTION", 0) == 1) {
                    removePlanAction();
                    if (getParentFragment() != null)
                        ((FragmentBillPayment) getParentFragment()).hideSheetMyBillNudge();
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * loadComponents must run first because initialize and loadData use the view fields it looks
     * up; loadData then starts the first fetch.
     */
    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        loadComponents();
        initialize();
        loadData();
    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_bill_payment_mypostpaid;
    }

    /**
     * Always returns true; the flag is passed to update, which reloads only when it is true.
     */
    @Override
    public boolean refreshIfNeeded(boolean manuallyRequested) {
        update(manuallyRequested);
        return true;
    }

    /**
     * Reloads unconditionally, unlike update(false).
     */
    @Override
    protected void onRefreshNeeded() {
        loadData();
    }

    /**
     * With no arguments, as from onLineConfirm, or with a first argument of true, this reloads;
     * update(false) does nothing. The first argument must be a Boolean, or the cast throws.
     */
    @Override
    public void update(Object... parameters) {
        if (parameters.length == 0 || (boolean) parameters[0])
            loadData();
    }

    /**
     * The data comes from the parent fragment, so without a parent nothing loads.
     */
    private void loadData() {
        if (getParentFragment() == null)
            return;

        // Clears the previous amounts and any no-postpaid view, removes the parent's error, then
        // shows skeletons; showSkeletons also clears any chosen plan.
        clearContent();
        ((FragmentBillPayment) getParentFragment()).removeMajorError();
        showSkeletons();

        btnContinue.setText(R.string.generic_continue);
        // The selection is read here, on the main thread, so the worker matches against the line
        // selected when the load began.
        PaymentLine prevSelectedLine = selectedLine;
        new Thread(() -> {
            // Runs on the worker thread. A null result posts nothing, so the skeletons stay on
            // screen and the fields keep their old values.
            ParseProvider.PaymentsResult result = ((FragmentBillPayment) getParentFragment()).loadMyBillPayment();
            if (result != null) {
                // Matching and grouping run off the main thread and produce objects from the fresh
                // result rather than reusing old ones.
                PaymentLine currentLine = matchSelectedLine(result.paymentLines, prevSelectedLine);
                BillingAccount currentBillingAccount = matchSelectedBillingAccount(result.billingAccounts, currentLine);
                HashMap<String, PostpaidLine> mapPaymentLines = getLines(result);

                // The result, line, account and map fields are assigned together on the main
                // thread just before showContent, which reads them.
                handler.post(() -> {
                    clearContent();
                    // With no matching line or account, the no-postpaid view is shown and the
                    // previous selection fields stay unchanged.
                    if (currentLine == null || currentBillingAccount == null) {
                        showNoPostpaidLogin();
                        return;
                    }
                    paymentsResult = result;
                    selectedLine = currentLine;
                    selectedBillingAccount = currentBillingAccount;
                    this.mapPaymentLines = mapPaymentLines;
                    showContent(result);
                });
            }
        }).start();
    }

    /**
     * With no earlier selection, this picks the line whose stripped MSISDN equals the profile
     * username without its country code. Otherwise it re-finds the earlier line in the fresh list.
     * The match ignores case.
     * No match returns null, which leads to the no-postpaid view.
     */
    private PaymentLine matchSelectedLine(ArrayList<PaymentLine> paymentLines, PaymentLine prevSelectedLine) {
        if (prevSelectedLine == null) {
            // Returns the first match, so if two lines share a stripped MSISDN the earlier one in
            // the list wins.
            for (PaymentLine pLine : paymentLines)
                if (pLine.getMsisdnStripped().equalsIgnoreCase(Environment.removeCodeFromMsisdn(vivaProfile.getUsername()))) {
                    return pLine;
                }
        } else {
            for (PaymentLine pLine : paymentLines)
                if (pLine.getMsisdnStripped().equalsIgnoreCase(prevSelectedLine.getMsisdnStripped())) {
                    return pLine;
                }
        }
        return null;
    }

    /**
     * Groups lines by their billing account number. For example, lines A and B whose parent
     * account is X and line C under Y give {X: [A, B], Y: [C]}; a line with no matching account is
     * left out.
     */
    private HashMap<String, PostpaidLine> getLines(ParseProvider.PaymentsResult result) {
        HashMap<String, PostpaidLine> mapPaymentLines = new HashMap<>();
        for (PaymentLine line : result.paymentLines) {
            BillingAccount currentBillingAccount = matchSelectedBillingAccount(result.billingAccounts, line);
            if (currentBillingAccount == null)
                continue;
            if (mapPaymentLines.containsKey(currentBillingAccount.getDetailBanAccountNumber())) {
                mapPaymentLines.get(currentBillingAccount.getDetailBanAccountNumber()).addPaymentLine(line);
            } else {
                // This second lookup returns the same account as currentBillingAccount, since the
                // inputs are unchanged.
                PostpaidLine postpaidLine = new PostpaidLine(matchSelectedBillingAccount(result.billingAccounts, line));
                postpaidLine.addPaymentLine(line);
                mapPaymentLines.put(currentBillingAccount.getDetailBanAccountNumber(), postpaidLine);
            }
        }
        return mapPaymentLines;
    }

    /**
     * && binds tighter than ||. A line with no parent account number matches only when exactly one
     * account exists, and then gets that account; otherwise its parent number must equal the
     * account number, ignoring case. A null line or an empty list gives null.
     */
    private BillingAccount matchSelectedBillingAccount(ArrayList<BillingAccount> billingAccounts, PaymentLine line) {
        if (line == null)
            return null;
        for (BillingAccount account : billingAccounts) {
            if (line.getParentAccountNumber() == null && billingAccounts.size() == 1 ||
                    line.getParentAccountNumber() != null && line.getParentAccountNumber().equalsIgnoreCase(account.getDetailBanAccountNumber())) {
                return account;
            }
        }
        return null;
    }

    private void showSkeletons() {
        if (isLayoutInflaterInvalid())
            return;
        // Clears any chosen plan and hides both nudge cards so a reload starts with no plan;
        // showContent shows the nudge again if the new result has one.
        resetPlanAction();
        ((SkeletonLayout) v.findViewById(R.id.skeletonMsisdn)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBill)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBillPaymentAmount)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBillBilledAndUnbilled)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBillBilled)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBillAmountOr)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBillEnterAmount)).showSkeleton();
        v.findViewById(R.id.myBillTotal).setVisibility(View.GONE);
    }

    /**
     * Runs both before the fetch and again when its result arrives, so the screen is reset
     * whichever outcome follows.
     */
    private void clearContent() {
        if (viewNoPostpaidLogincontent != null)
            llContent.removeView(viewNoPostpaidLogincontent);

        llContent.findViewById(R.id.viewMyBill).setVisibility(View.VISIBLE);
        llContent.findViewById(R.id.viewPaymentAmount).setVisibility(View.VISIBLE);
        v.findViewById(R.id.myBillTotal).setVisibility(View.VISIBLE);
        unSelectPresetAmounts();
        // Setting empty text also fires textWatcherCustomAmount, which resets the meter
        // background; disableButtonContinue runs afterward, so the button ends disabled whatever
        // the watcher set.
        edtMyBillCustomAmount.setText("");
        disableButtonContinue();
        txtMyBillTotalAmountValue.setText("0.00");
    }

    private void showNoPostpaidLogin() {
        if (isLayoutInflaterInvalid())
            return;

        // A fresh view is inflated on each call and kept in the field so clearContent can remove
        // it on the next load.
        viewNoPostpaidLogincontent = getLayoutInflater().inflate(R.layout.view_bill_payment_nopostpaid_login, null);
        llContent.findViewById(R.id.viewMyBill).setVisibility(View.GONE);
        llContent.findViewById(R.id.viewPaymentAmount).setVisibility(View.GONE);
        v.findViewById(R.id.myBillTotal).setVisibility(View.GONE);
        llContent.addView(viewNoPostpaidLogincontent);
        // Admin profiles get an extra HTML subtitle; for others it is hidden, so a reused layout
        // never shows stale text.
        if (vivaProfile.isAdmin()) {
            viewNoPostpaidLogincontent.findViewById(R.id.txtSubTitleAdmin).setVisibility(View.VISIBLE);
            ((TextView) viewNoPostpaidLogincontent.findViewById(R.id.txtSubTitleAdmin)).setText(Environment.fromHtml(getString(
                    R.string.bill_payment_mypostpaid_prepaidlogin_desc_admin)));
        } else {
            viewNoPostpaidLogincontent.findViewById(R.id.txtSubTitleAdmin).setVisibility(View.GONE);
        }
        viewNoPostpaidLogincontent.findViewById(R.id.btn).setOnClickListener(clickListenerRechargePrepaid);
    }

    private void showNoContent() {
        if (isLayoutInflaterInvalid())
            return;
    }

    private void showContent(ParseProvider.PaymentsResult result) {
        if (isLayoutInflaterInvalid() || getContext() == null)
            return;

        // Relies on selectedBillingAccount and mapPaymentLines having been assigned just before
        // this call, so the display lists every line of the account.
        txtMsisdn.setText(getCurrentSelectedLineDisplay());
        // The line picker is reset to inactive first, then enabled only for admins who have more
        // than one line.
        ivArrowMSISDN.setVisibility(View.GONE);
        llMSISDN.setOnClickListener(null);
        llMSISDN.setBackground(null);

        if (result.paymentLines.size() > 1 && vivaProfile.isAdmin()) {
            ivArrowMSISDN.setVisibility(View.VISIBLE);
            llMSISDN.setBackgroundResource(R.drawable.ripple_item);
            llMSISDN.setOnClickListener(view -> showSheetSelectLines());
        }

        ((TextView) v.findViewById(R.id.txtMyBillLoggedinLine)).setText(getCurrentSelectedLineDisplay());
        // Starts from the raw string; if it parses as a BigDecimal, the formatted form replaces
        // it, and otherwise the raw text is shown, for example "abc BHD".
        String billedAmount = selectedBillingAccount.getDetailBilledAmountDue();
        try {
            billedAmount = Environment.formatBigDecimal(new BigDecimal(selectedBillingAccount.getDetailBilledAmountDue())).toString();
        } catch (Exception ignored) {
        }
        ((TextView) v.findViewById(R.id.txtMyBillAmount)).setText(billedAmount + " BHD");
        // In right-to-left layouts the currency comes first, overwriting the text just set.
        if (Environment.isRTL(requireContext())) {
            ((TextView) v.findViewById(R.id.txtMyBillAmount)).setText("BHD " + billedAmount);
        }
        String unbilledAmount = selectedBillingAccount.getUnbilledAmount();
        try {
            unbilledAmount = Environment.formatBigDecimal(new BigDecimal(selectedBillingAccount.getUnbilledAmount())).toString();
        } catch (Exception ignored) {
        }
        ((TextView) v.findViewById(R.id.txtMyBillUnbilledAmountValue)).setText(unbilledAmount);
        ((TextView) v.findViewById(R.id.txtMyBillIssueDateValue)).setText(result.billDate);
        ((TextView) v.findViewById(R.id.txtMyBillDueDateValue)).setText(result.billDueDate);
        ((TextView) v.findViewById(R.id.txtMyBillBilledAmountValue)).setText(selectedBillingAccount.getDetailBilledAmountDue());
        ((TextView) v.findViewById(R.id.txtMyBillBilledAndUnbilledAmountValue)).setText(selectedBillingAccount.getOutstandingAmount());

        ((SkeletonLayout) v.findViewById(R.id.skeletonMsisdn)).showOriginal();
        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBill)).showOriginal();
        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBillPaymentAmount)).showOriginal();
        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBillBilledAndUnbilled)).showOriginal();
        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBillBilled)).showOriginal();
        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBillAmountOr)).showOriginal();
        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBillEnterAmount)).showOriginal();
        // Calling the listener directly selects the billed option by default, which sets the total
        // and the Continue state.
        v.findViewById(R.id.myBillTotal).setVisibility(View.VISIBLE);
        clickListenerBilledSelect.onClick(clMyBillBilled);

        View viewNudgeSelected = v.findViewById(R.id.viewNudgeSelected);
        // A nudge colour that fails to parse leaves both card backgrounds unchanged. Without a
        // nudge the card stays hidden, since resetPlanAction hid it during showSkeletons.
        if (result.nudge != null) {
            View viewNudge = v.findViewById(R.id.viewNudge);
            try {
                viewNudge.findViewById(R.id.clBillNudgingContent).getBackground().setColorFilter(Color.parseColor(result.nudge.color), PorterDuff.Mode.SRC_ATOP);
                viewNudgeSelected.findViewById(R.id.clBillNudgingContent).getBackground().setColorFilter(Color.parseColor(result.nudge.color), PorterDuff.Mode.SRC_ATOP);
            } catch (Exception ignored) {
            }
            viewNudge.setVisibility(View.VISIBLE);
            ((TextView) viewNudge.findViewById(R.id.txtContent)).setText(result.nudge.text);
            viewNudge.findViewById(R.id.llClickable).setOnClickListener(clickListenerNudge);
        }
        // The selected-plan card starts hidden because every reload clears the plan state.
        viewNudgeSelected.setVisibility(View.GONE);
    }

    private void loadComponents() {
        llContent = v.findViewById(R.id.llContent);
        txtMyBillViewDetails = v.findViewById(R.id.txtMyBillViewDetails);
        llBillViewDownload = v.findViewById(R.id.llBillViewDownload);
        pbBillViewDownload = v.findViewById(R.id.pbBillViewDownload);
        llMyBillExpanded = v.findViewById(R.id.llMyBillExpanded);
        clMyBillBilled = v.findViewById(R.id.clMyBillBilled);
        clMyBillBilledAndUnbilled = v.findViewById(R.id.clMyBillBilledAndUnbilled);
        txtMyBillBilledAmountValue = v.findViewById(R.id.txtMyBillBilledAmountValue);
        // Forces left-to-right text direction on both amount values whatever the layout direction.
        txtMyBillBilledAmountValue.setTextDirection(View.TEXT_DIRECTION_LTR);
        txtMyBillBilledAndUnbilledAmountValue = v.findViewById(R.id.txtMyBillBilledAndUnbilledAmountValue);
        txtMyBillBilledAndUnbilledAmountValue.setTextDirection(View.TEXT_DIRECTION_LTR);
        edtMyBillCustomAmount = v.findViewById(R.id.edtMyBillEnterAmount);
        llMeter = v.findViewById(R.id.llMeter);
        btnContinue = v.findViewById(R.id.btnContinue);
        txtMyBillTotalAmountValue = v.findViewById(R.id.txtMyBillTotalAmountValue);
        ivArrowMSISDN = v.findViewById(R.id.ivArrowMSISDN);
        llMSISDN = v.findViewById(R.id.llMSISDN);
        txtMsisdn = v.findViewById(R.id.txtMSISDN);
    }

    private void initialize() {
        // Assumes the layout gives llContent a LayoutTransition; getLayoutTransition returns null
        // when none is set.
        llContent.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        llContent.getLayoutTransition().setAnimateParentHierarchy(false);
        ivArrowMSISDN.setVisibility(View.GONE);
        llMSISDN.setOnClickListener(null);
        llMSISDN.setBackground(null);
        // No account is selected yet, so the display falls back to the profile username; the null
        // check on the account also keeps mapPaymentLines, still null here, from being read.
        txtMsisdn.setText(getCurrentSelectedLineDisplay());
        edtMyBillCustomAmount.requestFocus();
        unSelectPresetAmounts();
        disableButtonContinue();
        txtMyBillTotalAmountValue.setText("0.00");
        ((TextView) v.findViewById(R.id.txtMyBillLoggedinLine)).setText(getCurrentSelectedLineDisplay());

        v.findViewById(R.id.txtMyBillClose).setOnClickListener(clickListenerCloseDetails);
        txtMyBillViewDetails.setOnClickListener(clickListenerOpenDetails);
        llBillViewDownload.setOnClickListener(clickListenerDownloadDetails);
        pbBillViewDownload.setVisibility(View.GONE);
        llBillViewDownload.setVisibility(View.GONE);
        clMyBillBilled.setOnClickListener(clickListenerBilledSelect);
        clMyBillBilledAndUnbilled.setOnClickListener(clickListenerBilledAndUnbilledSelect);
        // The watcher is attached only after the initial state is set, so the setup above triggers
        // no validation or analytics.
        edtMyBillCustomAmount.addTextChangedListener(textWatcherCustomAmount);
        edtMyBillCustomAmount.setTextDirection(Environment.isRTL(requireContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
    }

    // preset amount
    private void unSelectPresetAmounts() {
        if (getContext() == null)
            return;
        clMyBillBilled.setBackgroundResource(R.drawable.ripple_pr_option_selector_off);
        clMyBillBilledAndUnbilled.setBackgroundResource(R.drawable.ripple_pr_option_selector_off);
        ((ImageView) v.findViewById(R.id.ivMyBillBilledOption)).setImageResource(R.drawable.ic_icon_pr_radiobutton_off);
        ((ImageView) v.findViewById(R.id.ivMyBillBilledAndUnbilledOption)).setImageResource(R.drawable.ic_icon_pr_radiobutton_off);
        Typeface custom_font = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_regular.ttf");
        txtMyBillBilledAmountValue.setTypeface(custom_font, Typeface.NORMAL);
        txtMyBillBilledAndUnbilledAmountValue.setTypeface(custom_font, Typeface.NORMAL);
    }

    /**
     * Both enable and disable reset the label to Continue, so any upgrade or renew label must be
     * applied after calling either of them.
     */
    private void enableButtonContinue() {
        if (getContext() == null)
            return;
        btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnContinue.setText(R.string.generic_continue);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        btnContinue.setOnClickListener(clickListenerContinue);
    }

    private void disableButtonContinue() {
        if (getContext() == null)
            return;

        btnContinue.setBackgroundResource(R.drawable.button_disabled);
        btnContinue.setText(R.string.generic_continue);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        // Clearing the listener makes the disabled button inert rather than only greyed out.
        btnContinue.setOnClickListener(null);
    }

    /**
     * The total shows the typed text itself. For example, with a minimum of 0.5, "0.3" gives the
     * error background, 0.00 and a disabled button, and "2" gives the correct background, total
     * "2" and an enabled button. Text that BigDecimal cannot parse, such as ".", lands in the
     * catch and is treated like a too-small amount.
     */
    private void checkCustomAmountAfterTextChange(View llPayment, String text) {
        if (getActivity() == null || getContext() == null)
            return;
        try {
            if (text.length() > 0) {
                if (new BigDecimal(text).doubleValue() < getMinPostpaidValue().doubleValue()) {
                    llPayment.setBackgroundResource(R.drawable.containeredittext_error);
                    txtMyBillTotalAmountValue.setText("0.00");
                    disableButtonContinue();
                } else {
                    llPayment.setBackgroundResource(R.drawable.containeredittext_correct);
                    txtMyBillTotalAmountValue.setText(text);
                    enableButtonContinue();
                }
            } else {
                llPayment.setBackgroundResource(R.drawable.containeredittext_focused);
                txtMyBillTotalAmountValue.setText("0.00");
                disableButtonContinue();
                // With an upgrade or renewal chosen, an empty or invalid amount counts as zero,
                // which enables the upgrade or renew submit button instead of Continue.
                if (upgrade || renew)
                    setPlanWithoutDiscountActionEnabled(BigDecimal.ZERO);
            }
        } catch (Exception e) {
            llPayment.setBackgroundResource(R.drawable.containeredittext_error);
            txtMyBillTotalAmountValue.setText("0.00");
            disableButtonContinue();
            if (upgrade || renew)
                setPlanWithoutDiscountActionEnabled(BigDecimal.ZERO);
        }
    }

    /**
     * Uses the server minimum when it is positive and otherwise 0.1; a minimum of 0 therefore
     * gives 0.1. It reads paymentsResult, which is reached only once a load has succeeded.
     */
    private BigDecimal getMinPostpaidValue() {
        if (paymentsResult.minimumPostpaidAmount.doubleValue() > 0)
            return paymentsResult.minimumPostpaidAmount;
        return BigDecimal.valueOf(0.1);
    }

    /**
     * The watcher is detached while clearing so that the preset option just selected is not
     * unselected and the total is not reset to 0.00.
     */
    private void resetEditTextCustomAmount() {
        edtMyBillCustomAmount.removeTextChangedListener(textWatcherCustomAmount);
        edtMyBillCustomAmount.setText("");
        llMeter.setBackgroundResource(R.drawable.containeredittext_focused);
        edtMyBillCustomAmount.addTextChangedListener(textWatcherCustomAmount);
    }

    /**
     * Joins every MSISDN of the selected account with " - ", for example "A - B". Without an
     * account it falls back to the selected line, and without that to the profile username.
     */
    private String getCurrentSelectedLineDisplay() {
        if (selectedBillingAccount != null && mapPaymentLines.containsKey(selectedBillingAccount.getDetailBanAccountNumber())) {
            StringBuffer msisdns = new StringBuffer();
            for (PaymentLine line : mapPaymentLines.get(selectedBillingAccount.getDetailBanAccountNumber()).getPaymentLines()) {
                if (msisdns.length() != 0)
                    msisdns.append(" - ");
                msisdns.append(line.getMsisdnStripped());
            }
            return msisdns.toString();
        } else if (selectedLine == null) {
            return DataAccess.getInstance().getCurrentProfile().getUsername();
        } else {
            return selectedLine.getMsisdnStripped();
        }
    }

    /**
     * Used for the payment and the PDF file name; with no line selected, the username without its
     * country code stands in for the MSISDN.
     */
    private String getCurrentSelectedLineMsisdn() {
        if (selectedLine == null) {
            return Environment.removeCodeFromMsisdn(vivaProfile.getUsername());
        } else {
            return selectedLine.getMsisdnStripped();
        }
    }

    private void openPdfFile(String savePath, String fileName) {
        if (getContext() == null)
            return;

        File path = new File(savePath);
        File myFile = new File(path, fileName);

        // Covers a download that reported success but left no file at the expected path.
        if (!myFile.exists()) {
            displayErrorDialog(R.string.err_generic);
            return;
        }

        // The authority is the package name plus ".provider" and must match a provider declared in
        // the manifest, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", myFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // Without this grant the viewer app cannot read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getContext().startActivity(intent);
        } catch (Exception e) {
            displayErrorDialog(R.string.err_generic);
        }
    }

    private boolean checkForStoragePermission() {
        if (getContext() == null)
            return false;

        // In Android 9 (API 28) and below, we need to ask for storage permission
        // In higher versions, the app will save to a local unshared storage (different app cannot access it, and it will be deleted when uninstalled)

        // From Android 10
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return true;

        // From Android 9
        // Permission was granted already
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // Permission previously denied, we show why, then we ask
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            displayStcDialog(getString(R.string.generic_storagepermission), getString(R.string.bill_payment_storagepermission_rationale), R.string.generic_ok, R.string.cancel, new ActionBarActivityBase.ISTCDialog() {
                @Override
                public void onPositive() {
                    onDownloadBillDetails();
                }

                @Override
                public void onNegative() {
                }
            });

            return false;
        }

        // First time asking
        requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return false;
    }

    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    onDownloadBillDetails();
                } else {
                    displayStcDialog(getString(R.string.generic_storagepermission), getString(R.string.bill_payment_storagepermission_denied), R.string.generic_ok);
                }
            });

    /**
     * The confirmation screen receives empty strings and a null list for the payment fields, plus
     * the nudge and plan details. The bill extras are added only when a discount exists; if the
     * billed amount fails to parse, the catch skips all four of them. For example, billed "10"
     * with a discounted amount of 7 gives BILLED_AMOUNT 10.0, DISCOUNT_AMOUNT 3.0 and TOTAL_AMOUNT
     * 7.
     */
    private void showPlanActionSuccess() {
        Intent intent = new Intent(getActivity(), ActivityPaymentRechargeNudgeConfirmation.class);
        intent.putExtra("EMAIL", "");
        intent.putExtra("HASPAYMENTDETAILS", "");
        intent.putExtra("ISBUSINESS", "");
        intent.putParcelableArrayListExtra("PaymentRecipientLIST", null);
        intent.putExtra("PAYMENTDETAILSSERVICETYPE", "");
        intent.putExtra("PAYMENTDETAILSSUBCHANNEL", "");
        intent.putExtra("PAYMENTDETAILSTOTALAMOUNT", "");
        intent.putExtra("PAYMENTDETAILSTYPE", "");
        intent.putExtra("REGISTERCCMESSAGE", "");
        intent.putExtra(ActivityPaymentRechargeConfirmation.Source.class.getSimpleName(), ActivityPaymentRechargeConfirmation.Source.BILL_SINGLE.ordinal());

        intent.putExtra("NUDGE_SUCCESS", 1);
        intent.putExtra("NUDGE_PLAN", nudgePlan);
        intent.putExtra("NUDGE_TYPE", paymentsResult.nudge.type);
        intent.putExtra("PLAN_TITLE", planTitle);
        if (discountedBillAmount != null) {
            try {
                BigDecimal currentBillAmount = BigDecimal.valueOf(Double.parseDouble(selectedBillingAccount.getDetailBilledAmountDue()));
                intent.putExtra("BILLED_AMOUNT", currentBillAmount);
                intent.putExtra("DISCOUNT_AMOUNT", currentBillAmount.subtract(discountedBillAmount));
                intent.putExtra("TOTAL_AMOUNT", discountedBillAmount);
                intent.putExtra("STC_NUMBER", selectedLine.getMsisdnStripped());
            } catch (Exception ignored) {
            }
        }
        intent.putExtra("AUTO", true);
        // onActivityResult here does not handle 2063, so the result goes to super.
        startActivityForResult(intent, 2063);
    }


    /**
     * onRemovePlanAction makes the nudge card visible, so it must run before the card is hidden
     * here.
     */
    private void removePlanAction() {
        onRemovePlanAction();
        v.findViewById(R.id.viewNudge).setVisibility(View.GONE);
    }

    // Callbacks
    public void onNudgeClicked(boolean upgrade) {
        if (upgrade) {
            Intent intentUpgrade = new Intent(getActivity(), ActivityPlanUpgrade.class);
            intentUpgrade.putExtra("LINENUMBER", selectedLine != null ? selectedLine.getMsisdnStripped() : null);
            intentUpgrade.putExtra("FLOW", ActivityPlanBase.Flow.PAYMENT_BILL.ordinal());
            startActivityForResult(intentUpgrade, 2083);
        } else {
            Intent intentRenewal = new Intent(getActivity(), ActivityPlanRenewal.class);
            intentRenewal.putExtra("LINENUMBER", selectedLine != null ? selectedLine.getMsisdnStripped() : null);
            intentRenewal.putExtra("FLOW", ActivityPlanBase.Flow.PAYMENT_BILL.ordinal());
            startActivityForResult(intentRenewal, 2082);
        }
    }

    /**
     * Shows a modal progress view, then submits the renewal on a worker thread using the selected
     * line and the part codes from the plan result, so selectedLine must be set. A failure opens
     * the error screen with the API error's title and body, or only the message otherwise; success
     * opens the confirmation screen.
     */
    private void onRenewalNow() {
        v.findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        v.findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().submitPlanRenewalNative(selectedLine.getMsisdnStripped(), planPartCode, contractPartCode,
                    true);
            handler.post(() -> {
                v.findViewById(R.id.clProgress).setVisibility(View.GONE);
                v.findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
                if (result.failed()) {
                    // The progress views were hidden first, so a detached fragment is simply left
                    // without any error screen.
                    if (getActivity() == null)
                        return;
                    Intent intent = new Intent(getActivity(), ActivityAccountSummaryNudgeError.class);
                    intent.putExtra(ActivityAccountSummaryNudgeError.Type.class.getSimpleName(), ActivityAccountSummaryNudgeError.Type.RENEW.ordinal());
                    if (result.failedWithApiError()) {
                        intent.putExtra("ERROR_TITLE", result.getApiError().errorTitle);
                        intent.putExtra("ERROR_DESC", result.getApiError().errorBody);
                    } else {
                        intent.putExtra("ERROR_DESC", result.getMessage());
                    }
                    startActivityForResult(intent, 2084);
                    return;
                }
                showPlanActionSuccess();
            });
        }).start();
    }

    /**
     * Mirrors onRenewalNow for the upgrade submit, with the UPGRADE error type and request code
     * 2086.
     */
    private void onUpgradeNow() {
        v.findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        v.findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().submitPlanUpgradeNative(selectedLine.getMsisdnStripped(), planPartCode, contractPartCode,
                    true);
            handler.post(() -> {
                v.findViewById(R.id.clProgress).setVisibility(View.GONE);
                v.findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
                if (result.failed()) {
                    if (getActivity() == null)
                        return;
                    Intent intent = new Intent(getActivity(), ActivityAccountSummaryNudgeError.class);
                    intent.putExtra(ActivityAccountSummaryNudgeError.Type.class.getSimpleName(), ActivityAccountSummaryNudgeError.Type.UPGRADE.ordinal());
                    if (result.failedWithApiError()) {
                        intent.putExtra("ERROR_TITLE", result.getApiError().errorTitle);
                        intent.putExtra("ERROR_DESC", result.getApiError().errorBody);
                    } else {
                        intent.putExtra("ERROR_DESC", result.getMessage());
                    }
                    startActivityForResult(intent, 2086);
                    return;
                }
                showPlanActionSuccess();
            });
        }).start();
    }

    /**
     * Builds the payment-method intent. Nudge and plan extras are added only when a plan is chosen
     * and a nudge exists. BILLED_AMOUNT is added only for a positive bill, and DISCOUNT_AMOUNT
     * only when the discounted amount is positive too; for example, a bill of 12 with a discounted
     * amount of 9 gives 3.0.
     */
    private void onContinue() {
        if (getActivity() == null)
            return;
        Intent intent = new Intent(getActivity(), ActivityPaymentMethod.class);
        intent.putExtra(ActivityPaymentMethod.Source.class.getSimpleName(), ActivityPaymentMethod.Source.BILL_SINGLE.ordinal());
        intent.putExtra("AUTO", paymentsResult.autoSubscribeEnabled);
        intent.putExtra("QUEST", paymentsResult.hasQuestMilestone);
        intent.putExtra("AUTO_LINK", paymentsResult.autoSubscribeLink);

        if ((upgrade || renew) && paymentsResult.nudge != null) {
            intent.putExtra("NUDGE_TYPE", paymentsResult.nudge.type);
            intent.putExtra("NUDGE_PLAN", nudgePlan);
            intent.putExtra("PLAN_TITLE", planTitle);
            intent.putExtra("PLAN_OFFER_TEXT", planOfferText);
            if (discountedBillAmount != null) {
                try {
                    BigDecimal currentBillAmount = BigDecimal.valueOf(Double.parseDouble(selectedBillingAccount.getDetailBilledAmountDue()));
                    if (currentBillAmount.doubleValue() > 0) {
                        intent.putExtra("BILLED_AMOUNT", currentBillAmount);
                        if (discountedBillAmount.doubleValue() > 0)
                            intent.putExtra("DISCOUNT_AMOUNT", currentBillAmount.subtract(discountedBillAmount));
                    }
                } catch (Exception ignored) {
                }
            }
            if (planPartCode != null) {
                intent.putExtra("PLAN_PART_CODE", planPartCode);
                intent.putExtra("CONTRACT_PART_CODE", contractPartCode);
            }
        }

        ArrayList<Payment> paymentList = new ArrayList<Payment>();
        // Both payment amounts are the text shown in the total, so whichever option or custom
        // amount was last applied there, including a discounted total, is the amount charged.
        Payment payment = new Payment(txtMyBillTotalAmountValue.getText().toString(), txtMyBillTotalAmountValue.getText().toString(),
                selectedBillingAccount.getDetailBanAccountNumber());
        payment.addMsisdn(getCurrentSelectedLineMsisdn());
        paymentList.add(payment);
        intent.putExtra("PaymentLIST", paymentList);
        intent.putParcelableArrayListExtra("PaymentMethodLIST", paymentsResult.paymentMethods);
        intent.putExtra("AMOUNT", txtMyBillTotalAmountValue.getText().toString());
        // Started from the parent fragment, so the parent, not this fragment, receives result
        // 2061.
        getParentFragment().startActivityForResult(intent, 2061);
        if (getContext() != null)
            Analytics.with(getContext()).track("PAR - Continue Clicked", new Properties().putValue("event name", "button click"));
    }

    private void onOpenBillDetails() {
        llMyBillExpanded.setVisibility(View.VISIBLE);
        txtMyBillViewDetails.setVisibility(View.GONE);
        // fadeinView comes from FragmentBase; the download link appears only while the details are
        // expanded.
        fadeinView(llBillViewDownload);
        if (getContext() != null)
            Analytics.with(getContext()).track("PAR - View details");
    }

    private void onCloseBillDetails() {
        llMyBillExpanded.setVisibility(View.GONE);
        // The download link is hidden along with the details, matching the rule in
        // onOpenBillDetails.
        fadeinView(txtMyBillViewDetails);
        llBillViewDownload.setVisibility(View.GONE);
    }

    // Download bill
    private void onDownloadBillDetails() {
        pbBillViewDownload.setVisibility(View.VISIBLE);
        llBillViewDownload.setVisibility(View.INVISIBLE);

        // Saves into the app's own external documents folder for this activity; the file name
        // joins the MSISDN and a date string.
        File savePath = getActivity().getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS);

        String fileName = "bill_" + getCurrentSelectedLineMsisdn() + "_" + Environment.getFilenameDate(new Date()) +
                ".pdf";
        // On the worker thread, the last-bill metadata is fetched first and its pdf field is then
        // downloaded. A successful response without valid data becomes a generic ERROR, while a
        // failure keeps its own code.
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().getLastBillNative(true);
            if (result.succeeded() && result.hasValidData(ParseProvider.LastBillResult.class)) {
                result = DataAccess.getInstance().downloadLastBill(savePath.getPath(), fileName, ((ParseProvider.LastBillResult) result.getData()).pdf);
            } else if (!result.failed() && !result.hasValidData(ParseProvider.LastBillResult.class)) {
                result = new DataResult(DataResult.DATACODE.ERROR);
            }
            final DataResult finalResult = result;
            handler.post(() -> {
                pbBillViewDownload.setVisibility(View.GONE);
                // The download link comes back only if the details are still open, since the user
                // may have closed them during the download.
                if (llMyBillExpanded.getVisibility() == View.VISIBLE)
                    llBillViewDownload.setVisibility(View.VISIBLE);
                if (finalResult.failed()) {
                    // NOTFOUND hides the download link with no dialog; other failures show the API
                    // error when there is one, or a generic error dialog otherwise.
                    if (finalResult.getCode() == DataResult.DATACODE.NOTFOUND)
                        llBillViewDownload.setVisibility(View.GONE);
                    else if (finalResult.failedWithApiError())
                        displayApiError(finalResult.getApiError());
                    else
                        displayErrorDialog(finalResult);
                    return;
                }
                openPdfFile(savePath.getPath(), fileName);
            });
        }).start();
    }

    /**
     * Selects the billed option. For example, billed "15.500" puts "15.500" in the total and
     * enables Continue, while "0" or text that cannot be parsed gives 0.00, a disabled button and,
     * with a plan chosen, the submit button.
     */
    private void onBilledSelect() {
        clMyBillBilled.setBackgroundResource(R.drawable.ripple_pr_option_selector_on);
        clMyBillBilledAndUnbilled.setBackgroundResource(R.drawable.ripple_pr_option_selector_off);
        // Clears the custom amount without firing the watcher, so the selection just made stays in
        // place.
        resetEditTextCustomAmount();
        BigDecimal billedAmount;
        try {
            billedAmount = new BigDecimal(selectedBillingAccount.getDetailBilledAmountDue());
        } catch (Exception e) {
            billedAmount = BigDecimal.ZERO;
        }
        if (billedAmount.doubleValue() > 0) {
            txtMyBillTotalAmountValue.setText(selectedBillingAccount.getDetailBilledAmountDue());
            enableButtonContinue();
        } else {
            txtMyBillTotalAmountValue.setText("0.00");
            disableButtonContinue();
            if (upgrade || renew)
                setPlanWithoutDiscountActionEnabled(billedAmount);
        }
        // The radio icons and fonts are applied after 100 ms; the context check skips this if the
        // fragment has detached in the meantime.
        handler.postDelayed(() -> {
            if (getContext() == null)
                return;
            ((ImageView) v.findViewById(R.id.ivMyBillBilledOption)).setImageResource(R.drawable.ic_icon_pr_radiobutton_on);
            ((ImageView) v.findViewById(R.id.ivMyBillBilledAndUnbilledOption)).setImageResource(R.drawable.ic_icon_pr_radiobutton_off);
            Typeface custom_font = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_bold.ttf");
            Typeface custom_font_regular = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_regular.ttf");
            txtMyBillBilledAmountValue.setTypeface(custom_font, Typeface.NORMAL);
            txtMyBillBilledAndUnbilledAmountValue.setTypeface(custom_font_regular, Typeface.NORMAL);
        }, 100);
    }

    /**
     * Mirrors onBilledSelect using the outstanding amount, which covers billed and unbilled
     * charges together.
     */
    private void onBilledAndUnbilledSelect() {
        clMyBillBilledAndUnbilled.setBackgroundResource(R.drawable.ripple_pr_option_selector_on);
        clMyBillBilled.setBackgroundResource(R.drawable.ripple_pr_option_selector_off);
        resetEditTextCustomAmount();
        BigDecimal outstandingAmount;
        try {
            outstandingAmount = new BigDecimal(selectedBillingAccount.getOutstandingAmount());
        } catch (Exception e) {
            outstandingAmount = BigDecimal.ZERO;
        }
        if (outstandingAmount.doubleValue() > 0) {
            enableButtonContinue();
            txtMyBillTotalAmountValue.setText(selectedBillingAccount.getOutstandingAmount());
        } else {
            txtMyBillTotalAmountValue.setText("0.00");
            disableButtonContinue();
            if (upgrade || renew)
                setPlanWithoutDiscountActionEnabled(outstandingAmount);
        }
        handler.postDelayed(() -> {
            if (getContext() == null)
                return;
            ((ImageView) v.findViewById(R.id.ivMyBillBilledAndUnbilledOption)).setImageResource(R.drawable.ic_icon_pr_radiobutton_on);
            ((ImageView) v.findViewById(R.id.ivMyBillBilledOption)).setImageResource(R.drawable.ic_icon_pr_radiobutton_off);
            Typeface custom_font = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_bold.ttf");
            Typeface custom_font_regular = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_regular.ttf");
            txtMyBillBilledAndUnbilledAmountValue.setTypeface(custom_font, Typeface.NORMAL);
            txtMyBillBilledAmountValue.setTypeface(custom_font_regular, Typeface.NORMAL);
        }, 100);
    }

    /**
     * The line may be null if the sheet was confirmed without tapping a row; loadData then matches
     * by username again. update() with no arguments reloads, and loadData captures this line as
     * the previous selection.
     */
    private void onLineConfirm(PaymentLine line) {
        selectedLine = line;
        ivArrowMSISDN.setVisibility(View.GONE);
        llMSISDN.setOnClickListener(null);
        llMSISDN.setBackground(null);
        txtMsisdn.setText(getCurrentSelectedLineDisplay());
        update();
    }

    /**
     * openNativeScreen is called on the hosting activity, so the host must be an
     * ActionBarActivityBase.
     */
    private void onRechargePrepaid() {
        if (getActivity() == null) {
            return;
        }
        ((ActionBarActivityBase) getActivity()).openNativeScreen("rechargemyprepaid", DataAccess.getInstance().getCurrentProfile());
    }

    /**
     * Locks every amount option so the billed amount stays selected: the billed option is disabled
     * but not dimmed, while the others are also dimmed.
     */
    private void setPlanWithDiscountActionEnabled() {
        clMyBillBilled.setEnabled(false);
        clMyBillBilledAndUnbilled.setEnabled(false);
        clMyBillBilledAndUnbilled.setAlpha(.3f);
        edtMyBillCustomAmount.setEnabled(false);
        v.findViewById(R.id.llBillEnterAmount).setEnabled(false);
        v.findViewById(R.id.llBillEnterAmount).setAlpha(.3f);
        if (discountedBillAmount != null) {
            ((TextView) v.findViewById(R.id.txtMyBillTotalAmount)).setText(R.string.bn_bill_payment_total);

            TextView txtMyBillTotalAmountValueWithoutDiscount = ((TextView) v.findViewById(R.id.txtMyBillTotalAmountValueWithoutDiscount));
            txtMyBillTotalAmountValueWithoutDiscount.setVisibility(View.VISIBLE);
            // Shows the original billed amount struck through, next to the discounted total.
            SpannableString spanString = new SpannableString(selectedBillingAccount.getDetailBilledAmountDue() + " BHD");
            spanString.setSpan(new StrikethroughSpan(), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtMyBillTotalAmountValueWithoutDiscount.setText(spanString);
            // Rounds to three places and drops trailing zeros; for example, 7.250 becomes "7.25".
            // onContinue then pays this discounted value.
            txtMyBillTotalAmountValue.setText(Environment.formatBigDecimal(discountedBillAmount, 3).stripTrailingZeros().toPlainString());

            // A discounted amount of zero or less means nothing is left to pay, so the button
            // submits the upgrade or renewal directly; otherwise it stays Continue.
            if (discountedBillAmount.doubleValue() <= 0) {
                enableButtonContinue();
                btnContinue.setText(upgrade ? R.string.bn_upgrade_now : R.string.bn_renewal_now);
                btnContinue.setOnClickListener(upgrade ? clickListenerUpgradeNow : clickListenerRenewalNow);
            } else {
                btnContinue.setText(R.string.generic_continue);
                btnContinue.setOnClickListener(clickListenerContinue);
            }
        }
    }

    /**
     * Changes the button only for zero or less, for example an unpaid total of 0, and turns it
     * into the upgrade or renew submit; a positive amount leaves the current Continue state
     * unchanged.
     */
    private void setPlanWithoutDiscountActionEnabled(BigDecimal currentAmount) {
        if (currentAmount.doubleValue() <= 0) {
            enableButtonContinue();
            btnContinue.setText(upgrade ? R.string.bn_upgrade_now : R.string.bn_renewal_now);
            btnContinue.setOnClickListener(upgrade ? clickListenerUpgradeNow : clickListenerRenewalNow);
        }
    }

    /**
     * Sets the upgrade flag and shows the selected-plan card in place of the nudge card.
     * onBilledSelect must run before the plan setup because it resets the button label and
     * listener, which the plan methods then override.
     */
    private void onSetUpgradePlan(String planTitle, BigDecimal discountedBillAmount) {
        upgrade = true;
        this.discountedBillAmount = discountedBillAmount;
        View viewNudgeSelected = v.findViewById(R.id.viewNudgeSelected);
        ((TextView) viewNudgeSelected.findViewById(R.id.txtTitle)).setText(R.string.bn_upgrade_selected_title);
        ((TextView) viewNudgeSelected.findViewById(R.id.txtContent)).setText(planTitle);
        viewNudgeSelected.setVisibility(View.VISIBLE);

        v.findViewById(R.id.viewNudge).setVisibility(View.GONE);
        viewNudgeSelected.findViewById(R.id.ivClose).setOnClickListener(clickListenerRemovePlanAction);
        viewNudgeSelected.findViewById(R.id.llClickable).setOnClickListener(clickListenerNudgeSelected);

        onBilledSelect();
        if (discountedBillAmount != null)
            setPlanWithDiscountActionEnabled();
        else {
            // Without a discount the billed amount is parsed through double; a parse failure
            // leaves zero, which enables the submit button.
            BigDecimal currentAmount = BigDecimal.ZERO;
            try {
                currentAmount = BigDecimal.valueOf(Double.parseDouble(selectedBillingAccount.getDetailBilledAmountDue()));
            } catch (Exception ignored) {
            }
            setPlanWithoutDiscountActionEnabled(currentAmount);
        }
    }

    /**
     * Mirrors onSetUpgradePlan for renewal, setting the renew flag and using the renewal title.
     */
    private void onSetRenewPlan(String planTitle, BigDecimal discountedBillAmount) {
        renew = true;
        this.discountedBillAmount = discountedBillAmount;
        View viewNudgeSelected = v.findViewById(R.id.viewNudgeSelected);
        ((TextView) viewNudgeSelected.findViewById(R.id.txtTitle)).setText(R.string.bn_renewal_selected_title);
        ((TextView) viewNudgeSelected.findViewById(R.id.txtContent)).setText(planTitle);
        viewNudgeSelected.setVisibility(View.VISIBLE);

        v.findViewById(R.id.viewNudge).setVisibility(View.GONE);
        viewNudgeSelected.findViewById(R.id.ivClose).setOnClickListener(clickListenerRemovePlanAction);
        viewNudgeSelected.findViewById(R.id.llClickable).setOnClickListener(clickListenerNudgeSelected);

        onBilledSelect();
        if (discountedBillAmount != null)
            setPlanWithDiscountActionEnabled();
        else {
            BigDecimal currentAmount = BigDecimal.ZERO;
            try {
                currentAmount = BigDecimal.valueOf(Double.parseDouble(selectedBillingAccount.getDetailBilledAmountDue()));
            } catch (Exception ignored) {
            }
            setPlanWithoutDiscountActionEnabled(currentAmount);
        }
    }

    /**
     * Restores Continue, brings back the nudge card and unlocks the amount options. The total
     * label is reset only if a discount had changed it.
     */
    private void onRemovePlanAction() {
        btnContinue.setText(R.string.generic_continue);
        btnContinue.setOnClickListener(clickListenerContinue);

        v.findViewById(R.id.viewNudgeSelected).setVisibility(View.GONE);
        v.findViewById(R.id.viewNudge).setVisibility(View.VISIBLE);
        clMyBillBilled.setEnabled(true);
        clMyBillBilledAndUnbilled.setEnabled(true);
        clMyBillBilledAndUnbilled.setAlpha(1f);
        edtMyBillCustomAmount.setEnabled(true);
        v.findViewById(R.id.llBillEnterAmount).setEnabled(true);
        v.findViewById(R.id.llBillEnterAmount).setAlpha(1f);
        if (discountedBillAmount != null) {
            ((TextView) v.findViewById(R.id.txtMyBillTotalAmount)).setText(R.string.bill_payment_mypostpaid_total_amount);
            ((TextView) v.findViewById(R.id.txtMyBillTotalAmountValueWithoutDiscount)).setVisibility(View.GONE);
        }
        upgrade = false;
        renew = false;
        discountedBillAmount = null;
        planTitle = null;
        nudgePlan = null;
        planPartCode = null;
        contractPartCode = null;

        // Re-selects the billed amount only after the flags are cleared, so a zero bill does not
        // bring the submit button back.
        onBilledSelect();
    }

    /**
     * Like onRemovePlanAction, but it hides both nudge cards, always resets the total labels, and
     * leaves the button and the amount selection to the reload that follows.
     */
    private void resetPlanAction() {
        v.findViewById(R.id.viewNudgeSelected).setVisibility(View.GONE);
        v.findViewById(R.id.viewNudge).setVisibility(View.GONE);
        clMyBillBilled.setEnabled(true);
        clMyBillBilledAndUnbilled.setEnabled(true);
        clMyBillBilledAndUnbilled.setAlpha(1f);
        edtMyBillCustomAmount.setEnabled(true);
        v.findViewById(R.id.llBillEnterAmount).setEnabled(true);
        v.findViewById(R.id.llBillEnterAmount).setAlpha(1f);
        ((TextView) v.findViewById(R.id.txtMyBillTotalAmount)).setText(R.string.bill_payment_mypostpaid_total_amount);
        ((TextView) v.findViewById(R.id.txtMyBillTotalAmountValueWithoutDiscount)).setVisibility(View.GONE);
        upgrade = false;
        renew = false;
        discountedBillAmount = null;
        planTitle = null;
        nudgePlan = null;
        planPartCode = null;
        contractPartCode = null;
    }

    /**
     * The view-only flow opens the same screens with the same request codes, so any result is
     * handled in onActivityResult exactly as for a first choice.
     */
    private void onNudgeSelectedClicked(boolean upgrade) {
        if (upgrade) {
            Intent intentUpgrade = new Intent(getActivity(), ActivityPlanUpgrade.class);
            intentUpgrade.putExtra("LINENUMBER", selectedLine != null ? selectedLine.getMsisdnStripped() : null);
            intentUpgrade.putExtra("FLOW", ActivityPlanBase.Flow.VIEW_ONLY.ordinal());
            startActivityForResult(intentUpgrade, 2083);
        } else {
            Intent intentRenewal = new Intent(getActivity(), ActivityPlanRenewal.class);
            intentRenewal.putExtra("LINENUMBER", selectedLine != null ? selectedLine.getMsisdnStripped() : null);
            intentRenewal.putExtra("FLOW", ActivityPlanBase.Flow.VIEW_ONLY.ordinal());
            startActivityForResult(intentRenewal, 2082);
        }
    }

    /**
     * Each row is tagged with its PaymentLine, and tapping a row marks it and copies that tag onto
     * the confirm button. The current line is marked at the start but its tag is not copied, so
     * confirming without a tap passes null.
     */
    private void showSheetSelectLines() {
        if (getContext() == null)
            return;

        BottomSheetDialog sheetLines = new BottomSheetDialog(getContext());
        sheetLines.setContentView(R.layout.acct_summary_sheet_lines);
        LinearLayout llLines = sheetLines.findViewById(R.id.llLines);
        ArrayList<View> listLineViews = new ArrayList<>();
        View.OnClickListener clickListener = view -> {
            for (View lineView : listLineViews)
                ((ImageView) lineView.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_off);

            ((ImageView) view.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_on);
            sheetLines.findViewById(R.id.btnConfirm).setTag(view.getTag());
        };
        for (PaymentLine line : paymentsResult.paymentLines) {
            // If the inflater becomes invalid partway through, the method returns without showing
            // the sheet.
            if (isLayoutInflaterInvalid())
                return;

            View item = getLayoutInflater().inflate(R.layout.acct_summary_item_line, null);
            // Each row is inserted before the last child of llLines, so that child stays at the
            // end.
            llLines.addView(item, llLines.getChildCount() - 1);
            listLineViews.add(item);
            item.findViewById(R.id.llLineInfo).setTag(line);
            item.findViewById(R.id.llLineInfo).setOnClickListener(clickListener);
            ((ImageView) item.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_off);
            if (line.getMsisdnStripped().equalsIgnoreCase(getCurrentSelectedLineMsisdn()))
                ((ImageView) item.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_on);
            ((TextView) item.findViewById(R.id.txtTitleLine)).setText(line.getNickname() != null && line.getNickname().trim().length() > 0
                    ? line.getNickname()
                    : line.getMsisdnStripped());
            TextView txtSubitleLine = ((TextView) item.findViewById(R.id.txtSubitleLine));
            txtSubitleLine.setText(line.getServiceType());
            txtSubitleLine.setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

            item.findViewById(R.id.txtTitleLine).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }
        sheetLines.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // After 200 ms the chosen line is applied and the sheet is dismissed.
                handler.postDelayed(() -> {
                    onLineConfirm(button.getTag() != null ? (PaymentLine) button.getTag() : null);
                    sheetLines.dismiss();
                }, 200);
            }
        });
        // The peek height equals the screen height, so the sheet opens at full height.
        sheetLines.getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        sheetLines.show();
    }
}
