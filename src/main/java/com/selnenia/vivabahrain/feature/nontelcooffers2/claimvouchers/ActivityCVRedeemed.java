/*
 * Reuses the shared-pin redeem screen with its own layout to show a claimed voucher's code. After
 * the base initialization it fills the code view with sharedPin and decides which claim option
 * applies. It shows the option's name and, if that option has a link, an action button that opens
 * the link externally. The copy view puts the displayed code on the clipboard and switches to a
 * bold, uppercase copied state with a tick icon whose side depends on the profile language.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.nontelcooffers.ActivityNtoVoucherRedeemSharedPinCode;
import com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.model.ClaimOption;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivityCVRedeemed extends ActivityNtoVoucherRedeemSharedPinCode{


    @Override
    protected int getContentView() {
        return R.layout.activity_cv_redeemed;
    }

    @Override
    protected void initialize(boolean hasPassedInPin) {
        // The base setup runs first, and this screen's changes are applied on top of it.
        super.initialize(hasPassedInPin);

        setToolbarTitle(R.string.cv_redeemed, true);

        findViewById(R.id.viewEstimatedSavings).setVisibility(View.GONE);

        findViewById(R.id.clSharedPinCode).setVisibility(View.VISIBLE);

        showCode();

        // Selected Option
        ClaimOption selectedOption = null;
        // An option passed in the intent takes precedence over the voucher's own selected flag.
        if (getIntent() != null && getIntent().hasExtra("ClaimOption")) {
            selectedOption = getIntent().getParcelableExtra("ClaimOption");
        }
        
        if (selectedOption != null) {
            for(ClaimOption option : voucher.getClaimOptions()) {
                // Options match on action ignoring case, and null actions never match. Only the
                // first match receives the passed option's selected flag and link, while the
                // passed object itself stays in use for display.
                if (option.getAction() != null && selectedOption.getAction() != null && option.getAction().equalsIgnoreCase(selectedOption.getAction())) {
                    option.setSelected(selectedOption.isSelected());
                    option.setLink(selectedOption.getLink());
                    break;
                }
            }
        } else {
            // Without an intent option, the first option flagged as selected is used; if none is
            // flagged, selectedOption stays null.
            for(ClaimOption option : voucher.getClaimOptions()) {
                if (option.isSelected()) {
                    selectedOption = option;
                    break;
                }
            }
        }

        Button btnAct = findViewById(R.id.btnAct);

        if (selectedOption != null) {
            // A null or empty link hides the action button.
            if (selectedOption.getLink() != null && !selectedOption.getLink().isEmpty()) {
                // The English text is inserted when the profile language is "en" in any letter
                // case; any other language gets the Arabic text.
                String sBtnText = String.format(getString(R.string.cv_claimed_generic_act), vivaProfile.getLocaleLanguage().equalsIgnoreCase("en") ? selectedOption.getTextEn() : selectedOption.getTextAr());
                btnAct.setVisibility(View.VISIBLE);
                btnAct.setText(sBtnText);
                // The anonymous listener can capture only an effectively final variable, so this
                // copy is needed.
                final ClaimOption selectedClaim = selectedOption;
                btnAct.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onPerformClick(View v) {
                        ActivityCVRedeemed.this.openExternal(selectedClaim.getLink());
                    }
                });
            } else {
                btnAct.setVisibility(View.GONE);
            }
            ((TextView) findViewById(R.id.txtMerchantName)).setText(vivaProfile.getLocaleLanguage().equalsIgnoreCase("en") ? selectedOption.getTextEn() : selectedOption.getTextAr());
        } else {
            ((TextView) findViewById(R.id.txtMerchantName)).setText("");
            // Without an option, the merchant name is cleared and no action button is shown.
            btnAct.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.txtVoucher)).setText(R.string.cv_type);


        // Copy Promo Code
        TextView btnCopy = findViewById(R.id.txtCopy);
        // Copies whatever the code view currently shows, which showCode set from sharedPin.
        btnCopy.setOnClickListener(v -> {


            TextView txtPromoCode = findViewById(R.id.txtSharedPinCode);

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Promo Code", txtPromoCode.getText().toString());
            clipboard.setPrimaryClip(clip);

            SpannableString copiedText = new SpannableString(getString(R.string.generic_copied));
            // setTextSize(float) reads its value as sp, so the pixel dimension is converted first;
            // for example, 24 px at a scaledDensity of 2.0 becomes 12 sp.
            btnCopy.setTextSize(pxToSp(this, getResources().getDimension(R.dimen.font_size_xsmall)));
            // A bold span covering the whole string, applied with flags 0.
            copiedText.setSpan(new StyleSpan(Typeface.BOLD), 0, copiedText.length(), 0);
            btnCopy.setAllCaps(true);
            btnCopy.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
            btnCopy.setText(copiedText);

            // The tick icon sits on the left for English and on the right otherwise, based on the
            // profile language rather than the layout direction.
            if (vivaProfile.getLocaleLanguage().equalsIgnoreCase("en")) {
                btnCopy.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this, R.drawable.ic_icon_nto2_tick_gray), null, null, null);
            } else {
                btnCopy.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(this, R.drawable.ic_icon_nto2_tick_gray), null);
            }
        });
    }

    private float pxToSp(Context context, float px) {
        // scaledDensity includes the user's font scale, so dividing by it reverses the sp-to-pixel
        // scaling.
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    private void showCode() {
        // The copy handler reads the code back from this view, so the view must be filled before a
        // copy can happen.
        TextView txtSharedPincode = findViewById(R.id.txtSharedPinCode);
        txtSharedPincode.setText(sharedPin);
    }


}
