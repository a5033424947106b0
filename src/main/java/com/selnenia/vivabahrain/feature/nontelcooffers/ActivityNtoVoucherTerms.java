/*
 * Shows a voucher's terms screen with its headline, merchant image, details, terms and conditions
 * and savings. A Redeem Now button appears only when the voucher is active and not locked. Voucher
 * and merchant arrive as parcelable extras and are kept across state save and restore. Redeeming
 * branches on the merchant type: for a digital merchant, a bottom sheet retrieves the code and
 * then opens either the BrasaFen redeemed screen or the shared PIN screen with request 2125. Any
 * other merchant opens the standard redeem screen with request 2124. When either flow returns a
 * voucher, this screen finishes and passes that result straight back to its own caller.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.MerchantVoucher;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2DmBrasaFenVoucherRedeemed;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2DmVoucherRedeemSharedPinCode;
import com.selnenia.vivabahrain.feature.nontelcooffers2.element.BottomSheetDm;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

public class ActivityNtoVoucherTerms extends ActionBarActivityBase {

    private MerchantVoucher voucher;
    private Merchant merchant;

    @Override
    protected void onSaveState(Bundle outState) {
        outState.putParcelable("MerchantVoucher", voucher);
        outState.putParcelable("Merchant", merchant);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        voucher = savedInstanceState.getParcelable("MerchantVoucher");
        merchant = savedInstanceState.getParcelable("Merchant");
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_nto_voucher_terms;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the two redeem flows that carry a voucher are forwarded. For example,
        // request 2125 with a MerchantVoucher extra finishes this screen, while request 2126 or
        // null data goes to the base class.
        if ((requestCode == 2124 || requestCode == 2125) && data != null && data.hasExtra("MerchantVoucher")) {
            finishWithIntent(data);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate() {
        // Both parcelables are required. Without either one the screen closes before initialize
        // dereferences them.
        if (getIntent() == null || !getIntent().hasExtra("MerchantVoucher") || !getIntent().hasExtra("Merchant")) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getString(R.string.nto_voucher_terms));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        voucher = getIntent().getParcelableExtra("MerchantVoucher");
        merchant = getIntent().getParcelableExtra("Merchant");

        loadComponents();
        initialize();
    }

    private void loadComponents() {

    }

    private void initialize() {
        // Inactive or locked vouchers get no Redeem Now button, so onRedeemNow can only be reached
        // for active, unlocked vouchers.
        if (voucher.isActive() && !voucher.isLocked()) {
            findViewById(R.id.btnRedeemNow).setVisibility(View.VISIBLE);
            findViewById(R.id.btnRedeemNow).setOnClickListener(clickListenerRedeem);
        } else {
            findViewById(R.id.btnRedeemNow).setVisibility(View.GONE);
        }

        // The Hala icon is shown when the merchant reports this voucher as a Hala one.
        findViewById(R.id.ivHala).setVisibility(merchant.isHalaMerchant(voucher) ? View.VISIBLE : View.GONE);

        displayTerms();
    }

    private void displayTerms() {
        ((TextView) findViewById(R.id.txtVoucher)).setText(voucher.getHead());

        ImageView ivVoucherIcon = findViewById(R.id.ivVoucherIcon);
        // The image view is cleared and noPlaceholder is used, so nothing shows until Picasso
        // finishes loading the merchant's tail image.
        ivVoucherIcon.setImageBitmap(null);
        Picasso.get().load(merchant.getImageTail()).noPlaceholder().into(ivVoucherIcon);

        //Details
        TextView txtDetailsValue = findViewById(R.id.txtTermsDetailsValue);
        txtDetailsValue.setText("");
        // Voucher details take priority over merchant details. When both are null the field stays
        // empty but remains visible.
        if (voucher.getDetails() != null) {
            setTextViewHTML(txtDetailsValue, voucher.getDetails(), null);
        } else if (merchant.getDetails() != null) {
            setTextViewHTML(txtDetailsValue, merchant.getDetails(), null);
        }

        //Terms and conditions
        TextView txtTermsAndConditionsValue = findViewById(R.id.txtTermsAndConditionsValue);
        txtTermsAndConditionsValue.setText("");
        // Terms use the same voucher-then-merchant fallback, but blank or whitespace-only strings
        // count as missing. When neither has terms, the txtTermsAndConditions view is hidden.
        if (voucher.getTerms() != null && !voucher.getTerms().trim().isEmpty()) {
            setTextViewHTML(txtTermsAndConditionsValue, voucher.getTerms(), null);
        } else if (merchant.getTerms() != null && !merchant.getTerms().trim().isEmpty()) {
            setTextViewHTML(txtTermsAndConditionsValue, merchant.getTerms(), null);
        } else {
            findViewById(R.id.txtTermsAndConditions).setVisibility(View.GONE);
        }

        String bhdNow = getString(R.string.accountsummary_bd);
        // Same savings formatting as the redeem screen: trailing zeros are stripped, the value is
        // formatted with 3, and the currency label is shrunk to 70%.
        String strPrice = Environment.formatBigDecimal(voucher.getSavings().stripTrailingZeros(), 3).toPlainString() + " " + bhdNow;
        SpannableString ssEstimatedValue = new SpannableString(strPrice);
        ssEstimatedValue.setSpan(new RelativeSizeSpan(0.7f), ssEstimatedValue.length() - bhdNow.length(), ssEstimatedValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.txtEstimatedValue)).setText(ssEstimatedValue);
    }

    private final View.OnClickListener clickListenerRedeem = v -> {
        onRedeemNow();
    };

    private void onRedeemNow() {
        // Digital merchants redeem through the BottomSheetDm callbacks. Every other merchant goes
        // to ActivityNtoVoucherRedeem.
        if (merchant.isDigitalMerchant(voucher)) {
            new BottomSheetDm(this, merchant, voucher).display(new BottomSheetDm.IDmListener() {

                @Override
                public void onCodeRetrieved(MerchantVoucher voucher, String date) {


                    // Records the redemption with the user type (login or guest), the merchant id,
                    // the voucher headline, and whether the voucher is an exclusive reward
                    // (Rewards+ or Regular).
                    Analytics.with(ActivityNtoVoucherTerms.this)
                            .track("Rewards - Voucher Redeemed", new Properties().putValue("user_type", vivaProfile.isLoggedIn()?"login":"guest")
                                    .putValue("merchant_id", merchant.getId())
                                    .putValue("voucher_name", voucher.getHead())
                                    .putValue("voucher_category", voucher.isExclusiveReward()?"Rewards+":"Regular"));



                    Intent intent;
                    // Picks the next screen by merchant. BrasaFen vouchers get their own redeemed
                    // screen, and all other digital vouchers get the shared PIN screen.
                    if (merchant.isBrasaFenMerchant(voucher)) {
                        intent = new Intent(ActivityNtoVoucherTerms.this, ActivityNto2DmBrasaFenVoucherRedeemed.class);

                    } else {
                        intent = new Intent(ActivityNtoVoucherTerms.this, ActivityNto2DmVoucherRedeemSharedPinCode.class);
                    }

                    intent.putExtra("MerchantVoucher", voucher);
                    intent.putExtra("Merchant", merchant);
                    // The voucher returned by the callback supplies its row id as SHARED_PIN, and
                    // the callback's date is passed as DATE. Request 2125 lets onActivityResult
                    // forward the voucher that comes back.
                    intent.putExtra("SHARED_PIN", voucher.getRowId());
                    intent.putExtra("DATE", date);
                    startActivityForResult(intent, 2125);
                }

                @Override
                public boolean onCheckDataResult(DataResult dataResult) {
                    // Errors go to checkDataResultError with ActivityNtoVoucherRedeemError and
                    // request 2126. onActivityResult does not forward that request's result
                    // itself.
                    return checkDataResultError(dataResult, ActivityNtoVoucherRedeemError.class, 2126);
                }

            });
        } else {
            Intent intent = new Intent(this, ActivityNtoVoucherRedeem.class);
            intent.putExtra("MerchantVoucher", voucher);
            intent.putExtra("Merchant", merchant);
            // Request 2124 is one of the two codes whose returned voucher onActivityResult
            // forwards.
            startActivityForResult(intent, 2124);
            // The click is tracked only after the redeem screen has been launched.
            Analytics.with(this).track("NTS – Redeem Now Clicked", new Properties().putValue("Label", "Redeem now"));
        }
    }

}
