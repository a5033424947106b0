/*
 * Shows the user's terminated lines and lets them tick some and optionally lower each ticked
 * line's amount. The ticked lines are then sent to the payment method screen as a list of Payment
 * objects. Loading runs on a worker thread and posts back to the main thread, where one row is
 * inflated per line and tagged with its TerminatedLine. Row taps and amount edits all lead to
 * adjustTotalAmount, which rebuilds totalAmountToPay from selectedTerminatedLines and turns
 * Continue on or off. isAdmin, taken from the load result, decides whether rows or the access
 * error view appear and also gates the move to payment.
 */
package com.selnenia.vivabahrain.feature.terminatedlines.ui;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentMethod;
import com.selnenia.vivabahrain.feature.payment.data.Payment;
import com.selnenia.vivabahrain.feature.terminatedlines.model.TerminatedLine;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityTl extends ActionBarActivityBase {

    private TextView txtContinue;
    private TextView txtAmountTotalValue;
    private LinearLayout llContracts;
    private View viewEmpty, viewErrorAccess;
    private Button btnEmptyAct, btnLoginWithAdmin;

    /**
     * Sum of the ticked lines' amounts; adjustTotalAmount rebuilds it from zero, and Continue
     * sends it as AMOUNT.
     */
    private BigDecimal totalAmountToPay = BigDecimal.ZERO;
    private boolean isAdmin = false;

    /**
     * Lines currently ticked, in the order they were ticked; the payment list is built in this
     * order.
     */
    private final ArrayList<TerminatedLine> selectedTerminatedLines = new ArrayList<>();

    /**
     * A successful result whose GOBACKTOMAINANDREFRESH extra is 1 reloads the list here; every
     * other result goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getIntExtra("GOBACKTOMAINANDREFRESH", 0) == 1) {
                loadTerminatedLines();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_tl;
    }

    @Override
    protected void onCreate() {
        // Views must be found before initialize attaches listeners to them, and both must happen
        // before loading fills llContracts.
        loadComponents();
        initialize();
        loadTerminatedLines();
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    public void goBack() {

    }

    private void loadComponents() {
        View viewPay = findViewById(R.id.viewPay);

        txtContinue = viewPay.findViewById(R.id.txtContinue);
        txtAmountTotalValue = viewPay.findViewById(R.id.txtPlanPriceValue);
        llContracts = findViewById(R.id.llContracts);
        viewEmpty = findViewById(R.id.viewEmpty);
        viewErrorAccess = findViewById(R.id.viewErrorAccess);
        // Both action buttons use the id btnAct, so each is looked up inside its own container to
        // tell them apart.
        btnEmptyAct = viewEmpty.findViewById(R.id.btnAct);
        btnLoginWithAdmin = viewErrorAccess.findViewById(R.id.btnAct);
    }

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

            changeStatusBarColor(R.color.colorwhite, false);
            setActivityToolbarTitle("");
        }

        txtContinue.setOnClickListener(clickListenerContinue);
        btnEmptyAct.setOnClickListener(clickListenerEmptyAct);
        btnLoginWithAdmin.setOnClickListener(clickListenerLoginWithAdmin);

        // CHANGING transitions animate a row's height when its expanded section is shown or
        // hidden.
        llContracts.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        ((LinearLayout) findViewById(R.id.llScrollableContent)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    }

    private void disableButtonContinue() {
        txtContinue.setBackgroundResource(R.drawable.button_disabled);
        txtContinue.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        // Removing the listener is what actually stops taps; the background and colour only
        // restyle the button.
        txtContinue.setOnClickListener(null);
    }

    private void enableButtonContinue() {
        txtContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
        txtContinue.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        // Reattaches the same listener instance that disableButtonContinue removed.
        txtContinue.setOnClickListener(clickListenerContinue);
    }

    /**
     * While loading, the pay bar is hidden, Continue is disabled and the list holds three animated
     * placeholder rows.
     */
    private void showSkeletons() {
        findViewById(R.id.viewPay).setVisibility(View.GONE);
        disableButtonContinue();

        llContracts.removeAllViews();

        SkeletonLayout slTl = (SkeletonLayout) getLayoutInflater().inflate(R.layout.view_tl_content_skeleton, null);
        slTl.showSkeleton();
        llContracts.addView(slTl);

        slTl = (SkeletonLayout) getLayoutInflater().inflate(R.layout.view_tl_content_skeleton, null);
        slTl.showSkeleton();
        llContracts.addView(slTl);

        slTl = (SkeletonLayout) getLayoutInflater().inflate(R.layout.view_tl_content_skeleton, null);
        slTl.showSkeleton();
        llContracts.addView(slTl);
    }

    private void hideSkeletons() {
        llContracts.removeAllViews();
        findViewById(R.id.viewPay).setVisibility(View.VISIBLE);
        // The total reads "---" until a selection produces a value.
        txtAmountTotalValue.setText("---");
    }

    private void loadTerminatedLines() {
        // Cleared first because showSkeletons removes every row the old selections belonged to.
        selectedTerminatedLines.clear();
        showSkeletons();

        // The data call returns its result directly, so it runs on a new thread; views are touched
        // only inside the Runnable posted to the main looper.
        new Thread(() -> {

            DataResult statusResult = DataAccess.getInstance()
                    .getTerminatedLines(true);

            new Handler(Looper.getMainLooper()).post(() -> {
                hideSkeletons();

                // When checkDataResultError returns true, the method stops with the placeholders
                // already removed and no rows built.
                if (checkDataResultError(statusResult, ParseProvider.TerminatedLinesResult.class, true)) {
                    return;
                }

                isAdmin = ((ParseProvider.TerminatedLinesResult) statusResult.getData()).admin;

                displayTerminatedLines(
                        ((ParseProvider.TerminatedLinesResult) statusResult.getData()).terminatedLines
                );
            });
        }).start();
    }

    private void displayTerminatedLines(ArrayList<TerminatedLine> terminatedLines) {

        // Access is checked before emptiness, so a non-admin sees the access error view even when
        // lines came back.
        if (!isAdmin) {
            viewEmpty.setVisibility(View.GONE);
            viewErrorAccess.setVisibility(View.VISIBLE);
            findViewById(R.id.viewPay).setVisibility(View.GONE);
            return;
        }

        if (terminatedLines.isEmpty()) {
            viewEmpty.setVisibility(View.VISIBLE);
            viewErrorAccess.setVisibility(View.GONE);
            findViewById(R.id.viewPay).setVisibility(View.GONE);
            return;
        }

        for (TerminatedLine terminatedLine : terminatedLines) {
            View tlView = getViewTerminatedLine(terminatedLine);
            llContracts.addView(tlView);
        }
    }

    /**
     * Inflates one row; viewClick carries the line as its tag so the single shared click listener
     * can tell which line was tapped.
     */
    private View getViewTerminatedLine(TerminatedLine terminatedLine) {
        View tlView = getLayoutInflater().inflate(R.layout.view_tl, null);

        TextView txtHeaderContractTitle = tlView.findViewById(R.id.txtHeaderContractTitle);
        TextView txtHeaderContractDescription = tlView.findViewById(R.id.txtHeaderContractDescription);
        TextView txtBilledAccountValue = tlView.findViewById(R.id.txtBilledAccountValue);
        TextView txtBilledAmountValue = tlView.findViewById(R.id.txtBilledAmountValue);
        TextView txtTotalAmountValue = tlView.findViewById(R.id.txtTotalAmountValue);
        EditText edtCustomAmount = tlView.findViewById(R.id.edtCustomAmount);

        tlView.findViewById(R.id.viewClick).setTag(terminatedLine);
        tlView.findViewById(R.id.viewClick).setOnClickListener(clickListenerTerminatedLine);

        txtHeaderContractTitle.setText(terminatedLine.getPaymentMsisdnsString());
        txtBilledAccountValue.setText(terminatedLine.getBan());

        // Trailing zeros are stripped before formatting with 3; if the outstanding amount does not
        // parse, the raw string is shown in both fields instead.
        try {
            String amount = Environment.formatBigDecimal(new BigDecimal(terminatedLine.getOutstandingAmount())
                            .stripTrailingZeros(), 3)
                    .toPlainString();

            txtBilledAmountValue.setText("BD " + amount);
            txtTotalAmountValue.setText("BD " + amount);
        } catch (Exception ex) {
            txtBilledAmountValue.setText("BD " + terminatedLine.getOutstandingAmount());
            txtTotalAmountValue.setText("BD " + terminatedLine.getOutstandingAmount());
        }

        ((EditText) tlView.findViewById(R.id.edtCustomAmount))
                .setFilters(new InputFilter[]{new DecimalDigitsInputFilter(4, 3)});

        ((EditText) tlView.findViewById(R.id.edtCustomAmount))
                .addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Non-blank text goes through setCustomAmount, whose error flag drives the
                        // error text and border; blank or whitespace-only text drops the custom
                        // amount, so the line falls back to its outstanding amount. In both cases
                        // the total is recomputed, though it only counts ticked lines.
                        if (!editable.toString().trim().isEmpty()) {
                            terminatedLine.setCustomAmount(editable.toString());

                            tlView.findViewById(R.id.txtError).setVisibility(
                                    terminatedLine.hasError() ? View.VISIBLE : View.GONE
                            );

                            tlView.findViewById(R.id.llCustomAmount)
                                    .setBackgroundResource(terminatedLine.hasError() ?
                                            R.drawable.shape_tl_custom_amount_error_bg : R.drawable.shape_tl_custom_amount_selected_bg);

                        } else {
                            terminatedLine.resetCustomAmount();
                            tlView.findViewById(R.id.llCustomAmount)
                                    .setBackgroundResource(R.drawable.shape_tl_amount_bg);
                        }

                        adjustTotalAmount();
                    }
                });

        return tlView;
    }

    /**
     * Rebuilds the total from zero over the ticked lines. Continue is enabled first and disabled
     * again if any line has an error, which also shows "---", or if the sum is zero or less. An
     * empty selection sums to zero and so ends disabled. Example: ticked lines of 5.250 and a
     * custom 3 sum to 8.25.
     */
    private void adjustTotalAmount() {
        totalAmountToPay = BigDecimal.ZERO;
        ArrayList<TerminatedLine> lostLines = new ArrayList<>();
        enableButtonContinue();

        for (TerminatedLine terminatedLine : selectedTerminatedLines) {

            if (terminatedLine.hasError()) {
                disableButtonContinue();
                txtAmountTotalValue.setText("---");
                return;
            }

            // A null amount means the line's amount string did not parse; such lines are collected
            // instead of summed.
            BigDecimal amount = terminatedLine.getAmount();

            if (amount != null) {
                totalAmountToPay = totalAmountToPay.add(amount);
            } else {
                lostLines.add(terminatedLine);
            }
        }

        // Deselecting recomputes the total, which also handles any further lines left out.
        if (!lostLines.isEmpty()) {
            unselectLine(lostLines.get(0));
            return;
        }

        selectedTerminatedLines.removeAll(lostLines);

        txtAmountTotalValue.setText(
                Environment.formatBigDecimal(totalAmountToPay, 3)
                        .toPlainString()
        );

        if (totalAmountToPay.doubleValue() <= 0) {
            disableButtonContinue();
        }
    }

    /**
     * Finds the row whose tag equals the line. It replays the row click to toggle the row off,
     * then clears the custom text.
     */
    private void unselectLine(TerminatedLine terminatedLine) {

        for (int i = 0; i < llContracts.getChildCount(); i++) {

            View tlView = llContracts.getChildAt(i);

            if (tlView.findViewById(R.id.viewClick).getTag().equals(terminatedLine)) {
                // Passing viewClick mirrors a real tap: the listener hands its parent and tag to
                // terminatedLineClick, so the untick, reset and recompute all run as usual.
                clickListenerTerminatedLine.onClick(tlView.findViewById(R.id.viewClick));
                ((EditText) tlView.findViewById(R.id.edtCustomAmount)).setText("");
                return;
            }
        }
    }

    /**
     * v is the parent of viewClick and holds the expanded section, the background and the amount
     * field; the check icon sits one level higher. The state is read before toggling, so each
     * choice draws the new state: a line that was ticked gets the off icon, collapses and loses
     * its highlight.
     */
    protected void terminatedLineClick(View v, TerminatedLine terminatedLine) {
        boolean selected = selectedTerminatedLines.contains(terminatedLine);

        View viewParent = (View) v.getParent();

        viewParent.findViewById(R.id.ivCheck).setBackgroundResource(selected ?
                R.drawable.ic_tl_check_off : R.drawable.ic_tl_check_on);

        v.findViewById(R.id.viewExpanded).setVisibility(selected ? View.GONE : View.VISIBLE);
        v.setBackgroundResource(selected ? R.drawable.shape_tl_bg : R.drawable.shape_tl_selected_bg);

        if (selected) {
            terminatedLine.resetCustomAmount();
            // The line leaves the selection before its text is cleared, so the watcher fired by
            // setText recomputes a total that already leaves it out.
            selectedTerminatedLines.remove(terminatedLine);
            ((EditText) v.findViewById(R.id.edtCustomAmount)).setText("");
        } else {
            selectedTerminatedLines.add(terminatedLine);
        }

        if (selectedTerminatedLines.isEmpty()) {
            disableButtonContinue();
        } else {
            enableButtonContinue();
        }

        adjustTotalAmount();
    }

    /**
     * Does nothing without a selection; non-admins are sent to the access error screen instead of
     * to payment.
     */
    private void onContinueClicked() {

        if (selectedTerminatedLines == null || selectedTerminatedLines.isEmpty()) {
            return;
        }

        if (!isAdmin) {
            startActivityForResult(new Intent(ActivityTl.this, ActivityTlErrorAccess.class),
                    2136);

            return;
        }

        Intent paymentIntent = new Intent(ActivityTl.this, ActivityPaymentMethod.class);
        // The payment source is passed as its enum ordinal under the enum's simple class name.
        paymentIntent.putExtra(ActivityPaymentMethod.Source.class.getSimpleName(), ActivityPaymentMethod.Source.BILL_MULTIPLE.ordinal());
        paymentIntent.putExtra("AUTO", true);
        paymentIntent.putExtra("QUEST", true);
        paymentIntent.putExtra("AUTO_LINK", "");

        paymentIntent.putExtra("PAY_TERMINATED_LINES", true);

        ArrayList<Payment> payments = new ArrayList<>();

        // getPayment refreshes each Payment with the line's chosen amount before it joins the
        // list.
        for (TerminatedLine terminatedLine : selectedTerminatedLines) {
            payments.add(terminatedLine.getPayment());
        }

        paymentIntent.putExtra("PaymentLIST", payments);
        // The total goes out formatted with 2, while the on-screen total uses 3.
        paymentIntent.putExtra("AMOUNT", Environment.formatBigDecimal(totalAmountToPay, 2)
                .toPlainString());

        startActivityForResult(paymentIntent, 2061);
    }

    private void emptyAct() {
        goBackHomeAndRefresh();
    }

    /**
     * Asks for confirmation first; only the positive answer calls loginNeeded, and cancel does
     * nothing here.
     */
    private void loginWithAdmin() {
        displaySTCDialog(getString(R.string.tl_title),
                getString(R.string.tl_logout),
                R.string.generic_yes, R.string.cancel,
                new ISTCDialog() {
                    @Override
                    public void onPositive() {
                        loginNeeded();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    private final View.OnClickListener clickListenerEmptyAct = v -> emptyAct();

    private final View.OnClickListener clickListenerLoginWithAdmin = v -> loginWithAdmin();

    /**
     * Receives viewClick, so it passes viewClick's parent and the line stored in its tag.
     */
    private final View.OnClickListener clickListenerTerminatedLine = v -> terminatedLineClick((View) v.getParent(), (TerminatedLine) v.getTag());

    /**
     * Kept as a single field so enableButtonContinue and disableButtonContinue attach and remove
     * the same instance.
     */
    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onContinueClicked();
        }
    };

    /**
     * Refuses any edit whose result would not be an amount with at most the given digits before
     * and after the point; with 4 and 3, "1234.567", ".5" or a lone "." pass, but a fifth integer
     * digit or a fourth decimal is refused.
     */
    private static class DecimalDigitsInputFilter implements InputFilter {
        Pattern mPattern;

        DecimalDigitsInputFilter(int digitsBeforeDecimal, int digitsAfterDecimal) {
            // Alternatives are digits with an optional point and decimals, an empty string, or a
            // lone point.
            mPattern = Pattern.compile("[0-9]{0," + (digitsBeforeDecimal) + "}+((\\.[0-9]{0," + (digitsAfterDecimal) + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Builds the text as it would read after the edit: the kept text before dstart, the
            // inserted span, then the kept text after dend. Example: "12.34" with "6" typed at the
            // end becomes "12.346" and passes; one more digit gives "12.3467" and fails.
            String dataToMatch = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());

            Matcher m = mPattern.matcher(dataToMatch);

            // Returning an empty string drops the inserted text; returning null keeps the edit as
            // typed.
            if (!m.matches()) {
                return "";
            }

            return null;
        }
    }
}
