/*
 * Asks the user to allow location access. The enable action finishes at once when permission is
 * already held and requests it otherwise. The permission callback finishes only when permission is
 * now held, so a refusal keeps the screen open. The close icon, the not-interested text and both
 * back paths all finish the activity.
 */
package com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.lib.LocationHelper;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivityMsNTOLocationEnable extends ActionBarActivityBase {
    private LocationHelper locationHelper;
    private final OnSingleClickListener clickListenerNotInterested = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            finish();
        }
    };

    private final OnSingleClickListener clickListenerEnableLocation = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            enableLocation();
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_ms_nto_location_enable;
    }

    /**
     * Progress display does nothing here, and hideProgress always returns true.
     */
    @Override
    public void displayProgress() {
    }

    @Override
    public boolean hideProgress() {
        return true;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Rechecks permissions through the helper instead of reading grantResults.
        if (locationHelper.hasPermissions())
            finish();
    }

    @Override
    public void onBackPressed() {
        onDone();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        onDone();
        return true;
    }

    @Override
    public void goBack() {
        onDone();
    }

    @Override
    protected void onCreate() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle("");
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // The status bar is white, and the toolbar has an empty title and no up arrow.
        changeStatusBarColor(R.color.colorwhite, false);

        // The helper is created before the listeners are wired, so the enable click and the
        // permission callback find it set.
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        locationHelper = new LocationHelper(this);
    }

    private void initialize() {
        findViewById(R.id.viewEnable).setOnClickListener(clickListenerEnableLocation);
        findViewById(R.id.txtNotInterested).setOnClickListener(clickListenerNotInterested);
        // The close icon and the not-interested text share one listener, which just finishes.
        findViewById(R.id.ivClose).setOnClickListener(clickListenerNotInterested);
    }

    /* FUNCTIONS */

    private void onDone() {
        finish();
    }

    /* FUNCTIONS - enable location */

    private void enableLocation() {
        if (locationHelper.hasPermissions())
            finish();
        else
            locationHelper.requestPermissions(this);
    }
}
