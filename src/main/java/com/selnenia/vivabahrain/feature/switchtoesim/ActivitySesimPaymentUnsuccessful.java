/*
 * Failure screen for the switch-to-eSIM payment. Its subtitle can be replaced by a non-empty
 * "statusDescription" from the "PARAMS" map extra, or, when that extra is absent, by a non-empty
 * "ERROR" string extra. Retry finishes back to the caller, and Home finishes with a
 * GOHOMEANDREFRESH result. Nothing is saved across recreation.
 */
package com.selnenia.vivabahrain.feature.switchtoesim;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

import java.util.HashMap;
import java.util.Objects;

public class ActivitySesimPaymentUnsuccessful extends ActionBarActivityBase {

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.colorwhite, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getString(R.string.mysims_switch_to_esim), true);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        if (getIntent() != null) {
            // When PARAMS is present, ERROR is never consulted, even if statusDescription is
            // missing or empty.
            if (getIntent().hasExtra("PARAMS")) {
                HashMap<String, String> params = (HashMap<String, String>) getIntent().getSerializableExtra("PARAMS");
                if (params != null) {
                    if (params.containsKey("statusDescription") && params.get("statusDescription") != null &&
                            !Objects.requireNonNull(params.get("statusDescription")).isEmpty()) {
                        ((TextView) findViewById(R.id.txtSubTitle)).setText(params.get("statusDescription"));
                    }
                }
            } else if (getIntent().hasExtra("ERROR")) {
                if (getIntent().getStringExtra("ERROR") != null &&
                        !Objects.requireNonNull(getIntent().getStringExtra("ERROR")).isEmpty()) {
                    ((TextView) findViewById(R.id.txtSubTitle)).setText(getIntent().getStringExtra("ERROR"));
                }
            }
        }

        initialize();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_sesim_payment_unsuccessful;
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // do nothing
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent intent = new Intent();
        // A value of 1 under GOHOMEANDREFRESH tells the calling screen, through its activity
        // result, to go home and refresh.
        intent.putExtra("GOHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }

    private void initialize() {
        findViewById(R.id.btnRetry).setOnClickListener(clickListenerRetry);
        findViewById(R.id.btnHome).setOnClickListener(clickListenerHome);
    }

    private final OnSingleClickListener clickListenerRetry = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onRetry();
        }
    };

    private void onRetry() {
        // Retry only finishes this screen; the payment is retried from whichever screen started
        // it.
        goBack();
    }

    private final OnSingleClickListener clickListenerHome = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onHome();
        }
    };

    private void onHome() {
        goBackHomeAndRefresh();
    }
}
