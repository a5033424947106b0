/*
 * Shows the Shahid subscription status of one line and offers the next step for it. onCreate reads
 * the line from the "LINE" extra, binds the views, sets up the toolbar and starts a status load
 * through the inherited loadShahidVip. While the load runs, skeleton placeholders are shown. When
 * it ends, the listener stores the state, the package and the status object, and showUI picks one
 * of the state screens. The click handlers then read links, e-mail and mobile from those stored
 * fields. onResume repeats the load when the last result is older than fifteen minutes.
 */
package com.selnenia.vivabahrain.feature.shahid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.shahid.base.ActivityShahidBase;
import com.selnenia.vivabahrain.feature.shahid.element.SheetShahidBBEmail;
import com.selnenia.vivabahrain.feature.shahid.element.SheetShahidBBMobile;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.util.Date;

public class ActivityShahidStatus extends ActivityShahidBase {
    //region VARIABLES
    private long lastCallTimeMs = 0;

    private String lineNumber = null;
    /**
     * These three fields start as NA or null and are replaced together each time a load ends. With
     * the NA state, showUI falls through to the error screen.
     */
    private ServicePackage servicePackage = ServicePackage.NA;
    private ShahidState shahidState = ShahidState.NA;
    private ParseProvider.ShahidVipStatus shahidStatusObject = null;

    private TextView txtTermsAndConditions;
    private TextView txtTitle;
    private TextView txtDescription;
    private TextView txtUsername;
    private Button btnConfirm;

    /**
     * Listeners are kept in fields so each state screen can reattach one of them to the single
     * btnConfirm. The button's action is whichever listener the last shown screen assigned.
     */
    private final View.OnClickListener clickListenerUpgrade = view -> onUpgradeToShahidClicked();
    private final View.OnClickListener clickListenerLogin = view -> onLoginToShahidClicked();
    private final View.OnClickListener clickListenerActivate = view -> onActivateShahidClicked();
    private final ActionBarActivityBase.IURLLink clickListenerTermsAndConditions = s -> onTermsAndconditionsClicked();
    //endregion

    //region OVERRIDE
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK for request code 2095 closes this screen. Every other request code goes to
        // the base class, including 2094, which onOtpSent uses.
        if (requestCode == 2095) {
            if (resultCode == Activity.RESULT_OK)
                finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_shahid_status;
    }

    @Override
    protected void onCreate() {
        // With no line number there is nothing to query, so the activity finishes before any view
        // is bound or any load starts.
        if (getIntent() == null || !getIntent().hasExtra("LINE")) {
            finish();
            return;
        }

        lineNumber = getIntent().getStringExtra("LINE");

        // Views must be bound before the load starts, because the listener's callbacks show
        // skeletons and write into these views.
        loadComponents();
        initialize();
        loadShahidVip(lineNumber);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onResume() {
        // reload the status when it is older than 15 minutes
        if (!created && new Date().getTime() - lastCallTimeMs > 900000L)
            loadShahidVip(lineNumber);

        super.onResume();
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void displayProgress() {
        // Overlay shown while an OTP request is running. onOtpProgress and onOtpProgressEnd toggle
        // it.
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingProgress).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean hideProgress() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingProgress).setVisibility(View.GONE);
        return true;
    }

    @Override
    protected void onOtpProgress() {
        displayProgress();
    }

    @Override
    protected void onOtpProgressEnd() {
        hideProgress();
    }

    @Override
    protected void onOtpSent(String email) {
        // Opens the OTP screen with the e-mail, this line and the Shahid link under request code
        // 2094. It reads shahidStatusObject, which is set once a load has ended.
        Intent intentShahidOtp = new Intent(this, ActivityShahidOTP.class);
        intentShahidOtp.putExtra("EMAIL", email);
        intentShahidOtp.putExtra("LINE_NUMBER", lineNumber);
        intentShahidOtp.putExtra("SHAHID_LINK", shahidStatusObject.shahidLink);
        startActivityForResult(intentShahidOtp, 2094);
    }
    //endregion

