/*
 * Shows the screen for a failed payment. It fills the subtitle from the launching intent's PARAMS
 * map or its ERROR string, then wires two buttons. Retry records an analytics event and finishes
 * with a result intent that carries RETRY_PAYMENT=1. Home hands off to haltOrder from the base
 * class, and back simply finishes.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.HashMap;
import java.util.Objects;

public class ActivityEkyc2PaymentUnsuccessful extends Ekyc2ActivityBase {
    private final OnSingleClickListener clickListenerRetry = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onRetry();
        }
    };
    private final OnSingleClickListener clickListenerHome = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onHome();
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc2_payment_unsuccessful;
    }

    @Override
    protected void onPostCreate() {
        // PARAMS takes precedence over ERROR: when PARAMS is present, ERROR is never read, even if
        // the map has no usable statusDescription. In either branch, a missing, null or empty text
        // leaves the layout's default subtitle in place.
        if (getIntent() != null) {
            if (getIntent().hasExtra("PARAMS")) {
                // The extra is cast unchecked to a String-to-String map. The three-part test below
                // rejects a missing key, a null value and an empty string before anything reaches
                // the TextView.
                @SuppressWarnings("unchecked")
                HashMap<String, String> map = (HashMap<String, String>) getIntent()
                        .getSerializableExtra("PARAMS");
                if (map != null && map.containsKey("statusDescription") &&
                        map.get("statusDescription") != null &&
                        Objects.requireNonNull(map.get("statusDescription")).length() > 0) {
                    TextView txtSubTitle = findViewById(R.id.txtSubTitle);
                    txtSubTitle.setText(map.get("statusDescription"));
                }
            } else if (getIntent().hasExtra("ERROR")) {
                if (getIntent().getStringExtra("ERROR") != null &&
                        Objects.requireNonNull(getIntent().getStringExtra("ERROR")).length() > 0) {
                    TextView txtSubTitle = findViewById(R.id.txtSubTitle);
                    txtSubTitle.setText(getIntent().getStringExtra("ERROR"));
                }
            }
        }

        // The buttons are wired after the subtitle branches, so they get their listeners whichever
        // extra was present or even when the intent is null.
        initialize();
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.eoa_err_payment_title;
    }

    private void initialize() {
        findViewById(R.id.btnRetry).setOnClickListener(clickListenerRetry);
        findViewById(R.id.btnHome).setOnClickListener(clickListenerHome);
    }

    @Override
    public void goBack() {
        finish();
    }

    private void onRetry() {
        Properties properties = new Properties().putValue("Event name", "button click");
        Analytics.with(this).track("EKYC - Retry Payment Clicked", properties);

        // The caller gets RETRY_PAYMENT set to 1 as the only extra in the result data, passed
        // through the base class's finishWithIntent.
        Intent intent = new Intent();
        intent.putExtra("RETRY_PAYMENT", 1);
        this.finishWithIntent(intent);
    }

    private void onHome() {
        haltOrder();
    }

    @Override
    protected boolean requireEkycData() {
        return false;
    }

    /**
     * Both step values are -1 here, whereas the SIM type and SIM card type screens report steps 1
     * and 3.
     */
    @Override
    protected int getCurrentStep() {
        return -1;
    }

    @Override
    protected int getStepsSize() {
        return -1;
    }
}
