/*
 * Hosts the recharge fragment, passes it the line and payment flags from the launching intent, and
 * asks the digital engagement controller for popups and spin-to-win offers tied to the recharge
 * screen. Results come back through the IDigitalEngagementListener callbacks, which toggle a
 * loading overlay and show at most one page-load popup or spin. Hardware back can show one cached
 * exit spin before the activity finishes.
 */
package com.selnenia.vivabahrain.feature.recharge;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.feature.engagementfw.controller.ControllerDigitalEngagement;
import com.selnenia.vivabahrain.feature.engagementfw.controller.ControllerDigitalEngagement.IDigitalEngagementListener;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementData;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementPopup;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementSpin;
import com.selnenia.vivabahrain.feature.engagementfw.ui.SheetPopup;
import com.selnenia.vivabahrain.feature.recharge.fragment.FragmentRecharge;

import java.util.ArrayList;

public class ActivityRecharge extends ActionBarActivityBase implements IDigitalEngagementListener {

    private FragmentRecharge fragmentRecharge;
    /**
     * Both flags default to false and are overwritten only when the matching extra is present;
     * brasaFen is read from the STC_PAY extra.
     */
    private boolean benefitPay = false;
    private boolean brasaFen = false;

    //REGION OVERRIDES
    @Override
    protected int getContentView() {
        return R.layout.activity_recharge;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }
        setToolbarTitle(R.string.recharge_title, true);

        fragmentRecharge = (FragmentRecharge) getSupportFragmentManager().findFragmentById(R.id.fragmentRecharge);
        // Without the fragment the method returns early, so the extras are not read and the
        // engagement check is never started.
        if (fragmentRecharge == null) {
            return;
        }
        if (getIntent() != null && getIntent().hasExtra("BENEFIT_PAY")) {
            benefitPay = getIntent().getBooleanExtra("BENEFIT_PAY", false);
        }
        if (getIntent() != null && getIntent().hasExtra("STC_PAY")) {
            brasaFen = getIntent().getBooleanExtra("STC_PAY", false);
        }
        // With a LINE extra the fragment is updated for that parcelled line; otherwise the
        // overload without a line is used, with the same two flags.
        if (getIntent() != null && getIntent().hasExtra("LINE")) {
            StcLine line = getIntent().getParcelableExtra("LINE");
            fragmentRecharge.update(line, benefitPay, brasaFen);
        } else {
            fragmentRecharge.update(benefitPay, brasaFen);
        }

        // Passes this activity as the listener, so the loading and completion callbacks below
        // receive the results for the RECHARGE screen.
        checkDigitalEngagement(DataAccess.getInstance().getCurrentProfile().getUsername(), EngagementData.Screen.RECHARGE, null, -1, ActivityRecharge.this);
    }

    @Override
    protected void onResume() {
        // The fragment is refreshed only when the inherited created flag is false, and before
        // super.onResume runs.
        if (!created) {
            fragmentRecharge.refreshIfNeeded(false);
        }
        super.onResume();
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle state) {

    }
    //ENDREGION

    //REGION INTERFACE
    private boolean exitSpinToWinDisplay = true;

    @Override
    public void goBack() {
        // Only the first back press looks for a cached exit spin; the flag is cleared either way,
        // so a second press after the spin is shown finishes the activity.
        if (exitSpinToWinDisplay) {
            exitSpinToWinDisplay = false;
            EngagementSpin spin = ControllerDigitalEngagement.getInstance().getCashedScreenExitSpin(DataAccess.getInstance().getCurrentProfile().getUsername(), EngagementData.Screen.RECHARGE);
            if (spin != null) {
                displaySpinToWin(spin ,DataAccess.getInstance().getCurrentProfile().getUsername());
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected boolean onToolbarBackPressed() {
        // The toolbar arrow finishes directly, skipping the exit spin check that hardware back
        // goes through.
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void goBackHomeAndRefresh() {
        super.goBackHomeAndRefresh();
    }
    //ENDREGION

    //ENGAGEMENT MODULE INTERFACE
    @Override
    public void onDigitalEngagementLoading() {
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);

    }

    @Override
    public void onDigitalEngagementLoadingComplete(ArrayList<EngagementPopup> popups, ArrayList<EngagementSpin> spins) {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

        // Popups take priority: the first page-load popup is shown and the method returns, so no
        // spin is shown in that pass. A popup not marked appear-always is removed from the current
        // user's stored popups once displayed.
        for (EngagementPopup popup : popups) {
            if (popup.isPageLoad()) {
                SheetPopup sheetPopup = new SheetPopup(this);
                sheetPopup.display(popup);
                if (!popup.isAppearAlways()) {
                    DataAccess.getInstance().removeEngagementPopup(DataAccess.getInstance().getCurrentProfile().getUsername(), popup);
                }
                return;
            }
        }

        // Reached only when no popup had page-load set; at most the first page-load spin is
        // displayed.
        for (EngagementSpin spin : spins) {
            if (spin.isPageLoad()) {
                displaySpinToWin(spin ,DataAccess.getInstance().getCurrentProfile().getUsername());
                break;
            }
        }
    }
}
