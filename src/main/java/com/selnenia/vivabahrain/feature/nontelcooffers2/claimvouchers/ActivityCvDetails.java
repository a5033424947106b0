/*
 * Shows the first available voucher of the merchant passed in the Intent and lets the user claim
 * it. initialize reads the merchant and optional line. displayMerchant fills the header, details
 * and terms, plus one OptionView per claim option, with the first option preselected into
 * selectedVoucher. onClaim sends the redeem request on a background thread while lock blocks
 * repeat taps and back presses, then opens the redeemed screen with request code 2224, or lets
 * checkDataResultError route failures with code 2225. onActivityResult hands voucher and refresh
 * results to finishWithIntent and finishes on a promos result.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.MerchantVoucher;
import com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.lib.OptionView;
import com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.model.ClaimOption;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ActivityCvDetails extends ActionBarActivityBase {

    /*****************************************************************************************
     * instance variables
     ****************************************************************************************/

    private String selectedLine = null;
    /**
     * Null when the Intent carried no merchant; onCreate then skips displayMerchant.
     */
    private Merchant merchant;
    /**
     * Set to the first claim option when the options are built, and changed by the option
     * listener. Stays null for a voucher without claim options.
     */
    private ClaimOption selectedVoucher;

    /**
     * One view per claim option of the displayed voucher, kept so that selecting one can unselect
     * the rest; cleared at the start of displayMerchant.
     */
    private final ArrayList<OptionView> optionViews = new ArrayList<>();

    /**
     * True while a claim request is in flight. goBack ignores back presses and onClaim ignores
     * further taps during that time.
     */
    private boolean lock = false;

    /*****************************************************************************************
     * views
     ****************************************************************************************/

    private Button btnClaim;

    /*****************************************************************************************
     * listeners
     ****************************************************************************************/

    private final OptionView.IOptionView optionViewListener = new OptionView.IOptionView() {
        // Makes the options single-choice: every view except the sender is unselected. The
        // sender's tag, set to its ClaimOption in displayMerchant, becomes the selected option.
        @Override
        public void onSelected(OptionView sender) {
            for (OptionView ov : optionViews) {
                if (! sender.equals(ov)) {
                    ov.unselect();
                }
            }

            selectedVoucher = (ClaimOption) sender.getTag();
        }

        @Override
        public void onUnSelected(OptionView sender) {

        }
    };

    private final View.OnClickListener clickListenerClaim = v -> onClaim();

    /*****************************************************************************************
     * Setup
     ****************************************************************************************/

    @Override
    protected int getContentView() {
        return R.layout.activity_cv_details;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A MerchantVoucher result is handled whatever the request code, before the 2224/2225
        // check; this is the extra ActivityCv looks for to move the voucher into its claimed list.
        if (intent != null && intent.hasExtra("MerchantVoucher")) {
            finishWithIntent(intent);
        } else if (requestCode == 2224 || requestCode == 2225) {
            if (intent != null && intent.getIntExtra("REFRESH", 0) == 1) {
                // pass the refresh flag up so that the vouchers list gets reloaded
                finishWithIntent(intent);
            } else if (intent != null && intent.getIntExtra("PROMOS", 0) == 1) {
                // A promos result closes only this screen, without passing an intent on.
                finish();
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.cv_claim_promo, true);
        changeStatusBarColor(R.color.colorwhite, false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        loadComponents();
        initialize();

        if (merchant != null) {
            displayMerchant(merchant);
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // process death handling is not done for this screen
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // process death handling is not done for this screen
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void goBack() {
        if (! lock) {
            finish();
        }
    }

    private void loadComponents() {
        btnClaim = findViewById(R.id.btnClaim);
    }

    private void initialize() {
        // the screen cannot go on without the merchant passed in the incoming Intent
        if (getIntent() == null || (! getIntent().hasExtra("Merchant"))) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
            return;
        }

        // The line is optional; without it selectedLine stays null and is sent as null in the
        // redeem request.
        merchant = getIntent().getParcelableExtra("Merchant");

        if (getIntent().hasExtra("LINE")) {
            selectedLine = getIntent().getStringExtra("LINE");
        }

        btnClaim.setOnClickListener(clickListenerClaim);
    }

    /*****************************************************************************************
     * Display
     ****************************************************************************************/

    private void displayMerchant(Merchant merchant) {
        optionViews.clear();

        // Without a header image, the icon is cleared.
        if (merchant.getImageHead() != null && ! merchant.getImageHead().isEmpty()) {
            Picasso.get()
                    .load(merchant.getImageHead())
                    .into((ImageView) findViewById(R.id.ivVoucherIcon));
        } else {
            ((ImageView) findViewById(R.id.ivVoucherIcon)).setImageBitmap(null);
        }

        // Expects at least one available voucher; ActivityCv opens this screen only when that list
        // is non-empty.
        MerchantVoucher voucher = merchant.getVouchersAvailable().get(0);

        ((TextView) findViewById(R.id.txtVoucher)).setText(voucher.getHead());

        // Voucher details take priority over merchant details when present.
        if (voucher.getDetails() != null && ! voucher.getDetails().isEmpty()) {
            ((TextView) findViewById(R.id.txtTermsDetailsValue)).setText(voucher.getDetails());
        } else {
            ((TextView) findViewById(R.id.txtTermsDetailsValue)).setText(merchant.getDetails());
        }

        // With no options, the whole options section is hidden and selectedVoucher stays null.
        if (voucher.getClaimOptions().isEmpty()) {
            findViewById(R.id.txtSelectOption).setVisibility(View.GONE);
            findViewById(R.id.separatorOptions).setVisibility(View.GONE);
            findViewById(R.id.viewOptions).setVisibility(View.GONE);
        } else {
            LinearLayout llOp = findViewById(R.id.viewOptions).findViewById(R.id.llViewOptions);
            llOp.removeAllViews();

            // Example with options [A, B]: A is selected and stored in selectedVoucher, and B is
            // unselected. Tapping B later runs the listener, which unselects A and stores B.
            for (int i = 0; i < voucher.getClaimOptions().size(); ++i) {
                OptionView ov = new OptionView(this);
                ov.setTag(voucher.getClaimOptions().get(i));
                ov.setImage(voucher.getClaimOptions().get(i).getIcon());

                // Option labels follow the profile's language.
                if (vivaProfile.isInArabic()) {
                    ov.setText(voucher.getClaimOptions().get(i).getTextAr());
                } else {
                    ov.setText(voucher.getClaimOptions().get(i).getTextEn());
                }

                if (i == 0) {
                    selectedVoucher = voucher.getClaimOptions().get(0);
                    ov.select();
                } else {
                    ov.unselect();
                }

                ov.setOptionViewListener(optionViewListener);

                optionViews.add(ov);

                llOp.addView(ov);
            }
        }

        // Empty or missing terms hide the terms heading, value and separator.
        if (voucher.getTerms() != null && ! voucher.getTerms().isEmpty()) {
            ((TextView) findViewById(R.id.txtTermsAndConditionsValue)).setText(voucher.getTerms());
        } else {
            findViewById(R.id.txtTermsAndConditions).setVisibility(View.GONE);
            findViewById(R.id.txtTermsAndConditionsValue).setVisibility(View.GONE);
            findViewById(R.id.separatorTermsAndConditions).setVisibility(View.GONE);
        }
    }

    /*****************************************************************************************
     * Logic
     ****************************************************************************************/

    private void onClaim() {
        // Ignores taps while a claim is in flight.
        if (lock) {
            return;
        }

        View pbLoad = findViewById(R.id.pbButtonLoading);
        pbLoad.setVisibility(View.VISIBLE);
        // Clears the button text so the progress bar shows in its place until the response
        // restores it.
        btnClaim.setText("");

        lock = true;

        new Thread(() -> {
            // Redeems the first available voucher, sending its type id and row id, the merchant's
            // id and pin, and the selected option's action, or null when there are no options.
            DataResult response = DataAccess.getInstance()
                    .redeemNonTelcoVoucher(selectedLine, merchant.getVouchersAvailable().get(0).getTypeId(), merchant.getVouchersAvailable().get(0).getRowId(), merchant.getId(), merchant.getPin(), selectedVoucher == null ? null : selectedVoucher.getAction(), true);

            // Posts back to the main looper, since the block below touches views.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(() -> {
                // Unlocks and restores the button before the error check, so back and retry work
                // again after a failure.
                lock = false;
                pbLoad.setVisibility(View.GONE);
                btnClaim.setText(R.string.cv_claim);

                // A true return ends here; ActivityCVClaimError and code 2225 are the error route,
                // which onActivityResult handles together with 2224.
                if (checkDataResultError(response, ParseProvider.DigitalMerchantRedeemResult.class, ActivityCVClaimError.class, 2225)) return;

                // save the content code
                merchant.getVouchersAvailable().get(0).setRowId(((ParseProvider.DigitalMerchantRedeemResult) response.getData()).code);

                Intent intent = new Intent(this, ActivityCVRedeemed.class);
                intent.putExtra("MerchantVoucher", (Parcelable) merchant.getVouchersAvailable().get(0));

                // A voucher without claim options has no selected option to pass on.
                if (selectedVoucher != null) {
                    // The selected flag and the response link are set on a clone, not on
                    // selectedVoucher itself.
                    ClaimOption op = selectedVoucher.clone();
                    op.setSelected(true);
                    op.setLink(((ParseProvider.DigitalMerchantRedeemResult) response.getData()).link);
                    intent.putExtra("ClaimOption", op);
                }

                intent.putExtra("Merchant", merchant);
                // SHARED_PIN is the row id, which now holds the code from the response.
                intent.putExtra("SHARED_PIN", merchant.getVouchersAvailable().get(0).getRowId());
                intent.putExtra("DATE", ((ParseProvider.DigitalMerchantRedeemResult) response.getData()).date);
                // 2224 is the code onActivityResult checks for refresh and promos results from the
                // redeemed screen.
                startActivityForResult(intent, 2224);
            });
        }).start();
    }
}
