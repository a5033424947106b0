/*
 * Shows one add-on's details read from the launching intent and lets the user activate or
 * deactivate it. onCreate reads the intent extras into fields, then showAddonDetails fills each
 * detail row, showing a row only when its value is present, and displayIncludesFreeApps fills up
 * to three app icons. The action button calls activate or deactivate, which run the network call
 * on a background thread and post the result to the main thread. That result opens a success or
 * failure screen whose reply returns to onActivityResult, which finishes this screen with a flag
 * for the caller. For prepaid lines, a balance check can replace activation with a dialog that
 * sends the user back toward recharge.
 */
package com.selnenia.vivabahrain.feature.addons;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonHistory;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Every field is set in onCreate from intent extras or restored in onRestoreState under the same
 * keys, so the two key sets must stay in step.
 */
public class ActivitySTCAddonDetails extends ActionBarActivityBase {
    private String msisdn = null;
    private String urlRecharge = null;
    /**
     * Either a current add-on or a StcAddonHistory entry; history entries never get an action
     * button.
     */
    private StcAddon addon = null;
    private HashMap<String, String> applicationsIcons = null;
    private String serviceType = null;
    /**
     * Compared against the add-on price only when serviceType is "prepaid"; it stays 0 when the
     * extra is absent.
     */
    private double prepaidCurrentBalance = 0;

    /**
     * Exactly three icon slots in screen order; displayIncludesFreeApps indexes them 0 to 2 and
     * depends on there being three.
     */
    private ArrayList<ImageView> ivApps;

