/*
 * Builds the "recharge all prepaid lines" screen, which is a child of FragmentRecharge, and turns
 * the amounts picked per line into a multi-line payment request. loadData asks the parent for the
 * recharge data on a background thread, then posts back through handler to fill llContent with one
 * PrepaidRechargeAmountViewHolder per account balance. Each holder takes either a preset from a
 * bottom sheet or a typed custom amount, recomputes the shared total text and switches the
 * Continue button on or off. On Continue, getMultiMsisdnPayments and getTotalAmount feed an Intent
 * for ActivityPaymentMethod. The holders read the fragment's rechargeResult and minimum-amount
 * fields, so those must be set before any holder is shown.
 */
package com.selnenia.vivabahrain.feature.recharge.fragment;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.engagementfw.controller.ControllerDigitalEngagement;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementData;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementPopup;
import com.selnenia.vivabahrain.feature.engagementfw.ui.SheetPopup;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentMethod;
import com.selnenia.vivabahrain.feature.payment.data.Payment;
import com.selnenia.vivabahrain.feature.recharge.element.BottomSheetTotalAmountBulk;
import com.selnenia.vivabahrain.feature.recharge.model.AccountBalance;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Works only as a child of FragmentRecharge, because loadData, showContent and onContinue cast
 * getParentFragment to that type to load data and read the parent's state.
 */
public class FragmentRechargeAllPrepaid extends FragmentBase {

    /**
     * Holds the skeleton placeholders, the no-lines view or one row per line; its child order
     * mirrors viewHolders.
     */
    private LinearLayout            llContent                  = null;
    /**
     * Shows the running total as plain text; enableButtonContinue parses this text back into a
     * BigDecimal, so it must always hold a number, such as "0.00".
     */
    private TextView                txtMyBillTotalAmountValue  = null;
    private Button                  btnContinue                = null;

    /**
     * Lowest-priced voice preset from the last load; a voice line's displayView copies it as that
     * line's fallback minimum.
     */
    private  RechargeAmount         minVoiceRechargeAmount     = null;
    /**
     * Lowest-priced preset in bbRechargeAmounts; non-voice lines use it as their fallback minimum.
     */
    private  RechargeAmount         minBBRechargeAmount        = null;
    /**
     * Last non-empty load result; the holders read its preset lists, minimumPrepaidAmount and
     * payment options from it.
     */
    private ParseProvider.RechargeResult   rechargeResult      = null;

    /**
     * One holder per shown line, in the same order as llContent; index 0 is the profile's own line
     * when it is present, and enableButtonContinue and the fallback expand rely on that.
     */
    private final ArrayList<PrepaidRechargeAmountViewHolder>      viewHolders                = new ArrayList<>();


    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // Views must be looked up before initialize touches them, and both must run before
        // loadData clears and fills llContent.
        loadComponents();
        initialize();
        loadData();
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_recharge_allprepaid;
    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onRestoreState(Bundle state) {

    }

    @Override
    protected void onSaveState(Bundle state) {

    }

