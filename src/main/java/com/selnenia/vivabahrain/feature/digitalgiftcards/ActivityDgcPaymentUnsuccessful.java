/*
 * Shows a payment failure screen. It can take a subtitle from the launching intent, and it records
 * a "Payment_Failure" analytics event when set up. The two buttons leave in different ways. Retry
 * tracks a click event and finishes without a result intent. Home finishes with a result intent
 * carrying GOBACKHOMEANDREFRESH=1, so the caller can tell the two exits apart.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.HashMap;

public class ActivityDgcPaymentUnsuccessful extends ActionBarActivityBase {

    /**
     * Listeners are held as fields so each is built once per instance; they only forward to the
     * private handlers below.
     */
    private final View.OnClickListener clickListenerRetry = view -> onRetry();
    private final View.OnClickListener clickListenerHome = view -> onHome();

    @Override
    protected void onCreate() {
        final Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.dgc);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        // PARAMS takes priority over ERROR: when PARAMS is present, ERROR is never read, even if
        // PARAMS lacks a usable statusDescription.
        if (getIntent() != null) {
            if (getIntent().hasExtra("PARAMS")) {
                HashMap<String, Object> params = (HashMap<String, Object>) getIntent().getSerializableExtra("PARAMS");
                // The subtitle is replaced only by a non-empty string. For example,
                // statusDescription "" has length 0, so the layout's default subtitle stays.
                if(params.containsKey("statusDescription") && params.get("statusDescription") != null && ((String) params.get("statusDescription")).length() > 0) {
                    TextView txtSubTitle = findViewById(R.id.txtSubTitle);
                    txtSubTitle.setText((String) params.get("statusDescription"));
                }
            } else if(getIntent().hasExtra("ERROR") && getIntent().getStringExtra("ERROR") != null && getIntent().getStringExtra("ERROR").length() > 0) {
                TextView txtSubTitle = findViewById(R.id.txtSubTitle);
                txtSubTitle.setText(getIntent().getStringExtra("ERROR"));
            }
        }

        findViewById(R.id.btnRetry).setOnClickListener(this.clickListenerRetry);
        findViewById(R.id.btnHome).setOnClickListener(this.clickListenerHome);

        // Tracked each time this setup hook runs, after the buttons are wired.
        Analytics.with(this).track("Payment_Failure");
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_dgc_payment_unsuccessful;
    }



    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle inState) {

    }

    @Override
    protected void onResume() {
        boolean randomTokenCreated = created;

        // Once the activity is resumed, allow super class to perform logic
        super.onResume();
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("GOBACKHOMEANDREFRESH", 1);
        // The caller gets GOBACKHOMEANDREFRESH=1 here, unlike the retry path, which sets no result
        // intent.
        finishWithIntent(returnIntent);
    }

    private void goBackAndRefresh() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("REFRESH", 1);
        finishWithIntent(returnIntent);
    }

    private void onRetry() {

        Analytics.with(this).track("PAR - Retry Payment Clicked", new Properties().putValue("Event name", "button click"));
        // Plain finish() sets no result intent, so none of the extras used by the home path reach
        // the caller.
        finish();
    }

    private void onHome() {
        goBackHomeAndRefresh();
    }
}
