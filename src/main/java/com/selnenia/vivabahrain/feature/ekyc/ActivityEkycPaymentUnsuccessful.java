/*
 * Shows the failed-payment screen of the eKYC flow, with a subtitle taken from the launching
 * intent and two buttons. The subtitle comes from the "statusDescription" entry of a serialized
 * "PARAMS" map when that extra exists, and otherwise from an "ERROR" string extra. When the chosen
 * source is absent or empty, the layout's own text stays. Retry records an analytics event and
 * finishes plainly, while Home finishes through finishWithIntent with "HALT" set to 1, so the two
 * exits can be told apart.
 */
package com.selnenia.vivabahrain.feature.ekyc;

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

public class ActivityEkycPaymentUnsuccessful extends ActionBarActivityBase {

    private final View.OnClickListener clickListenerHome = view -> onHome();
    private final View.OnClickListener clickListenerRetry = view -> onRetry();

    @Override
    protected void onCreate() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.ekyc_placeorder);
        // The back icon is applied only when a support action bar was installed; the toolbar title
        // is set either way.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        if (this.getIntent() != null) {
            // A "PARAMS" extra wins outright: "ERROR" is not consulted even when statusDescription
            // turns out missing or empty.
            if (this.getIntent().hasExtra("PARAMS")) {
                final HashMap<String, Object> map = (HashMap) this.getIntent().getSerializableExtra("PARAMS");
                // statusDescription must hold a String, since the value is cast without a type
                // check.
                if (map != null && map.containsKey("statusDescription") && (map.get("statusDescription") != null) && ((String) map.get("statusDescription")).length() > 0) {
                    ((TextView) findViewById(R.id.txtSubTitle)).setText((String) map.get("statusDescription"));
                }
            } else if (this.getIntent().hasExtra("ERROR") && this.getIntent().getStringExtra("ERROR") != null && this.getIntent().getStringExtra("ERROR").length() > 0) {
                ((TextView) findViewById(R.id.txtSubTitle)).setText(this.getIntent().getStringExtra("ERROR"));
            }
        }

        this.findViewById(R.id.btnRetry).setOnClickListener(clickListenerRetry);
        this.findViewById(R.id.btnHome).setOnClickListener(clickListenerHome);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc_payment_unsuccessful;
    }

    @Override
    protected void onSaveState(final Bundle outState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void goBack() {
        finish();
    }

    private void onRetry() {

        Analytics.with(this).track("EKYC - Retry Payment Clicked", new Properties().putValue("Event name", "button click"));
        this.finish();
    }

    private void onHome() {
        Intent intent = new Intent();
        intent.putExtra("HALT", 1);
        this.finishWithIntent(intent);
    }
}