    /**
     * Passes force through to update, so the screen reloads only when force is true; it always
     * reports true.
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


    /**
     * With no arguments this always reloads; with arguments, the first must be a Boolean, and
     * false skips the reload.
     */
    @Override
    public void update(Object... params) {
        // The cast unboxes params[0], so an argument that is not a Boolean would throw here rather
        // than be skipped.
        if (params.length!=0 && !(boolean)params[0])
            return;

        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Each field read here is used without null checks later, so every id must exist in
     * fragment_recharge_allprepaid.
     */
    private void loadComponents() {
        llContent                   = v.findViewById(R.id.llContent);
        btnContinue                 = v.findViewById(R.id.btnContinue);
        txtMyBillTotalAmountValue   = v.findViewById(R.id.txtMyBillTotalAmountValue);
    }

    private void initialize() {
        // Animates height changes of rows as they expand or collapse;
        // ViewGroup.getLayoutTransition returns null when the layout sets none, so llContent needs
        // one.
        llContent.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        // Keeps the change animation from spreading to the parents of llContent.
        llContent.getLayoutTransition().setAnimateParentHierarchy(false);
        // Starts with Continue off and a zero total until a line gives an amount.
        disableButtonContinue();
        txtMyBillTotalAmountValue.setText("0.00");
    }

    /**
     * Reloads the list. The UI is reset at once and the network-bound load runs on a new thread,
     * so the result is applied later in a posted block. If the parent returns null, nothing is
     * posted and the skeletons stay on screen.
     */
    private void loadData() {
        // The casts below need the parent fragment, so without one there is nothing to load from.
        if (getParentFragment()==null)
            return;

        // Disposes any old holders before skeletons go in, so old text watchers stop firing during
        // the reload.
        clearContent();
        ((FragmentRecharge)getParentFragment()).removeMajorError();
        showSkeletons();
        new Thread(() -> {
            // Runs off the UI thread; only plain data work happens on this thread, and all view
            // work waits for the handler post below.
            final ParseProvider.RechargeResult rechargeResult = ((FragmentRecharge) getParentFragment()).loadBillPayment();
            if (rechargeResult!=null) {


                // Local minimums shadow the fields so the background thread never writes shared
                // state; they are copied over inside the post.
                RechargeAmount minVoiceRechargeAmount = null;
                RechargeAmount minBBRechargeAmount = null;
                // Keeps the lowest getFieldPrice; the strict ">" keeps the first of equal prices,
                // so prices 3, 1, 1 pick the first 1. An empty list leaves null.
                for (RechargeAmount ramount : rechargeResult.voiceRechargeAmounts){
                    if (minVoiceRechargeAmount==null || minVoiceRechargeAmount.getFieldPrice()>ramount.getFieldPrice())
                        minVoiceRechargeAmount = ramount;
                }
                for (RechargeAmount ramount : rechargeResult.bbRechargeAmounts){
                    if (minBBRechargeAmount==null || minBBRechargeAmount.getFieldPrice()>ramount.getFieldPrice())
                        minBBRechargeAmount = ramount;
                }

                // Lambdas can only capture effectively final locals, hence these copies.
                final RechargeAmount finalMinVoiceRechargeAmount = minVoiceRechargeAmount;
                final RechargeAmount finalMinBBRechargeAmount = minBBRechargeAmount;

                handler.post(() -> {
                    // Removes the skeleton placeholders before either result view is added.
                    clearContent();
                    // An empty balance list means the profile has no prepaid lines; the fields are
                    // left as they were and a postpaid shortcut is shown.
                    if (rechargeResult.accountBalances.isEmpty())
                        showNoPrepaidLines();
                    else {

                        // These three must be set before showContent, because displayView reads
                        // minVoiceRechargeAmount and minBBRechargeAmount and every holder reads
                        // rechargeResult.
                        FragmentRechargeAllPrepaid.this.rechargeResult = rechargeResult;
                        FragmentRechargeAllPrepaid.this.minVoiceRechargeAmount = finalMinVoiceRechargeAmount;
                        FragmentRechargeAllPrepaid.this.minBBRechargeAmount = finalMinBBRechargeAmount;

                        showContent(rechargeResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Fills llContent with three loading rows built from the real row layout. They are not
     * holders, so clearContent removes them through removeAllViews alone.
     */
    @SuppressLint("InflateParams")
    private void showSkeletons() {
        // Inflating needs a usable layout inflater; without one the list is left empty.
        if (isLayoutInflaterInvalid())
            return;

        // The total bar stays hidden while loading and comes back in showContent.
        v.findViewById(R.id.myBalanceTotal).setVisibility(View.GONE);

        // The first placeholder looks like an expanded row, with every skeleton block shimmering.
        View placeholder1 = getLayoutInflater().inflate(R.layout.item_recharge_allprepaid_amount,null);
        llContent.addView(placeholder1);
            ((SkeletonLayout)placeholder1.findViewById(R.id.skeletonPrepaidLineCheck)).showSkeleton();
            ((SkeletonLayout)placeholder1.findViewById(R.id.skeletonMyBalanceRecharge)).showSkeleton();
            ((SkeletonLayout)placeholder1.findViewById(R.id.skeletonMyBalanceAmountOr)).showSkeleton();
            ((SkeletonLayout)placeholder1.findViewById(R.id.skeletonMyBalanceEnterAmount)).showSkeleton();

            // The validity panels have no data yet, so they are hidden rather than left empty.
            placeholder1.findViewById(R.id.viewSelectBBValidity).setVisibility(View.GONE);
            placeholder1.findViewById(R.id.viewSelectValidity).setVisibility(View.GONE);

            ((ViewGroup)placeholder1.findViewById(R.id.llMyBalancePaymentAmountContent)).getLayoutTransition().setAnimateParentHierarchy(false);

        // The second and third placeholders look like collapsed rows: only the line-check skeleton
        // is shown.
        View placeholder2 = getLayoutInflater().inflate(R.layout.item_recharge_allprepaid_amount,null);
        llContent.addView(placeholder2);
            ((SkeletonLayout)placeholder2.findViewById(R.id.skeletonPrepaidLineCheck)).showSkeleton();
            placeholder2.findViewById(R.id.clMyBalanceChooseAmount).setVisibility(View.GONE);
            placeholder2.findViewById(R.id.skeletonMyBalanceAmountOr).setVisibility(View.GONE);
            placeholder2.findViewById(R.id.skeletonMyBalanceEnterAmount).setVisibility(View.GONE);
            ((ViewGroup)placeholder2.findViewById(R.id.llMyBalancePaymentAmountContent)).getLayoutTransition().setAnimateParentHierarchy(false);

        View placeholder3 = getLayoutInflater().inflate(R.layout.item_recharge_allprepaid_amount,null);
        llContent.addView(placeholder3);
            ((SkeletonLayout)placeholder3.findViewById(R.id.skeletonPrepaidLineCheck)).showSkeleton();
            placeholder3.findViewById(R.id.clMyBalanceChooseAmount).setVisibility(View.GONE);
            placeholder3.findViewById(R.id.skeletonMyBalanceAmountOr).setVisibility(View.GONE);
            placeholder3.findViewById(R.id.skeletonMyBalanceEnterAmount).setVisibility(View.GONE);
            ((ViewGroup)placeholder3.findViewById(R.id.llMyBalancePaymentAmountContent)).getLayoutTransition().setAnimateParentHierarchy(false);


    }

    /**
     * Resets the list to empty, detaching holder listeners, zeroing the total and disabling
     * Continue, so a reload never mixes rows from two results.
     */
    private void clearContent() {
        llContent.removeAllViews();
        // disposeLine nulls holder fields, so the holders must not be used afterwards; clearing
        // the list right after ensures none are.
        for (PrepaidRechargeAmountViewHolder pvh : viewHolders)
            pvh.disposeLine();
        viewHolders.clear();
        disableButtonContinue();
        txtMyBillTotalAmountValue.setText("0.00");
    }

    /**
     * Replaces the list with a view whose button opens postpaid bill payment; the total bar is
     * hidden because no prepaid amount can be chosen.
     */
    @SuppressLint("InflateParams")
    private void showNoPrepaidLines() {
        if (isLayoutInflaterInvalid())
            return;

        View view = getLayoutInflater().inflate(R.layout.view_recharge_noprepaid_lines,null);
        v.findViewById(R.id.myBalanceTotal).setVisibility(View.GONE);
        llContent.addView(view);
        view.findViewById(R.id.btn).setOnClickListener(clickListenerPayPostpaid);
    }


    private final View.OnClickListener clickListenerPayPostpaid = view -> onPayPostpaid();


    /**
     * Builds one expanded-capable row per account balance, then expands one row after a short
     * delay. The pre-selected line from the parent is expanded if it is among the balances;
     * otherwise the first row is.
     */
    @SuppressLint("InflateParams")
    private void showContent(ParseProvider.RechargeResult rechargeResult) {
        if (isLayoutInflaterInvalid())
            return;

        v.findViewById(R.id.myBalanceTotal).setVisibility(View.VISIBLE);

        // May be null, in which case no row matches and the first row is expanded.
        StcLine stcLine = ((FragmentRecharge)getParentFragment()).getPreSelectedLine();
        PrepaidRechargeAmountViewHolder pvhExpand = null;
        for (AccountBalance ab : rechargeResult.accountBalances){
            PrepaidRechargeAmountViewHolder pvh = new PrepaidRechargeAmountViewHolder();

            // The profile's own line goes on top
            if (ab.getMsisdnStripped().equals(vivaProfile.getUsername())){
                // Index 0 is used in both llContent and viewHolders so the two lists stay in the
                // same order.
                llContent.addView(pvh.view,0);
                viewHolders.add(0,pvh);
            }else{
                llContent.addView(pvh.view);
                viewHolders.add(pvh);
            }
            ((ViewGroup)pvh.view.findViewById(R.id.llMyBalancePaymentAmountContent)).getLayoutTransition().setAnimateParentHierarchy(false);

            // true renders each row collapsed, which expandView relies on, since it toggles state.
            pvh.displayView(ab,true);

            if (stcLine!=null && ab.getMsisdnStripped().equals(stcLine.getMsisdnStripped()))
                pvhExpand = pvh;

        }

        final PrepaidRechargeAmountViewHolder fpvhExpand = pvhExpand;

        // The 300 ms delay lets the rows be laid out before the expand and its scroll-into-view
        // step measure them.
        handler.postDelayed(() -> {

            // expandView toggles, so this opens the row only because displayView left it
            // collapsed.
            if (fpvhExpand!=null)
                fpvhExpand.expandView();
            else{

                if (!viewHolders.isEmpty())
                    viewHolders.get(0).expandView();
            }

        },300);


    }

    /**
     * Turns Continue on when the total text is above zero; a zero total leaves the button as it
     * is, so callers run disableButtonContinue first where it must end off.
     */
    private void enableButtonContinue(){

        if (getContext() == null)
            return;

        // Parses the text that getTotalAmount just wrote, for example "5.2" gives 5.2 and enables
        // the button.
        BigDecimal bdTotalAmount = new BigDecimal(txtMyBillTotalAmountValue.getText().toString());
        if (bdTotalAmount.doubleValue()>0) {
            btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
            btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
            btnContinue.setOnClickListener(clickListenerContinue);

            // Only the first holder's processing fee decides whether the total bar shows an arrow
            // and opens the breakdown sheet on click.
            if (!viewHolders.isEmpty() && viewHolders.get(0).getRechargeAmountProcessingfees()!=null && viewHolders.get(0).getRechargeAmountProcessingfees().doubleValue()>0) {
                v.findViewById(R.id.myBalanceTotal).findViewById(R.id.ivArrow).setVisibility(View.VISIBLE);
                v.findViewById(R.id.myBalanceTotal).findViewById(R.id.viewClick).setOnClickListener(clickListenerTotalAmount);
            }else {
                v.findViewById(R.id.myBalanceTotal).findViewById(R.id.ivArrow).setVisibility(View.GONE);
                v.findViewById(R.id.myBalanceTotal).findViewById(R.id.viewClick).setOnClickListener(null);
            }
        }
    }

    /**
     * Greys out Continue, drops its click listener and removes the breakdown arrow and click from
     * the total bar.
     */
    private void disableButtonContinue(){

        if (getContext()==null)
            return;


        btnContinue.setBackgroundResource(R.drawable.button_disabled);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        btnContinue.setOnClickListener(null);
        v.findViewById(R.id.myBalanceTotal).findViewById(R.id.ivArrow).setVisibility(View.GONE);
        v.findViewById(R.id.myBalanceTotal).findViewById(R.id.viewClick).setOnClickListener(null);

    }

    /**
     * Adds each line's amount and processing fee, skipping lines with no amount or an invalid
     * custom amount, then passes the
     * sum through Environment.formatBigDecimal with 3. For example, 5 plus a 0.2 fee on one line
     * and 3 with no fee on another give 8.2 before formatting.
     */
    private String getTotalAmount(){
        // Summing in BigDecimal avoids binary rounding; for example 0.1 plus 0.2 gives exactly
        // 0.3.
        BigDecimal bd = BigDecimal.ZERO;
        for (PrepaidRechargeAmountViewHolder prvh : viewHolders){
            if (prvh.getRechargeAmount()==null)
                continue;
            bd = bd.add(prvh.getRechargeAmount());
            bd = bd.add(prvh.getRechargeAmountProcessingfees()==null?BigDecimal.ZERO:prvh.getRechargeAmountProcessingfees());
        }

        bd = Environment.formatBigDecimal(bd,3);

        return bd.toPlainString();
    }

    /**
     * Builds one Payment per line that has a valid amount, each carrying that line's stripped
     * MSISDN.
     */
    private ArrayList<Payment> getMultiMsisdnPayments(){
        // Used only by onContinue; lines whose getRechargeAmount is null are skipped, so the list
        // can be shorter than viewHolders.
        final ArrayList<Payment> paymentList = new ArrayList<>();
        for (PrepaidRechargeAmountViewHolder prvh : viewHolders){
            if (prvh.getRechargeAmount()==null)
                continue;

            // stripTrailingZeros plus toPlainString turns 10.0 into 1E+1 and then back to "10",
            // and 5.500 into "5.5", so no exponent form reaches the payment.
            String rechargeAmount = prvh.getRechargeAmount().stripTrailingZeros().toPlainString();

            // The grand amount adds the line's fee when one exists; for example 5 plus a 0.2 fee
            // gives 5.2 before formatting.
            BigDecimal grandAmountBD = prvh.getRechargeAmount().add(prvh.getRechargeAmountProcessingfees()==null?BigDecimal.ZERO:prvh.getRechargeAmountProcessingfees());
            grandAmountBD = grandAmountBD.stripTrailingZeros();
            grandAmountBD = Environment.formatBigDecimal(grandAmountBD,3);
            String grandAmount =  grandAmountBD.toPlainString();

            if (rechargeAmount != null) {
                Payment payment = new Payment(rechargeAmount, grandAmount, null);
                payment.addMsisdn(prvh.getAccoutnBalance().getMsisdnStripped());
                paymentList.add(payment);
            }
        }

        return paymentList;
    }

    private void onTotalAmountClick(){
        if (getContext()==null)
            return;

        // Shows a breakdown sheet built from the current holders, so the holders must still be
        // live when this runs.
        BottomSheetTotalAmountBulk bottomSheetTotalAmountBulk = new BottomSheetTotalAmountBulk(getContext());
        bottomSheetTotalAmountBulk.display(viewHolders);

    }

    private final View.OnClickListener clickListenerContinue = view -> onContinue();

    private final OnSingleClickListener clickListenerTotalAmount = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onTotalAmountClick();
        }
    };


    /**
     * Opens the all-postpaid bill payment screen for the current profile; it does nothing once the
     * fragment has no activity.
     */
    private void onPayPostpaid() {
        if (getActivity()==null)
            return;

        ((ActionBarActivityBase)getActivity()).openNativeScreen("billpaymentallpostpaid", DataAccess.getInstance().getCurrentProfile());
    }

    /**
     * Sends the chosen amounts to ActivityPaymentMethod. Continue is only wired after a row
     * reports a positive amount, and rows exist only after showContent, so rechargeResult is set
     * by then.
     */
    private void onContinue() {
        if (isLayoutInflaterInvalid())
            return;

        if (getActivity()==null)
            return;

        // Both flags come from the parent and are passed on as the BENEFIT_PAY and STC_PAY extras.
        boolean benefitPay = ((FragmentRecharge)getParentFragment()).isBenefitPay();
        boolean brasaFen = ((FragmentRecharge)getParentFragment()).isBrasaFen();
        Intent intent = new Intent(getActivity(), ActivityPaymentMethod.class);
        // The source is passed as its ordinal int, so the reader must map it back with the same
        // enum order.
        intent.putExtra(ActivityPaymentMethod.Source.class.getSimpleName(), ActivityPaymentMethod.Source.RECHARGE_MULTIPLE.ordinal());
        intent.putExtra("AUTO",rechargeResult.autoSubscribeEnabled);
        intent.putExtra("QUEST",rechargeResult.hasQuestMilestone);
        intent.putExtra("AUTO_LINK",rechargeResult.autoSubscribeLink);

        intent.putExtra("BENEFIT_PAY",benefitPay);
        intent.putExtra("STC_PAY",brasaFen);

        // Payment must be Serializable or Parcelable for this putExtra to compile; the list is
        // rebuilt from current row state on each click.
        intent.putExtra("PaymentLIST",getMultiMsisdnPayments());
        intent.putParcelableArrayListExtra("PaymentMethodLIST",rechargeResult.paymentMethods);
        intent.putExtra("AMOUNT",getTotalAmount());
        // Started from the parent fragment, so the result for request code 2061 goes to the
        // parent's onActivityResult, not this fragment's.
        getParentFragment().startActivityForResult(intent, 2061);

        // The analytics event is sent after the payment screen is launched and only while a
        // context is attached.
        if (getContext() != null) {
            Properties paramsProperties = new Properties();
            paramsProperties.putValue("event name", "button click");
            Analytics.with(getContext()).track("PAR - Continue Clicked", paramsProperties);
        }
    }


    /**
     * Wraps one inflated row for one account balance and owns its amount state. A chosen preset in
     * selectedRechargeAmount wins over typed text. Typed text is checked against
     * getMinPrepaidValue and mapped to the nearest preset at or below it for fees and validity.
     * Each change recomputes the fragment-wide total.
     */
    public class PrepaidRechargeAmountViewHolder{
        /**
         * Root of this row; inflated in the constructor with no parent, and showContent attaches
         * it to llContent.
         */
        private final View view                         ;
        private View clMyBalanceRecharge                = null;
        private EditText edtMyBalanceEnterAmount        = null;
        private View llMeter                            = null;
        private TextView txtMyBalanceRechargeAmount     = null;
        /**
         * Set by displayView; most methods call getServicePackage on it, so they must run after
         * displayView.
         */
        private AccountBalance accoutnBalance           = null;
        /**
         * True when the typed text is empty, below the minimum or unparsable; getRechargeAmount
         * then ignores the text.
         */
        private boolean errorCustomAmount               = false;

        /**
         * Fallback minimum for typed amounts, copied in displayView from the fragment's voice or
         * bb minimum.
         */
        private RechargeAmount minRechargeAmount        = null;
        private RechargeAmount selectedRechargeAmount   = null;
        /**
         * Nearest preset at or below the typed amount; it supplies the processing fee and validity
         * panel when no preset is selected.
         */
        private RechargeAmount closestRechargeAmount    = null;

        /**
         * Lets the exit popup show once per opening of the amounts sheet; showSheetRechargeAmounts
         * resets it to true.
         */
        private boolean showExitIntent                  = true;

        /**
         * Inflation and requireContext need an attached fragment, so holders are only built from
         * showContent.
         */
        private PrepaidRechargeAmountViewHolder() {
            //noinspection InflateParams
            view = getLayoutInflater().inflate(R.layout.item_recharge_allprepaid_amount,null);
            clMyBalanceRecharge = view.findViewById(R.id.clMyBalanceRecharge);
            txtMyBalanceRechargeAmount = view.findViewById(R.id.txtMyBalanceRechargeAmount);
            edtMyBalanceEnterAmount = view.findViewById(R.id.edtMyBalanceEnterAmount);
            // Text direction follows the app's RTL setting, not the typed digits, so the amount
            // field lines up with the rest of the row.
            edtMyBalanceEnterAmount.setTextDirection(Environment.isRTL(requireContext())?View.TEXT_DIRECTION_RTL:View.TEXT_DIRECTION_LTR);
            llMeter = view.findViewById(R.id.llMeter);
            initializeLine();
        }

        /**
         * Clears any preset label and wires the preset and custom-amount listeners; disposeLine
         * undoes both.
         */
        private void initializeLine() {

            unSelectPresetAmounts();
            clMyBalanceRecharge.setOnClickListener(clickListenerPresetRecharge);
            ((EditText)view.findViewById(R.id.edtMyBalanceEnterAmount)).addTextChangedListener(textWatcherCustomAmount);

        }

        /**
         * Binds a balance to this row and picks its minimum from the package type; with collapse
         * true the row starts unchecked and closed. The checkbox is set on first and then switched
         * off when collapsing.
         */
        @SuppressLint("SetTextI18n")
        private void displayView(AccountBalance ab, boolean collapse) {
            accoutnBalance = ab;


            // Any package other than "voice", compared ignoring case, is handled as bb throughout
            // this class.
            if (ab.getServicePackage().equalsIgnoreCase("voice"))
                minRechargeAmount = minVoiceRechargeAmount;
            else
                minRechargeAmount = minBBRechargeAmount;


            ((ImageView)view.findViewById(R.id.ivMyPrepaidLineCheck)).setImageResource(R.drawable.ic_icon_pr_checkbox_on);
            ((TextView)view.findViewById(R.id.txtMyPrepaidLine)).setText(ab.getMsisdnStripped());


            if (collapse){
                ((ImageView) view.findViewById(R.id.ivMyPrepaidLineCheck)).setImageResource(R.drawable.ic_icon_pr_checkbox_off);
                view.findViewById(R.id.clMyBalanceChooseAmount).setVisibility(View.GONE);
                view.findViewById(R.id.skeletonMyBalanceAmountOr).setVisibility(View.GONE);
                view.findViewById(R.id.skeletonMyBalanceEnterAmount).setVisibility(View.GONE);
            }

            view.findViewById(R.id.llPrepaidLineCheck).setOnClickListener(clickListenerLineCheck);

            // Only voice lines may enter a custom amount; for the other package the "or" divider
            // and entry field stay hidden.
            if (!accoutnBalance.getServicePackage().equalsIgnoreCase("voice")) {
                view.findViewById(R.id.skeletonMyBalanceAmountOr).setVisibility(View.GONE);
                view.findViewById(R.id.skeletonMyBalanceEnterAmount).setVisibility(View.GONE);
            }

        }

        /**
         * Detaches this row's listeners and drops its view references; clearContent calls it
         * before the list is cleared, and the delayed validity check tests edtMyBalanceEnterAmount
         * for null to skip rows disposed meanwhile.
         */
        private void disposeLine(){
           view.findViewById(R.id.clMyBalanceRecharge).setOnClickListener(null);
           edtMyBalanceEnterAmount.removeTextChangedListener(textWatcherCustomAmount);
           edtMyBalanceEnterAmount = null;
           clMyBalanceRecharge = null;
           txtMyBalanceRechargeAmount = null;
           llMeter = null;
        }

        /**
         * Drops the chosen preset and restores the "select amount" label and font. Without a
         * context it returns before clearing, so selectedRechargeAmount is kept.
         */
        private void unSelectPresetAmounts() {

            if (getContext() == null)
                return;

            selectedRechargeAmount = null;

            // Loads the font from assets on every call; the medium face marks the unselected
            // state, and the bold face is set when a preset is picked.
            Typeface stcTypeFaceRegular = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_medium.ttf");
            txtMyBalanceRechargeAmount.setTypeface(stcTypeFaceRegular);
            txtMyBalanceRechargeAmount.setText(R.string.recharge_select_amount);
            view.findViewById(R.id.viewSelectValidity).setVisibility(View.GONE);
            view.findViewById(R.id.viewSelectBBValidity).setVisibility(View.GONE);
        }

        private void hideViewEnterValidity(){
            view.findViewById(R.id.viewEnterValidity).setVisibility(View.GONE);
            view.findViewById(R.id.viewEnterBBValidity).setVisibility(View.GONE);

        }

        /**
         * Shows the validity and bonus panel for the preset nearest to a typed amount; nothing is
         * shown when no load result is held or the package's preset list is empty.
         */
        private void showViewEnterValidity(BigDecimal bdAmount){

            if (rechargeResult==null)
                return;

            closestRechargeAmount = getClosestRechargeAmount(bdAmount);

            if (closestRechargeAmount==null)
                return;

            if ((accoutnBalance.getServicePackage().equalsIgnoreCase("voice"))){
                View view = FragmentRechargeAllPrepaid.PrepaidRechargeAmountViewHolder.this.view.findViewById(R.id.viewEnterValidity);
                view.setVisibility(View.VISIBLE);
                showViewVoiceValidity(view,closestRechargeAmount);
            }else {
                View view = FragmentRechargeAllPrepaid.PrepaidRechargeAmountViewHolder.this.view.findViewById(R.id.viewEnterBBValidity);
                view.setVisibility(View.VISIBLE);
                showViewBBValidity(view,closestRechargeAmount);
            }

        }

        /**
         * Picks from the voice or bb list by package, with the same case-insensitive "voice" test.
         * For example, presets 1, 3 and 5 with amount 4 give 3, since -1 beats -3. With amount 0.5
         * none qualifies and the first preset, 1, is returned.
         */
        private RechargeAmount getClosestRechargeAmount(BigDecimal bdAmount) {
            RechargeAmount rechargeAmount = null;

            ArrayList<RechargeAmount> rechargeAmountList;
            if ((accoutnBalance.getServicePackage().equalsIgnoreCase("voice")))
                rechargeAmountList = rechargeResult.voiceRechargeAmounts;
            else
                rechargeAmountList = rechargeResult.bbRechargeAmounts;

            // For eligible presets the difference is zero or negative, so a larger value means a
            // closer price. The start is below any difference, so a preset at or below the amount
            // always replaces the first preset; when none qualifies, the first preset is returned.
            double difference = Double.NEGATIVE_INFINITY;
            for (RechargeAmount ra : rechargeAmountList){
                if (rechargeAmount==null) {
                    if (ra.getFieldPrice() <= bdAmount.doubleValue())
                        difference = ra.getFieldPrice() - bdAmount.doubleValue();
                    rechargeAmount = ra;
                }

                if (ra.getFieldPrice()<=bdAmount.doubleValue() && (ra.getFieldPrice()-bdAmount.doubleValue())>difference){
                    rechargeAmount = ra;
                    difference = ra.getFieldPrice()-bdAmount.doubleValue();
                }
            }

            return rechargeAmount;
        }

        private final TextWatcher textWatcherCustomAmount = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Text that was empty just before this change means the first character is being
                // typed, so the event fires once per fresh entry rather than per keystroke.
                if (s.length()==0 && getContext()!=null && accoutnBalance!=null) {
                    Properties paramsProperties = new Properties();
                    paramsProperties.putValue("Line type", "Prepaid " + accoutnBalance.getServicePackage());
                    Analytics.with(getContext()).track("PAR - Custom Amount Entered", paramsProperties);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing drops any chosen preset, so the typed value becomes this row's amount.
                unSelectPresetAmounts();
                checkCustomAmountAfterTextChange(llMeter,s.toString());
            }
        };

        /**
         * The server minimum wins when positive; otherwise the cheapest preset of this line's type
         * is used, and 0.5 only when there is neither. For example, a minimum of 0 with a cheapest
         * voice preset of 1 gives 1.
         */
        private BigDecimal getMinPrepaidValue(){
            if (rechargeResult.minimumPrepaidAmount.doubleValue()>0)
                return rechargeResult.minimumPrepaidAmount;
            else if (minRechargeAmount!=null)
                return BigDecimal.valueOf(minRechargeAmount.getFieldPrice());
            else
                return BigDecimal.valueOf(0.5);
        }

        /**
         * An amount below the minimum, empty text and unparsable text all mark the line as in
         * error and leave it out of the total. Empty text keeps Continue enabled while other lines
         * give a positive total; the other two disable it.
         */
        private void checkCustomAmountAfterTextChange(View meter, String text) {

            // Drawables, colours and handler posts below need an attached fragment.
            if (getActivity()==null || getContext()==null)
                return;


            try {
                // new BigDecimal throws NumberFormatException on text such as "." or "1.2.3",
                // which the catch below treats as an error.
                if (!text.isEmpty()) {
                    BigDecimal bd = new BigDecimal(text);
                    // With a minimum of 1, typing "0.5" lands here: red frame, no validity panel
                    // and the line left out of the total.
                    if (bd.doubleValue()<getMinPrepaidValue().doubleValue()){
                        meter.setBackgroundResource(R.drawable.containeredittext_error);
                        hideViewEnterValidity();
                        errorCustomAmount = true;
                        txtMyBillTotalAmountValue.setText(getTotalAmount());
                        disableButtonContinue();
                    }else {
                        meter.setBackgroundResource(R.drawable.containeredittext_correct);
                        // The 300 ms delay, together with the check that the text is unchanged,
                        // shows the validity panel only once typing pauses; the row being disposed
                        // in between is also skipped.
                        handler.postDelayed(() -> {
                            if (edtMyBalanceEnterAmount!=null && text.equals(edtMyBalanceEnterAmount.getText().toString()))
                                showViewEnterValidity(bd);
                        },300);
                        errorCustomAmount = false;
                        // Set at once rather than in the delayed block, so the total below already
                        // includes this preset's processing fee.
                        closestRechargeAmount = getClosestRechargeAmount(bd);
                        txtMyBillTotalAmountValue.setText(getTotalAmount());
                        enableButtonContinue();
                    }
                }else {
                    // Empty text: getRechargeAmount returns null, so the total counts the other
                    // lines only, and the pair of calls below leaves Continue on only if that
                    // total is positive.
                    txtMyBillTotalAmountValue.setText(getTotalAmount());
                    meter.setBackgroundResource(R.drawable.containeredittext_focused);
                    hideViewEnterValidity();
                    errorCustomAmount = true;
                    disableButtonContinue();
                    enableButtonContinue();
                }

            } catch (Exception ignored) {
                // Reached for unparsable text; the line is treated like one below the minimum.
                errorCustomAmount = true;
                txtMyBillTotalAmountValue.setText(getTotalAmount());
                meter.setBackgroundResource(R.drawable.containeredittext_error);
                hideViewEnterValidity();
                disableButtonContinue();
            }
        }

        /**
         * The amount chooser's visibility is the only record of whether the row is open.
         */
        private boolean isExpanded(){
            return view.findViewById(R.id.clMyBalanceChooseAmount).getVisibility()==View.VISIBLE;
        }

        /**
         * Reuses the checkbox click handler, so calling this on an open row closes it instead.
         */
        private void expandView() {
            clickListenerLineCheck.onClick(view.findViewById(R.id.llPrepaidLineCheck));
        }

        private final View.OnClickListener clickListenerPresetRecharge = view -> onPresetRecharge();
        private final View.OnClickListener clickListenerLineCheck = view -> onLineCheckSelect();

        /**
         * Clears the typed amount when a preset is chosen. The watcher is removed first because
         * the clear would otherwise run afterTextChanged, which calls unSelectPresetAmounts and
         * would drop the preset just picked.
         */
        @SuppressLint("SetTextI18n")
        private void resetEditTextCustomAmount(){

            edtMyBalanceEnterAmount.removeTextChangedListener(textWatcherCustomAmount);
            edtMyBalanceEnterAmount.setText("");
            llMeter.setBackgroundResource(R.drawable.containeredittext_focused);
            edtMyBalanceEnterAmount.addTextChangedListener(textWatcherCustomAmount);
            hideViewEnterValidity();
            errorCustomAmount = false;
            // Clearing the nearest preset makes getRechargeAmountProcessingfees use only the
            // selected preset.
            closestRechargeAmount = null;
        }

        /**
         * Fills a voice validity panel: base days, plus bonus days, GB and BD when each is above
         * zero. For example, 30 days with 5 bonus days shows the 30-day text followed by " + " and
         * a visible 5-day extra.
         */
        @SuppressLint("SetTextI18n")
        private void showViewVoiceValidity(View view_temp,RechargeAmount rechargeAmount){

                        String voiceValidity = null;
            String voiceExtraValidity = null;

                        voiceValidity = String.format(getString(R.string.recharge_validity_days),String.valueOf(rechargeAmount.getValidityVoice()));

                        if (rechargeAmount.getBonusExtraVoiceValidity()>0)
                            voiceExtraValidity = String.format(getString(R.string.recharge_validity_days_extra),String.valueOf(rechargeAmount.getBonusExtraVoiceValidity()));


                        // The separator is added only when an extra exists, so a plain 30-day
                        // preset shows no trailing " + ".
                        String sep = voiceExtraValidity!=null?" + ":"";
                        ((TextView)view_temp.findViewById(R.id.txtValidityValue)).setText(voiceValidity+sep);;
                        if (voiceExtraValidity==null)
                            view_temp.findViewById(R.id.txtValidityExtra).setVisibility(View.GONE);
                        else {
                            view_temp.findViewById(R.id.txtValidityExtra).setVisibility(View.VISIBLE);
                            ((TextView)view_temp.findViewById(R.id.txtValidityExtra)).setText(voiceExtraValidity);
                        }

                        // Bonus rows are hidden first and shown only when their value is positive,
                        // because the same panel is reused for each new preset.
                        view_temp.findViewById(R.id.clMyBalanceDataContainer).setVisibility(View.GONE);
                        view_temp.findViewById(R.id.viewSepExtraData).setVisibility(View.GONE);

                        if (rechargeAmount.getBonusExtraGb()>0){
                            view_temp.findViewById(R.id.clMyBalanceDataContainer).setVisibility(View.VISIBLE);
                            view_temp.findViewById(R.id.viewSepExtraData).setVisibility(View.VISIBLE);

                            ((TextView)view_temp.findViewById(R.id.txtDataValue)).setText(rechargeAmount.getBonusExtraGb() + " GB");
                        }

                        view_temp.findViewById(R.id.clMyBalanceCreditContainer).setVisibility(View.GONE);
                        view_temp.findViewById(R.id.viewSepExtraCredit).setVisibility(View.GONE);

                        if (rechargeAmount.getBonusExtraBd()>0){
                            view_temp.findViewById(R.id.clMyBalanceCreditContainer).setVisibility(View.VISIBLE);
                            view_temp.findViewById(R.id.viewSepExtraCredit).setVisibility(View.VISIBLE);

                            ((TextView)view_temp.findViewById(R.id.txtCreditExtra)).setText(String.format(getString(R.string.recharge_amount_bonus_bd_var),Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getBonusExtraBd()))));
                        }

                    }

        /**
         * Fills a bb validity panel from getValidityBroadband and getData, with extra days, GB and
         * BD shown only when above zero; the variable names say voice but hold the bb values.
         */
        @SuppressLint("SetTextI18n")
        private void showViewBBValidity(View view_temp,RechargeAmount rechargeAmount){

                        String voiceValidity = null;
                        String voiceExtraValidity = null;
                        String dataExtraMB = null;

                        voiceValidity = String.format(getString(R.string.recharge_validity_days),String.valueOf(rechargeAmount.getValidityBroadband()));



                        if (rechargeAmount.getBonusExtraBBValidity()>0)
                            voiceExtraValidity = String.format(getString(R.string.recharge_validity_days_extra),String.valueOf(rechargeAmount.getBonusExtraBBValidity()));
                        String sep = voiceExtraValidity!=null?" + ":"";

                        ((TextView)view_temp.findViewById(R.id.txtValidityValue)).setText(voiceValidity+sep);
                        if (voiceExtraValidity==null)
                            view_temp.findViewById(R.id.txtValidityExtra).setVisibility(View.GONE);
                        else {
                            view_temp.findViewById(R.id.txtValidityExtra).setVisibility(View.VISIBLE);
                            ((TextView)view_temp.findViewById(R.id.txtValidityExtra)).setText(voiceExtraValidity);
                        }

                        ((TextView)view_temp.findViewById(R.id.txtDataValue)).setText(rechargeAmount.getData() + " GB");

                        // The extra-GB text is hidden first because the panel is reused across
                        // presets.
                        view_temp.findViewById(R.id.txtDataExtra).setVisibility(View.GONE);
                        if (rechargeAmount.getBonusExtraGb()>0){
                            view_temp.findViewById(R.id.txtDataExtra).setVisibility(View.VISIBLE);
                            dataExtraMB = String.format(getString(R.string.recharge_amount_bonus_gb_var),String.valueOf(rechargeAmount.getBonusExtraGb()));
                            ((TextView)view_temp.findViewById(R.id.txtDataExtra)).setText(" + " + dataExtraMB);
                        }


                        view_temp.findViewById(R.id.clMyBalanceCreditContainer).setVisibility(View.GONE);
                        view_temp.findViewById(R.id.viewSepExtraCredit).setVisibility(View.GONE);

                        if (rechargeAmount.getBonusExtraBd()>0){
                            view_temp.findViewById(R.id.clMyBalanceCreditContainer).setVisibility(View.VISIBLE);
                            view_temp.findViewById(R.id.viewSepExtraCredit).setVisibility(View.VISIBLE);
                            String bdExtraFormatted = Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getBonusExtraBd())).toString();
                            ((TextView)view_temp.findViewById(R.id.txtCreditExtra)).setText(String.format(getString(R.string.recharge_amount_bonus_bd_var),bdExtraFormatted));
                        }
                    }


        /**
         * Used by getMultiMsisdnPayments to put this line's stripped MSISDN on its Payment.
         */
        public AccountBalance getAccoutnBalance() {
            return accoutnBalance;
        }

        /**
         * A chosen preset takes priority over typed text. Typed text in error (below the minimum
         * or not a number) gives null, as empty text does.
         */
        public BigDecimal getRechargeAmount() {
            if (selectedRechargeAmount==null && (errorCustomAmount || edtMyBalanceEnterAmount.getText().toString().trim().isEmpty()))
                return null;
            else if (selectedRechargeAmount!=null)
                return BigDecimal.valueOf(selectedRechargeAmount.getFieldPrice());
            else
                return new BigDecimal(edtMyBalanceEnterAmount.getText().toString());
        }

        /**
         * Fee of the selected preset, else of the nearest preset to the typed amount, else null;
         * getTotalAmount and getMultiMsisdnPayments treat null as zero. The fee is never computed
         * from the typed amount itself.
         */
        public BigDecimal getRechargeAmountProcessingfees() {

            if (selectedRechargeAmount==null && closestRechargeAmount==null)
                return null;
            else if (selectedRechargeAmount!=null)
                return selectedRechargeAmount.getProcessingFee();
            else
                return closestRechargeAmount.getProcessingFee();
        }

        /**
         * Opens a full-height sheet listing the visible presets. Picking one sets it as this row's
         * amount, shows its validity panel, clears any typed amount, recomputes the total and
         * closes the sheet.
         */
        private void showSheetRechargeAmounts(ArrayList<RechargeAmount> rachargeAmounts) {

            if (getContext()==null)
                return;

            // Each opening gets a fresh chance to show the exit popup.
            showExitIntent = true;

            final BottomSheetDialog sheetTopUP = new  BottomSheetDialog(getContext(),R.style.BottomSheetDialogDefaultTheme);
            sheetTopUP.setContentView(R.layout.sheet_recharge_amounts);
            // Not draggable and no cancel on an outside touch, so closing goes through the close
            // button or back key, where the exit popup can step in.
            sheetTopUP.getBehavior().setDraggable(false);
            sheetTopUP.setCanceledOnTouchOutside(false);

            sheetTopUP.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
                // On back, show the exit popup once before the sheet can close
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    // Only ACTION_UP passes the test above, so one back press is handled once;
                    // returning true keeps the sheet open while the popup shows.
                    final EngagementPopup popupExit = ControllerDigitalEngagement.getInstance()
                            .getCashedScreenExitPopup(DataAccess.getInstance().getCurrentProfile().getUsername(), EngagementData.Screen.SHEET_RECHARGE_AMOUNTS);
                    if (showExitIntent && popupExit != null) {
                        showExitIntent = false;
                        new SheetPopup((ActionBarActivityBase) getActivity()).display(popupExit);
                        return true;
                    }
                }
                return false;
            });

            final View btnSheetClose = sheetTopUP.findViewById(R.id.ivHeaderClose);
            if (btnSheetClose != null) {
                // The first tap shows the exit popup when one is cached; later taps, or taps with
                // no popup, dismiss the sheet.
                btnSheetClose.setOnClickListener(view -> {
                    final EngagementPopup popupExit = ControllerDigitalEngagement.getInstance()
                            .getCashedScreenExitPopup(DataAccess.getInstance().getCurrentProfile().getUsername(), EngagementData.Screen.SHEET_RECHARGE_AMOUNTS);
                    if (showExitIntent && popupExit != null) {
                        showExitIntent = false;
                        new SheetPopup((ActionBarActivityBase) getActivity()).display(popupExit);
                    } else
                        sheetTopUP.dismiss();
                });
            }

            // The list is cleared before filling, so its content is rebuilt on every opening.
            @SuppressLint("CutPasteId") final LinearLayout llRechargeAmounts = sheetTopUP.findViewById(R.id.llRechargeAmounts);
            if (llRechargeAmounts != null)
                llRechargeAmounts.removeAllViews();

            for (RechargeAmount ra : rachargeAmounts) {


                // If the inflater becomes unusable mid-loop, the method returns before show, so
                // the sheet is never displayed.
                if (isLayoutInflaterInvalid())
                    return;

                // Hidden presets are left out of the sheet but stay in the lists used for minimums
                // and the nearest-preset search.
                if (!ra.isVisible())
                        continue;

                @SuppressLint("InflateParams") final View subview = getLayoutInflater().inflate(R.layout.item_recharge_amount, null);

                String validity = null;
                int bonusValidity = 0;

                // The title shows the validity that matters for this line's package.
                validity = String.format(getString(R.string.recharge_amount_validity),String.valueOf(accoutnBalance.getServicePackage().equalsIgnoreCase("voice")?ra.getValidityVoice():ra.getValidityBroadband()));



                ((TextView) subview.findViewById(R.id.txtRechargeTitle)).setText(validity);

                // A voice line with no voice bonus falls back to getBonusExtraBBValidity; other
                // lines always use that value.
                if (accoutnBalance.getServicePackage().equalsIgnoreCase("voice") && ra.getBonusExtraVoiceValidity()>0)
                    bonusValidity = ra.getBonusExtraVoiceValidity();
                else
                    bonusValidity = ra.getBonusExtraBBValidity();


                // Each bonus line starts hidden and is shown only when its value is positive.
                subview.findViewById(R.id.txtRechargeSubtitle).setVisibility(View.GONE);
                if (bonusValidity>0) {
                    subview.findViewById(R.id.txtRechargeSubtitle).setVisibility(View.VISIBLE);

                    String bonus = String.format(getString(R.string.recharge_amount_bonus),String.valueOf(bonusValidity));
                    ((TextView) subview.findViewById(R.id.txtRechargeSubtitle)).setText(bonus);
                }

                subview.findViewById(R.id.txtRechargePriceCredit).setVisibility(View.GONE);
                if (ra.getBonusExtraBd()>0) {
                    subview.findViewById(R.id.txtRechargePriceCredit).setVisibility(View.VISIBLE);

                    String bonus = String.format(getString(R.string.recharge_amount_bonus_bd),String.valueOf(ra.getBonusExtraBd()));
                    ((TextView) subview.findViewById(R.id.txtRechargePriceCredit)).setText(bonus);
                }

                subview.findViewById(R.id.txtRechargeSubtitleData).setVisibility(View.GONE);
                if (ra.getBonusExtraGb()>0) {
                    subview.findViewById(R.id.txtRechargeSubtitleData).setVisibility(View.VISIBLE);

                    String bonus = String.format(getString(R.string.recharge_amount_bonus_gb),String.valueOf(ra.getBonusExtraGb()));
                    ((TextView) subview.findViewById(R.id.txtRechargeSubtitleData)).setText(bonus);
                }


                // Voice presets are labelled with the recharge amount in BD, other presets with
                // their data in GB; the price line is separate.
                String type = accoutnBalance.getServicePackage().equalsIgnoreCase("voice")?"BD":"GB";

                String rechargevalue = accoutnBalance.getServicePackage().equalsIgnoreCase("voice")?String.valueOf(ra.getRechargeAmount()):String.valueOf(ra.getData());
                ((TextView) subview.findViewById(R.id.txtRechargeAmountValue)).setText(rechargevalue + " " + type);
                ((TextView) subview.findViewById(R.id.txtRechargePrice)).setText("BHD " + Environment.formatBigDecimal(BigDecimal.valueOf(ra.getFieldPrice())).toString());;

                // In RTL layouts the currency goes after the number, replacing the text set just
                // above.
                if (Environment.isRTL(getContext()))
                    ((TextView) subview.findViewById(R.id.txtRechargePrice)).setText(Environment.formatBigDecimal(BigDecimal.valueOf(ra.getFieldPrice())).toString() + " BHD");

                if (llRechargeAmounts != null)
                    llRechargeAmounts.addView(subview);

                // The tag carries the preset into the click handler, so no loop variable is
                // captured.
                subview.setTag(ra);
                subview.setOnClickListener(view -> {

                    RechargeAmount ramount = (RechargeAmount) view.getTag();
                    selectedRechargeAmount = ramount;


                    // The bold face marks the row as having a chosen preset; unSelectPresetAmounts
                    // restores the medium face.
                    Typeface stcTypeFace = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_bold.ttf");
                    txtMyBalanceRechargeAmount.setTypeface(stcTypeFace);


                    txtMyBalanceRechargeAmount.setText(Environment.formatBigDecimal(BigDecimal.valueOf(ramount.getFieldPrice())) + " BHD");

                    if (accoutnBalance.getServicePackage().equalsIgnoreCase("voice")) {
                        View callView = PrepaidRechargeAmountViewHolder.this.view.findViewById(R.id.viewSelectValidity);
                        callView.setVisibility(View.VISIBLE);
                        showViewVoiceValidity(callView, ramount);
                    }else{
                        View bbView = PrepaidRechargeAmountViewHolder.this.view.findViewById(R.id.viewSelectBBValidity);
                        bbView.setVisibility(View.VISIBLE);
                        showViewBBValidity(bbView, ramount);
                    }

                    // Must come after selectedRechargeAmount is set and before the total is
                    // recomputed, so the cleared text neither drops the preset nor leaves an old
                    // nearest-preset fee.
                    resetEditTextCustomAmount();
                    txtMyBillTotalAmountValue.setText(getTotalAmount());
                    sheetTopUP.dismiss();
                    // The total is already positive here, since the preset's price was just added,
                    // so Continue is switched on.
                    enableButtonContinue();


                    if (getContext() != null) {
                        Properties paramsProperties = new Properties();
                        paramsProperties.putValue("Name",ramount.getFieldPrice());
                        Analytics.with(getContext()).track("PAR - Denomination Clicked", paramsProperties);
                    }

                });

            }


            // Peek height equals the screen height and the state is expanded, so the sheet opens
            // at full size at once.
            sheetTopUP.getBehavior().setPeekHeight(Environment.getScreenSize(requireActivity()).y);
            sheetTopUP.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            sheetTopUP.setOnShowListener(dialog -> {
                FrameLayout bottomSheet = sheetTopUP.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                    // Sets the sheet's own height to the display height once shown, so short lists
                    // still fill the window.
                    int windowHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                    layoutParams.height = windowHeight;
                    bottomSheet.setLayoutParams(layoutParams);
                }
            });

