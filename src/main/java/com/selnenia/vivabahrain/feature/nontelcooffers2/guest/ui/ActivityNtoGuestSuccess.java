/*
 * Shows a success screen that closes itself after 2000 ms, returning SUCCESS=1 to its caller. The
 * timerStop flag makes goBack act only once. A back press before the delay ends closes the screen
 * early, and the later delayed call then does nothing.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.guest.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;

public class ActivityNtoGuestSuccess extends ActionBarActivityBase {
    private boolean timerStop = false;

    @Override
    protected int getContentView() { return R.layout.activity_nto_guest_success; }

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.color_bg_settings, false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle("");
        changeStatusBarColor(R.color.colorwhite, false);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        initialize();
    }

    @Override
    protected void onSaveState(Bundle outState) { }
    @Override
    protected void onRestoreState(Bundle savedInstanceState) { }

    @Override
    public void goBack() {
        // timerStop is true only between initialize() and the first goBack(), so the result is
        // sent at most once.
        if (timerStop) {
            timerStop = false;
            Intent intent = new Intent();
            intent.putExtra("SUCCESS", 1);
            finishWithIntent(intent);
        }
    }
    @Override
    public void onBackPressed() { goBack(); }

    // --- initialize ---
    private void initialize() {
        timerStop = true;
        new Handler(Looper.getMainLooper()).postDelayed(this::goBack, 2000);
    }
}
