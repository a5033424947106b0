/*
 * Error screen used when SIM code validation on the tutorial screen returns an error, offering a
 * retry and a close. It keeps ActivityEkyc2Error's initialize, then adds a retry button, points
 * the close icon at the inherited go-back listener, sets a white status bar and hides the
 * toolbar's up arrow. Retry finishes with an intent carrying RETRY set to 1 for the screen that
 * launched it.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.activatesim;

import android.content.Intent;
import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2Error;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivityActivateSimError extends ActivityEkyc2Error {

    private final OnSingleClickListener clickListenerRetry = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onRetry();
        }
    };

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.actsim_simtype_barcode_error_title;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_actsim_barcode_error;
    }

    @Override
    protected void onPostCreate() {
        initialize();
    }

    @Override
    protected void initialize() {
        // Calling super first keeps the parent's own view setup, which the lines below then
        // extend.
        super.initialize();

        findViewById(R.id.btnRetry).setOnClickListener(clickListenerRetry);
        findViewById(R.id.ivClose).setOnClickListener(clickListenerGoback);

        changeStatusBarColor(R.color.colorwhite, false);

        // The action bar may be absent, so it is checked before the up arrow is turned off.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    private void onRetry() {
        Intent intent = new Intent();
        // The launcher reads this extra with getIntExtra("RETRY", 0), so 1 marks a retry request
        // and 0 the default.
        intent.putExtra("RETRY", 1);

        finishWithIntent(intent);
    }
}
