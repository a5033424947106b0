/*
 * Shows a confirmation screen for an add-on request, built entirely from the launching intent: the
 * parcelled add-on, the MSISDN and optional integer or string flags. onCreate first checks the
 * required extras, then fills the add-on summary card through showAddon and wires the buttons. The
 * DEACTIVATE, FROM_RENEW and ADDON_PART_CODE_TO_ACTIVATE extras adjust the description text and
 * button set. With a part code, the done button hands that code back to the caller through
 * continueToAddonPurchase instead of returning home.
 */
package com.selnenia.vivabahrain.feature.addons.revamp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;

public class ActivityAddonsSuccess extends ActionBarActivityBase {

    /**
     * Set only from the ADDON_PART_CODE_TO_ACTIVATE extra; while non-null it redirects the done
     * button to continueToAddonPurchase.
     */
    private String addonPartCodeToActivate = null;
    @Override
    protected int getContentView() {
        return R.layout.activity_addons_success;
    }

    @Override
    protected void onCreate() {

        // Leave before touching any view when extras are missing, because showAddon and the
        // analytics call dereference the add-on without null checks. MSISDN is only checked for
        // presence, so its value may still be null.
        if (getIntent() == null || !getIntent().hasExtra("StcAddon") || getIntent().getParcelableExtra("StcAddon") == null || !getIntent().hasExtra("MSISDN") ) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }

        setActivityToolbarTitle("");

        findViewById(R.id.ivClose).setOnClickListener(v -> goBackHomeAndRefresh());

        StcAddon addon = getIntent().getParcelableExtra("StcAddon");
        String msisdn = getIntent().getStringExtra("MSISDN");

        showAddon(addon);

        // Defaults to 0 when absent; only exactly 1 switches the description to the deactivation
        // wording.
        int deactivate = getIntent().getIntExtra("DEACTIVATE", 0);
        if (deactivate == 1) {
            ((TextView) findViewById(R.id.txtRequestReceivedDesc)).setText(R.string.addons_success_deactivate_description);
        }

        String msisdnPlusNumber = Environment.addCodeWithPlusToMsisdn(msisdn);
        ((TextView) findViewById(R.id.txtPhoneNumberValue)).setText(msisdnPlusNumber);

        // The requested-on value is computed when onCreate runs; no extra supplies it.
        String datePurchase = Environment.getTodayDate();
        String timePurchase = Environment.getTodayTime();
        String datePurchaseString = String.format(getString(R.string.addons_success_time), datePurchase, timePurchase);
        ((TextView) findViewById(R.id.txtRequestedOnValue)).setText(datePurchaseString);


        //Here we go back to home page if user check the success transaction page
        findViewById(R.id.btnDone).setOnClickListener(v -> goBackHomeAndRefresh());

        //Finish and return an empty result intent to the caller
        findViewById(R.id.btnAct).setOnClickListener(v -> {
            finishWithIntent(new Intent());
        });