            sheetTopUP.show();
        }

        /**
         * Toggles the row. Closing hides the chooser and clears both preset and typed text; the
         * cleared text runs the watcher, which marks an error and drops this line from the total.
         * Opening shows the chooser, and the custom entry for voice lines, then scrolls the row
         * into view.
         */
        private void onLineCheckSelect(){
            if (isExpanded()) {
                ((ImageView) view.findViewById(R.id.ivMyPrepaidLineCheck)).setImageResource(R.drawable.ic_icon_pr_checkbox_off);
                view.findViewById(R.id.clMyBalanceChooseAmount).setVisibility(View.GONE);
                view.findViewById(R.id.skeletonMyBalanceAmountOr).setVisibility(View.GONE);
                view.findViewById(R.id.skeletonMyBalanceEnterAmount).setVisibility(View.GONE);
                unSelectPresetAmounts();
                edtMyBalanceEnterAmount.setText("");
            } else {
                ((ImageView) view.findViewById(R.id.ivMyPrepaidLineCheck)).setImageResource(R.drawable.ic_icon_pr_checkbox_on);
                view.findViewById(R.id.clMyBalanceChooseAmount).setVisibility(View.VISIBLE);
                // Only voice lines show the custom-amount field and its "or" divider when opened.
                if (accoutnBalance.getServicePackage().equalsIgnoreCase("voice")) {
                    view.findViewById(R.id.skeletonMyBalanceEnterAmount).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.skeletonMyBalanceAmountOr).setVisibility(View.VISIBLE);
                }

                // Scroll so the expanded line is fully visible
                handler.postDelayed(() -> {

                    // The 300 ms delay and the extra post let the expand animation and layout
                    // settle before bounds are measured.
                    final ScrollView svContent = ((ScrollView) FragmentRechargeAllPrepaid.this.v.findViewById(R.id.svContent));
                    svContent.post(() -> {
                        Rect scrollBounds = new Rect();
                        FragmentRechargeAllPrepaid.this.v.findViewById(R.id.svContent).getDrawingRect(scrollBounds);
                        Rect bounds = new Rect();
                        // If the row's bottom is at 1200 and the visible bottom at 1000, the view
                        // scrolls down by 200; rows already fully visible do not move.
                        view.getHitRect(bounds);
                        if (bounds.bottom > scrollBounds.bottom)
                            svContent.smoothScrollBy(0,bounds.bottom-scrollBounds.bottom);
                    });
                },300);
            }
        }

        /**
         * Shows the voice presets for voice lines and the bb presets for all others, then sends
         * the analytics event when a context is attached.
         */
        private void onPresetRecharge() {
            if ((accoutnBalance.getServicePackage().equalsIgnoreCase("voice"))){
                showSheetRechargeAmounts(rechargeResult.voiceRechargeAmounts);
            }else
                showSheetRechargeAmounts(rechargeResult.bbRechargeAmounts);


            if (getContext() != null) {
                Analytics.with(getContext()).track("PAR - Select Amount Clicked");
            }

        }


    }


}
