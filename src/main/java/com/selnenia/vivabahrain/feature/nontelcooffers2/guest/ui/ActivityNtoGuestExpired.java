/*
 * Shows a trial-expired screen with two choices and reports the choice to its caller as a result
 * extra. GET_PLAN=1 comes from the first button or from the sheet's new-plan option, and
 * ALREADY_HAVE_PLAN=1 comes from the sheet's other option. The up button is hidden.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.guest.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;

public class ActivityNtoGuestExpired extends ActionBarActivityBase {

    @Override
    protected int getContentView() { return R.layout.activity_nto_guest_expired; }

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.color_bg_settings, false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle("");
        changeStatusBarColor(R.color.colorwhite, false);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        initialize();
    }

    @Override
    protected void onSaveState(Bundle outState) { }
    @Override
    protected void onRestoreState(Bundle savedInstanceState) { }

    /**
     * Finishes with no result Intent, so the caller sees neither extra.
     */
    @Override
    public void goBack() { finish(); }
    @Override
    public void onBackPressed() { super.onBackPressed(); }

    // --- initialize ---
    private void initialize() {
        findViewById(R.id.btn1).setOnClickListener(clickListenerGetPlan);
        findViewById(R.id.btn2).setOnClickListener(clickListenerAlreadyHavePlan);

        TextView txtDesc = findViewById(R.id.txDesc);
        TextView txtMessage = findViewById(R.id.txtMessage);

        SpannableString spannableDesc = new SpannableString(getString(R.string.nto_guest_expired_desc));
        // Each text is built from a full string resource plus a second resource naming the part
        // that getFormattedSpannableWithBold emphasises in colorPrimary.
        txtDesc.setText(getFormattedSpannableWithBold(spannableDesc, getString(R.string.nto_guest_expired_desc_bold), R.color.colorPrimary));

        SpannableString spannableMessage = new SpannableString(getString(R.string.nto_guest_expired_message));
        txtMessage.setText(getFormattedSpannableWithBold(spannableMessage, getString(R.string.nto_guest_expired_message_bold), R.color.colorPrimary));
    }

    private void onGetPlan() {
        Intent intent = new Intent();
        intent.putExtra("GET_PLAN", 1);
        // The caller tells the two outcomes apart only by which extra key is set to 1.
        finishWithIntent(intent);
    }

    private void onAlreadyHavePlan() {
        // A new sheet is created on each tap. Its new-plan option reuses onGetPlan, so both paths
        // return the same GET_PLAN result.
        SheetNtoGuestAlreadyHavePlan sheetNtoGuestAlreadyHavePlan = new SheetNtoGuestAlreadyHavePlan(this);
        sheetNtoGuestAlreadyHavePlan.display(new SheetNtoGuestAlreadyHavePlan.ISheetNtoGuestAlreadyHavePlan() {
            @Override
            public void onNewPlan() {
                onGetPlan();
            }

            @Override
            public void onSwitchToStc() {
                // Switching returns ALREADY_HAVE_PLAN=1 instead, after the sheet has already
                // dismissed itself.
                Intent intent = new Intent();
                intent.putExtra("ALREADY_HAVE_PLAN", 1);
                finishWithIntent(intent);
            }
        });
    }

    // --- click listener ---
    private final View.OnClickListener clickListenerGetPlan = v -> onGetPlan();
    private final View.OnClickListener clickListenerAlreadyHavePlan = v -> onAlreadyHavePlan();
}
