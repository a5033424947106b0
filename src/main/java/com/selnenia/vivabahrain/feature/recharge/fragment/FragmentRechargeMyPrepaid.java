/*
 * Runs the prepaid recharge tab inside a FragmentRecharge parent. It loads the line balances and
 * denomination lists on a background thread, picks which line to show, and lets the user either
 * choose a preset denomination from a bottom sheet or type a custom amount. The chosen amount and
 * fee are then passed to the payment-method activity. loadData is the single loading path: it
 * clears the screen, shows skeletons, fetches through the parent, then posts a runnable to handler
 * that sets rechargeResult, selectedAccountBalance and minRechargeAmount before showContent runs.
 * A preset lives in selectedRechargeAmount and a typed amount in the edit text plus
 * closestRechargeAmount, and choosing either path clears the other's on-screen state.
 */
package com.selnenia.vivabahrain.feature.recharge.fragment;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.engagementfw.controller.ControllerDigitalEngagement;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementData;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementPopup;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementSpin;
import com.selnenia.vivabahrain.feature.engagementfw.ui.SheetPopup;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentMethod;
import com.selnenia.vivabahrain.feature.payment.data.Payment;
import com.selnenia.vivabahrain.feature.recharge.ActivityRecharge;
import com.selnenia.vivabahrain.feature.recharge.element.BottomSheetTotalAmount;
import com.selnenia.vivabahrain.feature.recharge.model.AccountBalance;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.ArrayList;

public class FragmentRechargeMyPrepaid extends FragmentBase {
    // local components
    private LinearLayout llContent = null;
    /**
     * The details link and the expanded panel are shown alternately: opening hides the link, and
     * closing fades it back in.
     */
    private View txtMyBalanceViewDetails = null;
    private View llMyBalanceExpanded = null;

    /**
     * Tapping this row opens the denomination sheet. The text view shows either the select-amount
     * prompt in medium weight or the chosen price in bold.
     */
    private View clMyBalanceRecharge = null;
    private TextView txtMyBalanceRechargeAmount = null;

    /**
     * llMeter wraps the custom amount field, and its background reflects the input state: focused
     * for empty, error for invalid or too low, correct for accepted.
     */
    private EditText edtMyBalanceEnterAmount = null;
    private View llMeter = null;
    /**
     * Holds the amount plus processing fee, and is reset to "0.00" whenever there is no valid
     * amount.
     */
    private TextView txtMyBillTotalAmountValue = null;

    /**
     * The button is never turned off through setEnabled. The disabled look is a grey background
     * plus a null click listener, and enableButtonContinue restores both.
     */
    private Button btnContinue = null;

    /**
     * The arrow, the ripple background and the click handler on the line row are only applied when
     * an admin profile has more than one balance.
     */
    private View ivArrowMSISDN = null;
    private View llMSISDN = null;
    private TextView txtMsisdn = null;

    /**
     * Stays null until showNoPrepaidLogin inflates it. clearContent detaches it at the start of
     * every load.
     */
    private View viewNoPrepaidLogincontent = null;

    // private vars
    private AccountBalance selectedAccountBalance = null;
    /**
     * Written only inside the runnable that loadData posts, and read by the minimum check, the
     * closest-denomination search, the sheets and onContinue.
     */
    private ParseProvider.RechargeResult rechargeResult = null;
    /**
     * Non-null means a preset is chosen, and wherever both are checked it takes priority over the
     * typed text for totals, the fee breakdown and the payment.
     */
    private RechargeAmount selectedRechargeAmount = null;
    /**
     * The denomination matched to the typed amount, used only for its processing fee and validity
     * panel. Picking a preset does not clear it, but every reader checks selectedRechargeAmount
     * first.
     */
    private RechargeAmount closestRechargeAmount = null;
    /**
     * The cheapest denomination for the selected line's package, found in loadData.
     * getMinPrepaidValue uses it as the second fallback.
     */
    private RechargeAmount minRechargeAmount = null;
    /**
     * Keeps the one delayed validity update still waiting, so the next keystroke or
     * hideViewEnterValidity can cancel it.
     */
    private Runnable pendingShowValidity = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // loadComponents must run first because initialize and loadData read the cached view
        // fields it fills.
        loadComponents();
        initialize();

