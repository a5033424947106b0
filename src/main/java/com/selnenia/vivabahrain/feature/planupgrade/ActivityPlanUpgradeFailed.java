/*
 * Shows the upgrade error screen that ActivityPlanUpgrade opens with request 2086 after a failed
 * submit. The ERROR_TITLE and ERROR_DESC extras fill the title and description, and generic
 * strings replace any extra that is missing. The Home button returns GOBACKHOMEANDREFRESH=1, which
 * ActivityPlanUpgrade forwards to its own caller by finishing; the back paths just finish, and
 * that result goes to ActivityPlanUpgrade's base class.
 */
package com.selnenia.vivabahrain.feature.planupgrade;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;

public class ActivityPlanUpgradeFailed extends ActionBarActivityBase {


    @Override
    protected int getContentView() {
        return R.layout.activity_plan_change_error;
    }


    @Override
    protected void onCreate() {
        setSupportActionBar(findViewById(R.id.toolbar));
        setToolbarTitle(R.string.planupgrade);
        if (getSupportActionBar() != null){
            // The up arrow is turned off, so the only ways out are the Home button and the back
            // paths below.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        findViewById(R.id.btnHome).setOnClickListener(clickListenerHome);

        String title;
        // ActivityPlanUpgrade leaves this extra out when the failure carries no API error, which
        // is the case that shows err_oops.
        if (getIntent() != null && getIntent().hasExtra("ERROR_TITLE")) {
            title = getIntent().getStringExtra("ERROR_TITLE");
        } else {
            title = getString(R.string.err_oops);
        }
        ((TextView)findViewById(R.id.txtErrorTitle)).setText(title);

        String desc;
        if (getIntent() != null && getIntent().hasExtra("ERROR_DESC")) {
            desc = getIntent().getStringExtra("ERROR_DESC");
        } else {
            desc = getString(R.string.err_generic);
        }
        ((TextView)findViewById(R.id.txtErrorDescription)).setText(desc);
    }


    private final View.OnClickListener clickListenerHome = view -> goBackHomeAndRefresh();


    @Override
    protected void onRestoreState(Bundle savedInstanceState) { }

    @Override
    protected void onSaveState(Bundle outState) { }


    @Override
    protected boolean onToolbarBackPressed() {
        // Finishing without data, rather than sending RETRY, means ActivityPlanUpgrade passes the
        // result to its base class.
        finish();
        return true;
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    @Override
    public void goBackHomeAndRefresh() {
        Intent result = new Intent();
        // ActivityPlanUpgrade checks this extra for exactly 1, with a default of 0 when it is
        // absent.
        result.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(result);
    }

}
