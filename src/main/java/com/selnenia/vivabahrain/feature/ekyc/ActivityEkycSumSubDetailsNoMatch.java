/*
 * Shows a screen with a single Go Back button. That button, the toolbar back arrow and the system
 * back key all route to goBack, which finishes through finishWithIntent with an empty intent,
 * while goBackHomeAndRefresh finishes with "GOBACKHOMEANDREFRESH" set to 1.
 */
package com.selnenia.vivabahrain.feature.ekyc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;

public class ActivityEkycSumSubDetailsNoMatch extends ActionBarActivityBase {

    private final View.OnClickListener clickListenerRetry = view -> goBack();

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc_sumsubdetailsnomatch;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.ekyc_placeorder);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Unlike the null-guarded call above, the icon is set unconditionally, so the layout must
        // provide R.id.toolbar.
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        this.findViewById(R.id.btnGoBack).setOnClickListener(this.clickListenerRetry);
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(final Bundle outState) {
    }

    @Override
    public void goBack() {
        this.finishWithIntent(new Intent());
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back handling is fully replaced by goBack.
        goBack();
        return;
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent intent = new Intent();
        intent.putExtra("GOBACKHOMEANDREFRESH", 1);
        this.finishWithIntent(intent);
    }
}