    //region METHOD  - COMPONENTS, INITIALIZE, UI DATA, ...
    private void loadComponents() {
        txtTermsAndConditions = findViewById(R.id.txtTermsAndConditions);
        txtTitle = findViewById(R.id.txtTitle);
        txtDescription = findViewById(R.id.txtDescription);
        txtUsername = findViewById(R.id.txtUsername);
        btnConfirm = findViewById(R.id.btnConfirm);
    }

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(R.string.shahid_tv, true);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }
    }

    private void loadShahidVip(String lineNumber) {
        // Wraps the inherited loader with a listener that drives this screen: skeletons on start,
        // then stored results and showUI on end.
        loadShahidVip(lineNumber, new IShahidStatusListener() {
            @Override
            public void onShahidStatusLoading() {
                showSkeletons();
            }

            @Override
            public void onShahidStatusLoadingEnd(ShahidState shahidState, ServicePackage servicePackage, ParseProvider.ShahidVipStatus shahidVipStatus) {
                // The timestamp is taken when the result arrives, so the fifteen-minute window in
                // onResume counts from the end of the load.
                lastCallTimeMs = new Date().getTime();

                ActivityShahidStatus.this.shahidState = shahidState;
                ActivityShahidStatus.this.servicePackage = servicePackage;
                ActivityShahidStatus.this.shahidStatusObject = shahidVipStatus;

                showUI(ActivityShahidStatus.this.servicePackage, ActivityShahidStatus.this.shahidState);
            }
        });
    }

    /**
     * Hides the action button, the terms text and the username, and puts skeleton placeholders
     * over the title and description until showUI restores them.
     */
    private void showSkeletons() {
        txtTermsAndConditions.setVisibility(View.GONE);
        btnConfirm.setVisibility(View.GONE);

        txtTermsAndConditions.setVisibility(View.GONE);
        txtUsername.setVisibility(View.GONE);

        ((SkeletonLayout) findViewById(R.id.skeletonTitle)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonDescription)).showSkeleton();
    }

    private void showUI(ServicePackage servicePackage, ShahidState shahidState) {
        ((SkeletonLayout) findViewById(R.id.skeletonTitle)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonDescription)).showOriginal();

        // Terms text is set here for every state. Some state screens then set it again or hide it.
        setTextViewHTML(txtTermsAndConditions, getString(R.string.shahid_termsandconditions), clickListenerTermsAndConditions);

        // ELIGIBLE splits on the package: BB gets the broadband screen and any other package gets
        // the voice screen. NA and any unlisted state go to the inherited showError.
        switch (shahidState) {
            case ELIGIBLE:
                if (servicePackage.equals(ServicePackage.BB))
                    showBBEligible();
                else showVoiceEligible();
                break;
            case IN_PROGRESS:
                showInProgress();
                break;
            case ACTIVE:
                showActive();
                break;
            case NOT_ELIGIBLE:
                showNotEligible();
                break;
            case NA:
            default:
                showError();
        }
    }

    private void showBBEligible() {
        txtTermsAndConditions.setVisibility(View.VISIBLE);
        txtTitle.setVisibility(View.VISIBLE);
        txtDescription.setVisibility(View.VISIBLE);
        txtUsername.setVisibility(View.GONE);

        txtTitle.setText(R.string.shahid_eligible_title);
        // The eligible description embeds the raw line number through the resource's format
        // placeholder.
        txtDescription.setText(String.format(getString(R.string.shahid_eligible_desc), lineNumber));

        setTextViewHTML(txtTermsAndConditions, getString(R.string.shahid_termsandconditions), clickListenerTermsAndConditions);

        btnConfirm.setVisibility(View.VISIBLE);
        btnConfirm.setText(getString(R.string.shahid_activate));
        btnConfirm.setOnClickListener(clickListenerActivate);
    }

    private void showVoiceEligible() {
        txtTermsAndConditions.setVisibility(View.VISIBLE);
        txtTitle.setVisibility(View.VISIBLE);
        txtDescription.setVisibility(View.VISIBLE);
        txtUsername.setVisibility(View.VISIBLE);

        txtTitle.setText(R.string.shahid_eligible_title);
        txtDescription.setText(String.format(getString(R.string.shahid_eligible_desc), lineNumber));
        // Voice lines show the username as the line number with the country code added by
        // Environment.addCodeToMsisdn.
        setTextViewHTML(txtUsername, String.format(getString(R.string.shahid_username_desc), Environment.addCodeToMsisdn(lineNumber)), null);

        setTextViewHTML(txtTermsAndConditions, getString(R.string.shahid_termsandconditions), clickListenerTermsAndConditions);

        btnConfirm.setVisibility(View.VISIBLE);
        btnConfirm.setText(getString(R.string.shahid_activate));
        btnConfirm.setOnClickListener(clickListenerActivate);
    }

    private void showNotEligible() {
        txtTermsAndConditions.setVisibility(View.VISIBLE);
        txtTitle.setVisibility(View.VISIBLE);
        txtDescription.setVisibility(View.VISIBLE);
        txtUsername.setVisibility(View.VISIBLE);

        txtTitle.setText(R.string.shahid_noteligible_title);
        txtDescription.setText(R.string.shahid_noteligible_desc);

        setTextViewHTML(txtTermsAndConditions, getString(R.string.shahid_noteligible_termsandconditions), clickListenerTermsAndConditions);

        // For a BB line the number shown is the mobile taken from the status object; for any other
        // package it is the line number itself.
        String newLineNumber = servicePackage.equals(ServicePackage.BB) ? shahidStatusObject.mobile : lineNumber;
        setTextViewHTML(txtUsername, String.format(getString(R.string.shahid_username), Environment.addCodeToMsisdn(newLineNumber)), null);

        btnConfirm.setVisibility(View.VISIBLE);
        btnConfirm.setText(getString(R.string.shahid_upgrade));
        btnConfirm.setOnClickListener(clickListenerUpgrade);
    }

    /**
     * An in-progress request offers no action, so the button and the terms are hidden.
     */
    private void showInProgress() {
        txtTermsAndConditions.setVisibility(View.GONE);
        txtTitle.setVisibility(View.VISIBLE);
        txtDescription.setVisibility(View.VISIBLE);
        txtUsername.setVisibility(View.GONE);

        btnConfirm.setVisibility(View.GONE);

        txtDescription.setText(R.string.shahid_inprogress_desc);
        setTextViewHTML(txtTitle, String.format(getString(R.string.shahid_inprogress_title), getString(R.string.shahid_inprogress)), null);
    }

    private void showActive() {
        txtTermsAndConditions.setVisibility(View.GONE);
        txtTitle.setVisibility(View.VISIBLE);
        txtDescription.setVisibility(View.VISIBLE);
        txtUsername.setVisibility(View.GONE);

        setTextViewHTML(txtTitle, String.format(getString(R.string.shahid_alreadyactive_title), getString(R.string.shahid_alreadyactive)), null);
        // The expiry value from the status object is placed into the resource's format
        // placeholder.
        txtDescription.setText(String.format(getString(R.string.shahid_alreadyactive_expiry), shahidStatusObject.shahidExpiry));

        btnConfirm.setVisibility(View.VISIBLE);
        btnConfirm.setText(getString(R.string.shahid_login));
        btnConfirm.setOnClickListener(clickListenerLogin);
    }

    /**
     * Broadband activation first asks for an e-mail in a sheet, prefilled with the status object's
     * e-mail. The e-mail the user confirms is passed with this line to the inherited requestOtp.
     */
    private void activateBBLineShahid() {
        (new SheetShahidBBEmail(this))
                .display(shahidStatusObject.email, email -> ActivityShahidStatus.this.requestOtp(lineNumber, email));
    }
    //endregion

    //region METHOD - LISTENERS
    private void onLoginToShahidClicked() {
        // The screen finishes first, and the Shahid link opens through the handler 500 ms later.
        finish();

        handler.postDelayed(() -> openExternal(shahidStatusObject.shahidLink), 500L);
    }

    /**
     * Upgrade asks for a mobile number in a sheet, prefilled from the status object. The confirmed
     * number goes to upgradeLineToShahid together with this line and the stored state and package.
     */
    private void onUpgradeToShahidClicked() {
        (new SheetShahidBBMobile(this)).
                display(shahidStatusObject.mobile, mobile -> upgradeLineToShahid(mobile, lineNumber, shahidState, servicePackage));
    }

    private void onActivateShahidClicked() {
        // Broadband lines go through the e-mail and OTP path. Other lines are activated directly
        // with the stored state, package and Shahid link.
        if (servicePackage.equals(ServicePackage.BB))
            activateBBLineShahid();
        else {
            activateVoiceLineShahid(lineNumber, shahidState, servicePackage, shahidStatusObject.shahidLink);
        }
    }

    private void onTermsAndconditionsClicked() {
        // Opens the terms link from the last loaded status object.
        openExternal(shahidStatusObject.termsLink);
    }
    //endregion
}
