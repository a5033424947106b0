/*
 * Shows guidance on returning devices after a termination and opens the store locator from its
 * single button. The support ticket arrives as the SupportTicket extra and is saved and restored
 * under the same key, so it survives recreation. onCreate reads the ticket, then sets up the
 * toolbar with a back arrow and wires the store locator button.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.ActivityStoreLocator;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.feature.helpcenter.model.SupportTicket;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivityCaseTerminationReturningDevices extends ActionBarActivityBase {
    private SupportTicket ticket;

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // Uses the same key as the intent extra, so a recreated screen gets back the ticket it was
        // started with.
        ticket = savedInstanceState.getParcelable("SupportTicket");
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("SupportTicket", ticket);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_helpcenter_case_termination_returning_devices;
    }

    /**
     * With an empty body, a call to goBack leaves this screen open.
     */
    @Override
    public void goBack() {

    }


    @Override
    protected void onCreate() {
        // A missing intent or a missing SupportTicket extra marks the screen to close.
        if (getIntent() == null || !getIntent().hasExtra("SupportTicket")) {
            finish();
        }

        ticket = getIntent().getParcelableExtra("SupportTicket");

        loadComponents();
        initialize();
    }

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.helpcenter_case_termination_returning_devices, true);
        changeStatusBarColor(R.color.colorwhite, false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        findViewById(R.id.btnStoreLocator).setOnClickListener(clickListenerStoreLocator);
    }

    private final OnSingleClickListener clickListenerStoreLocator = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onStoreLocator();
        }
    };

    /**
     * Starts the store locator with TAB=1 under request code 2076, which lets a result handler
     * tell this request apart from others.
     */
    private void onStoreLocator() {
        Intent intent = new Intent(this, ActivityStoreLocator.class);
        intent.putExtra("TAB", 1);
        startActivityForResult(intent, 2076);
    }

    private void loadComponents() {

    }
}
