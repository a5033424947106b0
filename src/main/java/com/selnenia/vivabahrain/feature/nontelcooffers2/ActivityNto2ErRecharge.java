/*
 * Shows the recharge options passed in the launching intent as one inflated card per
 * RechargeAmount, each showing either voice credit in BD or data in GB depending on the IS_VOICE
 * extra. onCreate reads the extras, binds the container and then builds the cards. Each card's
 * click area carries its RechargeAmount as a view tag, which the shared listener reads back to
 * open the payment screen with a single Payment for that price. The other-amounts button goes to
 * the base class's prepaid recharge flow, and the info icon opens a bottom sheet. Analytics events
 * are sent for the listing view and for each click.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.nontelcooffers2.element.BottomSheetErInfo;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentMethod;
import com.selnenia.vivabahrain.feature.payment.data.Payment;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ActivityNto2ErRecharge extends ActionBarActivityBase
{
    private LinearLayout llRecharge;

    /**
     * Filled from the "RechargeAmountLIST" extra in onCreate, and displayRechargeAmounts iterates
     * it, so it must be read before the cards are built.
     */
    private ArrayList<RechargeAmount> rechargeAmounts;

    /**
     * One banner URL is shared by every card; when it is null or blank the banner stays empty.
     */
    private String rechargeAmountsImage;
    /**
     * Overwritten in onCreate: it is true only when the IS_VOICE extra is 1, and a missing extra
     * reads as 0, so the result is false. It decides which RechargeAmount fields each card shows.
     */
    private boolean isVoice = true;

    private final OnSingleClickListener clickListenerRechargeAmount = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            // The tag is set on viewClick in getRechargeAmountView; a view without one gives null,
            // and the click is then ignored.
            RechargeAmount rechargeAmount = (RechargeAmount) view.getTag();

            if (rechargeAmount == null)
                return;

            Analytics.with(ActivityNto2ErRecharge.this).track("NTS - Recharge Card Clicked", new Properties().putValue("Label", rechargeAmount.getTitle()).putValue("Amount", rechargeAmount.getRechargeAmount()));

            onRechargeAmountSelected(rechargeAmount);
        }
    };

    private final OnSingleClickListener clickListenerOtherAmount = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            Analytics.with(ActivityNto2ErRecharge.this).track("NTS - Other Amounts Clicked");

            onRechargeOther();
        }
    };

    private final OnSingleClickListener clickListenerNto2Rewards = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            new BottomSheetErInfo(ActivityNto2ErRecharge.this).display();
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_nto2_er_recharge;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(R.string.nto_merchants_title, true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        // Both extras must be read before displayRechargeAmounts runs, and loadComponents must
        // bind llRecharge first, because the cards are added to it.
        rechargeAmounts = getIntent().getParcelableArrayListExtra("RechargeAmountLIST");
        rechargeAmountsImage = getIntent().getStringExtra("RECHARGE_AMOUNTS_IMAGE");

        isVoice = getIntent().getIntExtra("IS_VOICE", 0) == 1;

        loadComponents();

        findViewById(R.id.btnOtherAmounts).setOnClickListener(clickListenerOtherAmount);

        displayRechargeAmounts();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected boolean onToolbarBackPressed() {
        // Returning true marks the toolbar back as handled, so it ends in the same finish() as the
        // system back button.
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void goBack() {
        finish();
    }

    private void loadComponents() {
        llRecharge = findViewById(R.id.llRecharge);
    }

    private void displayRechargeAmounts() {
        Analytics.with(ActivityNto2ErRecharge.this).track("NTS - Recharge Listing Viewed");

        // Clearing first makes each call replace the cards rather than add a second set.
        llRecharge.removeAllViews();

        for (RechargeAmount rechargeAmount : rechargeAmounts) {
            View view = getRechargeAmountView(rechargeAmount);
            llRecharge.addView(view);
        }
    }

    private View getRechargeAmountView(RechargeAmount rechargeAmount) {
        View view = getLayoutInflater().inflate(R.layout.view_nto2_er_recharge, null);

        ImageView ivBanner = view.findViewById(R.id.ivBanner);

        // The image is cleared before Picasso's asynchronous load, so the card shows no image
        // until the load finishes.
        ivBanner.setImageBitmap(null);
        if(rechargeAmountsImage != null && !rechargeAmountsImage.trim().isEmpty())
            Picasso.get().load(rechargeAmountsImage).into(ivBanner);

        BigDecimal creditValue = BigDecimal.valueOf(isVoice ? rechargeAmount.getRechargeAmount() : rechargeAmount.getData());

        // A negative value shows "-". Otherwise trailing zeros are stripped, so 5.0 shows "5" and
        // 1.50 shows "1.5".
        String creditInt = creditValue.doubleValue() < 0 ? "-" : creditValue.stripTrailingZeros().toPlainString();

        ((TextView) view.findViewById(R.id.txtCreditValue)).setText(creditInt);

        // The unit is shown only for positive values. INVISIBLE keeps its space, so the card
        // layout does not shift for zero or "-".
        view.findViewById(R.id.txtCreditValueUnit).setVisibility(creditValue.doubleValue() > 0 ? View.VISIBLE : View.INVISIBLE);

        ((TextView) view.findViewById(R.id.txtCreditValueUnit)).setText(isVoice ? "BD" : "GB");

        int validityInt = isVoice ? rechargeAmount.getValidityVoice() : rechargeAmount.getValidityBroadband();

        // A negative validity is shown as "-" rather than as a number.
        String validityString = validityInt < 0 ? "-" : String.format(getString(R.string.nto2_er_recharge_validity_value), validityInt);

        ((TextView) view.findViewById(R.id.txtValidityValue)).setText(validityString);

        int extraValidityInt = isVoice ? rechargeAmount.getBonusExtraVoiceValidity() : rechargeAmount.getBonusExtraBBValidity();

        // A negative extra validity hides the extra block. A value of 0 or 1 uses the singular
        // string and only values above 1 use the plural one.
        if (extraValidityInt < 0) {
            view.findViewById(R.id.clExtra).setVisibility(View.INVISIBLE);
        } else {
            String extraValidityString = String.format(getString(extraValidityInt > 1 ? R.string.nto2_er_recharge_extra_value_plural : R.string.nto2_er_recharge_extra_value), extraValidityInt);

            ((TextView) view.findViewById(R.id.txtExtraValue)).setText(extraValidityString);
        }

        // The price text is built the same way as the amount that onRechargeAmountSelected sends
        // to payment, so the card and the payment screen show the same figure.
        String rechargePrice = String.format(getString(R.string.nto2_er_recharge_price), Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getFieldPrice()).stripTrailingZeros(), 2).toPlainString());

        ((TextView) view.findViewById(R.id.txtPrice)).setText(rechargePrice);

        // Negative validities count as zero: validity 30 with extra -1 gives 30, and both negative
        // gives 0.
        int dealsVal = Math.max(validityInt, 0) + Math.max(extraValidityInt, 0);

        // Zero and values above 1 take the plural string; only exactly 1 takes the singular one.
        String dealsText = String.format((dealsVal == 0 || dealsVal > 1) ? getString(R.string.nto2_er_recharge_deals_value_plural) : getString(R.string.nto2_er_recharge_deals_value), dealsVal);

        ((TextView) view.findViewById(R.id.txtDealsValue)).setText(dealsText);

        // clickListenerRechargeAmount reads this tag to learn which option was tapped.
        view.findViewById(R.id.viewClick).setTag(rechargeAmount);

        view.findViewById(R.id.viewClick).setOnClickListener(clickListenerRechargeAmount);

        view.findViewById(R.id.ivDealsInfo).setOnClickListener(clickListenerNto2Rewards);

        return view;
    }

    private void onRechargeAmountSelected (RechargeAmount rechargeAmount) {
        Intent intent = new Intent(this, ActivityPaymentMethod.class);

        // The source is sent as the enum's ordinal, under the enum's simple class name as the key.
        intent.putExtra(ActivityPaymentMethod.Source.class.getSimpleName(), ActivityPaymentMethod.Source.RECHARGE_SINGLE.ordinal());

        intent.putExtra("AUTO", false);
        intent.putExtra("QUEST", false);
        intent.putExtra("AUTO_LINK", "");
        intent.putExtra("BENEFIT_PAY", false);

        // The same formatted price is passed as both of the first two arguments.
        Payment payment = new Payment(
                Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getFieldPrice()).stripTrailingZeros(), 2).toPlainString(),
                Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getFieldPrice()).stripTrailingZeros(), 2).toPlainString(),
                ""
        );

        // The logged-in profile's username is added as the number this payment applies to.
        payment.addMsisdn(vivaProfile.getUsername());

        ArrayList<Payment> payments = new ArrayList<>();
        payments.add(payment);

        intent.putExtra("PaymentLIST", payments);
        intent.putParcelableArrayListExtra("PaymentMethodLIST", null);

        intent.putExtra("AMOUNT", Environment.formatBigDecimal(BigDecimal.valueOf(rechargeAmount.getFieldPrice()).stripTrailingZeros(), 2).toPlainString());

        // onActivityResult here only calls super, so a result from the payment screen does not
        // change this list.
        startActivityForResult(intent, 2061);
    }

    private void onRechargeOther() {
        openRechargeMyPrepaid();
    }

    /**
     * The result intent carries BACK_TO_MERCHANT set to 1 and is handed to the base class's
     * finishWithIntent.
     */
    private void goBackToRewards() {
        Intent i = new Intent();
        i.putExtra("BACK_TO_MERCHANT", 1);
        finishWithIntent(i);
    }
}
