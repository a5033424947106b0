/*
 * Shows a renewal error screen whose title and description come from the ERROR_TITLE and
 * ERROR_DESC intent extras, with generic strings used for whichever extra is missing. The Home
 * button returns a result carrying GOBACKHOMEANDREFRESH=1, while the toolbar back, goBack and the
 * system back all just finish without one.
 */
package com.selnenia.vivabahrain.feature.planupgrade;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;

public class ActivityPlanRenewalFailed extends ActionBarActivityBase {


    @Override
    protected int getContentView() {
        return R.layout.activity_plan_change_error;
    }


    @Override
    protected void onCreate() {
        setSupportActionBar(findViewById(R.id.toolbar));
        setToolbarTitle(R.string.planrenewal);
        if (getSupportActionBar() != null){
            // The up arrow is turned off, so the only ways out are the Home button and the back
            // paths below.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        findViewById(R.id.btnHome).setOnClickListener(clickListenerHome);

        String title;
        // The check is hasExtra, so the fallback applies only when the extra is absent, not when
        // the intent is missing only the description.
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
        // Finishing without a result intent leaves the caller's result handling to treat this as a
        // plain dismissal.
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
        // The value must be exactly 1, because a reader using getIntExtra with a default of 0
        // treats anything else as no flag.
        result.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(result);
    }

}