    //region region: Activity Setup
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2049 is the request code for the success screen and 2050 for the failure screen, both
        // started from activate and deactivate.
        switch (requestCode) {
            // Finishes with the REFRESH flag no matter what data came back.
            case 2001: {
                goBackAndRefresh();
                break;
            }
            // A GOBACKHOMEANDREFRESH value of 1 from the success screen is passed up unchanged;
            // any other reply, including null data, ends in a REFRESH result, so the caller
            // reloads in either case.
            case 2049: {
                if (data != null && data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1)
                    finishWithIntent(data);
                else if (data != null && data.getIntExtra("ADDONS", 0) == 1)
                    goBackAndRefresh();
                else
                    goBackAndRefresh();
                break;
            }
            // After a failure, only the go-home flag closes this screen; otherwise the base class
            // handles the result and this screen stays open so the user can retry.
            case 2050: {
                if (data != null && data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1)
                    finishWithIntent(data);
                else
                    super.onActivityResult(requestCode, resultCode, data);
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    protected void onCreate() {
        // All five extras must be present; PREPAID_CURRENT_BALANCE is optional. If any required
        // extra is missing the screen finishes at once, before any view is touched.
        if (getIntent() != null && getIntent().hasExtra("MSISDN") && getIntent().hasExtra("URL_RECHARGE") && getIntent().hasExtra("StcAddon") && getIntent().hasExtra("APPLICATIONS_ICONS") && getIntent().hasExtra("SERVICE_TYPE")) {
            msisdn = getIntent().getStringExtra("MSISDN");
            addon = getIntent().getParcelableExtra("StcAddon");
            if (getIntent().hasExtra("URL_RECHARGE")) {
                urlRecharge = getIntent().getStringExtra("URL_RECHARGE");
            }
            applicationsIcons = (HashMap<String, String>) getIntent().getSerializableExtra("APPLICATIONS_ICONS");
            serviceType = getIntent().getStringExtra("SERVICE_TYPE");
            // A missing balance reads as 0, so a prepaid add-on with any positive price then opens
            // the not-enough-balance dialog.
            prepaidCurrentBalance = getIntent().getDoubleExtra("PREPAID_CURRENT_BALANCE", 0);
        } else {
            // The return matters: without it the code below would dereference a null addon and
            // views would be wired on a finishing activity.
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.addons, true);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        // The list must be filled before showAddonDetails runs, since that method ends by calling
        // displayIncludesFreeApps, which reads ivApps.
        ivApps = new ArrayList<>();
        ivApps.add(findViewById(R.id.ivApp1));
        ivApps.add(findViewById(R.id.ivApp2));
        ivApps.add(findViewById(R.id.ivApp3));

        showAddonDetails(addon);
        // The listener picks activate or deactivate from addon.isActive() at click time, not when
        // it is attached.
        findViewById(R.id.btn1).setOnClickListener(clickListenerButton);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_stc_addons_addon_details;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the same values under the same keys the intent supplies, so onRestoreState can
     * rebuild the screen's state.
     */
    @Override
    protected void onSaveState(Bundle savedInstanceState) {
        savedInstanceState.putString("MSISDN", msisdn);
        savedInstanceState.putParcelable("StcAddon", addon);
        savedInstanceState.putString("URL_RECHARGE", urlRecharge);
        savedInstanceState.putSerializable("APPLICATIONS_ICONS", applicationsIcons);
        savedInstanceState.putString("SERVICE_TYPE", serviceType);
        savedInstanceState.putDouble("PREPAID_CURRENT_BALANCE", prepaidCurrentBalance);
    }

    /**
     * The cast on APPLICATIONS_ICONS is unchecked; it relies on onSaveState having stored a
     * HashMap of strings.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        msisdn = savedInstanceState.getString("MSISDN");
        addon = savedInstanceState.getParcelable("StcAddon");
        urlRecharge = savedInstanceState.getString("URL_RECHARGE");
        applicationsIcons = (HashMap<String, String>) savedInstanceState.getSerializable("APPLICATIONS_ICONS");
        serviceType = savedInstanceState.getString("SERVICE_TYPE");
        prepaidCurrentBalance = savedInstanceState.getDouble("PREPAID_CURRENT_BALANCE");
    }

    /**
     * Finishes without result data, so the caller gets no refresh flag.
     */
    @Override
    public void goBack() {
        finish();
    }

    /**
     * Sends GOBACKHOMEANDREFRESH=1, the same key onActivityResult checks, so a chain of screens
     * can pass the request up one level at a time.
     */
    @Override
    public void goBackHomeAndRefresh() {
        Intent data = new Intent();
        data.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(data);
    }

    /**
     * REFRESH=1 tells the caller to reload its add-on list after an activation or deactivation
     * attempt.
     */
    private void goBackAndRefresh() {
        Intent data = new Intent();
        data.putExtra("REFRESH", 1);
        finishWithIntent(data);
    }
    //endregion

    //region region: Page Setup
    private void showAddonDetails(StcAddon addon) {
        ((TextView) findViewById(R.id.txtHeaderTitle)).setText(addon.getDisplayName());
        // Every value view gets an explicit text direction from Environment.isRTL, so that mixed
        // digits and units line up the same way as the rest of the layout.
        findViewById(R.id.txtHeaderTitle).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        // Buttons
        if (addon instanceof StcAddonHistory || (addon.isActive() && !addon.isDeactivatable())) {
            // The button is hidden for history entries and for active add-ons that cannot be
            // deactivated. Otherwise it reads "deactivate" when active and "activate" when not,
            // matching the branch the click listener takes.
            findViewById(R.id.btn1).setVisibility(View.GONE);
        } else {
            ((Button) findViewById(R.id.btn1)).setText(addon.isActive() ? R.string.addons_addon_details_deactivate : R.string.addons_addon_details_activate);
        }

        // Each row is hidden first and shown only when its value passes the check, so a row never
        // stays visible for a value that is absent.
        findViewById(R.id.clActivatedOn).setVisibility(View.GONE);
        // The activation date is shown only for active add-ons and only when it has non-blank
        // text; a date of spaces only is treated as absent.
        if (addon.isActive() && addon.getActivationDate() != null && addon.getActivationDate().trim().length() > 0) {
            findViewById(R.id.clActivatedOn).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtActivatedOnValue)).setText(addon.getActivationDate());
            findViewById(R.id.txtActivatedOnValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        findViewById(R.id.clValidity).setVisibility(View.GONE);
        // Checks the trimmed value and displays the trimmed value, so a value like " 30 days "
        // shows as "30 days".
        if (addon.getValidity() != null && addon.getValidity().trim().length() > 0) {
            findViewById(R.id.clValidity).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtValidityValue)).setText(addon.getValidity().trim());
            findViewById(R.id.txtValidityValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        findViewById(R.id.clAutoRenew).setVisibility(View.GONE);
        if (addon.getAutoRenewal() != null && addon.getAutoRenewal().trim().length() > 0) {
            findViewById(R.id.clAutoRenew).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtAutoRenewValue)).setText(addon.getAutoRenewal().trim());
            findViewById(R.id.txtAutoRenewValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        findViewById(R.id.clIncMinSuppCont).setVisibility(View.GONE);
        if (addon.getIncMinsFromSupportingCountries() != null && addon.getIncMinsFromSupportingCountries().trim().length() > 0) {
            findViewById(R.id.clIncMinSuppCont).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtIncMinSuppContValue)).setText(addon.getIncMinsFromSupportingCountries().trim());
            findViewById(R.id.txtIncMinSuppContValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        findViewById(R.id.clLocMinSuppCont).setVisibility(View.GONE);
        if (addon.getLocalMinsInSupportingCountries() != null && addon.getLocalMinsInSupportingCountries().trim().length() > 0) {
            findViewById(R.id.clLocMinSuppCont).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtLocMinSuppContValue)).setText(addon.getLocalMinsInSupportingCountries().trim());
            findViewById(R.id.txtLocMinSuppContValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        findViewById(R.id.clMinBckBahSuppCont).setVisibility(View.GONE);
        if (addon.getMinsBackToBhInSupportingCountries() != null && addon.getMinsBackToBhInSupportingCountries().trim().length() > 0) {
            findViewById(R.id.clMinBckBahSuppCont).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtMinBckBahSuppContValue)).setText(addon.getMinsBackToBhInSupportingCountries().trim());
            findViewById(R.id.txtMinBckBahSuppContValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        findViewById(R.id.clData).setVisibility(View.GONE);
        // Numeric amounts use -1 to mean absent, which keeps the row hidden, and 9999 to mean
        // unlimited, shown as the infinity string. For example, 5 shows "5" with a "GB" unit whose
        // side of the space depends on direction.
        if (addon.getData() != -1) {
            ((TextView) findViewById(R.id.txtDataValueUnit)).setText(Environment.isRTL(this) ? "GB " : " GB");
            findViewById(R.id.clData).setVisibility(View.VISIBLE);
            findViewById(R.id.txtDataValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            ((TextView) findViewById(R.id.txtDataValue)).setText(addon.getData() == 9999 ? getString(R.string.generic_infinity) : String.valueOf(addon.getData()));
        }

        findViewById(R.id.clSocialData).setVisibility(View.GONE);
        if (addon.getSocialData() != -1) {
            ((TextView) findViewById(R.id.txtSocialDataValueUnit)).setText(Environment.isRTL(this) ? "GB " : " GB");
            findViewById(R.id.clSocialData).setVisibility(View.VISIBLE);
            findViewById(R.id.txtSocialDataValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            ((TextView) findViewById(R.id.txtSocialDataValue)).setText(addon.getSocialData() == 9999 ? getString(R.string.generic_infinity) : String.valueOf(addon.getSocialData()));
        }

        findViewById(R.id.clYoutubeData).setVisibility(View.GONE);
        if (addon.getYoutubeData() != -1) {
            ((TextView) findViewById(R.id.txtYoutubeDataValueUnit)).setText(Environment.isRTL(this) ? "GB " : " GB");
            findViewById(R.id.clYoutubeData).setVisibility(View.VISIBLE);
            findViewById(R.id.txtYoutubeDataValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            ((TextView) findViewById(R.id.txtYoutubeDataValue)).setText(addon.getYoutubeData() == 9999 ? getString(R.string.generic_infinity) : String.valueOf(addon.getYoutubeData()));
        }

        findViewById(R.id.clQuestData).setVisibility(View.GONE);
        if (addon.getQuestData() != -1) {
            ((TextView) findViewById(R.id.txtQuestDataValueUnit)).setText(Environment.isRTL(this) ? "GB " : " GB");
            findViewById(R.id.clQuestData).setVisibility(View.VISIBLE);
            findViewById(R.id.txtQuestDataValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            ((TextView) findViewById(R.id.txtQuestDataValue)).setText(addon.getQuestData() == 9999 ? getString(R.string.generic_infinity) : String.valueOf(addon.getQuestData()));
        }

        findViewById(R.id.clCreditAmount).setVisibility(View.GONE);
        // Same -1 and 9999 handling as the data rows, with a BD unit in place of GB.
        if (addon.getCreditAmount() != -1) {
            ((TextView) findViewById(R.id.txtCreditAmountValueUnit)).setText(Environment.isRTL(this) ? "BD " : " BD");
            findViewById(R.id.clCreditAmount).setVisibility(View.VISIBLE);
            findViewById(R.id.txtCreditAmountValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            ((TextView) findViewById(R.id.txtCreditAmountValue)).setText(addon.getCreditAmount() == 9999 ? getString(R.string.generic_infinity) : String.valueOf(addon.getCreditAmount()));
        }

        findViewById(R.id.clMrcWaiver).setVisibility(View.GONE);
        // The waiver is formatted to one place, then trailing zeros are stripped and printed
        // without exponent, so a formatted 50.0 shows "50" and 12.5 stays "12.5". The unit string
        // is chosen by direction.
        if (addon.getMrcWaiver() != -1) {
            ((TextView) findViewById(R.id.txtMrcWaiverValueUnit)).setText(Environment.isRTL(this) ? " \u066a" : " %");
            findViewById(R.id.clMrcWaiver).setVisibility(View.VISIBLE);
            findViewById(R.id.txtMrcWaiverValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            ((TextView) findViewById(R.id.txtMrcWaiverValue)).setText(addon.getMrcWaiver() == 9999 ? getString(R.string.generic_infinity) : Environment.formatBigDecimal(BigDecimal.valueOf(addon.getMrcWaiver()), 1).stripTrailingZeros().toPlainString());
        }

        ((TextView) findViewById(R.id.txtPriceValue)).setText(addon.getPrice() == 0 ? getString(R.string.addons_addon_details_free) : "BD " + Environment.formatBigDecimal(BigDecimal.valueOf(addon.getPrice()), 2).toString());
        // The LTR text is set first and then overwritten in RTL, which moves the currency after
        // the number; a price of 0 shows the free string in both cases.
        if (Environment.isRTL(this))
            ((TextView) findViewById(R.id.txtPriceValue)).setText(addon.getPrice() == 0 ? getString(R.string.addons_addon_details_free) : Environment.formatBigDecimal(BigDecimal.valueOf(addon.getPrice()), 2).toString() + " BD");
        findViewById(R.id.txtPriceValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        findViewById(R.id.clOnNetMinutes).setVisibility(View.GONE);
        // The minutes, calls, rates and SMS rows test length without trimming, so a value of
        // spaces only still shows its row, unlike the trimmed rows above.
        if (addon.getOnNetMinutes() != null && addon.getOnNetMinutes().length() > 0) {
            findViewById(R.id.clOnNetMinutes).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtOnNetMinutesValue)).setText(addon.getOnNetMinutes());
            findViewById(R.id.txtOnNetMinutesValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        findViewById(R.id.clOffNetMinutes).setVisibility(View.GONE);
        if (addon.getOffNetMinutes() != null && addon.getOffNetMinutes().length() > 0) {
            findViewById(R.id.clOffNetMinutes).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtOffNetMinutesValue)).setText(addon.getOffNetMinutes());
            findViewById(R.id.txtOffNetMinutesValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        findViewById(R.id.clLocalMinutes).setVisibility(View.GONE);
        if (addon.getLocalMinutes() != null && addon.getLocalMinutes().length() > 0) {
            findViewById(R.id.clLocalMinutes).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtLocalMinutesValue)).setText(addon.getLocalMinutes());
            findViewById(R.id.txtLocalMinutesValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        findViewById(R.id.clGCCMinutes).setVisibility(View.GONE);
        if (addon.getGccMinutes() != null && addon.getGccMinutes().length() > 0) {
            findViewById(R.id.clGCCMinutes).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtGCCMinutesValue)).setText(addon.getGccMinutes());
            findViewById(R.id.txtGCCMinutesValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        findViewById(R.id.clIncommingCalls).setVisibility(View.GONE);
        if (addon.getIncomingCalls() != null && addon.getIncomingCalls().length() > 0) {
            findViewById(R.id.clIncommingCalls).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtIncommingCallsValue)).setText(addon.getIncomingCalls());
            findViewById(R.id.txtIncommingCallsValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        findViewById(R.id.clInternationalMinutes).setVisibility(View.GONE);
        if (addon.getInternationalMinutes() != null && addon.getInternationalMinutes().length() > 0) {
            findViewById(R.id.clInternationalMinutes).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtInternationalMinutesValue)).setText(addon.getInternationalMinutes());
            findViewById(R.id.txtInternationalMinutesValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        findViewById(R.id.clDiscountedCallingRate).setVisibility(View.GONE);
        if (addon.getDiscountedCallingRate() != null && addon.getDiscountedCallingRate().length() > 0) {
            findViewById(R.id.clDiscountedCallingRate).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtDiscountedCallingRateValue)).setText(addon.getDiscountedCallingRate());
            findViewById(R.id.txtDiscountedCallingRateValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        findViewById(R.id.clSMS).setVisibility(View.GONE);
        if (addon.getSms() != null && addon.getSms().length() > 0) {
            findViewById(R.id.clSMS).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtSMSValue)).setText(addon.getSms());
            findViewById(R.id.txtSMSValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        findViewById(R.id.clSupportedCountries).setVisibility(View.GONE);

        // With two or more countries the row shows the first one and opens the full searchable
        // list on tap.
        if (addon.getCountries() != null && addon.getCountries().size() > 1) {
            findViewById(R.id.clSupportedCountries).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtSupportedCountriesValue)).setText(addon.getCountries().get(0));
            findViewById(R.id.txtSupportedCountriesValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            findViewById(R.id.clSupportedCountries).setOnClickListener(clickListenerCountries);
        } else if (addon.getCountries() != null && addon.getCountries().size() == 1) {
            // With exactly one country there is nothing more to list, so the tap handler is
            // removed and the arrow hidden; a null or empty list leaves the row hidden.
            findViewById(R.id.clSupportedCountries).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtSupportedCountriesValue)).setText(addon.getCountries().get(0));
            findViewById(R.id.txtSupportedCountriesValue).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            findViewById(R.id.clSupportedCountries).setOnClickListener(null);
            findViewById(R.id.ivCountryArrow).setVisibility(View.GONE);
        }

        // Reads the addon field, not the parameter, so the two must refer to the same add-on.
        displayIncludesFreeApps();
    }

    /**
     * Both the section and its arrow start hidden and all three icons are reset before any is
     * shown, so icons shown earlier never linger.
     */
    private void displayIncludesFreeApps() {
        findViewById(R.id.clIncludesFree).setVisibility(View.GONE);
        findViewById(R.id.ivAppsArrow).setVisibility(View.GONE);

        if (addon.getApplications() != null && addon.getApplications().size() > 0) {
            findViewById(R.id.clIncludesFree).setVisibility(View.VISIBLE);
            for (View view : ivApps) {
                view.setVisibility(View.GONE);
            }

            // Only lists longer than the three slots get the arrow and the tap that opens the full
            // app sheet; for example, five apps show three icons plus the arrow, and two apps show
            // two icons and no arrow.
            if (addon.getApplications().size() > 3) {
                findViewById(R.id.ivAppsArrow).setVisibility(View.VISIBLE);
                findViewById(R.id.clIncludesFree).setOnClickListener(clickListenerApps);
            }

            int index = 0;
            for (String item : addon.getApplications()) {
                // Stops after index 2 so ivApps.get never goes past its three entries.
                if (index > 2) {
                    break;
                }
                ivApps.get(index).setVisibility(View.VISIBLE);
                ivApps.get(index).setImageResource(getDrawableResource(item));
                index++;
            }
        }
    }

    /**
     * Matches the lowercased name exactly, so "Tik Tok" matches but "TikTok" or "LinkedIn" do not,
     * and any unmatched name falls to the default icon.
     */
    private int getDrawableResource(String item) {
        // toLowerCase with no argument uses the device's default locale, and a null item would
        // throw here.
        switch (item.toLowerCase()) {
            case "facebook":
                return R.drawable.ic_icon_facebook;
            case "whatsapp":
                return R.drawable.ic_icon_whatsapp;
            case "twitter":
                return R.drawable.ic_icon_twitter;
            case "instagram":
                return R.drawable.ic_icon_instagram;
            case "linked in":
                return R.drawable.ic_icon_linkedin;
            case "snapchat":
                return R.drawable.ic_icon_snapchat;
            case "tango":
                return R.drawable.ic_icon_tango;
            case "skype":
                return R.drawable.ic_icon_skype;
            case "youtube":
                return R.drawable.ic_icon_youtube;
            case "tik tok":
                return R.drawable.ic_icon_tiktok;
            case "imo":
                return R.drawable.ic_icon_imo;
            case "viber":
                return R.drawable.ic_icon_viber;
            case "line":
                return R.drawable.ic_icon_line;
            default:
                return R.drawable.icon_close_dark;
        }
    }

    /**
     * The prepaid check needs the price to exceed the balance strictly: a price of 3 with a
     * balance of 2.5 opens the dialog, while a balance of exactly 3 proceeds. equalsIgnoreCase
     * also accepts "Prepaid", and other service types skip the check entirely.
     */
    private void activate() {
        if (serviceType.equalsIgnoreCase("prepaid") && addon.getPrice() > prepaidCurrentBalance) {
            //show not enough balance modal
            displayNotEnoughBalanceDialog();
        } else {
            // Show the loading
            findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
            findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);

            // The network call runs off the main thread; the progress overlay shown above is the
            // only thing stopping a second tap while it runs.
            new Thread(() -> {
                // The result is handled in handler.post, since the views and the next activity
                // must be touched from the main thread.
                DataResult dataResult = DataAccess.getInstance().activateAddonNative(msisdn, addon.getPartCode(), true);

                // Post the result back to the main thread
                handler.post(() -> {
                    // Hide the loading
                    findViewById(R.id.clProgress).setVisibility(View.GONE);
                    findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

                    // An API error supplies both a title and a body; other failures pass only the
                    // result's message as the description.
                    if (dataResult.failed()) {
                        Intent data = new Intent(this, ActivitySTCAddonsAddonFailed.class);
                        if (dataResult.failedWithApiError()) {
                            data.putExtra("ERROR_TITLE", dataResult.getApiError().errorTitle);
                            data.putExtra("ERROR_DESC", dataResult.getApiError().errorBody);
                        } else
                            data.putExtra("ERROR_DESC", dataResult.getMessage());
                        // Code 2050 routes the failure screen's reply to the 2050 branch of
                        // onActivityResult.
                        ActivitySTCAddonDetails.this.startActivityForResult(data, 2050);
                    } else {
                        Intent data = new Intent(this, ActivitySTCAddonsAddonSuccess.class);
                        data.putExtra("ACTIVATE", 1);
                        // The ACTIVATE flag and code 2049 let the success screen's reply return
                        // through the 2049 branch.
                        ActivitySTCAddonDetails.this.startActivityForResult(data, 2049);
                    }
                });
            }).start();
        }
    }

    /**
     * Mirrors activate but has no balance check, since deactivation costs nothing here.
     */
    private void deactivate() {
        // Show the loading
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);

        new Thread(() -> {
            // Uses the same msisdn and part code as activation; only the DataAccess method
            // differs.
            DataResult dataResult = DataAccess.getInstance().deActivateAddonNative(msisdn, addon.getPartCode(), true);

            // Post the result back to the main thread
            handler.post(() -> {
                // Hide the loading
                findViewById(R.id.clProgress).setVisibility(View.GONE);
                findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

                if (dataResult.failed()) {
                    Intent data = new Intent(this, ActivitySTCAddonsAddonFailed.class);
                    if (dataResult.failedWithApiError()) {
                        data.putExtra("ERROR_TITLE", dataResult.getApiError().errorTitle);
                        data.putExtra("ERROR_DESC", dataResult.getApiError().errorBody);
                    } else
                        data.putExtra("ERROR_DESC", dataResult.getMessage());
                    ActivitySTCAddonDetails.this.startActivityForResult(data, 2050);
                } else {
                    Intent data = new Intent(this, ActivitySTCAddonsAddonSuccess.class);
                    // The DEACTIVATE flag takes the place of ACTIVATE; everything else matches
                    // activate's success path.
                    data.putExtra("DEACTIVATE", 1);
                    ActivitySTCAddonDetails.this.startActivityForResult(data, 2049);
                }
            });
        }).start();
    }

    /**
     * Builds a custom-view dialog with close and OK buttons and records a screen view each time it
     * is opened.
     */
    private void displayNotEnoughBalanceDialog() {
        View v = getLayoutInflater().inflate(R.layout.dialog_addons_not_enough_balance, null);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
                .setView(v)
                .setCancelable(true);

        Button btnOk = v.findViewById(R.id.btnOk);
        View ivClose = v.findViewById(R.id.ivClose);

        // Cancelable both by back press and by a touch outside, so the user can leave without
        // choosing.
        final AlertDialog alertDialog = alertBuilder.create();
        alertDialog.setCancelable(true);
        alertDialog.setOnCancelListener(dialog -> {

        });
        alertDialog.setCanceledOnTouchOutside(true);
        // Any exception from show() is swallowed; the listeners below are still attached.
        try {
            alertDialog.show();
        } catch (Exception ignored) {

        }

        // The close view may be absent from the layout, so it is wired only when found, while
        // btnOk is used directly.
        if (ivClose != null)
            ivClose.setOnClickListener(e -> alertDialog.dismiss());

        btnOk.setOnClickListener(view -> {
            // With no recharge URL the user sees an error and stays on this screen; otherwise the
            // screen finishes with GOBACKTORECHARGEMYPREPAID=1 for the caller to act on.
            if (urlRecharge == null) {
                displayErrorDialog(R.string.err_featurenotavailable);
            } else {
                //go back to recharge
                Intent data = new Intent();
                data.putExtra("GOBACKTORECHARGEMYPREPAID", 1);
                finishWithIntent(data);

                Analytics.with(this).track("ADD - Not Enough Balance Displayed", new Properties().putValue("event name", "button click"));
            }
            alertDialog.dismiss();
        });

        // Fires on every call, whether or not show() succeeded above.
        Analytics.with(this).screen("ADD - Not Enough Balance Displayed");
    }
    //endregion

    //region region: Click Listeners
    private final View.OnClickListener clickListenerCountries = v -> showSheetSupportedCountries();

    private final View.OnClickListener clickListenerApps = v -> showSheetApps();

    /**
     * Runs activate or deactivate from the add-on's current state; the state is not changed here,
     * since the screen finishes after the result screen replies.
     */
    private final View.OnClickListener clickListenerButton = v -> {
        if (addon.isActive()) {
            // deactivate
            deactivate();
        } else {
            // activate
            activate();
        }
    };
    //endregion

    //region region: Bottom Sheets
    private void showSheetSupportedCountries() {
        // Builds a full-height sheet listing all supported countries, with a search box that
        // filters the list as the user types.
        BottomSheetDialog bsSupportedCountries = new BottomSheetDialog(this);
        bsSupportedCountries.setContentView(R.layout.addons_sheet_supported_countries);

        LinearLayout llCountries = bsSupportedCountries.findViewById(R.id.llCountries);

        // Passes a copy, so fillCountries never holds the add-on's own list.
        fillCountries(llCountries, new ArrayList<>(addon.getCountries()));

        Objects.requireNonNull((EditText) bsSupportedCountries.findViewById(R.id.edtSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering is a case-insensitive substring match on each country name; for
                // example, "ra" keeps "Bahrain".
                String text = s.toString().toLowerCase();
                ArrayList<String> newCountries = new ArrayList<>();

                // An empty search restores the full list rather than filtering on an empty string.
                if (text.length() == 0) {
                    newCountries.addAll(addon.getCountries());
                } else {
                    for (String country : addon.getCountries()) {
                        if (country.toLowerCase().contains(text)) {
                            newCountries.add(country);
                        }
                    }
                }

                fillCountries(llCountries, newCountries);
            }
        });

        // Setting the peek height to the screen height and the state to expanded opens the sheet
        // fully instead of half way.
        bsSupportedCountries.getBehavior().setPeekHeight(Environment.getScreenSize(this).y);
        bsSupportedCountries.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        bsSupportedCountries.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = bsSupportedCountries.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                // The sheet's height is set on show, once its container exists, so it fills the
                // display even when the list is short.
                layoutParams.height = Resources.getSystem().getDisplayMetrics().heightPixels;
                bottomSheet.setLayoutParams(layoutParams);
            }
        });

        bsSupportedCountries.show();
    }

    /**
     * Rebuilds the whole list on each call; removeAllViews runs first so each search shows only
     * the current matches. A null layout makes this do nothing.
     */
    private void fillCountries(LinearLayout llCountries, ArrayList<String> countries) {
        if (llCountries != null) {
            llCountries.removeAllViews();
            for (String item : countries) {
                View view = getLayoutInflater().inflate(R.layout.addons_item_supported_country, null);
                ((TextView) view.findViewById(R.id.txtTitleCountry)).setText(item);

                llCountries.addView(view);
            }
        }
    }

    /**
     * Lists every app with its name and icon, unlike the main screen, which caps the icons at
     * three.
     */
    private void showSheetApps() {
        BottomSheetDialog bsApps = new BottomSheetDialog(this);
        bsApps.setContentView(R.layout.addons_sheet_apps);

        LinearLayout llApps = bsApps.findViewById(R.id.llApps);
        // The sheet is created new each time, so clearing it only guards against children from the
        // layout itself.
        if (llApps != null)
            llApps.removeAllViews();

        for (String item : addon.getApplications()) {
            View view = getLayoutInflater().inflate(R.layout.addons_item_app, null);
            ((TextView) view.findViewById(R.id.txtTitleApp)).setText(item);
            ((ImageView) view.findViewById(R.id.ivApp)).setImageResource(getDrawableResource(item));
            if (llApps != null)
                llApps.addView(view);
        }

        // Opens at the screen height so the full app list shows without dragging, as in the
        // country sheet.
        bsApps.getBehavior().setPeekHeight(Environment.getScreenSize(this).y);
        bsApps.show();
    }
    //endregion
}
