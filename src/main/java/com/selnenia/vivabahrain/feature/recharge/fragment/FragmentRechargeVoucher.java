/*
 * Runs the screen where a user redeems a prepaid voucher code for one of the account's lines.
 * onInitialize binds the views, leaves the recharge button inactive and takes a starting line from
 * the arguments. update() then fetches the account's lines on a worker thread and posts the
 * results through the handler to pick the line shown. Typing in the code field re-checks the code
 * after every change. Pressing recharge submits the voucher, then asks for the payment status and
 * opens ActivityPaymentRechargeConfirmation with request code 2063, whose result can clear the
 * form. selectedLine and lines are shared between these steps and are read both on worker threads
 * and inside posted UI code.
 */
package com.selnenia.vivabahrain.feature.recharge.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentRechargeConfirmation;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment whose recharge button, line chooser and visible sections change as the line list and
 * the typed code change.
 */
public class FragmentRechargeVoucher extends FragmentBase {
    private TextView txtMSISDN = null;
    private View ivArrowMSISDN = null;
    private TextView txtVoucherCodeError = null;
    private EditText edtVoucherEnterCode = null;
    private View llMeter = null;
    private Button btnRecharge = null;

    /**
     * Set only when the account returns more than one line, which is also the only time the line
     * chooser gets a click listener, so the sheet can rely on it.
     */
    private ArrayList<StcLine> lines = null;
    /**
     * Stays null until arguments, update() or loadMsisdns supply a line; while null, the profile
     * username is used as the MSISDN to match and to recharge.
     */
    private StcLine selectedLine = null;
    /**
     * These listeners are kept as fields so enableButtonRecharge can attach the same instance each
     * time and disableButtonRecharge can detach it by setting null.
     */
    private final View.OnClickListener clickListenerRecharge = v -> onRechargeClick();
    private final View.OnClickListener clickListenerRechargeCards = v -> onRechargeCardsClick();
    private final View.OnClickListener clickListenerMsisdns = v -> onMsisdnsClick();
    private final TextWatcher textWatcherEnterCode = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // An empty text before a change means the user is typing into an empty field, so the
            // event fires at the start of an entry rather than on each keystroke.
            if(s.length() == 0) {
                if(getContext() != null && selectedLine != null) {
                    Analytics.with(getContext()).track("PAR - Voucher Code Entered", new Properties().putValue("Line type", "Prepaid " + selectedLine.getServicePackage()));
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Validation runs on the final text, so pasted codes and deletions update the button
            // state and the border the same way as typed ones.
            checkEnterCodeAfterTextChange(llMeter, s.toString());
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // 2063 is the request code used by both openBillInformation and openBillConfirmation, so
        // only those confirmation screens reach this branch.
        switch(requestCode) {
            case 2063:
                if (data != null) {
                    // The outcome is read only from the extras and resultCode is not checked.
                    // REFRESH and GOBACKTOMAINANDREFRESH both just clear the form, and
                    // GOBACKHOMEANDREFRESH is passed to the host activity.
                    int refresh = data.getIntExtra("REFRESH", 0);
                    if (refresh == 1) {
                        refresh();
                    } else if(data.getIntExtra("GOBACKTOMAINANDREFRESH", 0) == 1)
                        refresh();
                    else if(data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                        // The hand-off happens only when the host is an ActionBarActivityBase;
                        // otherwise the result is dropped.
                        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase)
                            ((ActionBarActivityBase)getActivity()).goBackHomeAndRefresh();
                    }
                }
                break;
            default:
                // Any other request code goes to the base class unchanged.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onInitialize(@Nullable Bundle savedInstanceState) {
        // loadComponents must come first because initialize uses the view fields it fills.
        loadComponents();
        initialize();

        // A "LINE" argument replaces the username label set by initialize with the line's own
        // label.
        Bundle args = getArguments();
        if(args != null) {
            StcLine line = args.getParcelable("LINE");
            if(line != null) {
                selectedLine = line;
                // The label is the nickname when it is non-empty, otherwise the stripped MSISDN;
                // the same rule is repeated wherever the line changes.
                txtMSISDN.setText(selectedLine.getNickname() == null || selectedLine.getNickname().length() == 0 ? selectedLine.getMsisdnStripped() : selectedLine.getNickname());
            }
        }
    }

    @Override
    protected void onInitializeListeners(@NonNull Context context) {

    }

    @Override
    protected void onRestoreState(@Nullable Bundle savedState) {

    }

    @Override
    protected void onSaveState(@NonNull Bundle outState) {

    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_recharge_voucher;
    }

    @Override
    public boolean refreshIfNeeded(boolean force) {
        // Refreshes whatever the value of force is and reports true every time.
        refresh();
        return true;
    }

    @Override
    protected void onRefreshNeeded() {
        refresh();
    }

    @Override
    public void update(Object... params) {
        // Only a StcLine in the first position is used. loadMsisdns runs even when no parameters
        // are given.
        if (params != null && params.length > 0) {
            if(params[0] instanceof StcLine) {
                StcLine line = (StcLine)params[0];
                if(line != null) {
                    selectedLine = line;
                    txtMSISDN.setText(selectedLine.getNickname() == null || selectedLine.getNickname().length() == 0 ? selectedLine.getMsisdnStripped() : selectedLine.getNickname());
                }
            }
        }
        loadMsisdns();
    }

    private void loadComponents() {
        txtMSISDN = v.findViewById(R.id.txtMSISDN);
        ivArrowMSISDN = v.findViewById(R.id.ivArrowMSISDN);
        txtVoucherCodeError = v.findViewById(R.id.txtVoucherCodeError);
        edtVoucherEnterCode = v.findViewById(R.id.edtVoucherEnterCode);
        llMeter = v.findViewById(R.id.llMeter);
        btnRecharge = v.findViewById(R.id.btnVoucherRecharge);
    }

    /**
     * The line chooser starts with no click listener and a hidden arrow; loadMsisdns turns both on
     * once it finds more than one line.
     */
    private void initialize() {
        v.findViewById(R.id.btnVoucherRechargeCards).setOnClickListener(clickListenerRechargeCards);
        v.findViewById(R.id.llMSISDN).setOnClickListener(null);
        ivArrowMSISDN.setVisibility(View.GONE);
        // The profile username is a placeholder label until a line is resolved.
        txtMSISDN.setText(vivaProfile.getUsername());
        txtVoucherCodeError.setText("Error");
        txtVoucherCodeError.setVisibility(View.INVISIBLE);
        edtVoucherEnterCode.addTextChangedListener(textWatcherEnterCode);
        // The button starts without a click listener, so recharge can't start before a
        // valid-length code is entered.
        disableButtonRecharge();
    }

    private void refresh() {
        // Clearing the text triggers the watcher, which sets the error border and disables the
        // button. The background on the next line is therefore set afterwards so the neutral
        // focused look replaces that error border.
        edtVoucherEnterCode.setText("");
        llMeter.setBackgroundResource(R.drawable.containeredittext_focused);
    }

    private void loadMsisdns() {
        // For postpaid, the voucher sections are hidden before the fetch. The posted code below
        // shows them again if it ends up with a selected line.
        if((selectedLine != null && selectedLine.isPostpaid()) || vivaProfile.getServiceType().equalsIgnoreCase("postpaid")) {
            v.findViewById(R.id.viewVoucherCode).setVisibility(View.GONE);
            v.findViewById(R.id.rechargeVoucher).setVisibility(View.GONE);
            v.findViewById(R.id.llMSISDN).setVisibility(View.GONE);
        }
        // The network call runs off the main thread, and every view change is posted through the
        // handler.
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().getRechargeMsisdnsNative(true);
            // A true result from preProcessResult means the result has already been handled, so
            // nothing more is done here.
            if(preProcessResult(result)) {
                return;
            }
            if(result.failed()) {
                return;
            }
            if(!result.hasValidData(ParseProvider.AccountSummaryHomeResult.class)) {
                return;
            }
            ParseProvider.AccountSummaryHomeResult data = (ParseProvider.AccountSummaryHomeResult)result.getData();
            handler.post(()-> {
                // With exactly one line there is nothing to choose, so the chooser stays inactive.
                if(data.lines.size() > 1) {
                    lines = data.lines;
                    v.findViewById(R.id.llMSISDN).setOnClickListener(clickListenerMsisdns);
                    ivArrowMSISDN.setVisibility(View.VISIBLE);
                }
                // Finds the line whose stripped MSISDN matches the current line or, with none, the
                // username, ignoring case. That match replaces selectedLine so it carries the
                // server's latest fields.
                for(StcLine line : data.lines) {
                    String msisdn = selectedLine == null ? vivaProfile.getUsername() : selectedLine.getMsisdnStripped();
                    if(line.getMsisdnStripped().equalsIgnoreCase(msisdn)) {
                        selectedLine = line;
                        txtMSISDN.setText(selectedLine.getNickname() == null || selectedLine.getNickname().length() == 0 ? selectedLine.getMsisdnStripped() : selectedLine.getNickname());
                        break;
                    }
                }
                // If nothing was ever selected, the first returned line is used as the default.
                if(selectedLine == null && data.lines.size() > 0) {
                    selectedLine = data.lines.get(0);
                }
                if(selectedLine != null) {
                    txtMSISDN.setText(selectedLine.getNickname() == null || selectedLine.getNickname().length() == 0 ? selectedLine.getMsisdnStripped() : selectedLine.getNickname());
                    v.findViewById(R.id.viewVoucherCode).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.rechargeVoucher).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.llMSISDN).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.viewVoucherExtraValidity).setVisibility(View.GONE);
                    v.findViewById(R.id.viewNotPrepaid).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.btnAllPostpaid).setOnClickListener(view -> {
                        if (getActivity() instanceof ActionBarActivityBase) {
                            ((ActionBarActivityBase) getActivity()).openBillPaymentMyPostpaid();
                            getActivity().finish();
                        }
                    });
                }
            });
        }).start();
    }

    /**
     * Builds a bottom sheet with one row per line. Each row's tag holds its StcLine, and the
     * confirm button's tag holds the line currently picked.
     */
    private void showSheetSelectLines() {
        if(getContext() == null) {
            return;
        }
        final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        dialog.setContentView(R.layout.acct_summary_sheet_lines);
        LinearLayout llLines = dialog.findViewById(R.id.llLines);
        Button btnConfirm = dialog.findViewById(R.id.btnConfirm);

        ArrayList<View> views = new ArrayList<>();
        // Works like radio buttons: every row icon is switched off, then the clicked one on, and
        // the clicked row's line is copied to the confirm button.
        View.OnClickListener onClick = clicked -> {
            for(View view: views)
                ((ImageView)view.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_off);
            ((ImageView)clicked.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_on);
            if(btnConfirm != null)
                btnConfirm.setTag(clicked.getTag());
        };
        for (StcLine line : lines) {
            // If the fragment loses its inflater or context mid-loop, the method returns and the
            // dialog is never shown.
            if(isLayoutInflaterInvalid() || getContext() == null)
                return;
            View view = getLayoutInflater().inflate(R.layout.acct_summary_item_line, null);
            // Inserting at childCount-1 keeps the layout's last child at the end: with one
            // existing child each new row lands at index 0, before it.
            llLines.addView(view, llLines.getChildCount()-1);
            views.add(view);
            view.findViewById(R.id.llLineInfo).setTag(line);
            view.findViewById(R.id.llLineInfo).setOnClickListener(onClick);
            ((ImageView)view.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_off);
            // Pre-selects the row of the current line (or the username when none), so pressing
            // confirm without a tap keeps that line.
            String msisdn = selectedLine == null ? vivaProfile.getUsername() : selectedLine.getMsisdnStripped();
            if(line.getMsisdnStripped().equalsIgnoreCase(msisdn)) {
                btnConfirm.setTag(line);
                ((ImageView)view.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_on);
            }
            ((TextView)view.findViewById(R.id.txtTitleLine)).setText(line.getNickname() != null && line.getNickname().trim().length() > 0 ? line.getNickname() : line.getMsisdnStripped());
            TextView txtSubtitleServicePlan = view.findViewById(R.id.txtSubitleLine);
            txtSubtitleServicePlan.setText(line.getServicePlan());
            txtSubtitleServicePlan.setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            view.findViewById(R.id.txtTitleLine).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }
        if(btnConfirm != null)
            btnConfirm.setOnClickListener(clicked -> handler.postDelayed(() -> {
                if(clicked.getTag() != null)
                    onLineConfirmClick((StcLine)clicked.getTag());
                dialog.dismiss();
            }, 300));
        // A peek height equal to the screen height makes the sheet open showing all its rows
        // instead of half collapsed.
        dialog.getBehavior().setPeekHeight(Environment.getScreenSize(requireContext()).y);
        dialog.show();
    }

    /**
     * Only the length is checked: 11 characters gives the error border and an inactive button, 12
     * or more gives the correct border and an active one. Any earlier server error text is hidden
     * again.
     */
    private void checkEnterCodeAfterTextChange(View meter, String code) {
        if(getActivity() == null || getContext() == null)
            return;

        txtVoucherCodeError.setText("Error");
        txtVoucherCodeError.setVisibility(View.INVISIBLE);
        if(code.length() >= 12) {
            meter.setBackgroundResource(R.drawable.containeredittext_correct);
            enableButtonRecharge();
        } else {
            meter.setBackgroundResource(R.drawable.containeredittext_error);
            disableButtonRecharge();
        }
    }

    /**
     * Activation is done by attaching the click listener and changing colours; the button's
     * enabled flag is left alone.
     */
    private void enableButtonRecharge() {
        if(getContext() == null)
            return;
        btnRecharge.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnRecharge.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        btnRecharge.setOnClickListener(clickListenerRecharge);
    }

    /**
     * Removing the listener is what makes the button do nothing when pressed.
     */
    private void disableButtonRecharge() {
        if(getContext() == null)
            return;
        btnRecharge.setBackgroundResource(R.drawable.button_disabled);
        btnRecharge.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        btnRecharge.setOnClickListener(null);
    }

    /**
     * The parameters are the map returned by the voucher submission and are sent as-is to the
     * status request. The progress overlay is hidden before preProcessResult, so it goes away on
     * every path.
     */
    private void submitPaymentStatus(HashMap<String, String> params) {
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().getPaymentStatus(null, null, null, params, true);
            handler.post(() -> {
                v.findViewById(R.id.clProgress).setVisibility(View.GONE);
                v.findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
                if (preProcessResult(result))
                    return;
                // Without a usable status, the confirmation screen still opens using
                // paymentTransactionId, then transactionId, then null, plus the date and time from
                // the same map.
                if(result.failed() || !result.hasValidData(ParseProvider.PaymentStatusResult.class)) {
                    if(params.containsKey("paymentTransactionId") && params.get("paymentTransactionId") != null)
                        openBillConfirmation(params.get("paymentTransactionId"), params.get("date"), params.get("time"));
                    else if(params.containsKey("transactionId") && params.get("transactionId") != null)
                        openBillConfirmation(params.get("transactionId"), params.get("date"), params.get("time"));
                    else
                        openBillConfirmation(null, params.get("date"), params.get("time"));
                } else {
                    openBillInformation((ParseProvider.PaymentStatusResult)result.getData());
                }
            });
        }).start();
    }

    /**
     * Copies every status field into extras using the keys the confirmation screen expects, then
     * waits for its result under 2063.
     */
    private void openBillInformation(ParseProvider.PaymentStatusResult payment) {
        if(getActivity() == null)
            return;
        Intent intent = new Intent(getActivity(), ActivityPaymentRechargeConfirmation.class);
        intent.putExtra("TRANSACTIONID", payment.transactionID);
        intent.putExtra("PAYMENTDETAILSDATE", payment.paymentDetailsDate);
        intent.putExtra("PAYMENTDETAILSTIME", payment.paymentDetailsTime);
        intent.putExtra("EMAIL", payment.email);
        intent.putExtra("HASPAYMENTDETAILS", payment.hasPaymentDetails);
        intent.putExtra("ISBUSINESS", payment.isBusiness);
        intent.putParcelableArrayListExtra("PaymentRecipientLIST", payment.paymentDetailsRecipients);
        intent.putExtra("PAYMENTDETAILSSERVICETYPE", payment.paymentDetailsServiceType);
        intent.putExtra("PAYMENTDETAILSSUBCHANNEL", payment.paymentDetailsSubChannel);
        intent.putExtra("PAYMENTDETAILSTOTALAMOUNT", payment.paymentDetailsTotalAmount);
        intent.putExtra("PAYMENTDETAILSTYPE", payment.paymentDetailsType);
        intent.putExtra("REGISTERCCMESSAGE", payment.registerCCMessage);
        // The source goes as the ordinal of RECHARGE_SINGLE under the Source enum's simple name,
        // so the receiver must map it back by ordinal.
        intent.putExtra(ActivityPaymentRechargeConfirmation.Source.class.getSimpleName(), ActivityPaymentRechargeConfirmation.Source.RECHARGE_SINGLE.ordinal());
        startActivityForResult(intent, 2063);
    }

    private void openBillConfirmation(String transactionID, String date, String time) {
        if(getActivity() == null)
            return;
        // Puts the same keys as openBillInformation, with empty strings and a null recipient list
        // where no status data exists, so the receiver finds every key present.
        Intent intent = new Intent(getActivity(), ActivityPaymentRechargeConfirmation.class);
        intent.putExtra("PAYMENTDETAILSDATE", date);
        intent.putExtra("PAYMENTDETAILSTIME", time);
        intent.putExtra("TRANSACTIONID", transactionID);
        intent.putExtra("EMAIL", "");
        intent.putExtra("HASPAYMENTDETAILS", "");
        intent.putExtra("ISBUSINESS", "");
        intent.putParcelableArrayListExtra("PaymentRecipientLIST", null);
        intent.putExtra("PAYMENTDETAILSSERVICETYPE", "");
        intent.putExtra("PAYMENTDETAILSSUBCHANNEL", "");
        intent.putExtra("PAYMENTDETAILSTOTALAMOUNT", "");
        intent.putExtra("PAYMENTDETAILSTYPE", "");
        intent.putExtra("REGISTERCCMESSAGE", "");
        intent.putExtra(ActivityPaymentRechargeConfirmation.Source.class.getSimpleName(), ActivityPaymentRechargeConfirmation.Source.RECHARGE_SINGLE.ordinal());
        startActivityForResult(intent, 2063);
    }

    /**
     * Called from the line sheet's confirm button; changes only the selected line and its label,
     * without fetching anything.
     */
    private void onLineConfirmClick(StcLine line) {
        selectedLine = line;
        txtMSISDN.setText(selectedLine.getNickname() == null || selectedLine.getNickname().length() == 0 ? selectedLine.getMsisdnStripped() : selectedLine.getNickname());
    }

    /**
     * Clears any earlier inline error and shows the modal progress before the worker thread
     * starts.
     */
    private void onRechargeClick() {
        txtVoucherCodeError.setText("Error");
        txtVoucherCodeError.setVisibility(View.INVISIBLE);

        v.findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        v.findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
        new Thread(() -> {
            String code = edtVoucherEnterCode.getText().toString();
            // The MSISDN is taken when the worker runs, so it is the line selected at the moment
            // of the tap, or the username when none is selected.
            String msisdn = selectedLine == null ? vivaProfile.getUsername() : selectedLine.getMsisdnStripped();
            DataResult result = DataAccess.getInstance().submitVoucherRecharge(code, msisdn, true);
            handler.post(() -> {
                if (preProcessResult(result))
                    return;

                // Failure paths hide the progress here. On success it stays visible until
                // submitPaymentStatus finishes.
                if (result.failed()) {
                    v.findViewById(R.id.clProgress).setVisibility(View.GONE);
                    v.findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
                    if (result.failedWithApiError()) {
                        // A "voucher_code" field error is shown under the field with an error
                        // border instead of in a dialog, and the method stops there.
                        if(result.getApiError().mapErrors.size() > 0 && result.getApiError().mapErrors.containsKey("voucher_code")) {
                            txtVoucherCodeError.setVisibility(View.VISIBLE);
                            txtVoucherCodeError.setText(result.getApiError().mapErrors.get("voucher_code"));
                            llMeter.setBackgroundResource(R.drawable.containeredittext_error);
                            return;
                        }
                        displayApiError(result.getApiError());
                    } else
                        displayErrorDialog(result);
                    return;
                }
                // A successful submission must carry a map, because that map is the parameter set
                // for the status request.
                if (!result.hasValidData(HashMap.class)) {
                    v.findViewById(R.id.clProgress).setVisibility(View.GONE);
                    v.findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
                    displayErrorDialog(R.string.err_generic);
                    return;
                }
                HashMap<String, String> data = (HashMap<String, String>)result.getData();
                submitPaymentStatus(data);
            });
        }).start();
        // The analytics event is sent as soon as the worker starts, before any result is known.
        if(getContext() != null)
            Analytics.with(getContext()).track("PAR - Recharge With Card Clicked", new Properties().putValue("Event name", "button click"));
    }

    private void onRechargeCardsClick() {
        if(getActivity() == null || getContext() == null)
            return;
        // Opens the "rechargemyprepaid" screen through the host activity with the current profile;
        // it does nothing when the host is another kind of activity.
        if(getActivity() instanceof ActionBarActivityBase)
            ((ActionBarActivityBase)getActivity()).openNativeScreen("rechargemyprepaid", vivaProfile);
    }

    private void onMsisdnsClick() {
        showSheetSelectLines();
    }
}