        loadData();
    }

    @Override
    protected void onInitializeListeners(Context context) {
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_recharge_myprepaid;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    /**
     * Always returns true. With force false, update skips the reload; with force true it reloads.
     */
    @Override
    public boolean refreshIfNeeded(boolean force) {
        update(force);
        return true;
    }

    @Override
    protected void onRefreshNeeded() {
        loadData();
    }

    @Override
    public void update(final Object... args) {
        // With no arguments, or a first argument of true, the data is reloaded; a first argument
        // of false skips it. The first argument must be a Boolean for the cast to succeed.
        if (args.length != 0 && (boolean) args[0] == false)
            return;
        loadData();
    }

    /**
     * Each call starts a fresh load. The view is reset and skeletonised synchronously, while the
     * fetch and the minimum-price scan run on a new thread.
     */
    private void loadData() {
        // Without a parent the FragmentRecharge calls below cannot be made, so nothing is reset or
        // loaded.
        if (getParentFragment() == null) // sometimes it is null
            return;

        clearContent();
        ((FragmentRecharge) getParentFragment()).removeMajorError();
        showSkeletons();

        // The line choice is captured before the thread starts, so the background match uses the
        // line selected when the load began. On the first load it is null, and matching falls back
        // to the logged-in number.
        final AccountBalance currSelectedAccountBalance = this.selectedAccountBalance;
        // load data
        new Thread(() -> {
            final ParseProvider.RechargeResult localRechargeResult = ((FragmentRecharge) getParentFragment()).loadBillPayment();
            // A null result returns without posting anything, so the screen stays in its skeleton
            // state.
            if (localRechargeResult == null) return;

            // A null match leads to the no-prepaid view in the posted runnable.
            final AccountBalance localSelectedAccountBalance = matchSelectedAccntBalance(localRechargeResult.accountBalances, currSelectedAccountBalance);
            RechargeAmount localMinRechargeAmount = null;

            // Finds the lowest field price in the package's list. For prices 1.0, 0.5 and 2.0 the
            // result is 0.5; on a tie the first one is kept because the test is strict, and an
            // empty list leaves it null.
            if (localSelectedAccountBalance != null) {
                ArrayList<RechargeAmount> rechargeAmounts = (localSelectedAccountBalance.getServicePackage().equalsIgnoreCase("voice") ?
                        localRechargeResult.voiceRechargeAmounts : localRechargeResult.bbRechargeAmounts);

                for (RechargeAmount rechargeAmount : rechargeAmounts) {
                    if (localMinRechargeAmount == null || localMinRechargeAmount.getFieldPrice() > rechargeAmount.getFieldPrice())
                        localMinRechargeAmount = rechargeAmount;
                }
            }

            final RechargeAmount finalMinRechargeAmount = localMinRechargeAmount;
            // All field writes and view changes are made in this runnable, posted to handler,
            // rather than on the worker thread.
            handler.post(() -> {
                // Clears a second time because the user may have typed or picked an amount between
                // the first clear and this callback.
                clearContent(); // clear previously loaded data

                // compute data
                if (localSelectedAccountBalance == null) {
                    // The earlier rechargeResult and selectedAccountBalance are left as they were
                    // in this branch.
                    showNoPrepaidLogin();
                    return;
                }
                rechargeResult = localRechargeResult; // set recharge result data
                selectedAccountBalance = localSelectedAccountBalance;
                minRechargeAmount = finalMinRechargeAmount;

                // The tab-selection flag is reset right after tracking, so later reloads send no
                // screen event until the parent sets the flag again.
                if (getParentFragment() != null && getParentFragment() instanceof FragmentRecharge && ((FragmentRecharge) getParentFragment()).wasTabMyPrepaidSelected()) {
                    ((FragmentRecharge) getParentFragment()).resetTabMyPrepaidSelected();
                    if (selectedAccountBalance.getServicePackage().equalsIgnoreCase("voice"))
                        Analytics.with(getContext()).track("PAR - Recharge Amount");
                    else
                        Analytics.with(getContext()).track("PAR - Recharge Amount (BB)");

                }
                // showContent expects selectedAccountBalance to be set, which the lines above
                // guarantee on this path.
                showContent(localRechargeResult);
            });
        }).start();
    }

    /**
     * Compares stripped numbers ignoring case and returns the first match. If the previously
     * selected line is no longer in the list, the result is null and the no-prepaid view is shown.
     */
    private AccountBalance matchSelectedAccntBalance(ArrayList<AccountBalance> accountBalances, AccountBalance selectedAccountBalance) {
        // With no prior selection, the profile username with its code removed is matched.
        String msisdn = selectedAccountBalance == null ? Environment.removeCodeFromMsisdn(vivaProfile.getUsername()) : selectedAccountBalance.getMsisdnStripped();

        for (AccountBalance accountBalance : accountBalances) {
            if (accountBalance.getMsisdnStripped().equalsIgnoreCase(msisdn))
                return accountBalance;
        }

        return null;
    }

    private void showNoContent() {

    }

    /**
     * Hides the total bar while loading; showContent makes it visible again.
     */
    private void showSkeletons() {
        if (isLayoutInflaterInvalid())
            return;

        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBalancePaymentAmount)).showSkeleton();

        ((SkeletonLayout) v.findViewById(R.id.skeletonMsisdn)).showSkeleton();

        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBalance)).showSkeleton();

        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBalanceRecharge)).showSkeleton();

        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBalanceAmountOr)).showSkeleton();

        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBalanceEnterAmount)).showSkeleton();

        v.findViewById(R.id.myBalanceTotal).setVisibility(View.GONE);

    }

    /**
     * Undoes showNoPrepaidLogin and resets every input to its empty state. It does not touch the
     * skeletons, which only showContent switches back.
     */
    private void clearContent() {
        if (viewNoPrepaidLogincontent != null)
            llContent.removeView(viewNoPrepaidLogincontent);

        // show all subviews
        llContent.findViewById(R.id.viewMyBalance).setVisibility(View.VISIBLE);
        llContent.findViewById(R.id.viewPaymentAmount).setVisibility(View.VISIBLE);

        // show my balance controls manually
        v.findViewById(R.id.myBalanceTotal).setVisibility(View.VISIBLE);

        // Leaves the button disabled, clears any preset, empties the typed field and cancels
        // pending validity updates, so no stale amount can be paid after a reload.
        disableButtonContinue();
        unSelectPresetAmounts();
        resetEditTextCustomAmount();
        txtMyBillTotalAmountValue.setText("0.00");
    }

    private void showNoPrepaidLogin() {
        if (isLayoutInflaterInvalid())
            return;

        // Inflates a new view on each call. Because clearContent runs just before in the posted
        // runnable, at most one copy is attached at a time.
        viewNoPrepaidLogincontent = getLayoutInflater().inflate(R.layout.view_recharge_noprepaid_login, null);

        // hide all subviews
        llContent.findViewById(R.id.viewMyBalance).setVisibility(View.GONE);
        llContent.findViewById(R.id.viewPaymentAmount).setVisibility(View.GONE);

        // hide my balance controls manually
        v.findViewById(R.id.myBalanceTotal).setVisibility(View.GONE);

        llContent.addView(viewNoPrepaidLogincontent);

        ((TextView) viewNoPrepaidLogincontent.findViewById(R.id.txtSubTitleAdmin)).setText(Environment.fromHtml(getString(R.string.recharge_myprepaid_postpaidlogin_desc_admin)));
        viewNoPrepaidLogincontent.findViewById(R.id.txtSubTitle).setVisibility(View.GONE);

        viewNoPrepaidLogincontent.findViewById(R.id.btn).setOnClickListener(clickListenerPayPostpaid);
    }

    /**
     * Replaces the skeletons with the loaded line details, and decides whether the line selector
     * and the custom amount entry are offered.
     */
    private void showContent(ParseProvider.RechargeResult localRechargeResult) {
        if (isLayoutInflaterInvalid() || getContext() == null)
            return;

        // The selector is first reset to non-interactive, so a reload with fewer lines, or by a
        // non-admin, does not keep a stale click handler.
        txtMsisdn.setText(getCurrentSelectedBalanceDisplay());
        ivArrowMSISDN.setVisibility(View.GONE);
        llMSISDN.setOnClickListener(null);
        llMSISDN.setBackground(null);

        // Only admins with more than one balance can switch lines.
        if (localRechargeResult.accountBalances.size() > 1 && vivaProfile.isAdmin()) {
            ivArrowMSISDN.setVisibility(View.VISIBLE);
            llMSISDN.setBackgroundResource(R.drawable.ripple_item);
            llMSISDN.setOnClickListener(view -> showSheetSelectLines());
        }

        ((TextView) v.findViewById(R.id.txtMyBalanceLoggedinLine)).setText(getCurrentSelectedBalanceDisplay());
        ((TextView) v.findViewById(R.id.txtMyBalanceAmount)).setText(selectedAccountBalance.getBalance() + " BHD");
        ((TextView) v.findViewById(R.id.txtMyBalanceLineStatusValue)).setText(localRechargeResult.lineStatus);
        // The status colour is a server string. Any parse failure falls back to the default text
        // colour.
        try {
            ((TextView) v.findViewById(R.id.txtMyBalanceLineStatusValue)).setTextColor(Color.parseColor(localRechargeResult.lineStatusColor));
        } catch (Exception e) {
            if (getContext() != null)
                ((TextView) v.findViewById(R.id.txtMyBalanceLineStatusValue)).setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
        }

        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBalancePaymentAmount)).showOriginal();

        ((SkeletonLayout) v.findViewById(R.id.skeletonMsisdn)).showOriginal();

        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBalance)).showOriginal();

        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBalanceRecharge)).showOriginal();

        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBalanceAmountOr)).showOriginal();

        ((SkeletonLayout) v.findViewById(R.id.skeletonMyBalanceEnterAmount)).showOriginal();

        v.findViewById(R.id.myBalanceTotal).setVisibility(View.VISIBLE);

        // The "or" divider and the custom amount field appear only for voice lines, so other
        // packages can only pick a preset.
        if (!selectedAccountBalance.getServicePackage().equalsIgnoreCase("voice")) {
            v.findViewById(R.id.skeletonMyBalanceAmountOr).setVisibility(View.GONE);
            v.findViewById(R.id.skeletonMyBalanceEnterAmount).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.skeletonMyBalanceAmountOr).setVisibility(View.VISIBLE);
            v.findViewById(R.id.skeletonMyBalanceEnterAmount).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Caches the views that are used repeatedly. It must run before initialize.
     */
    private void loadComponents() {
        llContent = v.findViewById(R.id.llContent);
        txtMyBalanceViewDetails = v.findViewById(R.id.txtMyBalanceViewDetails);
        llMyBalanceExpanded = v.findViewById(R.id.llMyBalanceExpanded);

        clMyBalanceRecharge = v.findViewById(R.id.clMyBalanceRecharge);
        txtMyBalanceRechargeAmount = v.findViewById(R.id.txtMyBalanceRechargeAmount);

        edtMyBalanceEnterAmount = v.findViewById(R.id.edtMyBalanceEnterAmount);
        llMeter = v.findViewById(R.id.llMeter);

        btnContinue = v.findViewById(R.id.btnContinue);
        txtMyBillTotalAmountValue = v.findViewById(R.id.txtMyBillTotalAmountValue);

        ivArrowMSISDN = v.findViewById(R.id.ivArrowMSISDN);
        llMSISDN = v.findViewById(R.id.llMSISDN);
        txtMsisdn = v.findViewById(R.id.txtMSISDN);
    }

    /**
     * One-time wiring of listeners and initial empty state. It runs before any data exists, so
     * selectedAccountBalance is still null here.
     */
    private void initialize() {
        // Size changes from visibility toggles inside llContent are animated, without animating
        // the parent layouts.
        llContent.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        llContent.getLayoutTransition().setAnimateParentHierarchy(false);

        ivArrowMSISDN.setVisibility(View.GONE);
        llMSISDN.setOnClickListener(null);
        llMSISDN.setBackground(null);
        // On first run this shows the profile username from DataAccess, because no line has been
        // matched yet.
        txtMsisdn.setText(getCurrentSelectedBalanceDisplay());

        edtMyBalanceEnterAmount.requestFocus();

        ((TextView) v.findViewById(R.id.txtMyBillTotalAmount)).setText(R.string.recharge_amount);
        unSelectPresetAmounts();
        disableButtonContinue();
        txtMyBillTotalAmountValue.setText("0.00");

        ((TextView) v.findViewById(R.id.txtMyBalanceLoggedinLine)).setText(getCurrentSelectedBalanceDisplay());
        v.findViewById(R.id.txtMyBalanceClose).setOnClickListener(clickListenerCloseDetails);
        txtMyBalanceViewDetails.setOnClickListener(clickListenerOpenDetails);

        clMyBalanceRecharge.setOnClickListener(clickListenerPresetRecharge);

        edtMyBalanceEnterAmount.addTextChangedListener(textWatcherCustomAmount);
        // change the direction according to the language
        edtMyBalanceEnterAmount.setTextDirection(!Environment.isRTL(requireContext()) ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);

        // Also hides both entered-amount validity panels and cancels any pending update.
        resetEditTextCustomAmount();
        v.findViewById(R.id.clVoucher).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onPerformClick(View view) {
                ((ActivityRecharge) getActivity()).openNativeScreen("rechargevoucher", vivaProfile);
            }
        });
    }

    /**
     * Listeners are held as fields so the same instances can be attached and detached as the
     * button and rows change state.
     */
    private final View.OnClickListener clickListenerContinue = view -> onContinue();

    private final View.OnClickListener clickListenerOpenDetails = view -> onOpenBillDetails();

    private final View.OnClickListener clickListenerCloseDetails = view -> onCloseBillDetails();

    private final View.OnClickListener clickListenerPresetRecharge = view -> onPresetRecharge();

    private final View.OnClickListener clickListenerPayPostpaid = view -> onPayPostpaid();

    /**
     * Clears the preset choice and restores the prompt. The font is loaded from assets on each
     * call.
     */
    private void unSelectPresetAmounts() {
        if (getContext() == null)
            return;

        Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_medium.ttf");
        txtMyBalanceRechargeAmount.setTypeface(tf);
        txtMyBalanceRechargeAmount.setText(R.string.recharge_select_amount);

        // Only the voice preset panel is hidden here.
        v.findViewById(R.id.viewSelectValidity).setVisibility(View.GONE);

        selectedRechargeAmount = null;
    }

    /**
     * Restores the active style and the click handler. The fee breakdown becomes tappable only
     * when the applicable processing fee is positive.
     */
    private void enableButtonContinue() {
        if (getContext() == null)
            return;

        btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        btnContinue.setOnClickListener(clickListenerContinue);

        // The preset fee is used first, then the typed amount's closest denomination. For example,
        // a fee of 0.100 shows the arrow and makes the total open the breakdown, while 0 or null
        // hides it.
        BigDecimal processingFee = null;
        if (selectedRechargeAmount != null)
            processingFee = selectedRechargeAmount.getProcessingFee();
        else if (closestRechargeAmount != null)
            processingFee = closestRechargeAmount.getProcessingFee();

        if (processingFee == null || processingFee.doubleValue() <= 0) {
            v.findViewById(R.id.myBalanceTotal).findViewById(R.id.ivArrow).setVisibility(View.GONE);
            v.findViewById(R.id.myBalanceTotal).findViewById(R.id.viewClick).setOnClickListener(null);
        } else {
            v.findViewById(R.id.myBalanceTotal).findViewById(R.id.ivArrow).setVisibility(View.VISIBLE);
            v.findViewById(R.id.myBalanceTotal).findViewById(R.id.viewClick).setOnClickListener(clickListenerTotalAmount);
        }
    }

    private void disableButtonContinue() {
        if (getContext() == null)
            return;

        btnContinue.setBackgroundResource(R.drawable.button_disabled);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        btnContinue.setOnClickListener(null);

        v.findViewById(R.id.myBalanceTotal).findViewById(R.id.ivArrow).setVisibility(View.GONE);
        v.findViewById(R.id.myBalanceTotal).findViewById(R.id.viewClick).setOnClickListener(null);
    }

    /**
     * Validates typed text into one of three outcomes. Empty gives a neutral state; below the
     * minimum, unparseable, or any exception gives the error state; otherwise the field is marked
     * correct, the total is shown and Continue is enabled.
     */
    private void checkCustomAmountAfterTextChange(View llField, String fieldValue) {
        if (getActivity() == null || getContext() == null)
            return;

        try {
            if (fieldValue.length() <= 0) {
                llField.setBackgroundResource(R.drawable.containeredittext_focused);
                txtMyBillTotalAmountValue.setText("0.00");
                hideViewEnterValidity();
                disableButtonContinue();
            } else {
                // Text such as "." or "1.2.3" makes the BigDecimal constructor throw, which lands
                // in the catch and shows the error state.
                BigDecimal fieldValueBD = new BigDecimal(fieldValue);

                // With a minimum of 0.5, typing "0.3" fails here. If rechargeResult is still null,
                // the exception from getMinPrepaidValue is caught below instead.
                if (fieldValueBD.doubleValue() < getMinPrepaidValue().doubleValue()) {
                    llField.setBackgroundResource(R.drawable.containeredittext_error);
                    txtMyBillTotalAmountValue.setText("0.00");
                    hideViewEnterValidity();
                    disableButtonContinue();
                } else {
                    llField.setBackgroundResource(R.drawable.containeredittext_correct);

                    // The closest amount is matched to the current value here for the
                    // fee. The delayed showViewEnterValidity call below recomputes it for the
                    // final value. If there are no denominations, the null fee throws and the
                    // catch below shows the error state.
                    closestRechargeAmount = getClosestRechargeAmount(fieldValueBD);
                    // For example, typing 3 with a matched fee of 0.1 shows the formatted sum of
                    // 3.1.
                    txtMyBillTotalAmountValue.setText(Environment.formatBigDecimal(fieldValueBD.add(closestRechargeAmount.getProcessingFee())).toString());

                    // One delayed call is posted per keystroke and the previous one is cancelled,
                    // so only the last one runs and it reflects the final text.
                    if (pendingShowValidity != null)
                        handler.removeCallbacks(pendingShowValidity);
                    pendingShowValidity = () -> showViewEnterValidity(fieldValueBD);
                    // Waits 300 ms after the last keystroke before filling the validity panel.
                    handler.postDelayed(pendingShowValidity, 300);
                    // Must follow the closestRechargeAmount assignment, since enableButtonContinue
                    // reads its fee to decide whether the breakdown is tappable.
                    enableButtonContinue();
                }
            }
        } catch (Exception ex) {
            llField.setBackgroundResource(R.drawable.containeredittext_error);
            txtMyBillTotalAmountValue.setText("0.00");
            hideViewEnterValidity();
            disableButtonContinue();
        }
    }

    /**
     * The server minimum wins when positive. Otherwise the cheapest denomination is used, and if
     * there is none, 0.5. For example, a server minimum of 0 with a cheapest price of 1.0 gives
     * 1.0.
     */
    private BigDecimal getMinPrepaidValue() {
        if (rechargeResult.minimumPrepaidAmount.doubleValue() > 0)
            return rechargeResult.minimumPrepaidAmount;

        if (minRechargeAmount != null)
            return BigDecimal.valueOf(minRechargeAmount.getFieldPrice());

        return BigDecimal.valueOf(0.5);
    }

    /**
     * Runs from the delayed runnable. It returns silently when no data has loaded or the package
     * has no denominations; otherwise it shows the panel for voice or for other packages.
     */
    private void showViewEnterValidity(BigDecimal enteredAmount) {
        if (rechargeResult == null)
            return;

        // Recomputed here so the stored match reflects the value this delayed call was posted
        // with.
        closestRechargeAmount = getClosestRechargeAmount(enteredAmount);
        if (closestRechargeAmount == null)
            return;

        if (selectedAccountBalance.getServicePackage().equalsIgnoreCase("voice")) {
            View view = v.findViewById(R.id.viewEnterValidity);
            view.setVisibility(View.VISIBLE);
            showViewVoiceValidity(view, closestRechargeAmount);
        } else {
            View view = v.findViewById(R.id.viewEnterBBValidity);
            view.setVisibility(View.VISIBLE);
            showViewBBValidity(view, closestRechargeAmount);

        }
    }

    /**
     * Returns the highest-priced denomination not above the entered amount. For prices 1, 3 and 5
     * with 4 entered: 1 sets the remainder to -3, 3 improves it to -1, and 5 is skipped, giving 3.
     * If every price exceeds the amount, the first list entry is returned; an empty list gives
     * null.
     */
    private RechargeAmount getClosestRechargeAmount(BigDecimal enteredAmount) {
        RechargeAmount closestRechargeAmount = null;
        double minRemainderPrice = Double.NEGATIVE_INFINITY;

        for (RechargeAmount rechargeAmount : (selectedAccountBalance.getServicePackage().equalsIgnoreCase("voice") ? rechargeResult.voiceRechargeAmounts : rechargeResult.bbRechargeAmounts)) {
            // The first denomination always becomes the starting candidate. Its remainder only
            // replaces the start value when its price is at or below the entered amount.
            if (closestRechargeAmount == null) {
                if (rechargeAmount.getFieldPrice() <= enteredAmount.doubleValue())
                    minRemainderPrice = rechargeAmount.getFieldPrice() - enteredAmount.doubleValue();
                closestRechargeAmount = rechargeAmount;
            }

            // A strictly greater remainder is required, so among equal prices the earliest entry
            // is kept.
            if (rechargeAmount.getFieldPrice() <= enteredAmount.doubleValue() && rechargeAmount.getFieldPrice() - enteredAmount.doubleValue() > minRemainderPrice) {
                minRemainderPrice = rechargeAmount.getFieldPrice() - enteredAmount.doubleValue();
                closestRechargeAmount = rechargeAmount;
            }
        }

        return closestRechargeAmount;
    }

    /**
     * Cancelling the pending runnable stops a late update from reopening a panel after the field
     * was emptied or became invalid.
     */
    private void hideViewEnterValidity() {
        if (pendingShowValidity != null)
            handler.removeCallbacks(pendingShowValidity);
        v.findViewById(R.id.viewEnterValidity).setVisibility(View.GONE);
        v.findViewById(R.id.viewEnterBBValidity).setVisibility(View.GONE);
    }

    /**
     * The watcher is detached while the text is cleared. Otherwise clearing would run
     * unSelectPresetAmounts and undo a preset that was just selected.
     */
    private void resetEditTextCustomAmount() {
        edtMyBalanceEnterAmount.removeTextChangedListener(textWatcherCustomAmount);
        edtMyBalanceEnterAmount.setText("");
        llMeter.setBackgroundResource(R.drawable.containeredittext_focused);
        edtMyBalanceEnterAmount.addTextChangedListener(textWatcherCustomAmount);

        hideViewEnterValidity();
    }

    private final TextWatcher textWatcherCustomAmount = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // An empty old text means the user is starting a new entry, so the event is sent once
            // each time typing begins from empty. Resets do not count because the watcher is
            // detached during them.
            if (s.length() == 0 && getContext() != null && selectedAccountBalance != null) {
                Analytics.with(getContext()).track("PAR - Custom Amount Entered", new Properties().putValue("Line type", "Prepaid " + selectedAccountBalance.getServicePackage()));
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The preset is cleared before validation, so the total and the Continue state reflect
            // only the typed amount.
            unSelectPresetAmounts();
            checkCustomAmountAfterTextChange(llMeter, s.toString());
        }
    };

    /**
     * Before a line is matched this shows the raw profile username from DataAccess, whereas
     * getCurrentSelectedLineMsisdn strips the code from vivaProfile's username.
     */
    private String getCurrentSelectedBalanceDisplay() {
        if (selectedAccountBalance == null)
            return DataAccess.getInstance().getCurrentProfile().getUsername(); // display selected msisdn

        return selectedAccountBalance.getMsisdnStripped();
    }

    /**
     * Used for payment and for preselecting a row in the line sheet, where the stripped form is
     * needed to compare with getMsisdnStripped.
     */
    private String getCurrentSelectedLineMsisdn() {
        if (selectedAccountBalance == null) // sometimes it's null
            return Environment.removeCodeFromMsisdn(vivaProfile.getUsername());

        return selectedAccountBalance.getMsisdnStripped();
    }

    /**
     * Fills a voice validity panel from one denomination. Each optional section is hidden first
     * and shown only for a positive bonus, so a reused panel never keeps values from a previous
     * denomination.
     */
    private void showViewVoiceValidity(View rootViewLineBreakdown, RechargeAmount rechargeAmount) {
        String strVoiceValidity = String.format(getString(R.string.recharge_validity_days), String.valueOf(rechargeAmount.getValidityVoice()));
        String strVoiceValidityExtra = null;

        if (rechargeAmount.getBonusExtraVoiceValidity() > 0)
            strVoiceValidityExtra = String.format(getString(R.string.recharge_validity_days_extra), String.valueOf(rechargeAmount.getBonusExtraVoiceValidity()));

        // For a validity of 30 with a bonus of 5, the main text ends with " + " and the extra text
        // is shown beside it; without a bonus there is no separator.
        String strSeparator = strVoiceValidityExtra != null ? " + " : "";

        ((TextView) rootViewLineBreakdown.findViewById(R.id.txtValidityValue)).setText(strVoiceValidity + strSeparator);

        if (strVoiceValidityExtra == null) {
            rootViewLineBreakdown.findViewById(R.id.txtValidityExtra).setVisibility(View.GONE);
        } else {
            rootViewLineBreakdown.findViewById(R.id.txtValidityExtra).setVisibility(View.VISIBLE);
            ((TextView) rootViewLineBreakdown.findViewById(R.id.txtValidityExtra)).setText(strVoiceValidityExtra);
        }

        rootViewLineBreakdown.findViewById(R.id.clMyBalanceDataContainer).setVisibility(View.GONE);
        rootViewLineBreakdown.findViewById(R.id.viewSepExtraData).setVisibility(View.GONE);
        if (rechargeAmount.getBonusExtraGb() > 0) {
            rootViewLineBreakdown.findViewById(R.id.clMyBalanceDataContainer).setVisibility(View.VISIBLE);
            rootViewLineBreakdown.findViewById(R.id.viewSepExtraData).setVisibility(View.VISIBLE);
            ((TextView) rootViewLineBreakdown.findViewById(R.id.txtDataValue)).setText(rechargeAmount.getBonusExtraGb() + " GB");
        }

        rootViewLineBreakdown.findViewById(R.id.clMyBalanceCreditContainer).setVisibility(View.GONE);
        rootViewLineBreakdown.findViewById(R.id.viewSepExtraCredit).setVisibility(View.GONE);
        if (rechargeAmount.getBonusExtraBd() > 0) {
            rootViewLineBreakdown.findViewById(R.id.clMyBalanceCreditContainer).setVisibility(View.VISIBLE);
            rootViewLineBreakdown.findViewById(R.id.viewSepExtraCredit).setVisibility(View.VISIBLE);

            String strValue = String.format(getString(R.string.recharge_amount_bonus_bd_var), Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getBonusExtraBd())));

            ((TextView) rootViewLineBreakdown.findViewById(R.id.txtCreditExtra)).setText(strValue);
        }

        View viewErValidity = rootViewLineBreakdown.findViewById(R.id.viewErValidity);
        viewErValidity.setVisibility(View.VISIBLE);
        viewErValidity.findViewById(R.id.ivDealsInfo).setVisibility(View.INVISIBLE);
        ImageView ivBanner = viewErValidity.findViewById(R.id.ivBanner);
        // The old bitmap is cleared first, so a previous banner does not linger when no banner URL
        // is set.
        ivBanner.setImageBitmap(null);
        if (rechargeResult.rechargeNonTelcoBanner != null)
            Picasso.get().load(rechargeResult.rechargeNonTelcoBanner).into(ivBanner);

        // Negative values count as 0. A total of 30 plus 5 gives 35 and the plural string; exactly
        // 1 uses the singular string, and 0 uses the plural.
        int validityTotal = Math.max(rechargeAmount.getValidityVoice(), 0) + Math.max(rechargeAmount.getBonusExtraVoiceValidity(), 0);
        String strValue = String.format(getString(validityTotal == 0 || validityTotal > 1 ? R.string.nto2_er_recharge_deals_value_plural : R.string.nto2_er_recharge_deals_value), validityTotal);
        ((TextView) viewErValidity.findViewById(R.id.txtDealsValue)).setText(strValue);
    }

    /**
     * Same layout as the voice version, except the base data amount is always shown and the extra
     * GB is appended after " + " rather than shown in its own container.
     */
    private void showViewBBValidity(View rootViewLineBreakdown, RechargeAmount rechargeAmount) {
        String strValidity = String.format(getString(R.string.recharge_validity_days), String.valueOf(rechargeAmount.getValidityBroadband()));
        String strValidityExtra = null;

        if (rechargeAmount.getBonusExtraBBValidity() > 0)
            strValidityExtra = String.format(getString(R.string.recharge_validity_days_extra), String.valueOf(rechargeAmount.getBonusExtraBBValidity()));

        String strSeparator = strValidityExtra != null ? " + " : "";

        ((TextView) rootViewLineBreakdown.findViewById(R.id.txtValidityValue)).setText(strValidity + strSeparator);

        if (strValidityExtra == null) {
            rootViewLineBreakdown.findViewById(R.id.txtValidityExtra).setVisibility(View.GONE);
        } else {
            rootViewLineBreakdown.findViewById(R.id.txtValidityExtra).setVisibility(View.VISIBLE);
            ((TextView) rootViewLineBreakdown.findViewById(R.id.txtValidityExtra)).setText(strValidityExtra);
        }

        ((TextView) rootViewLineBreakdown.findViewById(R.id.txtDataValue)).setText(rechargeAmount.getData() + " GB");

        rootViewLineBreakdown.findViewById(R.id.txtDataExtra).setVisibility(View.GONE);
        if (rechargeAmount.getBonusExtraGb() > 0) {
            rootViewLineBreakdown.findViewById(R.id.txtDataExtra).setVisibility(View.VISIBLE);

            String strValue = String.format(getString(R.string.recharge_amount_bonus_gb_var), String.valueOf(rechargeAmount.getBonusExtraGb()));

            ((TextView) rootViewLineBreakdown.findViewById(R.id.txtDataExtra)).setText(" + " + strValue);
        }

        rootViewLineBreakdown.findViewById(R.id.clMyBalanceCreditContainer).setVisibility(View.GONE);
        rootViewLineBreakdown.findViewById(R.id.viewSepExtraCredit).setVisibility(View.GONE);
        if (rechargeAmount.getBonusExtraBd() > 0) {
            rootViewLineBreakdown.findViewById(R.id.clMyBalanceCreditContainer).setVisibility(View.VISIBLE);
            rootViewLineBreakdown.findViewById(R.id.viewSepExtraCredit).setVisibility(View.VISIBLE);

            String strValue = String.format(getString(R.string.recharge_amount_bonus_bd_var), Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getBonusExtraBd())));

            ((TextView) rootViewLineBreakdown.findViewById(R.id.txtCreditExtra)).setText(strValue);
        }

        View viewErValidity = rootViewLineBreakdown.findViewById(R.id.viewErValidity);
        viewErValidity.setVisibility(View.VISIBLE);
        viewErValidity.findViewById(R.id.ivDealsInfo).setVisibility(View.INVISIBLE);
        ImageView ivBanner = viewErValidity.findViewById(R.id.ivBanner);
        ivBanner.setImageBitmap(null);
        if (rechargeResult.rechargeNonTelcoBanner != null)
            Picasso.get().load(rechargeResult.rechargeNonTelcoBanner).into(ivBanner);

        int validityTotal = Math.max(rechargeAmount.getValidityBroadband(), 0) + Math.max(rechargeAmount.getBonusExtraBBValidity(), 0);
        String strValue = String.format(getString(validityTotal == 0 || validityTotal > 1 ? R.string.nto2_er_recharge_deals_value_plural : R.string.nto2_er_recharge_deals_value), validityTotal);
        ((TextView) viewErValidity.findViewById(R.id.txtDealsValue)).setText(strValue);
    }

    /**
     * Attached to the total only when enableButtonContinue finds a positive fee.
     */
    private final OnSingleClickListener clickListenerTotalAmount = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onTotalAmountClick();
        }
    };

    /**
     * Opens the breakdown of amount, fee and total. For example, a typed 2 with a closest fee of
     * 0.1 shows 2, 0.1 and 2.1.
     */
    private void onTotalAmountClick() {
        if (getContext() == null)
            return;

        BottomSheetTotalAmount dialog = new BottomSheetTotalAmount(getContext());

        // The typed path parses the field again, which is safe only because this listener is
        // attached after a successful parse.
        BigDecimal amount = selectedRechargeAmount != null ? BigDecimal.valueOf(selectedRechargeAmount.getFieldPrice()) : new BigDecimal(edtMyBalanceEnterAmount.getText().toString());
        BigDecimal processingCharge = selectedRechargeAmount != null ? selectedRechargeAmount.getProcessingFee() : closestRechargeAmount.getProcessingFee();
        BigDecimal totalCharge = amount.add(processingCharge);

        dialog.display(Environment.formatBigDecimal(amount).toPlainString(),
                Environment.formatBigDecimal(processingCharge).toPlainString(),
                Environment.formatBigDecimal(totalCharge).toPlainString());

    }

    /**
     * Builds a full-screen, non-draggable sheet listing the visible denominations. Picking one
     * stores it as the preset, fills the preset validity panel and dismisses the sheet.
     */
    private void showSheetRechargeAmounts(ArrayList<RechargeAmount> rechargeAmounts) {
        if (getContext() == null)
            return;

        // Re-armed on every opening, so each opening can show at most one exit popup or spin.
        showExitIntent = true;
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialogDefaultTheme);
        dialog.setContentView(R.layout.sheet_recharge_amounts);
        dialog.getBehavior().setDraggable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Reacts only to the back key's key-up. A cached popup takes precedence over a spin, and
        // returning true consumes the key so the sheet stays open; with neither, false lets the
        // default back handling close it.
        dialog.setOnKeyListener((dialogInterface, i, keyEvent) -> {
            if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                EngagementPopup cashedEngagementData = ControllerDigitalEngagement.getInstance().getCashedScreenExitPopup(DataAccess.getInstance().getCurrentProfile().getUsername(), EngagementData.Screen.SHEET_RECHARGE_AMOUNTS);
                if (showExitIntent && cashedEngagementData != null) {
                    showExitIntent = false;
                    new SheetPopup((ActionBarActivityBase) getActivity()).display(cashedEngagementData);
                    return true;
                } else {
                    EngagementSpin engagementSpin = ControllerDigitalEngagement.getInstance().getCashedScreenExitSpin(DataAccess.getInstance().getCurrentProfile().getUsername(), EngagementData.Screen.SHEET_RECHARGE_AMOUNTS);
                    if (showExitIntent && engagementSpin != null) {
                        showExitIntent = false;
                        if (getActivity() instanceof ActionBarActivityBase) {
                            ((ActionBarActivityBase) getActivity()).displaySpinToWin(engagementSpin, DataAccess.getInstance().getCurrentProfile().getUsername());
                            return true;
                        }
                    }
                }
            }
            return false;
        });

        View ivHeaderClose = dialog.findViewById(R.id.ivHeaderClose);
        if (ivHeaderClose != null) {
            // When a cached popup exists it is shown and the flag cleared, so the spin check is
            // skipped and the sheet is dismissed at the end. Without a popup the sheet is
            // dismissed first, and a cached spin may then be shown.
            ivHeaderClose.setOnClickListener(view -> {
                EngagementPopup cashedEngagementData = ControllerDigitalEngagement.getInstance().getCashedScreenExitPopup(DataAccess.getInstance().getCurrentProfile().getUsername(), EngagementData.Screen.SHEET_RECHARGE_AMOUNTS);
                if (showExitIntent && cashedEngagementData != null) {
                    showExitIntent = false;
                    new SheetPopup((ActionBarActivityBase) getActivity()).display(cashedEngagementData);
                } else {
                    dialog.dismiss();
                }

                EngagementSpin engagementSpin = ControllerDigitalEngagement.getInstance().getCashedScreenExitSpin(DataAccess.getInstance().getCurrentProfile().getUsername(), EngagementData.Screen.SHEET_RECHARGE_AMOUNTS);
                if (showExitIntent && engagementSpin != null) {
                    showExitIntent = false;
                    if (getActivity() instanceof ActionBarActivityBase) {
                        ((ActionBarActivityBase) getActivity()).displaySpinToWin(engagementSpin, DataAccess.getInstance().getCurrentProfile().getUsername());
                    }
                    return;
                }
                dialog.dismiss();
            });
        }

        LinearLayout llRechargeAmount = dialog.findViewById(R.id.llRechargeAmounts);
        // Clears rows from the layout before the list is rebuilt.
        if (llRechargeAmount != null)
            llRechargeAmount.removeAllViews();

        for (RechargeAmount rechargeAmount : rechargeAmounts) {
            // If the inflater becomes unusable mid-build, the method returns and the sheet is
            // never shown.
            if (isLayoutInflaterInvalid())
                return;

            // Denominations flagged not visible are left out of the sheet but still take part in
            // the minimum and closest searches.
            if (!rechargeAmount.isVisible())
                continue;

            View viewRecharge = getLayoutInflater().inflate(R.layout.item_recharge_amount, null);

            // set validity
            String strValidity = String.format(getString(R.string.recharge_amount_validity), String.valueOf((selectedAccountBalance.getServicePackage().equalsIgnoreCase("voice") ? rechargeAmount.getValidityVoice() : rechargeAmount.getValidityBroadband())));
            ((TextView) viewRecharge.findViewById(R.id.txtRechargeTitle)).setText(strValidity);

            // voice lines with a voice bonus show it, otherwise the broadband bonus validity is shown
            int bonusValidity;
            if (selectedAccountBalance.getServicePackage().equalsIgnoreCase("voice") && rechargeAmount.getBonusExtraVoiceValidity() > 0)
                bonusValidity = rechargeAmount.getBonusExtraVoiceValidity();
            else
                bonusValidity = rechargeAmount.getBonusExtraBBValidity();

            viewRecharge.findViewById(R.id.txtRechargeSubtitle).setVisibility(View.GONE);
            if (bonusValidity > 0) {
                viewRecharge.findViewById(R.id.txtRechargeSubtitle).setVisibility(View.VISIBLE);

                String strValue = String.format(getString(R.string.recharge_amount_bonus), String.valueOf(bonusValidity));
                ((TextView) viewRecharge.findViewById(R.id.txtRechargeSubtitle)).setText(strValue);
            }

            // set credit if present
            viewRecharge.findViewById(R.id.txtRechargePriceCredit).setVisibility(View.GONE);
            if (rechargeAmount.getBonusExtraBd() > 0) {
                viewRecharge.findViewById(R.id.txtRechargePriceCredit).setVisibility(View.VISIBLE);

                String strValue = String.format(getString(R.string.recharge_amount_bonus_bd), String.valueOf(rechargeAmount.getBonusExtraBd()));
                ((TextView) viewRecharge.findViewById(R.id.txtRechargePriceCredit)).setText(strValue);
            }

            // set data if present
            viewRecharge.findViewById(R.id.txtRechargeSubtitleData).setVisibility(View.GONE);
            if (rechargeAmount.getBonusExtraGb() > 0) {
                viewRecharge.findViewById(R.id.txtRechargeSubtitleData).setVisibility(View.VISIBLE);

                String strValue = String.format(getString(R.string.recharge_amount_bonus_gb), String.valueOf(rechargeAmount.getBonusExtraGb()));
                ((TextView) viewRecharge.findViewById(R.id.txtRechargeSubtitleData)).setText(strValue);
            }

            // if service type == voice then set by 'BD' else set by 'GB'
            String strAmountUnit = selectedAccountBalance.getServicePackage().equalsIgnoreCase("voice") ? "BD" : "GB";
            // Voice lines show the recharge value in BD, while other packages show the data amount
            // in GB.
            String strAmountValue = String.valueOf(selectedAccountBalance.getServicePackage().equalsIgnoreCase("voice") ? rechargeAmount.getRechargeAmount() : rechargeAmount.getData());
            ((TextView) viewRecharge.findViewById(R.id.txtRechargeAmountValue)).setText(strAmountValue + " " + strAmountUnit);

            ((TextView) viewRecharge.findViewById(R.id.txtRechargePrice)).setText("BHD " + Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getFieldPrice())).toString());
            // Right-to-left layouts put the currency after the number.
            if (Environment.isRTL(getContext()))
                ((TextView) viewRecharge.findViewById(R.id.txtRechargePrice)).setText(Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getFieldPrice())).toString() + " BHD");

            if (llRechargeAmount != null)
                llRechargeAmount.addView(viewRecharge);

            // The tag carries the denomination, so the shared click lambda reads it back from the
            // tapped row.
            viewRecharge.setTag(rechargeAmount);
            viewRecharge.setOnClickListener(view -> {
                // This local shadows the field; the field is assigned through
                // this.selectedRechargeAmount below.
                RechargeAmount selectedRechargeAmount = (RechargeAmount) view.getTag();

                Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_bold.ttf");
                txtMyBalanceRechargeAmount.setTypeface(tf);
                txtMyBalanceRechargeAmount.setText(Environment.formatBigDecimal(BigDecimal.valueOf(selectedRechargeAmount.getFieldPrice())) + " BHD");
                this.selectedRechargeAmount = selectedRechargeAmount;

                // The total is the price plus the processing fee, for example 5 and 0.2 giving
                // 5.2.
                txtMyBillTotalAmountValue.setText(Environment.formatBigDecimal(BigDecimal.valueOf(selectedRechargeAmount.getFieldPrice()).add(selectedRechargeAmount.getProcessingFee())).toString());

                if (selectedAccountBalance.getServicePackage().equalsIgnoreCase("voice")) {
                    View viewSelectValidity = v.findViewById(R.id.viewSelectValidity);
                    viewSelectValidity.setVisibility(View.VISIBLE);
                    showViewVoiceValidity(viewSelectValidity, this.selectedRechargeAmount);
                } else {
                    View viewSelectBBValidity = v.findViewById(R.id.viewSelectBBValidity);
                    viewSelectBBValidity.setVisibility(View.VISIBLE);
                    showViewBBValidity(viewSelectBBValidity, this.selectedRechargeAmount);
                }

                enableButtonContinue();
                // Called after the preset is stored. The detached watcher keeps the selection
                // intact, and the typed-amount validity panels are hidden.
                resetEditTextCustomAmount();

                dialog.dismiss();
                if (getContext() != null) {
                    Analytics.with(getContext()).track("PAR - Denomination Clicked", new Properties().putValue("Name", selectedRechargeAmount.getFieldPrice()));
                }
            });
        }

        // The peek height and the expanded state make the sheet open fully, and the show listener
        // stretches its container to the display height.
        dialog.getBehavior().setPeekHeight(Environment.getScreenSize(requireActivity()).y);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        dialog.setOnShowListener(dialog1 -> {
            FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                layoutParams.height = Resources.getSystem().getDisplayMetrics().heightPixels;
                bottomSheet.setLayoutParams(layoutParams);
            }
        });
        dialog.show();

        Analytics.with(getContext()).screen("PAR - Denomination Screen");
    }

    /**
     * Builds the payment request for the selected line and launches it from the parent fragment.
     * The parent must be a FragmentRecharge for the casts to succeed.
     */
    private void onContinue() {
        if (isLayoutInflaterInvalid() || getActivity() == null)
            return;

        boolean pendingAutopay = ((FragmentRecharge) getParentFragment()).isBenefitPay();
        boolean pendingBrasaFen = ((FragmentRecharge) getParentFragment()).isBrasaFen();

        Intent intentPay = new Intent(getActivity(), ActivityPaymentMethod.class);
        // The source is passed as an enum ordinal, so the receiver must map it back with the same
        // enum order.
        intentPay.putExtra(ActivityPaymentMethod.Source.class.getSimpleName(), ActivityPaymentMethod.Source.RECHARGE_SINGLE.ordinal());
        intentPay.putExtra("AUTO", rechargeResult.autoSubscribeEnabled);
        intentPay.putExtra("QUEST", rechargeResult.hasQuestMilestone);
        intentPay.putExtra("AUTO_LINK", rechargeResult.autoSubscribeLink);
        intentPay.putExtra("BENEFIT_PAY", pendingAutopay);
        intentPay.putExtra("STC_PAY", pendingBrasaFen);

        ArrayList<Payment> paymentList = new ArrayList<>();
        // The preset price is used first; otherwise the typed text is parsed, which succeeds
        // because Continue is only enabled after a valid parse.
        BigDecimal amount = selectedRechargeAmount != null ? BigDecimal.valueOf(selectedRechargeAmount.getFieldPrice()) : new BigDecimal(edtMyBalanceEnterAmount.getText().toString());
        String msisdn = getCurrentSelectedLineMsisdn();

        String totalCharges;
        // Three cases: preset price plus its fee, typed amount plus the closest denomination's
        // fee, or the typed amount alone. For example, 5 plus a fee of 0 strips to 5 before
        // formatting.
        if (selectedRechargeAmount != null)
            totalCharges = Environment.formatBigDecimal(BigDecimal.valueOf(selectedRechargeAmount.getFieldPrice()).add(selectedRechargeAmount.getProcessingFee()).stripTrailingZeros(), 3).toPlainString();
        else if (closestRechargeAmount != null)
            totalCharges = Environment.formatBigDecimal(new BigDecimal(edtMyBalanceEnterAmount.getText().toString()).add(closestRechargeAmount.getProcessingFee()).stripTrailingZeros(), 3).toPlainString();
        else
            totalCharges = Environment.formatBigDecimal(new BigDecimal(edtMyBalanceEnterAmount.getText().toString()).stripTrailingZeros(), 3).toPlainString();

        Payment payment = new Payment(Environment.formatBigDecimal(amount).toPlainString(), totalCharges, "");
        payment.addMsisdn(msisdn);

        paymentList.add(payment);
        intentPay.putExtra("PaymentLIST", paymentList);
        intentPay.putParcelableArrayListExtra("PaymentMethodLIST", rechargeResult.paymentMethods);
        // Sends the total text the user saw on screen rather than recomputing it.
        intentPay.putExtra("AMOUNT", txtMyBillTotalAmountValue.getText().toString());
        // The parent starts the activity, so the result with request code 2061 is delivered to the
        // parent.
        getParentFragment().startActivityForResult(intentPay, 2061);

        if (getContext() != null) {
            Analytics.with(getContext()).track("PAR - Continue Clicked", new Properties().putValue("event name", "button click"));
        }
    }

    /**
     * Expands the balance details and records the view event.
     */
    private void onOpenBillDetails() {
        llMyBalanceExpanded.setVisibility(View.VISIBLE);
        txtMyBalanceViewDetails.setVisibility(View.GONE);
        if (getContext() != null) {
            Analytics.with(getContext()).track("PAR - View details");
        }
    }

    private void onCloseBillDetails() {
        llMyBalanceExpanded.setVisibility(View.GONE);
        fadeinView(txtMyBalanceViewDetails);
    }

    /**
     * Opens the sheet with the list for the line's package. It relies on a line having been
     * loaded, since selectedAccountBalance is dereferenced directly.
     */
    private void onPresetRecharge() {
        if (selectedAccountBalance.getServicePackage().equalsIgnoreCase("voice"))
            showSheetRechargeAmounts(rechargeResult.voiceRechargeAmounts);
        else
            showSheetRechargeAmounts(rechargeResult.bbRechargeAmounts);
        if (getContext() != null) {
            Analytics.with(getContext()).track("PAR - Select Amount Clicked");
        }
    }

    /**
     * Opens the postpaid bill payment screen for the current profile.
     */
    private void onPayPostpaid() {
        if (getActivity() == null) return;

        ((ActionBarActivityBase) getActivity()).openNativeScreen("billpaymentmypostpaid", DataAccess.getInstance().getCurrentProfile());
    }

    /**
     * The balance is null when Confirm is tapped without touching a row, because its tag is only
     * set by a row tap. A null selection makes the next load match the logged-in number.
     */
    private void onLineConfirm(final AccountBalance balanceLineSelected) {
        selectedAccountBalance = balanceLineSelected;

        ivArrowMSISDN.setVisibility(View.GONE);
        llMSISDN.setOnClickListener(null);
        llMSISDN.setBackground(null);
        txtMsisdn.setText(getCurrentSelectedBalanceDisplay());

        // update with no arguments always reloads, and the reload re-matches the chosen line
        // against fresh data.
        update();
    }

    /**
     * Lists every balance as a radio-style row; Confirm applies the tapped one after a short
     * delay.
     */
    private void showSheetSelectLines() {
        final Context context = getContext();
        if (context == null) return;

        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(R.layout.acct_summary_sheet_lines);

        LinearLayout llLinesContainer = dialog.findViewById(R.id.llLines);
        final ArrayList<View> lineViews = new ArrayList<>();
        // Turns every row off and the tapped one on, then copies the row's balance onto Confirm's
        // tag for the confirm handler to read.
        View.OnClickListener lineClick = view -> {
            for (View lineView : lineViews) {
                ((ImageView) lineView.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_off);
            }

            ((ImageView) view.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_on);

            View btnConfirm = dialog.findViewById(R.id.btnConfirm);
            if (btnConfirm != null)
                btnConfirm.setTag(view.getTag());
        };
        for (AccountBalance balance : rechargeResult.accountBalances) {
            if (isLayoutInflaterInvalid()) // sometimes happens..
                return;

            if (llLinesContainer == null) return; // sometimes happens...

            View viewLine = getLayoutInflater().inflate(R.layout.acct_summary_item_line, null);
            // Inserting before the last child keeps the confirm button at the bottom, which
            // requires the layout to have it as its final child.
            llLinesContainer.addView(viewLine, llLinesContainer.getChildCount() - 1); // before the confirm button

            lineViews.add(viewLine);

            viewLine.findViewById(R.id.llLineInfo).setTag(balance);
            viewLine.findViewById(R.id.llLineInfo).setOnClickListener(lineClick);

            ((ImageView) viewLine.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_off);
            // The current line starts marked on, though Confirm's tag stays empty until a row is
            // tapped.
            if (balance.getMsisdnStripped().equalsIgnoreCase(getCurrentSelectedLineMsisdn())) {
                ((ImageView) viewLine.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_on);
            }

            ((TextView) viewLine.findViewById(R.id.txtTitleLine)).setText(balance.getMsisdnStripped());

            ((TextView) viewLine.findViewById(R.id.txtSubitleLine)).setText(balance.getServicePackage());
            ((TextView) viewLine.findViewById(R.id.txtSubitleLine)).setTextDirection(Environment.isRTL(context) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            ((TextView) viewLine.findViewById(R.id.txtTitleLine)).setTextDirection(Environment.isRTL(context) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        View viewConfirm = dialog.findViewById(R.id.btnConfirm);
        if (viewConfirm != null)
            viewConfirm.setOnClickListener(view -> handler.postDelayed(() -> {
                AccountBalance balance = view.getTag() == null ? null : (AccountBalance) view.getTag();
                onLineConfirm(balance);
                dialog.dismiss();
            }, 200));

        dialog.getBehavior().setPeekHeight(Environment.getScreenSize(context).y);
        dialog.show();
    }

    /**
     * Shared by the back-key and close-icon handlers of the denomination sheet, and reset to true
     * each time the sheet opens.
     */
    private boolean showExitIntent = true;
}
