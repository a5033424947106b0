/*
 * Shows the outcome of a voucher redemption: the merchant name, the voucher headline, the savings
 * in dinars and a code the user can copy, plus an optional button that opens the merchant's own
 * link. The voucher and merchant arrive as parcelable extras and are kept across state save and
 * restore, while the optional SHARED_PIN and DATE extras come only from the launching intent. When
 * a PIN is passed in, a success banner bounces in after 200 ms and slides up about five seconds
 * later. Without a PIN, the voucher's row id is shown as the code and the confetti view is hidden.
 * System back, toolbar back, goBack and the Done button all leave through onDone, which marks the
 * voucher used and hands it back to the caller.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.MerchantVoucher;
import com.selnenia.vivabahrain.lib.LinearLayoutSwipeToRemove;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;

import java.util.Date;

public class ActivityNtoVoucherRedeemSharedPinCode extends ActionBarActivityBase {

    /**
     * Success banner. Its tag holds the timestamp of the latest displayViewSuccess call, which
     * lets delayed callbacks tell whether they are out of date.
     */
    private LinearLayoutSwipeToRemove viewSuccess = null;
    protected MerchantVoucher voucher;
    protected Merchant merchant;
    protected String sharedPin = null;
    /**
     * Redemption date from the DATE extra, copied onto the voucher in onDone. It is null when the
     * caller sends no DATE, and it is not written by onSaveState.
     */
    private String date = null;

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
    public void onBackPressed() {
        // Back presses return through onDone, so the caller gets the voucher marked as used rather
        // than a result without it.
        onDone();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        onDone();
        return true;
    }

    @Override
    public void goBack() {
        onDone();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_nto2_voucher_redeem_sharedpincode;
    }

    @Override
    protected void onCreate() {
        // Both parcelables are required. Without either one the screen closes before any view is
        // wired, because the code below dereferences voucher and merchant.
        if (getIntent() == null || !getIntent().hasExtra("MerchantVoucher") || !getIntent().hasExtra("Merchant")) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getString(R.string.nto_voucher_redeem));

        voucher = getIntent().getParcelableExtra("MerchantVoucher");
        merchant = getIntent().getParcelableExtra("Merchant");

        sharedPin = getIntent().getStringExtra("SHARED_PIN");
        date = getIntent().getStringExtra("DATE");

        // A caller that sends only the two parcelables gets hasPassedInPin false. The row id is
        // then displayed as the code, and no success banner is shown.
        boolean hasPassedInPin = true;
        if (sharedPin == null) {
            sharedPin = voucher.getRowId();
            hasPassedInPin = false;
        }

        loadComponents();
        initialize(hasPassedInPin);
    }

    @Override
    public void displayProgress() {
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean hideProgress() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        return true;
    }

    private void loadComponents() {
        viewSuccess = findViewById(R.id.llNotification);
        viewSuccess.disableDrag();
    }

    protected void initialize(boolean hasPassedInPin) {
        // Fills the merchant, voucher and savings texts before the code and buttons are set up.
        displayRedeem();

        ((TextView) findViewById(R.id.txtSharedPinCode)).setText(sharedPin);

        findViewById(R.id.btnDone).setOnClickListener(clickLictenerDone);

        if (hasPassedInPin) {
            // Posting with a zero delay runs the banner logic on a later pass of the handler's
            // message queue rather than inside this call.
            handler.postDelayed(this::displayViewSuccess, 0);
        } else {
            findViewById(R.id.viewAnimeConfetti).setVisibility(View.GONE);
        }

        final TextView view = findViewById(R.id.txtCopy);
        view.setOnClickListener(v -> {
            TextView txtCode = findViewById(R.id.txtSharedPinCode);
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Copies whatever the code view currently shows, either the shared PIN or the row id.
            // The label is only clip metadata.
            ClipData clip = ClipData.newPlainText("Promo Code", txtCode.getText().toString());
            clipboard.setPrimaryClip(clip);

            view.setText(R.string.generic_copied);
            // For English the copied icon is placed as the left drawable. For any other language
            // it is placed as the right drawable.
            if (vivaProfile.getLocaleLanguage().equalsIgnoreCase("en"))
            {
                view.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this, R.drawable.ic_nto2_dm_copied), null, null, null);

            }
            else
            {
                view.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(this, R.drawable.ic_nto2_dm_copied), null);

            }
        });

        // The action button only becomes visible when the merchant has a vendor link. Its label
        // uses the English label for English and the Arabic label otherwise.
        if (merchant.getVendorLink() != null) {
            Button btnAct = findViewById(R.id.btnAct);
            btnAct.setVisibility(View.VISIBLE);
            btnAct.setText(vivaProfile.getLocaleLanguage().equalsIgnoreCase("en") ? merchant.getVendorLinkLabelEn() : merchant.getVendorLinkLabelAr());

            btnAct.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onPerformClick(View view) {
                    openExternal(merchant.getVendorLink());
                }
            });
        }

        // Tracked on every initialize call, whether or not a PIN was passed in.
        Analytics.with(this).track("NTS – Voucher Redemption Success");
    }

    private void displayRedeem() {
        ((TextView) findViewById(R.id.txtMerchantName)).setText(merchant.getName());
        ((TextView) findViewById(R.id.txtVoucher)).setText(voucher.getHead());

        String bhdNow = getString(R.string.accountsummary_bd);

        // stripTrailingZeros removes trailing zeros first, so 5.500 becomes 5.5. That value then
        // goes to Environment.formatBigDecimal with 3, and the currency label is appended after a
        // space.
        String strPrice = Environment.formatBigDecimal(voucher.getSavings().stripTrailingZeros(), 3).toPlainString() + " " + bhdNow;
        SpannableString ssEstimatedValue = new SpannableString(strPrice);
        // Only the trailing currency label is shrunk to 70%. The span covers the last
        // bhdNow.length() characters of the string.
        ssEstimatedValue.setSpan(new RelativeSizeSpan(0.7f), ssEstimatedValue.length() - bhdNow.length(), ssEstimatedValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.txtEstimatedValue)).setText(ssEstimatedValue);

        // The message resource is a format string that receives the merchant name.
        String strMessage = String.format(getString(R.string.nto2_voucher_redeem_sharedpincode_message), merchant.getName());
        ((TextView) findViewById(R.id.txtSharedPinCodeTitle)).setText(strMessage);
    }

    private void displayViewSuccess() {
        // Both callbacks below compare the banner's tag against this timestamp. If
        // displayViewSuccess runs again, the tag changes and the earlier callbacks do nothing.
        final long curTime = new Date().getTime();
        viewSuccess.setTag(curTime);

        // After 200 ms the banner appears with the bounce reveal, and setFillAfter keeps the
        // animation's final frame.
        handler.postDelayed(() -> {
            if ((long) viewSuccess.getTag() != curTime) {
                return;
            }

            viewSuccess.setVisibility(View.VISIBLE);
            viewSuccess.findViewById(R.id.txtNotificationCheck).setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_nto2_success_bounce_reveal);
            animation.setFillAfter(true);
            viewSuccess.setAnimation(animation);
            viewSuccess.animate();
        }, 200);

        //5s later, fly up!
        new Thread(() -> {
            // The background thread only waits. The view is changed in a task posted back to the
            // handler, and an interrupted sleep just ends the wait early.
            try {
                Thread.sleep(5000);
            } catch (Exception ignored) {
            }

            handler.post(() -> {
                if ((long) viewSuccess.getTag() != curTime) {
                    return;
                }
                // Slides the banner 500 pixels upward over 500 ms.
                viewSuccess.animate().setDuration(500).translationY(-500);
            });

        }).start();
    }

    private final View.OnClickListener clickLictenerDone = v -> {
        onDone();
    };

    private void onDone() {
        // The result carries the same voucher object, updated in place, under the MerchantVoucher
        // key the caller reads.
        Intent intent = new Intent();
        voucher.setActiveFlag("2"); //sets to used
        voucher.setRedeemedOn(date); //sets to redeemed date
        intent.putExtra("MerchantVoucher", voucher);
        finishWithIntent(intent);
    }
}
