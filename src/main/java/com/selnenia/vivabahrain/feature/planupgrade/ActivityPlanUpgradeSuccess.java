/*
 * Shows the upgrade success screen that ActivityPlanUpgrade opens with request 2087, and funnels
 * every exit into goBackHomeAndRefresh: the Home button, the toolbar back, goBack and the system
 * back. That method records a Segment "PU - Home" event and finishes with GOBACKHOMEANDREFRESH=1,
 * so ActivityPlanUpgrade always finishes and forwards the flag.
 */
package com.selnenia.vivabahrain.feature.planupgrade;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.segment.analytics.Analytics;

public class ActivityPlanUpgradeSuccess  extends ActionBarActivityBase {


    @Override
    protected int getContentView() {
        return R.layout.activity_plan_change_success;
    }


    @Override
    protected void onCreate() {
        setSupportActionBar(findViewById(R.id.toolbar));
        setToolbarTitle(R.string.planupgrade);
        if (getSupportActionBar() != null){
            // No up arrow is shown, since every exit already leads to the same home-and-refresh
            // result.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        findViewById(R.id.btnHome).setOnClickListener(clickListenerHome);
    }

    private final View.OnClickListener clickListenerHome = view -> goBackHomeAndRefresh();


    @Override
    protected void onRestoreState(Bundle savedInstanceState) { }

    @Override
    protected void onSaveState(Bundle outState) { }


    @Override
    protected boolean onToolbarBackPressed() {
        goBackHomeAndRefresh();
        return true;
    }

    @Override
    public void goBack() {
        goBackHomeAndRefresh();
    }

    @Override
    public void onBackPressed() {
        goBackHomeAndRefresh();
    }


    @Override
    public void goBackHomeAndRefresh() {
        // The event is tracked before finishing, so each exit counts exactly once.
        Analytics.with(this).track("PU - Home");
        Intent result = new Intent();
        result.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(result);
    }

}
