/*
 * Confirms a successful roaming pay-as-you-go change. The description shows the MESSAGE extra, or
 * a default text when it is missing or empty. Every exit goes through goBackHomeAndRefresh: the OK
 * button, system back, toolbar back and goBack. So the caller always gets the GOBACKHOMEANDREFRESH
 * flag set to 1.
 */
package com.selnenia.vivabahrain.feature.roamingpayg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;

import java.util.Objects;

public class ActivityRoamingPaygSuccess extends ActionBarActivityBase {

    // Click Listeners
    private final View.OnClickListener clickListenerHome = view -> onHomeClicked();

    @Override
    protected int getContentView() {
        return R.layout.activity_roamingpayg_success;
    }

    @Override
    protected void onCreate() {
        // Components
        Button buttonOk = findViewById(R.id.btnOk);

        // Set UI
        ((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.roamingpayg_success_title));
        buttonOk.setText(R.string.roamingpayg_home);

        // Wire Components to Listeners
        buttonOk.setOnClickListener(clickListenerHome);

        // Description
        String defaultDescription = getString(R.string.roamingpayg_success_description);
        // A null or zero-length MESSAGE uses the default description.
        String description = (getIntent() != null && getIntent().getStringExtra("MESSAGE") != null && Objects.requireNonNull(getIntent().getStringExtra("MESSAGE")).length() > 0)
                ? getIntent().getStringExtra("MESSAGE")
                : defaultDescription;
        ((TextView) findViewById(R.id.txtDescription)).setText(description);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected boolean onToolbarBackPressed() {
        // Returns the refresh flag and then true, marking the toolbar back as handled.
        goBackHomeAndRefresh();
        return true;
    }

    @Override
    public void goBack() {
        goBackHomeAndRefresh();
    }

    @Override
    public void onBackPressed() {
        // System back does not simply pop the screen; it returns the refresh flag like every other
        // exit.
        goBackHomeAndRefresh();
    }

    @Override
    public void goBackHomeAndRefresh() {
        // Define Result
        Intent intent = new Intent();
        intent.putExtra("GOBACKHOMEANDREFRESH", 1);

        // Finish with result
        finishWithIntent(intent);
    }

    private void onHomeClicked() {
        goBackHomeAndRefresh();
    }
}
