/*
 * Shows a roaming pay-as-you-go failure, taking its title and message from the ERROR_TITLE and
 * ERROR extras. Either one falls back to a built-in string when it is absent or empty. Try again
 * simply closes the screen. Back navigation finishes with an empty result intent, while
 * goBackHomeAndRefresh adds the GOBACKHOMEANDREFRESH flag for the caller.
 */
package com.selnenia.vivabahrain.feature.roamingpayg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;

import java.util.Objects;

public class ActivityRoamingPaygError extends ActionBarActivityBase {

    // Click Listeners
    private final View.OnClickListener clickListenerTryAgain = v -> onTryAgain();

    @Override
    protected void onCreate() {
        // Extras
        String title = (getIntent() != null && getIntent().getStringExtra("ERROR_TITLE") != null && Objects.requireNonNull(getIntent().getStringExtra("ERROR_TITLE")).length() > 0)
                ? getIntent().getStringExtra("ERROR_TITLE")
                : getString(R.string.roamingpayg_error_title);
        // Same rule as the title: a null or zero-length ERROR uses the generic error text.
        String description = (getIntent() != null && getIntent().getStringExtra("ERROR") != null && Objects.requireNonNull(getIntent().getStringExtra("ERROR")).length() > 0)
                ? getIntent().getStringExtra("ERROR")
                : getString(R.string.err_generic);

        // Setup UI
        ((TextView) findViewById(R.id.txtTitle)).setText(title);
        ((TextView) findViewById(R.id.txtSubTitle)).setText(description);

        // Component(s) to Listeners
        findViewById(R.id.btnTryAgain).setOnClickListener(clickListenerTryAgain);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected int getContentView() {
        return R.layout.activity_roamingpayg_error;
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void goBackHomeAndRefresh() {
        // Define Result
        Intent intent = new Intent();
        // Only this exit puts GOBACKHOMEANDREFRESH in the result. The toolbar back, goBack and
        // system back paths all send an intent with no extras.
        intent.putExtra("GOBACKHOMEANDREFRESH", 1);

        // Finish with result
        finishWithIntent(intent);
    }

    /**
     * Finishes with an empty result, then returns true to mark the toolbar back as handled.
     */
    @Override
    protected boolean onToolbarBackPressed() {
        // Define Result
        Intent intent = new Intent();

        // Finish with result
        finishWithIntent(intent);

        // Consume event
        return true;
    }

    @Override
    public void goBack() {
        // Define Result
        Intent intent = new Intent();

        // Finish with result
        finishWithIntent(intent);
    }

    /**
     * System back ends the same way as goBack, with an empty result intent, and does not call
     * super.
     */
    @Override
    public void onBackPressed() {
        // Define Result
        Intent intent = new Intent();

        // Finish with result
        finishWithIntent(intent);
    }

    private void onTryAgain() {
        // A plain finish that bypasses finishWithIntent, so no result intent is supplied on this
        // path.
        finish();
    }
}
