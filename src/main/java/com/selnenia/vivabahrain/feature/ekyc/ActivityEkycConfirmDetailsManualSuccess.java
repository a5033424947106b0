/*
 * Shows the manual-confirmation success screen with a toolbar and a single go-back button. The
 * toolbar back arrow, the system back key and the button all lead to goBack, so each hands
 * finishWithIntent the same result Intent with "HALT" set to 1. goBackHomeAndRefresh instead
 * passes "GOBACKHOMEANDREFRESH" set to 1. No instance state is saved or restored.
 */
package com.selnenia.vivabahrain.feature.ekyc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;

/**
 * Displays EKYC confirm details manual success page
 */
public class ActivityEkycConfirmDetailsManualSuccess extends ActionBarActivityBase {

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc_confirmdetails_manual_success;
    }

    @Override
    protected void onCreate() {

        // Setup Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // setSupportActionBar runs first so that the getSupportActionBar call below can return the
        // toolbar's action bar.
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.ekyc_confirmdetails);
        // Display back button (Home Button)
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        // Register event
        findViewById(R.id.btnGoBack).setOnClickListener(clickListenerGoBack);
    }

    /**
     * Toolbar back pressed
     *
     * @return true so the activity will handle the action
     */
    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    public void goBack() {
        Intent result = new Intent();

        // The calling screen receives "HALT" as 1 in the result data.
        result.putExtra("HALT", 1);
        finishWithIntent(result);
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through goBack so it gives the same result as the button and
        // toolbar.
        goBack();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent intent = new Intent();
        intent.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }

    /**
     * Field initializers run during construction, before onCreate, so this listener is already set
     * when onCreate registers it.
     */
    private final View.OnClickListener clickListenerGoBack = v -> goBack();
}