        // Setting the height to 0 hides btnAct while keeping it in the RelativeLayout, so sibling
        // views positioned relative to it keep their anchor.
        if (getIntent().getIntExtra("FROM_RENEW", 0) == 1) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.btnAct).getLayoutParams();
            params.height = 0;
            findViewById(R.id.btnAct).setLayoutParams(params);
        }

        if (getIntent().hasExtra("ADDON_PART_CODE_TO_ACTIVATE")) {
            this.addonPartCodeToActivate = getIntent().getStringExtra("ADDON_PART_CODE_TO_ACTIVATE");

            // hasExtra can be true while the value is null; in that case the default go-home
            // behaviour and btnAct stay unchanged.
            if (addonPartCodeToActivate != null) {
                ((Button) findViewById(R.id.btnDone)).setText(R.string.addons_suspended_act_addon_purchase);
                // This replaces the go-home listener set earlier, so it must run after that
                // assignment.
                findViewById(R.id.btnDone).setOnClickListener(v -> continueToAddonPurchase(addonPartCodeToActivate));

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.btnAct).getLayoutParams();
                params.height = 0;
                findViewById(R.id.btnAct).setLayoutParams(params);
            }
        }

        // For a category "Data" the tracked event name is "Add On Success - Data".
        Analytics.with(this).track("Add On Success - " + addon.getCategory());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * This back path, the toolbar back and the system back all finish without setting a result,
     * unlike btnAct and the part-code flow.
     */
    @Override
    public void goBack() {
        finish();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void showAddon(StcAddon addon) {
        if (addon.hasBenefitsBanner()) {
            ImageView banner = findViewById(R.id.ivBenefitsBanner);
            // Clear any previous bitmap before Picasso loads asynchronously, so a stale image is
            // not shown in the meantime.
            banner.setImageBitmap(null);
            banner.setVisibility(View.VISIBLE);

            Picasso.get().load(addon.getBenefitsBanner()).into(banner);
            findViewById(R.id.ivBenefitsBanner).setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onPerformClick(View v) {
                    openWebview(addon.getBenefitsExternalLink(), "");
                }
            });
        }

        View addonLayout = findViewById(R.id.viewAddon);
        addonLayout.findViewById(R.id.txtAddonTag).setVisibility(View.GONE);
        // Exactly one of the two labels is visible: the icon-font label when the add-on has icon
        // font text, otherwise the plain text label.
        if (addon.hasIconFontText()) {
            addonLayout.findViewById(R.id.txtAddonLabel).setVisibility(View.GONE);
            addonLayout.findViewById(R.id.txtAddonFontLabel).setVisibility(View.VISIBLE);
            ((TextView) addonLayout.findViewById(R.id.txtAddonFontLabel)).setText(Environment.getFontIconCode(addon.getIconFontText()));
        } else {
            addonLayout.findViewById(R.id.txtAddonLabel).setVisibility(View.VISIBLE);
            addonLayout.findViewById(R.id.txtAddonFontLabel).setVisibility(View.GONE);
            ((TextView) addonLayout.findViewById(R.id.txtAddonLabel)).setText(addon.getIconText());
        }

        ((TextView) addonLayout.findViewById(R.id.txtAddonName)).setText(addon.getDisplayName());

        // Uses the discounted price when the discount flag is set. An exact 0 shows the free
        // string. Otherwise, for example, 2.0 becomes BigDecimal 2.0, stripTrailingZeros gives 2,
        // and the result goes through Environment.formatBigDecimal into the price format.
        double priceToShow = addon.isDiscounted() ? addon.getDiscountedPrice() : addon.getPrice();
        String priceText = priceToShow == 0 ? getString(R.string.addons_addon_price_free) :
                String.format(getString(R.string.addons_addon_price),
                        Environment.formatBigDecimal(BigDecimal.valueOf(priceToShow).stripTrailingZeros(), 0).toPlainString());

        ((TextView) addonLayout.findViewById(R.id.txtAddonPrice)).setText(priceText);
        ((TextView) addonLayout.findViewById(R.id.txtAddonPeriod)).setText(addon.getValidityText(getString(R.string.addons_addon_recurring), ""));

        addonLayout.findViewById(R.id.txtAddonActive).setVisibility(View.GONE);
    }

    /**
     * The result intent carries the part code together with TO_ACTIVATE_ADDON set to 1, so the
     * caller can tell this apart from the empty intent that btnAct returns.
     */
    private void continueToAddonPurchase(String partCodeToActivate) {
        Intent intent = new Intent();
        intent.putExtra("ADDON_PART_CODE_TO_ACTIVATE", partCodeToActivate);
        intent.putExtra("TO_ACTIVATE_ADDON", 1);

        finishWithIntent(intent);
    }

    /**
     * Nothing is saved here; onCreate rebuilds the whole screen from the intent extras.
     */
    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }
}
