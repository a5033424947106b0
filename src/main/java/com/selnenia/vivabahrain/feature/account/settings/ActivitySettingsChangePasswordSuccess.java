/*
 * Confirms a finished password change; every exit, whether system back, toolbar up or the
 * back-to-home button, goes through goBack. goBack finishes with an intent carrying
 * CHANGE_PASSWORD_DONE of 1, so screens that launched this chain for result see the flag and close
 * in turn.
 */
package com.selnenia.vivabahrain.feature.account.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivitySettingsChangePasswordSuccess extends ActionBarActivityBase {
    @Override
    protected int getContentView() {
        return R.layout.activity_settings_change_password_success;
    }

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.color_bg_settings, false);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        setActivityToolbarTitle(" ");

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            myToolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        initialize();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void goBack() {
        // The flag is set on each exit path, so even a plain back press unwinds the whole chain.
        Intent i = new Intent();
        i.putExtra("CHANGE_PASSWORD_DONE", 1);
        finishWithIntent(i);
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    private void initialize() {
        findViewById(R.id.btnBackToHome).setOnClickListener(clickListenerBackToHome);
    }

    private final View.OnClickListener clickListenerBackToHome = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onBackToHome();
        }
    };

    private void onBackToHome() {
        goBack();
    }
}
