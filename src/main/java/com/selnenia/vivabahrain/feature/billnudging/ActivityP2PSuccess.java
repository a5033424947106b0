/*
 * Shows the success screen after a switch, reusing the base nudge-success screen with its own
 * layout. initialize fills the inherited plan, offer-text and plan-title fields from the intent.
 * It ends at home with a refresh, whether the user taps toolbar back or calls goBack.
 */
package com.selnenia.vivabahrain.feature.billnudging;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlan;

public class ActivityP2PSuccess extends ActivityAccountSummaryNudgeSuccess {
    @Override
    protected int getContentView() {
        return R.layout.activity_bn_p2p_success;
    }

    @Override
    public void goBack() {
        goBackHomeAndRefresh();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBackHomeAndRefresh();
        return true;
    }

    @Override
    protected void initialize() {
        // Without the NudgePlan extra the screen finishes at once, and the inherited fields are
        // never filled.
        if (getIntent()!= null && getIntent().hasExtra("NudgePlan")) {
            changeStatusBarColor(R.color.colorwhite, false);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setToolbarTitle(getString(R.string.generic_empty), true);

            plan = (NudgePlan) getIntent().getParcelableExtra("NudgePlan");
            offerText = getIntent().getStringExtra("OFFER_TEXT");
            planTitle = getIntent().getStringExtra("PLAN_TITLE");

            findViewById(R.id.ivClose).setOnClickListener(clickListenerClose);
        } else {
            finish();
        }
    }

    /**
     * The empty body swallows the system back press. The screen is left only through the close
     * view or the toolbar back.
     */
    @Override
    public void onBackPressed() {
    }
}
