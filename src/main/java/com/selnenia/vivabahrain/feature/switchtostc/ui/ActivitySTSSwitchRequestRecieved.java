/*
 * Shows a screen confirming that a switch request was received: onCreate fills three text views
 * with the name, contact number and provider from the launching intent, then wires the single
 * action button. The system back button, the toolbar back button and the action button all finish
 * through finishWithIntent with a HOME extra of 1, so the caller gets the same result however the
 * screen closes. Progress display and state save and restore are empty, so only the intent's
 * extras carry data into the screen.
 */
package com.selnenia.vivabahrain.feature.switchtostc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivitySTSSwitchRequestRecieved extends ActionBarActivityBase {
    private final OnSingleClickListener clickListenerAct         = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onAct();
        }
    };

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void displayProgress() {

    }

    @Override
    public boolean hideProgress() {
        return true;
    }

    @Override
    public void goBack() {
        Intent intent = new Intent();
        intent.putExtra("HOME", 1);
        finishWithIntent(intent);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_sts_switch_request_recieved;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onCreate() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        setActivityToolbarTitle("");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        changeStatusBarColor(R.color.colorwhite, false);

        String userName  = getIntent().getStringExtra("NAME");
        String number    = getIntent().getStringExtra("CONTACT");
        // PROVIDER is used without a null check, so the launching intent must supply it. The match
        // is case-insensitive, so "batelco" also shows the Batelco string, and any other value,
        // not only "Zain", shows the Zain string.
        String providor = getIntent().getStringExtra("PROVIDER");

        ((TextView) findViewById(R.id.txtName)).setText(userName);
        ((TextView) findViewById(R.id.txtCurrentProviderValue)).setText(providor.equalsIgnoreCase("Batelco") ? R.string.sts_current_provider_batelco : R.string.sts_current_provider_zain);
        ((TextView) findViewById(R.id.txtNumberValue)).setText(number);

        loadComponents();
    }

    protected void loadComponents() {
        findViewById(R.id.btnAct).setOnClickListener(clickListenerAct);
    }

    protected void onAct() {
        // Builds the same result as goBack, so pressing the action button and going back are
        // indistinguishable to the caller.
        Intent intent = new Intent();
        intent.putExtra("HOME", 1);
        finishWithIntent(intent);
    }
}
