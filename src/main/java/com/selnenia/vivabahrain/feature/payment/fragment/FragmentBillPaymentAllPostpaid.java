/*
 * Lets the user choose an amount to pay for each postpaid billing account, then hands the chosen
 * amounts to the payment-method screen. loadData fetches payment data through the parent fragment
 * on a worker thread and groups payment lines by billing account in getLines. Back on the main
 * thread, it replaces the skeleton placeholders with one PostpaidPaymentAmountViewHolder row per
 * account. Each row adds its selected amount to, or removes it from, the total text view, which
 * all rows share as their running sum. enableButtonContinue turns on the Continue button only when
 * that total is positive, and onContinue reads each row's amountStr to build the payment list.
 */
package com.selnenia.vivabahrain.feature.payment.fragment;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentMethod;
import com.selnenia.vivabahrain.feature.payment.data.Payment;
import com.selnenia.vivabahrain.feature.payment.data.PostpaidLine;
import com.selnenia.vivabahrain.feature.payment.model.BillingAccount;
import com.selnenia.vivabahrain.feature.payment.model.PaymentLine;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentBillPaymentAllPostpaid extends FragmentBase {

    /**
     * Account groups from the latest load, keyed by billing account number. It is null until the
     * first load finishes and again after clearContent. showContent's delayed callback also
     * compares it by identity to detect that a newer load has replaced it.
     */
    private HashMap<String, PostpaidLine> mapPostpaidLines;

    private LinearLayout llContent = null;
    private TextView txtMyBillTotalAmountValue = null;
    private Button btnContinue = null;
    private View viewNocontent = null;

    /**
     * Result of the latest load. onContinue reads it for the intent extras, and every row reads it
     * for the minimum custom amount.
     */
    private ParseProvider.PaymentsResult paymentsResult = null;
    /**
     * One holder per displayed account row, kept in screen order with the user's own account
     * first, so index 0 is the row expanded by default.
     */
    private ArrayList<PostpaidPaymentAmountViewHolder> viewHolders = new ArrayList<>();


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // Views must be looked up before initialize and loadData use them, so this order is
        // required.
        loadComponents();
        initialize();
        loadData();
    }

    @Override
    protected void onInitializeListeners(Context context) {
    }

    @Override
    protected int getContentView() {
        return (R.layout.fragment_bill_payment_allpostpaid);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    public boolean refreshIfNeeded(boolean bForce) {
        // bForce reaches update, where false skips the reload; this method itself always reports
        // true.
        update(bForce);
        return true;
    }

    @Override
    protected void onRefreshNeeded() {
        loadData();
    }

    @Override
    public void update(Object... args) {
        // update() or update(true) reloads, and update(false) returns without loading. A first
        // argument that is not a Boolean fails the cast.
        if (args.length != 0)
            if ((boolean) args[0] == false) return;
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void loadComponents() {
        llContent = v.findViewById(R.id.llContent);
        btnContinue = v.findViewById(R.id.btnContinue);
        txtMyBillTotalAmountValue = v.findViewById(R.id.txtMyBillTotalAmountValue);
    }

    private void initialize() {
        // CHANGING animates rows when their height changes on expand or collapse. Turning off
        // parent-hierarchy animation keeps the transition from also animating the containers above
        // llContent.
        llContent.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        llContent.getLayoutTransition().setAnimateParentHierarchy(false);

        // The button starts disabled and the total at zero until a row selects an amount.
        disableButtonContinue();
        txtMyBillTotalAmountValue.setText("0.00");
    }

    private void loadData() {
        // The data comes from the parent FragmentBillPayment, so nothing loads while this fragment
        // has no parent.
        if (getParentFragment() == null) return;

        // Clearing first disposes the previous rows and resets the total before the placeholders
        // appear.
        clearContent();
        ((FragmentBillPayment) getParentFragment()).removeMajorError();
        showSkeletons();

        new Thread(() -> {
            // Runs the parent's loader off the main thread. On a null result nothing is posted, so
            // the skeletons stay on screen.
            final ParseProvider.PaymentsResult paymentsResult = ((FragmentBillPayment) getParentFragment()).loadBillPayments();
            if (paymentsResult == null) return;
            final HashMap<String, PostpaidLine> mapPostpaidLines = getLines(paymentsResult);

            handler.post(() -> {
                // Clearing again removes the skeleton rows. The result and the map are stored from
                // the main thread, the same thread the click handlers run on.
                clearContent();
                FragmentBillPaymentAllPostpaid.this.paymentsResult = paymentsResult;
                FragmentBillPaymentAllPostpaid.this.mapPostpaidLines = mapPostpaidLines;
                // An empty map, for example when no payment line matched a billing account, shows
                // the no-postpaid view instead of rows.
                if (mapPostpaidLines.size() == 0)
                    showNoPostpaidLines();
                else
                    showContent(mapPostpaidLines);
            });
        }).start();
    }

    /**
     * Groups payment lines under the billing account that owns them. Example: lines A and B with
     * parent account 100, C with 200, and D with 300 that has no account give {100: [A, B], 200:
     * [C]}, and D is dropped. The key is the account's own number, so parent numbers that differ
     * from it only in letter case fall into the same group.
     */
    private HashMap<String, PostpaidLine> getLines(ParseProvider.PaymentsResult paymentsResult) {
        HashMap<String, PostpaidLine> map = new HashMap<>();
        for (PaymentLine paymentLine : paymentsResult.paymentLines) {
            BillingAccount account = matchSelectedBillingAccount(paymentsResult.billingAccounts, paymentLine);
            if (account == null) continue;
            if (map.containsKey(account.getDetailBanAccountNumber())) {
                map.get(account.getDetailBanAccountNumber()).addPaymentLine(paymentLine);
            } else {
                PostpaidLine postpaidLine = new PostpaidLine(matchSelectedBillingAccount(paymentsResult.billingAccounts, paymentLine));
                postpaidLine.addPaymentLine(paymentLine);
                map.put(account.getDetailBanAccountNumber(), postpaidLine);
            }
        }
        return map;
    }

    /**
     * Returns the first account whose number equals the line's parent account number, ignoring
     * case. Returns null when the line is null or no account matches.
     */
    private BillingAccount matchSelectedBillingAccount(ArrayList<BillingAccount> billingAccounts, PaymentLine paymentLine) {
        if (paymentLine == null) return null;
        for (BillingAccount account : billingAccounts)
            if (paymentLine.getParentAccountNumber().equalsIgnoreCase(account.getDetailBanAccountNumber()))
                return account;
        return null;
    }

    /**
     * While loading, shows three placeholder rows: the first with every amount skeleton, the other
     * two reduced to the line header. The total bar stays hidden until real content arrives.
     */
    private void showSkeletons() {
        if (isLayoutInflaterInvalid()) return;

        v.findViewById(R.id.myBillTotal).setVisibility(View.GONE);
        View view = getLayoutInflater().inflate(R.layout.item_bill_payment_allpostpaid_amount, null);
        llContent.addView(view);
        ((SkeletonLayout) view.findViewById(R.id.skeletonPostpaidLineCheck)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonMyBillBilled)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonMyBillBilledAndUnbilled)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonMyBillAmountOr)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonMyBillEnterAmount)).showSkeleton();
        ((ViewGroup) view.findViewById(R.id.llMyBillPaymentAmountContent)).getLayoutTransition().setAnimateParentHierarchy(false);

        view = getLayoutInflater().inflate(R.layout.item_bill_payment_allpostpaid_amount, null);
        llContent.addView(view);
        ((SkeletonLayout) view.findViewById(R.id.skeletonPostpaidLineCheck)).showSkeleton();
        // Hiding the amount chooser and its skeletons makes this placeholder look like a collapsed
        // row.
        view.findViewById(R.id.clMyBillChooseAmount).setVisibility(View.GONE);
        view.findViewById(R.id.skeletonMyBillAmountOr).setVisibility(View.GONE);
        view.findViewById(R.id.skeletonMyBillEnterAmount).setVisibility(View.GONE);
        ((ViewGroup) view.findViewById(R.id.llMyBillPaymentAmountContent)).getLayoutTransition().setAnimateParentHierarchy(false);

        view = getLayoutInflater().inflate(R.layout.item_bill_payment_allpostpaid_amount, null);
        llContent.addView(view);
        ((SkeletonLayout) view.findViewById(R.id.skeletonPostpaidLineCheck)).showSkeleton();
        view.findViewById(R.id.clMyBillChooseAmount).setVisibility(View.GONE);
        view.findViewById(R.id.skeletonMyBillAmountOr).setVisibility(View.GONE);
        view.findViewById(R.id.skeletonMyBillEnterAmount).setVisibility(View.GONE);
        ((ViewGroup) view.findViewById(R.id.llMyBillPaymentAmountContent)).getLayoutTransition().setAnimateParentHierarchy(false);

    }

    /**
     * Removes all rows, then disposes the line data and holders of the last load. With no map yet,
     * only the views are removed, and the holder list and total are left as they are.
     */
    private void clearContent() {
        llContent.removeAllViews();
        if (mapPostpaidLines == null) return;
        for (Map.Entry<String, PostpaidLine> entry : mapPostpaidLines.entrySet())
            entry.getValue().dispose();
        // disposeLine detaches each row's listeners and nulls its views. The delayed scroll
        // callback in onLineCheckSelect checks for that null before acting.
        for (PostpaidPaymentAmountViewHolder holder : viewHolders) holder.disposeLine();
        viewHolders.clear();
        mapPostpaidLines.clear();
        // Setting the field to null makes the delayed expand callback of an older showContent call
        // do nothing.
        mapPostpaidLines = null;
        disableButtonContinue();
        // Resetting the total keeps it in step with the now empty holder list.
        txtMyBillTotalAmountValue.setText("0.00");
    }

    private void showNoPostpaidLines() {
        if (isLayoutInflaterInvalid()) return;

        View view = getLayoutInflater().inflate(R.layout.view_bill_payment_nopostpaid_lines, null);
        v.findViewById(R.id.myBillTotal).setVisibility(View.GONE);
        llContent.addView(view);
        // The button opens the prepaid recharge screen through onRechargePrepaid.
        view.findViewById(R.id.btn).setOnClickListener(clickListenerRechargePrepaid);
    }

    /**
     * Builds one collapsed row per account. After 300 ms it expands the row holding the parent's
     * preselected line, or the first row if none matched.
     */
    private void showContent(HashMap<String, PostpaidLine> mapPostpaidLines) {
        if (isLayoutInflaterInvalid()) return;

        v.findViewById(R.id.myBillTotal).setVisibility(View.VISIBLE);
        PostpaidPaymentAmountViewHolder preSelectedLineHolder = null;
        // The parent's preselected line, whose stripped number is matched against each account's
        // lines.
        StcLine preSelectedLine = ((FragmentBillPayment) getParentFragment()).getPreSelectedLine();

        for (Map.Entry<String, PostpaidLine> entry : mapPostpaidLines.entrySet()) {
            PostpaidPaymentAmountViewHolder holder = new PostpaidPaymentAmountViewHolder();
            // The user's own line is listed first
            if (entry.getValue().containsMsisdn(vivaProfile.getUsername())) {
                // Inserting at index 0 in both llContent and viewHolders keeps the list in screen
                // order. If several accounts contain the current profile's username, the last one
                // visited ends up on top.
                llContent.addView(holder.view, 0);
                viewHolders.add(0, holder);
            } else {
                llContent.addView(holder.view);
                viewHolders.add(holder);
            }
            ((ViewGroup) holder.view.findViewById(R.id.llMyBillPaymentAmountContent)).getLayoutTransition().setAnimateParentHierarchy(false);
            // Passing true renders the row collapsed with its check icon off.
            holder.displayView(entry.getValue(), true);
            if (preSelectedLine != null && entry.getValue().containsMsisdn(preSelectedLine.getMsisdnStripped()))
                preSelectedLineHolder = holder;
        }

        final PostpaidPaymentAmountViewHolder finalPreSelectedLineHolder = preSelectedLineHolder;
        handler.postDelayed(() -> {
            // The parameter shadows the field. If clearContent or another load has replaced the
            // field since, the callback does nothing.
            if (mapPostpaidLines != FragmentBillPaymentAllPostpaid.this.mapPostpaidLines) return;
            if (finalPreSelectedLineHolder != null)
                finalPreSelectedLineHolder.expandView();
            else if (viewHolders.size() > 0)
                viewHolders.get(0).expandView();
        }, 300);
    }

    private void enableButtonContinue() {
        if (getContext() == null) return;
        // The total text must be numeric. The button is enabled when the total is positive and
        // disabled otherwise.
        BigDecimal amount = new BigDecimal(txtMyBillTotalAmountValue.getText().toString());
        // Example: a total of "0.00" disables the button, while "12.500" enables it and attaches
        // clickListenerContinue.
        if (amount.doubleValue() > 0) {
            btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
            btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
            btnContinue.setOnClickListener(clickListenerContinue);
        } else {
            disableButtonContinue();
        }
    }

    private void disableButtonContinue() {
        if (getContext() == null) return;
        btnContinue.setBackgroundResource(R.drawable.button_disabled);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        // Removing the listener, not only greying the button, is what stops a tap from starting a
        // payment.
        btnContinue.setOnClickListener(null);
    }

    private void onRechargePrepaid() {
        // Opens the prepaid recharge screen through the hosting activity with the current profile.
        // It does nothing once the fragment is detached.
        if (getActivity() == null) return;
        ((ActionBarActivityBase) getActivity()).openNativeScreen("rechargeallprepaid", DataAccess.getInstance().getCurrentProfile());
    }

    /**
     * Created once, so the same instance is attached by enableButtonContinue each time.
     */
    final private View.OnClickListener clickListenerContinue = v -> onContinue();

    /**
     * Sends the chosen amounts to ActivityPaymentMethod. Rows whose amountStr is null are left
     * out. Each other row becomes a Payment for its billing account, listing every number on that
     * account.
     */
    private void onContinue() {
        if (getActivity() == null) return;

        Intent intent = new Intent(getActivity(), ActivityPaymentMethod.class);
        // The source travels as the enum ordinal, under the enum's simple class name as the key.
        intent.putExtra(ActivityPaymentMethod.Source.class.getSimpleName(), ActivityPaymentMethod.Source.BILL_MULTIPLE.ordinal());
        // These flags come straight from the loaded result.
        intent.putExtra("AUTO", paymentsResult.autoSubscribeEnabled);
        intent.putExtra("QUEST", paymentsResult.hasQuestMilestone);
        intent.putExtra("AUTO_LINK", paymentsResult.autoSubscribeLink);
        ArrayList<Payment> paymentList = new ArrayList<>();
        for (PostpaidPaymentAmountViewHolder holder : viewHolders) {
            String paymentAmount = holder.getAmountStr();
            if (paymentAmount == null) continue;
            // The same amount string fills both amount arguments.
            Payment payment = new Payment(paymentAmount, paymentAmount, holder.postpaidLine.getAccount().getDetailBanAccountNumber());
            for (PaymentLine paymentLine : holder.postpaidLine.getPaymentLines())
                payment.addMsisdn(paymentLine.getMsisdnStripped());
            paymentList.add(payment);
        }
        intent.putExtra("PaymentLIST", paymentList);
        intent.putParcelableArrayListExtra("PaymentMethodLIST", paymentsResult.paymentMethods);
        // The displayed total is sent as text, for example "12.500".
        intent.putExtra("AMOUNT", txtMyBillTotalAmountValue.getText().toString());
        // The activity is started from the parent fragment, so the result goes to the parent's
        // onActivityResult, not this fragment's empty one.
        getParentFragment().startActivityForResult(intent, 2061);
        if (getContext() != null)
            Analytics.with(getContext())
                    .track("PAR - Continue Clicked",
                            new Properties().putValue("event name", "button click")
                    );
    }

    final private View.OnClickListener clickListenerRechargePrepaid = v -> onRechargePrepaid();

    /**
     * One account row. It tracks which amount option is selected, keeps amountStr as the row's
     * share, and adds that amount to or subtracts it from the shared total as the choice changes.
     */
    private class PostpaidPaymentAmountViewHolder {
        private View view;
        private View clMyBillBilled;
        private View clMyBillBilledAndUnbilled;
        private TextView txtMyBillBilledAmountValue;
        private TextView txtMyBillBilledAndUnbilledAmountValue;
        private View llMeter;
        private EditText edtMyBillCustomAmount;

        /**
         * Set by displayView and null until then.
         */
        private PostpaidLine postpaidLine;
        /**
         * This row's share of the total, as typed or as the preset string. addToTotal sets it,
         * subtractFromTotal clears it when given a non-empty argument, and onContinue skips the
         * row while it is null.
         */
        private String amountStr = null;
        /**
         * True while the custom text is empty, below the minimum or unparsable, and so not counted
         * in the total. subtractFromTotal changes nothing while it is set.
         */
        private boolean errorCustomAmount = false;

        private PostpaidPaymentAmountViewHolder() {
            // Each holder inflates its own copy of the row layout. The custom field follows
            // Environment.isRTL, while the amount texts stay left-to-right.
            view = getLayoutInflater().inflate(R.layout.item_bill_payment_allpostpaid_amount, null);
            this.edtMyBillCustomAmount = view.findViewById(R.id.edtMyBillEnterAmount);
            edtMyBillCustomAmount.setTextDirection(Environment.isRTL(requireContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            clMyBillBilled = view.findViewById(R.id.clMyBillBilled);
            clMyBillBilledAndUnbilled = view.findViewById(R.id.clMyBillBilledAndUnbilled);
            txtMyBillBilledAmountValue = view.findViewById(R.id.txtMyBillBilledAmountValue);
            txtMyBillBilledAmountValue.setTextDirection(View.TEXT_DIRECTION_LTR);
            txtMyBillBilledAndUnbilledAmountValue = view.findViewById(R.id.txtMyBillBilledAndUnbilledAmountValue);
            txtMyBillBilledAndUnbilledAmountValue.setTextDirection(View.TEXT_DIRECTION_LTR);
            llMeter = view.findViewById(R.id.llMeter);
            initializeLine();
        }

        private void initializeLine() {
            // unSelectPresetAmounts reads postpaidLine, still null here, only when an option's tag
            // is set.
            unSelectPresetAmounts();
            view.findViewById(R.id.clMyBillBilled).setOnClickListener(clickListenerBilledSelect);
            view.findViewById(R.id.clMyBillBilledAndUnbilled).setOnClickListener(clickListenerBilledAndUnbilledSelect);
            ((EditText) view.findViewById(R.id.edtMyBillEnterAmount)).addTextChangedListener(textWatcherCustomAmount);
        }

        /**
         * Fills the row from postpaidLine. The numbers are joined with " - ", so 111 and 222 read
         * "111 - 222", followed by the billed amount due and the outstanding amount. With
         * bCollapse set, the row is shown collapsed and its check icon is switched back off.
         */
        private void displayView(PostpaidLine postpaidLine, boolean bCollapse) {
            this.postpaidLine = postpaidLine;
            ((ImageView) view.findViewById(R.id.ivMyBillLineCheck)).setImageResource(R.drawable.ic_icon_pr_checkbox_on);
            StringBuffer sbMSISDN = new StringBuffer();
            for (PaymentLine paymentLine : postpaidLine.getPaymentLines()) {
                if (sbMSISDN.length() > 0) sbMSISDN.append(" - ");
                sbMSISDN.append(paymentLine.getMsisdnStripped());
            }
            ((TextView) view.findViewById(R.id.txtMyBillLine)).setText(sbMSISDN.toString());
            ((TextView) view.findViewById(R.id.txtMyBillBilledAmountValue)).setText(postpaidLine.getAccount().getDetailBilledAmountDue());
            ((TextView) view.findViewById(R.id.txtMyBillBilledAndUnbilledAmountValue)).setText(postpaidLine.getAccount().getOutstandingAmount());
            if (bCollapse) {
                ((ImageView) view.findViewById(R.id.ivMyBillLineCheck)).setImageResource(R.drawable.ic_icon_pr_checkbox_off);
                view.findViewById(R.id.clMyBillChooseAmount).setVisibility(View.GONE);
                view.findViewById(R.id.skeletonMyBillAmountOr).setVisibility(View.GONE);
                view.findViewById(R.id.skeletonMyBillEnterAmount).setVisibility(View.GONE);
                view.findViewById(R.id.llSeperatorHeader).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.llSeperatorHeader).setVisibility(View.VISIBLE);
            }
            // Tapping the header toggles the row through onLineCheckSelect.
            view.findViewById(R.id.llPostpaidLineCheck).setOnClickListener(clickListenerLineCheck);
        }

        /**
         * Detaches the option and text listeners and drops view references. A null clMyBillBilled
         * tells the delayed scroll callback that this row is gone.
         */
        private void disposeLine() {
            view.findViewById(R.id.clMyBillBilled).setOnClickListener(null);
            view.findViewById(R.id.clMyBillBilledAndUnbilled).setOnClickListener(null);
            edtMyBillCustomAmount.removeTextChangedListener(textWatcherCustomAmount);
            edtMyBillCustomAmount = null;
            clMyBillBilled = null;
            clMyBillBilledAndUnbilled = null;
            txtMyBillBilledAmountValue = null;
            txtMyBillBilledAndUnbilledAmountValue = null;
            llMeter = null;
        }

        /**
         * Clears the custom amount with textWatcherCustomAmount detached, because its
         * afterTextChanged would unselect the preset being chosen. The old value is subtracted
         * from the total directly instead. Resetting errorCustomAmount afterwards lets later
         * preset subtractions go through.
         */
        private void removeEditTextCustomAmount() {
            edtMyBillCustomAmount.removeTextChangedListener(textWatcherCustomAmount);
            subtractFromTotal(edtMyBillCustomAmount.getText().toString());
            edtMyBillCustomAmount.setText("");
            edtMyBillCustomAmount.addTextChangedListener(textWatcherCustomAmount);
            errorCustomAmount = false;
            llMeter.setBackgroundResource(R.drawable.containeredittext_focused);
        }

        private void unSelectPresetAmounts() {
            if (getContext() == null) return;
            // A non-null tag marks the preset amount that is currently selected
            if (clMyBillBilled.getTag() != null) subtractFromTotal(postpaidLine.getAccount().getDetailBilledAmountDue());
            // Each selected preset's amount leaves the total before both options are restyled as
            // off.
            if (clMyBillBilledAndUnbilled.getTag() != null) subtractFromTotal(postpaidLine.getAccount().getOutstandingAmount());
            clMyBillBilled.setBackgroundResource(R.drawable.ripple_pr_option_selector_off);
            clMyBillBilled.setTag(null);
            clMyBillBilledAndUnbilled.setBackgroundResource(R.drawable.ripple_pr_option_selector_off);
            clMyBillBilledAndUnbilled.setTag(null);
            ((ImageView) view.findViewById(R.id.ivMyBillBilledOption)).setImageResource(R.drawable.ic_icon_pr_radiobutton_off);
            ((ImageView) view.findViewById(R.id.ivMyBillBilledAndUnbilledOption)).setImageResource(R.drawable.ic_icon_pr_radiobutton_off);
            Typeface customThinTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_regular.ttf");
            txtMyBillBilledAmountValue.setTypeface(customThinTypeface, Typeface.NORMAL);
            txtMyBillBilledAndUnbilledAmountValue.setTypeface(customThinTypeface, Typeface.NORMAL);
        }

        /**
         * Keeps the total in step with typing. beforeTextChanged removes the old text's amount,
         * and afterTextChanged drops any preset and adds the new text if it is valid. Example with
         * a minimum of 0.1: typing "5" and then "0" moves the total 0.00 → 5.00 → 0.00 → 50.00.
         */
        final private TextWatcher textWatcherCustomAmount = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The previous custom amount leaves the total before the new one is added
                subtractFromTotal(s.toString());
                // The event fires only when the field changes from empty.
                if (s.length() == 0 && getContext() != null)
                    Analytics.with(getContext())
                            .track("PAR - Custom Amount Entered",
                                    new Properties().putValue("Line type", "Postpaid")
                            );
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A typed amount replaces any selected preset, so the preset is subtracted first.
                unSelectPresetAmounts();
                checkCustomAmountAfterTextChange(llMeter, s.toString());
            }
        };

        /**
         * Adds the custom text to the total only when it reaches the minimum. Empty, below-minimum
         * or unparsable text sets errorCustomAmount and is not added. Example with a minimum of
         * 0.1: "0.05" shows the error frame and disables Continue, "2" adds 2 and enables it, and
         * "." throws and shows the error frame.
         */
        private void checkCustomAmountAfterTextChange(View llContainerCustomAmount, String strAmount) {
            if (getActivity() == null || getContext() == null) return;
            try {
                if (strAmount.length() > 0) {
                    BigDecimal minAmountAllowed = getMinPostpaidValue();
                    BigDecimal amount = new BigDecimal(strAmount);
                    if (amount.doubleValue() < minAmountAllowed.doubleValue()) {
                        llContainerCustomAmount.setBackgroundResource(R.drawable.containeredittext_error);
                        errorCustomAmount = true;
                        disableButtonContinue();
                    } else {
                        llContainerCustomAmount.setBackgroundResource(R.drawable.containeredittext_correct);
                        errorCustomAmount = false;
                        addToTotal(strAmount);
                        enableButtonContinue();
                    }
                } else {
                    // An empty field shows the neutral frame. Continue is disabled only when the
                    // total is zero, so another row holding 5.00 keeps it enabled.
                    llContainerCustomAmount.setBackgroundResource(R.drawable.containeredittext_focused);
                    errorCustomAmount = true;
                    String currentAmount = txtMyBillTotalAmountValue.getText().toString();
                    BigDecimal total = new BigDecimal(currentAmount);
                    if (total.doubleValue() == 0) disableButtonContinue();
                }
            } catch (Exception e) {
                llContainerCustomAmount.setBackgroundResource(R.drawable.containeredittext_error);
                errorCustomAmount = true;
                disableButtonContinue();
            }
        }

        /**
         * Uses the loaded minimum when it is positive, otherwise 0.1. For example, a loaded
         * minimum of 0 gives 0.1.
         */
        private BigDecimal getMinPostpaidValue() {
            if (paymentsResult.minimumPostpaidAmount.doubleValue() > 0)
                return paymentsResult.minimumPostpaidAmount;
            else
                return BigDecimal.valueOf(.1);
        }

        private boolean isExpanded() {
            // A row counts as expanded while its amount chooser is visible.
            return view.findViewById(R.id.clMyBillChooseAmount).getVisibility() == View.VISIBLE;
        }

        private void expandView() {
            // Simulates a header tap. On a collapsed row this expands it and, through
            // onLineCheckSelect, preselects the billed amount.
            clickListenerLineCheck.onClick(view.findViewById(R.id.llPostpaidLineCheck));
        }

        final private View.OnClickListener clickListenerLineCheck = v -> onLineCheckSelect();
        final private View.OnClickListener clickListenerBilledSelect = v -> onBilledSelect();
        final private View.OnClickListener clickListenerBilledAndUnbilledSelect = v -> onBilledAndUnbilledSelect();

        private String getAmountStr() {
            return amountStr;
        }

        /**
         * Adds strToAdd to the displayed total and records it as amountStr; an empty strToAdd
         * changes nothing. For example, "10.00" plus "2.5" shows "12.50". An empty total text is
         * replaced by the amount itself.
         */
        private void addToTotal(String strToAdd) {
            BigDecimal bgTotal;
            String currentAmount = txtMyBillTotalAmountValue.getText().toString();
            if (currentAmount.length() == 0) {
                if (strToAdd.length() > 0) {
                    amountStr = strToAdd;
                    BigDecimal bgAmount = new BigDecimal(strToAdd);
                    txtMyBillTotalAmountValue.setText(String.valueOf(bgAmount));
                }
            } else {
                if (strToAdd.length() > 0) {
                    amountStr = strToAdd;
                    bgTotal = new BigDecimal(currentAmount);
                    bgTotal = bgTotal.add(new BigDecimal(strToAdd));
                    txtMyBillTotalAmountValue.setText(String.valueOf(bgTotal));
                }
            }
        }

        /**
         * Removes strToSubtract from the total unless errorCustomAmount is set. Zero or negative
         * amounts are not subtracted. For example, "12.50" minus "2.5" shows "10.00".
         */
        private void subtractFromTotal(String strToSubtract) {
            BigDecimal bgTotal;
            // A non-empty argument clears amountStr even when the total is left unchanged.
            if (strToSubtract.length() > 0) amountStr = null;
            if (!errorCustomAmount) {
                String currentAmount = txtMyBillTotalAmountValue.getText().toString();
                if (currentAmount.length() == 0) {
                    // An empty total text is reset to "0.00" instead of being subtracted from.
                    txtMyBillTotalAmountValue.setText("0.00");
                } else {
                    if (strToSubtract.length() > 0 && new BigDecimal(strToSubtract).doubleValue() > 0) {
                        bgTotal = new BigDecimal(currentAmount);
                        bgTotal = bgTotal.subtract(new BigDecimal(strToSubtract));
                        txtMyBillTotalAmountValue.setText(String.valueOf(bgTotal));
                    }
                }
            }
        }

        /**
         * Toggles the row. Collapsing hides the chooser and takes both the preset and the custom
         * amount out of the total. Clearing the text goes through textWatcherCustomAmount, which
         * subtracts the old value.
         */
        private void onLineCheckSelect() {
            if (isExpanded()) {
                ((ImageView) view.findViewById(R.id.ivMyBillLineCheck)).setImageResource(R.drawable.ic_icon_pr_checkbox_off);
                view.findViewById(R.id.clMyBillChooseAmount).setVisibility(View.GONE);
                view.findViewById(R.id.skeletonMyBillAmountOr).setVisibility(View.GONE);
                view.findViewById(R.id.skeletonMyBillEnterAmount).setVisibility(View.GONE);
                view.findViewById(R.id.llSeperatorHeader).setVisibility(View.GONE);
                unSelectPresetAmounts();
                edtMyBillCustomAmount.setText("");
            } else {
                ((ImageView) view.findViewById(R.id.ivMyBillLineCheck)).setImageResource(R.drawable.ic_icon_pr_checkbox_on);
                view.findViewById(R.id.clMyBillChooseAmount).setVisibility(View.VISIBLE);
                view.findViewById(R.id.skeletonMyBillAmountOr).setVisibility(View.VISIBLE);
                view.findViewById(R.id.skeletonMyBillEnterAmount).setVisibility(View.VISIBLE);
                view.findViewById(R.id.llSeperatorHeader).setVisibility(View.VISIBLE);
                // Scroll the expanded line into view, then preselect the billed amount
                handler.postDelayed(() -> {
                    v.findViewById(R.id.svContent).post(() -> {
                        // The row was disposed by clearContent in the meantime.
                        if (clMyBillBilled == null) return;
                        Rect svContentRect = new Rect();
                        v.findViewById(R.id.svContent).getDrawingRect(svContentRect);
                        Rect viewHierarchyRect = new Rect();
                        view.getHitRect(viewHierarchyRect);
                        // Example: with the visible area ending at 1200 and the row at 1500, the
                        // view scrolls by 300. A row already above the bottom edge is not
                        // scrolled.
                        if (viewHierarchyRect.bottom > svContentRect.bottom)
                            ((ScrollView) v.findViewById(R.id.svContent)).smoothScrollBy(0, viewHierarchyRect.bottom - svContentRect.bottom);
                        // Tapping the billed option makes it the default choice and adds the
                        // billed amount to the total.
                        clMyBillBilled.callOnClick();
                    });
                }, 300);
            }
        }

        /**
         * Selects the billed amount due. It subtracts the other preset if that was selected,
         * clears the custom amount, and adds the billed amount unless it is already selected or
         * not positive. Example: starting at 0.00 with billed 8.000 and outstanding 15.000,
         * choosing billed gives 8.000. Choosing outstanding next subtracts 8.000 and adds 15.000,
         * giving 15.000.
         */
        private void onBilledSelect() {
            if (clMyBillBilledAndUnbilled.getTag() != null)
                subtractFromTotal(postpaidLine.getAccount().getOutstandingAmount());
            removeEditTextCustomAmount();
            if (clMyBillBilled.getTag() == null)
                if (new BigDecimal(postpaidLine.getAccount().getDetailBilledAmountDue()).doubleValue() > 0)
                    addToTotal(postpaidLine.getAccount().getDetailBilledAmountDue());
            clMyBillBilled.setBackgroundResource(R.drawable.ripple_pr_option_selector_on);
            // The tag marks this option as selected, so a later switch or unselect knows to
            // subtract its amount.
            clMyBillBilled.setTag(1);
            clMyBillBilledAndUnbilled.setBackgroundResource(R.drawable.ripple_pr_option_selector_off);
            clMyBillBilledAndUnbilled.setTag(null);
            enableButtonContinue();
            // The radio icons and typefaces update after 100 ms. This step is skipped once the
            // fragment has no context.
            handler.postDelayed(() -> {
                if (getContext() == null) return;
                ((ImageView) view.findViewById(R.id.ivMyBillBilledOption)).setImageResource(R.drawable.ic_icon_pr_radiobutton_on);
                ((ImageView) view.findViewById(R.id.ivMyBillBilledAndUnbilledOption)).setImageResource(R.drawable.ic_icon_pr_radiobutton_off);
                Typeface customRegularTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_bold.ttf");
                Typeface customThinTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_regular.ttf");
                ((TextView) view.findViewById(R.id.txtMyBillBilledAmountValue)).setTypeface(customRegularTypeface, Typeface.NORMAL);
                ((TextView) view.findViewById(R.id.txtMyBillBilledAndUnbilledAmountValue)).setTypeface(customThinTypeface, Typeface.NORMAL);
            }, 100);
        }

        /**
         * Mirrors onBilledSelect for the outstanding amount: the billed amount is subtracted if
         * selected, and the outstanding amount is added only when it is positive and not already
         * chosen.
         */
        private void onBilledAndUnbilledSelect() {
            if (clMyBillBilled.getTag() != null) subtractFromTotal(postpaidLine.getAccount().getDetailBilledAmountDue());
            removeEditTextCustomAmount();
            if (clMyBillBilledAndUnbilled.getTag() == null)
                if (new BigDecimal(postpaidLine.getAccount().getOutstandingAmount()).doubleValue() > 0)
                    addToTotal(postpaidLine.getAccount().getOutstandingAmount());
            clMyBillBilledAndUnbilled.setBackgroundResource(R.drawable.ripple_pr_option_selector_on);
            // The tag marks the outstanding option as the one to subtract on the next change.
            clMyBillBilledAndUnbilled.setTag(1);
            clMyBillBilled.setBackgroundResource(R.drawable.ripple_pr_option_selector_off);
            clMyBillBilled.setTag(null);
            enableButtonContinue();
            handler.postDelayed(() -> {
                if (getContext() == null) return;
                ((ImageView) view.findViewById(R.id.ivMyBillBilledAndUnbilledOption)).setImageResource(R.drawable.ic_icon_pr_radiobutton_on);
                ((ImageView) view.findViewById(R.id.ivMyBillBilledOption)).setImageResource(R.drawable.ic_icon_pr_radiobutton_off);
                Typeface customRegularTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_bold.ttf");
                Typeface customThinTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_regular.ttf");
                ((TextView) view.findViewById(R.id.txtMyBillBilledAndUnbilledAmountValue)).setTypeface(customRegularTypeface, Typeface.NORMAL);
                ((TextView) view.findViewById(R.id.txtMyBillBilledAmountValue)).setTypeface(customThinTypeface, Typeface.NORMAL);
            }, 100);
        }
    }

}
