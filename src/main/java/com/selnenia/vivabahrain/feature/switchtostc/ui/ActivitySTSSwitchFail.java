/*
 * Failure screen of the switch flow: it shows a title and a message, taken from the ERROR_TITLE
 * and ERROR intent extras when they are present, and its only button closes the screen. Back,
 * toolbar back and the button all just finish, returning no result.
 */
package com.selnenia.vivabahrain.feature.switchtostc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivitySTSSwitchFail extends ActionBarActivityBase {

    public void onBackPressed() {
        finish();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        finish();
        return true;
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void displayProgress() {
    }

    @Override
    public boolean hideProgress() {
        return true;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_sts_switch_fail;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle("");
        if (getSupportActionBar() != null) {
            // The up arrow is turned off here, unlike on the other screens of this flow, so the
            // toolbar shows no back control.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        changeStatusBarColor(R.color.colorwhite, false);

        loadComponents();
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
    }

    @Override
    protected void onSaveState(Bundle bundle) {
    }

    protected void loadComponents() {
        findViewById(R.id.btnAct).setOnClickListener(clickListenerAct);
        // The refusal that checkDataResultError passes on, when there is one; else the layout's words stay.
        if (getIntent().getStringExtra("ERROR_TITLE") != null)
            ((TextView) findViewById(R.id.txtTitle)).setText(getIntent().getStringExtra("ERROR_TITLE"));
        // Each extra is checked on its own, so an intent may replace only the message and keep the
        // layout's title.
        if (getIntent().getStringExtra("ERROR") != null)
            ((TextView) findViewById(R.id.txtError)).setText(getIntent().getStringExtra("ERROR"));
    }

    /**
     * The button goes through goBack, which here only finishes, unlike the HOME result that goBack
     * returns on the form screens.
     */
    protected void onAct() {
        goBack();
    }

    private final OnSingleClickListener clickListenerAct = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onAct();
        }
    };
}
